package com.prilevio.guitarpro.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.prilevio.guitarpro.views.IOSLinearLayout;

/**
 * Lays out its first child only, either full size or, on tablets, at two thirds centred; it
 * consumes all touches.
 */
public class FragmentView extends IOSLinearLayout {
	// Variables déclarées -----------------------------------------------------------------------
	private boolean isTablet;
	// Variables déclarées -----------------------------------------------------------------------

	// Constructeur pour la vue ------------------------------------------------------------------
	public FragmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVars();
	}

	public FragmentView(Context context) {
		super(context);
		initVars();
	}

	private void initVars() {
		// isTablet is never set to true here, so the child always fills the full bounds.
		isTablet = false;
	}
	// Constructeur pour la vue ------------------------------------------------------------------

	// Méthodes pour la vue ----------------------------------------------------------------------
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChildAt(0);
		if (child != null) {
			// On tablets the child takes 2/3 of each side, offset by 1/6: for r=900 the child
			// spans 150 to 750.
			float childProportion = isTablet? 2f/3 : 1;
			int origLeft = isTablet? (r-l)/6 : 0;
			int origTop = isTablet? (b-t)/6 : 0;
			// The child is placed in this view's own coordinates, from its width and height.
			child.layout(origLeft, origTop, origLeft+(int)( (r-l) * childProportion), origTop+(int)((b-t) * childProportion));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		float childProportion = isTablet? 2f/3 : 1;
		View child = getChildAt(0);
		// Expects at most one child; with none, only this view's own size is set.
		if (child != null) {
			measureChild(child,
					MeasureSpec.makeMeasureSpec((int)(w * childProportion), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(h * childProportion), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch stops events reaching views behind this wrapper.
		return true;
	}
	// Méthodes pour la vue ----------------------------------------------------------------------
}
