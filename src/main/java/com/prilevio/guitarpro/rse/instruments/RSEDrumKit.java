/*
 * Plays drum hits through a fixed grid of 17 elements by 3 variations, with one sample channel per
 * cell so each element and variation pair can sound on its own. noteOn picks the cell from the
 * note, asks the track's soundbank for a player and starts it, and noteOffVariation releases that
 * cell's player. Each fill call mixes all 51 channels into the shared buffer at a reduced level.
 * noteOn does nothing until the track has a soundbank, which loadSamples assigns when none is set.
 */
package com.prilevio.guitarpro.rse.instruments;

import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.rse.SampleChannel;
import com.prilevio.guitarpro.rse.SamplePlayer;
import com.prilevio.guitarpro.scorestructure.Note;

public class RSEDrumKit extends RSEInstrument {
    public static final int ELEMENT_COUNT = 17;
    public static final int VARIATION_COUNT = 3;
    /**
     * Applied on top of the mixer's level, so a mixing level of 1.0 reaches each drum channel as
     * 0.2.
     */
    private static final float VOLUME_ADJUST = 0.2f;
    /**
     * Indexed as [element][variation]. The constructor fills every cell, so lookups never meet a
     * null channel.
     */
    private SampleChannel[][] elements = new SampleChannel[ELEMENT_COUNT][VARIATION_COUNT];

    public RSEDrumKit() {
        for (int element = 0; element < ELEMENT_COUNT; element++) {
            for (int variation = 0; variation < VARIATION_COUNT; variation++) {
                elements[element][variation] = new SampleChannel();
            }
        }
    }

    @Override
    public void shutUp() {
    }

    @Override
    public void fillBufferWithSampleCountAtMixingLevel(short[] inBuffer, int sampleCount, float mixingLevel) {
        for (int element = 0; element < ELEMENT_COUNT; element++) {
            for (int variation = 0; variation < VARIATION_COUNT; variation++) {
                // Every cell is filled on every call, whether or not a hit is sounding there. No
                // amplitude or frequency modifier is passed, so drums carry no pitch effects.
                elements[element][variation].fillBufferWithSampleCountAmpModifierFreqModifierAtMixingLevel(inBuffer, sampleCount, null, null, mixingLevel * VOLUME_ADJUST);
            }
        }
    }

    @Override
    public void loadSamples() {
        if (associatedTrack.getSoundbank() == null) {
            associatedTrack.setSoundbank(Conductor.soundBankByName("Drumkit"));
        }
    }

    public void noteOn(Note note) {
        if (associatedTrack == null || associatedTrack.getSoundbank() == null) {
            return;
        }
        int element = note.getElement();
        int variation = note.getVariation();

        // These checks keep both indices inside the grid. Out-of-range notes are dropped silently
        // instead of throwing.
        if (element < 0 || variation < 0) {
            return;
        }
        if (element >= ELEMENT_COUNT) {
            return;
        }
        if (variation >= VARIATION_COUNT) {
            return;
        }

        SampleChannel channel = elements[element][variation];
        SamplePlayer player = associatedTrack.getSoundbank().samplePlayerForNote(note);
        // The cell's player is replaced before the null check, so a note with no sample still
        // takes over the cell.
        channel.setPlayer(player);
        if (player == null) {
            return;
        }
        player.noteOn();
    }

    /**
     * Uses the same bounds as noteOn. A cell that never got a player is skipped.
     */
    public void noteOffVariation(int element, int variation) {
        if (element < 0 || variation < 0) {
            return;
        }
        if (element >= ELEMENT_COUNT) {
            return;
        }
        if (variation >= VARIATION_COUNT) {
            return;
        }
        SamplePlayer player = elements[element][variation].samplePlayer();
        if (player != null) {
            player.noteOff();
        }
    }
}
