/*
 * Draws a half-transparent gray rounded box labeled with the loop's first and last bar as
 * one-based numbers, such as "3 : 27" for indexes 2 and 26. Setting an index to a new value
 * redraws the view, and -1 for either index hides everything. Corner radius and text size start as
 * pixel values, are larger in the layout editor, and become density-scaled once applyMetrics is
 * called.
 */
package com.prilevio.guitarpro.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class LoopInfoView extends IOSView
{
    /**
     * Zero-based bar indexes; -1 in either one suppresses all drawing.
     */
    private int loopBarIndexBegin = 0;
    private int loopBarIndexEnd = 0;

    private RectF contentFrame = new RectF();

    private Paint paint = new Paint();

    /**
     * Inset applied to the box's top and right edges; applyMetrics sets it from 0 dp, so after
     * that call it stays 0.
     */
    private int offset = 0;
    private int radius = 12;
    private int textSize = 16;

    public LoopInfoView(Context context) {
        super(context);

        initVars();
    }

    public LoopInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initVars();
    }

    public LoopInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initVars();
    }

    private void initVars() {
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setAntiAlias(true);

        if(isInEditMode())
        {
            loopBarIndexBegin = 2;
            loopBarIndexEnd = 26;

            radius = 24;
            textSize = 32;
        }
    }

    public void applyMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics);
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
    }

    public void setLoopBarIndexBegin(int aBegin) {
        // Redraw only when the value changes: the size does not depend on it.
        if(loopBarIndexBegin != aBegin) {
            loopBarIndexBegin = aBegin;

            setNeedsUpdate(true);
        }
    }

    public void setLoopBarIndexEnd(int aEnd) {
        if(loopBarIndexEnd != aEnd) {
            loopBarIndexEnd = aEnd;

            setNeedsUpdate(true);
        }
    }

    @Override
    protected void drawRect(Canvas canvas) {
        // Returning here leaves even the background undrawn, so the view shows nothing.
        if(loopBarIndexBegin == - 1 || loopBarIndexEnd == -1)
            return;

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        paint.setARGB(127, 110, 110, 110);

        paint.setStyle(Paint.Style.FILL);

        // The box spans from offset down to the bottom and from 0 across to width minus offset.
        contentFrame.set(0, offset, width - offset, height);
        canvas.drawRoundRect(contentFrame, radius, radius, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setTextSize(textSize);

        String text = String.valueOf(String.valueOf(this.loopBarIndexBegin + 1) + " : " + String.valueOf(this.loopBarIndexEnd + 1));

        // ascent is negative, so this is minus half the text's height, and subtracting it drops
        // the baseline below the center. With ascent -15 and descent 4 it is -5.5, so in a 40
        // pixel view with offset 0 the baseline is at 25.5.
        float lineHeight = (paint.descent() + paint.ascent()) / 2;

        float gap = width - paint.measureText(text);

        // x centers the text within width minus offset: with width 100, offset 0 and text 40 wide,
        // x is 30.
        canvas.drawText(text, (gap - offset) / 2, (offset + height) / 2 - lineHeight, paint);
    }
}
