package com.google.android.material.datepicker;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class m_2 implements OnApplyWindowInsetsListener {
    public final View a;
    public int b;
    public int c;

    public m_2(View view) {
        this.a = view;
    }

    public m_2(View view, int height, int paddingTop) {
        this.b = height;
        this.a = view;
        this.c = paddingTop;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // The top edge of the insets for mask 7 is added to the stored base values below.
        int topInset = windowInsets.getInsets(7).top;
        View target = this.a;
        // A negative base height leaves the height untouched; e.g. height 56 with a top inset of
        // 24 becomes 80.
        if (this.b >= 0) {
            target.getLayoutParams().height = this.b + topInset;
            target.setLayoutParams(target.getLayoutParams());
        }
        // The padding is computed from the stored base c, so repeated inset passes never
        // accumulate.
        target.setPadding(target.getPaddingLeft(), this.c + topInset, target.getPaddingRight(), target.getPaddingBottom());
        return windowInsets;
    }
}
