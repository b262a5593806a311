/*
 * Plays piano notes on up to ten voices. Each voice is a sample channel, with the Note it plays
 * recorded in polyphonicChannelUsed and its age in polyphonicDate. noteOn takes a free voice or,
 * when all are busy, steals the oldest. noteOff finds the voice by note identity, redirecting a
 * tied note to the matching pitch in the previous beat. Only voices that hold a note are mixed.
 */
package com.prilevio.guitarpro.rse.instruments;

import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.rse.SampleChannel;
import com.prilevio.guitarpro.rse.SamplePlayer;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Note;

public class RSEPiano extends RSEInstrument {
    private final int POLYPHONY = 10;
    private final float VOLUME_ADJUST = 0.09f;
    Note[] polyphonicChannelUsed = new Note[POLYPHONY];
    /**
     * Counts noteOn calls since the voice was last allocated, so the largest value marks the
     * oldest voice.
     */
    int[] polyphonicDate = new int[POLYPHONY];
    SampleChannel[] polyphonicChannel = new SampleChannel[POLYPHONY];


    public RSEPiano() {
        super();

        for (int channelIndex = 0; channelIndex < POLYPHONY; channelIndex++) {
            SampleChannel pianoChannel = new SampleChannel();
            polyphonicChannel[channelIndex] = pianoChannel;
        }
    }

    @Override
    public void fillBufferWithSampleCountAtMixingLevel(short[] inBuffer, int sampleCount, float mixingLevel) {
        float scaledMixingLevel = mixingLevel * VOLUME_ADJUST;
        for (int channelIndex = 0; channelIndex < POLYPHONY; channelIndex++) {
            if (polyphonicChannelUsed[channelIndex] != null) {
                SampleChannel pianoChannel = polyphonicChannel[channelIndex];
                pianoChannel.fillBufferWithSampleCountAmpModifierFreqModifierAtMixingLevel(inBuffer, sampleCount, null, null, scaledMixingLevel);
            }
        }
    }

    @Override
    public void loadSamples() {
        if (associatedTrack.getSoundbank() == null) {
            associatedTrack.setSoundbank(Conductor.soundBankByName("AcPiano"));
        }
    }

    @Override
    public void shutUp() {
        for (int channelIndex = 0; channelIndex < POLYPHONY; channelIndex++) {
            if (polyphonicChannel[channelIndex] != null) {
                polyphonicChannel[channelIndex].shutUp();
                polyphonicChannelUsed[channelIndex] = null;
            }
        }
    }

    public void noteOn(Note aNote) {
        if (associatedTrack == null || associatedTrack.getSoundbank() == null) {
            return;
        }
        int channelIndex = findFreeChannel();
        // The voice is claimed before the player lookup, so it stays marked used even when no
        // sample is found.
        polyphonicChannelUsed[channelIndex] = aNote;


        SampleChannel pianoChannel = polyphonicChannel[channelIndex];
        // Pitch as octave × 12 + tone. Octave 4, tone 9 gives 57.
        int midi = aNote.getOctave() * 12 + aNote.getTone();
        SamplePlayer player = associatedTrack.getSoundbank().samplePlayerForNotePlayerAtMidiPitch(aNote, midi);
        pianoChannel.setPlayer(player);

        if (player == null) {
            return;
        }

        player.noteOn();
    }

    public void noteOff(Note aNote) {
        Note newNote = null;

        // A tied note's voice belongs to the note that started the tie, so the previous beat is
        // searched for the same pitch. Only one beat back is checked.
        if (aNote.isTieDestination()) {
            Beat beat = aNote.getParentBeat().previousBeat();
            if (beat != null) {
                newNote = null;
                int targetMidi = aNote.getOctave() * 12 + aNote.getTone();
                for (Note note : beat.getNotes()) {
                    int noteMidi = note.getOctave() * 12 + note.getTone();
                    if (targetMidi == noteMidi) {
                        newNote = note;
                        break;
                    }
                }
                if (newNote != null) {
                    aNote = newNote;
                }
            }
        }

        for (int channelIndex = 0; channelIndex < POLYPHONY; channelIndex++) {
            // Voices are matched by reference, not by pitch, and only the first match is released.
            if (polyphonicChannelUsed[channelIndex] == aNote) {
                SampleChannel pianoChannel = polyphonicChannel[channelIndex];
                SamplePlayer player = pianoChannel.samplePlayer();
                if (player != null) {
                    player.noteOff();
                }
                break;
            }
        }
    }

    /**
     * Each call ages every voice by one and frees voices whose player has stopped. Voices without
     * a player keep their note.
     */
    private void updateDates() {
        for (int channelIndex = 0; channelIndex < POLYPHONY; channelIndex++) {
            polyphonicDate[channelIndex] += 1;
            SampleChannel pianoChannel = polyphonicChannel[channelIndex];
            if (pianoChannel != null) {
                SamplePlayer player = pianoChannel.samplePlayer();
                if (player != null) {
                    if (!player.isPlaying()) {
                        polyphonicChannelUsed[channelIndex] = null;
                    }
                }
            }
        }
    }

    private int oldestChannelIndex() {
        int maxDate = -1;
        int oldestChannelIndex = 0;
        for (int channelIndex = 0; channelIndex < POLYPHONY; channelIndex++) {
            // The comparison is strict, so ties keep the lowest index. Dates [3, 5, 5] give index
            // 1.
            if (maxDate < 0 || polyphonicDate[channelIndex] > maxDate) {
                maxDate = polyphonicDate[channelIndex];
                oldestChannelIndex = channelIndex;
            }
        }

        return oldestChannelIndex;
    }

    private int findFreeChannel() {
        updateDates();
        for (int channelIndex = 0; channelIndex < POLYPHONY; channelIndex++) {
            // This check looks for a channel with no note on it.
            if (polyphonicChannelUsed[channelIndex] == null) {
                // A newly allocated voice restarts its age at 0, which makes it the youngest.
                polyphonicDate[channelIndex] = 0;
                return channelIndex;
            }
        }
        int oldestChannelIndex = oldestChannelIndex();
        polyphonicDate[oldestChannelIndex] = 0;
        return oldestChannelIndex;
    }
}
