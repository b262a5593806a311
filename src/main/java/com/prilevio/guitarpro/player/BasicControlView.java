/*
 * A two-button playback bar, with rewind on the left half and play/pause on the right half, both
 * wired to the running PlayerActivity as their listener. initVars finds the buttons by id and sets
 * their icons and keys. It runs from the one-argument constructor and, for inflated views, from
 * onFinishInflate once the children exist. hide and show keep a visible flag that ignores repeated
 * calls, and onAnimationEnd applies the final visibility after an animated transition.
 */
package com.prilevio.guitarpro.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.views.IOSLinearLayout;
import com.prilevio.guitarpro.views.SelectButton;

public class BasicControlView extends IOSLinearLayout implements Animation.AnimationListener {

	
	private boolean visible = true;
	private SelectButton play = null;
	private SelectButton rewind = null;
	
	public BasicControlView(Context context) {
		super(context);
		
		initVars();
	}

	/**
	 * Children are not inflated yet at this point, so button setup waits for onFinishInflate.
	 */
	public BasicControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		initVars();
	}
	
	private void initVars()
	{
		rewind = (SelectButton)findViewById(R.id.rewindSelectButton);
		play = (SelectButton)findViewById(R.id.playSelectButton);
		
        PlayerActivity scoreviewActivity = PlayerActivity.getInstance();
		
		if(rewind!=null)
		{
			rewind.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_rewind, -1);
			rewind.setListener(scoreviewActivity);
			rewind.setKey("select_key_rewind");
		}
		
		if(play!=null)
		{
			play.setAlignement(SelectButton.SelectButtonAlignement.LEFT);

			play.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_basic_play, R.drawable.ic_player_basic_pause);
			play.setListener(scoreviewActivity);
			play.setKey("select_key_play");

		}

        setBackgroundResource(R.drawable.bg_player_basic_controls);
	}
	
	public void enableControls(boolean shouldEnable)
	{
		if(play!=null)
			play.setEnabled(shouldEnable);
		if(rewind!=null)
			rewind.setEnabled(shouldEnable);
	}
	
	public void setPlayStatePressed(boolean shouldAdjust)
	{
		if(play!=null)
			play.setSelected(shouldAdjust);
	}
	
	
	public void hide(boolean animated)
	{
		// The flag, not the view's visibility, decides. It is set before the animation starts so
		// that onAnimationEnd sees the target state.
		if(this.visible==false)
			return;
		this.visible = false;
		this.clearAnimation();
		if(animated)
		{
			// This view listens to the animation, so onAnimationEnd sets the visibility once it
			// finishes.
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loopselector_hide_anims);
			anim.setAnimationListener(this);
			this.startAnimation(anim);
		}
		else
		   this.setVisibility(View.INVISIBLE);
	}
	
	public void show(boolean animated)
	{
		if(this.visible==true)
			return;
		this.visible = true;
		
		this.clearAnimation();
		
		if(animated)
		{
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loopselector_show_anims);
			anim.setAnimationListener(this);
			// The view is made visible before the animation starts; an INVISIBLE view would not
			// draw the show animation.
			this.setVisibility(View.VISIBLE);
			this.startAnimation(anim);
		}
		else
		   this.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Lets the views measure themselves
		this.measureChildren(widthMeasureSpec, heightMeasureSpec);
		// We take all the place
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The spec sizes are used whatever their mode, so this view takes exactly the size its
		// parent offers.
		this.setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		// Each button gets half the width and the full height, and play starts 2 px after rewind
		// ends. For example, a width of 300 gives rewind 0 to 150 and play 152 to 302.
		int originx = (right - left)/2;
		int originy = (bottom  - top);
		
		int currentx = 0;
		
		if(rewind!=null)
		{
			rewind.layout(currentx, 0, currentx + originx, 0 + originy);
		}
		currentx += originx + 2;
		
		if(play!=null)
		{
			play.layout(currentx, 0, currentx + originx, 0 + originy);
		}
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Both the hide and show animations end here, and reading the flag lets one handler finish
		// either direction.
		if(this.visible)
			this.setVisibility(View.VISIBLE);
		else
			this.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
		
	}
	
	
}
