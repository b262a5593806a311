/*
 * Starts PlayerActivity before each test so that Core has its loaders, then feeds the importers
 * songs from GPSongWriter as in-memory streams. The main test loops over versions 300, 406, 500
 * and 510. For each it checks the detected type, the loader that is picked and the loaded score:
 * repeats and alternate endings, section, tuning, chord, bend, rests, grace note, tie and tempo
 * automations. Further tests cover lyrics, input that is not a score, a truncated song and the
 * header fields from getScoreInformations.
 */
package com.prilevio.guitarpro.importers.gp5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prilevio.guitarpro.core.Core;
import com.prilevio.guitarpro.importers.ScoreImporter;
import com.prilevio.guitarpro.importers.ScoreInformations;
import com.prilevio.guitarpro.scorestructure.Automation;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;
import com.privilio.playguitarhits.PlayerActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GP5LoaderTest {

	@Before
	public void startPlayer() {
		// The player registers the loaders and the soundbank definitions, as in the app
		Robolectric.buildActivity(PlayerActivity.class,
				new Intent().putExtra("lesson_id", "none").putExtra("part_id", 0)).create();
	}

	@Test
	public void opensGP3GP4AndGP5Files() {
		// Parallel to versions; 500 and 510 both map to GP5.
		ScoreImporter.ScoreType[] types = {ScoreImporter.ScoreType.GP3, ScoreImporter.ScoreType.GP4,
				ScoreImporter.ScoreType.GP5, ScoreImporter.ScoreType.GP5};
		int[] versions = {300, 406, 500, 510};
		for (int k = 0; k < versions.length; k++) {
			String v = "version " + versions[k];
			// One stream serves all three calls, so loadScoreAt only sees the whole song if the
			// two earlier calls leave it readable from the start.
			InputStream in = new ByteArrayInputStream(GPSongWriter.song(versions[k]));
			assertEquals(v, types[k], ScoreImporter.typeFromStream(in));
			assertTrue(v, Core.sharedInstance().loaderByHandle(in) instanceof GP5Loader);
			Score score = ScoreImporter.loadScoreAt(in);

			assertEquals(v, "Opening Song", score.getTitle());
			assertEquals(v, 3, score.barCount());
			MasterBar first = score.getMasterBarByIndex(0);
			MasterBar second = score.getMasterBarByIndex(1);
			assertTrue(v, first.isRepeatBegin() && !first.isRepeatEnd());
			assertTrue(v, second.isRepeatEnd());
			assertEquals(v, 2, second.getRepeatCount());
			// The mask holds one bit per ending: 1 marks ending 1 on bar 2, and 2 marks ending 2
			// on bar 3.
			assertEquals(v, 1, second.getAlternateEndingMask());
			assertEquals(v, 2, score.getMasterBarByIndex(2).getAlternateEndingMask());
			assertEquals(v, "Outro", score.sectionAtBarIndex(2).getName());

			Track track = score.getTracks().get(0);
			assertEquals(v, "Lead", track.getName());
			// The writer stores the pitches from the highest string (64) down to 40, but the track
			// lists them lowest first.
			assertEquals(v, Arrays.asList(40, 45, 50, 55, 59, 64), track.getTuning());
			assertEquals(v, "e-gtr6", track.getInstrType());

			Voice bar1 = track.getBarAtIndexAndStaffIndex(0, 0).getVoiceAtIndex(0);
			Beat chordBeat = bar1.getBeatAtIndex(0);
			assertEquals(v, "Am", track.getChordById(chordBeat.getChordId()).getName());
			assertEquals(v, 4, chordBeat.getNotes().get(0).getString());
			assertEquals(v, 1, chordBeat.getNotes().get(0).getFret());
			Note bent = bar1.getBeatAtIndex(1).getNotes().get(0);
			assertEquals(v, 3, bent.getString());
			assertEquals(v, Note.BendType.BEND, bent.getBendType());
			assertEquals(v, 2f, bent.getBendFinal(), 0.001f);
			assertEquals(v, 0.5f, bent.getBendMiddleOffset1(), 0.001f);
			assertTrue(v, bar1.getBeatAtIndex(2).isRest());
			assertEquals(v, Beat.RhythmValue.NOTEVALUE_HALF, bar1.getBeatAtIndex(2).getRhythm());
			// For GP5 the writer stores a second voice holding one empty beat, yet it must still
			// load as no voice; GP3 and GP4 store no second voice.
			assertNull(v, track.getBarAtIndexAndStaffIndex(0, 0).getVoiceAtIndex(1));

			Voice bar2 = track.getBarAtIndexAndStaffIndex(1, 0).getVoiceAtIndex(0);
			// Three beats are written for this measure; the grace note, stored as an effect of the
			// first note, becomes a beat of its own, which gives four.
			assertEquals(v, 4, bar2.beatCount());
			Beat grace = bar2.getBeatAtIndex(0);
			assertTrue(v, grace.isGraceNote());
			assertEquals(v, 5, grace.getNotes().get(0).getString());
			assertEquals(v, 3, grace.getNotes().get(0).getFret());
			Note origin = bar2.getBeatAtIndex(1).getNotes().get(0);
			Note tied = bar2.getBeatAtIndex(2).getNotes().get(0);
			assertTrue(v, origin.isTieOrigin() && tied.isTieDestination());
			// The tied note is written with fret 0, so the fret 5 here has to come from its tie
			// origin.
			assertEquals(v, 5, tied.getFret());

			// The first automation is the header tempo of 100; the second is the mix table change
			// to 140 on the third written beat of bar 2, halfway through the bar.
			assertEquals(v, 2, score.getTempoAutomations().size());
			assertEquals(v, 100f, score.getTempoAutomations().get(0).getValue(), 0.001f);
			Automation change = score.getTempoAutomations().get(1);
			assertEquals(v, 1, change.getBarIndex());
			assertEquals(v, 0.5f, change.getRatioPosition(), 0.001f);
			assertEquals(v, 140f, change.getValue(), 0.001f);
		}
	}

	@Test
	public void keepsTheLastLetterOfTheLyrics() {
		// "world" ends the lyric text with no trailing space, so this checks that its final letter
		// is still kept.
		Score score = ScoreImporter.loadScoreAt(new ByteArrayInputStream(GPSongWriter.song(510, "hello world")));
		Voice bar1 = score.getTracks().get(0).getBarAtIndexAndStaffIndex(0, 0).getVoiceAtIndex(0);
		assertEquals("hello", bar1.getBeatAtIndex(0).lyricsAtLine(0));
		assertEquals("world", bar1.getBeatAtIndex(1).lyricsAtLine(0));
	}

	@Test
	public void aStreamThatIsNoScoreGivesNull() {
		byte[] text = "This is a text file, not a score at all. ".getBytes(StandardCharsets.US_ASCII);
		assertNull(ScoreImporter.loadScoreAt(new ByteArrayInputStream(text)));
		// The GP5Loader is also called directly, so it must reject the text itself and not only
		// rely on the importer's type check.
		assertNull(new GP5Loader().loadScoreAt(new ByteArrayInputStream(text)));
	}

	@Test
	public void aTruncatedFileGivesNull() {
		byte[] song = GPSongWriter.song(510);
		// Two thirds of the song keeps the header intact, so the GP5 loader is still chosen, but
		// the loading itself has to fail with null.
		InputStream in = new ByteArrayInputStream(Arrays.copyOf(song, song.length * 2 / 3));
		assertTrue(Core.sharedInstance().loaderByHandle(in) instanceof GP5Loader);
		assertNull(ScoreImporter.loadScoreAt(in));
	}

	@Test
	public void readsScoreInformations() {
		ScoreInformations gp5 = ScoreImporter.getScoreInformations(new ByteArrayInputStream(GPSongWriter.song(510)), "file");
		assertEquals("Opening Song", gp5.getTitle());
		// The writer stores an empty subtitle, which comes back as an empty string rather than
		// null.
		assertEquals("", gp5.getSubTitle());
		assertEquals("The Band", gp5.getArtist());
		assertEquals("First Album", gp5.getAlbum());
		assertEquals("Lyricist", gp5.getLyricsWriter());
		assertEquals("Composer", gp5.getMusicWriter());
		assertEquals("2024", gp5.getCopyright());
		assertEquals("Tabber", gp5.getTabber());
		assertEquals(ScoreImporter.ScoreType.GP5, gp5.getScoreType());

		// GP3 has one author field, for words and music
		ScoreInformations gp3 = ScoreImporter.getScoreInformations(new ByteArrayInputStream(GPSongWriter.song(300)), "file");
		// The writer's fifth GP3 info field is "Lyricist", and with no separate composer field it
		// is reported as the music writer.
		assertEquals("Lyricist", gp3.getMusicWriter());
		assertEquals(ScoreImporter.ScoreType.GP3, gp3.getScoreType());
	}
}
