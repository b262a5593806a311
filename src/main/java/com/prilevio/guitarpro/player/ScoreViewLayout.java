/*
 * Lays out the score content inside ScoreScrollView, placing bar renderers, other IOSView children
 * and chord diagrams at the frames they carry. When bar placement is marked stale, onMeasure first
 * has the ScoreRenderer redo diagram, bar, tuning, capo and cursor setup for the new size. It then
 * sizes itself to the union of the bar frames, with extra width from the scroll view and extra
 * height for the player selector. On changed layouts, onLayout rebuilds the tuning, capo and
 * cursor views, unless the action bar visibility has just changed, and then places each child at
 * its frame.
 */
package com.prilevio.guitarpro.player;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.privilio.playguitarhits.PlayerActivity;
import com.prilevio.guitarpro.rendering.BarRenderer;
import com.prilevio.guitarpro.views.ChordDiagramsLayout;
import com.prilevio.guitarpro.views.IOSView;

public class ScoreViewLayout extends ViewGroup {

	private ScoreRenderer mScoreRenderer = null;
	
	/**
	 * The union of the bar renderer frames, emptied on each measure pass. Because it starts at
	 * 0,0, the union always includes the origin.
	 */
	private RectF frame = new RectF(0,0,0,0);
	/**
	 * Stays true until a loaded renderer has placed the bars. invalidateBarRenderersPlacement sets
	 * it again so the next onMeasure redoes the placement.
	 */
	private boolean _invalideBarRenderersPlacement;
	private boolean isForPreview;
	
	public ScoreViewLayout(Context context) {
		super(context);
		
		initVars();
	}
	
	
	public ScoreViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initVars();
	}
	
	public ScoreViewLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initVars();
	}
	private void initVars()
	{
		_invalideBarRenderersPlacement = true;
		isForPreview = false;
	}

	
	public void setScoreRenderer(ScoreRenderer iScoreRenderer) {
		mScoreRenderer = iScoreRenderer;
	}
	
	public void invalidateBarRenderersPlacement() {
		_invalideBarRenderersPlacement = true;
	}
	
	public void updateScoreRenderer(int iWidth, int iHeight) {
		
		PlayerActivity activity = PlayerActivity.getInstance();
		
		// Nothing happens until the renderer is loaded, and the stale flag stays set so a later
		// measure pass tries again.
		if(mScoreRenderer!=null && mScoreRenderer.isLoaded())
		{

			int orientation = mScoreRenderer.currentOrientation();
			
			//reset the size of the view
			setMeasuredDimension(iWidth, iHeight);
			
			mScoreRenderer.updateForDiagramListAtBeginning();
			mScoreRenderer.updateForDiagramInScoreWithOrientation(orientation);
			
			mScoreRenderer.placeBarRenderersForOrientation(orientation);
			
			if(activity!=null)
			{

				// The loop selection overlays are rebuilt only while a selection is displayed,
				// after the bars have their new positions.
				if(activity.isSelectionDisplayed())
				{
					activity.updateDragViewFrames();
					activity.buildLoopInfoView(false);
					activity.buildClearLoopView(false);
				}
                activity.forceShowControl();
			}
			
			//build and initiate the tuning view
			mScoreRenderer.buildTuningView();
			mScoreRenderer.buildCapoView();
			mScoreRenderer.buildCursorView();
			
			mScoreRenderer.refresh();
			
			_invalideBarRenderersPlacement = false;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// We measure each chid
		this.measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		// Then we place the barRenderers
		this.frame.setEmpty();
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		if(_invalideBarRenderersPlacement==true)
	    {
			updateScoreRenderer(parentWidth, parentHeight);
	    }
			
		
		// We need to compute This view width and height
        // In case of horizontal scoreview, we need width and horizontal might scroll
        	
        // Loop throug barRenderers
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
    			View child = getChildAt(i);
        	if( child instanceof BarRenderer)
           {
            	BarRenderer barRenderer = (BarRenderer)child;
            	RectF childframe = barRenderer.getFrame();
            	// Union frame
            	frame.set(Math.min(frame.left, childframe.left), Math.min(frame.top, childframe.top), 
            			Math.max(frame.right, childframe.right), Math.max(frame.bottom, childframe.bottom));
           }
       }
		
		// In case of horizontal, we pad the width of the parent -  cursor
       ViewParent p = getParent();
		
       // Final width
       int finalWidth = 0;
       int finalHeight = 0;
        
       // Depends on parent
       if (parentWidthMode == MeasureSpec.UNSPECIFIED) {
       	finalWidth = (int)frame.width();
       	// If parent is scroll view, we paded to screensize - cursor offset
       	if (p instanceof ScoreScrollView) 
           {
       		ScoreScrollView scroll = (ScoreScrollView)p;
       		float svwidth = scroll.getMeasuredWidth();
    			// Without a renderer the offset is 0, so the full scroll view width is added.
    			float offset = mScoreRenderer != null ? mScoreRenderer.getCursorOffset() : 0;
           	float availableWidth = svwidth - offset;
           	finalWidth += availableWidth;
           }
       }
       else
       {
           finalWidth = parentWidth;	
       }
       
       // Padding for the player selector
       int addPaddingForPlayerSelectorAndToolBar = PlayerActivity.selectorImageSize();
       
       // The selector size is added only when the height is unspecified. For example, a frame
       // height of 400 and a size of 60 give 460.
       if (parentHeightMode == MeasureSpec.UNSPECIFIED) {
		finalHeight = (int)frame.height() + addPaddingForPlayerSelectorAndToolBar;
       } else
           finalHeight = parentHeight;
      
		this.setMeasuredDimension(finalWidth, finalHeight);		
		
	}

	@Override
	protected void onLayout(boolean changed, int iLeft, int iTop, int iRight,
			int iBottom) {
		
		// A GONE layout skips both the rebuild and the placement of children.
		if (this.getVisibility() == View.GONE) return;
		
		if(changed)
		{

			PlayerActivity playerActivity = null;
			ScoreRenderer scoreRenderer = null;
			boolean actionBarVisibilityChanged = false;
			
			playerActivity = PlayerActivity.getInstance();
			
			if(playerActivity!=null)
			{
				// The action bar flag is consumed here: it is cleared the first time it is seen,
				// so only one layout pass skips the rebuild.
				if(playerActivity.actionBarVisiblityChanged())
				{
					playerActivity.setActionBarVisibilityChanged(false);
					actionBarVisibilityChanged = true;
				}
				// The renderer comes from the activity here, not from mScoreRenderer.
				scoreRenderer = playerActivity.getScoreRenderer();
			}
			if(scoreRenderer!=null && actionBarVisibilityChanged!=true)
			{
			    
			    scoreRenderer.buildTuningView();
				scoreRenderer.buildCapoView();
				scoreRenderer.buildCursorView();
			
				scoreRenderer.refresh();
			}
		}
		
		// Layout the children at their frames
		int count = this.getChildCount();
		if(count==0)
			return;
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
	        	// Only IOSView and ChordDiagramsLayout children are placed. Frame edges are cast
	        	// to int, which drops fractions.
	        	if(child instanceof IOSView)
	        	{
	        		IOSView iosview = (IOSView)child;
	        		RectF frame = iosview.getFrame();
	        		iosview.layout((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
	        	}
	        	
	        	if(child instanceof ChordDiagramsLayout)
	        	{
	        		ChordDiagramsLayout ctv = (ChordDiagramsLayout)child;
	        		RectF frame = ctv.getFrame();
	        		ctv.layout((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
	        	}
		}
	}
	

}
