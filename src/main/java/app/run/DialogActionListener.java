/*
 * Handles a dialog button by action code. Code 0 just dismisses; any other code requests the
 * camera permission on Pedometer.currentActivity with request code 1001, and the result arrives in
 * that activity's permission-result callback.
 */
package app.run;

import android.Manifest;
import android.content.DialogInterface;

import com.example.hongqingting.Pedometer;

import androidx.core.app.ActivityCompat;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;

    public DialogActionListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                dialog.dismiss();
                return;
            default:
                Pedometer activity = Pedometer.currentActivity;
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(activity, permissions, 1001);
                return;
        }
    }
}
