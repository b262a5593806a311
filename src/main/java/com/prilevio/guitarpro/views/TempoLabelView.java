/*
 * A SelectButton that adds a text label next to the image for a tempo value such as "x 1.0". The
 * image sits at the left edge and the label starts at half the image width, overlapping it. The
 * label follows the button state: the theme color when selected, white otherwise, and the same
 * alpha as the image when the button is disabled or pressed. Call setListener to give the image a
 * size and set the 8 sp text size.
 */
package com.prilevio.guitarpro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.privilio.playguitarhits.R;

public class TempoLabelView extends SelectButton
{
	// ========================================================================
	// Vars
	// ========================================================================
	private String    tempoValue = "x 1.0";
	private TextView  valueTextView;
	
	// ========================================================================
	// Constructor 
	// ========================================================================	
	public TempoLabelView(Context context) 
	{
		super(context);
		initVars();
	}
	
	public TempoLabelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initVars();
	}	
	
	public TempoLabelView(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	    initVars();
	}

	// ========================================================================
	// Override
	// ========================================================================	
	@Override
	protected void initVars()
	{
		// The parent creates the ImageView first, so the label is added as the second child.
		super.initVars();	
		
		valueTextView = new TextView(getContext());
		addView(valueTextView);	
	}
	// ========================================================================
	// Setter 
	// ========================================================================	
	public void setTempoValue(String val) 
	{ 
		tempoValue = val;	
		valueTextView.setText(tempoValue);
		// requestLayout lets onLayout size the label for the new text.
		requestLayout();		
	}
	
	public void setSelected(boolean b)
	{
		super.setSelected(b);
		if (b)
		{
			// The color is applied even when super.setSelected returned early because the state
			// was unchanged.
			valueTextView.setTextColor(getResources().getColor(R.color.GP7ThemeColor));
		}
		else
		{
			valueTextView.setTextColor(Color.WHITE);
		}
	}
	
	public void setNormalImageAndSelectedImageWithNames(int normalName, int selectedName)
	{
		super.setNormalImageAndSelectedImageWithNames(normalName, selectedName);
		// Re-applies the stored value so the label shows it after the images are set.
		setTempoValue(tempoValue);
	}
	
	public void setListener(Activity act)
	{
		super.setListener(act);
		valueTextView.setTextSize(8f);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{	
		// With a null value, neither child is positioned.
		if(tempoValue == null)
			return;
		
		int h    = bottom - top;
		// The label box is 1.5 times the text size high and runs to the right edge. Example:
		// height 40, text size 16, width 100 and imageWidth 30 give th = 24, t = 8, and a label
		// spanning x 15 to 100.
		float th = valueTextView.getTextSize()*1.5f;
		float tw = right - left - imageWidth/2;
		
		int l = 0;
		int t = (int) ((h - imageHeight)/2f);
		imageView.layout(l, t, l + imageWidth, t + imageHeight);
		l = imageWidth/2;
		t =  (int) ((h - th)/2f);
		valueTextView.layout(l, t, (int)(l + tw), (int)(t + th));

	}
	
	
	
	protected void setAlpha(int alpha)
	{
		super.setAlpha(alpha);
		if(valueTextView != null)
		{
			valueTextView.setAlpha((float)alpha);
			valueTextView.setTextColor(valueTextView.getTextColors().withAlpha(alpha));
		}
	}
	
	@SuppressLint("NewApi")
	protected void setAlphaOnAPI_16(int alpha)
	{
		super.setAlphaOnAPI_16(alpha);
		if(valueTextView != null)
			valueTextView.setTextColor(valueTextView.getTextColors().withAlpha(alpha));
	}
	
	
	
}
