/*
 * Shows a two-line header, with a score title above a track name, in white single-line text with a
 * shadow, and it consumes all touches. Each measure pass, and each layout pass that reports a
 * change, rebuilds both text views from scratch and then asks the current PlayerActivity, if there
 * is one, to fill them. Layout then splits the bar's height between the two rows by TITLE_RATIO.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.privilio.playguitarhits.PlayerActivity;

public class NavigationBar extends IOSLinearLayout {
	
	/**
	 * Fraction of the bar's height given to the title row. At 0.5, an 88 px bar gives 44 px to
	 * each row.
	 */
	public final static float TITLE_RATIO = 0.5f;
	private TextView titleTextView,trackTextView;
	/**
	 * Read only when buildTitleView sets gravity, so a change made through setCentered shows only
	 * after the next rebuild.
	 */
	private boolean centered;
	
	
	
	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVars();
	}
	
	public NavigationBar(Context context) {
		super(context);
		initVars();
	}
	
	
	/**
	 * In the layout editor there is no player to fill the text, so sample strings are shown
	 * instead.
	 */
	private void initVars() {
		setEnabled(false);
		setOrientation(IOSLinearLayout.VERTICAL);
		centered = true;
		
		if(isInEditMode()) {
			buildTitleView(getContext());
			titleTextView.setText("Score title");
			trackTextView.setText("Acoustic Guitar");
		}
	}

	/**
	 * Null until buildTitleView first runs, and each rebuild replaces the instance, so callers
	 * should not keep a reference to it.
	 */
	public TextView getTitleTextView() {
		return titleTextView;
	}

	
	public TextView getTrackTextView() {
		return trackTextView;
	}

	public void setCentered(boolean center) {
		this.centered = center;
	}
	
	/**
	 * Removes all children and creates new text views, so any text set earlier is lost and must be
	 * filled in again.
	 */
	public void buildTitleView(Context context) {
		removeAllViews();
		titleTextView = new TextView(context);
		trackTextView = new TextView(context);
		
		titleTextView.setTextSize(12f);
		trackTextView.setTextSize(16f);
		titleTextView.setTextColor(Color.WHITE);
		trackTextView.setTextColor(Color.WHITE);
		titleTextView.setShadowLayer(1, 0, 1, Color.BLACK);
		trackTextView.setShadowLayer(1, 0, 1, Color.BLACK);
		titleTextView.setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.START);
		trackTextView.setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.START);
		titleTextView.setPadding(6, 16, 6, 0);
		trackTextView.setPadding(6, 0, 6, 0);
		titleTextView.setLines(1);
		titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		trackTextView.setLines(1);
		trackTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		addView(titleTextView);
		addView(trackTextView);
	}
	
	
	/**
	 * Consuming every touch keeps taps on the bar from reaching the views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// For example, with top 0 and bottom 88 the height is 44, so the title spans 0–44 and the
		// track spans 44–88 in local coordinates.
		final int height = (int) ((b-t)*TITLE_RATIO);
		
		if(changed) {
			buildTitleView(getContext());
			final PlayerActivity player = PlayerActivity.getInstance();
			if(player!=null) {
				player.fillTitleView();
			}
		}
		
		final int childCount = getChildCount();
		
		// Title fills the upper part, track the rest below it
		for(int i=0 ; i<childCount ; i++) {
			final View child = getChildAt(i);
			if(child==titleTextView) {
				titleTextView.layout(0, 0, r-l, height);
			} else if(child==trackTextView) {
				trackTextView.layout(0, height, r-l, b-t);
			}
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered sizes as they are, whatever the spec mode, and never measures the
		// children.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		
		// The rebuild discards the text, so the player refills it right after.
		buildTitleView(getContext());
		final PlayerActivity player = PlayerActivity.getInstance();
		if(player!=null) {
			player.fillTitleView();
		}
	}

}
