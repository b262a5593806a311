/*
 * Draws one bar of guitar tablature onto an Android Canvas: string lines with gaps for fret
 * numbers, the tab clef and time signature, fret text with ties, slides, bends, brushes and
 * tremolo marks, hammer-on/pull-off arcs, and an optional rhythmic band of stems, dots, beams and
 * tuplet marks under the strings. drawRect is the entry point and runs these passes in a fixed
 * order, each one changing the shared paint inherited from BarRenderer and putting its style back
 * when done. computeIdealHeight must run before drawing, because it sets firstLineOffset from the
 * largest bend in the bar, and the string, fret and bend drawing measure their y positions from
 * that offset and interSpace. fretValueForNote is shared by the string-gap pass and the fret pass,
 * so the gaps cut into a line match the text drawn in them.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.rse.instruments.RSEGuitar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TabBar extends BarRenderer {

	/**
	 * Padding in pixels on each side of a fret number's gap in its string line, so a gap is the
	 * text width plus twice this value.
	 */
	public static final int FRET_TEXT_MARGIN = 2;
	/**
	 * Added to the rhythmic band's top y in drawRhythmicBandWithContext, moving the band down by
	 * this many pixels.
	 */
	public static final float SUB_BANDS_INNER_OFFSET = 1;
	/**
	 * Multiplied by interSpace to get the rhythmic band height, so the band is two line spacings
	 * tall.
	 */
	public static final float RHYTHMIC_BAND_HEIGHT = 2.0f;
	public static final float TUPLET_BAND_HEIGHT = 0.5f;

	/**
	 * When true, computeIdealHeight reserves extra height and drawRect draws the rhythmic band
	 * below the strings.
	 */
	private boolean showRhythmicBand = false;

	public TabBar(Context context, float f) {
		super(context, f);
	}

	public boolean isShowRhythmicBand() {
		return showRhythmicBand;
	}


	@Override
	public float getLastLineOffset() {
		// Y of the bottom string line, which is trackStringCount - 1 spacings below the top line;
		// for example 6 strings, interSpace 10 and firstLineOffset 10 give 60.
		return firstLineOffset +((trackStringCount - 1) * interSpace);
	}
	
	/**
	 * Acts only when the value really changes; the height is recomputed before the redraw request
	 * so the next layout uses the new size.
	 */
	public void setShowRhythmicBand(boolean newValue) {
		if (showRhythmicBand != newValue) {
			showRhythmicBand = newValue;
			computeIdealHeight();
			setNeedsDisplay();
		}
	}
	
	/**
	 * Computes the vertical offset at which a bend value is drawn.
	 * @param bendvalue The number of 1/2 tones of the bend.
	 * @return The vertical offset of the bend, relative to the first line.
	 */
	protected float bendValueToY(float bendvalue) {
		// A zero bend needs no headroom, so computeIdealHeight keeps the top line one interSpace
		// from the top.
		if (bendvalue == 0.0f) {
			return 0.0f;
		}
		else
		{
			// Canvas y grows downward, so the result is negative, meaning above the first line:
			// one spacing of margin plus one spacing per half tone; bend 2 with interSpace 10
			// gives -30.
			return -interSpace -(bendvalue * interSpace);
		}
	}

	/**
	 * Halves the half-tone count into whole tones, then returns the label of the smallest quarter
	 * step at or above it; 3 half tones give 1.5 and "1 ½", 1 gives 0.5 and "½". Values above 3.75
	 * whole tones fall through to the plain float text, so 8 half tones give "4.0".
	 */
	private String stringForBendValue(float bendValue) {
		bendValue /= 2.f;
		if (bendValue<=0.25f) {
			return "¼";
		} else if (bendValue<=0.5f) {
			return "½";
		} else if (bendValue<=0.75f) {
			return "¾";
		} else if (bendValue<=1.0f) {
			return "full";
		} else if (bendValue<=1.25f) {
			return "1 ¼";
		} else if (bendValue<=1.5f) {
			return "1 ½";
		} else if (bendValue<=1.75f) {
			return "1 ¾";
		} else if (bendValue<=2.0f) {
			return "2 ";
		} else if (bendValue<=2.25f) {
			return "2 ¼";
		} else if (bendValue<=2.5f) {
			return "2 ½";
		} else if (bendValue<=2.75f) {
			return "2 ¾";
		} else if (bendValue<=3.0f) {
			return "3";
		} else if (bendValue<=3.25f) {
			return "3 ¼";
		} else if (bendValue<=3.5f) {
			return "3 ½";
		} else if (bendValue<=3.75f) {
			return "3 ¾";
		} 

		return "" + bendValue;
		
	}
	
	/* (non-Javadoc)
	 * @see com.prilevio.guitarpro.rendering.BarRenderer#computeIdealHeight()
	 */
	@Override
	protected void computeIdealHeight() {

		// increase height for lines and notes
		idealHeight = (int) (interSpace * (trackStringCount + 1.5f));
		
		// increase height for rhythmic band
		if (showRhythmicBand) {
			// The band itself is two spacings; the extra half spacing and 4 pixels leave room
			// between it and the strings; with interSpace 10 this adds 29 pixels.
			idealHeight+= interSpace * 2.5f + 4;
		}
		
		// compute the first line offset depending on the bend values of each voice and increase idealHeight accordingly
		float maximumBend = 0;
		
		if (bar != null) {
			// The bar can be null before one is assigned, in which case maximumBend stays 0; the
			// four voice slots are scanned and empty ones may be null.
			for (int voiceIndex=0; voiceIndex<4; voiceIndex++) {
				Voice voice = bar.getVoiceAtIndex(voiceIndex);
				if (voice != null ){
					for (Beat b: voice.getBeats()) {
						for (Note note : b.getNotes()) {
							// Keeps the largest of the start, middle and final bend of every note,
							// since any of the three can be drawn as the curve's highest point.
							maximumBend = Math.max(maximumBend, Math.max(note.getBendStart(), Math.max(note.getBendMiddle(), note.getBendFinal()))); 
						}
					}
				}
			}
		}
		
		// Negating bendValueToY turns the bend height into positive headroom; a maximum bend of 4
		// half tones with interSpace 10 gives 50, so firstLineOffset becomes 60 and the height
		// grows by 50.
		float requiredOffset = - bendValueToY(maximumBend);

		firstLineOffset = interSpace + requiredOffset;
		idealHeight += requiredOffset;
				
	}


	/**
	 * Draws the tablature clef and the time signature.
	 */
	public void drawSignatureWithContext(Canvas g2) {

		// set paint
		paint.setColor(NOTE_COLOR);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		
		// the size factor for clef drawing
		float heightFactor = trackStringCount / 5.0f;
		// The clef is scaled with the string count, so 6 strings give 1.2 and 4 give 0.8; notepad
		// mode fixes 0.8 whatever the count.
		if(notepadMode()){
			heightFactor = 0.8f;
		}
		
		// offset correction induced by clef drawing
		float xOffset = 0.0f;
		// The clef is centred in a slot 46 * zoom * widthAspectRatio wide and halfway between the
		// first and last lines; xOffset then pushes the time signature to the right of that slot.
		if (drawCle) {
			// draw cle
			drawFontElementAtPointWithRatio(g2, FontElement.TAB_CLEF, new PointF(46*zoom*widthAspectRatio/2.f,firstLineOffset + ((trackStringCount-1)*interSpace/2.f)),heightFactor);

			xOffset += 46*zoom*widthAspectRatio;
		}
		
		// draw time signature
		if (drawSignature) {

			int numerator = bar.masterBar().getSigNumerator(); 
			int denominator = bar.masterBar().getSigDenominator();

			// A value from 10 to 99 is drawn as two digits, anything lower as one.
			int sigNumeratorDigits = numerator>9?2:1;
			int sigDenominatorDigits = denominator>9?2:1;

			float signSizeFactor = notepadMode()?0.6f:0.8f;
			float y,x;
			float digitInnerGap = interSpace*3/2*signSizeFactor;

			// Digits are taken least significant first and placed right to left: for a numerator
			// of 12, digitIndex 0 draws 2 at xOffset + 6 + one gap and digitIndex 1 draws 1 at
			// xOffset + 6. A single digit is moved half a gap right so it stays centred in the
			// same width.
			for(int digitIndex=0;digitIndex<sigNumeratorDigits;digitIndex++){
				int cdigit = numerator%10;
				numerator/=10;
				y = (((trackStringCount-1)*interSpace) /2.f)  - (interSpace * signSizeFactor)+firstLineOffset ;
				x = xOffset + 6f + ((sigNumeratorDigits - 1 - digitIndex) * digitInnerGap) + (sigNumeratorDigits == 1 ? digitInnerGap/2:0);
				drawFontElementAtPointWithRatio(g2, fontElementForDigit(cdigit), new PointF(x,y),signSizeFactor);
			}

			for(int digitIndex=0;digitIndex<sigDenominatorDigits;digitIndex++){
				int cdigit = denominator%10;
				denominator/=10;
				y =  (((trackStringCount-1)*interSpace) /2.f) + (interSpace * signSizeFactor) +firstLineOffset ;
				x = xOffset + 6f + ((sigDenominatorDigits - 1 - digitIndex) * digitInnerGap) + (sigDenominatorDigits == 1 ? digitInnerGap/2:0);
				drawFontElementAtPointWithRatio(g2, fontElementForDigit(cdigit), new PointF(x,y),signSizeFactor);
			}

		}

		// Puts the shared paint back to FILL for the passes that follow.
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 *  Draws the string lines, leaving gaps where fret numbers are written.
	 */
	@Override
	protected void drawStringsWithContextAndStringCount(
			int trackStringsCount, Canvas g2) {

		float x1 = 0;

		float y=0;
		// The half-pixel shift centres the lines on pixels; drawFretsWithContext and drawBend use
		// the same shift so text and bend starts line up with the lines.
		float startY = firstLineOffset + 0.5f;

		float strWidth = Stylesheet.staffLineThickness();


		// set paint
		paint.setStrokeWidth(strWidth);
		paint.setColor(STAFFLINE_COLOR);

		float fretTextSize;
		float graceFretTextSize;
		// These sizes must match those in drawFretsWithContext, otherwise the measured gaps would
		// not fit the fret text actually drawn.
		if(notepadMode()){
			fretTextSize = (interSpace-2)*1.0f;
			graceFretTextSize = ((interSpace*3)/4-4)*1.0f;
		}else{
			fretTextSize = (interSpace+2)*1.0f;
			graceFretTextSize = ((interSpace*3)/4)*1.0f;
		}

		for (int line = 0; line < trackStringsCount; line++) {

			y = (startY + ((trackStringsCount - line - 1) * interSpace));

			// Gaps in this line, each stored in a PointF as x = left edge and y = width, not as a
			// point.
			ArrayList<PointF> noNoteRzones = new ArrayList<PointF>();

			for(int voiceId=0; voiceId<4;voiceId++){
				if(bar.isVoiceEmpty(voiceId))continue;
				Voice voice = bar.getVoiceAtIndex(voiceId);
				for(Beat currentBeat : voice.getBeats()){
					Note note = currentBeat.noteAtStringIndex(line);

					if(note==null)continue;

					float xp = currentBeat.getxPosition();

					String fretVal = fretValueForNote(note);

					// A null text means the note is hidden, such as a tie continuation, so the
					// line is left unbroken there.
					if(fretVal == null)continue;

					float fontSize = currentBeat.isGraceNote()?graceFretTextSize:fretTextSize;
					paint.setTextSize(fontSize);

					float strValWidth = paint.measureText(fretVal);

					// For a beat at x 100 with text 12 pixels wide, the gap starts at 100 - 6 - 2
					// = 92 and is 16 wide, covering 92 to 108.
					PointF mrect = new PointF(xp - strValWidth/2 - FRET_TEXT_MARGIN, strValWidth+FRET_TEXT_MARGIN*2);

					// Overlapping gaps, for instance from two voices on the same string, are
					// folded into one zone instead of being added twice.
					boolean noMergeOccured =  mergeRectIfNeeded(mrect, noNoteRzones);	

					if(noMergeOccured){
						noNoteRzones.add(mrect);
					}
				}
			}

			// Sorting by left edge lets the loop below draw line segments left to right between
			// consecutive gaps.
			Collections.sort(noNoteRzones, new Comparator<PointF>() {

				@Override
				public int compare(PointF o1, PointF o2) {
					return (int)(o1.x-o2.x);
				}
			});

			// Each segment runs from the end of the previous gap to the start of the next, and a
			// last segment runs from the final gap to the bar's right edge.
			float lastX = 0.0f;
			for(PointF v:noNoteRzones){
				float x2 = v.x;
				g2.drawLine(x1 + lastX, y, x2, y, paint);
				lastX = v.x+v.y;
			}
			g2.drawLine(x1 + lastX, y, getBounds().width(), y, paint);

		}
		// Puts the stroke width back to the staff line thickness for the passes that follow.
		paint.setStrokeWidth(Stylesheet.staffLineThickness());
	}


	/**
	 * Merges mrect into the first zone of the list it intersects with.
	 * @param mrect	The zone to merge, as (x, width).
	 * @param noNoteRzones The list of zones.
	 * @return true if no merge occurred and mrect should be added to the list.
	 * 
	 */
	private boolean mergeRectIfNeeded(PointF mrect,ArrayList<PointF> noNoteRzones){

		int noNoteRzonesSize;
		// A null or empty list has nothing to merge with, so the caller adds the zone.
		if(noNoteRzones==null|| (noNoteRzonesSize=noNoteRzones.size())==0)return true;
		// Only the first zone that overlaps is widened, in place, to the union of both; existing
		// (92, 16) and new (100, 16) become (92, 24). The RectF objects are temporary copies with
		// a dummy height of 1, so intersect changing curr does not touch the list.
		for(int i=0;i<noNoteRzonesSize;i++){

			PointF rect = noNoteRzones.get(i);
			// The left edges are given as x and the right edges as x + width.
			RectF curr = new RectF(rect.x, 0, rect.x + rect.y, 1);

			RectF main = new RectF(mrect.x, 0, mrect.x + mrect.y, 1);

			if(curr.intersect(main)){
				rect.set(Math.min(mrect.x, rect.x), Math.max(mrect.x + mrect.y, rect.x + rect.y) - Math.min(mrect.x, rect.x));
				noNoteRzones.set(i, rect);
				return false;
			}
		}
		return true;
	}

	/**
	 * Compute the text value of fret to be displayed on the string
	 * @param note
	 * @return the text value on the string ,or null if should not be display.
	 */
	private String fretValueForNote(Note note){

		// Checks run in priority order: natural harmonic, ghost, mute, tie destination, then the
		// plain fret number.
		Beat beat = note.getParentBeat();
		if(note.getHarmonicType()== Note.HarmonicType.NATURAL){
			// A natural harmonic shows its harmonic value in angle brackets instead of the fret.
			return "<"+note.getHarmonicValue()+">";
		}
		else if(note.isGhost()){
			// A ghost note is bracketed: "(X)" when also muted, otherwise the fret in parentheses.
			if(note.isMute())return "(X)";
			else return "("+note.getFret()+")";
		}
		else if(note.isMute()){
			if(note.isTieDestination()){

				// A muted tie continuation is shown as "(X)" only on the bar's first beat and is
				// hidden elsewhere.
				if(beat.getIndex()==0)return "(X)";
				else return null;
			}
			else return "X";
		}
		else if(note.isTieDestination()){
			// A tied continuation is repeated in parentheses at the start of a bar, when it
			// slides, when it begins a hammer-on/pull-off, or when standard notation is shown and
			// the note has an effect worth marking; otherwise it returns null and is not drawn.
			if(beat.getIndex()==0||note.getSlideMask()!=0||note.isHopoOrigin() || (scoreRenderer.hasStdNotation()&&hasEffect(note))){
				return "("+note.getFret()+")";			
			}
			else {

				return null;	
			}
		}
		else return note.getFret()+"";
	}

	/**
	 * Detect if the note has any effect that should be displayed.
	 * @param note
	 */
	private boolean hasEffect(Note note){
		// A bend counts only on a note that is not a tie destination; any slide bit, hammer/pull
		// origin, ghost, mute or vibrato also counts.
		return (note.bending() && note.isTieDestination() == false) ||
				note.getSlideMask() != 0 ||
				note.isHopoOrigin() ||
				note.isGhost() ||
				note.isMute() ||
				note.isSlightVibrato() ||
				note.isWideVibrato();
	}


	/**
	 * Close a tuplet previously opened and draw it
	 * @param canvas
	 * @param open whether a tuplet is currently open
	 * @param tupletStructNumber index of the first beat of the tuplet
	 * @param tupletNumerator index of the last beat of the tuplet
	 * @param firstBeatOfTuplet
	 * @param heightOfLine vertical position of the tuplet mark
	 * @param value sum of the durations of the beats of the tuplet
	 * @param numerator
	 * @param denominator
	 * @param inVoice
	 * @return true if a tuplet has been closed
	 */
	private boolean closeTuplet(Canvas canvas, boolean open, int tupletStructNumber, int tupletNumerator,Beat firstBeatOfTuplet, float heightOfLine, float value, int numerator, int denominator, Voice inVoice) {
		// Returns false without drawing when no tuplet is open, so callers reset their tuplet
		// state only after a real close.
		boolean returned = false;

		if (open)
		{
			// A range of a single beat, or a duration sum that sumIsValidTupletForNumerator
			// rejects, is marked beat by beat instead of with one bracket.
			if ((tupletNumerator - tupletStructNumber < 1) || !sumIsValidTupletForNumerator(value, numerator)) {

				Beat b = firstBeatOfTuplet;
				// Walks sibling beats from the first one and draws a single-note mark on each,
				// covering tupletNumerator - tupletStructNumber + 1 beats; start 3 and end 3 give
				// one mark.
				while (tupletStructNumber <= tupletNumerator) {
					
					float xPos = computeXCoordinateOfBeat(b);

					drawSingleNoteTupletAtAndDenominatorWithOffsetAndFactor(canvas, new PointF(xPos , heightOfLine), numerator, denominator, (int)(0.5f*(interSpace)/4), 0.6f, inVoice.getIndex());
					tupletStructNumber++;
					b = b.getNextSibiling();
				}

			}
			else { // several notes
				// Moves to the beat at the last index; if the sibling chain ends first, b becomes
				// null and no bracket is drawn.
				Beat b = firstBeatOfTuplet;
				while (tupletStructNumber < tupletNumerator && b != null) {
					tupletStructNumber++;
					b = b.getNextSibiling();
				}

				if(firstBeatOfTuplet != null && b != null) {
					float xPos = computeXCoordinateOfBeat(firstBeatOfTuplet);
					float destx = computeXCoordinateOfBeat(b);
					float middleY = heightOfLine;
					// The bracket spans from the first beat's x to the last beat's x at
					// heightOfLine; with interSpace 10 the integer offset is (int)(2.5 + 1.25) =
					// 3.
					drawMultipleNotesTupletFromToWithNumeratorAndDenominatorWithOffsetAndFactor(canvas, new PointF(xPos, middleY), new PointF(destx,middleY),numerator , denominator, (int)((interSpace*2/8)+(interSpace*0.5f/4)), 0.6f, inVoice.getIndex());

				}

			}

			// Reported as closed even when the walk found no last beat, so callers still clear
			// their state.
			returned = true;

		}
		return returned;
	}


	private void drawTupletsOfVoiceForBarBounds(Canvas canvas, Voice voice, RectF bounds) {

		/* Process tuplets */
		boolean open = false;

		// Index of the first beat of the open tuplet; tupletNumerator doubles as the open flag,
		// and 0 means none is open.
		int tupletStructNumber = 0; // index of the first beat of the tuplet

		int tupletNumerator = 0;
		int tupletDenominator = 0;

		Beat firstBeatOfTuplet  = null;

		int drawDurationOfTuplet = 0; // shortest beat duration of the tuplet

		float total = 0.0f;
		// The tuplet line sits 1.5 spacings above the bottom of the bounds, since 3 * interSpace /
		// 3 is one spacing; top 0, height 100 and interSpace 10 give 85.
		float heightOfLine = bounds.top + bounds.height()-(interSpace*0.5f)-(3*interSpace/3);

		// Tick durations indexed by getRhythm().value(), each entry half the one before it.
		int [] tabDurationRhythm = new int[]{7680, 3840, 1920, 960, 480, 240, 120, 60, 30, 15, 7};


		// A null voice returns before the paint is touched.
		if (null == voice) return;


		paint.setAntiAlias(true);
		paint.setColor(NOTE_COLOR);

		for (Beat beat : voice.getBeats())
		{
			boolean beatIsNotNormal = !(beat.getTupletNum() == 1 && beat.getTupletDen() == 1);

			open = tupletNumerator != 0;

			// A grace note closes any open tuplet at the previous beat and is then skipped, so it
			// never adds to a tuplet's total.
			if(beat.isGraceNote()){

				if (closeTuplet(canvas, open, tupletStructNumber, beat.getIndex() - 1, firstBeatOfTuplet, heightOfLine, total, tupletNumerator, tupletDenominator, voice))
				{
					firstBeatOfTuplet  = null;
					open = false;
					tupletNumerator = 0;
					tupletDenominator = 0;

					total = 0;
				}
				continue;
			}

			if (beatIsNotNormal)
			{
				// A beat whose ratio differs from the open tuplet's closes that tuplet at the
				// previous beat and starts a new one here.
				if ((beat.getTupletNum() != tupletNumerator) || (beat.getTupletDen() != tupletDenominator))
				{

					if (closeTuplet(canvas, open, tupletStructNumber, beat.getIndex() - 1, firstBeatOfTuplet, heightOfLine, total, tupletNumerator, tupletDenominator, voice)) {
						total = 0.0f; // reset
						open = false;
					}

					tupletNumerator = beat.getTupletNum();
					tupletDenominator = beat.getTupletDen();
					// The starting guess for the tuplet's unit is the beat's theoretical ticks
					// scaled by the ratio; the check below replaces it whenever a beat's table
					// duration is shorter.
					drawDurationOfTuplet = (beat.theoricTickDuration() * beat.getTupletNum()) / beat.getTupletDen();
					tupletStructNumber = beat.getIndex();

					open = true;
					firstBeatOfTuplet  = beat;

				}
				int beatDuration = tabDurationRhythm[beat.getRhythm().value()];
				total += beatDuration; // store length					
				if (drawDurationOfTuplet == 0 || drawDurationOfTuplet > beatDuration) {
					drawDurationOfTuplet = beatDuration;
				}

				// close the tuplet once its expected total duration is reached
				float maxBarSize = (drawDurationOfTuplet * tupletNumerator);

				// The tuplet is complete when its summed ticks equal the shortest beat times the
				// numerator; for three beats of 480 ticks with numerator 3, the unit starts at or
				// is lowered to 480, and the third beat brings the total to 1440 and closes it.
				if (total == maxBarSize) {
					if (closeTuplet(canvas, open, tupletStructNumber, beat.getIndex(), firstBeatOfTuplet, heightOfLine, total, tupletNumerator, tupletDenominator,voice))
					{
						open = true;
						firstBeatOfTuplet  = null;
						tupletNumerator = 0;
						tupletDenominator = 0;

						total = 0;
					}
				}
			}
			else
			{
				// A normal beat ends any open tuplet at the previous beat.
				if (closeTuplet(canvas, open, tupletStructNumber, beat.getIndex() - 1, firstBeatOfTuplet, heightOfLine, total, tupletNumerator, tupletDenominator, voice))
				{
					open = true;
					firstBeatOfTuplet = null;
					tupletNumerator = 0;
					tupletDenominator = 0;

					total = 0;
				}
			}

			// A tuplet still open at the voice's last beat is closed with that beat included.
			if (beat == voice.lastBeat() ) {
				if (closeTuplet(canvas, open, tupletStructNumber, beat.getIndex(), firstBeatOfTuplet, heightOfLine, total, tupletNumerator, tupletDenominator, voice))
				{
					firstBeatOfTuplet = null;
					tupletNumerator = 0;
					tupletDenominator = 0;

					total = 0;
				}

			}

		}

	}




	private void drawRhythmicBandWithContext(RectF bounds, Canvas canvas) {
		float bandHeight = interSpace * RHYTHMIC_BAND_HEIGHT;
		// The band starts 3.5 spacings above the bottom of the bounds, plus the inner offset; with
		// bottom 100 and interSpace 10 that is 66, and with voiceBandHeight 18 the band ends at
		// 84, just above the tuplet line at 85.
		float bandYPlacement = bounds.top + bounds.height()-(interSpace*2.5f)+SUB_BANDS_INNER_OFFSET-(3*interSpace/3);
		float voiceBandHeight    = bandHeight-2;
		for (int voiceIndex=0; voiceIndex<4; voiceIndex++) {
			// Beaming attributes are listed per beat in order; the three loops below index into
			// the same list.
			List<BeatBeamingAttrib> attribs = BeatBeamer.beamNotesForBarVoice(bar, voiceIndex);
			int beamsCount = attribs.size();
			float beamHeight = interSpace/5f;

			float xc;

			// define the vertical space between two beams
			float archInnerOffset    = beamHeight*2/3f;
			// Length of the short stub beams drawn for a beat that has no neighbour to join at a
			// given level.
			float baseMargin = interSpace*2/3f;
			// draw tuplets
			drawTupletsOfVoiceForBarBounds(canvas, bar.getVoiceAtIndex(voiceIndex), bounds);

			paint.setAntiAlias(true);
			paint.setColor(NOTE_COLOR);

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(Stylesheet.stemThickness());
			// draw the stems
			for(int ci=0;ci<beamsCount;ci++){
				BeatBeamingAttrib attrib = attribs.get(ci);
				
				if (attrib.getBeat().isGraceNote()) continue;
				if (attrib.getBeat().isRest()) continue;
				
				xc = computeXCoordinateOfDrawingTickOfVoice(attrib.getBeat().getDrawingTime(), voiceIndex);
				
				// align on pixel
				xc = (float) (xc + 0.5);
				
				// A half note gets a half-height stem rising from the band bottom; rhythm values
				// at or above the quarter's value get a full-height stem; any other value gets no
				// stem.
				if(attrib.getValue()== Beat.RhythmValue.NOTEVALUE_HALF){
					canvas.drawLine(xc, bandYPlacement+voiceBandHeight, xc, bandYPlacement+voiceBandHeight/2, paint);
				}else if(attrib.getValue().value() >= Beat.RhythmValue.NOTEVALUE_QUARTER.value()){
					canvas.drawLine(xc, bandYPlacement, xc, bandYPlacement+voiceBandHeight, paint);
				}

			}
			
			paint.setStrokeWidth(1);
			// then draw dots
			for(int ci=0;ci<beamsCount;ci++){

				BeatBeamingAttrib attrib = attribs.get(ci);
				Beat beat = attrib.getBeat();

				if(beat.isRest())continue;
				// draw the dots.
				for(int dotIndex=0;dotIndex<beat.getDots();dotIndex++){
					// The beam level counts steps shorter than a quarter, floored at 0, so that a
					// grouped beat's dots can be lifted above its beams.
					int currentBeamLevel = Math.max(0, beat.getRhythm().value()-Beat.RhythmValue.NOTEVALUE_QUARTER.value());
					float dotRadius = interSpace/6;
					// Dots start half a spacing right of the stem and are a third of a spacing
					// apart.
					float xPos = computeXCoordinateOfDrawingTickOfVoice(beat.getDrawingTime(), voiceIndex) + 0.5f +interSpace/2 + (dotIndex*interSpace*1/3);
					float offset = voiceBandHeight-dotRadius;
					if(attrib.isFirstLevelGrouped()){
						offset -= (currentBeamLevel*archInnerOffset) + beamHeight;
					}
					canvas.drawCircle(xPos, bandYPlacement+offset , dotRadius, paint);
				}
			}

			// the beams 
			for(int ci=0;ci<beamsCount;ci++){
				BeatBeamingAttrib attrib = attribs.get(ci);

				if (attrib.getBeat().isGraceNote()) continue;
				if (attrib.getBeat().isRest()) continue;

				// Beats that start no group and were not skipped by a group walk below stand
				// alone, so they get an inverted flag if shorter than a quarter.
				if(!attrib.isBeginOfFirstLevelBeamingGroup()){

					xc = computeXCoordinateOfDrawingTickOfVoice(attrib.getBeat().getDrawingTime(), voiceIndex);
					int flagLevelIndex =  attrib.getBeat().getRhythm().value()-Beat.RhythmValue.NOTEVALUE_QUARTER.value();
					if(flagLevelIndex>0){

						float voiceBandMiddle = bandYPlacement+voiceBandHeight;
						
						drawFontElementAtPointWithRatio(canvas, invertedFontElementFlagForFlagCount(flagLevelIndex), new PointF(xc+0.5f, voiceBandMiddle), 0.45f);

					}
					continue;
				}
				float voiceBandMiddle = bandYPlacement+voiceBandHeight;

				// try to find the end of the group
				float xPosition = computeXCoordinateOfDrawingTickOfVoice(attrib.getBeat().getDrawingTime(), voiceIndex);

				int firstBeamIndex   = ci;

				// Advances ci to the group's last beat; the outer loop then carries on after it,
				// so the group's inner beats are not visited again as single beats.
				while (!attrib.isEndOfFirstLevelBeamingGroup()) {
					attrib = attribs.get(++ci);
				}
				// first level beam of the group
				xc = computeXCoordinateOfDrawingTickOfVoice(attrib.getBeat().getDrawingTime(), voiceIndex);
				
				// The first-level beam runs from the first to the last stem of the group, sitting
				// on the band bottom and beamHeight tall.
				canvas.drawRect(xPosition , voiceBandMiddle-beamHeight+0.5f, xc , voiceBandMiddle+0.5f, paint);

				int lastBeamIndex    = ci;

				// Secondary beams for levels 1 to 4; beamLevel counts steps shorter than an
				// eighth, and a beat takes part in a level only if its beamLevel reaches it.
				for (int level=1; level<5; level++) {

					yLevelSearch:
						for (int ovi=firstBeamIndex; ovi<=lastBeamIndex; ovi++) {


							BeatBeamingAttrib othervi = attribs.get(ovi);

							int beamLevel = othervi.getBeat().getRhythm().value()-Beat.RhythmValue.NOTEVALUE_EIGHTH.value();

							if(othervi.getBeat().isRest() || othervi.getBeat().isGraceNote() || beamLevel<level) continue yLevelSearch;

							double x = computeXCoordinateOfDrawingTickOfVoice(othervi.getBeat().getDrawingTime(), voiceIndex);
							double nextX = 0;


							boolean restOrGraceNotePrev     = false;
							int prevBeamLevel          = 0;

							boolean restOrGraceNoteNext     = false;
							int nextBeamLevel          = 0;


							// Rests and grace notes count as level 0 as neighbours, so they never
							// carry a beam.
							if (ovi!=firstBeamIndex) {

								Beat prevBeat = othervi.getBeat().getPrevSibiling();					

								prevBeamLevel = (prevBeat.isRest() || prevBeat.isGraceNote())?
													0 
													: prevBeat.getRhythm().value()-Beat.RhythmValue.NOTEVALUE_EIGHTH.value();
								restOrGraceNotePrev = prevBeat.isRest() || prevBeat.isGraceNote();
							}

							if (ovi!=lastBeamIndex) {

								Beat nBeat = othervi.getBeat().getNextSibiling();

								nextX =  computeXCoordinateOfDrawingTickOfVoice(nBeat.getDrawingTime(), voiceIndex);

								nextBeamLevel = (nBeat.isRest() || nBeat.isGraceNote())?
										0 
										: nBeat.getRhythm().value()-Beat.RhythmValue.NOTEVALUE_EIGHTH.value();
								restOrGraceNoteNext = nBeat.isRest() || nBeat.isGraceNote();	
							}

							boolean skipBeam = false;
							boolean beamToNext = false;
							boolean stubForward = false;

							// The first beat beams to its next neighbour when that one reaches the
							// level, otherwise it gets a forward stub. The last beat is skipped if
							// its previous neighbour already beamed to it, otherwise it gets a
							// backward stub. A middle beat beams forward when the next reaches the
							// level, gets a forward stub when neither neighbour joins and the next
							// is higher, and is skipped when the previous beat already joined it.
							if (ovi!=firstBeamIndex) {
								if(ovi==lastBeamIndex){
									// already joined by the beam of the previous beat
									skipBeam = prevBeamLevel >= level;
								}else if(nextBeamLevel >=level){
									if(restOrGraceNoteNext){
										stubForward = true;
									}else{
										beamToNext = true;
									}
								}
								else if(prevBeamLevel < level){
									if(prevBeamLevel<nextBeamLevel){
										stubForward = true;
									}
								}
								else {
									skipBeam = !restOrGraceNotePrev;
								}
							} 
							else {
								if(nextBeamLevel >= level && !restOrGraceNoteNext){
									beamToNext = true;
									stubForward = true;
								}else{
									stubForward = true;
								}			
							}

							if ( !(othervi.getBeat().isRest()) && !skipBeam ) {

								float rectX = (float) x;
								// Each level sits one beam height plus one gap higher; with
								// interSpace 10, level 1 is 3.33 above the band bottom and then
								// beamHeight 2 higher.
								float rectY = voiceBandMiddle-(level*(beamHeight+archInnerOffset))-beamHeight;

								if (beamToNext) {
									canvas.drawRect(rectX, rectY, (float) (rectX+(nextX-x)), rectY+beamHeight, paint);
								}
								else if (stubForward) {
									// short beam forwards
									canvas.drawRect(rectX, rectY, rectX+baseMargin, rectY+beamHeight, paint);
								}
								else {
									// short beam backwards
									canvas.drawRect(rectX - baseMargin, rectY, rectX, rectY+beamHeight, paint);
								}
							}
						}
				}
			}
		}
		paint.setStyle(Paint.Style.FILL);
	}

	private void drawFretsWithContext(RectF bounds, Canvas canvas) {

		float top=0,
		x;

		paint.setAntiAlias(true);

		float fretTextSize,graceFretTextSize;
		if(notepadMode()){
			fretTextSize = (interSpace-2)*1.0f;
			graceFretTextSize = ((interSpace*3)/4-4)*1.0f;
		}else{
			fretTextSize = (interSpace+2)*1.0f;
			graceFretTextSize = ((interSpace*3)/4)*1.0f;
		}

		float startY = firstLineOffset + 0.5f;

		for (int track = 0; track < 4; track++) {
			Voice voice = bar.getVoiceAtIndex(track);
			if (voice == null) continue;



			int beatCount = voice.beatCount();

			if (beatCount == 0) continue;

			// lowest note position of the voice so far, used to place the tremolo marks
			top = firstLineOffset;

			x=0.f;

			float lastNoteX = 0;

			// now draw the voice fingering

			for (Beat beat : voice.getBeats()) {

				boolean firstBeat = beat.getIndex() == 0;
				boolean lastBeat = (beat.getIndex() == (beatCount-1));

				int colorToSet;

				// Any beat in this bar with the same sounding time as the highlighted beat is
				// coloured, in every voice.
				if(highlightedBeat!=null && highlightedBeat.getParentVoice().getParentBar()==bar && beat.getSoundingTime()==highlightedBeat.getSoundingTime()){
					colorToSet = getResources().getColor(R.color.playingNoteheadBackground);
				}
				else {
					colorToSet = NOTE_COLOR;
				}

				paint.setColor(colorToSet);

				// beginning of the beat;
				x=beat.getxPosition();

				// In notepad mode the rest on the last beat of the last bar is not drawn.
				boolean doNotDrawRests = notepadMode() && lastBar && lastBeat;

				// Tab rests are drawn only when no standard notation is shown; FontManager's
				// colour is set for the glyph and put back after.
				if (beat.isRest() && !(scoreRenderer.hasStdNotation()) && !doNotDrawRests) {

					FontManager.sharedFontManager().setColor(colorToSet);

					switch (beat.getRhythm()) {
					case NOTEVALUE_WHOLE:
						// trackStringCount / 2 is integer division before floor, so 6 strings give
						// 3 and the rest sits three spacings below the top line; quarter to
						// sixteenth rests are raised one spacing and shorter ones two.
						drawFontElementAtPointWithRatio(canvas, FontElement.WHOLE_REST, new PointF(x,   firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace), 0.6f);	
						break;
					case NOTEVALUE_HALF:
						drawFontElementAtPointWithRatio(canvas, FontElement.HALF_REST, new PointF(x, firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace), 0.6f);
						break;
					case NOTEVALUE_QUARTER:
						drawFontElementAtPointWithRatio(canvas, FontElement.QUARTER_REST, new PointF(x, firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace-interSpace), 0.6f);
						break;
					case  NOTEVALUE_EIGHTH:
						drawFontElementAtPointWithRatio(canvas, FontElement.EIGHTH_REST, new PointF(x, firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace-interSpace), 0.6f);
						break;
					case  NOTEVALUE_SIXTEENTH:
						drawFontElementAtPointWithRatio(canvas, FontElement.FONTELEMENT_16THREST, new PointF(x, firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace-interSpace), 0.6f);
						break;
					case  NOTEVALUE_THIRTY_SECOND:
						drawFontElementAtPointWithRatio(canvas, FontElement.FONTELEMENT_32THREST, new PointF(x, firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace-interSpace*2), 0.6f);
						break;
					case NOTEVALUE_SIXTY_FOURTH:						
						drawFontElementAtPointWithRatio(canvas, FontElement.FONTELEMENT_64THREST, new PointF(x, firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace-interSpace*2), 0.6f);
						break;
					default:
						break;
					}
					for(int currentDot=0;currentDot<beat.getDots();currentDot++){
						// Rest dots start 1.2 spacings right of the beat and are 0.7 spacing
						// apart, half a spacing above the rest's line.
						canvas.drawCircle(x + interSpace*1.2f + interSpace*0.7f * currentDot, firstLineOffset + (float)Math.floor(trackStringCount/2)*interSpace-interSpace/2, interSpace/6, paint);
					}
					
					FontManager.sharedFontManager().setColor(NOTE_COLOR);
					
				}

				// The top and bottom note y of the chord, -1 until a note is seen, give the
				// vertical span of a brush or arpeggio mark.
				float firstChordNoteY=-1;
				float lastChordNoteY=-1;
				for (Note note : beat.getNotes()) {

					// String index 0 maps to the bottom line, as in the string-line pass.
					int noteY = (int) (startY + ((trackStringCount - 1 - note.getString()) * interSpace));
					top = Math.max(top, noteY);
					if (firstChordNoteY==-1) {
						firstChordNoteY = noteY;
						lastChordNoteY = noteY;
					}
					else {
						firstChordNoteY = Math.min(firstChordNoteY, noteY);
						lastChordNoteY = Math.max(lastChordNoteY, noteY);
					}

					String note1stString = fretValueForNote(note);

					float fretTextSizeToSet = beat.isGraceNote()?graceFretTextSize:fretTextSize;

					paint.setTextSize(fretTextSizeToSet);
					
					// With a null text the Rect stays empty, so textRect is (0, 0).
					Rect r = new Rect();
					if(note1stString != null)
					{
						paint.getTextBounds(note1stString,0,note1stString.length(), r);
					}
					
					PointF textRect = new PointF(r.width(), r.height());
					
					
					// Outer and inner depth of the tie arc; the gap between the two curves gives
					// the arc its filled thickness.
					float cHeight                = 11*interSpace/13;
					float cArchOffset            = 9*interSpace/13;
					float cThirdWidth            = interSpace*1/3;

					
					// draw the ties	
					if (scoreRenderer.hasStdNotation() == false) {
						if (note.isTieDestination()) {

							// On the bar's first beat the tie starts at the previous bar's last
							// beat shifted left by that bar's width, giving a negative x; a last
							// beat at 180 in a bar 200 wide gives -20.
							if (firstBeat) {
								if (previousBarRenderer == null) {
									Log.w("TabBar", "first beat of first bar has inconsistant tied state");
									lastNoteX = 0;
									
								}
								else {
									lastNoteX = previousBarRenderer.computeXCoordinateOfLastBeatOfVoice(track) - previousBarRenderer.idealWidth*previousBarRenderer.widthAspectRatio;
								}
							}

							// on the first bar of a system the tie starts after the key
							if (firstBarOfSystem() && beat.getIndex()==0) {
								lastNoteX = keySpacing;
							}
							
							float nextBeatX = x;
							float centerX = (lastNoteX+nextBeatX)/2;

							// draw a beautifull ellips, like a 'u'
							float ycor    = noteY + interSpace/3.5f;

							Path ribbon = new Path();

		                    // Two quadratic curves through the same end points at different depths
		                    // close a filled crescent under the notes.
		                    ribbon.moveTo(lastNoteX+cThirdWidth, ycor);
		                    ribbon.quadTo(centerX, ycor+cHeight, nextBeatX-cThirdWidth, ycor);
		                    ribbon.quadTo(centerX, ycor+cArchOffset, lastNoteX+cThirdWidth, ycor);
							
							canvas.drawPath(ribbon,paint);

						}
						// A tie leaving the last beat reaches the next bar's first beat, shifted
						// right by this bar's width.
						if (note.isTieOrigin() && lastBeat) {
							
							// draw the end of the 'u'
							float nextX ;

							if (nextBarRenderer == null) {
								Log.w("TabBar", "last beat of last bar has inconsistant tied state"); 
								nextX = 0;
							}
							else {
								nextX = nextBarRenderer.computeXCoordinateOfFirstBeatOfVoice(track) + idealWidth*widthAspectRatio;
							}

							float centerX = (x+nextX)/2;

							float ycor    = noteY + interSpace/3.5f;

							Path ribbon = new Path();
							ribbon.moveTo(x+cThirdWidth, ycor);
							ribbon.quadTo(centerX, ycor+cHeight, nextX-cThirdWidth, ycor);
							ribbon.quadTo(centerX, ycor+cArchOffset, x+cThirdWidth, ycor);

							canvas.drawPath(ribbon,paint);



						}
					}

					// Slide marks are drawn only for stringed tracks.
					if(bar.getParentTrack().isStringed()){

						float xp0;
						float cv;
						float fretMargin = interSpace/1.4f;
						float cvrange = interSpace*4/5;

						// little diagonal before if the first note of the bar is slid into
						if(beat.getIndex()==0 ){
							Note slidedNote = note.previousNoteSameString();
							// A legato or shift slide from the same string's previous note into
							// this bar's first note gets a diagonal leading in from the previous
							// note, or from the key spacing on the first bar of a line.
							if(slidedNote != null && ( ((slidedNote.getSlideMask()))&( Note.SlideType.LEGATO.value()|Note.SlideType.SHIFT.value())) != 0)
							{
								xp0 = computeXCoordinateOfBeat(slidedNote.getParentBeat());
								// cv picks the slant: a higher previous fret gives a line falling
								// from left to right, a lower one a rising line.
								cv = slidedNote.getFret() > note.getFret()?1:-1;
								paint.setColor(NOTE_COLOR);
								canvas.drawLine(firstBarOfSystem()?keySpacing:xp0-fretMargin, noteY-cv*interSpace/3, x-fretMargin, noteY+cv*interSpace/3, paint);
							}				
						}

						// little diagonal after if slide
						if((note.getSlideMask() & (Note.SlideType.SHIFT.value()|Note.SlideType.LEGATO.value()))!=0 ){
							Note slideDestNote = note.nextNoteSameString();							
							if(slideDestNote != null){
								xp0 = computeXCoordinateOfBeat(slideDestNote.getParentBeat());
								cv = note.getFret() > slideDestNote.getFret()?1:-1;
								paint.setColor(NOTE_COLOR);
								canvas.drawLine(x+fretMargin, noteY-cv*interSpace/3, xp0-fretMargin, noteY+cv*interSpace/3, paint);
							}
						}

						// slide into from below
						if((note.getSlideMask() & Note.SlideType.INTO_FROM_BELOW.value())!=0 ){
							paint.setColor(NOTE_COLOR);
							canvas.drawLine(x-fretMargin - cvrange, noteY + interSpace/3, x-fretMargin, noteY-interSpace/3, paint);
						}
						// slide into from above
						if((note.getSlideMask() & Note.SlideType.INTO_FROM_ABOVE.value())!=0 ){	
							paint.setColor(NOTE_COLOR);

							canvas.drawLine(x-fretMargin - cvrange, noteY-interSpace/3, x-fretMargin, noteY+interSpace/3, paint);
						}
						// slide out upwards
						if((note.getSlideMask() & Note.SlideType.OUT_UP.value())!=0 ){
							paint.setColor(NOTE_COLOR);
							canvas.drawLine(x+fretMargin, noteY+interSpace/3, x+fretMargin+ cvrange, noteY-interSpace/3, paint);
						}
						// slide out downwards
						if(( note.getSlideMask() & Note.SlideType.OUT_DOWN.value())!=0 ){
							paint.setColor(NOTE_COLOR);
							canvas.drawLine(x+fretMargin, noteY-interSpace/3, x+fretMargin + cvrange, noteY+interSpace/3, paint);
						}
					}

				
					// a tied note at the start of the bar redraws the bend of the tied note it continues
					if (note.getParentBeat().getIndex() == 0 && note.isTieDestination()) {
						Note previousNotes = note.previousNoteSameString();
						while (previousNotes != null) {
							if (previousNotes.bending() == true) {
								drawBend(canvas, previousNotes);
								break;
							}
							else if (previousNotes.isTieDestination() == false) break;

							previousNotes = previousNotes.previousNoteSameString();
						}
					}
					drawBend(canvas, note);

					// The fret text is drawn after ties, slides and bends, so it lies on top of
					// them.
					if (note1stString != null) {
						// draw the text 

						paint.setColor(colorToSet);
						paint.setTextSize(fretTextSizeToSet);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						FontManager.drawText(canvas, note1stString, x - textRect.x/2, noteY - textRect.y/2, paint);
						// A trill shows its second fret in parentheses, at grace size, to the
						// right of the main fret.
						if(note.isTrill()){
							String fret = "("+note.getTrillFret()+")";
							paint.setTextSize(graceFretTextSize);
							FontManager.drawText(canvas, fret, x + textRect.x/2, noteY - textRect.y/4, paint);
						}
					}
				}

				if (beat.isBrush()) {

					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					// An arpeggio repeats the arpeggio glyph every spacing from the chord's top
					// note to its bottom; other brushes draw a vertical line with a triangular
					// head.
					if (beat.isArpeggio()) {
						for(float yOffset=firstChordNoteY;yOffset<=lastChordNoteY;yOffset+=interSpace){
							drawFontElementCenteredAtPoint(canvas, FontElement.ARPEGGIO, new PointF(x - interSpace, yOffset));
						}
					}
					else {
						Path arch = new Path();
						canvas.drawLine(x - interSpace , firstChordNoteY - interSpace/2, x - interSpace, lastChordNoteY + interSpace/2, paint);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						// A brush that is not marked up gets its head at the top of the line; an
						// up brush gets it at the bottom.
						if (!beat.isBrushIsUp()) {
							float m    = interSpace/2;
							float mp = m/2;

							arch.moveTo(x-interSpace - mp, firstChordNoteY - interSpace/2 + m );
							arch.lineTo(x-interSpace + mp, firstChordNoteY - interSpace/2 + m );
							arch.lineTo(x-interSpace, firstChordNoteY - interSpace/2);

							canvas.drawPath(arch, paint);

						}
						else {
							float m    = interSpace/2;
							float mp = m/2;

							arch.moveTo(x-interSpace - mp, lastChordNoteY + interSpace/2 - m);
							arch.lineTo(x-interSpace + mp, lastChordNoteY + interSpace/2 - m);
							arch.lineTo(x-interSpace, lastChordNoteY + interSpace/2);
							canvas.drawPath(arch, paint);	
						}
					}
				}

				// Tremolo speed sets the number of slanted bars, stacked a quarter spacing apart
				// below the lowest note.
				if (beat.isTremolo()) {
					float y  = top + interSpace/1.5f;
					int count = beat.getTremoloSpeed();

					for (int i=0; i<count; i++) {
						float side=interSpace/6;
						float gridHeight=interSpace/4 ;
						Path treble = new Path();
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						treble.moveTo(x - interSpace*0.5f, y);
						treble.lineTo(x + interSpace*0.5f, y - side);
						treble.lineTo(x + interSpace*0.5f, y);
						treble.lineTo(x - interSpace*0.5f, y + side);
						
						canvas.drawPath(treble,paint);

						y += gridHeight;
					}
				}
				// Stored so a tie on the next beat of this voice can start its arc here.
				lastNoteX = x;
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(NOTE_COLOR);
	}

	/**
	 * A cubic whose controls are (mid x, y1) and (x2, y1) leaves the start flat and turns to reach
	 * the end point vertically.
	 */
	private void drawCurve(Path path,float x1,float y1,float x2,float y2){
		path.moveTo(x1, y1);
	    path.cubicTo(x1+(x2-x1)/2,y1, x2,y1, x2,y2);	
	}
	
	/**
	 * A triangle whose tip is at (x, y) with a base size wide, size below the tip; arrowDown puts
	 * the base size above the tip.
	 */
	private void arrowUp(Path path,float x,float y,float size){
		float hSize = size/2;
		float hSizea = y+size;
		path.moveTo(x-hSize, hSizea); path.lineTo(x+hSize, hSizea); path.lineTo(x, y);
	}
	private void arrowDown(Path path,float x,float y,float size){
		float hSize = size/2;
		float hSizea = y-size;
		path.moveTo(x-hSize, hSizea); path.lineTo(x+hSize, hSizea); path.lineTo(x, y);
	}
	
	/**
	 * Draw the bend associated to a note.
	 * @param g2
	 * @param note
	 */
	private void drawBend(Canvas g2, Note note) {

		// Notes without a bend draw nothing.
		if (!note.bending()) return;

		paint.setAntiAlias(true);

		float xStart = computeXCoordinateOfBeat(note.getParentBeat());
		float xEnd = 0.0f;

		// A bend on a tie origin stretches to the first later note in the tie chain that bends, or
		// to the chain's last note.
		if (note.isTieOrigin() && note.nextNoteSameString() != null) {
			Note nextNote = note.nextNoteSameString();

			// follow the tied notes until one bends or the chain ends
			while (nextNote.isTieOrigin() && !nextNote.bending()) {
				Note followingNote = nextNote.nextNoteSameString();
				if (followingNote == null) break;
				nextNote = followingNote;
			}			

			xEnd = computeXCoordinateOfBeat(nextNote.getParentBeat());
		}
		else {
			Beat nextBeat = note.getParentBeat().getNextSibiling();
			float nextBeatX;
			// end of score
			if (nextBeat !=null) {
				nextBeatX = computeXCoordinateOfBeat(nextBeat);
			}
			else {
				nextBeatX = idealWidth * widthAspectRatio ;
			}
			// Otherwise the bend ends one spacing before the next beat, or before the bar's right
			// edge when there is no next beat.
			xEnd = nextBeatX - interSpace;
		}

		float noteStringY = firstLineOffset + 0.5f+((trackStringCount - 1 - note.getString()) * interSpace) ;

		// A positive bend value is placed at an absolute height above the top line through
		// bendValueToY, whatever the string; a zero value starts half a spacing above the note's
		// own line.
		float yStart = (note.getBendStart() > 0.0f ? firstLineOffset + bendValueToY(note.getBendStart()) : noteStringY - (interSpace/2.0f));
		float yEnd = (note.getBendFinal() > 0.0f ? firstLineOffset + bendValueToY(note.getBendFinal()) : noteStringY - (interSpace/2.0f));

		paint.setColor(NOTE_COLOR);
		Path path = new Path();
			float hsize = 1.0f;
			float gsize = 2.0f;
			float [] dashes = new float[]{hsize, gsize};
			
			float middleX = ((xStart) + (xEnd))/2.0f;
			// A zero middle bend makes bendValueToY return 0, so middleY lands on the top line.
			float middleY = firstLineOffset + bendValueToY(note.getBendMiddle()) ;
			
			switch (note.getBendType()) {
			case HOLD:
				// Hold is a dashed line, 1 pixel on and 2 off; the dash effect is cleared after
				// drawing so later strokes are solid.
				paint.setPathEffect(new DashPathEffect(dashes, 0));
				path.moveTo(xStart, yStart);
				path.lineTo(xEnd, yEnd);
				break;
			case PREBEND:
				path.moveTo(xStart, noteStringY - (interSpace/2.0f));
				path.lineTo(xStart, yEnd);
				break;
			case BEND:
				path.moveTo(xStart, yStart);
				drawCurve(path, xStart, yStart, xEnd, yEnd);
				break;
			case RELEASE:
				path.moveTo(xStart, yStart);
				drawCurve(path, xStart, yStart, xEnd, yEnd);
				break;
			case BEND_N_RELEASE:
				drawCurve(path, xStart, yStart, middleX, middleY);
				drawCurve(path, middleX, middleY,xEnd, yEnd);
				break;
			case PREBEND_N_BEND:
				path.moveTo(xStart, noteStringY - (interSpace/2.0f));
				path.lineTo(xStart, yStart);
				drawCurve(path, xStart, yStart, xEnd, yEnd);
				break;
			case PREBEND_N_RELEASE:
				path.moveTo(xStart, noteStringY - (interSpace/2.0f));
				path.lineTo(xStart, yStart);
				drawCurve(path, xStart, yStart, xEnd, yEnd);
				break;
			default:
				break;
		}
		
		// The path is stroked only; the style then switches to fill-and-stroke for the labels and
		// arrow heads.
		paint.setStyle(Paint.Style.STROKE);
		g2.drawPath(path, paint);
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// now print the text value
		float textSize = (interSpace*3)/4;
		if(notepadMode())textSize -=2;

		paint.setTextSize(textSize);
		// Labels sit above the point they describe; release and hold get no label.
		switch (note.getBendType()) {
		
		case PREBEND:
			FontManager.drawText(g2, stringForBendValue(note.getBendStart()), xStart - interSpace/3, yStart -(textSize) - 2, paint);
			break;
		case BEND:
			FontManager.drawText(g2, stringForBendValue(note.getBendFinal()), xEnd - interSpace/3, yEnd - (textSize) - 2, paint);
			break;
		case BEND_N_RELEASE:
			FontManager.drawText(g2, stringForBendValue(note.getBendMiddle()), middleX - interSpace/3, middleY  - (textSize) - 2 , paint);
			break;
		case PREBEND_N_BEND:
			FontManager.drawText(g2, stringForBendValue(note.getBendStart()), xStart - interSpace/3, yStart -(textSize) - 2, paint);
			FontManager.drawText(g2, stringForBendValue(note.getBendFinal()), xEnd - interSpace/3, yEnd - (textSize) - 2, paint);
			break;
		case PREBEND_N_RELEASE:
			FontManager.drawText(g2, stringForBendValue(note.getBendStart()), xStart - interSpace/3, yStart -(textSize) - 2, paint);
			break;
		default:
			break;
		}
		// now print the arrows
		Path arrow= new Path();
		float hMiddle = interSpace/2;
		// Up arrows mark the top of a bend and down arrows the end of a release; hold gets no
		// arrow.
		switch (note.getBendType()) {
		case PREBEND:  arrowUp(arrow, xStart, yEnd, hMiddle); break;
		case BEND: arrowUp(arrow, xEnd, yEnd, hMiddle); break;
		case RELEASE: arrowDown(arrow, xEnd, yEnd, hMiddle); break;
		case BEND_N_RELEASE: 
			arrowUp(arrow, middleX, middleY, hMiddle); 
			arrowDown(arrow, xEnd, yEnd, hMiddle);
			break;
		case PREBEND_N_BEND: 
			arrowUp(arrow, xStart, yStart, hMiddle); 
			arrowUp(arrow, xEnd, yEnd, hMiddle); 
			break;
		case PREBEND_N_RELEASE: 
			arrowUp(arrow, xStart, yStart, hMiddle); 
			arrowDown(arrow, xEnd, yEnd, hMiddle); 
			break;
		default: break;
		}
		g2.drawPath(arrow, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	private void drawHOPOWithContext(RectF bounds, Canvas canvas) {

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		Beat curBeat;
		for (int track = 0; track < 4; track++) {
			Voice voice = bar.getVoiceAtIndex(track);
			paint.setColor(NOTE_COLOR);

			if (voice == null) continue;

			Iterator<Beat> it = voice.getBeats().iterator();

			while (it.hasNext()) {
				curBeat   = it.next();
				boolean firstBeat = curBeat == voice.firstBeat();

				// The arcs start from the line floor((count - 1) / 2) spacings below the top,
				// which is 2 for 6 strings, so an upper arc is never lower and a lower arc never
				// higher than that line.
				float minY = (int)(float) Math.floor((trackStringCount - 1) / 2) * interSpace + firstLineOffset ;
				float maxY = minY;
				float upStartX = 0.0f;
				float upEndX = 0.0f;
				float downStartX = 0.0f;
				float downEndX = 0.0f;
				boolean upHOPOArchFlag = false;
				boolean downHOPOArchFlag = false;
				boolean abortHammer = false;
				int chordNoteIndex = 0;
				
				// Notes are filed by string and read from the highest string index down.
				Note [] hopoNotes = new Note[RSEGuitar.MAX_STRINGS];
				for (Note n : curBeat.getNotes()) {
					hopoNotes[n.getString()] = n;
				}
				
				for (int stringIndex = RSEGuitar.MAX_STRINGS - 1; stringIndex >= 0; stringIndex--) {
					Note n = hopoNotes[stringIndex];
					if (n == null) continue;
					// Only notes with both ends of a hammer-on/pull-off set, and different from
					// each other, produce an arc.
					if ((n.getHopoNoteOrigin() != n.getHopoNoteDestination()) && n.getHopoNoteOrigin() != null && n.getHopoNoteDestination() != null) { 
						// A destination on the first beat means the arc comes from the previous
						// bar; on the first bar of a line its start is moved to the key spacing.
						if (firstBeat == true && n.isHopoDestination()) abortHammer = true;


						if ((firstBeat == true && n.isHopoDestination()) == true || n.isHopoOrigin() == true) {

							float xStart = computeXCoordinateOfBeat(n.getHopoNoteOrigin().getParentBeat());
							float xEnd = computeXCoordinateOfBeat(n.getHopoNoteDestination().getParentBeat());
							float yMiddle = firstLineOffset + ((trackStringCount - 1 - n.getString()) * interSpace);
							// Strings above the middle index arc above the notes, the others
							// below.
							boolean upArch = n.getString()>(trackStringCount/2);

							chordNoteIndex++;
							// The first qualifying note sets the arc; later notes of the same
							// chord are merged into at most one upper and one lower arc per beat.
							if (chordNoteIndex == 1) {
								if (upArch) {
									minY = Math.min(minY, yMiddle);
									upStartX = xStart;
									upEndX = xEnd;
									upHOPOArchFlag = true;
									continue;
								}
								maxY = Math.max(maxY, yMiddle );
								downStartX = xStart;
								downEndX = xEnd;
							}
							else {
								if (upHOPOArchFlag) {
									upStartX = Math.min(upStartX, xStart);
									upEndX = Math.max(upEndX, xEnd);
									minY = Math.min(minY, yMiddle);
								}
								else if (downHOPOArchFlag) {
									minY = Math.min(maxY, yMiddle);
									upStartX = xStart;
									upEndX = xEnd;
								}
								else {
									upStartX = xStart;
									upEndX = xEnd;
									minY = yMiddle;
								}

								if (downHOPOArchFlag) {
									xStart = Math.min(downStartX, xStart);
									xEnd = Math.max(downEndX, xEnd);
									yMiddle = Math.max(maxY, yMiddle);
								}
								else if (upHOPOArchFlag) {
									yMiddle = Math.max(minY, yMiddle);
								}
								downStartX = xStart;
								downEndX = xEnd;
								maxY = yMiddle;
								upHOPOArchFlag = true;
							}
							downHOPOArchFlag = true;
						}
					}
				}

				// now draw the hammer
				float cHeight                = 9.5f*interSpace/13;
				// Inner and outer arc depths; as with ties, the gap between the two curves gives a
				// filled crescent half a spacing beyond minY or maxY.
				float cHeightSm = 7.2f*interSpace/13;
				float yExtra = interSpace/2;
				if (upHOPOArchFlag) {
					if (firstBarOfSystem() && abortHammer) upStartX = keySpacing;

					float y = minY - yExtra;
					float w = (upStartX+upEndX);
					Path ribbon = new Path();
					ribbon.moveTo(upStartX, y);
					ribbon.quadTo(w/2, y-cHeightSm, upEndX, y);
					ribbon.quadTo(w/2, y-cHeight, upStartX, y);
					canvas.drawPath(ribbon, paint);
				}
				if (downHOPOArchFlag) {
					if (firstBarOfSystem() && abortHammer) downStartX = keySpacing;

					float y = maxY + yExtra;
					float w = (downStartX+downEndX);
					Path ribbon = new Path();
					ribbon.moveTo(downStartX, y);
					ribbon.quadTo(w/2, y+cHeight, downEndX, y);
					ribbon.quadTo(w/2, y+cHeightSm, downStartX, y);
					canvas.drawPath(ribbon, paint);
				}
			}
		}
		paint.setStyle(Paint.Style.FILL);
	}



	@Override
	public void drawRect(Canvas canvas) {

		// With no bar assigned nothing is drawn.
		if (bar == null) return;

		RectF bounds = this.getBounds();

		// Font glyphs take their colour from FontManager, so it is set before any pass draws one.
		FontManager.sharedFontManager().setColor(NOTE_COLOR);

		// Order sets stacking: bar and lines first, then signature, frets, hammer arcs and band,
		// with the cursor last so it lies on top.
		drawBarWithContextAndStringCount(bounds, canvas, trackStringCount);
		drawSignatureWithContext(canvas);
		drawFretsWithContext(bounds, canvas);
		drawHOPOWithContext(bounds, canvas);

		if (showRhythmicBand) {
			drawRhythmicBandWithContext(bounds, canvas);
		}
		drawCursor(canvas);

	}

	@Override
	protected RectF beatBBoxForSelection(Beat beat) {
		// A null beat gives an empty rectangle.
		if (beat == null) {
			return new RectF();
		}

		// A rest's selection width is its glyph's width at ratio 0.75 plus one augmentation dot
		// width per dot, over the full frame height.
		if (beat.isRest()) {
			float sel_width=0;
			RectF notebbox;
			switch (beat.getRhythm()) {
			case NOTEVALUE_WHOLE:
				notebbox = bboxOfFontElementWithRatio(FontElement.WHOLE_REST, 0.75f);
				sel_width = notebbox.width();
				break;
			case NOTEVALUE_HALF:
				notebbox = bboxOfFontElementWithRatio(FontElement.HALF_REST, 0.75f);
				sel_width = notebbox.width();
				break;
			case NOTEVALUE_QUARTER:
				notebbox = bboxOfFontElementWithRatio(FontElement.QUARTER_REST, 0.75f);
				sel_width = notebbox.width();
				break;
			case  NOTEVALUE_EIGHTH:
				notebbox = bboxOfFontElementWithRatio(FontElement.EIGHTH_REST, 0.75f);
				sel_width = notebbox.width();
				break;
			case  NOTEVALUE_SIXTEENTH:
				notebbox = bboxOfFontElementWithRatio(FontElement.FONTELEMENT_16THREST, 0.75f);
				sel_width = notebbox.width();
				break;
			case  NOTEVALUE_THIRTY_SECOND:	
				notebbox = bboxOfFontElementWithRatio(FontElement.FONTELEMENT_32THREST, 0.75f);
				sel_width = notebbox.width();
				break;
			case NOTEVALUE_SIXTY_FOURTH:
				notebbox = bboxOfFontElementWithRatio(FontElement.FONTELEMENT_64THREST, 0.75f);
				sel_width = notebbox.width();
				break;
			default:
				break;
			}
			if(beat.getDots()>0){
				notebbox = bboxOfFontElement(FontElement.AUGMENTATION_DOT);
				sel_width +=   notebbox.width()*beat.getDots();
			}
			return new RectF(beat.getxPosition(), 0 , beat.getxPosition()+ sel_width, frame.height());
		}

		float selWidth = 0.0f;
		// compute real width
		for (Note note : beat.getNotes()) {

			// Builds the fret text inline in the same order as fretValueForNote, but gives a
			// hidden tie continuation a single space so measureText still returns a width.
			String note1stString = 
					note.getHarmonicType()== Note.HarmonicType.NATURAL?
							"<"+note.getHarmonicValue()+">":
								note.isGhost()?
										note.isMute()?"(X)":"("+note.getFret()+")":
											note.isMute()?"X":note.isTieDestination()?beat.getIndex()==0||note.getSlideMask()!=0||note.isHopoOrigin() 
													|| (scoreRenderer.hasStdNotation() == false &&hasEffect(note)) ?"("+note.getFret()+")":" ":note.getFret()+"";



													// Grace and normal text sizes, reduced in notepad
													// mode, as in drawFretsWithContext.
													float fretTextSize;
													if(beat.isGraceNote())
													{
														float scale = 1.0f;
														
														if(notepadMode()){
															fretTextSize = (((interSpace*3)/4)-4) * scale;
														}else{
															fretTextSize = (((interSpace*3)/4)) * scale;
														}
														
													}
													else
													{
														float scale = 1.0f;
														if(notepadMode()){
															fretTextSize = (interSpace-2) * scale;
														}else{
															fretTextSize = (interSpace+2) * scale;
														}
													}

													paint.setTextSize(fretTextSize);

													float tw = paint.measureText(note1stString);

													selWidth = Math.max(selWidth, tw);

													// reset clears every paint setting after each
													// measurement, so a later pass must set colour,
													// style and size again.
													paint.reset();
		}

		// The box is centred on the beat and as wide as its widest fret text; x 100 and width 14
		// give 93 to 107.
		float selx = beat.getxPosition() - selWidth/2;

		return new RectF(selx, 0, selx + selWidth, frame.height());
		

	}

	

}
