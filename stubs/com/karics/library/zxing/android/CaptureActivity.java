// Stands in for the scanner library's camera CaptureActivity: decodes the QR code in the still image given as the intent's data (the camera frame) and returns its text as "codedContent".
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        if (getIntent().getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
                Bitmap frame = BitmapFactory.decodeStream(in);
                int[] pixels = new int[frame.getWidth() * frame.getHeight()];
                frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
