/*
 * Reposts itself every second on the fragment's main handler to refresh the distance and average
 * speed labels; while the run is paused it skips the refresh but keeps rescheduling.
 */
package app.run;

import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.TextView;

/** Every second while running shows the run's distance in km and its speed in km/h. */
public final class PaceUpdater implements Runnable {
    public final RunFragment fragment;
    public final TextView distanceView;
    public final Chronometer chronometer;
    public final TextView speedView;

    public PaceUpdater(RunFragment fragment, TextView distanceView, double[] percentages, Chronometer chronometer, TextView speedView) {
        this.fragment = fragment;
        this.distanceView = distanceView;
        this.chronometer = chronometer;
        this.speedView = speedView;
    }

    @Override
    public final void run() {
        if (!fragment.isPaused) {
            double km = fragment.computeTotalDistance() / 1000.0;
            distanceView.setText(fragment.distanceFormat.format(km));
            // Hours since the chronometer base: 1,800,000 ms gives 0.5 h, so 3 km shows 6 km/h,
            // and the speed is skipped unless hours is above zero, which avoids dividing by zero.
            double hours = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 3600000.0;
            if (hours > 0) {
                speedView.setText(fragment.distanceFormat.format(km / hours));
            }
        }
        fragment.mainHandler.postDelayed(this, 1000L);
    }
}
