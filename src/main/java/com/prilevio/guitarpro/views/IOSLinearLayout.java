/*
 * Linear layout that stores a frame rectangle, as the other views here do, for subclasses and
 * callers to read.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class IOSLinearLayout extends LinearLayout {

    protected RectF frame = new RectF(0,0,0,0);

    public IOSLinearLayout(Context context) {
        super(context);
    }

    public IOSLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IOSLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RectF getFrame() {
        return frame;
    }

    /**
     * The frame is kept by reference; an equal frame is ignored, and a new one triggers only a
     * redraw, not a new layout.
     */
    public void setFrame(RectF aFrame) {
        if(aFrame.equals(frame))
            return;
        else
            frame = aFrame;

        invalidate();
    }
}
