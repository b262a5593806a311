/*
 * Renders a chord as a fretboard diagram on a canvas and turns touches into click callbacks. The
 * static size function and its two inverses share widthFactor and heightFactor, so a caller can
 * pick an interspace that fits the given space, and drawing then uses the same factors to centre
 * the diagram in its bounds. drawRectWithBounds builds a per-string fret array from the chord's
 * fret maps once and reuses it for the open and mute marks, the dots and the note names. Only
 * setChord, setTrack, setInterspace and setNameHeight request a redraw; the other flags apply at
 * the next draw.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.GPTypes;
import com.prilevio.guitarpro.scorestructure.Track;

import java.util.List;
import java.util.Map;

// Draws a chord diagram: the name on top, a row of open/mute marks, then the strings and frets
// with dots, barres and fingerings, and optionally the note names under the strings.
//
// Layout in interspace units, from top to bottom: margin, padding, name strip (nameHeight),
// open/mute row (1), FRET_ROWS fret rows, note name row (1), padding, margin. From left to
// right: margin, padding, base fret label column (1), stringCount - 1 string gaps, a free
// column (1), padding, margin.

public class ChordDiagramView extends IOSView {
	/**
	 * Asked on press and again on release: touches are ignored unless chordDiagramTouchIsEnabled
	 * returns true, and the click is sent only if it still returns true at release.
	 */
	public interface OnChordDiagramViewOnClickListener {
		void chordDiagramViewOnClick(ChordDiagramView v);
		boolean chordDiagramTouchIsEnabled(ChordDiagramView v);
	}
	
	/**
	 * Number of fret rows drawn below the nut or base fret; dots, barres and fingerings on higher
	 * frets are not drawn.
	 */
	private static final int FRET_ROWS = 5;
	/**
	 * Margin and padding are fractions of the interspace added on each side; with both counted, a
	 * side gets 0.5 + 0.25 = 0.75 interspace.
	 */
	private static final float MARGIN = 0.5f;
	private static final float PADDING = 0.25f;
	
	private Chord chord;
	private Track track;
	/**
	 * Distance in canvas units between neighbouring strings and between fret lines; every other
	 * size of the diagram scales with it.
	 */
	private float interspace = 12;
	/**
	 * A negative value means the name strip is as high as the interspace.
	 */
	private float nameHeight = -1;
	private boolean considerMargin = true;
	private boolean considerPadding = false;
	private boolean drawNote = false;
	private boolean animationEnabled = false;
	private boolean soundEnabled = false;
	private boolean delayEnabled = false;
	private boolean colorEnabled = false;
	private OnChordDiagramViewOnClickListener listener;
	
	private Paint paint;
	private Paint textPaint;

	public ChordDiagramView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		paint.setAntiAlias(true);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * Width in interspaces: stringCount - 1 gaps plus the label column and the free column give
	 * stringCount + 1; six strings with margin only give 7 + 1 = 8.
	 */
	private static float widthFactor(int stringCount, boolean considerMargin, boolean considerPadding) {
		return (stringCount + 1) + (considerMargin ? 2 * MARGIN : 0) + (considerPadding ? 2 * PADDING : 0);
	}
	
	/**
	 * Height in interspaces without the name strip: FRET_ROWS plus the mark row and the note row
	 * make 7, or 8 with margin only.
	 */
	private static float heightFactor(boolean considerMargin, boolean considerPadding) {
		return (FRET_ROWS + 2) + (considerMargin ? 2 * MARGIN : 0) + (considerPadding ? 2 * PADDING : 0);
	}
	
	/**
	 * Size of a whole diagram; it grows linearly with the interspace and the name height.
	 */
	public static PointF diagramSizeWithInterspaceNameHeightAndStringCount(float interspace, float nameHeight, int stringCount, boolean considerMargin, boolean considerPadding) {
		// With interspace 12, name height 12, six strings and margin only: 12 * 8 = 96 wide and 12
		// + 12 * 8 = 108 high.
		return new PointF(interspace * widthFactor(stringCount, considerMargin, considerPadding),
				nameHeight + interspace * heightFactor(considerMargin, considerPadding));
	}
	
	/**
	 * Inverse of the size function for the width, without padding; the name height does not
	 * change the width.
	 */
	public static float interSpaceWithDiagramWidthAndStringCount(float width, int stringCount, float nameHeight, boolean considerMargin) {
		// With width 96, six strings and margin on: 96 / 8 = 12.
		return width / widthFactor(stringCount, considerMargin, false);
	}
	
	public static float interSpaceWithDiagramHeightAndStringCount(float height, int stringCount, float nameHeight, boolean considerMargin, boolean considerPadding) {
		// The name strip is subtracted before dividing, so height 108 with name height 12 and
		// margin only gives (108 - 12) / 8 = 12.
		return (height - nameHeight) / heightFactor(considerMargin, considerPadding);
	}
	
	@Override
	protected void drawRect(Canvas canvas) {
		drawRectWithBounds(canvas, getBounds());
	}
	
	/**
	 * Draws the diagram centred in bounds, at the size given by the interspace and name height.
	 */
	public void drawRectWithBounds(Canvas canvas, RectF bounds) {
		// Nothing is drawn until a chord with at least one string is set.
		if (chord == null)
			return;
		
		int stringCount = chord.getStringCount();
		if (stringCount <= 0)
			return;
		
		float i = interspace;
		// A negative name height is resolved to the interspace here, so the size and the layout
		// below use the same strip height.
		float nameH = nameHeight();
		PointF size = diagramSizeWithInterspaceNameHeightAndStringCount(i, nameH, stringCount, considerMargin, considerPadding);
		// The inset skips margin and padding, so left and top point at the base fret label column
		// and at the name strip.
		float inset = ((considerMargin ? MARGIN : 0) + (considerPadding ? PADDING : 0)) * i;
		float left = bounds.left + (bounds.width() - size.x) / 2 + inset;
		float top = bounds.top + (bounds.height() - size.y) / 2 + inset;
		float contentWidth = (stringCount + 1) * i;
		
		// gridLeft passes the label column and gridTop passes the name strip and the open/mute
		// row; the first string and the top fret line sit there.
		float gridLeft = left + i;
		float gridTop = top + nameH + i;
		float gridRight = gridLeft + (stringCount - 1) * i;
		float gridBottom = gridTop + FRET_ROWS * i;
		
		int color = colorEnabled ? getResources().getColor(R.color.GP7ThemeColor) : Color.BLACK;
		
		// Name strip
		String name = chord.getName();
		if (name != null) {
			textPaint.setColor(color);
			textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			textPaint.setTextSize(nameH * 0.8f);
			// Centred over the whole content width, with the baseline at 80 % of the strip to
			// match the text size.
			canvas.drawText(name, left + contentWidth / 2, top + nameH * 0.8f, textPaint);
		}
		
		// Grid: strings, fret lines, and the nut or the base fret label
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		// The line width grows with the interspace but never falls below one; at interspace 12 it
		// is 1.
		paint.setStrokeWidth(Math.max(1, i / 12));
		for (int s = 0; s < stringCount; s++) {
			float x = gridLeft + s * i;
			canvas.drawLine(x, gridTop, x, gridBottom, paint);
		}
		for (int r = 0; r <= FRET_ROWS; r++) {
			float y = gridTop + r * i;
			canvas.drawLine(gridLeft, y, gridRight, y, paint);
		}
		int baseFret = chord.getBaseFret();
		// A positive base fret shows its number plus one beside the first fret row, so base fret 4
		// shows 5; otherwise a filled nut bar a fifth of an interspace high is drawn above the top
		// line.
		if (baseFret > 0) {
			textPaint.setColor(Color.BLACK);
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setTextSize(i * 0.5f);
			canvas.drawText(String.valueOf(baseFret + 1), left + i * 0.35f, gridTop + i * 0.7f, textPaint);
		} else {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(gridLeft, gridTop - i / 5, gridRight, gridTop, paint);
		}
		
		// Open and muted strings above the grid, dots in the grid
		int[] frets = new int[stringCount];
		// Strings without a fret entry stay at -1 and get a cross; a later entry for the same
		// string overwrites an earlier one, and entries whose string is outside the diagram are
		// dropped.
		for (int s = 0; s < stringCount; s++)
			frets[s] = -1;
		for (Map<String, String> fret : chord.getFrets()) {
			int s = intValue(fret, "string");
			if (s >= 0 && s < stringCount)
				frets[s] = intValue(fret, "fret");
		}
		
		paint.setColor(color);
		paint.setStrokeWidth(Math.max(1, i / 10));
		float markY = gridTop - i / 2;
		float markRadius = i * 0.3f;
		for (int s = 0; s < stringCount; s++) {
			float x = gridLeft + s * i;
			// A negative fret, including an unreadable one, draws a cross; 0 draws an open circle
			// above the grid; 1 to FRET_ROWS draws a filled dot centred in that fret row; higher
			// frets draw nothing.
			if (frets[s] < 0) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(x - markRadius, markY - markRadius, x + markRadius, markY + markRadius, paint);
				canvas.drawLine(x - markRadius, markY + markRadius, x + markRadius, markY - markRadius, paint);
			} else if (frets[s] == 0) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x, markY, markRadius, paint);
			} else if (frets[s] <= FRET_ROWS) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, gridTop + (frets[s] - 0.5f) * i, i * 0.35f, paint);
			}
		}
		
		// Barres
		paint.setStyle(Paint.Style.FILL);
		int[] barsFret = chord.getBarsFret();
		int[] barsStart = chord.getBarsStart();
		int[] barsEnd = chord.getBarsEnd();
		// Only barres present in all three arrays are drawn.
		int barCount = Math.min(barsFret.length, Math.min(barsStart.length, barsEnd.length));
		for (int b = 0; b < barCount; b++) {
			int fret = barsFret[b];
			// The string range is clamped to the diagram; a barre left with fewer than two
			// strings, or with a fret outside the drawn rows, is skipped.
			int start = Math.max(0, barsStart[b]);
			int end = Math.min(stringCount - 1, barsEnd[b]);
			if (fret <= 0 || fret > FRET_ROWS || start >= end)
				continue;
			float y = gridTop + (fret - 0.5f) * i;
			// The rounded bar reaches 0.35 interspace past the end strings, which is the dot
			// radius, so it covers the dots at both ends.
			canvas.drawRoundRect(new RectF(gridLeft + start * i - i * 0.35f, y - i * 0.35f, gridLeft + end * i + i * 0.35f, y + i * 0.35f), i * 0.35f, i * 0.35f, paint);
		}
		
		// Fingerings inside the dots
		List<Map<String, String>> fingerings = chord.getFingerings();
		if (fingerings != null) {
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			textPaint.setTextSize(i * 0.5f);
			for (Map<String, String> fingering : fingerings) {
				String finger = fingering.get("finger");
				int s = intValue(fingering, "string");
				int fret = intValue(fingering, "fret");
				// Fingerings with no finger, with the text None in any letter case, or with a
				// position outside the drawn grid are skipped.
				if (finger == null || finger.equalsIgnoreCase("None") || s < 0 || s >= stringCount || fret <= 0 || fret > FRET_ROWS)
					continue;
				// Drawn in white over the dot; the baseline is lowered by 0.18 interspace so the
				// text sits in the middle of the dot.
				canvas.drawText(finger, gridLeft + s * i, gridTop + (fret - 0.5f) * i + i * 0.18f, textPaint);
			}
		}
		
		// Note names under the sounding strings
		if (drawNote && track != null) {
			String[] noteNames = chord.isSharp() ? GPTypes.sharpNoteNames : GPTypes.flatNoteNames;
			textPaint.setColor(Color.BLACK);
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setTextSize(i * 0.45f);
			// The loop stops at the shorter of the chord's strings and the track tuning, so
			// strings the tuning lacks get no name; muted strings are skipped and open strings are
			// named.
			for (int s = 0; s < stringCount && s < track.getTuning().size(); s++) {
				if (frets[s] < 0)
					continue;
				int pitch = chord.pitchOfNoteWithStringAndFretOnTrack(s, frets[s], track);
				// The double modulo keeps the index in 0..11 for negative pitches too; a pitch of
				// -1 gives 11.
				canvas.drawText(noteNames[((pitch % 12) + 12) % 12], gridLeft + s * i, gridBottom + i * 0.7f, textPaint);
			}
		}
	}
	
	private float nameHeight() {
		return nameHeight < 0 ? interspace : nameHeight;
	}
	
	/**
	 * Reads a numeric entry of a fret or fingering map; a missing or non-numeric value gives -1.
	 */
	private static int intValue(Map<String, String> map, String key) {
		try {
			return Integer.parseInt(map.get(key));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on press declines the rest of the gesture, so no release or click
			// follows.
			if (listener == null || !listener.chordDiagramTouchIsEnabled(this))
				return false;
			if (animationEnabled)
				setAlpha(0.5f);
			return true;
		case MotionEvent.ACTION_UP:
			// Alpha is restored on release and on cancel whether or not it was dimmed; only
			// release reports a click.
			setAlpha(1);
			if (listener != null && listener.chordDiagramTouchIsEnabled(this))
				listener.chordDiagramViewOnClick(this);
			return true;
		case MotionEvent.ACTION_CANCEL:
			setAlpha(1);
			return true;
		default:
			return true;
		}
	}

	public Chord getChord() {
		return chord;
	}

	public void setChord(Chord chord) {
		this.chord = chord;
		invalidate();
	}

	public void setTrack(Track track) {
		this.track = track;
		invalidate();
	}

	public void setInterspace(float interspace) {
		this.interspace = interspace;
		invalidate();
	}

	public void setNameHeight(float nameHeight) {
		this.nameHeight = nameHeight;
		invalidate();
	}

	public void setConsiderMargin(boolean considerMargin) {
		this.considerMargin = considerMargin;
	}

	public void setConsiderPadding(boolean considerPadding) {
		this.considerPadding = considerPadding;
	}

	public void setDrawNote(boolean drawNote) {
		this.drawNote = drawNote;
	}

	/**
	 * When enabled the diagram dims while it is pressed.
	 */
	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	/**
	 * Recorded only: clicks are reported without delay.
	 */
	public void setDelayEnabled(boolean delayEnabled) {
		this.delayEnabled = delayEnabled;
	}

	public void setColorEnabled(boolean colorEnabled) {
		this.colorEnabled = colorEnabled;
	}

	public void setListener(OnChordDiagramViewOnClickListener listener) {
		this.listener = listener;
	}
}
