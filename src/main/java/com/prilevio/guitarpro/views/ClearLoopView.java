/*
 * Draws a half-transparent gray button with fully rounded ends and a white cross on it. The cross
 * is inset by crossOffset on each side and stroked with strokeWidth. Both start as raw pixel
 * values, are larger in the layout editor, and are converted from density-independent units only
 * once applyMetrics is called with an activity.
 */
package com.prilevio.guitarpro.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ClearLoopView extends IOSView
{
    private Paint paint = new Paint();

    private RectF contentFrame = new RectF();

    /**
     * Pixel values: 2 and 8 here, 6 and 24 in edit mode, and 2 dp and 8 dp after applyMetrics.
     */
    private int strokeWidth = 2;
    private int crossOffset = 8;

    public ClearLoopView(Context context) {
        super(context);

        initVars();
    }

    public ClearLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initVars();
    }

    public ClearLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initVars();
    }

    private void initVars() {
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

        if(isInEditMode())
        {
            strokeWidth = 6;
            crossOffset = 24;
        }
    }

    public void applyMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // applyDimension scales by the display density, so 8 dp becomes 24 pixels at density 3;
        // the result is truncated to int.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        crossOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
    }

    @Override
    protected void drawRect(Canvas canvas) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        // A radius of half the height makes the short sides fully round.
        float radius = height / 2;

        // One Paint is reused: the gray fill is set first and then replaced by white for the
        // cross, so the gray must be set again on every draw.
        paint.setARGB(127, 110, 110, 110);

        paint.setStyle(Paint.Style.FILL);

        contentFrame.set(0, 0, width, height);
        canvas.drawRoundRect(contentFrame, radius, radius, paint);

        float clearPadding = crossOffset;

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);

        // The two diagonals of the inset box form the cross; a 40 by 40 view with offset 8 draws
        // from (8,8) to (32,32) and from (8,32) to (32,8).
        canvas.drawLine(clearPadding, clearPadding, width - clearPadding, height - clearPadding, paint);
        canvas.drawLine(clearPadding, height - clearPadding, width - clearPadding, clearPadding, paint);
    }
}
