package app.run;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.example.hongqingting.R;

/** Mode 0: 4001 shows a log text in the point tip. Mode 1: 3001 sends the relays' stop requests, 3002 shows the GPS signal level. */
public final class UiHandler extends Handler {
    public final RunFragment fragment;
    public final int mode;

    public UiHandler(RunFragment fragment, int mode) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (mode == 0) {
            if (msg.what == 4001 && fragment.pointTip != null) {
                fragment.pointTip.setText((String) msg.obj);
            }
        } else if (msg.what == 3001) {
            RunFragment.sendStopRequests(fragment);
        } else if (msg.what == 3002 && fragment.rootView != null) {
            ((ImageView) fragment.rootView.findViewById(R.id.iv_locate)).setImageLevel(fragment.gpsAccuracyLevel);
        }
    }
}
