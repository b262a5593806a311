/*
 * The base player toolbar: a LinearLayout whose rewind and play buttons are wired to the running
 * PlayerActivity after inflation, with hide and show tracked by a visible flag. The background is
 * opaque black in tablet mode and translucent black otherwise. Subclasses such as PlayerToolBar
 * extend initVars to set up more controls. Every touch on the bar itself is routed to
 * performClick.
 */
package com.prilevio.guitarpro.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.views.SelectButton;

public class Toolbar extends LinearLayout implements Animation.AnimationListener {
	
	/**
	 * The target state, updated when hide or show is called even if an animation is still running.
	 * onAnimationEnd reads it to set the final visibility.
	 */
	boolean visible = true;
	
	public Toolbar(Context context) {
		super(context);
		applyBackgroundColor();
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyBackgroundColor();
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		initVars();
	}
	
	protected void initVars()
	{
		SelectButton rewindSelectButton = (SelectButton)findViewById(R.id.rewindSelectButton);
		SelectButton playSelectButton = (SelectButton)findViewById(R.id.playSelectButton);
		PlayerActivity scoreviewActivity = PlayerActivity.getInstance();
		
		if(rewindSelectButton!=null)
		{
			rewindSelectButton.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_rewind, -1);
			rewindSelectButton.setListener(scoreviewActivity);
			rewindSelectButton.setKey("select_key_rewind");
		}
		
		if(playSelectButton!=null)
		{
			playSelectButton.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_play, R.drawable.ic_player_pause);
			playSelectButton.setListener(scoreviewActivity);
			playSelectButton.setKey("select_key_play");
		}
		
	}
	
	
	protected void applyBackgroundColor() {
		
		if(PlayerActivity.deviceIsInTabletMode())
		{
			setBackgroundColor(Color.BLACK);
		}
		else
		{
            // An alpha of 190 out of 255 makes the black roughly three quarters opaque.
            setBackgroundColor(Color.argb(190, 0, 0, 0));
		}
	}
	
	public void enableControls(boolean shouldEnable)
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			View child = this.getChildAt(i); 
			// Every direct child is toggled, not only the SelectButtons.
			child.setEnabled(shouldEnable);
		}
	}
	
	public void setPlayStatePressed(boolean shouldAdjust)
	{
		SelectButton b = (SelectButton)findViewById(R.id.playSelectButton);
		if(b!=null)
		{
			b.setSelected(shouldAdjust);
		}
	}
	
	public void hideToolbar(boolean animated)
	{
		// Hiding uses GONE here, so the toolbar also gives up its layout space.
		if(this.visible==false)
			return;
		this.clearAnimation();
		if(animated)
		{
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.toolbaranims);
			anim.setAnimationListener(this);
			this.startAnimation(anim);
		}
		else
		   this.setVisibility(View.GONE);
		
		// The flag is set right after the animation starts, so onAnimationEnd, which runs later,
		// sees false and applies GONE.
		this.visible = false;
	}
	
	public void showToolbar(boolean animated)
	{
		if(this.visible)
			return;
		this.clearAnimation();
		if(animated)
		{
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.toolbarsreverseanims);
			anim.setAnimationListener(this);
			this.setVisibility(View.VISIBLE);
			this.startAnimation(anim);
		}
		else
		{
		   this.setVisibility(View.VISIBLE); 
		   // The toolbar is brought to the front so it draws above sibling views.
		   this.bringToFront();
		}
		
		this.visible = true;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// Every touch event, including moves, goes to performClick, and its result is returned.
		return performClick();
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// When a show ends, the toolbar is brought to the front again; when a hide ends, it is
		// removed from layout with GONE.
		if(this.visible)
		{
			this.setVisibility(View.VISIBLE);
			this.bringToFront();
		}
		else
			this.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
		
	}
	
}
