/*
 * Round-trips a parsed score through the archive format: the GPIFSample text is parsed with
 * GPSaxParser, then bar 1 of the first track and master bar 1 are given a second voice, an F4
 * clef, simile settings, a double bar, a sharp count of -2 and repeat data. The score is then
 * written with archiveScoreWithFilename and read back with unarchiveScoreWithFilename through the
 * Robolectric application context, and each changed value is compared on the copy.
 */
package com.prilevio.guitarpro.scorestructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Xml;

import com.prilevio.guitarpro.importers.gpx.GPIFSample;
import com.prilevio.guitarpro.importers.gpx.GPSaxParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreArchiveTest {

	@Test
	public void aSavedScoreReadsBackWithItsVoicesClefAndRepeats() throws Exception {
		GPIFSample.startPlayer();
		GPSaxParser parser = new GPSaxParser(-1, -1, false);
		Xml.parse(GPIFSample.GPIF, parser);
		Score score = parser.getScore();
		Bar bar = score.getTracks().get(0).getBarAtIndexAndStaffIndex(1, 0);
		// Voice slot 1 gets a clone of voice 0, so the read copy must show the same beat count,
		// expected to be 1.
		bar.setVoiceAtIndex((Voice) bar.getVoiceAtIndex(0).clone(), 1);
		bar.setClef(Bar.BarClef.F4);
		bar.setSimile(2);
		bar.setSecondSimileOfDouble(true);
		MasterBar masterBar = score.getMasterBarByIndex(1);
		masterBar.setDoubleBar(true);
		masterBar.setSharpCount(-2);
		masterBar.setRepeatBegin(true);
		masterBar.setRepeatEnd(true);
		masterBar.setRepeatCount(3);
		masterBar.setAlternateEndingMask(2);

		Context context = RuntimeEnvironment.getApplication();
		assertTrue(score.archiveScoreWithFilename(context, "song.score"));
		Score read = Score.unarchiveScoreWithFilename(context, "song.score");

		Bar readBar = read.getTracks().get(0).getBarAtIndexAndStaffIndex(1, 0);
		assertEquals(1, readBar.getVoiceAtIndex(1).beatCount());
		// The read voice must point back to the read bar, so unarchiving has to relink each voice
		// to its bar.
		assertEquals(readBar, readBar.getVoiceAtIndex(1).getParentBar());
		assertEquals(Bar.BarClef.F4, readBar.getClef());
		assertEquals(2, readBar.getSimile());
		assertTrue(readBar.isSecondSimileOfDouble());
		MasterBar readMasterBar = read.getMasterBarByIndex(1);
		assertTrue(readMasterBar.isDoubleBar() && readMasterBar.isRepeatBegin() && readMasterBar.isRepeatEnd());
		assertEquals(-2, readMasterBar.getSharpCount());
		assertEquals(3, readMasterBar.getRepeatCount());
		assertEquals(2, readMasterBar.getAlternateEndingMask());
	}
}
