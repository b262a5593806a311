/*
 * Draws a vertical hairline through the horizontal centre of its bounds and, unless linear is set,
 * a filled bracket of four cubic curves to its left whose point sits at mid-height.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.prilevio.guitarpro.views.IOSView;

public class Accolade extends IOSView
{	
	/**
	 * True skips the bracket; setLinear does not invalidate, so a change shows on the next redraw.
	 */
	private boolean linear = false;
	private Paint paint;
	
	public Accolade(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initVars();
	}

	public Accolade(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initVars();
	}

	public Accolade(Context context) 
	{
		super(context);
		
		initVars();
	}
	
	public void setLinear (boolean l)
	{
		linear = l;
	}
	
	public boolean getLinear ()
	{
		return linear;
	}
	
	private void initVars ()
	{
		paint = new Paint();
		paint.setColor(0xFF000000);
		paint.setAntiAlias(true);
	}

	@Override
	public void drawRect(Canvas canvas) 
	{	
		// Flooring the centre and adding 0.5 puts the default-width hairline on one pixel column:
		// left 10 and width 25 give 22.5, floored to 22, then 22.5.
		RectF bounds = getBounds();
		
		// Draw vertical line
		canvas.drawLine((float) Math.floor(bounds.left + bounds.width()/2) + 0.5f, bounds.top, (float) Math.floor(bounds.left + bounds.width()/2) + 0.5f, bounds.top + bounds.height(), paint);
		
		if (!linear)
		{
			// Control point offsets of the bracket curves
			PointF p1 = new PointF(-9.0f, 6.0f);
			PointF p6 = new PointF(-12, 6.0f);
			PointF p7 = new PointF(-13.5f, 9.0f);
			PointF p10 = new PointF(-12, 12.0f);
			
			float x = bounds.left + bounds.width()/2;	// Line x center
			float y1 = bounds.top;
			float y2 = bounds.top + bounds.height();	// Bottom Y
			float y3 = (y1 + y2) / 2.0f;	// Center Y of the bracket
			float xTip = x - 6.857143f;	// X of the bracket's middle tip
			
			Path path = new Path();
			// Curves one and two run top, tip, bottom; three and four return via a tip 1.2 further
			// left with wider control offsets, so the fill is thickest at mid-height and tapers at
			// both ends.
			path.moveTo(x, y1);
			path.cubicTo(x+p1.x, y1+p1.y, xTip-p6.x, y3-p6.y, xTip, y3);
			path.cubicTo(xTip-p6.x, y3+p6.y, x+p1.x, y2-p1.y, x, y2);
			path.cubicTo(x+p7.x, y2-p7.y, xTip-p10.x, y3+p10.y, xTip-1.2f, y3);
			path.cubicTo(xTip-p10.x, y3-p10.y, x+p7.x, y1+p7.y, x, y1);
			
			canvas.drawPath(path, paint);
		}
	}

}
