/*
 * A toggle button that shows one of two bitmaps in a child ImageView and reports completed taps to
 * a listener activity. A tap flips the selected flag and passes the button's key and new state to
 * one of two listener callbacks. updateImageAccordingToState is the single place that turns the
 * enabled, pressed and selected flags into the image shown and its alpha, and every state change
 * ends by calling it. The image has zero size until setListener or edit mode sets imageWidth and
 * imageHeight, because onLayout sizes the ImageView from those fields.
 */
package com.prilevio.guitarpro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privilio.playguitarhits.R;

public class SelectButton extends LinearLayout
{
	// ========================================================================
	// Interface
	// ========================================================================	
	public interface OnSelectButtonListener
	{
		public void selectButtonHasPressed(String key, boolean selected);
		public void persistentButtonHasPressed(String key, boolean selected);
	}

	// ========================================================================
	// Keys
	// ========================================================================	
	public static final String SELECT_KEY_PLAY  			= "select_key_play";
	public static final String SELECT_KEY_TEMPO  		    = "select_key_tempo";
	public static final String SELECT_KEY_SETTINGS  		= "select_key_settings";
	public static final String SELECT_KEY_COUNTDOWN  	    = "select_key_countdown";
	public static final String SELECT_KEY_METRONOME 		= "select_key_metronome";
	public static final String SELECT_KEY_MIXTABLE  		= "select_key_mixtable";
	public static final String SELECT_KEY_TOGGLE  			= "select_key_toggle";
	public static final String SELECT_KEY_INFO     			= "select_key_info";
	public static final String SELECT_KEY_CHORD    			= "select_key_chord";
	public static final String SELECT_KEY_LOOP     			= "select_key_loop";
	public static final String SELECT_KEY_REWIND   			= "select_key_rewind";
	public static final String SELECT_KEY_REDO     			= "select_key_redo";
	public static final String SELECT_KEY_UNDO 				= "select_key_undo";
	public static final String SELECT_KEY_MORE 				= "select_key_more";
	
	// ========================================================================
	// Enum
	// ========================================================================	
	public enum SelectButtonAlignement
	{
		LEFT,
		CENTER,
		RIGHT,
	}
	
	// ========================================================================
	// Vars
	// ========================================================================	
	private String                key; 
	private Bitmap                normalBitmap;
	private Bitmap                selectedBitmap;
	protected ImageView	          imageView;
	protected int                 imageWidth;
	protected int                 imageHeight;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; it only dims the image.
	 */
	private boolean               pressed = false;
	protected boolean             selected = false;
	private OnSelectButtonListener listener;
	/**
	 * Set while a move is outside augmentedBounds; it stops the next ACTION_UP from toggling.
	 */
	private boolean               cancelTouch = false;
	private boolean               persistentState = false;
	protected SelectButtonAlignement  alignement = SelectButtonAlignement.CENTER;

	// ========================================================================
	// Constructor 
	// ========================================================================	
	public SelectButton(Context context) 
	{
		super(context);
		initVars();
	}
	
	public SelectButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initVars();
	}	
	
	public SelectButton (Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
		initVars();
	}

	
	// ========================================================================
	// Init vars 
	// ========================================================================		
	protected void initVars()
	{
		imageView = new ImageView(getContext());
		addView(imageView);
		
		if(isInEditMode())
		{
			// Pixel size used only by the layout editor preview, since setListener is never called
			// there.
			imageWidth  = 105;
			imageHeight = 94;
			setNormalImageWithName(R.drawable.ic_player_loop_on);
		}
	}
	
	// ========================================================================
	// Setters
	// ========================================================================	
	public void setKey(String k)                         { key = k;	              }
	public void setPersistentState(boolean state)        { persistentState = state;}
	public void setAlignement(SelectButtonAlignement al) { alignement = al       ; requestLayout();}
	

	/**
	 * A selectedName of -1 reuses the normal bitmap, so selecting the button changes nothing
	 * visible.
	 */
	public void setNormalImageAndSelectedImageWithNames(int normalName, int selectedName)
	{
		normalBitmap = BitmapFactory.decodeResource(getResources(), normalName);
		if(selectedName == -1)
			selectedBitmap = normalBitmap;
		else
			selectedBitmap = BitmapFactory.decodeResource(getResources(), selectedName);
		updateImageAccordingToState();
	}

	public void setNormalImageWithName(int normalName)
	{
		setNormalImageAndSelectedImageWithNames(normalName, -1);		
	}
	
	public void updateImageAccordingToState()
	{
		// Disabled and pressed both give alpha 102, 40% of 255; the two conditions do not stack.
		int alpha = 255;
		if (!isEnabled())
		{			
			alpha = 102; // 0-255
			
		}
		if (pressed) 
		{
			alpha = 102; // 0-255
		}
		setAlphaOnAPI_16(alpha);
		if(selected)
		{
			imageView.setImageBitmap(selectedBitmap);
		}
		else
		{
			imageView.setImageBitmap(normalBitmap);
		}
	}
	
	@SuppressLint("NewApi")
	protected void setAlphaOnAPI_16(int alpha)
	{
		imageView.setImageAlpha(alpha);
	}
	
	protected void setAlpha(int alpha)
	{
		imageView.setAlpha(alpha);
	}
	
	public void setSelected(boolean b)
	{
		// Returns before redrawing when the state is unchanged.
		if(selected == b) 
			return;
		selected = b;
		updateImageAccordingToState();
	}
	
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		updateImageAccordingToState();
	}
	
	public void setListener(Activity act)
	{
		if(act == null)
			return;
		try
		{
			// The size is assigned only after the cast succeeds, so a non-listener Activity leaves
			// the image size at 0. Example: at density 2.0 the image becomes 60 by 54 px.
			listener = (OnSelectButtonListener)act;
			DisplayMetrics metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			imageWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics);
			imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, metrics);
		}
		catch (ClassCastException e) 
		{
            throw new ClassCastException(act.toString() + " must implement OnSelectButtonListener");
        }		
	}	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Child coordinates are relative to this view, so only the size (right - left, bottom -
		// top) is used. Example: height 60 and imageHeight 27 give t = 30 - 13 = 17; with CENTER,
		// width 100 and imageWidth 30, l = 50 - 15 = 35.
		int centerY = (bottom - top)/2;
		
		int l = 0;
		int t = centerY - imageHeight /2 ;
		
		switch (alignement)
		{
			case CENTER:
				l = (right - left)/2 - imageWidth /2;
				break;
			case RIGHT:
				l = right - left - imageWidth ;
				break;
			case LEFT:
				break;
		}
		
		imageView.layout(l, t, l + imageWidth, t + imageHeight);
	}
	
	
	private RectF augmentedBounds()
	{
		// Extends the hit area 6 px to the left and top and 12 px to the right and bottom.
		// Example: a 100 by 50 view accepts x from -6 to 112 and y from -6 to 62.
		return new RectF(-6f, -6f, getWidth() + 12f, getHeight() + 12f);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled button still consumes the event, so touches never reach views behind it.
		if(!isEnabled())
			return true;
			
		if (event.getAction() == MotionEvent.ACTION_DOWN)
        {	            		
			cancelTouch = false;			
			pressed = true;			
			updateImageAccordingToState();
        }    
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
			pressed = false;			
			if(!cancelTouch && event.getAction() == MotionEvent.ACTION_UP)
			{
				// selected is flipped before the callback, so the listener receives the new state.
				selected = !selected;	    	
		    	if(listener != null)		    
		    	{
		    		if(persistentState)
		    			listener.persistentButtonHasPressed(key, selected);
		    		else
		    			listener.selectButtonHasPressed(key, selected);
		    	}
			}
			// Reset so a cancelled gesture does not affect the next one.
			cancelTouch = false;
			updateImageAccordingToState();	        		
        }
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			RectF r = augmentedBounds();
			// Recomputed on every move, so dragging back inside the area before lifting re-arms
			// the tap.
			cancelTouch = !r.contains(event.getX(), event.getY());
        }	
		// Every event is consumed so that this view keeps receiving the move and up events of the
		// gesture.
		return true;
	}	
}
