/*
 * Checks that the RSE sound banks resolve both by MIDI program and by name, that a track parsed
 * from the sample GPIF document is bound to the very same bank object, and that this bank builds a
 * sample player for the track's first note with the expected rate and length.
 */
package com.prilevio.guitarpro.rse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.prilevio.guitarpro.importers.gpx.GPIFSample;
import com.prilevio.guitarpro.importers.gpx.GPSaxParser;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundbankLoadingTest {

	@Test
	public void anImportedTrackFindsItsBankAndTheBankItsSample() throws Exception {
		// Started before any Conductor lookup, since every assertion below reads banks through
		// Conductor.
		GPIFSample.startPlayer();
		// MIDI programs go to their family's representative: 28 (muted guitar) plays as 27.
		assertEquals("CleanElGuitar", Conductor.soundBankByMIDIValue(28).getName());
		assertTrue(Conductor.soundBankByName("Drumkit").isDrumkit());

		GPSaxParser parser = new GPSaxParser(-1, -1, false);
		Xml.parse(GPIFSample.GPIF, parser);
		Track track = parser.getScore().getTracks().get(0);
		assertSame(Conductor.soundBankByName("SteelGuitar"), track.getSoundbank());
		// assertSame rather than assertEquals: the name lookup, the parsed track and MIDI program
		// 25 must all hand back one shared bank instance.
		assertSame(track.getSoundbank(), Conductor.soundBankByMIDIValue(25));

		Note note = track.getBarAtIndexAndStaffIndex(0, 0).getVoiceAtIndex(0).getBeatAtIndex(0).getNotes().get(0);
		// Pitch 52 is passed explicitly. The expected 1102 samples at 11025 Hz come to just under
		// a tenth of a second of sound.
		SamplePlayer player = track.getSoundbank().samplePlayerForNotePlayerAtMidiPitch(note, 52);
		assertEquals(11025, player.sampleRateOfWav);
		assertEquals(1102, player.sampleData.length);
	}
}
