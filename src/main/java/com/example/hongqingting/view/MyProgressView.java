/*
 * Draws a red bar from the left edge whose width follows progress out of 100.
 */
package com.example.hongqingting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A bar filled from the left to progress percent (the stop pad's hold progress). */
public class MyProgressView extends View {
    public int progress;
    private final Paint paint = new Paint();

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        // invalidate schedules onDraw, so each setProgress repaints the bar.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, progress 40 on a view 300 pixels wide fills 0 to 120.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
