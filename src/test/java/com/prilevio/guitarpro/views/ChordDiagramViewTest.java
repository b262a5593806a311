/*
 * Exercises ChordDiagramView's static geometry, its drawing and its touch handling under
 * Robolectric with native graphics, so pixels read back from a Bitmap reflect real rendering. The
 * sizing test round-trips an interspace through the size function and its width and height
 * inverses. The drawing test builds a six-string chord, renders it into a bitmap sized by that
 * same size function, and samples pixels at grid positions derived from the interspace. The touch
 * test drives the click listener with synthetic down/up events. The last test checks Chord's note
 * naming for degrees past the octave.
 */
package com.prilevio.guitarpro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.Degree;
import com.prilevio.guitarpro.scorestructure.GPTypes;
import com.prilevio.guitarpro.scorestructure.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChordDiagramViewTest {

	/**
	 * Builds one map in the shape Chord keeps for frets and fingerings: string and fret stored as
	 * decimal strings, plus one optional extra pair that is left out when key is null.
	 */
	private static Map<String, String> entry(String key, String value, int string, int fret) {
		Map<String, String> map = new HashMap<String, String>();
		if (key != null)
			map.put(key, value);
		map.put("string", String.valueOf(string));
		map.put("fret", String.valueOf(fret));
		return map;
	}

	@Test
	public void inversesGiveBackTheInterspace() {
		// Covers 4 to 7 strings, each with and without margin. Only the height inverse takes a
		// padding flag, so the width round trip uses a size computed with padding off, and the
		// height round trip is repeated for both padding values.
		for (int strings = 4; strings <= 7; strings++) {
			for (boolean margin : new boolean[] { false, true }) {
				PointF size = ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(13.5f, 20, strings, margin, false);
				// The 1e-4 tolerance absorbs float rounding through the forward formula and its
				// inverse.
				assertEquals(13.5f, ChordDiagramView.interSpaceWithDiagramWidthAndStringCount(size.x, strings, 20, margin), 1e-4f);
				for (boolean padding : new boolean[] { false, true }) {
					size = ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(13.5f, 20, strings, margin, padding);
					assertEquals(13.5f, ChordDiagramView.interSpaceWithDiagramHeightAndStringCount(size.y, strings, 20, margin, padding), 1e-4f);
				}
			}
		}
	}

	@Test
	public void drawsMarksDotsAndBarreWhereTheGridPutsThem() {
		// Six strings from base fret 3: string 0 muted (no entry), 1..4 fretted with a barre on
		// the first row over strings 1..4, string 5 open.
		Chord chord = new Chord();
		chord.setName("C");
		chord.setStringCount(6);
		chord.setBaseFret(2);
		// Index s - 1 gives the fret for strings 1 to 4. String 5 is forced to fret 0 (open), and
		// string 0 gets no entry at all, which is what makes it muted.
		int[] frets = { 1, 3, 3, 3, 1 };
		for (int s = 1; s <= 5; s++)
			chord.getFrets().add(entry(null, null, s, s == 5 ? 0 : frets[s - 1]));
		// The three barre arrays are read at the same index, so fret, start and end must all be
		// set at slot 1 to form one barre.
		chord.getBarsFret()[1] = 1;
		chord.getBarsStart()[1] = 1;
		chord.getBarsEnd()[1] = 4;
		chord.getFingerings().add(entry("finger", "3", 2, 3));

		Track track = new Track();
		// Six MIDI pitches, one per string, so the track's string count matches the chord's six
		// strings.
		List<Integer> tuning = new ArrayList<Integer>(Arrays.asList(40, 45, 50, 55, 59, 64));
		track.setTuning(tuning);

		float i = 20;
		ChordDiagramView view = new ChordDiagramView(RuntimeEnvironment.getApplication());
		view.setInterspace(i);
		view.setChord(chord);
		view.setTrack(track);
		view.setDrawNote(true);
		view.setColorEnabled(true);
		// The name height is passed as i and margin is on, so every grid offset below can be
		// derived from i alone. The +1 on each bitmap side keeps truncation of the float size from
		// cutting off the last row and column.
		PointF size = ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(i, i, 6, true, false);
		Bitmap bitmap = Bitmap.createBitmap((int) size.x + 1, (int) size.y + 1, Bitmap.Config.ARGB_8888);
		view.drawRectWithBounds(new Canvas(bitmap), new RectF(0, 0, size.x, size.y));

		// Default margin of half an interspace, a name strip and the open/mute row above the grid
		float gridLeft = 0.5f * i + i;
		float gridTop = 0.5f * i + i + i;
		float markY = gridTop - i / 2;
		int theme = RuntimeEnvironment.getApplication().getResources().getColor(R.color.GP7ThemeColor);

		// With i = 20: gridLeft is 30, gridTop is 50 and markY is 40. The barre is sampled at (80,
		// 60), the row-3 dot at (85, 100) and the empty cell at (40, 120). A pixel value of 0
		// means nothing was drawn there on the transparent bitmap.
		assertNotEquals(0, bitmap.getPixel((int) gridLeft, (int) markY));                    // X on the muted string
		assertEquals(0, bitmap.getPixel((int) (gridLeft + 5 * i), (int) markY));              // hollow O on the open one
		assertEquals(theme, bitmap.getPixel((int) (gridLeft + 2.5f * i), (int) (gridTop + 0.5f * i)));  // barre
		assertEquals(theme, bitmap.getPixel((int) (gridLeft + 3 * i - 0.25f * i), (int) (gridTop + 2.5f * i)));  // dot at row 3
		assertEquals(0, bitmap.getPixel((int) (gridLeft + 0.5f * i), (int) (gridTop + 3.5f * i)));   // empty cell
	}

	@Test
	public void touchReportsClickOnlyWhenEnabledAndAllowed() {
		// Single-element arrays let the anonymous listener update a counter and read a flag that
		// the test changes later, since captured locals must be final.
		final int[] clicks = new int[1];
		final boolean[] allowed = { true };
		ChordDiagramView view = new ChordDiagramView(RuntimeEnvironment.getApplication());
		view.setListener(new ChordDiagramView.OnChordDiagramViewOnClickListener() {
			@Override
			public void chordDiagramViewOnClick(ChordDiagramView v) {
				clicks[0]++;
			}

			@Override
			public boolean chordDiagramTouchIsEnabled(ChordDiagramView v) {
				return allowed[0];
			}
		});

		// Enabled view and listener allowing touch: the tap counts once.
		tap(view);
		assertEquals(1, clicks[0]);

		// The listener refuses, then the view itself is disabled while the listener allows.
		// Neither tap may add a click, so the count stays 1.
		allowed[0] = false;
		tap(view);
		view.setEnabled(false);
		allowed[0] = true;
		tap(view);
		assertEquals(1, clicks[0]);
	}

	/**
	 * A down and an up at the same point, 10 ms apart, form one tap at view coordinates (5, 5)
	 * with no meta state.
	 */
	private static void tap(ChordDiagramView view) {
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void degreesAboveTheOctaveNameTheirOwnNotes() {
		Chord chord = new Chord();
		Chord.PitchClass root = new Chord.PitchClass();
		root.setName(GPTypes.NoteName.C);
		root.setAccidental(GPTypes.NoteAccidental.Natural);
		chord.setKeyNote(root);
		// With C as the key note, the ninth, eleventh and thirteenth fold back to the second,
		// fourth and sixth: D, F and A.
		assertEquals("D", chord.noteNameWithDegree(new Degree(GPTypes.Interval.Ninth)));
		assertEquals("F", chord.noteNameWithDegree(new Degree(GPTypes.Interval.Eleventh)));
		assertEquals("A", chord.noteNameWithDegree(new Degree(GPTypes.Interval.Thirteenth)));
	}
}
