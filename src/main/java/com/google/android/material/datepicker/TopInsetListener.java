package com.google.android.material.datepicker;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class TopInsetListener implements OnApplyWindowInsetsListener {
    public final View view;
    public int height;
    public int paddingTop;

    public TopInsetListener(View view) {
        this.view = view;
    }

    public TopInsetListener(View view, int height, int paddingTop) {
        this.height = height;
        this.view = view;
        this.paddingTop = paddingTop;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // The top edge of the system bars' insets is added to the stored base values below.
        int topInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        View target = this.view;
        // A negative base height leaves the height untouched; e.g. height 56 with a top inset of
        // 24 becomes 80.
        if (this.height >= 0) {
            target.getLayoutParams().height = this.height + topInset;
            target.setLayoutParams(target.getLayoutParams());
        }
        // The padding is computed from the stored base paddingTop, so repeated inset passes never
        // accumulate.
        target.setPadding(target.getPaddingLeft(), this.paddingTop + topInset, target.getPaddingRight(), target.getPaddingBottom());
        return windowInsets;
    }
}
