/*
 * Draws one bar of a five-line standard-notation staff, or a one-line slash staff, on an Android
 * Canvas for up to four voices. It draws the clef, key and time signature, noteheads with ledger
 * lines and accidentals, stems, flags, beams, dots, articulations, tuplets, ties, slides,
 * hammer-on/pull-off slurs and tremolo strokes. Layout comes before drawing: setBar and
 * setSlashMode first ask BeatBeamer for per-voice beaming groups, then computeBarStemsInfos turns
 * notes and groups into one BeatStemInfo per beat holding its x, notehead range, stem direction
 * and stem extent. computeIdealHeight reads those records to size the bar and calls
 * setFirstLineOffset, which shifts every stored y; setFrame refreshes only the x values, while
 * setZoom also rebuilds the records. drawRect and its helpers read the records, reaching into
 * neighbouring StdBar renderers for beats of other bars, and per-beat note lists are cached in
 * fakeBeats, which must be cleared whenever the bar or slash mode changes.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps layout state per voice (beaming list and stem record row), indexed by voice 0 to 3 and
 * beat index. The base BarRenderer supplies interSpace, firstLineOffset, zoom, paint and the glyph
 * measuring and drawing helpers used throughout.
 */
public class StdBar extends BarRenderer {

    /**
     * Layout record for one beat of one voice. It is written by computeBarStemsInfos, shifted
     * vertically by setFirstLineOffset and read by every drawing helper. Y grows downward, so minY
     * is the centre of the topmost notehead and maxY the centre of the lowest.
     * effectiveMinYWithStem and effectiveMaxYWithStem cover the noteheads plus the stem, or the
     * whole staff for rests.
     */
    private class BeatStemInfo {
        public Beat beat;
        /**
         * x is the horizontal anchor of the noteheads: floored to whole pixels for notes, moved
         * half a pixel right for rests.
         */
        public float x, minY, maxY;
        public boolean stemDown;
        /**
         * Rhythm taken from the beaming pass; it is only assigned to beats inside a beamed group,
         * and only read for those.
         */
        public Beat.RhythmValue drawnRhythm;
        /**
         * True when two notes of the chord sit on adjacent staff positions, which pushes one
         * notehead to the other side of the stem.
         */
        public boolean twoSided;
        /**
         * Note with the largest staff position, which is the lowest on the page; highestNote has
         * the smallest position. Both stay null for rests.
         */
        public Note lowestNote;
        public Note highestNote;
        /**
         * Glyph and stem scale: 1 for normal notes, GRACE_FACTOR for grace notes and 0 for rests.
         */
        public float factor;
        /**
         * Horizontal shift applied to the stem when it points down: the notehead width for
         * two-sided chords, otherwise 0.
         */
        public float xOffsetWhenStemDown;
        public float effectiveMinYWithStem;
        public float effectiveMaxYWithStem;
    }

    /**
     * Cache entry pairing a beat with the note list that notesOfBeats built for it, so the list is
     * built once per bar and slash mode.
     */
    private class FakeBeat {
        Beat beat = null;
        List<Note> notes = null;

        public FakeBeat() {
        }
    }

    /**
     * Scale applied to the natural, flat and sharp glyphs of the key signature, both when
     * measuring them in computeAccidentalCountWidth and when drawing them.
     */
    static final float accidentalFontRatio = 1.5f;
    /**
     * Vertical placement of the n-th key-signature flat or sharp as a fraction of the staff
     * height, added to firstLineOffset in drawSignatureWithContext. Naturals that cancel the
     * previous key reuse the table of that key.
     */
    static final float[] flatsRatio = {  0.56f, 0.24f, 0.66f, 0.33f, 0.75f, 0.44f, 0.85f };
    static final float[] sharpsRatio = { 0.04f, 0.36f, -0.04f, 0.24f, 0.56f, 0.15f, 0.46f };
    /**
     * Accidental masks by key and pitch class. accidentalMaskForPitch picks row sharpCount of
     * sharps or row |sharpCount| - 1 of flats, then column pitch % 12. drawRect reads the value
     * as: 0 no sign needed, 1 a sharp or flat needed, 2 a natural needed, 3 a sharp or flat only
     * after a natural or double sign on that line.
     */
    static final int[][] flats = { { 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 3, 2 }, { 0, 1, 0, 3, 2, 0, 1, 0, 1, 0, 3, 2 },{ 0, 1, 0, 3, 2, 0, 1, 0, 3, 2, 3, 2 }, { 0, 3, 2, 3, 2, 0, 1, 0, 3, 2, 3, 2 },{ 0, 3, 2, 3, 2, 0, 3, 2, 3, 2, 3, 2 }, { 2, 3, 2, 3, 2, 0, 3, 2, 3, 2, 3, 2 },{ 2, 3, 2, 3, 2, 2, 3, 2, 3, 2, 3, 2 } };
    /**
     * Eight rows, because a key can carry zero to seven sharps, while the flats table starts at
     * one flat in row 0.
     */
    static final int[][] sharps = { { 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0 }, { 0, 1, 0, 1, 0, 2, 3, 0, 1, 0, 1, 0 },{ 2, 3, 0, 1, 0, 2, 3, 0, 1, 0, 1, 0 }, { 2, 3, 0, 1, 0, 2, 3, 2, 3, 0, 1, 0 },{ 2, 3, 2, 3, 0, 2, 3, 2, 3, 0, 1, 0 }, { 2, 3, 2, 3, 0, 2, 3, 2, 3, 2, 3, 0 },{ 2, 3, 2, 3, 2, 2, 3, 2, 3, 2, 3, 0 }, { 2, 3, 2, 3, 2, 2, 3, 2, 3, 2, 3, 2 } };
    /**
     * Diatonic steps from the start of the octave for each pitch class, subtracted from the clef
     * base in computeInterLineOfPitch. In flat keys a class between two steps shares the position
     * of the step above it (flatSpaces[1] is 1), while sharpSpaces puts it on the step below
     * (sharpSpaces[1] is 0).
     */
    static final int[] flatSpaces = {   0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6 };
    /**
     * Used whenever sharpCount is 0 or positive, so a key with no signs spells like a sharp key.
     */
    static final int[] sharpSpaces = {  0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6 };

    /**
     * Capacity of each voice's stem-record row; layout and drawing skip beats whose index reaches
     * this value.
     */
    public static int MAXIMUM_BEATS = 128;
    /**
     * Number of staff positions the per-chord scratch arrays can hold; interlineToIndex puts
     * position 0 at slot 50.
     */
    private static int MAXIMUM_LINE_COUNT = 100;
    /**
     * The length and spacing constants below are in interSpace units and are multiplied by
     * interSpace and by the beat factor where used. For example, a beamed stem of 4.0 at
     * interSpace 10 is 40 px before room for the beams is added.
     */
    private static float DEFAULT_BEAMED_STEM_LENGTH = 4.0f;
    private static float DEFAULT_STEM_LENGTH = 3.5f;
    /**
     * Thickness of one beam; BEAMING_SPACING is the step between stacked beams.
     */
    private static float BEAMING_WIDTH = 0.6f;
    private static float BEAMING_SPACING = 0.9f;
    /**
     * Length of a partial (stub) beam that points toward only one neighbour.
     */
    private static float BEAMING_SMALL_SIZE = 1.2f;
    /**
     * Minimum gap between the outermost notehead and the beam line, before extra room is added for
     * each beam beyond the first.
     */
    private static float MINIMAL_STEM_LENGTH_FOR_NOTE = 2.0f;
    private static float MINIMAL_STEM_LENGTH_FOR_REST = 2.5f;
    /**
     * Extra stem length per flag for unbeamed stems.
     */
    private static float FLAGS_SIZE = 0.5f;
    private static float GRACE_FACTOR = 0.65f;

    // attributes
    boolean slashMode;
    /**
     * Key signature of this bar, taken from its master bar: positive counts sharps, negative
     * counts flats, 0 means none. It selects the mask table, the staff-spacing table and which
     * sign is drawn for implied accidentals.
     */
    int sharpCount;

    /**
     * Guard that makes computeIdealHeight return early while the stem records are stale. setBar
     * and setZoom clear it before calling into the base class and set it again once the records
     * are rebuilt.
     */
    boolean canComputeIdealHeight;

    /**
     * Cache of note lists per beat, filled lazily by notesOfBeats and cleared when the bar or
     * slash mode changes.
     */
    List<FakeBeat> fakeBeats;

    /**
     * Beaming groups per voice from BeatBeamer, one attribute per beat in beat order.
     * computeBarBeaming must fill it before computeBarStemsInfos or drawRect index into it.
     */
    BeatBeamingAttribList[] beamingOfVoice = new BeatBeamingAttribList[ 4 ];
    /**
     * Stem records per voice and beat index. Slots are created lazily by computeBarStemsInfos and
     * setFirstLineOffset and are reused across layouts.
     */
    BeatStemInfo[][] stemsInfosOfVoice = new BeatStemInfo[ 4 ][ MAXIMUM_BEATS ];

    /**
     * Maps a staff position, which is negative above the staff, to an array slot; for example
     * position -3 goes to slot 47. Callers also read the slots one above and one below, so
     * positions must stay within -49 to 48.
     */
    private int interlineToIndex( int interline ) {
        return interline + MAXIMUM_LINE_COUNT / 2;
    }

    /**
     * Type 0 selects the first-level groups and any other type the second-level groups, which the
     * beaming passes use for grace notes.
     */
    private boolean beatFirst( BeatBeamingAttrib attrib, int beamType ) {
        return ( beamType != 0 ? attrib.isBeginOfSecondLevelBeamingGroup() : attrib.isBeginOfFirstLevelBeamingGroup() );
    }

    /**
     * Same selection as beatFirst, applied to the end of a group.
     */
    private boolean beatLast( BeatBeamingAttrib attrib, int beamType ) {
        return ( beamType != 0 ? attrib.isEndOfSecondLevelBeamingGroup() : attrib.isEndOfFirstLevelBeamingGroup() );
    }

    //
    // public getters
    //
    @Override
    public float getLastLineOffset() {
        // The five staff lines span four spaces below the first line.
        return firstLineOffset + interSpace * (float)4.0f;
    }

    /**
     * Starts in five-line mode with an empty note cache; beaming and stem records are built later,
     * by setBar or setSlashMode.
     */
    public StdBar( Context context, float ratioPosition ) {
        super( context, ratioPosition );

        slashMode = false;

        fakeBeats = new ArrayList<FakeBeat>();
    }

    public int getSharpCount() {
        return sharpCount;
    }

    //
    // public setters
    //
    public void setSlashMode( boolean v ) {
        // Slash mode sets the offsets for textual and bar signs and changes which notes
        // notesOfBeats returns. The cache is therefore dropped, and beaming and stems are rebuilt
        // in that order, because the stem pass reads the beaming lists.
        slashMode = v;
        textualSignsYOffset = v ? -2.5f : 0.f;
        barSignsOffset = v ? 2.f : 0.f;

        fakeBeats.clear();
        computeBarBeaming();
        computeBarStemsInfos();
    }

    @Override
    public void setZoom( float zoom ) {
        // The height guard is closed first, so computeIdealHeight returns early during the base
        // zoom change. Once a bar exists, x positions and stem records are refreshed and the guard
        // reopens; the final computeIdealHeight call returns early when no bar is set.
        canComputeIdealHeight = false;
        super.setZoom( zoom );

        if (bar != null) {
            updateBeatXCoordinates();
            computeBarStemsInfos();
            canComputeIdealHeight = true;
        }
        computeIdealHeight();
    }

    //
    // drawing
    //
    @Override
    protected void drawStringsWithContextAndStringCount( int stringCount, Canvas context ) {

        // Each staff line spans the whole bar width, one interSpace below the previous one, offset
        // half a pixel like the ledger lines in drawRect.
        paint.setColor( STAFFLINE_COLOR );
        paint.setStrokeWidth( Stylesheet.staffLineThickness() );

        float lineOffset = firstLineOffset + 0.5f;
        for (int i = 0; i < stringCount; i++) {
            float yFirstLine = lineOffset + interSpace * (float)i;
            context.drawLine( 0, yFirstLine, getBounds().width(), yFirstLine, paint );
        }
        paint.setStrokeWidth( Stylesheet.staffLineThickness() );
    }

    /**
     * Draws the staff, signature and cursor, then each voice in stages: rests and noteheads with
     * ledger lines, accidentals and articulations, then dots, then stems and beams per group, then
     * the voice-wide decorations. Nothing is drawn until a bar is set, because every step reads
     * its voices and the stem records.
     */
    @Override
    public void drawRect( Canvas context ) {
        if (bar == null)
            return;

        // Glyph scale relative to interSpace, slightly above 1; for example interSpace 10 gives
        // (10 + 2) / 10 = 1.2, and noteheads and beam-related widths are measured with it.
        float printzoom = (interSpace + 2.f) / interSpace;

        // first draw bar with appropriate lines
        RectF barFrame = getBounds();
        FontManager.sharedFontManager().setColor( NOTE_COLOR );
        // The slash staff has one line. firstLineOffset is moved down two spaces for the call, so
        // that line lands where the middle line of the five-line staff would be, and is then
        // restored because every later y uses the unshifted value.
        if (slashMode) {
            firstLineOffset += interSpace * 2.0f;
            drawBarWithContextAndStringCount( barFrame, context, 1 );
            firstLineOffset -= interSpace * 2.0f;
        } else {
            drawBarWithContextAndStringCount( barFrame, context, 5 );
        }
        // Clef, key and time signature come first, then the playback cursor, so the notes paint
        // over both.
        drawSignatureWithContext( context );

        drawCursor( context );

        // paint is shared with the base drawing, so it is reset before voice drawing sets its own
        // color and style.
        paint.reset();

        paint.setAntiAlias( true );
        paint.setStyle( Paint.Style.FILL_AND_STROKE );
        int notesColor = NOTE_COLOR;

        // draw each voice
        for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
            // Voices are drawn one after another; each uses the stem record row and the beaming
            // list with the same index, both built during layout.
            Voice voice = bar.getVoiceAtIndex( voiceIndex );
            if (voice == null)
                continue;

            int beatCount = voice.beatCount();
            if (beatCount == 0)
                continue;

            BeatStemInfo stemsInfos[] = stemsInfosOfVoice[ voiceIndex ];

            // accidental already shown on each staff line
            int[] accidentalOfLine = new int[ MAXIMUM_LINE_COUNT ];

            // accidentalOfLine starts at 0 for every voice, so within one voice an accidental
            // already shown on a staff position suppresses a repeat until a different one is
            // needed.
            for (Beat beat : voice.getBeats()) {
                int beatIndex = beat.getIndex();
                // Beats beyond the stem record capacity end the voice, since they have no layout
                // data.
                if (beatIndex >= MAXIMUM_BEATS)
                    break;
                float xPos = stemsInfos[ beatIndex ].x;

                int gpNotesColor;
                // A beat is highlighted when the highlighted beat belongs to this bar and sounds
                // at the same time, so every voice's beat at that moment gets the playing color.
                if (highlightedBeat != null && highlightedBeat.getParentVoice().getParentBar() == bar && beat.getSoundingTime() == highlightedBeat.getSoundingTime())
                    gpNotesColor = getResources().getColor( R.color.playingNoteheadBackground );
                else
                    gpNotesColor = notesColor;

                // Horizontal dot distance from the beat x in interSpace units; it is widened below
                // for two-sided chords.
                float dotOffset = 1.1f;
                if (beat.isRest()) {
                    FontManager.sharedFontManager().setColor( gpNotesColor );

                    // Each rest glyph has its own vertical anchor: whole and half rests two spaces
                    // below the top line, quarter to sixteenth rests one space below it, shorter
                    // rests on the top line. Other values draw nothing.
                    switch( beat.getRhythm() ) {
                        case NOTEVALUE_WHOLE:
                            drawFontElementAtPoint( context, FontElement.WHOLE_REST, new PointF( xPos, firstLineOffset + interSpace * 2.0f ) ); // empiric offset
                            break;
                        case NOTEVALUE_HALF:
                            drawFontElementAtPoint( context, FontElement.HALF_REST, new PointF( xPos, firstLineOffset + interSpace * 2.0f ) ); // empiric offset
                            break;
                        case NOTEVALUE_QUARTER:
                            drawFontElementAtPoint( context, FontElement.QUARTER_REST, new PointF( xPos, firstLineOffset + interSpace * 1.0f ) );
                            break;
                        case NOTEVALUE_EIGHTH:
                            drawFontElementAtPoint( context, FontElement.EIGHTH_REST, new PointF( xPos, firstLineOffset + interSpace * 1.0f ) );
                            break;
                        case NOTEVALUE_SIXTEENTH:
                            drawFontElementAtPoint( context, FontElement.FONTELEMENT_16THREST, new PointF( xPos, firstLineOffset + interSpace * 1.0f ) );
                            break;
                        case NOTEVALUE_THIRTY_SECOND:
                            drawFontElementAtPoint( context, FontElement.FONTELEMENT_32THREST, new PointF( xPos, firstLineOffset + interSpace * 0.0f ) );
                            break;
                        case NOTEVALUE_SIXTY_FOURTH:
                            drawFontElementAtPoint( context, FontElement.FONTELEMENT_64THREST, new PointF( xPos, firstLineOffset + interSpace * 0.0f ) );
                            break;
                        default:
                            break;
                    }
                    FontManager.sharedFontManager().setColor( notesColor );
                } else {
                    // get the longest beat for this Y position
                    FontElement headElement = FontElement.QUARTER;
                    // The head type here is only used to measure the mirror offsets; the glyph
                    // actually drawn for each note comes from noteHead.
                    if (slashMode) {
                        headElement = FontElement.SLASHHEAD;
                        // value() grows as notes get shorter, so a value at or below the half's
                        // means a half or longer.
                        if (beat.getRhythm().value() <= Beat.RhythmValue.NOTEVALUE_HALF.value()) {
                            headElement = FontElement.SLASH_WHOLE_HEAD;
                        }
                    } else {
                        if (beat.getRhythm() == Beat.RhythmValue.NOTEVALUE_HALF) {
                            headElement = FontElement.HALF;
                        }
                        if (beat.getRhythm().value() <= Beat.RhythmValue.NOTEVALUE_WHOLE.value()) {
                            headElement = FontElement.WHOLE;
                        }
                    }

                    // Per-chord scratch arrays, indexed through interlineToIndex: the note at each
                    // staff position and the horizontal shift of its head.
                    Note fllNotes[] = new Note[MAXIMUM_LINE_COUNT];
                    float fllOffsets[] = new float[MAXIMUM_LINE_COUNT];
                    List<Note> gpNotes = notesOfBeats( beat );
                    boolean twoSided = false;

                    // pass 1: find notes which are present above and below
                    for (Note note : gpNotes) {
                        // A chord is two-sided when any two of its notes sit on adjacent
                        // positions. The later note of such a pair finds the earlier one, so the
                        // order of the notes does not matter.
                        int noteIndex = computeInterLineOfNote( note );
                        fllNotes[ interlineToIndex( noteIndex ) ] = note;
                        if (fllNotes[ interlineToIndex( noteIndex ) - 1 ] != null || fllNotes[ interlineToIndex( noteIndex ) + 1 ] != null)
                            twoSided = true;
                    }

                    // pass 2: mirror note head of neighbouring notes
                    if (twoSided) {
                        // Grace notes measure the head anchors at the smaller grace scale.
                        float f1 = beat.isGraceNote() ? GRACE_FACTOR * printzoom : printzoom;
                        float xOffsetNormal = rightAnchorOfFontElementWithRatio( headElement, f1 ).x;
                        float xOffsetInverted = -leftAnchorOfFontElementWithRatio( headElement, f1 ).x;

                        // Walks from the bottom slot upward: each slot directly above an occupied
                        // slot gets an offset that alternates with the one below it. Example:
                        // notes at positions 3 and 4 leave position 4 at 0 and give position 3
                        // xOffsetNormal; the empty slot above them gets xOffsetInverted, which no
                        // note reads.
                        for (int noteIdx = MAXIMUM_LINE_COUNT - 2; noteIdx >= 0; noteIdx--) {
                            if (fllNotes[ noteIdx + 1 ] != null) {
                                if (fllNotes[ noteIdx + 1 ] != null && fllOffsets[ noteIdx + 1 ] == xOffsetNormal)
                                    fllOffsets[ noteIdx ] = xOffsetInverted;
                                else
                                    fllOffsets[ noteIdx ] = xOffsetNormal;
                            }
                        }
                    }

                    // draw the ledger lines for the lowest and highest note
                    int gpMax = 8;
                    // The limits start at the staff's own range of 0 to 8, so only positions
                    // outside it produce ledger lines.
                    int gpMin = 0;
                    for (Note note : gpNotes) {
                        int noteIndex = computeInterLineOfNote( note );
                        if (noteIndex < gpMin)
                            gpMin = noteIndex;
                        if (noteIndex > gpMax)
                            gpMax = noteIndex;
                    }
                    // Ledger lines sit on the even positions outside the staff, between the staff
                    // and the extreme note; for example a note at -3 gives a line at -2, and a
                    // note at 12 gives lines at 10 and 12.
                    if (gpMin < 0 || gpMax > 8) {
                        paint.setColor( STAFFLINE_COLOR );
                        for (int pass = gpMin; pass <= gpMax; pass++) {
                            if ((pass < 0 || pass > 8) && (pass & 1) == 0) {
                                // Position p lies p half-spaces below the top line; the 0.5
                                // matches the staff lines' half-pixel offset.
                                float y1 = firstLineOffset + pass * interSpace / (float)2.0f + (float)0.5f;
                                context.drawLine( xPos - interSpace * (float)1.1f, y1, xPos + interSpace * (float)1.1f, y1, paint );
                            }
                        }
                    }

                    paint.setColor( gpNotesColor );
                    FontManager.sharedFontManager().setColor( gpNotesColor );

                    // render the noteheads
                    boolean firstNote = true;
                    for (Note note : gpNotes) {
                        boolean hasAccidental = note.getAccidentalType() != Note.AccidentalType.NO_ACCIDENTAL;
                        int noteIndex = computeInterLineOfNote( note );
                        float noteX = fllOffsets[ interlineToIndex( noteIndex ) ] + xPos;
                        // Example: at interSpace 10, position -2 lies 10 px above the top line and
                        // position 5 lies 25 px below it.
                        float yPos = firstLineOffset + noteIndex * interSpace / 2.0f;
                        if (noteIndex < gpMin)
                            gpMin = noteIndex;
                        if (noteIndex > gpMax)
                            gpMax = noteIndex;

                        // The stem record's minY and maxY are rewritten from the heads as drawn;
                        // headsBBox reads them later for the articulation marks.
                        if (firstNote) {
                            stemsInfos[ beatIndex ].minY = yPos;
                            stemsInfos[ beatIndex ].maxY = yPos;

                            firstNote = false;
                        } else {
                            if (yPos < stemsInfos[ beatIndex ].minY)
                                stemsInfos[ beatIndex ].minY = yPos;

                            if (yPos > stemsInfos[ beatIndex ].maxY)
                                stemsInfos[ beatIndex ].maxY = yPos;
                        }

                        // draw the note head
                        FontElement headFontElement = noteHead( note );
                        if (beat.isGraceNote())
                            headFontElement = slashMode ? FontElement.SLASHHEAD : FontElement.QUARTER;

                        // Head size is the beat factor times printzoom, so grace heads shrink to
                        // GRACE_FACTOR of a normal head.
                        drawFontElementCenteredAtPointWithRatio( context, headFontElement, new PointF( noteX, yPos ), stemsInfos[ beatIndex ].factor * printzoom );

                        if (!slashMode) {
                            // Ghost notes are wrapped in parentheses set about one interSpace to
                            // each side, at 35% of the head scale.
                            if (note.isGhost()) {
                                drawFontElementCenteredAtPointWithRatio( context, FontElement.OPEN_PARENTHESIS_GHOST, new PointF( noteX - interSpace * (float)1.04f, yPos ), stemsInfos[ beatIndex ].factor * printzoom * (float)0.35f );
                                drawFontElementCenteredAtPointWithRatio( context, FontElement.CLOSE_PARENTHESIS_GHOST, new PointF( noteX + interSpace * (float)1.04f, yPos ), stemsInfos[ beatIndex ].factor * printzoom * (float)0.35f );
                            }

                            // accidental codes: 0 none, 1 natural, 2 sharp, 3 flat, 4 double sharp, 5 double flat
                            int previousAccidental = accidentalOfLine[ interlineToIndex( noteIndex ) ];
                            // DEADNOTE serves as the "nothing chosen" value: the drawing step
                            // below skips it.
                            FontElement accidentalElement = FontElement.DEADNOTE;
                            int accidental;
                            // A written accidental shifts the pitch used for placement back by one
                            // or two semitones (see pitchOfNoteIgnoringHarmonic), so mask is the
                            // key's verdict for that staff position rather than for the sounding
                            // pitch.
                            if (hasAccidental) {
                                if (note.getAccidentalType() == Note.AccidentalType.FLAT) {
                                    int mask = accidentalMaskForNote( note );
                                    // A written flat is drawn unless the key already flattens this
                                    // position (mask 2 in a flat key) and nothing else is shown
                                    // there. A preceding natural, sharp or double sign forces it
                                    // again; in the skipped case the code becomes 0.
                                    if (mask != 2 || mask == 2 && sharpCount >= 0 || mask == 2 && previousAccidental == 1 || previousAccidental >= 4 || previousAccidental == 2) {
                                        accidentalElement = FontElement.FLAT;
                                        accidental = 3;
                                    } else {
                                        accidental = 0;
                                    }
                                } else {
                                    accidental = 0;
                                }
                                if (note.getAccidentalType() == Note.AccidentalType.DOUBLE_FLAT) {
                                    accidentalElement = FontElement.DOUBLE_FLAT;
                                    accidental = 5;
                                }
                                // A written sharp follows the same rule against sharp keys; when
                                // it is skipped, accidental keeps the 0 set above.
                                if (note.getAccidentalType() == Note.AccidentalType.SHARP) {
                                    int mask = accidentalMaskForNote( note );
                                    if (mask != 2 || mask == 2 && sharpCount < 0 || mask == 2 && previousAccidental == 1 || previousAccidental >= 4 || previousAccidental == 3) {
                                        accidentalElement = FontElement.SHARP;
                                        accidental = 2;
                                    }
                                }
                                if (note.getAccidentalType() == Note.AccidentalType.DOUBLE_SHARP) {
                                    accidentalElement = FontElement.DOUBLE_SHARP;
                                    accidental = 4;
                                }
                            } else {
                                // Without a written accidental the key mask decides. Mask 0 draws
                                // a natural only to cancel a sharp, flat or double shown earlier
                                // on the line. Mask 1 draws the key's own kind of sign. Mask 3
                                // does so only after a natural or double. Mask 2 asks for a
                                // natural, which is drawn unless one is already shown.
                                int mask = accidentalMaskForNote( note );
                                if (mask == 0) {
                                    if (previousAccidental <= 1) {
                                        accidental = 0;
                                    } else {
                                        accidentalElement = FontElement.NATURAL;
                                        accidental = 1;
                                    }
                                } else if (mask == 1) {
                                    // A key with no signs counts as a sharp key here, as
                                    // everywhere sharpCount >= 0 is tested.
                                    accidental = sharpCount >= 0 ? 2 : 3;
                                    accidentalElement = sharpCount >= 0 ? FontElement.SHARP : FontElement.FLAT;
                                } else if (mask != 2) {
                                    if (mask == 3 && (previousAccidental == 1 || previousAccidental >= 4)) {
                                        accidental = sharpCount >= 0 ? 2 : 3;
                                        accidentalElement = sharpCount >= 0 ? FontElement.SHARP : FontElement.FLAT;
                                    } else {
                                        accidental = 0;
                                    }
                                } else {
                                    accidentalElement = FontElement.NATURAL;
                                    accidental = 1;
                                }
                            }

                            // A sign is drawn only when it differs from what this line already
                            // shows and the note does not end a tie. The code is stored afterwards
                            // even when nothing is drawn, so a tied note still updates the line's
                            // state.
                            if (!note.isTieDestination() && accidental != previousAccidental && accidental != 0) {
                                // Accidentals sit 1.4 interSpaces left of the beat x, pulled
                                // closer for grace notes, at 65% of the head scale.
                                float accidentalX = xPos - interSpace * 1.4f * stemsInfos[ beatIndex ].factor;
                                float accidentalRatio = stemsInfos[ beatIndex ].factor * printzoom * 0.65f;
                                if (accidentalElement != FontElement.DEADNOTE && accidentalElement != FontElement.DOUBLE_FLAT) {
                                    // Flats are moved vertically by their right-anchor y before
                                    // being centred.
                                    if (accidentalElement == FontElement.FLAT)
                                        yPos += rightAnchorOfFontElementWithRatio( accidentalElement, accidentalRatio ).y;
                                    drawFontElementCenteredAtPointWithRatio( context, accidentalElement, new PointF( accidentalX, yPos ), accidentalRatio );
                                }
                                // A double flat is drawn as two glyphs side by side, starting 4 px
                                // further left, with the second one glyph-width to the right.
                                if (accidentalElement == FontElement.DOUBLE_FLAT) {
                                    float flatX = accidentalX - 4.0f;
                                    float flatY = yPos + rightAnchorOfFontElementWithRatio( accidentalElement, accidentalRatio ).y;
                                    drawFontElementCenteredAtPointWithRatio( context, accidentalElement, new PointF( flatX, flatY ), accidentalRatio );
                                    float secondFlatX = flatX + bboxOfFontElement( FontElement.DOUBLE_FLAT ).width();
                                    drawFontElementCenteredAtPointWithRatio( context, accidentalElement, new PointF( secondFlatX, flatY ), accidentalRatio );
                                }
                            }
                            accidentalOfLine[ interlineToIndex( noteIndex ) ] = accidental;
                        }
                    }

                    // render the note effects
                    boolean anyStaccato = false;
                    boolean anyAccent = false;
                    boolean anyHeavyAccent = false;
                    boolean anyTapping = false;
                    // Articulations are decided per chord: if any note has one, it is drawn once
                    // for the beat.
                    for (Note note : gpNotes) {
                        anyStaccato |= ( note.isStaccato() );
                        anyAccent |= ( note.isAccent() );
                        anyHeavyAccent |= ( note.isHeavyAccent() );
                        anyTapping |= ( note.isTapping() );
                    }
                    if (anyStaccato || anyAccent || anyHeavyAccent || anyTapping) {
                        paint.setColor( NOTE_COLOR );
                        RectF elementFrame = headsBBox( beat );
                        float y1;
                        // Marks go on the side away from the stem, above the heads for stem-down
                        // beats and below for stem-up beats. Each further mark moves one
                        // interSpace further out, in the order staccato, accent, heavy accent,
                        // tapping.
                        if (stemsInfos[ beatIndex ].stemDown)
                            y1 = elementFrame.top - interSpace;
                        else
                            y1 = interSpace + (elementFrame.top + elementFrame.height());
                        float yOffset = stemsInfos[ beatIndex ].stemDown ? -interSpace : interSpace;
                        if (anyStaccato) {
                            drawFontElementCenteredAtPointWithRatio( context, FontElement.AUGMENTATION_DOT, new PointF( xPos, y1 ), (float)0.6f );
                            y1 += yOffset;
                        }
                        if (anyAccent) {
                            float yAdjust = interSpace / 3.0f;
                            float yAdjust2 = interSpace / 2.0f;
                            // The accent is an open wedge pointing right, one interSpace wide and
                            // two thirds of one tall.
                            context.drawLine( xPos - yAdjust2, y1 - yAdjust, xPos + yAdjust2, y1, paint );
                            context.drawLine( xPos + yAdjust2, y1, xPos - yAdjust2, y1 + yAdjust, paint );
                            y1 += yOffset;
                        }
                        if (anyHeavyAccent) {
                            float y2 = interSpace / 3.0f;
                            float yAdjust = interSpace / 2.0f;
                            float yBottom = y1 + yAdjust;
                            float yTop = y1 - yAdjust;
                            // The heavy accent is a wedge pointing up, one interSpace tall and two
                            // thirds of one wide.
                            context.drawLine( xPos - y2, yBottom, xPos, yTop, paint );
                            context.drawLine( xPos, yTop, xPos + y2, yBottom, paint );
                            y1 += yOffset;
                        }
                        if (anyTapping) {
                            float y2 = interSpace / 2.0f;
                            // Tapping is a plus sign one interSpace across.
                            context.drawLine( xPos, y1 + y2, xPos, y1 - y2, paint );
                            context.drawLine( xPos - y2, y1, xPos + y2, y1, paint );
                        }
                    }
                }

                FontManager.sharedFontManager().setColor( notesColor );

                // Grace notes never get dots. Rests put theirs at a fixed height 1.5 spaces below
                // the top line, with a second dot half an interSpace further right, scaled by
                // printzoom.
                if (!beat.isGraceNote() && beat.getDots() != 0) {
                    if (beat.isRest()) {
                        drawFontElementCenteredAtPointWithRatio( context, FontElement.AUGMENTATION_DOT, new PointF( xPos + interSpace * (float)1.5f * printzoom, firstLineOffset + interSpace * (float)3 / (float)2.0f ), (float)0.6f );
                        if (beat.getDots() > 1)
                            drawFontElementCenteredAtPointWithRatio( context, FontElement.AUGMENTATION_DOT, new PointF( xPos + interSpace * (float)2.0f * printzoom, firstLineOffset + (float)3 * interSpace / (float)2.0f ), (float)0.6f );
                    } else {
                        // draw the dots
                        if (beatStemInfo( beat ).twoSided)
                            dotOffset = 1.9f;
                        for (Note note : notesOfBeats( beat )) {
                            int noteIndex = computeInterLineOfNote( note );
                            if ((noteIndex & 1) == 0) // disambiguate if the note is on a line or between two lines
                                noteIndex--;
                            // Example: a head on position 2, which is a line, gets its dot at
                            // position 1, the space above it; heads in spaces keep their own
                            // position.
                            float yPos = firstLineOffset + noteIndex * interSpace / (float)2.0f;
                            drawFontElementCenteredAtPointWithRatio( context, FontElement.AUGMENTATION_DOT, new PointF( xPos + interSpace * dotOffset * printzoom, yPos ), (float)0.6f );
                            if (beat.getDots() > 1)
                                drawFontElementCenteredAtPointWithRatio( context, FontElement.AUGMENTATION_DOT, new PointF( xPos + interSpace * (dotOffset + (float) 0.5f) * printzoom, yPos ), (float)0.6f );
                        }
                    }
                }
            }

            FontManager.sharedFontManager().setColor( notesColor );

            List<BeatBeamingAttrib> beamings = beamingOfVoice[ voiceIndex ];

            // Two beaming passes: type 0 for normal beats and type 1 for grace notes, each
            // skipping the other kind so the two never share a beam.
            for (int beamType = 0; beamType < 2; beamType++) {

                for (int intBeatIndex = 0; intBeatIndex < beatCount; intBeatIndex++) {
                    BeatBeamingAttrib attrib = beamings.get( intBeatIndex );

                    if (beamType != 0 && !attrib.getBeat().isGraceNote())
                        continue;

                    if (beamType == 0 && attrib.getBeat().isGraceNote())
                        continue;

                    // At the first beat of a group the whole group is drawn at once, and the loop
                    // then jumps past it at the end of this block.
                    if (beatFirst( attrib, beamType )) {
                        // find last beat of this beaming
                        int voiceStart = intBeatIndex;
                        int voiceEnd = intBeatIndex;
                        // The group end is found by stepping forward until a beat is marked as the
                        // end of a group of this type.
                        do {
                            voiceEnd++;
                        } while (!beatLast( beamings.get( voiceEnd ), beamType ));

                        // The group uses the direction of its first beat, which
                        // computeBarStemsInfos has made the same for every beat of the group.
                        boolean stemDown = stemsInfos[ voiceStart ].stemDown;

                        int maxBeamCount = 0;
                        for (int k = voiceStart; k <= voiceEnd; k++) {
                            int beamCount = stemsInfos[ k ].drawnRhythm.value() - Beat.RhythmValue.NOTEVALUE_QUARTER.value();
                            if (beamCount > maxBeamCount)
                                maxBeamCount = beamCount;
                        }

                        // Beam end points: x of the first and last beat, moved right by the head
                        // width for stem-down two-sided chords; y is the stem end from layout, the
                        // bottom end when stems go down and the top end when they go up.
                        float x1 = stemsInfos[ voiceStart ].x + (stemDown ? stemsInfos[ voiceStart ].xOffsetWhenStemDown : 0.0f);
                        float x2 = stemsInfos[ voiceEnd ].x + (stemDown ? stemsInfos[ voiceEnd ].xOffsetWhenStemDown : 0.0f);
                        float y1 = stemDown ? stemsInfos[ voiceStart ].effectiveMaxYWithStem : stemsInfos[ voiceStart ].effectiveMinYWithStem;
                        float y2 = stemDown ? stemsInfos[ voiceEnd ].effectiveMaxYWithStem : stemsInfos[ voiceEnd ].effectiveMinYWithStem;
                        // Stems sit half a quarter-notehead width right of x when they point up
                        // and left of it when they point down.
                        float stemShift = (stemDown ? -bboxOfFontElementWithRatio( FontElement.QUARTER, stemsInfos[ voiceEnd ].factor * printzoom ).width() : bboxOfFontElementWithRatio( FontElement.QUARTER, stemsInfos[ voiceEnd ].factor * printzoom ).width()) / 2.0f;

                        // stems of the group
                        paint.setColor( notesColor );
                        for (int k = voiceStart; k <= voiceEnd; k++) {
                            // Inside the group, rests and beats of the other pass get no stem.
                            if (stemsInfos[ k ].beat.isRest())
                                continue;
                            if (beamType != 0 && !stemsInfos[ k ].beat.isGraceNote())
                                continue;
                            if (beamType == 0 && stemsInfos[ k ].beat.isGraceNote())
                                continue;

                            float stemX = stemsInfos[ k ].x + (stemDown ? stemsInfos[ k ].xOffsetWhenStemDown : 0.0f) + stemShift;
                            float stemMinY = stemsInfos[ k ].effectiveMinYWithStem;
                            float stemMaxY = stemsInfos[ k ].effectiveMaxYWithStem;
                            context.drawLine( stemX, stemMinY, stemX, stemMaxY, paint );
                            // slash through the first grace note
                            if (k == voiceStart && stemsInfos[ k ].beat.getGraceType() == Beat.GraceType.BEFOREBEAT)
                                context.drawLine( stemX - interSpace / 1.5f, stemMaxY + interSpace / 1.5f - interSpace, stemX + interSpace / 1.5f, stemMaxY - interSpace - interSpace, paint );
                        }

                        // main beam
                        Path beamPath = new Path();
                        float beamX1 = x1 + stemShift;
                        float beamX2 = x2 + stemShift;
                        beamPath.moveTo( beamX1, y1 );
                        beamPath.lineTo( beamX2, y2 );
                        // The main beam is a parallelogram between the two stem ends,
                        // BEAMING_WIDTH interSpaces thick (6 px at interSpace 10 and factor 1),
                        // growing back toward the noteheads: upward for stem-down groups and
                        // downward for stem-up groups.
                        if (stemDown) {
                            beamPath.lineTo( beamX2, y2 - BEAMING_WIDTH * interSpace * stemsInfos[ voiceEnd ].factor );
                            beamPath.lineTo( beamX1, y1 - BEAMING_WIDTH * interSpace * stemsInfos[ voiceEnd ].factor );
                        } else {
                            beamPath.lineTo( beamX2, y2 + BEAMING_WIDTH * interSpace * stemsInfos[ voiceEnd ].factor );
                            beamPath.lineTo( beamX1, y1 + BEAMING_WIDTH * interSpace * stemsInfos[ voiceEnd ].factor );
                        }
                        beamPath.close();
                        context.drawPath( beamPath, paint );

                        // secondary beams
                        for (int level = 1; level < 5; level++) {
                            // Secondary beams are drawn one level at a time, levels 1 to 4; a beat
                            // takes part in a level when its beam count beyond the eighth is at
                            // least that level.
                            for (int k = voiceStart; k <= voiceEnd; k++) {
                                int beamCount = stemsInfos[ k ].drawnRhythm.value() - Beat.RhythmValue.NOTEVALUE_EIGHTH.value();
                                if (stemsInfos[ k ].beat.isRest())
                                    continue;
                                if (beamType != 0 && !stemsInfos[ k ].beat.isGraceNote())
                                    continue;
                                if (beamType == 0 && stemsInfos[ k ].beat.isGraceNote())
                                    continue;
                                if (beamCount < level)
                                    continue;

                                // Each beat's beam y is read off the main beam line between (x1,
                                // y1) and (x2, y2), so the secondary beams stay parallel to it.
                                double x = stemsInfos[ k ].x + (stemDown ? stemsInfos[ k ].xOffsetWhenStemDown : 0.0f);
                                double startX = x1;
                                double beamWidth = x2 - x1;
                                double startY = y1;
                                double beamHeight = y2 - y1;
                                double y = startY + (x - startX) / beamWidth * beamHeight;
                                double ratio = 0.0;

                                double previousX;
                                double previousY;
                                int previousBeamCount;
                                boolean previousIsBreak;
                                // Neighbour data: a rest counts as zero beams, and both rests and,
                                // in the normal pass, grace notes break the beam. The first and
                                // last beats have no neighbour on their outer side.
                                if (k != voiceStart) {
                                    int previous = k - 1;
                                    previousX = stemsInfos[ previous ].x + (stemDown ? stemsInfos[ previous ].xOffsetWhenStemDown : 0.0f);
                                    previousY = startY + (previousX - startX) / beamWidth * beamHeight;
                                    if (stemsInfos[ previous ].beat.isRest())
                                        previousBeamCount = 0;
                                    else
                                        previousBeamCount = stemsInfos[ previous ].drawnRhythm.value() - Beat.RhythmValue.NOTEVALUE_EIGHTH.value();
                                    previousIsBreak = stemsInfos[ previous ].beat.isRest() || (beamType == 0 && stemsInfos[ previous ].beat.isGraceNote());
                                } else {
                                    previousY = 0.0;
                                    previousX = 0.0;
                                    previousIsBreak = false;
                                    previousBeamCount = 0;
                                }

                                double nextX;
                                double nextY;
                                int nextBeamCount;
                                boolean nextIsBreak;
                                if (k != voiceEnd) {
                                    int next = k + 1;
                                    nextX = stemsInfos[ next ].x + (stemDown ? stemsInfos[ next ].xOffsetWhenStemDown : 0.0f);
                                    nextY = startY + (nextX - startX) / beamWidth * beamHeight;
                                    if (stemsInfos[ next ].beat.isRest())
                                        nextBeamCount = 0;
                                    else
                                        nextBeamCount = stemsInfos[ next ].drawnRhythm.value() - Beat.RhythmValue.NOTEVALUE_EIGHTH.value();
                                    nextIsBreak = stemsInfos[ next ].beat.isRest() || (beamType == 0 && stemsInfos[ next ].beat.isGraceNote());
                                } else {
                                    nextY = 0.0;
                                    nextX = 0.0;
                                    nextIsBreak = false;
                                    nextBeamCount = 0;
                                }

                                // skip: already drawn from the previous beat
                                // full: beam to the next beat
                                // forward: short beam towards the next beat, otherwise towards the previous one
                                boolean skip;
                                boolean full;
                                boolean forward;
                                // Per beat and level: the last beat draws a backward stub unless
                                // the previous beat already reached it. A beat whose next
                                // neighbour also has this level draws a full segment, or a forward
                                // stub if that neighbour breaks the beam. A beat with neither
                                // neighbour at this level points its stub toward the neighbour
                                // with more beams. A beat whose previous neighbour has the level
                                // is already covered, unless that neighbour breaks the beam. The
                                // first beat draws a full segment or a forward stub.
                                if (k != voiceStart) {
                                    if (k == voiceEnd) {
                                        skip = previousBeamCount >= level;
                                        full = false;
                                        forward = false;
                                    } else if (nextBeamCount >= level) {
                                        skip = false;
                                        full = !nextIsBreak;
                                        forward = nextIsBreak;
                                    } else if (previousBeamCount < level) {
                                        skip = false;
                                        full = false;
                                        forward = previousBeamCount < nextBeamCount;
                                    } else {
                                        skip = !previousIsBreak;
                                        full = false;
                                        forward = false;
                                    }
                                } else if (nextBeamCount >= level && !nextIsBreak) {
                                    skip = false;
                                    full = true;
                                    forward = true;
                                } else {
                                    skip = false;
                                    full = false;
                                    forward = true;
                                }

                                if (!stemsInfos[ k ].beat.isRest() && !skip) {
                                    // Each level is offset BEAMING_SPACING interSpaces further
                                    // from the main beam toward the notes; for example level 2 at
                                    // interSpace 10 starts 18 px in.
                                    float levelOffset = level * BEAMING_SPACING * interSpace * stemsInfos[ k ].factor;
                                    float direction = stemDown ? -1.0f : 1.0f;
                                    Path levelPath = new Path();
                                    double shift = stemShift;
                                    float startBeamX = (float)(x + shift);
                                    double yShift = levelOffset * direction;
                                    float startBeamTop = (float)(y + yShift);
                                    float endBeamX = (float)(nextX + shift);
                                    float endBeamTop = (float)(nextY + yShift);
                                    float endBeamBottom = (float)(nextY + (BEAMING_WIDTH * interSpace * stemsInfos[ k ].factor + levelOffset) * direction);
                                    float startBeamBottom = (float)(y + (BEAMING_WIDTH * interSpace * stemsInfos[ k ].factor + levelOffset) * direction);
                                    if (!stemDown) {
                                        startBeamTop -= 0.5f;
                                        endBeamTop -= 0.5f;
                                        endBeamBottom -= 0.5f;
                                        startBeamBottom -= 0.5f;
                                    }
                                    if (full) {
                                        levelPath.moveTo( startBeamX, startBeamTop );
                                        levelPath.lineTo( endBeamX, endBeamTop );
                                        levelPath.lineTo( endBeamX, endBeamBottom );
                                        levelPath.lineTo( startBeamX, startBeamBottom );
                                    } else if (forward) {
                                        // A stub is the first BEAMING_SMALL_SIZE interSpaces of
                                        // the segment toward the neighbour. ratio is that length
                                        // over the gap, so 12 px over a 60 px gap gives 0.2, and
                                        // the top and bottom are interpolated with the same ratio.
                                        // When both x are equal, ratio stays 0 and the stub has no
                                        // width.
                                        if (startBeamX != endBeamX)
                                            ratio = BEAMING_SMALL_SIZE * interSpace / (endBeamX - startBeamX);
                                        float stubX = (float)(startBeamX + (endBeamX - startBeamX) * ratio);
                                        float stubTop = (float)(startBeamTop + (endBeamTop - startBeamTop) * ratio);
                                        float stubBottom = (float)(startBeamBottom + ratio * (endBeamBottom - startBeamBottom));
                                        levelPath.moveTo( startBeamX, startBeamTop );
                                        levelPath.lineTo( stubX, stubTop );
                                        levelPath.lineTo( stubX, stubBottom );
                                        levelPath.lineTo( startBeamX, startBeamBottom );
                                    } else {
                                        float previousBeamX = (float)(previousX + shift);
                                        float previousBeamTop = (float)(previousY + yShift);
                                        float previousBeamBottom = (float)(previousY + (BEAMING_WIDTH * interSpace * stemsInfos[ k ].factor + levelOffset) * direction);
                                        if (previousBeamX != startBeamX)
                                            ratio = BEAMING_SMALL_SIZE * interSpace / (startBeamX - previousBeamX);
                                        float stubX = (float)(startBeamX + (previousBeamX - startBeamX) * ratio);
                                        float stubBottom = (float)(startBeamBottom + ratio * (previousBeamBottom - startBeamBottom));
                                        levelPath.moveTo( stubX, (float)(startBeamTop + (previousBeamTop - startBeamTop) * ratio) );
                                        levelPath.lineTo( startBeamX, startBeamTop );
                                        levelPath.lineTo( startBeamX, startBeamBottom );
                                        levelPath.lineTo( stubX, stubBottom );
                                    }
                                    levelPath.close();
                                    context.drawPath( levelPath, paint );
                                }
                            }
                        }

                        // Resumes after the group: the loop increment moves on to the beat after
                        // voiceEnd.
                        intBeatIndex = voiceEnd;
                        continue;
                    }

                    // Beats outside any group with a half or shorter value get a single stem;
                    // whole notes and rests get none.
                    if (!attrib.getBeat().isRest() && attrib.getValue().value() >= Beat.RhythmValue.NOTEVALUE_HALF.value()) {
                        // div counts flags as rhythm steps beyond a quarter, never negative, and
                        // is fixed at 1 for grace notes.
                        int div = attrib.getValue().value() - Beat.RhythmValue.NOTEVALUE_QUARTER.value();
                        if (div < 0)
                            div = 0;

                        if (attrib.getBeat().isGraceNote())
                            div = 1;

                        float stemBase;
                        float stemOffset;
                        // Stem x: for stem-down beats the stem sits half a head width left of x
                        // plus the two-sided shift; for stem-up beats, half a head width right of
                        // x.
                        if (stemsInfos[ intBeatIndex ].stemDown) {
                            stemBase = stemsInfos[ intBeatIndex ].x - bboxOfFontElementWithRatio( FontElement.QUARTER, stemsInfos[ intBeatIndex ].factor * printzoom ).width() / 2.0f;
                            stemOffset = stemsInfos[ intBeatIndex ].xOffsetWhenStemDown;
                        } else {
                            stemBase = stemsInfos[ intBeatIndex ].x;
                            stemOffset = bboxOfFontElementWithRatio( FontElement.QUARTER, stemsInfos[ intBeatIndex ].factor * printzoom ).width() / 2.0f;
                        }
                        float x1 = stemBase + stemOffset;
                        float stemMinY = stemsInfos[ intBeatIndex ].effectiveMinYWithStem;
                        float stemMaxY = stemsInfos[ intBeatIndex ].effectiveMaxYWithStem;

                        paint.setColor( notesColor );
                        paint.setStrokeWidth( Stylesheet.stemThickness() );
                        context.drawLine( x1, stemMinY, x1, stemMaxY, paint );

                        // Draw line trough Grace Note with slash
                        if (stemsInfos[ intBeatIndex ].beat.getGraceType() == Beat.GraceType.BEFOREBEAT) {
                            if (stemsInfos[ intBeatIndex ].stemDown)
                                context.drawLine( x1 - interSpace / (float)1.5f, stemMaxY - interSpace / (float)1.5f - interSpace * 3.0f / 2.0f, x1 + interSpace / (float)1.5f, interSpace + stemMaxY - interSpace * 3.0f / 2.0f, paint );
                            else
                                context.drawLine( x1 - interSpace / (float)1.5f, stemMaxY + interSpace / (float)1.5f - interSpace, x1 + interSpace / (float)1.5f, stemMaxY - interSpace - interSpace, paint );
                        }

                        // Flags are drawn only for eighths and shorter: the downward variant hangs
                        // from the bottom stem end and the upward variant from the top one.
                        if (attrib.getValue().value() >= Beat.RhythmValue.NOTEVALUE_EIGHTH.value()) {
                            if (stemsInfos[ intBeatIndex ].stemDown) {
                                float endOfStem = stemsInfos[ intBeatIndex ].x - bboxOfFontElementWithRatio( FontElement.QUARTER, stemsInfos[ intBeatIndex ].factor * printzoom ).width() / 2.0f;
                                drawFontElementAtPointWithRatio( context, invertedFontElementFlagForFlagCount( div ), new PointF( endOfStem + stemsInfos[ intBeatIndex ].xOffsetWhenStemDown, stemMaxY ), stemsInfos[ intBeatIndex ].factor );
                            } else {
                                float endOfStem = stemsInfos[ intBeatIndex ].x + bboxOfFontElementWithRatio( FontElement.QUARTER, stemsInfos[ intBeatIndex ].factor * printzoom ).width() / 2.0f;
                                drawFontElementAtPointWithRatio( context, fontElementFlagForFlagCount( div ), new PointF( endOfStem, stemMinY ), stemsInfos[ intBeatIndex ].factor );
                            }
                        }
                    }
                }
            }

            // Tuplets, ties, slurs, slides and tremolo strokes of the voice are drawn after, and
            // so over, its notes and stems.
            drawTupletsOfVoice( context, voice );
            drawTiesOfVoice( context, voice );
            drawHOPOOfVoice( context, voice );
            drawSlidesOfVoice( context, voice );
            drawTremoloOfVoice( context, voice );
        }
    }

    /**
     * Looks up the renderer of the bar that owns the beat, which may be another bar in a slur
     * chain, and returns its stem record. That renderer must be a StdBar whose layout has already
     * been computed.
     */
    private BeatStemInfo beatStemInfo( Beat beat ) {
        StdBar bar = (StdBar)barRendererAtIndex( beat.getParentVoice().getParentBar().getIndex() );
        return bar.stemsInfosOfVoice[ beat.getParentVoice().getIndex() ][ beat.getIndex() ];
    }

    /**
     * Box around the noteheads only: it starts one interSpace left of x and is two interSpaces
     * wide (three for two-sided chords), reaching from half a space above the top head to half a
     * space plus one pixel below the bottom one.
     */
    private RectF headsBBox( Beat beat ) {
        BeatStemInfo stemInfo = beatStemInfo( beat );
        float x = stemInfo.x - interSpace;
        float y = stemInfo.minY - interSpace / 2.0f;
        float width = interSpace * ( stemInfo.twoSided ? 3.0f : 2.0f );
        float height = stemInfo.maxY - stemInfo.minY + interSpace + 1.0f;
        return new RectF( x, y, x + width, y + height );
    }

    /**
     * Starts from the stem-inclusive box, widens it by one dot glyph per dot and shifts rests one
     * interSpace right. It then extends the left side by one natural-glyph width, or two for a
     * double flat, based on the first note that has a written accidental or a non-zero key mask.
     */
    @Override
    protected RectF beatBBoxForSelection( Beat beat ) {
        RectF rect = beatBBox( beat );

        // take note head dot into account
        if (beat.getDots() > 0)
            rect.right += (float)bboxOfFontElement( FontElement.AUGMENTATION_DOT ).width() * (float)beat.getDots();

        if (beat.isRest()) {
            // add some margin
            rect.left += interSpace;
            rect.right += interSpace;
        }

        // take accidental into account
        boolean hasAccidental = false;
        int accidentalSpaceCount = 1;
        for (Note note : beat.getNotes())
            if (accidentalMaskForNote( note ) > 0 || note.getAccidentalType() != Note.AccidentalType.NO_ACCIDENTAL) {
                hasAccidental = true;
                accidentalSpaceCount = (note.getAccidentalType() == Note.AccidentalType.DOUBLE_FLAT) ? 2 : 1;
                break;
            }
        if (hasAccidental) {
            float accidentalLength = bboxOfFontElement( FontElement.NATURAL ).width() * accidentalSpaceCount;
            rect.left -= accidentalLength;
        }
        return rect;
    }

    @Override
    protected void updateLineOffsets() {
        // Fixed starting position of the top line, which computeIdealHeight later replaces; the
        // staff ends four interSpaces lower.
        firstLineOffset = 40.0f;
        lastLineOffset = firstLineOffset + interSpace * 4.0f;
    }

    private void disableHardwareAcceleration() {
        // software layer
        setLayerType( 1, null );
    }

    //
    // internal
    //
    private void computeSlursAvoidingRectanglesFromPointToPointAngleInvertedTangent1Tangent2( List<RectF> rects, PointF start, PointF end, float angle, boolean inverted, PointF tangent1, PointF tangent2, boolean beginOfBar ) {
        // Shapes a slur from start to end that clears the given obstacle boxes. Each attempt
        // builds a quadratic curve and pushes its control point until the curve passes outside
        // every box. If the bulge is still too tall, both ends move one interSpace away from the
        // notes (down when inverted, up otherwise) and the attempt repeats, up to 30 times. The
        // result is written to tangent1 and tangent2, and start and end are changed in place.
        double shiftY = (inverted ? 1.0 : -1.0) * interSpace;
        double maxHeight = interSpace * 3.0f;

        for (int attempt = 30; attempt != 0; attempt--) {
            // At the start of a system, a slur that begins at the bar's start is drawn from
            // keySpacing.
            if (firstBarOfSystem() && beginOfBar)
                start.x = keySpacing;

            PointF middle = new PointF( (start.x + end.x) * 0.5f, (start.y + end.y) * 0.5f );
            PointF direction = new PointF( end.x - start.x, end.y - start.y );
            float length = (float)Math.sqrt( direction.x * direction.x + direction.y * direction.y );
            double side = inverted ? -1.0 : 1.0;
            double lengthD = length;
            double halfLength = lengthD / 2.0;
            // Bulge height is tan(angle) times half the chord length, capped just under three
            // interSpaces; for example a 100 px chord at an angle whose tangent is 0.4 gives 20
            // px.
            double height = Math.min( Math.tan( angle ) * halfLength, maxHeight - 1.0 );
            // The control point sits on the perpendicular through the chord's midpoint, on the
            // side chosen by inverted; a slur that is not inverted bulges upward.
            PointF normal = new PointF( (float)(direction.y * side * height / lengthD), (float)(side * -direction.x * height / lengthD) );
            PointF control = new PointF( middle.x + normal.x, middle.y + normal.y );

            // push the control point away from every rectangle crossed by the curve
            int margin = (int)(interSpace / 8.0f);
            for (RectF rect : rects) {
                float marginF = margin;
                // Each box is narrowed on the right and extended at the bottom by an eighth of an
                // interSpace.
                RectF box = new RectF( rect.left, rect.top, rect.right - marginF, rect.bottom + marginF );
                // For the left and right edge of each box, the curve's x(t) = a t² + b t + c = 0
                // is solved for t in [0, 1], with the linear solution used when a is 0.
                for (int edge = 0; edge < 2; edge++) {
                    float left = box.left;
                    if (edge != 0)
                        left += box.width();
                    double boxX = left;
                    double a = start.x - control.x * 2.0 + end.x;
                    double b = (control.x - start.x) * 2.0;
                    double c = start.x - boxX;
                    double discriminant = b * b - 4.0 * a * c;
                    if (!(discriminant < 0.0)) {
                        for (int root = 0; root < 2; root++) {
                            double t;
                            if (a == 0.0) {
                                t = -c / b;
                            } else {
                                int sign = root == 0 ? 1 : -1;
                                t = (-b + sign * Math.sqrt( discriminant )) / (a * 2.0);
                            }
                            double u = 1.0 - t;
                            if (!(t < 0.0) && !(t > 1.0)) {
                                double startTerm = u * u * start.y;
                                double twoT = t * 2.0;
                                float controlY = control.y;
                                double tt = t * t;
                                double curveY = startTerm + u * twoT * controlY + end.y * tt;
                                // When the curve at t lies inside the box (below its top for an
                                // upward slur, above its bottom when inverted), the control y is
                                // solved so the curve passes exactly through that edge at t. From
                                // y(t) = u²·start + 2ut·control + t²·end, control = (edge −
                                // t²(start+end) − (1−2t)·start) / (2t − 2t²).
                                if (!inverted && box.top < curveY || inverted && box.top + box.height() > curveY) {
                                    control.y = (float)(((inverted ? box.top + box.height() : box.top) - (tt * (start.y + end.y) + (1.0 - twoT) * start.y)) / (-2.0 * t * t + twoT));
                                }
                                // A double root or the linear case gives only one t, so the second
                                // root pass is skipped.
                                if (a == 0.0 || discriminant == 0.0)
                                    break;
                            }
                        }
                    }
                }
            }
            tangent1.x = control.x;
            tangent1.y = control.y;
            tangent2.x = end.x;
            tangent2.y = end.y;

            // The search stops once half the distance from the chord midpoint to the control point
            // is below three interSpaces.
            double dx = middle.x - tangent1.x;
            double dy = middle.y - tangent1.y;
            if (Math.sqrt( dx * dx + dy * dy ) / 2.0 < maxHeight)
                return;

            start.y = (float)(start.y + shiftY);
            end.y = (float)(end.y + shiftY);
        }
    }

    /**
     * Flattens a tuplet bracket so no stem in the span pokes through it. The line's y at each
     * beat's x is compared with that beat's stem end; if the stem reaches more than one interSpace
     * past the line, both ends are set level with that stem end, plus one interSpace for stem-down
     * brackets. A width of 1 px or less is treated as 1 so the interpolation never divides by
     * zero.
     */
    private void adjustTupletLineFromToDrawnBetweenBeatIndexToBeatIndexForVoiceIndexStemDown( PointF start, PointF end, int startIndex, int endIndex, int voiceIndex, boolean stemDown ) {
        float y;
        float x1;
        BeatStemInfo infos[] = stemsInfosOfVoice[ voiceIndex ];

        float xOffset = end.x - start.x;
        if (xOffset <= 1)
            xOffset = 1;

        endIndex = Math.min( endIndex, MAXIMUM_BEATS );

        int k = startIndex;
        while (k <= endIndex) {
            BeatStemInfo info = infos[ k ];
            x1 = info.x;
            y = start.y + (end.y - start.y) * (x1 - start.x) / xOffset;

            if (stemDown) {
                if (info.effectiveMaxYWithStem > y + interSpace)
                    start.y = end.y = info.effectiveMaxYWithStem + interSpace;
            } else { // stem up
                if (info.effectiveMinYWithStem < y - interSpace)
                    start.y = end.y = info.effectiveMinYWithStem;
            }
            k++;
        }
    }

    private List<BeatBeamingAttrib> beamingOfVoice( int voiceIndex ) {
        return beamingOfVoice[ voiceIndex ];
    }

    /**
     * Slope of the beam over the first-level group containing startIndex. It walks back to the
     * group's first beat and forward to its last, then divides the difference of their stem ends
     * by their x distance; for example stem ends at 20 and 30 over 100 px give 0.1. Returns 0 when
     * the beat is not grouped or the group is at most 1 px wide.
     */
    private float getBeamingSlopeForBeatFromIndexToForVoiceIndex( int startIndex, int endIndex, int voiceIndex ) {
        BeatStemInfo[] infos = stemsInfosOfVoice[ voiceIndex ];
        List<BeatBeamingAttrib> list = beamingOfVoice( voiceIndex );

        if (list.get( startIndex ).isFirstLevelGrouped()) {
            while (!list.get( startIndex ).isBeginOfFirstLevelBeamingGroup())
                startIndex--;

            int i = startIndex;
            while (!list.get( i ).isEndOfFirstLevelBeamingGroup())
                i++;

            float xOffset = infos[ i ].x - infos[ startIndex ].x;

            float y0 = (infos[ startIndex ].stemDown ? infos[ i ].effectiveMaxYWithStem : infos[ i ].effectiveMinYWithStem);
            float y1 = (infos[ startIndex ].stemDown ? infos[ startIndex ].effectiveMaxYWithStem : infos[ startIndex ].effectiveMinYWithStem);
            float yOffset = y0 - y1;

            if (xOffset <= 1)
                return 0;

            return yOffset / xOffset;
        }
        return 0;
    }

    /**
     * Draws the mark for the tuplet spanning beats first to last, but only if one is open, and
     * returns whether it was open so callers know when to reset their counters. A bracket is used
     * when at least two beats are covered and sumIsValidTupletForNumerator accepts the accumulated
     * duration; otherwise each beat gets its own number. The bracket follows the group's beam
     * slope and is then levelled past the stems by adjustTupletLine.
     */
    private boolean closeTuplet( int first, int last, boolean tupletOpened, BeatStemInfo[] stemsInfos, float tupletDuration, int numerator, int denominator, Canvas context, Voice voice ) {
        if (tupletOpened) {
            boolean stemDown = stemsInfos[ first ].stemDown;
            // The number sits one interSpace beyond the stems: below them for stem-down tuplets
            // and above them otherwise.
            int yAdjust = (stemDown ? (int)interSpace : (int)-interSpace);
            if (last - first >= 1 && sumIsValidTupletForNumerator( tupletDuration, numerator )) {
                // draw a bracket over the whole tuplet
                float x1 = stemsInfos[ first ].x + (stemDown ? stemsInfos[ first ].xOffsetWhenStemDown - interSpace / 2.0f : interSpace / 2.0f);
                float x2 = stemsInfos[ last ].x + (stemsInfos[ last ].stemDown ? stemsInfos[ first ].xOffsetWhenStemDown - interSpace / 2.0f : interSpace / 2.0f);

                float minY = (stemDown ? stemsInfos[ first ].effectiveMaxYWithStem : stemsInfos[ first ].effectiveMinYWithStem);
                float maxY = (x2 - x1) * getBeamingSlopeForBeatFromIndexToForVoiceIndex( first, last, voice.getIndex() ) + minY;
                PointF p0 = new PointF( x1, minY );
                PointF p1 = new PointF( x2, maxY );

                adjustTupletLineFromToDrawnBetweenBeatIndexToBeatIndexForVoiceIndexStemDown( p0, p1, first, last, voice.getIndex(), stemDown );
                drawMultipleNotesTupletFromToWithNumeratorAndDenominatorWithOffsetAndFactor( context, p0, p1, numerator, denominator, yAdjust, 1.0f, voice.getIndex() );
            } else {
                // mark each beat separately
                for (int i = first; i <= last; i++) {
                    float yPos = (stemDown ? stemsInfos[ i ].effectiveMaxYWithStem : stemsInfos[ i ].effectiveMinYWithStem);
                    drawSingleNoteTupletAtAndDenominatorWithOffsetAndFactor( context, new PointF( stemsInfos[ i ].x, yPos ), numerator, denominator, yAdjust, 1.0f, voice.getIndex() );
                }
            }
        }
        return tupletOpened;
    }

    /**
     * Tracks one open tuplet at a time, with tupletNumerator 0 meaning none is open. Beats are
     * added until their summed nominal durations reach numerator times the shortest member's
     * duration, which closes the tuplet. A change of ratio, a plain beat, a grace note or the
     * voice's last beat closes it early. Example: three tuplet eighths of value v close after the
     * third, because 3v equals v times 3.
     */
    private void drawTupletsOfVoice( Canvas context, Voice voice ) {
        int tupletStartIndex = 0, tupletNumerator = 0, tupletDenominator = 0;
        int atomicTupletDuration = 0;
        float tupletDuration = 0;
        boolean tupletOpened;
        // Nominal duration per rhythm value, indexed by value(); each entry is about half of the
        // previous one, so only the ratios between entries matter here.
        int[] tupletValues = { 7680, 3840, 1920, 960, 480, 240, 120, 60, 30, 15, 7 };

        if (voice == null)
            return;

        BeatStemInfo stemsInfos[] = stemsInfosOfVoice[ voice.getIndex() ];

        for (Beat beat : voice.getBeats()) {
            // A beat counts as a tuplet member unless its ratio is exactly 1:1.
            boolean isTuplet = !(beat.getTupletNum() == 1 && beat.getTupletDen() == 1);
            tupletOpened = tupletNumerator != 0;

            // Grace notes take no time: they close any open tuplet before them and are otherwise
            // ignored.
            if (beat.isGraceNote()) {
                // The closed span ends at the beat just before the grace note.
                if (closeTuplet( tupletStartIndex, beat.getIndex() - 1, tupletOpened, stemsInfos, tupletDuration, tupletNumerator, tupletDenominator, context, voice )) {
                    tupletNumerator = tupletDenominator = 0;
                    tupletDuration = 0.0f;
                }
                continue;
            }

            if (isTuplet) {
                // if the tuplet changes
                if ((beat.getTupletNum() != tupletNumerator) || (beat.getTupletDen() != tupletDenominator)) {
                    // end of the last tuplet
                    if (closeTuplet( tupletStartIndex, beat.getIndex() - 1, tupletOpened, stemsInfos, tupletDuration, tupletNumerator, tupletDenominator, context, voice ))
                        tupletDuration = 0.0f;

                    // start the new tuplet
                    tupletNumerator = beat.getTupletNum();
                    tupletDenominator = beat.getTupletDen();
                    // The starting duration unit comes from the beat's theoretical tick length
                    // scaled by the ratio; it is replaced by a member's nominal duration whenever
                    // that is smaller.
                    atomicTupletDuration = beat.theoricTickDuration() * beat.getTupletNum() / beat.getTupletDen();
                    tupletStartIndex = beat.getIndex();
                    tupletOpened = true;
                }
                int beatValueDuration = tupletValues[ beat.getRhythm().value() ];
                tupletDuration += (float)beatValueDuration;
                if (atomicTupletDuration == 0 || atomicTupletDuration > beatValueDuration)
                    atomicTupletDuration = beatValueDuration;
                // The tuplet closes once its sum equals numerator units; because of the && order,
                // closeTuplet is only called when that holds.
                if (tupletDuration == atomicTupletDuration * tupletNumerator && closeTuplet( tupletStartIndex, beat.getIndex(), tupletOpened, stemsInfos, tupletDuration, tupletNumerator, tupletDenominator, context, voice )) {
                    tupletOpened = false;
                    tupletNumerator = 0;
                    tupletDenominator = 0;
                    tupletDuration = 0.0f;
                }
            } else {
                // A plain beat ends any open tuplet at the previous beat.
                if (closeTuplet( tupletStartIndex, beat.getIndex() - 1, tupletOpened, stemsInfos, tupletDuration, tupletNumerator, tupletDenominator, context, voice )) {
                    tupletOpened = false;
                    tupletNumerator = 0;
                    tupletDenominator = 0;
                    tupletDuration = 0.0f;
                }
            }

            // if this is the last beat - close the bracket
            if (beat == voice.lastBeat())
                if (closeTuplet( tupletStartIndex, beat.getIndex(), tupletOpened, stemsInfos, tupletDuration, tupletNumerator, tupletDenominator, context, voice )) {
                    tupletNumerator = 0;
                    tupletDenominator = 0;
                    tupletDuration = 0.0f;
                }
        }
    }

    /**
     * Ties are filled crescents: two quadratic curves between the same ends, with the outer
     * control 14/13 and the inner control 9/13 of an interSpace from the end line, so the tie is
     * thickest in the middle. They go below the heads when the stem is up and above when it is
     * down, and start and end one interSpace inside the two beat x positions.
     */
    private void drawTiesOfVoice( Canvas context, Voice voice ) {
        if (voice == null)
            return;

        float outerCurve = interSpace * (float)14.0f / (float)13.0f;
        float innerCurve = interSpace * (float)9.0f / (float)13.0f;
        float headOffset = interSpace;
        float x2 = 0;

        paint.reset();
        paint.setColor( NOTE_COLOR );
        paint.setStyle( Paint.Style.FILL_AND_STROKE );
        paint.setAntiAlias( true );

        for (Beat gpBeat : voice.getBeats()) {
            for (Note note : gpBeat.getNotes()) {
                // A tie leaving the bar is drawn only from the voice's last beat toward the first
                // beat of the next renderer; other tie origins are drawn from their destination
                // notes below.
                if (note.isTieOrigin() && gpBeat == voice.lastBeat()) {
                    // Tie height uses the position computed without the artificial-harmonic
                    // overtone.
                    int noteIndex = computeInterLineOfNoteIgnoringHarmonic( note, true );
                    float y = firstLineOffset + noteIndex * interSpace / (float)2.0f;

                    // connect with the next bar
                    if (nextBarRenderer != null) {
                        StdBar nextBar = (StdBar)nextBarRenderer;
                        x2 = computeXCoordinateOfDrawingTickOfVoice( gpBeat.getDrawingTime(), voice.getIndex() );
                        // The next bar's first beat x is moved into this bar's coordinates by
                        // adding this bar's drawn width, its ideal width times the aspect ratio.
                        float x3 = nextBarRenderer.computeXCoordinateOfFirstBeatOfVoice( voice.getIndex() ) + getIdealWidth() * widthAspectRatio;
                        // The side of the curve is taken from the next bar's first beat, not from
                        // this beat.
                        float FLLMultiple = nextBar.stemsInfosOfVoice[ voice.getIndex() ][ 0 ].stemDown ? -1.f : 1.f;

                        if (stemsInfosOfVoice[ voice.getIndex() ][ gpBeat.getIndex() ].stemDown)
                            x2 += stemsInfosOfVoice[ voice.getIndex() ][ gpBeat.getIndex() ].xOffsetWhenStemDown;
                        if (nextBar.stemsInfosOfVoice[ voice.getIndex() ][ 0 ].stemDown)
                            x3 += nextBar.stemsInfosOfVoice[ voice.getIndex() ][ 0 ].xOffsetWhenStemDown;

                        float cx = (x2 + x3) / (float)2.0f;
                        // The tie's end line lies half a space from the notehead centre, on the
                        // curve's side.
                        float y1 = y + interSpace * FLLMultiple / (float)2.0f;

                        Path bezierPath = new Path();
                        float startX = x2 + headOffset;
                        bezierPath.moveTo( startX, y1 );
                        bezierPath.quadTo( cx, y1 + FLLMultiple * outerCurve, x3 - headOffset, y1 );
                        bezierPath.quadTo( cx, FLLMultiple * innerCurve + y1, startX, y1 );
                        context.drawPath( bezierPath, paint );
                    }
                }
                // Each tie destination draws its tie from the previous beat of the voice or, on
                // the first beat, from the last beat of the previous bar, whose x is moved into
                // this bar's coordinates by subtracting that bar's drawn width.
                if (note.isTieDestination()) {
                    int noteIndex = computeInterLineOfNoteIgnoringHarmonic( note, true );
                    float y = firstLineOffset + noteIndex * interSpace / (float)2.0f;
                    float x1 = computeXCoordinateOfDrawingTickOfVoice( gpBeat.getDrawingTime(), voice.getIndex() );
                    if (stemsInfosOfVoice[ voice.getIndex() ][ gpBeat.getIndex() ].stemDown)
                        x1 += stemsInfosOfVoice[ voice.getIndex() ][ gpBeat.getIndex() ].xOffsetWhenStemDown;

                    Beat prevBeat = gpBeat.getPrevSibiling();
                    float FLLMultiple = stemsInfosOfVoice[ voice.getIndex() ][ gpBeat.getIndex() ].stemDown ? -1.f : 1.f;
                    boolean previousTieOriginFound = false;
                    if (prevBeat == null) {
                        if (previousBarRenderer != null) {
                            // A start x is only found when a previous renderer and a previous bar
                            // exist and that voice has beats; otherwise the tie destination draws
                            // nothing.
                            Bar prevBar = bar.getPrevSibiling();

                            if (prevBar != null) {
                                Voice prevVoice = prevBar.getVoiceAtIndex( voice.getIndex() );
                                if (prevVoice != null) {
                                    int i = prevVoice.beatCount() - 1;
                                    if (i >= 0) {
                                        StdBar previousBar = (StdBar)previousBarRenderer;
                                        x2 = previousBarRenderer.computeXCoordinateOfLastBeatOfVoice( voice.getIndex() ) - previousBarRenderer.idealWidth * previousBarRenderer.widthAspectRatio;
                                        if (previousBar.stemsInfosOfVoice[ voice.getIndex() ][ i ].stemDown)
                                            x2 += previousBar.stemsInfosOfVoice[ voice.getIndex() ][ i ].xOffsetWhenStemDown;
                                        previousTieOriginFound = true;
                                    }
                                }
                            }
                        }
                    } else {
                        x2 = computeXCoordinateOfDrawingTickOfVoice( prevBeat.getDrawingTime(), voice.getIndex() );
                        if (stemsInfosOfVoice[ voice.getIndex() ][ prevBeat.getIndex() ].stemDown)
                            x2 += stemsInfosOfVoice[ voice.getIndex() ][ prevBeat.getIndex() ].xOffsetWhenStemDown;
                        previousTieOriginFound = true;
                    }
                    if (previousTieOriginFound) {
                        // On the first beat of a system the tie starts at keySpacing instead of
                        // reaching back into the previous system.
                        if (firstBarOfSystem() && gpBeat.getIndex() == 0)
                            x2 = keySpacing;
                        float cx = (x2 + x1) / (float)2.0f;
                        float y1 = y + interSpace * FLLMultiple / (float)2.0f;
                        Path bezierPath = new Path();

                        float startX = x2 + headOffset;
                        bezierPath.moveTo( startX, y1 );
                        bezierPath.quadTo( cx, y1 + FLLMultiple * outerCurve, x1 - headOffset, y1 );
                        bezierPath.quadTo( cx, FLLMultiple * innerCurve + y1, startX, y1 );
                        context.drawPath( bezierPath, paint );
                    }
                }
            }
        }
    }

    /**
     * Slides are plain lines, drawn only for stringed tracks outside slash mode. Legato and shift
     * slides join this note to the next note on the same string; the first beat also draws the
     * incoming line of such a slide from the previous note on that string. The four into and out
     * marks are short diagonal strokes spanning one interSpace each way, left or right of the
     * head.
     */
    private void drawSlidesOfVoice( Canvas context, Voice voice ) {
        float nextX;
        float nextY;

        if (voice == null)
            return;

        if (!trackIsStringed)
            return;

        if (slashMode)
            return;

        paint.reset();
        paint.setColor( NOTE_COLOR );
        paint.setAntiAlias( true );

        for (Beat gpBeat : voice.getBeats()) {
            for (Note note : gpBeat.getNotes()) {
                if (gpBeat.getIndex() == 0) {  // There is a slide from previous beat
                    // Only a legato or shift slide on the previous note of the same string is
                    // continued into this bar.
                    Note previousNote = note.previousNoteSameString();
                    if (previousNote != null && ( previousNote.getSlideMask() & ( Note.SlideType.LEGATO.value() | Note.SlideType.SHIFT.value() ) ) != 0) {
                        // At the start of a system the incoming line starts at keySpacing;
                        // elsewhere it starts one interSpace right of the previous note's beat as
                        // placed by this renderer.
                        float previousNoteX = firstBarOfSystem() ? keySpacing : computeXCoordinateOfBeat( previousNote.getParentBeat() ) + interSpace;
                        float currentNoteX = computeXCoordinateOfBeat( gpBeat ) - interSpace;
                        float previousNoteOffsetY = computeInterLineOfNote( previousNote ) * interSpace / 2.0f / (firstBarOfSystem() ? 1 : 2);
                        float currentNoteOffsetY = computeInterLineOfNote( note ) * interSpace / 2.0f;
                        context.drawLine( previousNoteX, firstLineOffset + previousNoteOffsetY, currentNoteX, firstLineOffset + currentNoteOffsetY, paint );
                    }
                }

                if (note.getSlideMask() != 0) {

                    float noteX = computeXCoordinateOfBeat( gpBeat );
                    float noteOffsetY = computeInterLineOfNote( note ) * interSpace / 2.0f;
                    float decalY = noteOffsetY + firstLineOffset;

                    // legato and shift slides are drawn the same way
                    if ((note.getSlideMask() & ( Note.SlideType.LEGATO.value() | Note.SlideType.SHIFT.value() )) != 0) {
                        // The line runs from one interSpace right of this head to one interSpace
                        // left of the next note's beat on the same string.
                        Note nextNote = note.nextNoteSameString();
                        if (nextNote != null) {
                            nextX = computeXCoordinateOfBeat( nextNote.getParentBeat() ) - interSpace;
                            nextY = computeInterLineOfNote( nextNote ) * interSpace / 2.0f + firstLineOffset;
                        } else {
                            nextX = interSpace + noteX;
                            nextY = decalY;
                        }
                        context.drawLine( noteX + interSpace, decalY, nextX, nextY, paint );
                    }

                    // Each mark is tested by its own bit, so a note can show several slide marks
                    // at once.
                    if ((note.getSlideMask() & Note.SlideType.INTO_FROM_BELOW.value()) != 0) {
                        context.drawLine( noteX - interSpace * 2.0f, decalY + interSpace, noteX - interSpace, decalY, paint );
                    }

                    if ((note.getSlideMask() & Note.SlideType.INTO_FROM_ABOVE.value()) != 0) {
                        context.drawLine( noteX - interSpace * 2.0f, decalY - interSpace, noteX - interSpace, decalY, paint );
                    }

                    if ((note.getSlideMask() & Note.SlideType.OUT_UP.value()) != 0) {
                        context.drawLine( noteX + interSpace, decalY, noteX + interSpace * 2.0f, decalY - interSpace, paint );
                    }

                    if ((note.getSlideMask() & Note.SlideType.OUT_DOWN.value()) != 0) {
                        context.drawLine( noteX + interSpace, decalY, noteX + interSpace * 2.0f, decalY + interSpace, paint );
                    }
                }
            }
        }
    }

    /**
     * Stem-inclusive box of a beat: one interSpace left of x, two or three interSpaces wide, from
     * the stem's top to its bottom plus one pixel, then grown half a space at the notehead end. An
     * empty box is returned when the beat has no record.
     */
    private RectF beatBBox( Beat beat ) {
        BeatStemInfo stemInfo = beatStemInfo( beat );

        if (stemInfo == null)
            // no stem info for this beat
            return new RectF();

        float x = stemInfo.x - interSpace;
        float y = stemInfo.effectiveMinYWithStem;
        float width = interSpace * ( stemInfo.twoSided ? 3.0f : 2.0f );
        float height = stemInfo.effectiveMaxYWithStem - stemInfo.effectiveMinYWithStem + 1;
        RectF bbox = new RectF( x, y, x + width, y + height );

        if (stemInfo.stemDown)
            bbox.top -= interSpace / 2.0f;
        else
            bbox.bottom += interSpace / 2.0f;
        return bbox;
    }

    /**
     * Draws one slur per hammer-on/pull-off chain, starting from notes that begin a chain or, on
     * the first beat, from notes that continue one, in which case the chain is traced from its
     * origin. It collects every note's beat box, moved into this bar's coordinates while following
     * nextHOPONote across renderers. The first and last boxes give the end points and the boxes
     * between become obstacles for computeSlurs.
     */
    private void drawHOPOOfVoice( Canvas context, Voice voice ) {
        if (voice == null)
            return;

        if (slashMode)
            return;

        paint.reset();
        paint.setColor( NOTE_COLOR );
        paint.setAntiAlias( true );
        paint.setStyle( Paint.Style.FILL_AND_STROKE );

        for (Beat gpBeat : voice.getBeats()) {
            for (Note gpNote : gpBeat.getNotes()) {
                boolean beginOfBar = gpBeat.getIndex() == 0 && gpNote.isHopoDestination();
                if (( gpNote.isHopoOrigin() && !gpNote.isHopoDestination() ) || ( gpBeat.getIndex() == 0 && gpNote.isHopoDestination() )) {
                    List<RectF> frames = new ArrayList<RectF>();
                    Note note = gpNote.getHopoNoteOrigin();
                    // The slur goes on the side opposite the origin beat's stem: stemDown here is
                    // true when that stem points up, and it is passed as inverted, which puts the
                    // ends at the bottom of the boxes.
                    boolean stemDown = !beatStemInfo( note.getParentBeat() ).stemDown;
                    int barIndex = note.getParentBeat().getParentVoice().getParentBar().getIndex();
                    // Renderer that owns the chain's first note; boxes are measured by the
                    // renderer of each note's bar.
                    StdBar barRenderer = (StdBar)barRendererAtIndex( barIndex );
                    // Horizontal offset of the current renderer relative to this one, added to
                    // each box so that all boxes share this bar's coordinates.
                    float curBarOffset = barRendererOffsetForBarIndex( barIndex );

                    // collect the boxes of every note of the slur
                    while (note != null) {
                        RectF f;
                        if (barRenderer != null)
                            f = barRenderer.beatBBox( note.getParentBeat() );
                        else
                            f = new RectF();
                        f.left += curBarOffset;
                        f.right += curBarOffset;
                        // Boxes grow by 2 px at top and bottom and are then re-based from the
                        // owning renderer's first line to this renderer's first line.
                        f.top -= 2.0f;
                        f.bottom -= 2.0f;
                        f.bottom += 4.0f;
                        f.top -= (barRenderer != null ? barRenderer.firstLineOffset : 0.0f) - firstLineOffset;
                        f.bottom -= (barRenderer != null ? barRenderer.firstLineOffset : 0.0f) - firstLineOffset;
                        frames.add( f );
                        note = note.nextHOPONote();
                        // When the next note lives in a later bar, renderers are stepped forward,
                        // adding each one's frame width, until the one drawing that bar is
                        // reached.
                        while (note != null && barRenderer != null && note.getParentBeat().getParentVoice().getParentBar() != barRenderer.bar) {
                            curBarOffset += barRenderer.getFrame().width();
                            barRenderer = (StdBar)barRenderer.nextBarRenderer;
                        }
                    }
                    // A slur needs at least two notes.
                    if (frames.size() < 2)
                        continue;

                    RectF f0 = frames.get( 0 );
                    RectF f3 = frames.get( frames.size() - 1 );

                    PointF controlPoint1 = new PointF();
                    PointF controlPoint2 = new PointF();
                    PointF controlPoint3 = new PointF();
                    PointF controlPoint4 = new PointF();

                    // The end points are the top centres of the first and last boxes, or their
                    // bottom centres for slurs below the notes.
                    PointF p0 = new PointF( f0.left, f0.top );
                    PointF p1 = new PointF( f3.left, f3.top );
                    p0.x += f0.width() / 2.0f;
                    p1.x += f3.width() / 2.0f;
                    if (stemDown) {
                        p0.y += f0.height() + 0.f;
                        p1.y += f3.height() + 0.f;
                    } else {
                        p0.y -= 0.f;
                        p1.y -= 0.f;
                    }
                    // Only the boxes between the two ends remain as obstacles.
                    frames.remove( 0 );
                    frames.remove( frames.size() - 1 );
                    // The slur angle falls off with width along a logistic curve centred at 50 px.
                    // At a width of 50 the factor is 0.5; for very wide slurs it tends to 0,
                    // leaving only the constant term; at width 0 it is about 0.95.
                    float plusAngle = (float)((1.0 - 1.0 / (Math.exp( (p1.x - p0.x) * -6.0f / 100.0f + 3.0f ) + 1.0)) * 0.7330383062362671 + 0.3141592741012573);
                    computeSlursAvoidingRectanglesFromPointToPointAngleInvertedTangent1Tangent2( frames, p0, p1, plusAngle, stemDown, controlPoint1, controlPoint2, beginOfBar );

                    float v1 = p1.x - p0.x;
                    controlPoint3.x = controlPoint1.x;
                    controlPoint3.y = controlPoint1.y;
                    controlPoint4.x = controlPoint2.x;
                    controlPoint4.y = controlPoint2.y;

                    // give the slur its thickness along the chord angle
                    float tailExtension = 2.2f;
                    if (v1 != 0) {
                        // Chord angle from the end points; this step is skipped for a vertical
                        // chord (equal x).
                        double angle = (float)Math.atan( (p1.y - p0.y) / v1 );
                        float tailSin = (float)(Math.sin( angle ) * tailExtension);
                        float tailCos = (float)(-Math.cos( angle ) * tailExtension);
                        controlPoint3.x += tailSin;
                        controlPoint3.y += tailCos;
                    }

                    // The outline runs forward with controls 1 and 2 and back with 4 and 3, and is
                    // then filled.
                    Path hopoPath = new Path();
                    hopoPath.moveTo( p0.x, p0.y );
                    hopoPath.cubicTo( controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, p1.x, p1.y );
                    hopoPath.cubicTo( controlPoint4.x, controlPoint4.y, controlPoint3.x, controlPoint3.y, p0.x, p0.y );
                    hopoPath.close();
                    context.drawPath( hopoPath, paint );
                }
            }
        }
    }

    /**
     * Draws one slanted stroke per tremolo speed step, half an interSpace apart, centred on the
     * stem. For stem-down beats the stack ends one interSpace above the stem's bottom end; for
     * stem-up beats it starts 1.5 interSpaces below the stem's top. Each stroke is two interSpaces
     * wide and rises a third of one to the right.
     */
    private void drawTremoloOfVoice( Canvas context, Voice voice ) {
        for (Beat gpBeat : voice.getBeats()) {
            if (!gpBeat.isTremolo())
                continue;
            // The number of strokes equals the tremolo speed value.
            int spacingCount = gpBeat.getTremoloSpeed();
            BeatStemInfo stemInfo = beatStemInfo( gpBeat );

            float y2 = interSpace / (float)2.0f;
            // Horizontal centre of the strokes: half an interSpace right of x for stem-up beats,
            // or half an interSpace left of the two-sided shift for stem-down beats.
            float y3 = stemInfo.x + (stemInfo.stemDown ? stemInfo.xOffsetWhenStemDown - interSpace / (float)2.0f : interSpace / (float)2.0f);
            float y1;
            if (stemInfo.stemDown)
                y1 = stemInfo.effectiveMaxYWithStem - spacingCount * y2 - interSpace / (float)2.0f;
            else
                y1 = stemInfo.effectiveMinYWithStem + interSpace * 3.0f / (float)2.0f;

            paint.reset();
            paint.setColor( NOTE_COLOR );
            paint.setAntiAlias( true );
            paint.setStyle( Paint.Style.FILL_AND_STROKE );
            for (int k = 0; k < spacingCount; k++) {
                float xOffset = interSpace / 3.0f;
                Path bezierPath = new Path();
                bezierPath.moveTo( y3 - interSpace, y1 );
                bezierPath.lineTo( interSpace + y3, y1 - xOffset );
                bezierPath.lineTo( interSpace + y3, y1 );
                bezierPath.lineTo( y3 - interSpace, xOffset + y1 );
                context.drawPath( bezierPath, paint );
                y1 += y2;
            }
        }
    }

    //
    // Layout
    //
    @Override
    public void setBar(Bar gpbar) {
        // The key count comes from the master bar and keeps its previous value when there is none.
        // The note cache belongs to the old bar and is dropped; then beaming, stem records and
        // height are rebuilt in that order, with the height guard closed until the records exist.
        if (gpbar != null && gpbar.masterBar() != null)
            sharpCount = gpbar.masterBar().getSharpCount();
        canComputeIdealHeight = false;
        super.setBar( gpbar );

        fakeBeats.clear();
        computeBarBeaming();
        computeBarStemsInfos();
        canComputeIdealHeight = true;
        computeIdealHeight();
    }

    @Override
    protected void computeAccidentalCountWidth() {
        int previousCount;
        int accidentalsToPrint;
        boolean hasPrevious, lastHasPositiveCount;
        float countWidth, naturalWidth;
        StdBar barRenderer;

        // Reserves horizontal room for the key signature: naturals cancelling the previous bar's
        // signs plus this key's flats or sharps, all at accidentalFontRatio, divided by zoom with
        // 10 px padding and 5 px more for accidentalWidth. The natural counts follow the same
        // rules as drawSignatureWithContext.
        if (!considerAccidental || slashMode)
            return;

        barRenderer = (StdBar)previousBarRenderer;
        previousCount = barRenderer != null ? barRenderer.getSharpCount() : 0;
        hasPrevious = previousCount != 0;
        lastHasPositiveCount = previousCount > 0;

        accidentalsToPrint = 0;
        naturalWidth = 0.f;
        // Changing to no signs costs one natural per sign of the previous key.
        if (sharpCount == 0 && hasPrevious) {
            countWidth = bboxOfFontElementWithRatio( FontElement.NATURAL, accidentalFontRatio ).width() * Math.abs( previousCount ) + 0.0f;
        } else {
            float signWidth;
            int signCount;
            if (sharpCount < 0) {
                // Flats
                if (hasPrevious) {
                    // Flats after flats: naturals only for the flats the new key drops. For
                    // example -3 to -1 gives -3 - (-1) = -2, so two naturals, while -1 to -3 gives
                    // 2 and none.
                    if (!lastHasPositiveCount) {
                        previousCount -= sharpCount;
                        if (previousCount <= 0)
                            accidentalsToPrint = previousCount;
                    } else {
                        // Flats after sharps: every previous sharp is cancelled unless both keys
                        // together exceed seven signs; for example 3 sharps to 5 flats gives
                        // overlap 7 - 8 = -1, so 3 - 1 = 2 naturals.
                        int overlap = 7 - ( Math.abs( sharpCount ) + previousCount );
                        if (overlap <= 0)
                            accidentalsToPrint = overlap + previousCount;
                        else
                            accidentalsToPrint = previousCount;
                    }
                    naturalWidth = 0.0f + bboxOfFontElementWithRatio( FontElement.NATURAL, accidentalFontRatio ).width() * Math.abs( accidentalsToPrint );
                }
                signWidth = bboxOfFontElementWithRatio( FontElement.FLAT, accidentalFontRatio ).width();
                signCount = Math.abs( sharpCount );
            } else {
                // Sharps
                if (hasPrevious) {
                    // Sharps after sharps: naturals for the dropped sharps; for example 3 to 1
                    // gives 2 naturals, while 1 to 3 gives none.
                    if (lastHasPositiveCount) {
                        int removed = previousCount - sharpCount;
                        if (removed >= 0)
                            accidentalsToPrint = removed;
                    } else {
                        // Sharps after flats follow the same overlap rule; for example 4 flats to
                        // 4 sharps gives 7 - 8 = -1, so 3 naturals.
                        accidentalsToPrint = Math.abs( previousCount );
                        int overlap = 7 - ( sharpCount + accidentalsToPrint );
                        if (overlap <= 0)
                            accidentalsToPrint += overlap;
                    }
                    naturalWidth = 0.0f + bboxOfFontElementWithRatio( FontElement.NATURAL, accidentalFontRatio ).width() * accidentalsToPrint;
                }
                signWidth = bboxOfFontElementWithRatio( FontElement.SHARP, accidentalFontRatio ).width();
                signCount = sharpCount;
            }
            countWidth = naturalWidth + signWidth * signCount;
        }
        // Example: two naturals and one sharp, each 10 px wide, at zoom 2 give 30 / 2 + 10 = 25,
        // so accidentalWidth is 30.
        countWidth /= zoom;
        countWidth += 10.0f;
        accidentalWidth = countWidth + 5.0f;
    }

    @Override
    protected void computeIdealHeight() {
        // Skipped while the guard is closed or before a bar is set, because it reads the stem
        // records.
        if (!canComputeIdealHeight)
            return;

        if (bar == null)
            return;

        // Baseline extent relative to the top line: from two interSpaces above it to seven below
        // it.
        float minY = -interSpace * (float)2.0f;
        float maxY = interSpace * (float)5.0f + interSpace * (float)2.0f;

        for (int i = 0; i < 4; i++) {
            Voice voice = bar.getVoiceAtIndex( i );
            if (voice == null)
                continue;

            for (Beat beat : voice.getBeats()) {
                if (beat.getIndex() >= MAXIMUM_BEATS)
                    break;

                BeatStemInfo si = stemsInfosOfVoice[ i ][ beat.getIndex() ];
                boolean stemDown = si.stemDown;

                // Each beat widens the extent to its stem-inclusive range plus one interSpace on
                // each side, converted to values relative to the top line.
                float yMin = si.effectiveMinYWithStem - firstLineOffset - interSpace;
                float yMax = si.effectiveMaxYWithStem - firstLineOffset + interSpace;

                // Tuplet beats reserve two more interSpaces on the stem side for the number or
                // bracket; the test requires both numerator and denominator to differ from 1.
                if (beat.getTupletNum() != 1 && beat.getTupletDen() != 1) {
                    if (stemDown)
                        yMax += interSpace * (float)2.0f;
                    else
                        yMin -= interSpace * (float)2.0f;
                }

                float extraHeightAbove = 0.0f;
                float extraHeightBelow = 0.0f;
                for (Note note : notesOfBeats( beat )) {
                    int noteIndex = computeInterLineOfNote( note );
                    float yNoteMin = (noteIndex - 1) * interSpace / (float)2.0f;
                    float yNoteMax = (noteIndex + 1) * interSpace / (float)2.0f;

                    // ( Hopo = Hammer-On / Pull-Off )
                    // Slur marking are represented by curved line.
                    // Since they're drawn out of rects, they require space at the end of the line
                    if (note.isHopoOrigin() || note.isHopoDestination()) {
                        if (stemDown)
                            extraHeightAbove = Math.max( extraHeightAbove, interSpace * 2.5f );
                        else
                            extraHeightBelow = Math.max( extraHeightBelow, interSpace * 2.5f );
                    }

                    // Articulation marks stack one interSpace each on the side away from the stem,
                    // plus one interSpace of clearance; for example staccato and accent together
                    // need three interSpaces.
                    int modifierCount = note.isStaccato() ? 1 : 0;
                    if (note.isAccent())
                        modifierCount++;
                    if (note.isHeavyAccent())
                        modifierCount++;
                    if (note.isTapping())
                        modifierCount++;

                    if (modifierCount != 0) {
                        modifierCount++;
                        float modifierHeight = modifierCount * interSpace;
                        if (stemDown)
                            extraHeightAbove = Math.max( extraHeightAbove, modifierHeight );
                        else
                            extraHeightBelow = Math.max( extraHeightBelow, modifierHeight );
                    }

                    // Only the top note's accidental adds height: half the sharp or flat glyph
                    // height above the extent found so far.
                    if (note == si.highestNote && ( note.getAccidentalType() != Note.AccidentalType.NO_ACCIDENTAL || accidentalMaskForNote( note ) > 0 )) {
                        float accidentalHeight;
                        if (note.getAccidentalType() != Note.AccidentalType.DOUBLE_FLAT && note.getAccidentalType() != Note.AccidentalType.FLAT)
                            accidentalHeight = bboxOfFontElement( FontElement.SHARP ).height();
                        else
                            accidentalHeight = bboxOfFontElement( FontElement.FLAT ).height();
                        extraHeightAbove += accidentalHeight / (float)2.0f;
                    }
                    yMin = Math.min( yMin, yNoteMin );
                    yMax = Math.max( yMax, yNoteMax );
                }

                minY = Math.min( minY, yMin - extraHeightAbove );
                maxY = Math.max( maxY, yMax + extraHeightBelow );
            }
        }

        // The top line moves so the topmost content starts at y 0, and the height covers
        // everything. Example: with only the baseline extent at interSpace 10, minY -20 and maxY
        // 70 give firstLineOffset 20 and height 90; setFirstLineOffset also shifts the stem
        // records.
        setFirstLineOffset( -minY - 0.0f );
        idealHeight = (int)( maxY - minY + 0.0f );
    }

    /**
     * Draws, left to right, the clef (when drawCle), the key signature (when drawAccidental) and
     * the time signature (when drawSignature). Each part starts where the previous part's reserved
     * width ends, in zoomed and aspect-scaled units.
     */
    private void drawSignatureWithContext( Canvas context ) {
        float drawSize;
        float barSizeInZoomedWindowCoordinates;
        RectF boundingBox;

        paint.reset();
        paint.setColor( NOTE_COLOR );
        paint.setStyle( Paint.Style.FILL_AND_STROKE );

        drawSize = 0.f;

        if (drawCle) {
            if (!slashMode) {
                // The clef is centred in a 46-unit slot scaled by zoom and aspect ratio, and
                // drumkit tracks get the neutral clef. In slash mode no clef is drawn, but the
                // slot is still reserved.
                barSizeInZoomedWindowCoordinates = zoom * 46.f * widthAspectRatio / 2.0f;
                if (bar.getParentTrack().isDrumkit()) {
                    boundingBox = bboxOfFontElement( FontElement.NEUTRAL );
                    drawFontElementAtPoint( context, FontElement.NEUTRAL, new PointF( barSizeInZoomedWindowCoordinates - boundingBox.width() / 2.0f, firstLineOffset + interSpace * 2.0f ) );
                } else {
                    switch( bar.getClef() ) {
                        case G2:
                            boundingBox = bboxOfFontElement( FontElement.G_CLEF );
                            // Each clef glyph is anchored at its own height: G three spaces below
                            // the top line, F one space below it, C on the middle line for C3 and
                            // one space below the top line for C4.
                            drawFontElementAtPoint( context, FontElement.G_CLEF, new PointF( barSizeInZoomedWindowCoordinates - boundingBox.width() / 2.0f, firstLineOffset + interSpace * 3.0f ) );
                            break;
                        case F4:
                            boundingBox = bboxOfFontElement( FontElement.F_CLEF );
                            drawFontElementAtPoint( context, FontElement.F_CLEF, new PointF( barSizeInZoomedWindowCoordinates - boundingBox.width() / 2.0f, firstLineOffset + interSpace * 1.0f ) );
                            break;
                        case C3:
                            boundingBox = bboxOfFontElement( FontElement.C_CLEF );
                            drawFontElementAtPoint( context, FontElement.C_CLEF, new PointF( barSizeInZoomedWindowCoordinates - boundingBox.width() / 2.0f, firstLineOffset + interSpace * 2.0f ) );
                            break;
                        case C4:
                            boundingBox = bboxOfFontElement( FontElement.C_CLEF );
                            drawFontElementAtPoint( context, FontElement.C_CLEF, new PointF( barSizeInZoomedWindowCoordinates - boundingBox.width() / 2.0f, firstLineOffset + interSpace * 1.0f ) );
                            break;
                        default:
                            break;
                    }
                }
            }
            drawSize = zoom * 46.f * widthAspectRatio + 0.0f;
        }

        float accidentalDrawOffsetX = drawSize;
        // Key-signature drawing starts right after the clef slot; drawSize is 0 when no clef slot
        // is reserved.
        if (drawAccidental) {
            float staffHeight = interSpace * (float)5.0f;

            StdBar previousBar = (StdBar)previousBarRenderer;
            int previousCount = previousBar != null ? previousBar.getSharpCount() : 0;
            boolean hasPrevious = previousCount != 0;
            boolean lastHasPositiveCount = previousCount > 0;
            float natSigWidth = bboxOfFontElementWithRatio( FontElement.NATURAL, accidentalFontRatio ).width();
            float naturalOffsetY = 0.f;

            // Naturals that cancel flats are moved by the natural glyph's right-anchor y; those
            // that cancel sharps are not.
            if (!lastHasPositiveCount)
                naturalOffsetY = rightAnchorOfFontElement( FontElement.NATURAL ).y;

            if (sharpCount == 0) {
                if (hasPrevious) {
                    float x = accidentalDrawOffsetX;
                    // Naturals use the positions of the signs they cancel, read from the previous
                    // key's table.
                    for (int i = 0; i < Math.abs( previousCount ); i++) {
                        float y = ( lastHasPositiveCount ? sharpsRatio[ i ] : flatsRatio[ i ] ) * staffHeight + firstLineOffset - interSpace / (float)2.0f + naturalOffsetY;
                        drawFontElementCenteredAtPoint( context, FontElement.NATURAL, new PointF( x, y ) );
                        x += natSigWidth;
                    }
                }
            } else if (sharpCount < 0) {
                // Flats
                float x = accidentalDrawOffsetX;
                if (hasPrevious) {
                    int k;
                    int naturalCount = previousCount;
                    // Flats after flats: naturals cancel only the previous flats beyond the new
                    // count, indices |new| to |old| - 1. After sharps they cancel from the first
                    // sharp, limited by the seven-position overlap.
                    if (!lastHasPositiveCount) {
                        naturalCount = Math.abs( previousCount );
                        k = Math.abs( sharpCount );
                    } else {
                        int overlap = 7 - ( Math.abs( sharpCount ) + previousCount );
                        if (overlap <= 0)
                            naturalCount += overlap;
                        k = 0;
                    }
                    for (; k < naturalCount; k++) {
                        float y = ( lastHasPositiveCount ? sharpsRatio[ k ] : flatsRatio[ k ] ) * staffHeight + firstLineOffset - (float)2.0f + naturalOffsetY;
                        drawFontElementCenteredAtPoint( context, FontElement.NATURAL, new PointF( x, y ) );
                        x += natSigWidth;
                    }
                    // One extra natural width separates the cancelling naturals from the new
                    // signs.
                    x += natSigWidth;
                }

                float flatWidth = bboxOfFontElementWithRatio( FontElement.FLAT, accidentalFontRatio ).width();

                for (int i = 0; i < Math.abs( sharpCount ); i++) {
                    // The n-th flat sits at flatsRatio[n] of the staff height, moved 2 px up and
                    // by the flat glyph's left-anchor y.
                    float y = flatsRatio[ i ] * staffHeight + firstLineOffset - (float)2.0f + leftAnchorOfFontElement( FontElement.FLAT ).y;
                    drawFontElementCenteredAtPoint( context, FontElement.FLAT, new PointF( x, y ) );
                    x += flatWidth;
                }
            } else {
                // Sharps
                float x = accidentalDrawOffsetX;
                if (hasPrevious) {
                    // Sharps after sharps: naturals for indices from the new count up to the old
                    // count - 1. After flats: naturals from the first flat, limited by the overlap
                    // rule.
                    int k = sharpCount;
                    int naturalCount = previousCount;
                    if (!lastHasPositiveCount) {
                        naturalCount = Math.abs( previousCount );
                        int overlap = 7 - ( sharpCount + naturalCount );
                        if (overlap <= 0)
                            naturalCount += overlap;
                        k = 0;
                    }
                    for (; k < naturalCount; k++) {
                        float y = ( lastHasPositiveCount ? sharpsRatio[ k ] : flatsRatio[ k ] ) * staffHeight + firstLineOffset - 2.0f + naturalOffsetY;
                        drawFontElementCenteredAtPoint( context, FontElement.NATURAL, new PointF( x, y ) );
                        x += natSigWidth;
                    }
                    x += natSigWidth;
                }

                float sharpWidth = bboxOfFontElementWithRatio( FontElement.SHARP, accidentalFontRatio ).width();

                // The n-th sharp sits at sharpsRatio[n] of the staff height, moved 2 px up.
                for (int k = 0; k < sharpCount; k++) {
                    float y = sharpsRatio[ k ] * staffHeight + firstLineOffset - 2.0f;
                    drawFontElementCenteredAtPoint( context, FontElement.SHARP, new PointF( x, y ) );
                    x += sharpWidth;
                }
            }
            // The time signature starts after the reserved key-signature width, converted to drawn
            // units by zoom and aspect ratio.
            accidentalDrawOffsetX += accidentalWidth * zoom * widthAspectRatio;
        }
        if (drawSignature) {
            // Digits are drawn from the ones place leftwards, and a single digit is shifted half a
            // digit width right to centre it. Example: 12 puts 2 in column 1 and 1 in column 0.
            // Only one or two digits are laid out.
            int numerator = bar.masterBar().getSigNumerator();
            int denominator = bar.masterBar().getSigDenominator();

            int digit, numeratorIter = 1, denominatorIter = 1;
            if (numerator > 9)
                numeratorIter = 2;

            if (denominator > 9)
                denominatorIter = 2;

            float digitWidth = interSpace * (float)3.0f / (float)2.0f;

            for (int alt = 0; alt < numeratorIter; alt++) {
                digit = numerator % 10;
                numerator /= 10;
                // The numerator sits one interSpace below the top line and the denominator three.
                float textY = interSpace + firstLineOffset;
                float textX = 6.0f + accidentalDrawOffsetX + (numeratorIter - 1 - alt) * digitWidth + ( numeratorIter == 1 ? digitWidth / (float)2.0f : 0.0f );
                drawFontElementAtPoint( context, fontElementForDigit( digit ), new PointF( textX, textY ) );
            }

            for (int alt = 0; alt < denominatorIter; alt++) {
                digit = denominator % 10;
                denominator /= 10;
                float textY = interSpace * 3.0f + firstLineOffset;
                float textX = accidentalDrawOffsetX + 6.0f + (denominatorIter - 1 - alt) * digitWidth + ( denominatorIter == 1 ? digitWidth / (float)2.0f : 0.0f );
                drawFontElementAtPoint( context, fontElementForDigit( digit ), new PointF( textX, textY ) );
            }
        }
    }

    /**
     * Picks a percussion head from the drum element and its variation. Elements without a special
     * head, and element 1 with variations other than 1 or 2, fall back to a normal head chosen
     * from the longest beat of the bar at this drawing tick.
     */
    private FontElement drumkitNoteHead( Note note )
    {
        switch (note.getElement())
        {
            case 1:
            {
                if (note.getVariation() == 1)
                    return FontElement.EMPTY_HARMONIC;
                if (note.getVariation() == 2)
                    return FontElement.CROSS;
                break;
            }
            case 2:
            case 3:
            case 4:
                return FontElement.TRIANGLE;

            case 10:
            {
                switch (note.getVariation()) {
                    case 0:
                    {
                        return FontElement.CROSS;
                    }
                    case 1:
                    {
                        return FontElement.HALF_CROSS;
                    }
                    case 2:
                    {
                        return FontElement.CIRCLE_CROSS;
                    }
                    default:
                    {
                        return FontElement.CROSS;
                    }
                }
            }

            case 11:
            {
                return FontElement.CROSS;

            }
            case 12:
            case 13:
            {
                return FontElement.STRONG_CROSS;

            }

            case 14:
            {
                return FontElement.CROSS;
            }
            case 15:
            {
                switch (note.getVariation()) {
                    case 0:
                    {
                        return FontElement.CROSS;
                    }
                    case 1:
                    {
                        return FontElement.EDGE_CROSS;
                    }
                    case 2:
                    {
                        return FontElement.EMPTY_HARMONIC;
                    }
                    default:
                    {
                        return FontElement.CHINA_CROSS;
                    }
                }
            }

            case 16:
            {
                return FontElement.CHINA_CROSS;
            }

            default:
                break;
        }

        // Fallback: the head follows the longest beat of the bar at this note's drawing tick.
        Beat gpBeat = bar.longestBeatAtDrawingTick( note.getParentBeat().getDrawingTime() );

        if (gpBeat.getRhythm() == Beat.RhythmValue.NOTEVALUE_HALF)
            return FontElement.HALF;

        if (gpBeat.getRhythm().value() <= Beat.RhythmValue.NOTEVALUE_WHOLE.value())
            return FontElement.WHOLE;

        return FontElement.QUARTER;
    }

    /**
     * Head glyph for a note: dead and grace notes first, then drum heads. Otherwise the head is
     * sized by the longest rhythm among all beats of the bar at this drawing tick that have a note
     * on the same staff position, so a head shared between voices shows the longer value.
     * Harmonics use harmonic heads, and slash mode uses slash heads.
     */
    FontElement noteHead( Note note ) {
        if (note.isMute())
            return FontElement.DEADNOTE;

        if (note.getParentBeat().isGraceNote())
            return slashMode ? FontElement.SLASHHEAD : FontElement.QUARTER;

        // drumkit specific
        if (bar.getParentTrack().isDrumkit())
            return drumkitNoteHead( note );

        int drawingNoteIndex = computeInterLineOfNote( note );
        // All beats of the bar, across voices, at this note's drawing time.
        List<Beat> beats = bar.beatsAtDrawingTick( note.getParentBeat().getDrawingTime() );
        Beat.RhythmValue maximumValue = note.getParentBeat().getRhythm();
        Iterator<Beat> beatIt = beats.iterator();
        Iterator<Note> noteIt;
        Beat tmpBeat;
        Note tmpNote;

        // find the longest beat for this noteIndex
        while (beatIt.hasNext()) {
            tmpBeat = beatIt.next();
            if (tmpBeat.getNotes() == null)
                continue;

            noteIt = tmpBeat.getNotes().iterator();
            while (noteIt.hasNext()) {
                tmpNote = noteIt.next();

                if ((computeInterLineOfNote( tmpNote ) == drawingNoteIndex)) {

                    // A smaller value() means a longer note, so this keeps the longest.
                    if (tmpBeat.getRhythm().value() < maximumValue.value())
                        maximumValue = tmpBeat.getRhythm();
                }
            }
        }

        // get the longest beat for this Y position
        FontElement headElement = FontElement.QUARTER;
        if (slashMode) {
            headElement = FontElement.SLASHHEAD;
            if (maximumValue.value() <= Beat.RhythmValue.NOTEVALUE_HALF.value())
                headElement = FontElement.SLASH_WHOLE_HEAD;
        } else {
            if (note.getHarmonicType() != Note.HarmonicType.NO_HARMONIC) {
                headElement = FontElement.HARMONIC;
                if (maximumValue.value() <= Beat.RhythmValue.NOTEVALUE_HALF.value())
                    headElement = FontElement.EMPTY_HARMONIC;
            }
            else {
                if (maximumValue == Beat.RhythmValue.NOTEVALUE_HALF)
                    headElement = FontElement.HALF;
                if (maximumValue.value() <= Beat.RhythmValue.NOTEVALUE_WHOLE.value())
                    headElement = FontElement.WHOLE;
            }
        }
        return headElement;
    }

    /**
     * Slash and drum staves never show key-based accidentals.
     */
    private int accidentalMaskForNote( Note note ) {
        if (slashMode)
            return 0;

        if (bar.getParentTrack().isDrumkit())
            return 0;

        return accidentalMaskForPitch( pitchOfNote( note ) );
    }

    /**
     * Returns the notes to draw for a beat, cached per beat object in fakeBeats and found by a
     * linear search. In slash mode, non-rest beats show only their last note. Otherwise each
     * harmonic other than none or natural is followed by a clone marked as non-harmonic, so the
     * chord also carries a plain copy. Without such harmonics the beat's own list is returned, so
     * callers must not change it.
     */
    List<Note> notesOfBeats( Beat beat ) {
        Iterator<FakeBeat> iterator = fakeBeats.iterator();
        FakeBeat s = null;

        while (iterator.hasNext()) {
            s = iterator.next();

            if (s.beat == beat )
                return s.notes;
        }

        s = new FakeBeat();
        fakeBeats.add( s );
        s.beat = beat;

        if (slashMode) {
            // if rest: show rests as well
            if (beat.isRest()) {
                s.notes = beat.getNotes();
            } else {
                s.notes = new ArrayList<Note>();
                s.notes.add( beat.lastNote() );
            }
        } else {
            boolean hasHarmonic = false;
            for (Note note : beat.getNotes()) {
                if (note.getHarmonicType() == Note.HarmonicType.NO_HARMONIC || note.getHarmonicType() == Note.HarmonicType.NATURAL)
                    continue;
                hasHarmonic = true;
            }

            if (!hasHarmonic) {
                s.notes = beat.getNotes(); // no harmonics - reuse existing note array
            } else {
                s.notes = new ArrayList<Note>();
                for (Note note : beat.getNotes()) {
                    s.notes.add( note );
                    if (note.getHarmonicType() == Note.HarmonicType.NO_HARMONIC || note.getHarmonicType() == Note.HarmonicType.NATURAL)
                        continue;

                    // The clone keeps the parent beat but drops the harmonic type, so placement
                    // and noteHead treat it as a plain note.
                    Note dup = note.clone();
                    dup.setParentBeat( note.getParentBeat() );
                    dup.setHarmonicType( Note.HarmonicType.NO_HARMONIC );
                    s.notes.add( dup );
                }
            }
        }
        return s.notes;
    }


    /**
     * Staff position, in half-spaces below the top line, of a pitch: a clef-dependent base for the
     * octave minus the pitch class's diatonic steps from sharpSpaces or flatSpaces. Example for
     * clef G2: pitch 64 is class 4 in octave 5, base (5 - 5) * 7 + 3 = 3, minus sharpSpaces[4] = 2
     * gives position 1. Unknown clefs return 0.
     */
    private int computeInterLineOfPitch( int pitch ) {
        int y;
        int octave;

        int noteIndex = pitch % 12;
        octave = pitch / 12;

        switch (bar.getClef()) {
            case G2:
                y = (5 - octave) * 7 + 3;
                break;
            case F4:
                y = (3 - octave) * 7 + 5;
                break;
            case C3:
                y = 4 + (4 - octave) * 7;
                break;
            case C4:
                y = (4 - octave) * 7 + 2;
                break;
            default:
                return 0;
        }
        return y - (sharpCount >= 0 ? sharpSpaces[ noteIndex ] : flatSpaces[ noteIndex ]);
    }

    /**
     * Looks up the key mask for a pitch; negative pitches give a class outside 0 to 11, which
     * falls back to class 0. Example: sharpCount -2 reads row 1 of flats.
     */
    private int accidentalMaskForPitch( int pitch ) {
        int pitchClass = pitch % 12;
        if (pitchClass < 0 || pitchClass >= 12)
            pitchClass = 0;

        int[][] signatureArray;
        if (sharpCount >= 0)
            signatureArray = sharps;
        else
            signatureArray = flats;

        int iterator = sharpCount >= 0 ? sharpCount : Math.abs( sharpCount ) - 1;

        return signatureArray[ iterator ][ pitchClass ];
    }

    /**
     * Pitch used for placement. Stringed tracks add tuning, fret and capo, plus the harmonic
     * overtone unless ignoreHarmonic skips it for an artificial harmonic. A partial capo raises
     * open strings in its mask by the capo and lower frets up to it (fret 1 with capo 3 gains 2),
     * and an octave is removed when the transposition pitch is 0. Pitched tracks use tone plus
     * (octave - 1) * 12; other tracks a fixed 45.
     */
    private int pitchOfNoteIgnoringHarmonic( Note note, boolean ignoreHarmonic ) {
        int m;
        if (trackIsStringed) {
            m = trackTuning[ note.getString() ];
            m += note.getFret();
            m += bar.getParentTrack().getCapo();
            if (!ignoreHarmonic || note.getHarmonicType() == Note.HarmonicType.NO_HARMONIC || note.getHarmonicType() == Note.HarmonicType.NATURAL) {
                m += note.harmonicOvertone();
            }

            // The partial capo applies to strings whose bit is set in the mask, bit n for string
            // n.
            if ((bar.getParentTrack().getPartialCapoMask() & ( 1 << note.getString() )) != 0) {
                if (note.getFret() == 0)
                    m += bar.getParentTrack().getPartialCapo();
                else if (note.getFret() < bar.getParentTrack().getPartialCapo())
                    m += bar.getParentTrack().getPartialCapo() - note.getFret();
            }

            if (note.getParentBeat().getParentVoice().getParentBar().getParentTrack().getTranspositionPitch() == 0)
                m += -12;

            // Undoing the written accidental places the note on the unaltered step, where drawRect
            // draws its sign; for example a written flat adds 1.
            if (note.getAccidentalType() != Note.AccidentalType.NO_ACCIDENTAL) {
                if (note.getAccidentalType() == Note.AccidentalType.FLAT) {
                    m += 1;
                } else {
                    if (note.getAccidentalType() == Note.AccidentalType.SHARP) {
                        m += -1;
                    } else {
                        if (note.getAccidentalType() == Note.AccidentalType.DOUBLE_FLAT) {
                            m += 2;
                        } else {
                            if (note.getAccidentalType() == Note.AccidentalType.DOUBLE_SHARP) {
                                m += -2;
                            }
                        }
                    }
                }
            }

            // Clamped to 0 to 127, so the division and remainder by 12 in computeInterLineOfPitch
            // get non-negative inputs.
            if (m < 0)
                m = 0;

            if (m > 127)
                m = 127;
        } else if (trackIsPitched) {
            m = note.getTone() + (note.getOctave() - 1) * 12;
        } else
            m = 45;

        return m;
    }

    private int pitchOfNote( Note note ) {
        return pitchOfNoteIgnoringHarmonic( note, false );
    }

    /**
     * In slash mode every note sits on the middle line (position 4). Drum elements 0 to 17 map
     * through a fixed table of positions, and other elements go to 0, as do notes whose string,
     * fret, tone or octave is -1.
     */
    private int computeInterLineOfNoteIgnoringHarmonic( Note note, boolean ignoreHarmonic ) {
        if (slashMode)
            return 4;

        if (bar.getParentTrack().isDrumkit()) {
            // Staff position per drum element index 0 to 17.
            int[] drumlineForElement = { 7, 3, 2, 1, 0, 6, 5, 4, 2, 1, -1, 9, -1, -2, -2, 0, -3, 0 };

            // ignore unknown drum elements
            if (note.getElement() < 0 || note.getElement() > 17)
                return 0;

            return drumlineForElement[ note.getElement() ];
        }

        // avoid crash for null-values
        if (trackIsStringed && ( note.getString() == -1 || note.getFret() == -1 ))
            return 0;

        if (trackIsPitched && ( note.getTone() == -1 || note.getOctave() == -1 ))
            return 0;

        int pitch = pitchOfNoteIgnoringHarmonic( note, ignoreHarmonic );
        return computeInterLineOfPitch( pitch );
    }

    private int computeInterLineOfNote( Note note ) {
        return computeInterLineOfNoteIgnoringHarmonic( note, false );
    }

    /**
     * Offset added to the computed stem end for cross and dead-note heads: half an interSpace down
     * for stem-down crosses, a quarter up for stem-up crosses, a third either way for dead notes.
     * Other heads get none.
     */
    private float stemAdjustmentForElementStemDown( FontElement fontElement, boolean stemDown ) {
        switch (fontElement) {
            case CROSS:
                return stemDown ? interSpace / (float)2.0f : -interSpace / (float)4.0f;
            case STRONG_CROSS:
                return stemDown ? interSpace / (float)2.0f : -interSpace / (float)4.0f;
            case EDGE_CROSS:
                return stemDown ? interSpace / (float)2.0f : -interSpace / (float)4.0f;
            case DEADNOTE:
                return stemDown ? interSpace / (float)3.0f : -interSpace / (float)3.0f;
        }
        return 0.f;
    }

    //
    // Layout
    //

    private void computeBarStemsInfos() {
        // Two passes per voice. The first builds each beat's record from its own notes: x,
        // notehead range, two-sided shift, scale and a direction chosen by voice count. The second
        // revisits beaming groups to give each one a single direction and beam-aligned stem ends,
        // then sets stem ends for unbeamed half-or-shorter notes. Needs beamingOfVoice filled for
        // the current bar.
        if (bar == null)
            return;

        float printzoom = (interSpace + 2.f) / interSpace;

        for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
            Voice voice = bar.getVoiceAtIndex( voiceIndex );
            if (voice == null)
                continue;

            if (voice.beatCount() == 0)
                continue;

            BeatStemInfo[] voiceStemsInfos = stemsInfosOfVoice[ voiceIndex ];

            int intBeatIndex = 0;
            for (Beat beat : voice.getBeats()) {
                // intBeatIndex counts beats in iteration order and serves as the slot; later code
                // also indexes slots by beat.getIndex(), so the two must match.
                if (intBeatIndex >= MAXIMUM_BEATS)
                    break;

                if (voiceStemsInfos[ intBeatIndex ] == null)
                    voiceStemsInfos[ intBeatIndex ] = new BeatStemInfo();

                float xPos = beat.getxPosition();

                // Rests get no scale and a stem range covering the whole staff, which beam
                // placement and bounding boxes read.
                if (beat.isRest()) {
                    voiceStemsInfos[ intBeatIndex ].beat = beat;
                    voiceStemsInfos[ intBeatIndex ].x = xPos + 0.5f;
                    voiceStemsInfos[ intBeatIndex ].factor = 0.0f;
                    voiceStemsInfos[ intBeatIndex ].effectiveMinYWithStem = firstLineOffset;
                    voiceStemsInfos[ intBeatIndex ].effectiveMaxYWithStem = firstLineOffset + interSpace * 4.0f;
                } else {

                    // get the longest beat for this Y position
                    FontElement headElement = FontElement.QUARTER;
                    if (slashMode) {
                        headElement = FontElement.SLASHHEAD;
                        if (beat.getRhythm().value() <= Beat.RhythmValue.NOTEVALUE_HALF.value()) {
                            headElement = FontElement.SLASH_WHOLE_HEAD;
                        }
                    } else {
                        if (beat.getRhythm() == Beat.RhythmValue.NOTEVALUE_HALF) {
                            headElement = FontElement.HALF;
                        }
                        if (beat.getRhythm().value() <= Beat.RhythmValue.NOTEVALUE_WHOLE.value()) {
                            headElement = FontElement.WHOLE;
                        }
                    }

                    Note fllNotes[] = new Note[MAXIMUM_LINE_COUNT];
                    float fllOffsets[] = new float[MAXIMUM_LINE_COUNT];
                    List<Note> gpNotes = notesOfBeats( beat );
                    boolean twoSided = false;

                    // pass 1: find notes which are present above and below
                    for (Note note : gpNotes) {
                        int noteIndex = computeInterLineOfNote( note );
                        fllNotes[ interlineToIndex( noteIndex ) ] = note;
                        if (fllNotes[ interlineToIndex( noteIndex ) - 1 ] == null && fllNotes[ interlineToIndex( noteIndex ) + 1 ] == null)
                            continue;
                        twoSided = true;
                    }
                    // Stored so drawing, bounding boxes and dot placement reuse the decision.
                    voiceStemsInfos[ intBeatIndex ].twoSided = twoSided;

                    // pass 2: mirror note head of neighbouring notes
                    if (twoSided) {
                        float xOffsetNormal = rightAnchorOfFontElementWithRatio( headElement, printzoom ).x;
                        float xOffsetInverted = -leftAnchorOfFontElementWithRatio( headElement, printzoom ).x;

                        for (int noteIdx = MAXIMUM_LINE_COUNT - 2; noteIdx >= 0; noteIdx--) {
                            if (fllNotes[ noteIdx + 1 ] != null) {
                                if (fllNotes[ noteIdx + 1 ] != null && fllOffsets[ noteIdx + 1 ] == xOffsetNormal)
                                    fllOffsets[ noteIdx ] = xOffsetInverted;
                                else
                                    fllOffsets[ noteIdx ] = xOffsetNormal;
                            }
                        }
                    }

                    voiceStemsInfos[ intBeatIndex ].beat = beat;
                    // x is floored to whole pixels for notes.
                    voiceStemsInfos[ intBeatIndex ].x = (float)Math.floor( xPos );
                    voiceStemsInfos[ intBeatIndex ].factor = beat.isGraceNote() ? GRACE_FACTOR : 1.f;

                    Note highestNote = null;
                    boolean firstNote = true;
                    int notesInUpperHalf = 0;
                    int interlinesMax = 0;
                    int interlinesMin = 0;
                    Note lowestNote = null;
                    for (Note note : gpNotes) {
                        int noteIndex = computeInterLineOfNote( note );
                        float yPos = firstLineOffset + noteIndex * interSpace / (float)2.0f;
                        // Notes at or above the middle line (position 4 or less) are counted for
                        // the one-voice direction rule below.
                        if (noteIndex <= 4)
                            notesInUpperHalf++;

                        if (firstNote) {
                            voiceStemsInfos[ intBeatIndex ].minY = yPos;
                            voiceStemsInfos[ intBeatIndex ].maxY = yPos;
                            interlinesMax = noteIndex;
                            interlinesMin = interlinesMax;
                            highestNote = note;
                            lowestNote = highestNote;
                            firstNote = false;
                        } else {
                            // Larger positions are lower on the staff, so lowestNote follows the
                            // maximum and highestNote the minimum.
                            if (noteIndex > interlinesMax) {
                                interlinesMax = noteIndex;
                                lowestNote = note;
                            }
                            if (noteIndex < interlinesMin) {
                                interlinesMin = noteIndex;
                                highestNote = note;
                            }

                            if (yPos < voiceStemsInfos[ intBeatIndex ].minY)
                                voiceStemsInfos[ intBeatIndex ].minY = yPos;

                            if (yPos > voiceStemsInfos[ intBeatIndex ].maxY)
                                voiceStemsInfos[ intBeatIndex ].maxY = yPos;
                        }

                        // Assigned for every note but depends only on the beat: the head width at
                        // the beat's scale for two-sided chords, otherwise 0.
                        voiceStemsInfos[ intBeatIndex ].xOffsetWhenStemDown = twoSided ? bboxOfFontElementWithRatio( headElement, voiceStemsInfos[ intBeatIndex ].factor * printzoom ).width() : 0.f;
                    }

                    // stem orientation
                    if (slashMode)
                        voiceStemsInfos[ intBeatIndex ].stemDown = false;
                    else {
                        // Direction by the number of voices in use. Alone, stems go down when more
                        // than half the notes are at or above the middle line (2 of 3 notes: 2 >
                        // 1). With two voices only voice 1 points down, with three only voice 2,
                        // and with four voices 2 and 3. Slash notation always points up.
                        switch (bar.voiceUsedCount()) {
                            case 1:
                                voiceStemsInfos[ intBeatIndex ].stemDown = notesInUpperHalf > gpNotes.size() / 2;
                                break;
                            case 2:
                                voiceStemsInfos[ intBeatIndex ].stemDown = voiceIndex == 1;
                                break;
                            case 3:
                                voiceStemsInfos[ intBeatIndex ].stemDown = voiceIndex == 2;
                                break;
                            case 4:
                                voiceStemsInfos[ intBeatIndex ].stemDown = voiceIndex >= 2;
                                break;
                            default:
                                voiceStemsInfos[ intBeatIndex ].stemDown = false;
                        }
                    }

                    // Provisional extent of the heads only, half a space past the outer heads;
                    // stems are added in the second pass.
                    voiceStemsInfos[ intBeatIndex ].effectiveMinYWithStem = voiceStemsInfos[ intBeatIndex ].minY - interSpace / (float)2.0f;
                    voiceStemsInfos[ intBeatIndex ].effectiveMaxYWithStem = voiceStemsInfos[ intBeatIndex ].maxY + interSpace / (float)2.0f;

                    voiceStemsInfos[ intBeatIndex ].lowestNote = lowestNote;
                    voiceStemsInfos[ intBeatIndex ].highestNote = highestNote;
                }
                intBeatIndex++;
            }
        }

        // The second pass uses the same normal/grace split as drawing.
        for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
            List<BeatBeamingAttrib> list = beamingOfVoice[ voiceIndex ];
            BeatStemInfo[] voiceStemsInfos = stemsInfosOfVoice[ voiceIndex ];
            Voice voice = bar.getVoiceAtIndex( voiceIndex );
            if (voice == null)
                continue;

            for (int beamType = 0; beamType < 2; beamType++) {
                int beatCount = voice.beatCount();

                for (int intBeatIndex = 0; intBeatIndex < beatCount && intBeatIndex < MAXIMUM_BEATS; intBeatIndex++) {
                    BeatBeamingAttrib attrib = list.get( intBeatIndex );
                    if (beamType != 0 && !attrib.getBeat().isGraceNote())
                        continue;

                    if (beamType == 0 && attrib.getBeat().isGraceNote())
                        continue;

                    if (beatFirst( attrib, beamType )) {
                        // find last beat of this beaming
                        int voiceStart = intBeatIndex;
                        int voiceEnd = intBeatIndex;
                        do {
                            voiceEnd++;
                        } while (!beatLast( list.get( voiceEnd ), beamType ));

                        // drawnRhythm is only assigned to beats inside groups.
                        for (int k = voiceStart; k <= voiceEnd; k++)
                            voiceStemsInfos[ k ].drawnRhythm = list.get( k ).getValue();

                        // the note farthest from the middle line decides the stem direction
                        boolean stemDown = false;
                        int farthestDistance = 0;
                        for (int k = voiceStart; k <= voiceEnd; k++) {
                            for (Note note : notesOfBeats( voiceStemsInfos[ k ].beat )) {
                                int distance = Math.abs( computeInterLineOfNote( note ) - 4 );
                                // Ties go to the later note (>=): a group with notes at positions
                                // 1 and 7, both three away from the middle line, takes the
                                // first-pass direction of whichever beat comes later.
                                if (distance >= farthestDistance) {
                                    stemDown = voiceStemsInfos[ k ].stemDown;
                                    farthestDistance = distance;
                                }
                            }
                        }

                        int maxBeamCount = 0;
                        for (int k = voiceStart; k <= voiceEnd; k++) {
                            // Every beat of the group gets the chosen direction, replacing its
                            // first-pass one.
                            voiceStemsInfos[ k ].stemDown = stemDown;
                            int beamCount = voiceStemsInfos[ k ].drawnRhythm.value() - Beat.RhythmValue.NOTEVALUE_QUARTER.value();
                            if (beamCount > maxBeamCount)
                                maxBeamCount = beamCount;
                        }

                        // Room for the beams beyond the base stem length: a quarter of the stacked
                        // beams' spacing, truncated to whole pixels; for example two beams at
                        // interSpace 10 give (int)(2 * 0.9 * 10 / 4) = 4.
                        int beamsHeight = (int)( maxBeamCount * BEAMING_SPACING * interSpace * voiceStemsInfos[ voiceEnd ].factor / 4.0f );

                        float x1 = voiceStemsInfos[ voiceStart ].x + ( stemDown ? voiceStemsInfos[ voiceStart ].xOffsetWhenStemDown : 0.0f );
                        float x2 = voiceStemsInfos[ voiceEnd ].x + ( stemDown ? voiceStemsInfos[ voiceEnd ].xOffsetWhenStemDown : 0.0f );
                        float yStart = stemDown ? voiceStemsInfos[ voiceStart ].maxY : voiceStemsInfos[ voiceStart ].minY;
                        float yEnd = stemDown ? voiceStemsInfos[ voiceEnd ].maxY : voiceStemsInfos[ voiceEnd ].minY;
                        float yDelta = yEnd - yStart;
                        float xOffset = x2 - x1;

                        // enforce a maximum slope between beams
                        float maxSlope = xOffset * 0.15f;
                        float yBegin;
                        float yFinish;
                        // Beam slope limit: the ends may differ by at most 15% of the group's
                        // width (15 px over 100 px). The start or end is moved toward the other
                        // until the difference equals the limit, always in the direction that
                        // lengthens stems.
                        if (stemDown) {
                            if (yDelta > maxSlope)
                                yStart = yEnd - maxSlope;
                            if (yDelta < -maxSlope)
                                yEnd = yStart - maxSlope;

                            // Beam ends sit one beamed stem length plus the beam room beyond the
                            // chosen heads.
                            float stemLength = DEFAULT_BEAMED_STEM_LENGTH * interSpace * voiceStemsInfos[ voiceEnd ].factor;
                            float beamsOffset = beamsHeight;
                            yBegin = yStart + (stemLength + beamsOffset);
                            yFinish = yEnd + (DEFAULT_BEAMED_STEM_LENGTH * interSpace * voiceStemsInfos[ voiceEnd ].factor + beamsOffset);
                        } else {
                            if (yDelta > maxSlope)
                                yEnd = yStart + maxSlope;
                            if (yDelta < -maxSlope)
                                yStart = yEnd + maxSlope;

                            float stemLength = DEFAULT_BEAMED_STEM_LENGTH * voiceStemsInfos[ voiceEnd ].factor * interSpace;
                            float beamsOffset = beamsHeight;
                            yBegin = yStart - (stemLength + beamsOffset);
                            yFinish = yEnd - (DEFAULT_BEAMED_STEM_LENGTH * voiceStemsInfos[ voiceEnd ].factor * interSpace + beamsOffset);
                        }

                        // Only normal groups are checked against notes and rests: if any head, or
                        // a rest taken at 2.5 spaces below the top line, is closer to the beam
                        // than required, the whole beam moves away by the shortfall. Example at
                        // interSpace 10: a note with one beam beyond the eighth needs (2 + 0.9) *
                        // 10 = 29 px, so a closest gap of 20 px moves the beam 9 px.
                        if (beamType == 0) {
                            // we have to check if a beat can be adapted (especially for drumkit)
                            float minDistance = 10000.0f;
                            float requiredDistance = 0.0f;

                            for (int k = voiceStart; k <= voiceEnd; k++) {
                                // Beam y at this beat, interpolated linearly between (x1, yBegin)
                                // and (x2, yFinish).
                                float beamY = (voiceStemsInfos[ k ].x + (stemDown ? voiceStemsInfos[ k ].xOffsetWhenStemDown : 0.0f) - x1) / xOffset * (yFinish - yBegin) + yBegin;

                                if (voiceStemsInfos[ k ].beat.isRest()) {
                                    // ensure a minimal space for the rest
                                    float restY = firstLineOffset + interSpace * 2.5f;
                                    float distance;
                                    if (stemDown)
                                        distance = beamY - restY;
                                    else
                                        distance = restY - beamY;

                                    if (distance < minDistance)
                                        minDistance = distance;
                                    if (requiredDistance < MINIMAL_STEM_LENGTH_FOR_REST * interSpace)
                                        requiredDistance = MINIMAL_STEM_LENGTH_FOR_REST * interSpace;
                                } else {
                                    float noteY = stemDown ? voiceStemsInfos[ k ].maxY : voiceStemsInfos[ k ].minY;
                                    float distance;
                                    if (stemDown)
                                        distance = beamY - noteY;
                                    else
                                        distance = noteY - beamY;

                                    if (distance < minDistance)
                                        minDistance = distance;

                                    // add required space for the beams
                                    int beamCount = voiceStemsInfos[ k ].drawnRhythm.value() - Beat.RhythmValue.NOTEVALUE_EIGHTH.value();
                                    if (beamCount < 0)
                                        beamCount = 0;
                                    float needed = (MINIMAL_STEM_LENGTH_FOR_NOTE + beamCount * BEAMING_SPACING) * interSpace;
                                    if (requiredDistance < needed)
                                        requiredDistance = needed;
                                }
                            }
                            if (minDistance < requiredDistance) { // move the whole beam
                                float shift = requiredDistance - minDistance;
                                if (stemDown) {
                                    yBegin += shift;
                                    yFinish += shift;
                                } else {
                                    yBegin -= shift;
                                    yFinish -= shift;
                                }
                            }
                        }

                        // adjust stems length
                        for (int k = voiceStart; k <= voiceEnd; k++) {
                            if (voiceStemsInfos[ k ].beat.isRest())
                                continue;
                            if (beamType != 0 && !voiceStemsInfos[ k ].beat.isGraceNote())
                                continue;
                            if (beamType == 0 && voiceStemsInfos[ k ].beat.isGraceNote())
                                continue;

                            // Each stem runs from the beam line to the far-side head (top head for
                            // stem-down, bottom head for stem-up), so it spans the whole chord.
                            float beamY = (voiceStemsInfos[ k ].x + ( stemDown ? voiceStemsInfos[ k ].xOffsetWhenStemDown : 0.0f ) - x1) / xOffset * (yFinish - yBegin) + yBegin;
                            float noteY = stemDown ? voiceStemsInfos[ k ].minY : voiceStemsInfos[ k ].maxY;

                            voiceStemsInfos[ k ].effectiveMinYWithStem = (beamY < noteY) ? beamY : noteY;
                            voiceStemsInfos[ k ].effectiveMaxYWithStem = (beamY > noteY) ? beamY : noteY;
                        }

                        intBeatIndex = voiceEnd;
                        continue;
                    }

                    Beat beat = attrib.getBeat();
                    // Unbeamed rests and values longer than a half keep their record from the
                    // first pass.
                    if (attrib.getBeat().isRest() || attrib.getValue().value() < Beat.RhythmValue.NOTEVALUE_HALF.value())
                        continue;

                    int div = attrib.getValue().value() - Beat.RhythmValue.NOTEVALUE_QUARTER.value();
                    if (div < 0)
                        div = 0;

                    if (attrib.getBeat().isGraceNote())
                        div = 1;

                    // stems of main voices reach at least the middle line
                    float stemTip = firstLineOffset + interSpace * 2.0f;
                    float stemTop;
                    // Example, stem down at interSpace 10 and firstLineOffset 40, head at position
                    // -4: maxY is 20 and the tip at 20 + 3.5 * 10 = 55 falls short of the middle
                    // line at 60, so the stem runs to 60. Grace notes (beamType 1) keep their own
                    // tip.
                    if (voiceStemsInfos[ beat.getIndex() ].stemDown) {
                        float minY = voiceStemsInfos[ beat.getIndex() ].minY;
                        // Stem length grows by FLAGS_SIZE per flag; for example two flags give
                        // (3.5 + 1) interSpaces.
                        float tip = voiceStemsInfos[ beat.getIndex() ].maxY + (DEFAULT_STEM_LENGTH + div * FLAGS_SIZE) * interSpace * voiceStemsInfos[ beat.getIndex() ].factor;
                        if (beamType != 0 || !( tip < stemTip ))
                            stemTip = tip;

                        stemTop = minY + stemAdjustmentForElementStemDown( noteHead( voiceStemsInfos[ beat.getIndex() ].highestNote ), true );
                    } else {
                        float tip = voiceStemsInfos[ intBeatIndex ].minY - (DEFAULT_STEM_LENGTH + div * FLAGS_SIZE) * interSpace * voiceStemsInfos[ intBeatIndex ].factor;
                        float maxY = voiceStemsInfos[ beat.getIndex() ].maxY;
                        if (beamType != 0 || !( tip > stemTip ))
                            stemTip = tip;

                        // For stem-up beats the record spans from the adjusted tip down to the
                        // lowest head.
                        stemTop = stemAdjustmentForElementStemDown( noteHead( voiceStemsInfos[ beat.getIndex() ].lowestNote ), false ) + stemTip;
                        stemTip = maxY;
                    }

                    // The unbeamed stem record now runs from stemTop to stemTip.
                    voiceStemsInfos[ beat.getIndex() ].effectiveMinYWithStem = stemTop;
                    voiceStemsInfos[ beat.getIndex() ].effectiveMaxYWithStem = stemTip;
                }
            }
        }
    }

    /**
     * Asks BeatBeamer for the groups of each of the four voices of the current bar; the new lists
     * replace the previous bar's.
     */
    private void computeBarBeaming() {
        for (int i = 0; i < 4; i++) {
            BeatBeamingAttribList list = BeatBeamer.beamNotesForBarVoice( bar, i );
            beamingOfVoice[ i ] = list;
        }
    }

    @Override
    public void setFirstLineOffset( float offset ) {
        // Moves the staff and every stored y by the same delta, so the stem records stay valid
        // without being recomputed; for example going from 40 to 65 adds 25 to minY, maxY and both
        // stem ends of each beat. Each voice's slots are walked until the first one with no beat,
        // creating empty slots on the way.
        float delta = offset - firstLineOffset;

        firstLineOffset = offset;
        for (int i = 0; i < 4; i++) {
            BeatStemInfo[] voiceStemsInfos = stemsInfosOfVoice[ i ];
            BeatStemInfo info;
            for (int intBeatIndex = 0; intBeatIndex < MAXIMUM_BEATS; intBeatIndex++) {

                if (voiceStemsInfos[ intBeatIndex ] == null)
                    voiceStemsInfos[ intBeatIndex ] = new BeatStemInfo();

                if (voiceStemsInfos[ intBeatIndex ].beat == null)
                    break;

                info = voiceStemsInfos[ intBeatIndex ];

                info.minY += delta;
                info.maxY += delta;
                info.effectiveMinYWithStem += delta;
                info.effectiveMaxYWithStem += delta;
            }
        }
    }

    /**
     * Refreshes only the x of each record from the beats; y, direction and stem ends are kept.
     * Records must already exist for every beat below MAXIMUM_BEATS.
     */
    private void updateBeatXCoordinates() {
        int intBeatIndex;

        if (bar == null)
            return;

        for (int i = 0; i < 4; i++) {
            Voice voice = bar.getVoiceAtIndex( i );
            if (voice == null)
                continue;

            BeatStemInfo[] voiceStemsInfos = stemsInfosOfVoice[ i ];
            intBeatIndex = 0;
            for (Beat beat : voice.getBeats()) {
                // Slots are filled in beat order, matching the slot numbering of
                // computeBarStemsInfos.
                voiceStemsInfos[ intBeatIndex ].x = beat.getxPosition();
                intBeatIndex++;
                if (intBeatIndex >= MAXIMUM_BEATS)
                    break;
            }
        }
    }

    @Override
    public void setFrame( RectF v ) {
        // The base frame is updated first, then x positions are re-read from the beats; the
        // records' y values are left as they were.
        super.setFrame( v );
        updateBeatXCoordinates();
    }

}
