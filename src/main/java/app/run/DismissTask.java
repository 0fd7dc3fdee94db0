package app.run;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/** Closes a message dialog when its timer fires (on the main thread) and ends the timer. */
public final class DismissTask extends TimerTask {
    public final Dialog dialog;
    public final Timer timer;

    public DismissTask(Dialog dialog, Timer timer, int mode) {
        this.dialog = dialog;
        this.timer = timer;
    }

    @Override
    public final void run() {
        new Handler(Looper.getMainLooper()).post(dialog::dismiss);
        timer.cancel();
    }
}
