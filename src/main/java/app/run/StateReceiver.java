/*
 * Turns broadcasts into run-screen work chosen by mode. Mode 0 hands the intent's "location" extra
 * to RunFragment.handleLocation. Any other mode wraps the intent's action in message 4001 and
 * sends it to the fragment's logHandler.
 */
package app.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Message;

/** Mode 0 turns the background service's "location_in_background" fixes into run fixes; mode 1 logs screen on/off/unlock. */
public final class StateReceiver extends BroadcastReceiver {
    public final RunFragment fragment;
    public final int mode;

    public StateReceiver(RunFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (mode == 0) {
            // An intent without the extra is ignored.
            Location location = intent.getParcelableExtra("location");
            if (location != null) {
                // A failure while handling one fix is printed and dropped, so later broadcasts
                // still get through.
                try {
                    fragment.handleLocation(location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        Message message = new Message();
        message.what = 4001;
        message.obj = intent.getAction();
        fragment.logHandler.sendMessage(message);
    }
}
