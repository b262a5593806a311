/*
 * Locates a beat or note in the score model by track, staff, bar, voice, beat and note-string
 * indexes. The Beat and Note constructors climb from the beat to its parent voice and then to that
 * voice's parent bar, and a null argument leaves every index at 0. Track and staff start at 0 here
 * and have no setters, so only clone copies other values into them.
 */
package com.prilevio.guitarpro.scorestructure;

public class ScoreModelIndex {

    private int trackIndex = 0;
    private int staffIndex = 0;
    private int barIndex, voiceIndex, beatIndex, noteStringIndex;

    public ScoreModelIndex() {
        super();
    }
    
    public ScoreModelIndex(Beat beat) {
        super();
        if (beat == null) {
            return;
        }
        barIndex = beat.getParentVoice().getParentBar().getIndex();
        voiceIndex = beat.getParentVoice().getIndex();
        beatIndex = beat.getIndex();
    }
    
    /**
     * Takes the same path as the Beat constructor, starting from the note's parent beat, and adds
     * the note's string number.
     */
    public ScoreModelIndex(Note note) {
        super();
        if (note == null) {
            return;
        }
        Beat beat = note.getParentBeat();
        barIndex = beat.getParentVoice().getParentBar().getIndex();
        voiceIndex = beat.getParentVoice().getIndex();
        beatIndex = beat.getIndex();
        noteStringIndex = note.getString();
    }

    public int getBarIndex() {
        return barIndex;
    }
    
    public int getVoiceIndex() {
        return voiceIndex;
    }

    public int getBeatIndex() {
        return beatIndex;
    }

    public int getNoteStringIndex() {
        return noteStringIndex;
    }

    public int getStaffIndex() {
        return staffIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    @Override
    public ScoreModelIndex clone() {
        ScoreModelIndex clone = new ScoreModelIndex();
        clone.trackIndex = trackIndex;
        clone.staffIndex = staffIndex;
        clone.barIndex = barIndex;
        clone.voiceIndex = voiceIndex;
        clone.beatIndex = beatIndex;
        clone.noteStringIndex = noteStringIndex;
        return clone;
    }
}
