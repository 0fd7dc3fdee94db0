package app.run;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/** Once the view has been laid out, stops listening and stretches it over its whole parent. */
public final class FullscreenLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;

    public FullscreenLayoutListener(Object owner, View view, int mode) {
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(params);
        }
    }
}
