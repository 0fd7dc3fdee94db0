/*
 * Runs one piece of run-screen work picked by mode, casting owner and arg to that mode's types.
 * Mode 12 reposts a Location to RunFragment's main handler, which feeds it to processPoint and
 * then saves the run state. Mode 13 is a countdown that reposts itself every second until it
 * reaches zero, then starts RunFragment2's timer, distance updates and location. Mode 14 adds an
 * AMap fix to RunFragment2's track and draws the segment from the previous point.
 */
package app.task;

import android.location.Location;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import app.run.DistanceUpdater;
import app.run.LocationCallback;
import app.run.RunFragment;
import app.run.RunFragment2;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.example.hongqingting.R;

import org.json.JSONException;

import java.util.Arrays;

/** The run screens' posted work by mode: 12 one fix of RunFragment's run (on the main thread), 13 RunFragment2's start countdown, 14 one fix of its run. */
public final class ModeRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object arg;
    /**
     * Countdown state for mode 13 only. It lives in this instance, so the same object must be
     * reposted for the count to go down.
     */
    public int count = 3;

    public ModeRunnable(int mode, Object owner, Object arg, boolean unused) {
        this.mode = mode;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 12: {
                RunFragment fragment = (RunFragment) owner;
                Location fix = (Location) arg;
                fragment.mainHandler.post(() -> {
                    // Fixes that arrive after the run has stopped are dropped without being saved.
                    if (fragment.isStopped) {
                        return;
                    }
                    try {
                        fragment.processPoint(fix.getLatitude(), fix.getLongitude(), fix.getTime(), fix.getSpeed(), fix.getBearing(), fix.getAccuracy(), fix.getProvider());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even when processPoint threw, so the state is saved for every fix
                    // handled while the run is not stopped.
                    fragment.saveRunState();
                });
                return;
            }
            case 13: {
                RunFragment2 fragment = (RunFragment2) owner;
                // With count 3 the first run shows 2 and the next shows 1. The third reaches 0 and
                // falls through to start the run, each step one second apart.
                if (--count > 0) {
                    ((TextView) arg).setText(String.valueOf(count));
                    fragment.uiHandler.postDelayed(this, 1000L);
                    return;
                }
                fragment.countDownDlg.dismiss();
                fragment.statusLayout.setVisibility(View.VISIBLE);
                RunFragment2.beginTime = RunFragment2.currentTimestamp(fragment);
                Chronometer timer = fragment.rootView.findViewById(R.id.running_regard_time);
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
                fragment.timerTask = new DistanceUpdater(fragment, (TextView) fragment.rootView.findViewById(R.id.regard1), timer, (TextView) fragment.rootView.findViewById(R.id.danse3), 0);
                fragment.uiHandler.post(fragment.timerTask);
                fragment.startLocation();
                return;
            }
            case 14: {
                RunFragment2 fragment = (RunFragment2) ((LocationCallback) owner).target;
                AMapLocation location = (AMapLocation) arg;
                LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                // The first point has nothing to connect to, so only later points draw a segment
                // from the last stored point.
                if (!fragment.trackPoints.isEmpty()) {
                    fragment.aMap.addPolyline(new PolylineOptions().addAll(Arrays.asList((LatLng) fragment.trackPoints.get(fragment.trackPoints.size() - 1), point)).color(0xFF00AA00));
                }
                fragment.trackPoints.add(point);
                return;
            }
        }
    }
}
