/*
 * Image view that carries a frame rectangle alongside normal layout. getBounds gives the frame's
 * size at origin zero, and setBounds resizes the frame while keeping its left and top. Here the
 * frame does not affect measurement, layout or drawing.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class IOSImageView extends androidx.appcompat.widget.AppCompatImageView {

    protected RectF frame = new RectF(0,0,0,0);

    public IOSImageView(Context context) {
        super(context);
    }

    public IOSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IOSImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }

    public RectF getBounds() {
        return new RectF(0,0,frame.width(), frame.height());
    }

    public void setBounds(RectF bounds) {
        // For example, frame (10,20,50,60) and bounds 100 by 30 give (10,20,110,50).
        setFrame(new RectF(frame.left,frame.top,this.frame.left + bounds.width(), this.frame.top + bounds.height()));
    }
}
