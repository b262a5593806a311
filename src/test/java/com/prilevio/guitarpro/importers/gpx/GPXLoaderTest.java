/*
 * Builds GPX archives in memory around GPIF text from GPIFSample and checks what the importer
 * reads back into the Score model. The first test wraps the unchanged sample as one entry named
 * score.gpif and checks format detection, loader choice, header values, bars, tuning, notes and
 * lyrics. The second edits the sample text before wrapping it, to test how lyric syllables are
 * spread across beats and bars. The third skips the archive and feeds GPIF text straight to
 * GPSaxParser through Xml.parse. Each test calls GPIFSample.startPlayer before anything else.
 */
package com.prilevio.guitarpro.importers.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.prilevio.guitarpro.core.Core;
import com.prilevio.guitarpro.filesystem.Filesystem;
import com.prilevio.guitarpro.importers.ScoreImporter;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPXLoaderTest {

	@Test
	public void opensAGPXFile() {
		GPIFSample.startPlayer();
		byte[] gpx = new Filesystem().createGPXFromFiles(
				Collections.singletonMap("score.gpif", GPIFSample.GPIF.getBytes(StandardCharsets.UTF_8)));
		InputStream in = new ByteArrayInputStream(gpx);

		// The same stream goes to detection, to loader lookup and then to loading, so the load
		// must still succeed after both earlier calls have had the stream.
		assertEquals(ScoreImporter.ScoreType.GPX, ScoreImporter.typeFromStream(in));
		assertTrue(Core.sharedInstance().loaderByHandle(in) instanceof GPXLoader);
		Score score = ScoreImporter.loadScoreAt(in);

		assertEquals("Opening Song", score.getTitle());
		assertEquals(90, score.tempo());
		assertEquals(2, score.barCount());
		assertEquals(4, score.getMasterBarByIndex(0).getSigNumerator());
		assertEquals(3, score.getMasterBarByIndex(1).getSigNumerator());
		assertEquals(4, score.getMasterBarByIndex(1).getSigDenominator());
		assertEquals(1, score.getTracks().size());
		Track track = score.getTracks().get(0);
		assertEquals("Lead", track.getName());
		assertEquals(Arrays.asList(40, 45, 50, 55, 59, 64), track.getTuning());

		Voice first = track.getBarAtIndexAndStaffIndex(0, 0).getVoiceAtIndex(0);
		assertEquals(2, first.beatCount());
		Beat beat = first.getBeatAtIndex(1);
		assertEquals(Beat.RhythmValue.NOTEVALUE_HALF, beat.getRhythm());
		assertEquals(4, beat.getNotes().get(0).getString());
		assertEquals(2, beat.getNotes().get(0).getFret());
		Beat last = track.getBarAtIndexAndStaffIndex(1, 0).getVoiceAtIndex(0).getBeatAtIndex(0);
		assertEquals(1, last.getDots());
		assertEquals("one", first.getBeatAtIndex(0).lyricsAtLine(0));
		assertEquals("two", beat.lyricsAtLine(0));
	}

	@Test
	public void keepsEverySyllableOfLyricsOnTwoLines() {
		GPIFSample.startPlayer();
		// The replacements turn the lyric into two text lines with a hyphenated word, make the
		// voice that listed only beat 2 list beats 2, 3 and 4, and add definitions for beats 3 and
		// 4 and two notes before the closing tags; String.replace changes every occurrence, so
		// each target text must appear only where the edit is meant.
		String gpif = GPIFSample.GPIF.replace("one two three", "Drive a-long\nthe road")
				.replace("<Beats>2</Beats>", "<Beats>2 3 4</Beats>")
				.replace("\n</Beats>", String.join("\n", "",
						"<Beat id=\"3\">", "<Rhythm ref=\"0\"/>", "<Notes>3</Notes>", "</Beat>",
						"<Beat id=\"4\">", "<Rhythm ref=\"0\"/>", "<Notes>4</Notes>", "</Beat>", "</Beats>"))
				.replace("\n</Notes>", "\n" + GPIFSample.note(3, 3, 2) + "\n" + GPIFSample.note(4, 2, 0) + "\n</Notes>");
		byte[] gpx = new Filesystem().createGPXFromFiles(
				Collections.singletonMap("score.gpif", gpif.getBytes(StandardCharsets.UTF_8)));
		Track track = ScoreImporter.loadScoreAt(new ByteArrayInputStream(gpx)).getTracks().get(0);

		Voice second = track.getBarAtIndexAndStaffIndex(1, 0).getVoiceAtIndex(0);
		assertEquals("a-", track.getBarAtIndexAndStaffIndex(0, 0).getVoiceAtIndex(0).getBeatAtIndex(1).lyricsAtLine(0));
		assertEquals("long", second.getBeatAtIndex(0).lyricsAtLine(0));
		assertEquals("the", second.getBeatAtIndex(1).lyricsAtLine(0));
		assertEquals("road", second.getBeatAtIndex(2).lyricsAtLine(0));
	}

	@Test
	public void aTrackWithoutVolumeAutomationKeepsItsReferenceVolume() throws Exception {
		GPIFSample.startPlayer();
		GPSaxParser parser = new GPSaxParser(-1, -1, false);
		// The greedy pattern removes everything from the first ChannelStrip opening tag to the
		// last closing tag, so the track is parsed with no channel strip at all.
		Xml.parse(GPIFSample.GPIF.replaceAll("<ChannelStrip[\\s\\S]*</ChannelStrip>", ""), parser);
		Track track = parser.getScore().getTracks().get(0);

		assertEquals(0.76f, track.evaluateVolumeInBarTickPosition(0, 0), 0.0001f);
	}
}
