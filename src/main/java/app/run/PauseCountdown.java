package app.run;

import android.view.ViewGroup;

/** The pause overlay's 10-minute countdown: shows mm:ss each second and ends the run when it runs out. */
public final class PauseCountdown implements Runnable {
    public final RunFragment fragment;
    public int remaining = 600;

    public PauseCountdown(RunFragment fragment, ViewGroup parent) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (remaining < 0) {
            RunFragment.stopRun(fragment);
            fragment.submitRecord();
            return;
        }
        fragment.firstTipView.setText(String.format("%02d:%02d", remaining / 60, remaining % 60));
        remaining--;
        fragment.overlayHandler.postDelayed(this, 1000L);
    }
}
