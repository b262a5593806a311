/*
 * An inflated tempo panel whose seek bar is set up in onFinishInflate to 19 steps (0 to 18)
 * starting at step 8. It can be linked to a TempoLabelView, which is selected whenever this panel
 * itself becomes visible and deselected when it is hidden. The panel consumes every touch that its
 * children leave unhandled, so taps do not pass through to views beneath it.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privilio.playguitarhits.R;

public class TempoView extends RelativeLayout 
{
	/**
	 * The stored rectangle starts as all zeros; setFrame keeps the caller's instance rather than a
	 * copy.
	 */
	protected RectF frame = new RectF(0f, 0f, 0f, 0f);
	
	public RectF getFrame() {return frame;}
	public void setFrame(RectF f) {frame = f;}
	
	private TempoLabelView tempoLabelAssociated = null;

	public TempoView(Context context) 
	{
		super(context);
	}

	public TempoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public TempoView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	private void initVars()
	{
		
		SeekBar tempoSeekBar = tempoSeekBar();
		// Null when the inflated layout has no child with that id; setup is then skipped.
		if(tempoSeekBar != null)
		{
			tempoSeekBar.setMax(18);
			tempoSeekBar.setProgress(8);
		}
		
		TextView tempoTextView = tempoTextView();
		if(tempoTextView != null)
		{
			tempoTextView.setText("x 1.0");
		}		
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		// Runs after inflation so the child views exist for findViewById.
		initVars();
	}
	
	public SeekBar tempoSeekBar()
	{
		return (SeekBar)findViewById(R.id.tempoSeekBar);
	}
	
	public TextView tempoTextView()
	{
		return null;
	}
	
	public TempoLabelView getTempoLabelAssociated() {return tempoLabelAssociated;}
	public void setTempoLabelAssociated(TempoLabelView tempoLabelAssociated)
	{
		this.tempoLabelAssociated = tempoLabelAssociated;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		super.onVisibilityChanged(changedView, visibility);
		// Changes of an ancestor's visibility are ignored; only this view's own VISIBLE, INVISIBLE
		// or GONE changes update the label.
		if(tempoLabelAssociated != null && changedView == this)
			tempoLabelAssociated.setSelected(visibility == View.VISIBLE);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// Children such as the seek bar see events before this method, so returning true only
		// captures touches they do not consume.
		return true;
	}
	
	/**
	 * Turns the panel 90 degrees counterclockwise about its top-left corner, then shifts it down
	 * by its measured width so it stays in its original area. It must run after measuring, or the
	 * shift is 0.
	 */
	public void autoRotate() 
	{
		setRotation(-90);
		setPivotX(0);
		setPivotY(0);
		setTranslationY(getMeasuredWidth());
	}
}
