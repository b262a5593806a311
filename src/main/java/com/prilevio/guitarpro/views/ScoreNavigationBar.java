/*
 * Draws a strip that summarizes the whole score and turns touches on it into scrolling or seeking.
 * The strip shows a highlighted loop range, a white tick with an optional label at each section
 * start, and a cursor for the current position. Every position is a fraction from 0 to 1 of the
 * strip width. In phone mode these fractions come from the scroll view's child width and the
 * renderer offsets; otherwise they come from cumulative bar widths that buildCache stores. Drawing
 * does nothing until the score, conductor and scroll view have been set.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.player.ScoreRenderer;
import com.prilevio.guitarpro.player.ScoreScrollView;
import com.prilevio.guitarpro.rendering.BarRenderer;
import com.prilevio.guitarpro.rendering.Stylesheet;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Section;

import java.util.ArrayList;

public class ScoreNavigationBar extends View
{
	private final Paint paint = new Paint();

	private Score associatedScore;

	/**
	 * These three are static, so each initVars call refreshes them from Stylesheet for every
	 * instance.
	 */
	private static float textHeight;
	private static float offset;
	private static float cursorWidth;
	private Conductor associatedConductor;

	private FrameLayout associatedScrollView;

	private Handler tapHandler;
	/**
	 * Runs when the tap delay expires without a move or release, and replays the stored touch-down
	 * as a scroll.
	 */
	private Runnable	tapRunnable = new Runnable() {
		@Override
		public void run()
		{
			resetHandler();
			executePendingTouchesBegan();
		}
	};

	/**
	 * Copy of the touch-down event that is held while a tap or drag is still undecided; it is null
	 * when nothing is pending.
	 */
	private MotionEvent pendingTouches;

	private boolean isTouchStateDown;

	/**
	 * The sum of the bar widths that buildCache measured; percentInNavigationBarOfBarIndex divides
	 * by it outside phone mode.
	 */
	private float totalWidth = 0f;
	/**
	 * Virtual x at which each found bar starts, in renderer units; index i matches bar i only when
	 * the renderer returned a rectangle for every earlier bar.
	 */
	private ArrayList<Float> barVirtualX = new ArrayList<>();

	public ScoreNavigationBar(Context c)
	{
		super(c);

		initVars();
	}

	public ScoreNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		initVars();
	}

	@Override public boolean isInEditMode() {
		// always reported as being in edit mode
		return true;
	}

	//region Proxy
	public ScoreScrollView getPhoneProxy()
	{
		return (ScoreScrollView) associatedScrollView;
	}
	/**
	 * Dereferences the scroll view, so this needs setAssociatedScrollView to have been called
	 * first.
	 */
	public ScoreRenderer getScoreRenderer()
	{
		return getPhoneProxy().getScoreRenderer();
	}
	//endregion

	public boolean isTouchStateDown()
	{
		return isTouchStateDown;
	}

	@Override protected void onMeasure(int pw, int ph) {
		// Takes the offered sizes as they are, whatever the measure mode.
		setMeasuredDimension(MeasureSpec.getSize(pw), MeasureSpec.getSize(ph));
	}

	@Override protected void onDraw(Canvas canvas)
	{
		if (associatedScore == null) return;
		if (associatedConductor == null) return;

		if (associatedScrollView == null) {
			return; // abandon any attempt at drawing.
		}

		if (associatedConductor.hasCustomLoop())
		{
			int loopBeginBarIndex = associatedConductor.getLoopBegin();
			int loopEndBarIndex = associatedConductor.getLoopEnd();
			Beat loopBeatBegin = associatedConductor.getLoopBeatBegin();
			Beat loopBeatEnd = associatedConductor.getLoopBeatEnd();
			// The loop band is drawn only when both loop beats are known.
			if (loopBeatBegin != null && loopBeatEnd != null) {
				// if the loop ends on the last beat of the score, the loop runs to the end of the navigation bar.
				boolean ignoreLoopEndPercent = (loopBeatEnd.isLast() && loopEndBarIndex == associatedScore.barCount() - 1);

				float loopLeft, loopRight;
				loopLeft = percentInNavigationBarOfBarIndex(loopBeginBarIndex, loopBeatBegin);
				if (!ignoreLoopEndPercent) {
					loopRight = percentInNavigationBarOfBarIndex(loopEndBarIndex, loopBeatEnd);
				} else
					loopRight = 1.f;

				RectF loopRectangle = sectionRectFromPercentToPercent(loopLeft, loopRight);
				// The band is widened 2 px left and 6 px right, then clamped to the view; at width
				// 400 with a loop from 0.25 to 0.5 it spans 98 to 206.
				loopRectangle.left -= 2;
				loopRectangle.right += 6;
				// left plus width is right, so this caps the right edge at the view width.
				if (loopRectangle.left + loopRectangle.width() >= getWidth()) {
					loopRectangle.right = getWidth();
				}
				if (loopRectangle.left < 0f)
					loopRectangle.left = 0f;

				paint.setStrokeWidth(1f);
				paint.setColor(getResources().getColor(R.color.colorPrimaryLight));
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRect(loopRectangle.left, loopRectangle.top, loopRectangle.right, loopRectangle.bottom, paint);
			}
		}

		// draw all the sections
		int sectionCount = associatedScore.sectionCount();
		for (int i = 0; i < sectionCount; i++)
		{
			Section s = associatedScore.getSections().get(i);
			if (s == null) continue;

			float sectionStartPercent,
						sectionEndPercent;

			sectionStartPercent = percentInNavigationBarOfBarIndex(s.getBarIndex(), null);
			// Each section runs to the start of the next section, and the last one runs to the end
			// of the strip.
			if (i != sectionCount - 1) {
				sectionEndPercent = percentInNavigationBarOfBarIndex(associatedScore.getSections().get(i + 1).getBarIndex(), null);
			}
			else sectionEndPercent = 1.f;

			RectF sectionRect = sectionRectFromPercentToPercent(sectionStartPercent, sectionEndPercent);

			// keep the first marker line off the left edge so it stays visible.
			if (sectionRect.left == 0f) sectionRect.left = 1f;

			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2f);
			paint.setTypeface(Typeface.DEFAULT);

			paint.setStyle(Paint.Style.STROKE);
			// The tick starts halfway down the space left above the text height; at height 40 and
			// text height 12 it starts at y 14.
			canvas.drawLine(sectionRect.left, sectionRect.top + (sectionRect.height() - textHeight) / 2, sectionRect.left, sectionRect.bottom, paint);

			if (s.getMarker() != null && s.getMarker().length() > 0)
			{
				float sectionWidthDiffPercent = sectionEndPercent - sectionStartPercent;
				float sectionPixelWidthAvailable = pixelWidthOfPercentDiff(sectionWidthDiffPercent);
				// The label is drawn only if it fits in the section's pixel width.
				drawSectionTextAtPercentIfWidthAvailable(canvas, s.getMarker(), sectionStartPercent, sectionPixelWidthAvailable);
			}
		}

		// The cursor is hidden while a custom loop is shown.
		if (!associatedConductor.hasCustomLoop())
		{
			float width = getWidth(),
						height = getHeight();


			// draw the cursor
			paint.setColor(getResources().getColor(R.color.colorPrimaryLight));
			paint.setStyle(Paint.Style.STROKE);

			if (PlayerActivity.deviceIsInPhoneMode())
			{
				float positionDiscreteX = associatedScrollView.getScrollX();
				float availableWidth = associatedScrollView.getWidth();
				float percent = scoreCoordinateToPercent(positionDiscreteX);

				// This is the scrollable range divided by the viewport width; with child 3000,
				// first bar offset 100, viewport 1000 and cursor offset 200 it is 2100/1000 = 2.1,
				// so a 420 px strip gets a 200 px frame.
				float framePercentWidth = (associatedScrollView.getChildAt(0).getWidth() - getScoreRenderer().firstBarOffset() - (availableWidth - getScoreRenderer().getCursorOffset())) / availableWidth;
				float pixelWidthOfRectangle = width / framePercentWidth;
				int rectangleFocusPositionX = (int)(Math.floor(percent * (width)));

				// if the visible frame is not wider than the cursor, draw a line
				if (pixelWidthOfRectangle <= cursorWidth)
				{
					paint.setStrokeWidth(cursorWidth);
					canvas.drawLine(rectangleFocusPositionX, 0f, rectangleFocusPositionX, height, paint);
				}
				else
				// otherwise draw the visible frame as a rectangle
				{
					paint.setStrokeWidth(cursorWidth / 2f);
					canvas.drawRect(rectangleFocusPositionX, cursorWidth/2, rectangleFocusPositionX + pixelWidthOfRectangle, height - cursorWidth / 2, paint);
				}
			} else
			{
				// in tablet, we draw a cursor synced with playing.
				int currentBarIndex, currentBarTime;

				// While playing, the delayed position is used rather than the current one.
				if (associatedConductor.isPlaying())
				{
					currentBarIndex = associatedConductor.getDelayedBarIndex();
					currentBarTime = associatedConductor.getDelayedInBarPositionSoundingTick();
				} else {
					currentBarIndex = associatedConductor.getCurrentBarIndex();
					currentBarTime = associatedConductor.getCurrentInBarPositionSoundingTick();
				}

				// The bar index is clamped into the score's bar range before getMasterBarByIndex
				// is called.
				if (currentBarIndex < 0) currentBarIndex = 0;
				if (currentBarIndex >= associatedScore.barCount()) currentBarIndex = associatedScore.barCount() - 1;

				MasterBar mb = associatedScore.getMasterBarByIndex(currentBarIndex);
				float percentOnCurrentBar;
				// A bar of zero length would divide by zero, so it maps to its start.
				if (mb.lengthInTicks() == 0) {
					percentOnCurrentBar = 0.f;
				}
				else {
					percentOnCurrentBar = (float)currentBarTime / (float) mb.lengthInTicks();
				}
				if (percentOnCurrentBar < 0f) percentOnCurrentBar = 0f;
				if (percentOnCurrentBar > 1f) percentOnCurrentBar = 1f;

				// grab both the x for the current bar and the following one, then interpolate to find the pixel.
				float currentBarX = percentInNavigationBarOfBarIndex(currentBarIndex, null);
				float followingCurrentBarX = percentInNavigationBarOfBarAfterBarIndex(currentBarIndex, null);
				float diff = followingCurrentBarX - currentBarX;

				// This interpolates between the bar start and the next bar start; 0.2 and 0.3 with
				// half the bar elapsed give 0.25, which is 100 px on a 400 px strip, then the line
				// is shifted by half the cursor width.
				float pixelX = (currentBarX + diff * percentOnCurrentBar) * width;
				pixelX += cursorWidth/2f;

				paint.setStrokeWidth(cursorWidth);
				canvas.drawLine(pixelX, 0f, pixelX, height, paint);
			}

		}
	}

	/**
	 * Lays the bars end to end by width; widths 200, 300 and 100 give starts 0, 200 and 500 and a
	 * total of 600. The score and the scroll view must be set before this is called, and it must
	 * run again whenever the bar layout changes.
	 */
	public void buildCache()
	{
		barVirtualX.clear();
		if (associatedScore == null) return;

		float virtualX = 0f;
		int barCount = associatedScore.barCount();
		ScoreRenderer sr = getScoreRenderer();
		for (int i = 0; i < barCount; i++) {
			RectF barRectangle = sr.absoluteRectOfBar(i);
			if (barRectangle == null) continue; // bar not found

			barVirtualX.add(virtualX);
			virtualX += barRectangle.width();
		}
		totalWidth = virtualX;
	}

	private void initVars()
	{
		associatedScore = null;
		associatedScrollView = null;
		tapHandler = null;
		pendingTouches = null;
		barVirtualX = new ArrayList<>();

		// A fixed dark grey background sits behind the drawn content.
		this.setBackgroundColor(Color.rgb(54, 54, 54));

		DisplayMetrics dm = new DisplayMetrics();
		PlayerActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);

		textHeight = Stylesheet.sectionFontSize();
		offset = Stylesheet.sectionXOffset();
		cursorWidth = Stylesheet.navigationBarCursorWidth();

	}

	//region Coordinate Conversion

	/**
	 * X coordinates are mapped to percentage.
	 * >= 0%, <= 100%
	 */
	protected float scoreCoordinateToPercent(float scoreCoordinateX)
	{
		// With no scroll view there is no range to map against, so this returns 0.
		if (associatedScrollView == null) return 0f;

		ScoreRenderer sr = getScoreRenderer();

		float percentX, denominator;
		// In phone mode the range is the child width beyond the first bar offset, minus the
		// viewport width beyond the cursor; with a range of 2100 and an offset of 100, coordinate
		// 1150 maps to 0.5. Other modes divide the child height minus the header offset and apply
		// no shift.
		if (PlayerActivity.deviceIsInPhoneMode())
		{
			denominator =	associatedScrollView.getChildAt(0).getWidth() - sr.firstBarOffset() - (associatedScrollView.getWidth() - sr.getCursorOffset());
			scoreCoordinateX -= sr.firstBarOffset();
		} else
			denominator =	associatedScrollView.getChildAt(0).getHeight() - sr.getTabletHeaderOffset();

		percentX = scoreCoordinateX / denominator;
		if (percentX < 0f) percentX = 0f;
		if (percentX > 1f) percentX = 1f;
		return percentX;
	}

	/**
	 * Percents are mapped to Score coordinate. Y is ignored here.
	 */
	protected float percentToScoreCoordinate(float percentX)
	{
		if (associatedScrollView == null) return 0f;

		if (percentX < 0f) percentX = 0f;
		if (percentX > 1f) percentX = 1f;

		// This inverts the phone mapping; 0.5 over a range of 2100 with offset 100 gives 1150.
		// Other modes always get 0.
		if (PlayerActivity.deviceIsInPhoneMode())
		{
			ScoreRenderer sr = getScoreRenderer();

			float totalPixelWidth = associatedScrollView.getChildAt(0).getWidth() - sr.firstBarOffset() - (associatedScrollView.getWidth() - sr.getCursorOffset());
			float requestedPixelX = percentX * totalPixelWidth;
			return  requestedPixelX + sr.firstBarOffset();

		} else return 0f;
		//endregion
	}

	//region Percent/Navigation bar

	/**
	 * Given a bar index, find the percentage (%) of the navigation bar where the bar starts. Used for positionning the navigation cursor and the navigation markers in the navigation bar.
	 */
	protected float percentInNavigationBarOfBarIndex(int barIndex, Beat actualBeat)
	{
		ScoreRenderer sr = getScoreRenderer();

		// In phone mode the renderer's pixel position of the bar, or of the beat within it, is
		// converted through scoreCoordinateToPercent.
		if (PlayerActivity.deviceIsInPhoneMode()) {
			if (actualBeat == null) {
				return scoreCoordinateToPercent(sr.absolutePositionOfBar(barIndex));
			} else {
				return scoreCoordinateToPercent(sr.absolutePositionOfBar(barIndex, actualBeat.getDrawingTime(), false));
			}
		} else {
			// Indices outside the cache map to the strip edges.
			if (barIndex < 0) return 0f;
			if (barIndex >= barVirtualX.size()) return 1f;

			Float barPX = barVirtualX.get(barIndex);
			// A beat that sounds after the bar start adds its x within the bar, taken from the
			// main-layer bar renderer for the beat's voice.
			if (actualBeat != null && actualBeat.getSoundingTime() > 0) {
				BarRenderer mbr = sr.getBarRendererOnMainLayer(barIndex);
				if (mbr != null)
					barPX += mbr.computeXCoordinateOfDrawingTickOfVoice(actualBeat.getDrawingTime(), actualBeat.getParentVoice().getIndex());
			}

			return barPX / totalWidth;
		}
	}

	/**
	 * Given a bar Index, find the percent (%) of the navigation bar where bar(index+1) starts.
	 */
	protected float percentInNavigationBarOfBarAfterBarIndex(int barIndex, Beat actualBeat)
	{
		// The last bar, or any later index, ends at 100%.
		if (barIndex >= associatedScore.barCount() - 1)
			// so if the bar is the last bar, clip it at 100%.
			return 1f;

		return percentInNavigationBarOfBarIndex(barIndex + 1, actualBeat);
	}

	/**
	 * Returns the bar index of the last section that starts at or before the percent, scanning
	 * sections in stored order. With sections at bars 0, 8 and 16 placed at 0, 0.3 and 0.6, a
	 * percent of 0.45 returns 8. If the first section already starts beyond the percent, the
	 * result is 0.
	 */
	protected int nearestBarIndexSectionOfPercent(float percent)
	{
		int sectionIndex = 0;

		// if there are no sections, the percent is truncated to an index.
		int sectionSize = associatedScore.sectionCount();
		// Truncating a fraction between 0 and 1 gives 0, or 1 only at exactly 1.0.
		if (sectionSize == 0) return (int) percent;

		for (Section aSection : associatedScore.getSections())
		{
			float percentOfNavigationBar = percentInNavigationBarOfBarIndex(aSection.getBarIndex(), null);
			if (percentOfNavigationBar > percent) return sectionIndex;
			else sectionIndex = aSection.getBarIndex();
		}
		return sectionIndex;
	}

	//endregion

	private float percentOfTouch(MotionEvent event)
	{
		PointF touchPoint = new PointF(event.getX(), event.getY());
		// Only the x of the first pointer is used, taken as a fraction of the view width and
		// clamped.
		float percent = touchPoint.x / getWidth();

		if (percent < 0f) percent = 0f;
		if (percent > 1f) percent = 1f;

		return percent;
	}

	private void scrollAtPercent(float percent)
	{
		if (associatedScrollView == null) return;

		float baseX, targetX;
		if (percent < 0f) percent = 0f;
		if (percent > 1f) percent = 1f;

		ScoreRenderer sr = getScoreRenderer();

		// In phone mode the view scrolls so that the target coordinate lands under the cursor
		// offset.
		if (PlayerActivity.deviceIsInPhoneMode())
		{
			targetX = percentToScoreCoordinate(percent);
			targetX -= sr.getCursorOffset();

			associatedScrollView.scrollTo((int) targetX, associatedScrollView.getScrollY());
		} else
		{
			// TABLET PATH;

			float percentOfBar;
			int barIndex = 0;
			baseX = 0f;
			targetX = 1f;
			// With fewer than two cached bars the search is skipped, so bar 0 covers the whole 0
			// to 1 range.
			if (barVirtualX.size() >= 2)
			{
				for (barIndex = 0; barIndex < associatedScore.barCount(); barIndex++)
				{
					targetX = percentInNavigationBarOfBarIndex(barIndex + 1, null);

					// Each bar owns the half-open range from its start to the next bar's start.
					if (percent >= baseX && percent < targetX)
					{
						break;
					}
					baseX = targetX;
				}
			}
			// For a bar spanning 0.3 to 0.4, a percent of 0.35 gives 0.5, and a bar of 1920 ticks
			// then seeks to tick 960.
			percentOfBar = (percent - baseX) / (targetX - baseX);
			if (percentOfBar < 0f) percentOfBar = 0f;
			if (percentOfBar > 1f) percentOfBar = 1f;

			// A percent of 1.0 matches no bar, because the last range ends at 1 and the test is
			// strict, so no seek happens.
			if (barIndex == associatedScore.barCount()) return; // no bar contains the percent
			MasterBar mb = associatedScore.getMasterBarByIndex(barIndex);

			int targetTimeBar = mb.lengthInTicks();
			if (associatedScore.isEditableMode() && barIndex == associatedScore.barCount() - 1)
				targetTimeBar += 480; // in editMode we add free space after the last bar
			int barTime = (int) ((float) targetTimeBar * percentOfBar);
			associatedConductor.seekToBarTick(barIndex, barTime);
			sr.refresh();
		}
	}

	/**
	 * When the flag is true, this seeks to the start of the nearest section's bar and ignores the
	 * seek if that bar lies outside the custom loop. When it is false, it scrolls to the touched
	 * percent.
	 */
	public void trackBeginningOfSection(MotionEvent touches, boolean sectionsJumpsDisabled)
	{
		float percent = percentOfTouch(touches);

		if (sectionsJumpsDisabled) {
			int barIndex = nearestBarIndexSectionOfPercent(percent);

			if (associatedConductor.hasCustomLoop() && (barIndex < associatedConductor.getLoopBegin() || barIndex > associatedConductor.getLoopEnd()))
			{
				return;
			}

			associatedConductor.seekToBar(barIndex);

			getScoreRenderer().refresh();
			
		} else scrollAtPercent(percent);
	}

	/**
	 * Replays the stored touch-down as a scroll and notifies the renderer that dragging began. It
	 * clears the stored touch even when there was none.
	 */
	public void executePendingTouchesBegan()
	{
		if (pendingTouches != null) {
			trackBeginningOfSection(pendingTouches, false);
			getPhoneProxy().getScoreRenderer().scrollViewDidBeginDragging();
		}

		pendingTouches = null;
	}
	
	/**
	 * Stops the tap timer and applies any pending touch-down right away, so a drag starts from the
	 * point where it was pressed.
	 */
	private void cancelHandler()
	{
		resetHandler();
		executePendingTouchesBegan();
	}

	private void resetHandler()
	{
		if (tapHandler == null) return;

		tapHandler.removeCallbacks(tapRunnable);
		tapHandler = null;
	}

	/**
	 * A press is held for 150 ms when the score has two or more sections. A release inside that
	 * window is a tap and jumps to a section start. A move, or the timer expiring, turns the press
	 * into continuous scrolling.
	 */
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			isTouchStateDown = true;

			// reset handler if need be.
			cancelHandler();
			// then fill up pending touches
			if (event.getPointerCount() >= 2) return true; // ignore multitouch

			// The event is copied because the system reuses MotionEvent objects after dispatch.
			pendingTouches = MotionEvent.obtain(event);

			// if there is no need to wait for a tap, we execute pending touches began immediately.
			if (associatedScore.sectionCount() < 2)
			{
				executePendingTouchesBegan();
			} else
			{
				// if ther is a need, we make a delayed tap.
				tapHandler = new Handler();
				tapHandler.postDelayed(tapRunnable, 150);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// ignore very minor moves
			if (pendingTouches != null)
			{
				// Moves of under 2 px on both axes from the press are ignored and leave the tap
				// window open.
				if (Math.abs(pendingTouches.getX() - event.getX()) < 2 && Math.abs(pendingTouches.getY() - event.getY()) < 2)
					return false;
			}

			// cancel the pending tap and run the pending touches.
			cancelHandler();
			// then track the moving.
			if (event.getPointerCount() >= 2) return true; // ignore multitouch
			trackBeginningOfSection(event, false);
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			isTouchStateDown = false;

			// here we discriminate the tap/scrollend from the event
			boolean sectionsJumpsDisabled = tapHandler != null;

			if (sectionsJumpsDisabled) {
				resetHandler();
				pendingTouches = null;
			}

			if (event.getPointerCount() >= 2) return false; // ignore multitouch
			trackBeginningOfSection(event, sectionsJumpsDisabled);
			getPhoneProxy().getScoreRenderer().scoreNavigationBarDidEndDragging();
		}

		return true;
	}

	public void updateCursorFrame()
	{
		// postInvalidate only schedules a redraw and can be called from outside the UI thread.
		this.postInvalidate();
	}

	public void setAssociatedScrollView(Object scrollView)
	{
		// Anything other than a ScoreScrollView makes this cast throw ClassCastException.
		associatedScrollView = (ScoreScrollView)scrollView;
	}

	public void setAssociatedScore(Score score)
	{
		associatedScore = score;
	}

	public void setAssociatedConductor(Conductor conductor)
	{
		associatedConductor = conductor;
	}

	//region Drawing
	public void drawSectionTextAtPercentIfWidthAvailable(Canvas canvas, String str, float percent, float width)
	{
		float size = textHeight;
		// The shared paint is reset here, so callers set their own attributes again after this
		// call.
		paint.reset();
		paint.setTextSize(size);
		paint.setColor(Color.rgb(255,255,255));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		float textWidth = paint.measureText(str);
		// The text needs the offset on both sides; a 50 px label with offset 4 needs more than 58
		// px.
		if (textWidth + offset*2 < width) {
			// The baseline sits half the text height below the vertical centre, which roughly
			// centres the glyphs.
			PointF textLoc = new PointF(percent * getWidth() + offset,  getHeight() / 2f + textHeight / 2);
			canvas.drawText(str, textLoc.x, textLoc.y, paint);
		}
	}

	private float pixelWidthOfPercentDiff(float percentDiff)
	{
		return percentDiff * getWidth();
	}

	private RectF sectionRectFromPercentToPercent(float percentFrom, float percentTo)
	{
		int width = getWidth();
		int height = getHeight();

		// Edges are floored to whole pixels, so 0.255 on a 400 px view gives 102.
		float left = (float) Math.floor(percentFrom * width);
		float right = (float) Math.floor(percentTo * width);

		return new RectF(left, 0, right, height);
	}
	//endregion

}
