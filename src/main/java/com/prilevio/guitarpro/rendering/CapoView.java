package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.prilevio.guitarpro.views.IOSView;

/**
 * Capo object class. Responsible for drawing the information of capo usage
 */
public class CapoView extends IOSView
{
	// -----------------
	// Private variables
	// -----------------
	private int stringCount = 0;
	private float interSpace = 10.0f;
	private Paint paint;
	private int capoFret;
	/**
	 * Bit i stands for string number stringCount - i, so bits at or above stringCount are ignored.
	 */
	private int partialCapoMask;
	private int partialCapoFret;
	private Rect textBounds = new Rect();
	
	// --------------
	// Public methods
	// --------------
	
	/**
	 * Returns the number of strings
	 * @return Count of strings.
	 */
	public int getStringCount ()
	{
		return stringCount;
	}
	
	/**
	 * Gets the inter space, used as the text size.
	 * @return Inter space
	 */
	public float getInterSpace ()
	{
		return interSpace;
	}
	
	/**
	 * Gets the the fret number where the capo is located.
	 * @return Fret number
	 */
	public int getCapoFret ()
	{
		return capoFret;
	}
	
	/**
	 * Gets a bitmask with strings only strings on which partial capo is used.
	 * Example with a four strings:
	 * 9 = 0b1001 = 4th and 1st strings
	 * @return Bitmask
	 */
	public int getPartialCapoMask ()
	{
		return partialCapoMask;
	}
	
	/**
	 * Gets the the fret number where the partial capo is located.
	 * @return Fret number
	 */
	public int getPartialCapoFret ()
	{
		return partialCapoFret;
	}

	/**
	 * Sets the number of strings
	 * @param stringCount Count of strings.
	 */
	public void setStringCount (int stringCount)
	{
		this.stringCount = stringCount;
		invalidate();
	}
	
	/**
	 * Sets the inter space, used as the text size.
	 * @param interSpace Inter space
	 */
	public void setInterSpace (float interSpace)
	{
		this.interSpace = interSpace;
		paint.setTextSize(interSpace);
		invalidate();
	}
	
	/**
	 * Sets the the fret number where the capo is located.
	 * @param capoFret Fret number
	 */
	public void setCapoFret (int capoFret)
	{
		this.capoFret = capoFret;
		// Capo changes alter the text length, so a new measure is requested; setPartialCapoFret
		// does not request one.
		requestLayout();
	}
	
	/**
	 * Sets a bitmask with strings only strings on which partial capo is used.
	 * Example with a four strings:
	 * 9 = 0b1001 = 4th and 1st strings
	 * @param mask Bitmask
	 */
	public void setPartialCapoMask (int mask)
	{
		partialCapoMask = mask;
		requestLayout();
	}
	
	/**
	 * Sets the the fret number where the partial capo is located.
	 * @param partialFret Fret number
	 */
	public void setPartialCapoFret (int partialFret)
	{
		partialCapoFret = partialFret;
	}
	
	// ---------------
	// Private methods
	// ---------------
	private void initVars ()
	{
		paint = new Paint();
		paint.setColor(0xFF000000);
		paint.setAntiAlias(true);
		
		// Sample values so the layout editor preview shows text; the mask 0x33 with 6 strings
		// gives strings 1,2,5,6.
		if (isInEditMode())
		{
			capoFret = 3;
			stringCount = 6;
			partialCapoFret = 2;
			partialCapoMask = 0x33;
			interSpace = 20.0f;
		}
	}
	
	/**
	 * Returns null when nothing should show, so callers must check before measuring or drawing.
	 */
	private String text ()
	{
		// Do not render anything if the string number is not known
				if (stringCount == 0)
					return null;
				
				// Do not render anything if a capo is not involved
				if (capoFret == 0 && partialCapoMask == 0)
					return null;
				
				// Now write the text
				StringBuilder text = new StringBuilder();
				
				// If there is a full capo, write it
				if (capoFret > 0)
				{
					text.append("Capo. fret ");
					text.append(capoFret);
				}
				
				// If there is a partial capo, write it
				if (partialCapoMask > 0)
				{
					if (capoFret > 0)
						text.append(", partial capo." );	// Use a separator if there was a full capo
					else
						text.append("Partial capo."  );	// Capitalize the P if alone
					
					text.append(" fret ");
					text.append(partialCapoFret);
					
					text.append(" on strings");
					
					boolean first = true;
					// Goes from the highest bit down so string numbers come out in ascending
					// order; with 4 strings, mask 9 gives "on strings 1,4".
					for (int i = stringCount-1; i >= 0; i--)
					{
						// Shift binds tighter than &, so this tests bit i.
						if ((partialCapoMask & 1 << i) != 0)
						{
							if (first)
							{
								text.append(" ");	// Separate first string number by a space
								first = false;
							}
							else
							{
								text.append(",");	// Separate string numbers with comma after first
							}
							
							text.append(stringCount - i);	// Convert the bit index to a string number
						}
					}
				}
				
				if (text.length() == 0)
					return null;
				else
					return text.toString();
	}
	
	// ---------
	// Overrides
	// ---------
	public CapoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initVars();
	}

	public CapoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initVars();
	}

	public CapoView(Context context) 
	{
		super(context);
		
		initVars();
	}

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
    	String s = text();
    	
    	if (s != null)
    		paint.getTextBounds(s, 0, s.length(), textBounds);
    	
    	// With no text, textBounds keeps its last bounds, or zero on the first pass.
    	if (frame.isEmpty())
            setMeasuredDimension(textBounds.width(), textBounds.height());
    	else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	@Override
	protected void drawRect(Canvas canvas) 
	{
		String s = text();
		
		if (s != null)
		{
			// Moving by -left and down by -top puts the glyphs' top-left corner at the view
			// origin.
			canvas.drawText(s, -textBounds.left, -textBounds.top, paint);
		}
	}
	
}
