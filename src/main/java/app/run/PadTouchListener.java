package app.run;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * Mode 0, the floating pause pad: a tap brings the start button back as "暂停" and pauses the run. Mode 1,
 * the stop pad: holding it fills the progress bar in 2 s (pulseAnimator) and then stops and
 * submits the run; letting go earlier cancels.
 */
public final class PadTouchListener implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final RunFragment fragment;

    public PadTouchListener(int mode, RunFragment fragment) {
        this.mode = mode;
        this.fragment = fragment;
        if (mode == 1) {
            fragment.pulseAnimator = ValueAnimator.ofInt(0, 100).setDuration(2000L);
            fragment.pulseAnimator.addUpdateListener(this);
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (mode == 0) {
            if (action == MotionEvent.ACTION_UP && fragment.isRunning) {
                fragment.startButton.setText("暂停");
                fragment.startLayout.setVisibility(View.VISIBLE);
                fragment.startButton.setVisibility(View.VISIBLE);
                fragment.startLayout.performClick();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            fragment.progressView.setVisibility(View.VISIBLE);
            fragment.progressView.bringToFront();
            fragment.pulseAnimator.start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            fragment.pulseAnimator.cancel();
            fragment.progressView.setProgress(0);
            fragment.progressView.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        int progress = (Integer) animator.getAnimatedValue();
        fragment.progressView.setProgress(progress);
        if (progress == 100 && !fragment.isStopped) {
            RunFragment.stopRun(fragment);
            fragment.submitRecord();
        }
    }
}
