package layout;

import android.view.View;
import android.view.ViewGroup;

/** Gives a view the height it was meant to have once its dialog is laid out. */
public final class LayoutRunnable implements Runnable {
    public final int height;
    public final View view;

    public LayoutRunnable(int height, int mode, View view) {
        this.height = height;
        this.view = view;
    }

    @Override
    public final void run() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
