/*
 * Sends a dialog button press to one of three outcomes by its action number, casting target to the
 * type that outcome needs; the which argument is not used.
 */
package app.run;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RunListActivity;

/** Positive buttons: 0 asks for the location permission, 1 opens the app's settings, 2 reloads the run list after an upload. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Fine and coarse location are requested together, and request code 100 is what
                // the activity's permission result callback receives.
                ActivityCompat.requestPermissions((Pedometer) target, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                return;
            case 1: {
                Pedometer activity = (Pedometer) target;
                // The package: URI makes the settings screen open on this app's own details page.
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
                return;
            }
            default: {
                RunListActivity activity = ((RunListHolder) target).activity;
                // Any action other than 0 or 1 ends here: the adapter's list is replaced with a
                // fresh query and redrawn.
                activity.adapter.records = RunListActivity.queryRunRecords();
                activity.adapter.notifyDataSetChanged();
            }
        }
    }
}
