/*
 * Horizontal scroll view that tracks whether the user is scrolling, so callers can check
 * isScrolling before treating a touch as a tap. Scroll movement sets the flag and touch events
 * clear it, so its value depends on the order in which these arrive.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ChordDiagramsScrollView extends HorizontalScrollView {

    private boolean scrolling = false;

    public ChordDiagramsScrollView(Context context) {
        super(context);
    }

    public ChordDiagramsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChordDiagramsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Steps of 3 pixels or less do not count as scrolling.
        if(Math.abs(oldl - l) > 3) {
            scrolling = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any action other than down or move, such as up or cancel, clears the flag before the
        // parent handles the event, so a fling after lifting can set it again.
        if(motionEvent.getAction() != MotionEvent.ACTION_DOWN
                && motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
            scrolling = false;
        }

        return super.onTouchEvent(motionEvent);
    }

    public boolean isScrolling() {
        return scrolling;
    }
}
