/*
 * Draws a vertical playing-cursor line down the centre of the view and, when the anchor is shown,
 * a bitmap centred at the top and raised 2 dp. The bitmap is static, so loading or releasing it in
 * any instance affects all instances.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.views.IOSView;

public class CursorView extends IOSView 
{
	private boolean showCursorAnchor = true;
	static private Bitmap bitmap;
	

	public CursorView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initVars();
	}

	public CursorView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initVars();
	}
	
	public CursorView(Context context) 
	{
		super(context);
		
		initVars();
	}
	
	public void setShowCursorAnchor (boolean showCursorAnchor)
	{
		this.showCursorAnchor = showCursorAnchor;
		
		// Turning the anchor off nulls the shared bitmap for every instance; turning it on reloads
		// it only if some instance released it.
		if (showCursorAnchor)
		{
			// Reload the bitmap if it was released
			if (bitmap == null)
				initVars();
		}
		else
			bitmap = null;
	}

    
    private void initVars()
    {
    	setEnabled(false);
    	
        if (showCursorAnchor)
        {
        	 // Free memory before reloading a bitmap
        	 System.gc();
        	 
        	 bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.cursor);
        }
    }

	@Override
	protected void drawRect(Canvas canvas) 
	{		
		Paint paint = new Paint();
		float thickness = Stylesheet.playingCursorThickness();
		// The width is halved with integer division, so a width of 7 gives x = 3.
		float x = this.getWidth()/2;
		
		// Draw vertical thick line
		paint.setStrokeWidth(thickness);
		paint.setColor(getResources().getColor(Stylesheet.playingCursorColor()));
		
		canvas.drawLine(x, 0, x, this.getHeight(), paint);
		
		// The reset clears the stroke width and color so the bitmap is drawn with a default paint.
		paint.reset();
		
		if (showCursorAnchor && bitmap != null)
		{
			float topMargin = MetricsHelper.dpToPixel(2.0f);
			canvas.drawBitmap(bitmap, this.getWidth()/2 - bitmap.getWidth()/2, -topMargin, paint);
		}
	}
}
