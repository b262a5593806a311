package com.prilevio.guitarpro.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import org.junit.Test;

public class BeatBeamerTest {

	/**
	 * Builds a one-bar score in num/den with voice 0 holding the given beats: "8", "16", "4" are
	 * notes of that value, an "r" prefix makes a rest, a "g" prefix a grace note.
	 */
	private static Bar bar(int num, int den, String... beats) {
		Score score = new Score();
		Track track = new Track();
		score.addTrack(track);
		track.setStaffCount(1);
		MasterBar masterBar = new MasterBar();
		masterBar.setSigNumerator(num);
		masterBar.setSigDenominator(den);
		score.addMasterBar(masterBar);
		Bar bar = new Bar();
		track.addBarAtStaffIndex(bar, 0);
		Voice voice = new Voice();
		bar.setVoiceAtIndex(voice, 0);
		for (String spec : beats) {
			Beat beat = new Beat();
			if (spec.startsWith("g")) {
				beat.setGraceType(Beat.GraceType.BEFOREBEAT);
				spec = spec.substring(1);
			}
			if (spec.startsWith("r"))
				spec = spec.substring(1);
			else
				beat.addNote(new Note());
			beat.setRhythm(spec.equals("4") ? Beat.RhythmValue.NOTEVALUE_QUARTER
					: spec.equals("8") ? Beat.RhythmValue.NOTEVALUE_EIGHTH : Beat.RhythmValue.NOTEVALUE_SIXTEENTH);
			voice.addBeat(beat);
		}
		// Beat times are computed only once every beat is in the voice.
		bar.computeBeatsTime();
		return bar;
	}

	/**
	 * One character per beat: ( begin, ) end, - inside a group, . ungrouped; first level, then
	 * a space, then the second level.
	 */
	private static String groups(BeatBeamingAttribList list) {
		StringBuilder first = new StringBuilder();
		StringBuilder second = new StringBuilder();
		for (BeatBeamingAttrib a : list) {
			// The checks run in this order, so a beat marked both begin and end shows '('.
			first.append(a.isBeginOfFirstLevelBeamingGroup() ? '(' : a.isEndOfFirstLevelBeamingGroup() ? ')' : a.isFirstLevelGrouped() ? '-' : '.');
			second.append(a.isBeginOfSecondLevelBeamingGroup() ? '(' : a.isEndOfSecondLevelBeamingGroup() ? ')' : a.isSecondLevelGrouped() ? '-' : '.');
		}
		return first + " " + second;
	}

	@Test
	public void eighthsIn44AreBeamedPerQuarter() {
		Bar bar = bar(4, 4, "8", "8", "8", "8", "8", "8", "8", "8");
		BeatBeamingAttribList list = BeatBeamer.beamNotesForBarVoice(bar, 0);

		// Eight eighths make four two-beat groups. With no sixteenths, the second level stays
		// empty.
		assertEquals("()()()() ........", groups(list));
		assertSame(bar.getVoiceAtIndex(0).getBeatAtIndex(5), list.get(5).getBeat());
		assertEquals(Beat.RhythmValue.NOTEVALUE_EIGHTH, list.get(5).getValue());
	}

	@Test
	public void compoundTimeGroupsByDottedQuarterAndTrimsEdgeRests() {
		// 6/8: rests at a group's edge are left out, a rest inside stays in.
		assertEquals(".()(-) ......", groups(BeatBeamer.beamNotesForBarVoice(bar(6, 8, "r8", "8", "8", "8", "r8", "8"), 0)));
		// The same beats in 3/4 group per quarter.
		assertEquals("..()..", groups(BeatBeamer.beamNotesForBarVoice(bar(3, 4, "r8", "8", "8", "8", "r8", "8"), 0)).substring(0, 6));
	}

	@Test
	public void quarterBreaksGroup() {
		// In 6/8, the eighth and the quarter fill the first dotted quarter, so the first eighth
		// stays alone. The last three eighths fill the second and form one group.
		assertEquals("..(-) .....", groups(BeatBeamer.beamNotesForBarVoice(bar(6, 8, "8", "4", "8", "8", "8"), 0)));
	}

	@Test
	public void graceNotesBeamOnSecondLevelOnly() {
		// Two graces are beamed together, a lone grace is not; a grace inside a group of
		// ordinary beats is skipped by the first level.
		Bar bar = bar(4, 4, "g16", "g16", "8", "8", "8", "g16", "8", "4");
		// Beats 0 and 1 are the two graces, beamed only on the second level. Beats 2 and 3 are a
		// first-level pair. The group opened at beat 4 skips the grace at 5 ('.') and ends at 6.
		// The quarter at 7 is never grouped.
		assertEquals("..()(.). ()......", groups(BeatBeamer.beamNotesForBarVoice(bar, 0)));
	}

	@Test
	public void missingBarOrVoiceGivesEmptyList() {
		assertTrue(BeatBeamer.beamNotesForBarVoice(null, 0).isEmpty());
		// Only voice 0 was set, so index 1 has no voice.
		assertTrue(BeatBeamer.beamNotesForBarVoice(bar(4, 4, "8", "8"), 1).isEmpty());
	}
}
