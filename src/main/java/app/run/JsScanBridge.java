/*
 * Lets page JavaScript start the QR scanner activity for a result, using request code 0. Before
 * starting, it records in the fragment which JavaScript function should receive the scanned text.
 * WebViewFragment.onActivityResult later reads that name.
 */
package app.run;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.karics.library.zxing.android.CaptureActivity;

public final class JsScanBridge {
    public final WebViewFragment fragmentRef;
    public JsScanBridge(WebViewFragment fragment) {
        this.fragmentRef = fragment;
    }
    
    @JavascriptInterface
    public void scanQr() {
        var fragment = fragmentRef;
        fragment.scanCallbackName = "show";
        fragment.startActivityForResult(
        new Intent(fragment.requireContext(), CaptureActivity.class), 0);
    }

    @JavascriptInterface
    public void scanQr(String callbackName) {
        var fragment = fragmentRef;
        fragment.scanCallbackName = callbackName;
        fragment.startActivityForResult(
        new Intent(fragment.requireContext(), CaptureActivity.class), 0);
    }
}
