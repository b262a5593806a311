/*
 * Draws a score's title, subtitle and artist as centred lines stacked downward from a top margin,
 * with sizes and gaps taken from Stylesheet.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.views.IOSView;

public class HeaderView extends IOSView {
	public HeaderView(Context context) {
		super(context);
		initVars();
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVars();

	}

	public HeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVars();

	}

	private Score score = null;
	private Paint paint;

	/**
	 * Only stores the score; drawRect reads it on the next draw and draws nothing while it is
	 * null.
	 */
	public void setScore(Score score) {
		this.score = score;
	}

	/**
	 * Every constructor runs this, so paint exists before any draw; centre alignment makes each x
	 * the midpoint of its line.
	 */
	private void initVars() {
		this.setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
	}

	@Override
	public void drawRect(Canvas canvas) {
		float currentTopY = Stylesheet.titleTopMargin();
		float innerYMargin = Stylesheet.headerInnerYMargin();
		if (null == score || null == paint)
			return;
		if (score.getTitle() != null) {
			float titleFontSize = Stylesheet.titleFontSize();
			paint.setTextSize(titleFontSize);
			canvas.drawText(score.getTitle(), getFrame().width() / 2.0f,
					currentTopY + titleFontSize, paint);
			currentTopY += titleFontSize + innerYMargin;
		}
		if (score.getSubTitle() != null) {
			float subtitleFontSize = Stylesheet.subtitleFontSize();
			paint.setTextSize(subtitleFontSize);
			canvas.drawText(score.getSubTitle(), getFrame().width() / 2.0f,
					currentTopY + subtitleFontSize, paint);
			currentTopY += subtitleFontSize + innerYMargin;
		}
		if (score.getArtist() != null) {
			float artistFontSize = Stylesheet.artistFontSize();
			paint.setTextSize(artistFontSize);
			canvas.drawText(score.getArtist(), getFrame().width() / 2.0f,
					currentTopY + artistFontSize, paint);
		}
	}
}
