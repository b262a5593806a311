/*
 * Draws a selector bitmap centered in its frame and declares the listener interface for drag
 * gestures on it. The last drag direction and the stem height are static, so all instances share
 * them. Unlike IOSView, setFrame here only stores the new frame and does not request a layout or a
 * redraw.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.privilio.playguitarhits.R;

public class DragView extends IOSView
{
    /**
     * Callbacks for press, release, moves from the right or the left with two points, and
     * cancellation; nothing in this class calls them.
     */
    public static interface onTouchDragViewListener {
        public void onTouchDownDragView();

        public void onTouchUpDragView();

        public void onMoveDragViewFromRight(PointF p1, PointF p2);
        public void onMoveDragViewFromLeft(PointF p1, PointF p2);

        public void onCancelDragging(PointF pt);
    }

    private Paint paint = new Paint();
    private RectF bounds = new RectF();

    private static float stemsHeight;

    private Bitmap selectorImage;

    /**
     * Static, so there is one value for every DragView, read and written through the two static
     * methods below.
     */
    private static boolean lastDragFromLeft;

    public static boolean lastDragMovedIsFromLeft()
    {
        return lastDragFromLeft;
    }

    public static void setLastDragViewMovedIsFromLeft(boolean on)
    {
        lastDragFromLeft = on;
    }

    public DragView(Context context)
    {
        super(context);

        initVars();
    }

    @Override
    public void setFrame(RectF aFrame)
    {

        // The frame is kept by reference; a new size shows only after the caller requests a
        // layout, and the new picture only after a redraw.
        if(aFrame.equals(frame))
            return;
        else
            frame = aFrame;
    }

    public static void setStemHeight(float aHeight)
    {
        stemsHeight = aHeight;
    }

    public static float getStemsHeight()
    {
        return stemsHeight;
    }

    @Override
    protected void drawRect(Canvas aCanvas)
    {
        if(paint == null || selectorImage == null)
            return;

        // Only left and top are used when drawing, and they center the bitmap: a frame 60 wide and
        // a bitmap 20 wide give left 20. Right and bottom hold the bitmap's size, not its edges.
        bounds.set((frame.width()/2) - (selectorImage.getWidth() / 2),
                (frame.height()/2) - (selectorImage.getHeight() / 2),
                selectorImage.getWidth(),
                selectorImage.getHeight());

        aCanvas.drawBitmap(selectorImage, bounds.left, bounds.top, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-empty frame sets the size; otherwise the bitmap's own pixel size is used.
        if(!frame.isEmpty()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if(selectorImage != null) {
            setMeasuredDimension(selectorImage.getWidth(), selectorImage.getHeight());
        }
    }

    private void initVars()
    {
        paint.setStrokeWidth(2);
        paint.setColor(Color.rgb(66, 107, 242));

        // Decoded once per view, at construction, from the app's resources.
        selectorImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_loop_selector);

        System.gc();
    }

}
