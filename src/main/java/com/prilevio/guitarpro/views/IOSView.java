package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base for custom-drawn views: subclasses implement drawRect, and a non-empty frame sets the
 * measured size.
 */
public abstract class IOSView extends View {

    protected RectF frame = new RectF(0,0,0,0);

    public IOSView(Context context) {
        super(context);
    }

    public IOSView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IOSView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF aFrame) {
        // The frame object is kept by reference, not copied; changing it later in place skips this
        // check, the layout and the redraw.
        if(aFrame.equals(frame))
            return;
        else
            frame = aFrame;

        // The measured size and the parent's placement come from the frame, so both are redone.
        requestLayout();
        setNeedsUpdate(true);
    }

    public RectF getBounds() {
        return new RectF(0,0,frame.width(), frame.height());
    }

    public void setBounds(RectF bounds) {
        setFrame(new RectF(frame.left, frame.top,this.frame.left + bounds.width(), this.frame.top + bounds.height()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int visibility = getVisibility();

        // Skips drawing when the view is hidden or gone.
        if(visibility == View.INVISIBLE || visibility == View.GONE)
            return;

        drawRect(canvas);
    }

    protected abstract void drawRect(Canvas canvas);

    public void setNeedsUpdate(boolean ok) {
        if(ok) {
            // postInvalidate lets a redraw be requested from a thread other than the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(!frame.isEmpty()) {
            setMeasuredDimension((int) frame.width(), (int) frame.height());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
