/*
 * A horizontal scroller that hosts the score and decides whether each touch scrolls or drags a
 * loop selection handle. It owns a ScoreRenderer created at construction, notifies it on every
 * scroll change, and passes non-drag touches to it before normal scrolling. In selection mode, a
 * press on a drag view sends the rest of that gesture to the listener's drag callbacks instead of
 * scrolling, so mListener must be set through setListener first. When its size changes, it marks
 * the inner ScoreViewLayout's bar placement stale and remeasures it.
 */
package com.prilevio.guitarpro.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.views.DragView;

public class ScoreScrollView extends HorizontalScrollView {

	
	protected ScoreRenderer scoreRenderer;
	/**
	 * This is decided on ACTION_DOWN in selection mode and kept for the rest of the gesture. A
	 * false value sends the touches to the drag callbacks.
	 */
	private boolean enableScroll;
	
	protected boolean inSelectionMode;
	protected DragView.onTouchDragViewListener mListener;
	
	/**
	 * The previous drag point in content coordinates. It is null between gestures, so the first
	 * move uses its own point as the previous one.
	 */
	private PointF previousMovedPoint;
	
	public void setListener(Activity iListener) {
		
		// Passing the same listener again does nothing. An activity that lacks the interface is
		// only logged, and mListener keeps its old value.
		if(iListener==mListener)
			return;
		
		try {
			mListener = (DragView.onTouchDragViewListener) iListener;
		} catch (ClassCastException e) {
			Log.e("DEBUG", iListener.getClass().getName() + " must implement onTouchDragViewListener");
		}
	}
	
	public void setInSelectionMode(boolean inSelectionMode) {
		
		this.inSelectionMode = inSelectionMode;
	}
	
	public ScoreRenderer getScoreRenderer() {
		return scoreRenderer;
	}
	
	public void setScoreRenderer(ScoreRenderer iScoreRenderer) {
		scoreRenderer = iScoreRenderer;
	}

	public ScoreScrollView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initVars();
	}

	public ScoreScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initVars();
	}

	public ScoreScrollView(Context context) 
	{
		super(context);
		
		initVars();
	}
	
	protected void initVars()
	{
		// The renderer is created here so it exists before any scroll or touch callback uses it
		// without a null check.
		scoreRenderer = new ScoreRenderer(getContext(), this);
		this.setSmoothScrollingEnabled(true);
		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
	}
	
	@Override
	protected void onScrollChanged(int iHorizontal, int iVertical, int iOldHorizontal, int iOldVertical) {
		
		scoreRenderer.onScrollChanged();
		super.onScrollChanged(iHorizontal, iVertical, iOldHorizontal, iOldVertical);
	}
    
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// We take all the place
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(parentWidth, parentHeight);
		
		// First measure the horizontalScrollView Child
		int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // We use the parent specs
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightMeasureSpec = heightMeasureSpec;
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		ScoreViewLayout svl = (ScoreViewLayout)this.findViewById(R.id.scoreViewLayout);
		
		if(svl!=null)
		{
			svl.invalidateBarRenderersPlacement();
			// The inner layout is remeasured with an unspecified width and exactly its current
			// measured height. Because the flag was just set, its onMeasure redoes bar placement
			// for the new size.
			svl.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(svl.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		PointF actualPoint = null;
		
		if ( inSelectionMode )
		{
			if ( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				// Adding the scroll offset to the touch position gives content coordinates. For
				// example, a touch at x 100 with scrollX 500 maps to 600.
				actualPoint = new PointF(getScrollX() + event.getX(), getScrollY() + event.getY());
				// test intersection with rect
				enableScroll = !( (PlayerActivity)mListener).getSelector().isPointOnDragView(actualPoint);
			}
		}
		else enableScroll = true;

		if ( !enableScroll )
		{
			actualPoint = new PointF(getScrollX() + event.getX(), getScrollY() + event.getY());  

			if ( event.getAction() == MotionEvent.ACTION_DOWN ) 
			{
				mListener.onTouchDownDragView();
			}
			if ( event.getAction() == MotionEvent.ACTION_MOVE ) 
			{
				// While forceCancelEvent is set, moves are swallowed without calling the listener
				// or updating previousMovedPoint.
				if (PlayerSelectionManagement.forceCancelEvent) return true;
				
				if ( previousMovedPoint == null ) previousMovedPoint = actualPoint;
				
				// Which handle moves depends on DragView's record of the side of the last drag.
				if ( DragView.lastDragMovedIsFromLeft() ) mListener.onMoveDragViewFromLeft (actualPoint, previousMovedPoint);
				else mListener.onMoveDragViewFromRight (actualPoint, previousMovedPoint);
				
				previousMovedPoint = new PointF(getScrollX() + event.getX(), getScrollY() + event.getY());
			}
			if ( event.getAction() == MotionEvent.ACTION_UP || 
				 event.getAction() == MotionEvent.ACTION_CANCEL ||
				 event.getAction() == MotionEvent.ACTION_OUTSIDE)
			{
				mListener.onTouchUpDragView();
				previousMovedPoint = null;
			}
			// Drag gestures are consumed here and never reach the renderer or the scrolling code.
			return true;
		}
		
		if(scoreRenderer!=null)
			scoreRenderer.onTouchEvent(event);
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
}
