/*
 * Models one note of a score: its string and fret, pitch data, playing flags, bend curve, harmonic
 * and slide settings, and its links to neighbouring notes. Navigation goes up through parentBeat
 * to the voice, bar and track, then across to the previous or next beat, or into the voice at the
 * same index in the adjacent bar, to find the note on the same string. Tie and hopo editing
 * methods use that navigation to keep the flags on neighbouring notes consistent with each other.
 * A note must be attached to a beat before any navigation, pitch or chain method is called,
 * because none of them null-check parentBeat. Serialization uses Externalizable and covers only a
 * fixed subset of fields.
 */
package com.prilevio.guitarpro.scorestructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Supports a field-by-field clone and Externalizable persistence; the public no-arg constructor
 * below is what Externalizable needs to rebuild an instance before readExternal runs.
 */
public class Note implements Cloneable, Externalizable {

    private static final long serialVersionUID = 7655980298004568430L;

    public static enum HarmonicType {NO_HARMONIC, NATURAL, ARTIFICIAL, PINCH, TAP, SEMI, FEEDBACK}

    public static enum BendType {
        NO_BEND,
        HOLD,
        PREBEND,
        BEND,
        RELEASE,
        BEND_N_RELEASE,
        PREBEND_N_BEND,
        PREBEND_N_RELEASE
    }

    public enum SlideType {
        /**
         * Each constant is a distinct bit, so several slide kinds can be OR-ed together into the
         * int slideMask field.
         */
        NONE(0x00),
        SHIFT(0x01),
        LEGATO(0x02),
        INTO_FROM_BELOW(0x04),
        INTO_FROM_ABOVE(0x08),
        OUT_UP(0x10),
        OUT_DOWN(0x20);

        private int value;

        SlideType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        void setValue(int value) {
            this.value = value;
        }
    }

    public static enum AccidentalType {
        NO_ACCIDENTAL,
        SHARP,
        FLAT,
        DOUBLE_SHARP,
        DOUBLE_FLAT
    }

    /**
     * Owning beat; every navigation method dereferences it without a null check, so a detached
     * note or a fresh clone throws on those calls.
     */
    private Beat parentBeat = null;

    /**
     * String index, -1 while unset; it is compared with other notes' strings and used both as the
     * tuning list index and as the bit position in the partial capo mask.
     */
    private int string = -1;

    /**
     * Stored fret, -1 while unset; read getFret for the played value, since that returns 0 for
     * muted notes.
     */
    private int fret = -1;

    private int element = -1;

    private int variation = -1;

    private int tone = 0;

    private int octave = -1;

    private float durationRatio = 1f;

    private boolean letRing = false;

    private boolean ghost = false;

    private boolean tieOrigin = false;

    private boolean tieDestination = false;

    private boolean hopoOrigin = false;

    private boolean hopoDestination = false;

    /**
     * First note of the hopo chain this note belongs to; set by the chain-building and
     * chain-breaking methods below.
     */
    private Note hopoNoteOrigin = null;

    /**
     * Last note of the hopo chain this note belongs to.
     */
    private Note hopoNoteDestination = null;

    private boolean slightVibrato = false;

    private boolean wideVibrato = false;

    private boolean trill = false;

    private int trillFret = -1;

    private int trillSpeed = -1;

    private boolean mute = false;

    private boolean staccato = false;

    private boolean accent = false;

    private boolean heavyAccent = false;

    private boolean tapping = false;

    private BendType bendType = BendType.NO_BEND;

    private float bendStart = 0;

    private float bendStartOffset = 0;

    private float bendMiddle = 0;

    private float bendMiddleOffset1 = 0;

    private float bendMiddleOffset2 = 0;

    private float bendFinal = 0;

    private float bendFinalOffset = 0;

    /**
     * OR of SlideType values; 0 means no slide.
     */
    private int slideMask = 0;

    private HarmonicType harmonicType = HarmonicType.NO_HARMONIC;

    /**
     * Harmonic position that harmonicOvertone matches within 1e-3; fretToHarmonicValue fills it
     * from the fret.
     */
    private float harmonicValue = 0f;

    private int noteId = -1;

    private AccidentalType accidentalType = AccidentalType.NO_ACCIDENTAL;

    public Note() {
        super();
    }

    public Beat getParentBeat() {
        return parentBeat;
    }

    public void setParentBeat(Beat parentBeat) {
        this.parentBeat = parentBeat;
    }

    public int getString() {
        return string;
    }

    public void setString(int string) {
        this.string = string;
    }

    public int getFret() {
        // A muted note reports fret 0 whatever is stored, while the raw field keeps the value so
        // unmuting restores it; code that copies getFret therefore copies 0 from muted notes.
        if (this.mute) return 0;
        return fret;
    }

    public void setFret(int fret) {
        this.fret = fret;
    }

    public int getElement() {
        return element;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public int getVariation() {
        return variation;
    }

    public void setVariation(int variation) {
        this.variation = variation;
    }

    public int getTone() {
        return tone;
    }

    public void setTone(int tone) {
        this.tone = tone;
    }

    public int getOctave() {
        return octave;
    }

    public void setOctave(int octave) {
        this.octave = octave;
    }

    public float getDurationRatio() {
        return durationRatio;
    }

    public void setDurationRatio(float durationRatio) {
        this.durationRatio = durationRatio;
    }

    public boolean isLetRing() {
        return letRing;
    }

    public void setLetRing(boolean letRing) {
        this.letRing = letRing;
    }

    public boolean isGhost() {
        return ghost;
    }

    public void setGhost(boolean ghost) {
        this.ghost = ghost;
    }

    public boolean isTieOrigin() {
        return tieOrigin;
    }

    public void setTieOrigin(boolean tieOrigin) {
        this.tieOrigin = tieOrigin;
    }

    public boolean isTieDestination() {
        return tieDestination;
    }

    public void setTieDestination(boolean tieDestination) {
        this.tieDestination = tieDestination;
    }

    public boolean isHopoOrigin() {
        return hopoOrigin;
    }

    public void setHopoOrigin(boolean hopoOrigin) {
        this.hopoOrigin = hopoOrigin;
    }

    public boolean isHopoDestination() {
        return hopoDestination;
    }

    public void setHopoDestination(boolean hopoDestination) {
        this.hopoDestination = hopoDestination;
    }

    public Note getHopoNoteOrigin() {
        return hopoNoteOrigin;
    }

    public void setHopoNoteOrigin(Note hopoNoteOrigin) {
        this.hopoNoteOrigin = hopoNoteOrigin;
    }

    public Note getHopoNoteDestination() {
        return hopoNoteDestination;
    }

    public void setHopoNoteDestination(Note hopoNoteDestination) {
        this.hopoNoteDestination = hopoNoteDestination;
    }

    public boolean isSlightVibrato() {
        return slightVibrato;
    }

    public void setSlightVibrato(boolean slightVibrato) {
        this.slightVibrato = slightVibrato;
    }

    public boolean isWideVibrato() {
        return wideVibrato;
    }

    public void setWideVibrato(boolean wideVibrato) {
        this.wideVibrato = wideVibrato;
    }

    public boolean isTrill() {
        return trill;
    }

    public void setTrill(boolean trill) {
        this.trill = trill;
    }

    public int getTrillFret() {
        return trillFret;
    }

    public void setTrillFret(int trillFret) {
        this.trillFret = trillFret;
    }

    public int getTrillSpeed() {
        return trillSpeed;
    }

    public void setTrillSpeed(int trillSpeed) {
        this.trillSpeed = trillSpeed;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isStaccato() {
        return staccato;
    }

    public void setStaccato(boolean staccato) {
        this.staccato = staccato;
    }

    public boolean isAccent() {
        return accent;
    }

    public void setAccent(boolean accent) {
        this.accent = accent;
    }

    public boolean isHeavyAccent() {
        return heavyAccent;
    }

    public void setHeavyAccent(boolean heavyAccent) {
        this.heavyAccent = heavyAccent;
    }

    public boolean isTapping() {
        return tapping;
    }

    public void setTapping(boolean tapping) {
        this.tapping = tapping;
    }

    public BendType getBendType() {
        return bendType;
    }

    public void setBendType(BendType bendType) {
        this.bendType = bendType;
    }

    public float getBendStart() {
        return bendStart;
    }

    public void setBendStart(float bendStart) {
        this.bendStart = bendStart;
    }

    public float getBendStartOffset() {
        return bendStartOffset;
    }

    public void setBendStartOffset(float bendStartOffset) {
        this.bendStartOffset = bendStartOffset;
    }

    public float getBendMiddle() {
        return bendMiddle;
    }

    public void setBendMiddle(float bendMiddle) {
        this.bendMiddle = bendMiddle;
    }

    public float getBendMiddleOffset1() {
        return bendMiddleOffset1;
    }

    public void setBendMiddleOffset1(float bendMiddleOffset1) {
        this.bendMiddleOffset1 = bendMiddleOffset1;
    }

    public float getBendMiddleOffset2() {
        return bendMiddleOffset2;
    }

    public void setBendMiddleOffset2(float bendMiddleOffset2) {
        this.bendMiddleOffset2 = bendMiddleOffset2;
    }

    public float getBendFinal() {
        return bendFinal;
    }

    public void setBendFinal(float bendFinal) {
        this.bendFinal = bendFinal;
    }

    public float getBendFinalOffset() {
        return bendFinalOffset;
    }

    public void setBendFinalOffset(float bendFinalOffset) {
        this.bendFinalOffset = bendFinalOffset;
    }

    public int getSlideMask() {
        return slideMask;
    }

    public void setSlideMask(int slideMask) {
        this.slideMask = slideMask;
    }

    public HarmonicType getHarmonicType() {
        return harmonicType;
    }

    public void setHarmonicType(HarmonicType harmonicType) {
        this.harmonicType = harmonicType;
    }

    public float getHarmonicValue() {
        return harmonicValue;
    }

    public void setHarmonicValue(float harmonicValue) {
        this.harmonicValue = harmonicValue;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public AccidentalType getAccidentalType() {
        return accidentalType;
    }

    public void setAccidentalType(AccidentalType accidentalType) {
        this.accidentalType = accidentalType;
    }

    /**
     * Looks at exactly one beat: the previous beat in the same voice or, at the start of a bar,
     * the last beat of the voice with the same index in the previous bar. Returns the first note
     * there on the same string, or null for non-stringed tracks, the first bar, a missing or empty
     * voice, or no match. It does not search further back past a beat without a note on this
     * string.
     */
    public Note previousNoteSameString() {
        if (!parentBeat.getParentVoice().getParentBar().getParentTrack().isStringed()) return null;

        Beat previousBeat = parentBeat.getPrevSibiling();
        if (previousBeat == null) {
            Bar previousBar = parentBeat.getParentVoice().getParentBar().getPrevSibiling();
            if (previousBar == null) return null;

            Voice previousVoice = previousBar.getVoiceAtIndex(parentBeat.getParentVoice().getIndex());
            if (previousVoice == null) return null;
            if (previousVoice.beatCount() == 0) return null;
            previousBeat = previousVoice.lastBeat();
        }

        // Compares the raw string field, so two notes both left at -1 also match.
        for (Note note : previousBeat.getNotes()) {
            if (note.string == string) {
                return note;
            }
        }
        return null;
    }

    /**
     * Mirror of previousNoteSameString: checks only the next beat, or the first beat of the
     * same-index voice in the next bar, and returns the first note on the same string or null.
     */
    public Note nextNoteSameString() {
        if (!parentBeat.getParentVoice().getParentBar().getParentTrack().isStringed()) return null;
        Beat nextBeat = parentBeat.getNextSibiling();

        if (nextBeat == null) {
            Bar nextBar = parentBeat.getParentVoice().getParentBar().getNextSibiling();
            if (nextBar == null) return null;

            Voice nextVoice = nextBar.getVoiceAtIndex(parentBeat.getParentVoice().getIndex());
            if (nextVoice == null) return null;
            if (nextVoice.beatCount() == 0) return null;
            nextBeat = nextVoice.firstBeat();
        }

        for (Note note : nextBeat.getNotes()) {
            if (note.string == string) {
                return note;
            }
        }
        return null;
    }

    /**
     * Returns the next same-string note only if its beat directly follows this one. When this beat
     * is the last in its bar, the found beat must have index 0 in the next bar; otherwise the
     * found beat must be this beat's next sibling.
     */
    public Note nextNoteSameStringNextBeat() {
        Note note = nextNoteSameString();
        if (note == null) return null;
        Beat beat = note.parentBeat;

        if (this.parentBeat.getNextSibiling() == null && beat.getIndex() == 0) {
            return note;
        } else if (this.parentBeat.getNextSibiling() != null && beat == this.parentBeat.getNextSibiling()) {
            return note;
        }
        return null;
    }

    /**
     * Returns the previous same-string note only if its beat is directly before this one: the
     * previous sibling within the bar, or, for the first beat of a bar that is not bar 0, the last
     * beat of the same-index voice in the previous bar.
     */
    public Note previousNoteSameStringPreviousBeat() {
        Note note = previousNoteSameString();
        if (note == null) return null;
        Beat beat = note.parentBeat;
        Bar prevBar = this.parentBeat.getParentVoice().getParentBar().getPrevSibiling();
        Voice prevVoice = prevBar == null ? null : prevBar.getVoiceAtIndex(this.parentBeat.getParentVoice().getIndex());

        if (this.parentBeat.getPrevSibiling() == null && this.parentBeat.getParentVoice().getParentBar().getIndex() != 0 && prevVoice.beatCount() != 0 && beat == prevVoice.lastBeat()) {
            return note;
        } else if (this.parentBeat.getPrevSibiling() != null && beat == this.parentBeat.getPrevSibiling()) {
            return note;
        }
        return null;
    }

    /**
     * Gives the extra offset contributed by a harmonic: harmonicValue is matched against groups of
     * positions, each group mapping to one base value. For NATURAL harmonics the stored fret is
     * subtracted, because midiFromFretAndString adds the fret again. Example: NATURAL, fret 7,
     * value 7 gives 19 - 7 = 12; ARTIFICIAL with value 12 gives 12. An unmatched value, including
     * the -1 set by fretToHarmonicValue, yields 0.
     */
    public int harmonicOvertone() {
        if (this.harmonicType == HarmonicType.NO_HARMONIC) return 0;

        int naturalHarmonic = this.harmonicType == HarmonicType.NATURAL ? this.fret : 0;

        // Comparing within 1e-3 instead of with == lets values that were read from a stream or
        // computed still match the float literals.
        if (Math.abs(harmonicValue - 12f) < 1e-3f) return 12 - naturalHarmonic;
        else if (Math.abs(harmonicValue - 7f) < 1e-3f || Math.abs(harmonicValue - 19f) < 1e-3f) return 19 - naturalHarmonic;
        else if (Math.abs(harmonicValue - 5f) < 1e-3f || Math.abs(harmonicValue - 24f) < 1e-3f) return 24 - naturalHarmonic;
        else if (Math.abs(harmonicValue - 4f) < 1e-3f || Math.abs(harmonicValue - 9f) < 1e-3f || Math.abs(harmonicValue - 16f) < 1e-3f) return 28 - naturalHarmonic;
        else if (Math.abs(harmonicValue - 3.2f) < 1e-3f) return 31 - naturalHarmonic;
        else if (Math.abs(harmonicValue - 2.7f) < 1e-3f || Math.abs(harmonicValue - 5.8f) < 1e-3f || Math.abs(harmonicValue - 9.6f) < 1e-3f || Math.abs(harmonicValue - 14.7f) < 1e-3f || Math.abs(harmonicValue - 21.7f) < 1e-3f) return 34 - naturalHarmonic;
        else if (Math.abs(harmonicValue - 2.4f) < 1e-3f || Math.abs(harmonicValue - 8.2f) < 1e-3f || Math.abs(harmonicValue - 17f) < 1e-3f) return 36 - naturalHarmonic;
        return 0;
    }

    /**
     * Adds the tuning value for this string, the raw fret (not getFret, so mute does not zero it),
     * the track capo and harmonicOvertone. Throws if the string is -1 or outside the tuning list.
     */
    public int midiFromFretAndString() {
        Track track = parentBeat.getParentVoice().getParentBar().getParentTrack();
        int result = track.getTuning().get(string) + fret + track.getCapo() + harmonicOvertone();
        // When this string's bit is set in the partial capo mask, any fret below the partial capo
        // is raised to it. Example: partial capo 2, fret 1 adds 1, so fret 1 sounds like fret 2;
        // fret 0 adds the full 2; fret 2 or higher is left unchanged.
        if ((track.getPartialCapoMask() & (1 << string)) != 0) {
            if (fret == 0) result += track.getPartialCapo();
            else if (fret < track.getPartialCapo())
                result += track.getPartialCapo() - fret;
        }
        return result;
    }

    /**
     * Returns null unless this note is a hopo destination. The previous beat is found the same way
     * as in previousNoteSameString. On stringed tracks it returns that beat's note on this string;
     * otherwise it returns the first note there flagged as a hopo origin.
     */
    public Note previousHOPONote() {
        if (!this.hopoDestination) return null;

        Beat beat = this.parentBeat;
        Voice voice = beat.getParentVoice();
        Bar bar = voice.getParentBar();
        Track track = bar.getParentTrack();
        Beat previousBeat = this.parentBeat.getPrevSibiling();

        if (previousBeat == null) {
            Bar previousBar = bar.getPrevSibiling();
            if (previousBar == null) return null;

            Voice previousVoice = previousBar.getVoiceAtIndex(voice.getIndex());
            if (previousVoice == null || previousVoice.beatCount() == 0) return null;
            previousBeat = previousVoice.lastBeat();
        }

        if (track.isStringed()) return previousBeat.noteAtStringIndex(this.string);
        else {
            for (Note note : previousBeat.getNotes()) {
                if (note.hopoOrigin) {
                    return note;
                }
            }
        }
        return null;
    }

    /**
     * Counterpart of previousHOPONote: requires this note to be a hopo origin and, on a
     * non-stringed track, returns the first note in the next beat flagged as a hopo destination.
     */
    public Note nextHOPONote() {
        if (!this.hopoOrigin) return null;

        Beat beat = this.parentBeat;
        Voice voice = beat.getParentVoice();
        Bar bar = voice.getParentBar();
        Track track = bar.getParentTrack();
        Beat nextBeat = this.parentBeat.getNextSibiling();

        if (nextBeat == null) {
            Bar nextBar = bar.getNextSibiling();
            if (nextBar == null) return null;

            Voice nextVoice = nextBar.getVoiceAtIndex(voice.getIndex());
            if (nextVoice == null) return null;
            nextBeat = nextVoice.firstBeat();
        }

        if (track.isStringed()) return nextBeat.noteAtStringIndex(this.string);
        else {
            for (Note note : nextBeat.getNotes()) {
                if (note.hopoDestination) {
                    return note;
                }
            }
        }
        return null;
    }

    public boolean bending() {
        return bendType != BendType.NO_BEND;
    }

    /**
     * Maps the fret to a harmonicValue that harmonicOvertone recognises; each value set here falls
     * in one of its groups, e.g. fret 5 sets 5f, which gives a base of 24. For any other fret it
     * stores -1 and returns false, so the caller can tell that the fret has no harmonic position.
     */
    public boolean fretToHarmonicValue() {
        switch (this.fret) {
            case 2:
                harmonicValue = 2.4f;
                break;
            case 3:
                harmonicValue = 3.2f;
                break;
            case 4:
                harmonicValue = 4f;
                break;
            case 5:
                harmonicValue = 5f;
                break;
            case 6:
                harmonicValue = 5.8f;
                break;
            case 7:
                harmonicValue = 7f;
                break;
            case 8:
                harmonicValue = 8.2f;
                break;
            case 9:
                harmonicValue = 9f;
                break;
            case 10:
                harmonicValue = 9.6f;
                break;
            case 12:
                harmonicValue = 12f;
                break;
            case 15:
                harmonicValue = 14.7f;
                break;
            case 16:
                harmonicValue = 16f;
                break;
            case 17:
                harmonicValue = 17f;
                break;
            case 19:
                harmonicValue = 19f;
                break;
            case 22:
                harmonicValue = 21.7f;
                break;
            case 24:
                harmonicValue = 24f;
                break;
            default:
                harmonicValue = -1f;
                return false;
        }

        return true;
    }

    /**
     * Propagates this tie origin's raw fret and mute flag forward along consecutive same-string
     * notes, stopping at the first note that is not a tie destination or when no next note exists.
     */
    public void updateTieNotesFretValue() {
        if (!this.tieOrigin) return;
        Note nextNote = nextNoteSameString();
        while (nextNote != null && nextNote.tieDestination) {
            nextNote.fret = this.fret;
            nextNote.setMute(this.mute);
            nextNote = nextNote.nextNoteSameString();
        }
    }

    public void buildTieNotesAfter() {
        // The next note is flagged as a destination before propagation, because
        // updateTieNotesFretValue only walks through notes already marked as tie destinations.
        this.tieOrigin = true;
        Note nextNote = nextNoteSameString();
        if (nextNote != null) {
            nextNote.setTieDestination(true);
        }
        updateTieNotesFretValue();
    }

    /**
     * Marks this note as tied from the previous same-string note and copies that note's getFret,
     * which is 0 when the previous note is muted.
     */
    public void buildTieNotesBefore() {
        this.tieDestination = true;
        Note previousNote = previousNoteSameString();
        if (previousNote != null) {
            previousNote.setTieOrigin(true);
            this.fret = previousNote.getFret();
        }
    }

    /**
     * Searches backwards through previousBeat until some beat has a note on this string, which
     * then becomes the tie origin. Every beat between that origin and this note is given a new
     * note on this string, flagged as both origin and destination and carrying the origin's fret
     * and mute. This note then takes the same fret and mute and becomes a destination. Returns
     * false, changing nothing, when no earlier note exists on the string.
     */
    public boolean setTieNotes() {
        boolean processed = false;
        // The locals tieOrigin and fret shadow the fields of the same name, so tieOrigin.tieOrigin
        // on the next lines sets the flag on the found note, not on this one.
        Note tieOrigin = this;
        Beat beat = parentBeat.previousBeat();
        while (beat != null) {
            tieOrigin = beat.noteAtStringIndex(this.string);
            if (tieOrigin != null) {
                processed = true;
                break;
            }
            beat = beat.previousBeat();
        }

        if (processed) {
            int fret = tieOrigin.fret;
            tieOrigin.tieOrigin = true;
            beat = parentBeat.previousBeat();
            while (beat != null) {
                Note note = beat.noteAtStringIndex(this.string);
                if (note == null && note != tieOrigin) {
                    note = new Note();
                    note.string = this.string;
                    note.tieOrigin = true;
                    note.tieDestination = true;
                    note.fret = fret;
                    note.setMute(tieOrigin.mute);
                    beat.addNote(note);
                }

                if (note == tieOrigin) break;
                beat = beat.previousBeat();
            }
            this.mute = tieOrigin.mute;
            // An unset origin fret of -1 is stored on this note as 0.
            this.fret = fret != -1 ? fret : 0;
            this.tieDestination = true;
        }

        return processed;
    }

    /**
     * Detaches this note from the hopo chain that ends on it. The previous note loses its origin
     * flag and its slide mask. If this note is still an origin, it starts a new chain and each
     * following note through the last origin gets this note as its chain origin. The remaining
     * earlier part of the chain then gets new end links.
     */
    public void breakHoPoFromPrevious() {
        //1. current note turn HoPo destination to false
        if (!this.hopoDestination) return;
        this.hopoDestination = false;

        //2. previous same string placed before set its HoPo origin to false
        Note previousNote = previousNoteSameString();
        if (previousNote != null) {
            previousNote.hopoOrigin = false;
            previousNote.slideMask = SlideType.NONE.value();
        }

        if (hopoOrigin) {
            //3. current note now starts its own hopo chain
            this.hopoNoteOrigin = this;
            Note note = this;
            while (note != null) {
                note.hopoNoteOrigin = this;
                if (!note.hopoOrigin) break;
                note = note.nextNoteSameString();
            }
        } else this.hopoNoteOrigin = null;

        //4. the previous hopo chain now ends on the previous note
        previousNote = previousNoteSameString();
        if (previousNote != null && previousNote.hopoDestination) {
            Note note = previousNote;
            while (note != null) {
                // Each note walked here receives this note's own previous same-string note as its
                // chain destination, not the current note's previous note.
                note.hopoNoteDestination = previousNoteSameString();
                if (!note.hopoDestination) break;
                note = note.previousNoteSameString();
            }
        } else if (previousNote != null) {
            previousNote.hopoNoteOrigin = null;
            previousNote.hopoNoteDestination = null;
        }
    }

    /**
     * Delegates to the next same-string note, which does nothing unless that note is a hopo
     * destination.
     */
    public void breakHoPoToNext() {
        //1. next same string set as hopo destination to false
        Note nextNote = nextNoteSameString();
        if (nextNote != null) nextNote.breakHoPoFromPrevious();
    }

    /**
     * Applies the given flags to this note and mirrors them onto its neighbours, so the previous
     * note is an origin exactly when this one is a destination and the next note is a destination
     * exactly when this one is an origin. The chain links are then rebuilt with restoring set to
     * true.
     */
    public void restoreHoPoFromOriginAndDestination(boolean origin, boolean destination) {
        this.hopoOrigin = origin;
        this.hopoDestination = destination;

        Note previousNote = previousNoteSameString();
        if (previousNote != null) {
            previousNote.setHopoOrigin(destination);
        }

        Note nextNote = nextNoteSameString();
        if (nextNote != null) {
            nextNote.setHopoDestination(origin);
        }

        buildHoPoFromRestoring(true);
    }

    /**
     * Collects the notes of the chain around this note, works out its first and last notes, and
     * then rewrites the flags and end links of every collected note. With restoring set and this
     * note not an origin, the forward walk is skipped and this note is the chain end. Example: A
     * is an origin, this note B is a destination, and C after it is not an origin; the result is A
     * origin only, B both origin and destination, C destination only, all linked from A to C.
     */
    public void buildHoPoFromRestoring(boolean restoring) {
        List<Note> hopoNodes = new ArrayList<>();

        Note hopoDestinationNote = this;
        if (!restoring || hopoOrigin) {
            hopoDestinationNote = nextNoteSameString();
            if (hopoDestinationNote != null && hopoDestinationNote.isHopoOrigin()) {
                // Walks forward through successive origins and stops after the first note that is
                // not one, which becomes the chain end; if the walk runs out of notes, the end is
                // null and no collected note matches it.
                while (hopoDestinationNote != null) {
                    hopoNodes.add(hopoDestinationNote);
                    if (!hopoDestinationNote.isHopoOrigin()) break;
                    hopoDestinationNote = hopoDestinationNote.nextNoteSameString();
                }
            } else if (hopoDestinationNote != null) {
                hopoNodes.add(hopoDestinationNote);
            }
        }

        hopoNodes.add(this);

        Note hopoOriginNote = this;
        if (hopoDestination) {
            hopoOriginNote = previousNoteSameString();
            if (hopoOriginNote != null && hopoOriginNote.isHopoDestination()) {
                // Walks backward through successive destinations and stops after the first note
                // that is not one, which becomes the chain start.
                while (hopoOriginNote != null) {
                    hopoNodes.add(hopoOriginNote);
                    if (!hopoOriginNote.isHopoDestination()) break;
                    hopoOriginNote = hopoOriginNote.previousNoteSameString();
                }
            } else if (hopoOriginNote != null && hopoOriginNote.isHopoOrigin()) {
                hopoNodes.add(hopoOriginNote);
            } else hopoOriginNote = this;
        }

        // A note is an origin unless it is the chain end and a destination unless it is the chain
        // start, so a lone note becomes neither.
        for (Note hoPoNote : hopoNodes) {
            hoPoNote.setHopoNoteDestination(hopoDestinationNote);
            hoPoNote.setHopoNoteOrigin(hopoOriginNote);
            hoPoNote.setHopoOrigin(hoPoNote != hopoDestinationNote);
            hoPoNote.setHopoDestination(hoPoNote != hopoOriginNote);
        }
    }

    /**
     * Clears the bend, but sets the offsets to 0, .5, .5 and 1, so a reset note differs from a
     * newly built one, whose offsets are all 0.
     */
    public void resetBend() {
        this.bendType = BendType.NO_BEND;
        this.bendStart = 0f;
        this.bendMiddle = 0f;
        this.bendFinal = 0f;
        this.bendStartOffset = 0f;
        this.bendMiddleOffset1 = .5f;
        this.bendMiddleOffset2 = .5f;
        this.bendFinalOffset = 1f;
    }

    /**
     * Copies all eight bend fields from the given note, which must not be null.
     */
    public void buildBendFromNote(Note note) {
        this.bendType = note.getBendType();
        this.bendStart = note.getBendStart();
        this.bendMiddle = note.getBendMiddle();
        this.bendFinal = note.getBendFinal();

        this.bendStartOffset = note.getBendStartOffset();
        this.bendMiddleOffset1 = note.getBendMiddleOffset1();
        this.bendMiddleOffset2 = note.getBendMiddleOffset2();
        this.bendFinalOffset = note.getBendFinalOffset();
    }

    /**
     * Undoes this note's tie to the next same-string note; with updateFret, the next note receives
     * this note's raw stored fret.
     */
    public void breakTieNoteToNext(boolean updateFret) {
        if (!this.tieOrigin) return;
        this.tieOrigin = false;
        Note nextNote = nextNoteSameString();
        if (nextNote != null) {
            nextNote.setTieDestination(false);
            if (updateFret) nextNote.setFret(this.fret);
        }
    }

    /**
     * Undoes the tie from the previous same-string note; with updateFret, this note takes the
     * previous note's getFret, which is 0 if that note is muted.
     */
    public void breakTieNoteFromPrevious(boolean updateFret) {
        if (!this.tieDestination) return;
        this.tieDestination = false;
        Note previousNote = this.previousNoteSameString();
        if (previousNote != null) {
            previousNote.setTieOrigin(false);
            if (updateFret) this.fret = previousNote.getFret();
        }
    }

    /**
     * Turns a hopo origin into the end of its chain: it clears the origin flag and the slide mask.
     * It then walks backward, making this note the destination link of each note through the first
     * one that is not a destination. From that chain start it walks forward, setting the start as
     * the origin link until a note that is not a destination is reached.
     */
    public void setNoteAsHopoDestination() {
        if (!this.isHopoOrigin()) return;
        this.setHopoOrigin(false);
        // NONE has ordinal 0 and value 0, so either one clears the mask.
        this.setSlideMask(SlideType.NONE.ordinal());

        Note note = this;
        while (note != null) {
            note.setHopoNoteDestination(this);
            if (!note.isHopoDestination()) break;
            note = note.previousNoteSameString();
        }
        Note hopoNodeOrigin = note;
        note = hopoNodeOrigin;
        while (note != null) {
            note.setHopoNoteOrigin(hopoNodeOrigin);
            if (!note.isHopoDestination()) break;
            note = note.nextNoteSameString();
        }
        // If this note ends up as its own chain origin while still flagged as a destination, both
        // chain links are cleared.
        if (this == this.getHopoNoteOrigin() && this.isHopoDestination()) {
            this.hopoNoteDestination = null;
            this.hopoNoteOrigin = null;
        }
    }

    /**
     * Copies every value field and the two hopo link references, which still point at the
     * original's neighbours. parentBeat stays null and noteId stays -1, so the clone must be
     * attached to a beat before navigation or pitch methods are used.
     */
    @Override
    public Note clone() {
        Note note = new Note();
        note.string = this.string;
        note.fret = this.fret;
        note.element = this.element;
        note.variation = this.variation;
        note.tone = this.tone;
        note.octave = this.octave;
        note.durationRatio = this.durationRatio;

        note.letRing = this.letRing;
        note.ghost = this.ghost;

        note.tieOrigin = this.tieOrigin;
        note.tieDestination = this.tieDestination;

        note.hopoOrigin = this.hopoOrigin;
        note.hopoDestination = this.hopoDestination;

        note.hopoNoteOrigin = this.hopoNoteOrigin;
        note.hopoNoteDestination = this.hopoNoteDestination;

        note.slightVibrato = this.slightVibrato;
        note.wideVibrato = this.wideVibrato;
        note.trill = this.trill;
        note.trillFret = this.trillFret;
        note.trillSpeed = this.trillSpeed;

        note.mute = this.mute;
        note.staccato = this.staccato;
        note.accent = this.accent;
        note.heavyAccent = this.heavyAccent;
        note.tapping = this.tapping;

        note.bendType = this.bendType;
        note.bendStart = this.bendStart;
        note.bendStartOffset = this.bendStartOffset;
        note.bendMiddle = this.bendMiddle;
        note.bendMiddleOffset1 = this.bendMiddleOffset1;
        note.bendMiddleOffset2 = this.bendMiddleOffset2;
        note.bendFinal = this.bendFinal;
        note.bendFinalOffset = this.bendFinalOffset;

        note.harmonicType = this.harmonicType;
        note.harmonicValue = this.harmonicValue;

        note.slideMask = this.slideMask;

        note.accidentalType = this.accidentalType;

        return note;
    }

    /**
     * Reads the fields in exactly the order writeExternal writes them; any change to one must be
     * repeated in the other. Enums travel by name, so valueOf throws for an unknown name. Fields
     * not written, such as element, tone, octave, the accents, trill, noteId, accidentalType and
     * both hopo links, keep their constructor defaults.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        string = in.readInt();
        fret = in.readInt();
        mute = in.readBoolean();
        bendType = BendType.valueOf((String) in.readObject());
        bendStart = in.readFloat();
        bendMiddle = in.readFloat();
        bendFinal = in.readFloat();
        bendStartOffset = in.readFloat();
        bendMiddleOffset1 = in.readFloat();
        bendMiddleOffset2 = in.readFloat();
        bendFinalOffset = in.readFloat();
        slideMask = in.readInt();
        harmonicType = HarmonicType.valueOf((String) in.readObject());
        harmonicValue = in.readFloat();

        slightVibrato = in.readBoolean();
        wideVibrato = in.readBoolean();

        tieOrigin = in.readBoolean();
        tieDestination = in.readBoolean();

        hopoOrigin = in.readBoolean();
        hopoDestination = in.readBoolean();
    }

    /**
     * Writes string, fret, mute, the bend data, slide mask, harmonic, vibrato, tie and hopo flags;
     * enum values are written as names so that readExternal can restore them with valueOf.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(string);
        out.writeInt(fret);
        out.writeBoolean(mute);
        out.writeObject(bendType.toString());
        out.writeFloat(bendStart);
        out.writeFloat(bendMiddle);
        out.writeFloat(bendFinal);
        out.writeFloat(bendStartOffset);
        out.writeFloat(bendMiddleOffset1);
        out.writeFloat(bendMiddleOffset2);
        out.writeFloat(bendFinalOffset);
        out.writeInt(slideMask);
        out.writeObject(harmonicType.toString());
        out.writeFloat(harmonicValue);

        out.writeBoolean(slightVibrato);
        out.writeBoolean(wideVibrato);

        out.writeBoolean(tieOrigin);
        out.writeBoolean(tieDestination);

        out.writeBoolean(hopoOrigin);
        out.writeBoolean(hopoDestination);
    }

    /**
     * Writes one "name, value" line with writeUTF for each declared field, using reflection, which
     * is allowed because the access happens inside Note itself. It skips serialVersionUID,
     * parentBeat and any field whose name contains next, prev or hopoNote, so references to other
     * notes and to the beat are never printed. getDeclaredFields does not guarantee any order, so
     * line order may vary.
     */
    public void description(ObjectOutputStream objectOutputStream) throws IllegalAccessException, IOException {
        for (Field field : this.getClass().getDeclaredFields()) {
            if (!field.getName().equalsIgnoreCase("serialVersionUID") && !field.getName().equalsIgnoreCase("parentBeat") && !field.getName().contains("next") && !field.getName().contains("prev") && !field.getName().contains("hopoNote")) {
                objectOutputStream.writeUTF(field.getName() + ", " + field.get(this) + "\n");
            }
        }
    }

}
