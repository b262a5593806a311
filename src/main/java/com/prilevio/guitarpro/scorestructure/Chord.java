/*
 * Models a chord diagram together with its harmony. It holds the fret and fingering maps, up to
 * five barres, a root and bass pitch class, and a list of degrees. buildGP3Chord and buildGP4Chord
 * fill an instance from a flat record in fixed steps: spell root and bass, add the read fifth and
 * extensions, refine the type with setType, add the type's stock degrees with buildDegrees, mark
 * omitted degrees, copy barres, build the diagram maps, then shift the barre indexes and sort the
 * degrees. Degrees are unique by interval and the first one added wins, so read alterations
 * survive the later stock degrees. The remaining methods query the built state.
 */
package com.prilevio.guitarpro.scorestructure;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chord {
    /**
     * Length of the default barre arrays, and the number of slots isThereBarAtFretAndString scans.
     */
    public static final int MAX_BARS_COUNT  = 5;
    private String identifier               = null;
    private String name                     = null;
    /**
     * Starts as Type_M. The builders overwrite it through type.setValue, and setType may then
     * replace it with an extended variant.
     */
    private GPTypes.ChordType type          = GPTypes.ChordType.Type_M;
    private int stringCount                 = 0;
    private int fretCount                   = 0;
    /**
     * The builders store the record's base fret minus one here. Diagram frets above it are kept
     * relative to it, and pitchOfNoteWithStringAndFretOnTrack adds it back for fretted notes.
     */
    private int baseFret                    = 0;

    /**
     * The three barre arrays run in parallel by slot. Slot i covers strings barsStart[i] to
     * barsEnd[i] inclusive at fret barsFret[i]. Unfilled slots stay all zero.
     */
    private int[] barsFret                  = new int[MAX_BARS_COUNT];
    private int[] barsStart                 = new int[MAX_BARS_COUNT];
    private int[] barsEnd                   = new int[MAX_BARS_COUNT];

    private boolean useDragram              = true;

    /**
     * Each entry holds "string" and "fret" as decimal strings. The builders append entries and
     * never clear the list, so calling a builder twice accumulates entries.
     */
    private List<Map<String, String>> frets = new ArrayList<>();
    /**
     * Each entry holds "finger", "string" and "fret" strings. Only buildGP4Chord fills it, and
     * buildBarsFret reads it.
     */
    private List<Map<String, String>> fingerings  = new ArrayList<>();

    private PitchClass keyNote      = null;
    private boolean sharp;
    /**
     * Holds at most one degree per interval, because the addDegree overloads refuse an interval
     * that is already present. sortDegrees orders the list by Degree's natural order.
     */
    private List<Degree> degrees    = new ArrayList<>();
    private PitchClass bassNote      = null;


    /**
     * True only for a non-null name with at least one character. An empty string counts as no
     * name.
     */
    public boolean hasAValidName() {
        //todo renommer cette fonction et la variable de class name
        return ((getName() != null) && (getName().length() > 0));
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public boolean isSharp() {
        return sharp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStringCount() {
        return stringCount;
    }

    public int getFretCount() {
        return fretCount;
    }

    public int getBaseFret() {
        return baseFret;
    }

    public int[] getBarsFret() {
        return barsFret;
    }

    public int[] getBarsStart() {
        return barsStart;
    }

    public int[] getBarsEnd() {
        return barsEnd;
    }

    public boolean isUseDragram() {
        return useDragram;
    }

    public List<Map<String, String>> getFrets() {
        return frets;
    }

    public List<Map<String, String>> getFingerings() {
        return fingerings;
    }


    public void setStringCount(int stringCount) {
        this.stringCount = stringCount;
    }

    public void setFretCount(int fretCount) {
        this.fretCount = fretCount;
    }

    public void setBaseFret(int baseFret) {
        this.baseFret = baseFret;
    }

    public void setBarsFret(int[] barsFret) {
        this.barsFret = barsFret;
    }

    public void setBarsStart(int[] barsStart) {
        this.barsStart = barsStart;
    }

    public void setBarsEnd(int[] barsEnd) {
        this.barsEnd = barsEnd;
    }

    public void setUseDragram(boolean useDragram) {
        this.useDragram = useDragram;
    }

    public void setBassNote(PitchClass bassNote) {
        this.bassNote = bassNote;
    }

    /**
     * Converts the first nbBars slots in place. Each fret becomes relative to baseFret, and the
     * string range is mirrored against stringCount. Example with stringCount 6 and baseFret 2:
     * fret 5 and strings 1..3 become fret 3 and strings 3..5. The count is clamped to the array
     * lengths, so a large nbBars cannot run past them.
     */
    public void fixBarsIndexesForGP5Chord(int nbBars) {

        int count = Math.min(nbBars, Math.min(barsFret.length, Math.min(barsStart.length, barsEnd.length)));
        for (int i = 0; i < count; i++) {
            barsFret[i] -= baseFret;
            // The old start is saved first, because barsEnd needs it after barsStart has been
            // overwritten.
            int start = barsStart[i];
            barsStart[i] = stringCount - barsEnd[i];
            barsEnd[i] = stringCount - start;
        }
    }

    /**
     * Derives barres from the fingerings. A finger that appears on more than one entry fills the
     * barre slot with its own number, and "T" uses slot 0. The barre takes the fret of the
     * finger's first entry and runs from the lowest string seen to stringCount - 1. Entries whose
     * finger is "None" are ignored.
     */
    public void buildBarsFret() {
        int barCounts[] = new int[5];
        int startFingers[] = new int[5];
        int endFingers[] = new int[5];
        int fretFingers[] = new int[5];
        final int constNbFingers = 5;
        int fret, string, idx;

        for (int i=0; i < constNbFingers; i++) {
            barCounts[i] = 0;
        }

        for (int i=0; i < constNbFingers; i++) {
            startFingers[i] = 0;
        }

        for (int i=0; i < constNbFingers; i++) {
            endFingers[i] = 0;
        }

        for (int i=0; i < constNbFingers; i++) {
            fretFingers[i] = 0;
        }

        for (int i=0; i < constNbFingers; i++) {
            startFingers[i] = 0;
        }

        for (Map<String, String> fingering : fingerings) {
            String sFinger = fingering.get("finger");

            // These are reset for each entry. If parsing throws, the values read before the
            // failure are kept, the rest stay zero, and the entry is still counted.
            fret = 0;
            string = 0;
            idx = 0;

            if (sFinger.equalsIgnoreCase("None")) {
                continue;
            }

            try {
                fret = Integer.valueOf(fingering.get("fret"));
                string = Integer.valueOf(fingering.get("string"));
                if (sFinger.equalsIgnoreCase("T")) {
                    idx = 0;
                } else {
                    idx = Integer.valueOf(sFinger);
                }
            } catch (NumberFormatException e) {
                Log.d("Chord", e.getLocalizedMessage());
            }


            // The first occurrence records the fret and starting string. Each repeat only lowers
            // the start to the smallest string and raises the count. Example: finger "1" on
            // strings 2, then 1, then 0 ends with start 0 and count 3.
            if (barCounts[idx] > 0) { //this finger was already find
                startFingers[idx] = Math.min(string, startFingers[idx]);
                barCounts[idx]++;
                endFingers[idx]++;
            } else { //first time we find this finger
                barCounts[idx] = 1;
                fretFingers[idx] = fret;
                startFingers[idx] = string;
            }
        }

        for (int i = 0; i < constNbFingers; i++) {
            // Fingers seen once leave their slot untouched, so barres already stored in those
            // slots remain.
            if (barCounts[i] > 1) { //this finger has more than one fret to hold
                barsFret[i] = fretFingers[i];
                barsStart[i] = startFingers[i];
                barsEnd[i] = stringCount - 1;
            }
        }
    }

    /**
     * Fret 0 returns false before the scan. Empty slots have fret 0, so they can never match a
     * fretted query. Example: a slot at fret 3 spanning strings 2..5 gives true for (3, 4) and
     * false for (3, 1).
     */
    public boolean isThereBarAtFretAndString(int fret, int string) {
        if (fret == 0) {
            return false;
        } //no bar at first fret(nut/capo)
        for (int i=0; i < MAX_BARS_COUNT; i++) {
            if ((fret == barsFret[i]) && (string >= barsStart[i]) && (string <= barsEnd[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two null names count as equal. A null name never equals a non-null one. Otherwise
     * String.equals decides.
     */
    private boolean compareChordName(String chordName) {
        if ((name == null) && (chordName == null))
            return true;

        if (name == null)
            return false;

        return (name.equals(chordName));
    }

    /**
     * Equality covers only the name, fretCount, stringCount, baseFret and the numeric "fret" of
     * each frets entry in order. Strings, fingerings, degrees, barres, type and notes are not
     * compared.
     */
    public boolean compare(Chord ch) {
        if (ch == null)
            return false;

        if (!compareChordName(ch.getName()))
            return false;

        if (fretCount != ch.fretCount)
            return false;

        if (stringCount != ch.stringCount)
            return false;

        if (baseFret != ch.baseFret)
            return false;

        if (frets.size() != ch.frets.size()) {
            return false;
        }

        for (int i = 0; i < frets.size(); i++) {
            Map<String, String> f1 = frets.get(i);
            Map<String, String> f2 = ch.frets.get(i);

            if ((f1 == null) || (f2 == null)) {
                return false;
            }


            // Fret values are compared as integers rather than strings, so "03" and "3" are equal.
            int fret_1 = Integer.valueOf(f1.get("fret")).intValue();
            int fret_2 = Integer.valueOf(f2.get("fret")).intValue();

            if (fret_1 != fret_2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false when either note is unset, or when both map to the same pitch through
     * pitchFromNoteNameAndAccidental. Otherwise it returns true.
     */
    public boolean isRootInverted() {
        if ((keyNote == null) || (bassNote == null)) {
            return false;
        }

        if (GPTypes.pitchFromNoteNameAndAccidental(keyNote.name, keyNote.accidental) ==
                GPTypes.pitchFromNoteNameAndAccidental(bassNote.name, bassNote.accidental)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads a GP4 record: seven diagram entries, up to five barres and per-string fingering.
     * stringCount must already be set, because it drives the string numbers, the fingering loop
     * and fixBarsIndexesForGP5Chord.
     */
    public void buildGP4Chord(GP4Chord chord) {
        name = chord.name;
        sharp = chord.sharp;
        // Seven here matches the length of GP4Chord.frets, and it is also the number of diagram
        // entries read below.
        fretCount = 7;
        // Example: a record base fret of 3 is stored as 2.
        baseFret = chord.baseFret - 1;
        type.setValue(chord.type);

        // An existing PitchClass is reused and its fields are overwritten, so any caller holding
        // it sees the new spelling.
        if (keyNote == null) {
            keyNote = new Chord.PitchClass();
        }
        if (bassNote == null) {
            bassNote = new Chord.PitchClass();
        }



        // An out-of-range root or bass is reset to 0 before it indexes the name tables. This
        // writes back into the caller's record.
        if ((chord.root > 11) || (chord.root < 0)) {
            chord.root = 0;
        }
        if ((chord.bass > 11) || (chord.bass < 0)) {
            chord.bass = 0;
        }


        // sharp chooses between the Major and Minor lookup tables, for both the name and the
        // accidental.
        if (sharp) {
            keyNote.name = GPTypes.pitchToMajorNoteName[chord.root];
            bassNote.name = GPTypes.pitchToMajorNoteName[chord.bass];
            keyNote.accidental = GPTypes.pitchToMajorAccidental[chord.root];
            bassNote.accidental = GPTypes.pitchToMajorAccidental[chord.bass];
        } else {
            keyNote.name = GPTypes.pitchToMinorNoteName[chord.root];
            bassNote.name = GPTypes.pitchToMinorNoteName[chord.bass];
            keyNote.accidental = GPTypes.pitchToMinorAccidental[chord.root];
            bassNote.accidental = GPTypes.pitchToMinorAccidental[chord.bass];
        }

        boolean isAdditionnal = chord.add;
        Degree degree;

        //Find out the highest altered even. If the "add" byte is set to 1, then
        //the higest altered even is the only one present.
        GPTypes.Alteration alteration9 = GPTypes.alterationFromGP5Stream(chord._9);
        GPTypes.Alteration alteration11 = GPTypes.alterationFromGP5Stream(chord._11);
        GPTypes.Alteration alteration13 = GPTypes.alterationFromGP5Stream(chord.dimaug);
        // intervals and altered are parallel. Index 0 is the ninth, 1 the eleventh, and 2 the
        // thirteenth, whose alteration comes from the dimaug field.
        GPTypes.Interval[] intervals = {GPTypes.Interval.Ninth, GPTypes.Interval.Eleventh,
                GPTypes.Interval.Thirteenth};
        GPTypes.Alteration altered[] = {alteration9, alteration11, alteration13};


        //Fifth
        degree = new Degree(GPTypes.Interval.Fifth,
                GPTypes.alterationFromGP5Stream(chord._5));
        // The fifth goes in before buildDegrees, so its read alteration is the one that stays.
        addDegree(degree);

        //Higher even
        if (chord.ninthEleventhThirteenth > 0) {
            // Clamped to 3. Example with value 2: add mode adds only the eleventh, otherwise the
            // eleventh and then the ninth.
            int maxEven = Math.min(3, chord.ninthEleventhThirteenth);
            if (isAdditionnal) {
                // In add mode only the highest extension is added, with the alteration read
                // for its own interval, as in the GP3 path.
                degree = new Degree(intervals[maxEven - 1],
                        altered[maxEven - 1]);
                addDegree(degree);
            } else {
                // Walks from the highest extension down to the ninth. Each extension uses the
                // alteration read for its own interval.
                for (int i = maxEven - 1; i >= 0; i--) {
                    degree = new Degree(intervals[i],
                            altered[i]);
                    addDegree(degree);
                }
            }
        }

        //Deduced chord type
        setType(type);

        //Autogenereted degrees for this type
        buildDegrees();

        //Omitted degrees
        setOmitted(!chord.om1, GPTypes.Interval.Unison);
        // Together with the unison call above, each call passes the negated flag, so a false om
        // flag marks the degree omitted. setOmitted only touches degrees already present, so an
        // absent interval is not created.
        setOmitted(!chord.om3, GPTypes.Interval.Third);
        setOmitted(!chord.om5, GPTypes.Interval.Fifth);
        setOmitted(!chord.om7, GPTypes.Interval.Seventh);
        setOmitted(!chord.om9, GPTypes.Interval.Ninth);
        setOmitted(!chord.om11, GPTypes.Interval.Eleventh);
        setOmitted(!chord.om13, GPTypes.Interval.Thirteenth);


        //Barres
        int nbBar = boundedBarCount(chord.nbBar, chord.barf, chord.barci, chord.barcf);

        // nbBar has been clamped to both the record and the barre array lengths. min and max order
        // the bounds, so barci 4 with barcf 1 becomes start 1 and end 4.
        for (int i=0; i < nbBar; i++) {
            barsFret[i] = chord.barf[i];
            barsStart[i] = Math.min(chord.barcf[i], chord.barci[i]);
            barsEnd[i] = Math.max(chord.barcf[i], chord.barci[i]);
        }

        //Finger diagram, omitted notes and fingering
        if (useDragram) {
            // Entry i maps to string stringCount - i - 1, which reverses the order. Only frets
            // above baseFret become relative. Example with baseFret 2: fret 5 is stored as 3,
            // while 2, 0 and negative values are stored unchanged.
            for (int i=0; i < fretCount; i++) {
                int iString = stringCount - i - 1;
                int fret = chord.frets[i];
                if (fret > baseFret) {
                    fret -= baseFret;
                }
                Map<String, String> map = new HashMap<>(2);
                map.put("string", String.valueOf(iString));
                map.put("fret", String.valueOf(fret));
                frets.add(map);
            }

            // One fingering per string. Its fret is copied from frets entry i, which is the entry
            // just built for the same string only when frets was empty before this call.
            for (int i= 0; i < stringCount; i++) {
                Map<String, String> map = new HashMap<>(3);
                map.put("finger", GPTypes.fingeringFromGP5Stream(chord.fingering[i]));
                map.put("string", String.valueOf(stringCount - i - 1));
                map.put("fret", String.valueOf(frets.get(i).get("fret")));
                fingerings.add(map);
            }
        }

        // Runs after the copy, so the record's barres are mirrored and made relative exactly once.
        // Sorting comes last because degrees were added in reading order.
        fixBarsIndexesForGP5Chord(nbBar);
        sortDegrees();
    }

    /**
     * Follows the same steps as buildGP4Chord, but with six diagram entries, at most two barres
     * and no fingerings. stringCount must already be set.
     */
    public void buildGP3Chord(GP3Chord chord) {
        name = chord.name;
        sharp = chord.sharp;
        // Six here matches the length of GP3Chord.frets.
        fretCount = 6;
        baseFret  = chord.baseFret - 1;
        type.setValue(chord.type);

        if (keyNote == null) {
            keyNote = new PitchClass();
        }

        if (bassNote == null) {
            bassNote = new PitchClass();
        }

        if ((chord.root > 11) || (chord.root < 0) ) {
            chord.root = 0;
        }

        if ((chord.bass > 11) || (chord.bass < 0) ) {
            chord.bass = 0;
        }

        if (sharp) {
            keyNote.name = GPTypes.pitchToMajorNoteName[chord.root];
            bassNote.name = GPTypes.pitchToMajorNoteName[chord.bass];
            keyNote.accidental = GPTypes.pitchToMajorAccidental[chord.root];
            bassNote.accidental = GPTypes.pitchToMajorAccidental[chord.bass];
        } else {
            keyNote.name = GPTypes.pitchToMinorNoteName[chord.root];
            bassNote.name = GPTypes.pitchToMinorNoteName[chord.bass];
            keyNote.accidental = GPTypes.pitchToMinorAccidental[chord.root];
            bassNote.accidental = GPTypes.pitchToMinorAccidental[chord.bass];
        }

        boolean bAdditionnal = chord.add;
        Degree degree = null;

        //Find out the highest altered event.  If the "add" byte is set to 1
        //then the highest altered event is the only one present

        GPTypes.Alteration alteration9 = GPTypes.alterationFromGP5Stream(chord._9);
        GPTypes.Alteration alteration11 = GPTypes.alterationFromGP5Stream(chord._11);
        GPTypes.Alteration alteration13 = GPTypes.alterationFromGP5Stream(chord.dimaug);
        GPTypes.Interval[] intervals = {GPTypes.Interval.Ninth, GPTypes.Interval.Eleventh,
                GPTypes.Interval.Thirteenth};
        GPTypes.Alteration altered[] = {alteration9, alteration11, alteration13};


        //Fifth
        degree = new Degree(GPTypes.Interval.Fifth,
                GPTypes.alterationFromGP5Stream(chord._5));
        addDegree(degree);

        //Higher even
        if (chord.ninthEleventhThirteenth > 0) {
            int maxEven = Math.min(3, chord.ninthEleventhThirteenth);
            if (bAdditionnal) {
                degree = new Degree(intervals[maxEven - 1],
                        altered[maxEven - 1]);
                addDegree(degree);
            } else {
                for (int i = maxEven - 1; i >= 0; i--) {
                    degree = new Degree(intervals[i], altered[i]);
                    addDegree(degree);
                }
            }
        }

        //Deduced chord type
        setType(type);

        //Autogenerated degrees for this type
        buildDegrees();

        //Omitted degrees
        setOmitted(!chord.om1, GPTypes.Interval.Unison);
        setOmitted(!chord.om3, GPTypes.Interval.Third);
        setOmitted(!chord.om5, GPTypes.Interval.Fifth);
        setOmitted(!chord.om7, GPTypes.Interval.Seventh);
        setOmitted(!chord.om9, GPTypes.Interval.Ninth);
        setOmitted(!chord.om11, GPTypes.Interval.Eleventh);
        setOmitted(!chord.om13, GPTypes.Interval.Thirteenth);

        //Barres
        int nbBar = boundedBarCount(chord.nbBar, chord.barf, chord.barci, chord.barcf);

        for (int i = 0; i < nbBar; i++) {
            barsFret[i] = chord.barf[i];
            barsStart[i] = Math.min(chord.barcf[i], chord.barci[i]);
            barsEnd[i] = Math.max(chord.barcf[i], chord.barci[i]);
        }

        //Finger diagram, omitted notes and fingering
        if (useDragram) {
            for (int i = 0; i < fretCount; i++) {
                int iString = stringCount - i - 1;
                int fret = chord.frets[i];
                if (fret > baseFret) {
                    fret -= baseFret;
                }
                Map<String, String> map = new HashMap<>(2);
                map.put("string", String.valueOf(iString));
                map.put("fret", String.valueOf(fret));
                frets.add(map);
            }
        }

        fixBarsIndexesForGP5Chord(nbBar);
        sortDegrees();
    }

    /**
     * Clamps the record's count to the range from 0 to the shortest of the six arrays. Example for
     * a GP3 record: nbBar 4 gives 2, and nbBar -1 gives 0.
     */
    private int boundedBarCount(int nbBar, int[] barf, int[] barci, int[] barcf) {
        int limit = Math.min(barsFret.length, Math.min(barsStart.length, barsEnd.length));
        limit = Math.min(limit, Math.min(barf.length, Math.min(barci.length, barcf.length)));
        return Math.max(0, Math.min(nbBar, limit));
    }

    /**
     * The pitch is the string's tuning plus fret plus capo. Fretted notes also add baseFret,
     * because diagram frets are stored relative to it. A null track yields 0. Example: tuning 40,
     * fret 3, capo 0, baseFret 2, no partial capo and transposition 0 gives 40 + 3 + 2 - 12 = 33.
     */
    public int pitchOfNoteWithStringAndFretOnTrack(int string, int fret,
                                                   Track track) {
        int notePitch;

        if (track == null) {
            return 0;
        }

        notePitch = (Integer) track.getTuning().get(string) + fret +
                track.getCapo();

        if (fret > 0) {
            notePitch += baseFret;
        }

        // Shift binds tighter than &, so this tests the string's bit in the mask. Under a partial
        // capo, an open string rises by the capo amount. A fret below the capo rises by the
        // difference, for example capo 2 and fret 1 gives +1. Frets at or above the capo are
        // unchanged.
        if ((1 << string & track.getPartialCapoMask()) != 0) { //capo partiel detecte
            if (fret == 0) {
                //played with open string (normally this is not necessary in the chord)
                notePitch += track.getPartialCapo();
            } else if (fret < track.getPartialCapo()) {
                //if fret > track.getPartialCapo(), the capo has no effect
                notePitch += track.getPartialCapo() - fret;
            }
        }

        // The octave drop applies only when the track's transposition pitch is exactly 0.
        if (track.getTranspositionPitch() == 0) {
            notePitch -= 12;
        }

        return notePitch;
    }


    /**
     * The first degree for an interval wins. A later degree with the same interval is dropped,
     * even if its alteration differs.
     */
    public void addDegree(Degree degree) {
        if (degrees == null) {
            return;
        }
        if (!hasDegree(degree)) {
            degrees.add(degree);
        }
    }

    /**
     * Creates the degree with the given omitted flag only when the interval is absent. An existing
     * degree keeps its alteration and omitted state.
     */
    public void addDegree(GPTypes.Interval interval, GPTypes.Alteration alteration, boolean omitted) {
        if (degrees == null) {
            return;
        }
        if (!hasDegree(interval)) {
            Degree degree = new Degree(interval, alteration);
            degree.setOmitted(omitted);
            degrees.add(degree);
        }
    }

    /**
     * Matches on interval alone and ignores alteration and the omitted flag.
     */
    public boolean hasDegree(Degree degree) {
        if (degrees == null) {
            return false;
        }
        for (Degree d : degrees) {
            if (d.getInterval() == degree.getInterval()) {   //compare seulement les intervals
                return true;
            }
        }
        return false;
    }

    public boolean hasDegree(GPTypes.Interval interval) {
        if (degrees == null) {
            return false;
        }
        for (Degree d : degrees) {
            if (d.getInterval() == interval) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the first degree with this interval, which is the only one because intervals are
     * unique. Does nothing when the interval is absent.
     */
    public void setOmitted(boolean omitted, GPTypes.Interval interval) {
        if (degrees == null) {
            return;
        }
        for (Degree d : degrees) {
            if (d.getInterval() == interval) {
                d.setOmitted(omitted);
                break;
            }
        }
    }


    /**
     * The tone from degreeToTone is reduced modulo 12 to index the sharp or flat name table chosen
     * by sharp. Example: tone 14 uses index 2.
     */
    public String noteNameWithDegree(Degree degree) {
        //todo trouver une methode plus naturel pour recuperer le nom de la note
        //cette methode sort le nom en anglais alors que le nom peut etre fr

        String[] listOfNotes;

        int pitch = GPTypes.degreeToTone(degree, keyNote);
        if (sharp) {
            listOfNotes = GPTypes.sharpNoteNames;
        } else {
            listOfNotes = GPTypes.flatNoteNames;
        }
        return listOfNotes[pitch % 12];
    }

    public int degreeCount() {
        return degrees.size();
    }


    public PitchClass getKeyNote() {
        return keyNote;
    }

    /**
     * Unlike the builders, this derives sharp from the accidental: false only for Flat or
     * DoubleFlat. It also ensures a unison degree exists.
     */
    public void setKeyNote(PitchClass keyNote) {
        this.keyNote = keyNote;
        sharp = !((keyNote.getAccidental() == GPTypes.NoteAccidental.Flat) || (keyNote.getAccidental() == GPTypes.NoteAccidental.DoubleFlat));
        addDegree(new Degree(GPTypes.Interval.Unison));
    }

    public PitchClass getBassNote() {
        return bassNote;
    }

    public List<Degree> getDegrees() {
        return degrees;
    }


    /**
     * Uses Degree's compareTo. The builders call this last, after all degrees have been added.
     */
    public void sortDegrees() {
        if (degrees == null) {
            return;
        }
        Collections.sort(degrees);
    }

    /**
     * The argument only selects which family to check; it is never assigned itself. Checks run in
     * the order ninth, eleventh, thirteenth, so the highest one present wins. Example: Type_m with
     * a ninth and an eleventh becomes Type_m11. Without a matching degree, or for an unlisted
     * type, this.type keeps its current value.
     */
    public void setType(GPTypes.ChordType type) {
        if (type == GPTypes.ChordType.Type_M) {
            if (hasDegree(GPTypes.Interval.Ninth))
                this.type = GPTypes.ChordType.Type_9;
            if (hasDegree(GPTypes.Interval.Eleventh))
                this.type = GPTypes.ChordType.Type_11;
            if (hasDegree(GPTypes.Interval.Thirteenth))
                this.type = GPTypes.ChordType.Type_13;
        } else if (type == GPTypes.ChordType.Type_m) {
            if (hasDegree(GPTypes.Interval.Ninth))
                this.type = GPTypes.ChordType.Type_m9;
            if (hasDegree(GPTypes.Interval.Eleventh))
                this.type = GPTypes.ChordType.Type_m11;
            if (hasDegree(GPTypes.Interval.Thirteenth))
                this.type = GPTypes.ChordType.Type_m13;
        } else if (type == GPTypes.ChordType.Type_7M) {
            if (hasDegree(GPTypes.Interval.Ninth))
                this.type = GPTypes.ChordType.Type_7M9;
            if (hasDegree(GPTypes.Interval.Eleventh))
                this.type = GPTypes.ChordType.Type_7M11;
            if (hasDegree(GPTypes.Interval.Thirteenth))
                this.type = GPTypes.ChordType.Type_7M13;
        } else if (type == GPTypes.ChordType.Type_m7M) {
            if (hasDegree(GPTypes.Interval.Ninth))
                this.type = GPTypes.ChordType.Type_m7M9;
            if (hasDegree(GPTypes.Interval.Eleventh))
                this.type = GPTypes.ChordType.Type_m7M11;
            if (hasDegree(GPTypes.Interval.Thirteenth))
                this.type = GPTypes.ChordType.Type_m7M13;
        } else if (type == GPTypes.ChordType.Type_dim) {
            if (hasDegree(GPTypes.Interval.Seventh))
                this.type = GPTypes.ChordType.Type_dim7;
        } else if (type == GPTypes.ChordType.Type_sus2) {
            if (hasDegree(GPTypes.Interval.Seventh))
                this.type = GPTypes.ChordType.Type_7sus2;
        } else if (type == GPTypes.ChordType.Type_sus4) {
            if (hasDegree(GPTypes.Interval.Seventh))
                this.type = GPTypes.ChordType.Type_7sus4;
        }
    }

    /**
     * Adds the unison, plus the third, second or fourth, and any sixth or seventh implied by the
     * current type. It never adds fifths or extensions. Because existing intervals are skipped,
     * degrees read earlier keep their alterations. Type_aug adds only the third here.
     */
    public void buildDegrees() {
        addDegree(new Degree(GPTypes.Interval.Unison)); // 1
        switch (type) {
            case Type_M:
                addDegree(new Degree(GPTypes.Interval.Third)); // 3
                break;
            case Type_7:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_7M:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_6:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Sixth)); //6
                break;
            case Type_m:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                break;
            case Type_m7:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_m7M:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_m6:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Sixth)); //6
                break;
            case Type_sus2:
                addDegree(new Degree(GPTypes.Interval.Second)); //2
                break;
            case Type_sus4:
                addDegree(new Degree(GPTypes.Interval.Fourth)); //4
                break;
            case Type_7sus2:
                addDegree(new Degree(GPTypes.Interval.Second)); //2
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_7sus4:
                addDegree(new Degree(GPTypes.Interval.Fourth)); //4
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_7Msus2:
                addDegree(new Degree(GPTypes.Interval.Second)); //2
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_7Msus4:
                addDegree(new Degree(GPTypes.Interval.Fourth)); //4
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_dim:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                break;
            case Type_dim7:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Diminished)); //bb7
                break;
            case Type_aug:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                break;
            case Type_9:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_7M9:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_m9:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_m7M9:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_11:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_7M11:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_m11:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_m7M11:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_13:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_7M13:
                addDegree(new Degree(GPTypes.Interval.Third)); //3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            case Type_m13:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh, GPTypes.Alteration.Minor)); //b7
                break;
            case Type_m7M13:
                addDegree(new Degree(GPTypes.Interval.Third, GPTypes.Alteration.Minor)); //b3
                addDegree(new Degree(GPTypes.Interval.Seventh)); //7
                break;
            default:
                break;
        }
    }



    /**
     * Appends one "name, value" line per declared field, including the static constant. Each value
     * is printed through its toString, so the int arrays show as identity strings rather than
     * contents.
     */
    public void description(StringBuilder stringBuilder) throws IllegalAccessException {
        Field[] fields = this.getClass().getDeclaredFields();
        for(Field classMember : fields) {
            stringBuilder.append(classMember.getName());
            stringBuilder.append(", ");
            stringBuilder.append(classMember.get(this));
            stringBuilder.append("\n");
        }
    }





    /**
     * A note name paired with an accidental. Chord's builders write its private fields directly.
     */
    public static class PitchClass {
        private GPTypes.NoteName name;
        private GPTypes.NoteAccidental accidental;

        public PitchClass() {
        }

        public GPTypes.NoteName getName() {
            return name;
        }

        public GPTypes.NoteAccidental getAccidental() {
            return accidental;
        }

        public void setName(GPTypes.NoteName name) {
            this.name = name;
        }

        public void setAccidental(GPTypes.NoteAccidental accidental) {
            this.accidental = accidental;
        }
    }





    /**
     * Flat record consumed by buildGP3Chord, with six diagram frets and two barre slots.
     * buildGP3Chord may reset root and bass to 0 in place.
     */
    public static final class GP3Chord {
        public String name;
        public int blank1;
        public int blank2;
        public int blank3;
        public int blank4;
        public int baseFret;
        public int frets[] = new int[6];
        public int nbBar;
        /**
         * barf, barci and barcf are parallel per barre: the fret and the two string bounds, in
         * either order.
         */
        public int barf[] = new int[2];
        public int barci[] = new int[2];
        public int barcf[] = new int[2];
        public int blank5;
        public int blank6;
        public int type;
        public int root;
        public int bass;
        public boolean add;
        public int dimaug;
        public int _9;
        public int _11;
        public int _5;
        /**
         * 1 means the ninth, 2 the eleventh and 3 the thirteenth. Larger values are clamped to 3,
         * and 0 or less adds no extension.
         */
        public int ninthEleventhThirteenth;
        /**
         * The om flags are read inverted: false marks the matching degree omitted.
         */
        public boolean om1;
        public boolean om3;
        public boolean om5;
        public boolean om7;
        public boolean om9;
        public boolean om11;
        public boolean sharp;
        public boolean om13;
    }

    /**
     * Flat record consumed by buildGP4Chord. It has seven diagram frets, five barre slots and
     * per-string fingering codes.
     */
    public static final class GP4Chord {
        public String name;
        public int blank1;
        public int blank2;
        public int blank3;
        public int blank4;
        public int baseFret;
        public int frets[] = new int[7];
        public int nbBar;
        public int barf[] = new int[5];
        public int barci[] = new int[5];
        public int barcf[] = new int[5];
        public int blank5;
        public int blank6;
        public int type;
        public int root;
        public int bass;
        public boolean add;
        public int dimaug;
        public int _9;
        public int _11;
        public int _5;
        public int ninthEleventhThirteenth;
        public boolean om1;
        public boolean om3;
        public boolean om5;
        public boolean om7;
        public boolean om9;
        public boolean om11;
        public boolean sharp;
        public boolean om13;
        public boolean showDiagFingering;
        /**
         * Each code is converted with fingeringFromGP5Stream and read for indexes 0 to stringCount
         * - 1.
         */
        public int fingering[] = new int[7];
    }


}
