/*
 * Sizes itself from display metrics taken from the PlayerActivity singleton, and recomputes its
 * frame whenever the chord, orientation or spacing changes. drawRect then lays the degrees out in
 * columns or rows using those same spacing values. The two static offsets are shared by all
 * instances and are rewritten each time one is constructed. If no activity exists at construction,
 * the metrics stay null and setInterSpace and setOnVertical do nothing.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.Degree;
import com.prilevio.guitarpro.scorestructure.GPTypes;

// Draws the note names and degree symbols of a chord, vertically or horizontally

public class ChordDegreesView extends IOSView {
	private Chord chord;
	private Paint paint;
	private boolean onVertical;
	/**
	 * Holds a pixel value once initMetricVars has run, and is also the paint's text size after
	 * setInterSpace.
	 */
	private float interSpace = 14;
	
	public static int DEGREEVIEW_X_MARGIN = 0;
	public static int DEGREEVIEW_OFFSET = 0;
	
	private DisplayMetrics metrics;

	public ChordDegreesView(Context context) {
		super(context);
		initMetricVars();
		setBackgroundColor(Color.TRANSPARENT);
		chord = null;
		onVertical = true;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	/**
	 * Returns early when no activity is available, which leaves metrics null and keeps the statics
	 * at their earlier values.
	 */
	private void initMetricVars() {
		PlayerActivity activity = PlayerActivity.getInstance();
		if(activity == null) {
			return;
		}
		
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		DEGREEVIEW_X_MARGIN = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.isALargeScreen() ? 30 : 8, metrics);;
		DEGREEVIEW_OFFSET = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.isALargeScreen() ? 10 :  6, metrics);;
		interSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.isALargeScreen() ? 18 :  14, metrics);
	}

	/**
	 * Starts the baseline at interSpace so that the first line of text falls inside the view.
	 */
	protected void drawRect(Canvas canvas) {
		if(chord == null || chord.degreeCount() == 0) {
			return;
		}
		
		int xOffset = 0;
		int yOffset = (int)interSpace;
		
		int maxNoteNameWidth = 0;
		float maxDegreeNameWidth = 0;
		
		// In vertical mode every symbol is placed in one column after the widest note name, so all
		// the widths are measured before anything is drawn.
		if (onVertical) {
			for(Degree degree : chord.getDegrees()) {
				String noteName = chord.noteNameWithDegree(degree);
				maxDegreeNameWidth = Math.max(maxDegreeNameWidth, paint.measureText(noteName));			
			}
		}
		
		for(Degree degree : chord.getDegrees()) {
			String noteName = chord.noteNameWithDegree(degree);
			String symbol = degree.symbol();
			

			paint.setColor(Color.BLACK);
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			
			//Draw Note name
			canvas.drawText(noteName, xOffset, yOffset, paint);
			
			//Draw Symbols name
			if(!degree.isOmitted()) {
				paint.setColor(getResources().getColor(R.color.GP7ThemeColor));
			}
			
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

			if (onVertical) {
				float x = xOffset + maxDegreeNameWidth + DEGREEVIEW_OFFSET;
				canvas.drawText(symbol, x, yOffset, paint);				
	    	}
			else {	
				// Sized for the current column alone, as the wider of its name and its symbol, not
				// as a running maximum.
				maxNoteNameWidth = (int) Math.max(paint.measureText(noteName), paint.measureText(symbol));
				canvas.drawText(symbol, xOffset, yOffset + interSpace + 2, paint);
			}
			
			// Each vertical row moves down interSpace + 2; with interSpace 14 px, the baselines
			// fall at 14, 30, 46 and so on.
			if (onVertical) {
				yOffset += interSpace + 2;
	    	}
			else {
				xOffset += maxNoteNameWidth + DEGREEVIEW_OFFSET;	
			}
		}
		
		if(chord.isRootInverted()) {
			paint.setColor(Color.BLACK);
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			
			// pitch % 12 folds any octave into an index from 0 to 11 for the sharp-name table.
			int pitch = GPTypes.pitchFromNoteNameAndAccidental(chord.getBassNote().getName(), chord.getBassNote().getAccidental());
			String bassNote = GPTypes.sharpNoteNames[pitch % 12];	
			
			if (onVertical) {
				canvas.drawText("Bass " + bassNote, 0, yOffset + interSpace, paint);
	    	}
			else {
				// In horizontal mode the bass label goes below the name row and the symbol row,
				// plus the offset.
				canvas.drawText("Bass " + bassNote, 0, yOffset + ((interSpace + 2) * 2) + DEGREEVIEW_OFFSET, paint);
			}
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
	}
	
	/**
	 * Keeps the current left and top edges and only resizes the frame.
	 */
	private void updateFrame() {
		RectF currentRect = frame;
		float idealHeight = computeIdealHeight();
		float idealWidth = computeIdealWidth();
		
		RectF newRect = new RectF(currentRect.left, currentRect.top, currentRect.left + idealWidth, currentRect.top + idealHeight);
		setFrame(newRect);
	}
	
	/**
	 * Measures fixed sample strings instead of the real chord: "G#" plus "dim7" for vertical, and
	 * seven "dim7" columns for horizontal. It returns whichever is wider, that or the "Bass G#"
	 * label.
	 */
	private float computeIdealWidth() {
		float idealWidth = 0;
		float bassSize = 0;
		
		if(chord != null && chord.isRootInverted()) {
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			String bassNote = "Bass G#";
			bassSize = paint.measureText(bassNote);
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		
		if (onVertical) {
			String testNote = "G#";
			String testSymbol = "dim7";
			idealWidth = paint.measureText(testNote) + paint.measureText(testSymbol) + DEGREEVIEW_OFFSET;
    	}
		else {
			for(int i = 0; i < 7; i++) {
				String testNote = "dim7";
				idealWidth += paint.measureText(testNote) + DEGREEVIEW_OFFSET;
			}
		}
		
		return Math.max(idealWidth, bassSize);
	}
	
	private float computeIdealHeight() {
		float idealHeight = 0;
		
		// Vertical mode allows seven rows of interSpace + 2; for 14 px that gives 112 px.
		if (onVertical) {
			idealHeight = (interSpace + 2) * 7;
    	}
		else {
			idealHeight = (interSpace + 2) * 2;
			// A bass row is added only when a chord is set and its root is inverted.
			if(chord != null && chord.isRootInverted()) {
				idealHeight += interSpace + 2 + DEGREEVIEW_OFFSET;
			}
		}
		
		return idealHeight;
	}

	public Chord getChord() {
		return chord;
	}

	public boolean isOnVertical() {
		return onVertical;
	}

	public float getInterSpace() {
		return interSpace;
	}

	public void setChord(Chord chord) {
		this.chord = chord;		
		updateFrame();
	}

	/**
	 * Also resets the spacing to 14 dp, which replaces any earlier setInterSpace value and resizes
	 * the view.
	 */
	public void setOnVertical(boolean onVertical) {
		this.onVertical = onVertical;
		setInterSpace(14);
	}

	/**
	 * The argument is in dp and is converted to pixels; 14 dp at density 2 becomes 28 px, which is
	 * used for both spacing and text size.
	 */
	public void setInterSpace(float interSpace) {
		if(metrics == null) {
			return;
		}
		
		this.interSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, interSpace, metrics);
		paint.setTextSize(this.interSpace);
		updateFrame();
	}	
	
	
}
