/*
 * Shows a beat number, one more than the stored index, in white over a dark, mostly opaque rounded
 * square. When no frame is set it measures itself as a 100 dp square; otherwise it takes the
 * frame's size.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.prilevio.guitarpro.rendering.MetricsHelper;

public class CountdownView extends IOSView {

    private static final float cornerRadius = 10.0f;

    /**
     * Zero-based, so index 0 is drawn as 1; setBeatIndex only stores it, and a redraw must be
     * requested separately.
     */
    private int beatIndex = 0;

    private Paint paint = new Paint();

    public CountdownView(Context context) {
        super(context);

        initVars();
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initVars();
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initVars();
    }

    private void initVars() {
        beatIndex = 0;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextSize(45);

        // Transparent so the corners outside the rounded rectangle show what is behind.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setBeatIndex(int aBeatIndex) {
        beatIndex = aBeatIndex;
    }

    @Override
    protected void drawRect(Canvas canvas) {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());

        paint.setColor(Color.argb(200, 0, 0, 0));

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        paint.setColor(Color.rgb(255, 255, 255));

        // Text size scales with the view and replaces the size set in initVars; a view 100 pixels
        // tall uses 50 pixel text.
        paint.setTextSize(bounds.height() * 0.5f);

        String requestedValueString = String.valueOf(beatIndex + 1);
        float requestedValueWidth = paint.measureText(requestedValueString);

        // Centered horizontally by measured width, with the baseline at two thirds of the height,
        // for example 66.7 in a 100 pixel view.
        canvas.drawText(requestedValueString, (bounds.width() / 2.0f) - (requestedValueWidth / 2.0f), (bounds.height() * 2.0f/3.0f), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures from the frame when it is not empty, so the 100 dp default applies
        // only while no frame has been set.
        if(!frame.isEmpty()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int selfWidthAndHeight = (int) MetricsHelper.dpToPixel(100);
            setMeasuredDimension(selfWidthAndHeight, selfWidthAndHeight);
        }
    }
}
