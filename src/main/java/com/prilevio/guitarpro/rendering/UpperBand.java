/*
 * Draws the strip above a bar that holds tempo marks, sections, repeat directions, alternate
 * endings, triplet feel, lyrics, chords and per-beat technique labels. Each kind gets its own
 * horizontal row, or shares a row with an earlier kind whose beats it does not overlap. Layout
 * follows a static protocol: prepare() opens a shared registry, and each renderer built while it
 * is open registers itself. setBar() then records which rows the bar needs and at which beat
 * indices, and finish() merges rows, pads every registered renderer to the tallest one and closes
 * the registry. Row offsets and heights are kept in interspace units and multiplied by interSpace
 * when drawing, and drawRect() calls one helper per used row through the canvas stored in ctx.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.prilevio.guitarpro.scorestructure.Automation;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Section;
import com.prilevio.guitarpro.scorestructure.Voice;
import com.prilevio.guitarpro.views.ChordDiagramView;

import java.util.ArrayList;
import java.util.List;

public class UpperBand extends BarRenderer {

    /**
     * Set through the setters below; setBar reads belongToFirstStaff and drawTripletFeel, so both
     * must be set before setBar for the matching rows to be reserved.
     */
    private boolean belongToFirstStaff;
    private boolean drawSection;
    private boolean drawTripletFeel;

    /**
     * Allocates the per-type arrays sized by UpperBandType.count(); the total height starts at
     * zero and the canvas stays unset until drawRect supplies one.
     */
    public UpperBand(final Context context, final float interSpace) {
        super(context, interSpace);
        this.usedUpperBandType = new boolean[UpperBandType.count()];
        this.usedUpperBandTypePerBeat = new int[UpperBandType.count()][4];
        this.bandOffset = new float[UpperBandType.count()];
        this.bandHeight = new float[UpperBandType.count()];
        this.upperBandTotalHeight = 0.0f;
        this.ctx = null;
        this.belongToFirstStaff = true;
        this.drawSection = true;
        this.drawTripletFeel = false;

        // Must come after the arrays above are allocated, because registration clears them;
        // outside a prepare()/finish() window the renderer is not registered and keeps its
        // zero-filled arrays.
        UpperBand.declareHandledUpperBand(this);
    }

    public void setBelongToFirstStaff(boolean _belongToFirstStaff) {
        this.belongToFirstStaff = _belongToFirstStaff;
    }

    public void setDrawSection(boolean _drawSection) {
        this.drawSection = _drawSection;
    }

    public void setDrawTripletFeel(boolean _drawTripletFeel) {
        this.drawTripletFeel = _drawTripletFeel;
    }

    /**
     * Default height of each row in interspace units, indexed by UpperBandType.value(). It is
     * static and shared by every renderer, and computeMaskAccordingToTempoAutomation overwrites
     * the CHORD_DIAGRAM entry. The draw helpers size their text and glyphs from these entries, not
     * from bandHeight.
     */
    private static float[] typicalBandHeight = new float[]
            { 2.5f, 3.6f, 2.0f, 3.0f, 2.5f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.5f, 1.8f, 1.8f, 1.8f, 2.0f, 2.0f, 2.0f, 1.4f, 1.4f, 0.0f, 0.0f };

    /**
     * Row types in top-to-bottom stacking order; computePositions walks them by value() and only
     * merges a row into an earlier one, so reordering constants or values moves rows and changes
     * which rows can share a slot.
     */
    private enum UpperBandType {
        TEMPO_AUTOMATION,
        TRIPLET_FEEL,
        ALTERNATE_ENDINGS,
        DIRECTION,
        SECTION,
        LYRICS_0,
        LYRICS_1,
        LYRICS_2,
        LYRICS_3,
        LYRICS_4,
        CHORD,
        LETRING,
        PALMMUTE,
        TSP,
        HARMONIC,
        FREETEXT,
        TRILL,
        VIBRATO,
        PICKSTROKE,
        CHORD_DIAGRAM;

        /**
         * Index of each constant into the per-type arrays and typicalBandHeight, matching
         * declaration order; count() must stay equal to the number of constants (20), or value()
         * will index past the arrays.
         */
        public int value() {
            switch (this) {
                case TEMPO_AUTOMATION: return 0;
                case TRIPLET_FEEL: return 1;
                case ALTERNATE_ENDINGS: return 2;
                case DIRECTION: return 3;
                case SECTION: return 4;
                case LYRICS_0: return 5;
                case LYRICS_1: return 6;
                case LYRICS_2: return 7;
                case LYRICS_3: return 8;
                case LYRICS_4: return 9;
                case CHORD: return 10;
                case LETRING: return 11;
                case PALMMUTE: return 12;
                case TSP: return 13;
                case HARMONIC: return 14;
                case FREETEXT: return 15;
                case TRILL: return 16;
                case VIBRATO: return 17;
                case PICKSTROKE: return 18;
                case CHORD_DIAGRAM: return 19;
                default: return 0; // Should never happen
            }
        }

        /**
         * Inverse of value(); numbers outside 0..19 yield null.
         */
        public static UpperBandType fromValue(int value) {
            switch (value) {
                case 0: return TEMPO_AUTOMATION;
                case 1: return TRIPLET_FEEL;
                case 2: return ALTERNATE_ENDINGS;
                case 3: return DIRECTION;
                case 4: return SECTION;
                case 5: return LYRICS_0;
                case 6: return LYRICS_1;
                case 7: return LYRICS_2;
                case 8: return LYRICS_3;
                case 9: return LYRICS_4;
                case 10: return CHORD;
                case 11: return LETRING;
                case 12: return PALMMUTE;
                case 13: return TSP;
                case 14: return HARMONIC;
                case 15: return FREETEXT;
                case 16: return TRILL;
                case 17: return VIBRATO;
                case 18: return PICKSTROKE;
                case 19: return CHORD_DIAGRAM;
                default: return null; // Should never happen
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case TEMPO_AUTOMATION: return "Tempo";
                case TRIPLET_FEEL: return "Triplet feel";
                case ALTERNATE_ENDINGS: return "Alternate Endings";
                case DIRECTION: return "Direction";
                case SECTION: return "Section";
                case LYRICS_0: return "Lyrics 0";
                case LYRICS_1: return "Lyrics 1";
                case LYRICS_2: return "Lyrics 2";
                case LYRICS_3: return "Lyrics 3";
                case LYRICS_4: return "Lyrics 4";
                case CHORD: return "Chord";
                case LETRING: return "Let Ring";
                case PALMMUTE: return "Palm Mute";
                case TSP: return "TSP";
                case HARMONIC: return "Harmonic";
                case FREETEXT: return "Free Text";
                case TRILL: return "Trill";
                case VIBRATO: return "Vibrato";
                case PICKSTROKE: return "Pick Stroke";
                case CHORD_DIAGRAM: return "Chord diagram";
                default: return "<unknown>";
            }
        }

        public static int count() {
            return 20;
        }
    }

    private static final boolean DRAW_DEBUG_AREA = false;

    private static final int MAX_BEATS_PER_BAND = 128;

    /**
     * Which row types this bar needs; set by setBar, possibly widened by the tempo-automation
     * pass, and tested by drawRect before each helper is called.
     */
    private boolean[] usedUpperBandType;
    /**
     * Per type, four 32-bit words forming a 128-bit set of the intervoice beat indices that use
     * the row; computePositions tests them to decide which rows can share a slot and ORs them
     * together when two rows merge.
     */
    private int [][] usedUpperBandTypePerBeat;
    /**
     * Top of each row and its allotted height, in interspace units; bandHeight is written only for
     * rows that receive their own slot.
     */
    private float[] bandOffset;
    private float[] bandHeight;

    /**
     * Sum of row heights in interspace units; after finish() it becomes the tallest registered
     * renderer's idealHeight divided by interSpace.
     */
    private float upperBandTotalHeight;
    /**
     * Canvas of the current drawRect call; the per-row helpers draw through this field, so they
     * may only run from inside drawRect.
     */
    private Canvas ctx;

    /**
     * Renderers laid out together, in registration order, and null outside a prepare()/finish()
     * window. computeMaskAccordingToTempoAutomation indexes it by bar index, which requires
     * exactly one registered renderer per bar, in bar order.
     */
    private static List<UpperBand> upperBandsRenderers = null;

    /**
     * Builds a fresh anti-aliased Arial paint with the given text size in pixels, so callers can
     * change its typeface or path effect without touching the inherited paint field.
     */
    private Paint textPainter(float height) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        paint.setTextSize(height);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        return paint;
    }

    /**
     * Paints the background, then the per-beat rows for every beat of voices 0 to 3, then the
     * bar-wide rows. Nothing is drawn when no bar is set. Rows are placed from bandOffset, so
     * finish() must have run for their positions to be meaningful.
     */
    @Override
    public void drawRect(Canvas ctx) {

        if (this.bar == null) {
            return;
        }

        this.ctx = ctx;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        RectF r = this.getBounds();
        if (this.inALoop) {
            paint.setColor(BACKGROUND_LOOP);
            ctx.drawRect(r, paint);
        } else {
            paint.setColor(BACKGROUND);
            ctx.drawRect(r, paint);
        }


        paint.setColor(NOTE_COLOR);

        // Lyrics use five consecutive type values starting at LYRICS_0; if any of them is
        // reserved, drawLyricsAtForBeat runs for every beat and skips the empty lines itself.
        boolean showLyrics = false;
        for (int i = 0; i < 5; i++) {
            if (this.usedUpperBandType[UpperBandType.LYRICS_0.value() + i]) {
                showLyrics = true;
                break;
            }
        }

        // With automatic let ring only the first bar gets a label, a single one at the left edge
        // requested with a null beat; per-beat let-ring runs are suppressed further down in that
        // mode.
        if (this.bar.getParentTrack().isAutoLetRing() && (this.bar.getIndex() == 0)) {
            if (this.usedUpperBandType[UpperBandType.LETRING.value()]) {
                this.drawLetRingAtForBeat(r.left, null /*letring throughout*/);
            }
        }

        for (int i = 0; i < 4; i++) {
            Voice voice = this.bar.getVoiceAtIndex(i);
            if (voice != null) {
                for (Beat beat : voice.getBeats()) {
                    // Horizontal position of the beat in this bar, computed from its drawing time
                    // within voice i; every per-beat helper anchors its drawing on it.
                    float x = this.computeXCoordinateOfDrawingTickOfVoice(beat.getDrawingTime(), i);

                    if (this.usedUpperBandType[UpperBandType.VIBRATO.value()]) {
                        this.drawVibratoAtForBeat(x, beat);
                    }

                    if (this.usedUpperBandType[UpperBandType.TRILL.value()]) {
                        this.drawTrillAtForBeat(x, beat);
                    }

                    if (!this.bar.getParentTrack().isAutoLetRing()) {
                        if (this.usedUpperBandType[UpperBandType.LETRING.value()]) {
                            this.drawLetRingAtForBeat(x, beat);
                        }
                    }

                    if (this.usedUpperBandType[UpperBandType.PALMMUTE.value()]) {
                        this.drawPalmMuteAtForBeat(x, beat);
                    }

                    if (this.usedUpperBandType[UpperBandType.HARMONIC.value()]) {
                        this.drawHarmonicAtForBeat(x, beat);
                    }

                    if (this.usedUpperBandType[UpperBandType.CHORD.value()]) {
                        this.drawChordAtForBeat(x, beat);
                    }

                    if (this.usedUpperBandType[UpperBandType.FREETEXT.value()]) {
                        this.drawFreeTextAtForBeat(x, beat);
                    }

                    if (this.usedUpperBandType[UpperBandType.TSP.value()]) {
                        this.drawTSPAtForBeat(x, beat);
                    }

                    if (this.usedUpperBandType[UpperBandType.PICKSTROKE.value()]) {
                        this.drawPickStrokeForBeat(x, beat);
                    }

                    if (this.usedUpperBandType[UpperBandType.CHORD_DIAGRAM.value()]) {
                        this.drawChordDiagramAtForBeatWithContext(x, beat, ctx);
                    }

                    if (showLyrics) {
                        this.drawLyricsAtForBeat(x, beat);
                    }
                }
            }
        }

        // Bar-wide rows are drawn after all per-beat rows, with the inherited paint switched to
        // plain fill.
        paint.setStyle(Paint.Style.FILL);

        this.drawDirectionsInRect(r);
        this.drawAlternateEndingsInRect(r);
        this.drawSectionInRect(r);
        this.drawTripletFeels(r);
        this.drawTempoAutomationsInRect(r);
    }

    /**
     * Switches this view to a software layer, so its canvas is rendered without hardware
     * acceleration.
     */
    private void disableHardwareAcceleration() {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Opens a layout window in which newly constructed renderers register themselves until
     * finish() runs. It must be called before constructing the renderers to be aligned, and
     * finish() depends on it having run.
     */
    public static void prepare() {
        UpperBand.upperBandsRenderers = new ArrayList<UpperBand>();
    }

    /**
     * Gives every bar spanned by a linear tempo change the same set of reserved rows. The first
     * pass ORs the used flags of all such bars into one mask, and the second copies that mask to
     * each of them. Because one mask serves all spans, bars in different spans receive the same
     * union. Only the flags are copied, not the per-beat bits, and the registry must be non-empty.
     */
    protected static void computeMaskAccordingToTempoAutomation() {
        UpperBand first = UpperBand.upperBandsRenderers.get(0);
        Score father = first.bar.getParentTrack().getParentScore();

        PointF diagramSize = ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(first.interspaceForDiagram(),
                                                                                          first.nameHeightForDiagram(),
                                                                                          first.trackStringCount,
                                                                                          true, false);
        // Recomputes the chord-diagram row height from the first renderer's interspace and string
        // count, storing the diagram height divided by interspaceForDiagram(); this writes the
        // shared static table, so the new value applies to every renderer.
        UpperBand.typicalBandHeight[UpperBand.UpperBandType.CHORD_DIAGRAM.value()] = diagramSize.y / first.interspaceForDiagram();

        // First pass: merge the used types of every bar covered by a linear tempo automation
        boolean[] mask = new boolean[UpperBand.UpperBandType.count()];
        List<Automation> automations = father.getTempoAutomations();
        int autos = automations.size();
        for (int i = 0; i < autos; i++) {
            Automation automation = automations.get(i);
            if (!automation.isLinear()) {
                continue;
            }
            // A linear automation needs a following automation to mark where it ends, so the last
            // one and any whose successor sits in the same bar are skipped.
            if (i == autos - 1) {
                continue;
            }

            Automation next = automations.get(i+1);
            if (next.getBarIndex() == automation.getBarIndex()) {
                continue;
            }

            // Renderer of the span's first bar, found by bar index; the loop then follows
            // nextBarRenderer links. Example: a linear automation at bar 2 followed by one at bar
            // 4 merges bars 2, 3 and 4, so the end bar is included.
            UpperBand renderer = UpperBand.upperBandsRenderers.get(automation.getBarIndex());

            for (int b = automation.getBarIndex(); b <= next.getBarIndex(); b++) {
                for (int j = 0; j < UpperBand.UpperBandType.count(); j++) {
                    mask[j] |= renderer.usedUpperBandType[j];
                }
                renderer = (UpperBand)renderer.nextBarRenderer;
            }
        }

        // Second pass: apply the merged mask to those same bars
        for (int i = 0; i < autos; i++) {
            Automation automation = automations.get(i);
            if (!automation.isLinear()) {
                continue;
            }
            if (i == autos - 1) {
                continue;
            }

            Automation next = automations.get(i+1);
            if (next.getBarIndex() == automation.getBarIndex()) {
                continue;
            }

            UpperBand renderer = UpperBand.upperBandsRenderers.get(automation.getBarIndex());

            for (int b = automation.getBarIndex(); b <= next.getBarIndex(); b++) {
                // Overwrites each bar's flags with the mask rather than ORing into them; the mask
                // already contains those flags from the first pass.
                System.arraycopy(mask, 0, renderer.usedUpperBandType, 0, UpperBand.UpperBandType.count());
                renderer = (UpperBand)renderer.nextBarRenderer;
            }
        }
    }

    /**
     * Completes a layout window: it widens flags along tempo ramps, gives each renderer its own
     * row positions, then pads every renderer to the tallest so all upper bands share one height.
     * It returns at once for an empty registry, and it needs prepare() to have run because the
     * registry must not be null.
     */
    public static void finish() {
        if (UpperBand.upperBandsRenderers.size() == 0) {
            return;
        }

        // Must run before computePositions, because the positions depend on the flags this pass
        // widens.
        UpperBand.computeMaskAccordingToTempoAutomation();

        for (UpperBand u : UpperBand.upperBandsRenderers) {
            u.computePositions();
        }

        for (UpperBand u : UpperBand.upperBandsRenderers) {
            u.computeIdealHeight();
        }

        // The maximum is taken only after every renderer has computed its idealHeight, so it
        // covers the whole set.
        float maxBandStringHeight = 0.0f;
        for (UpperBand u : UpperBand.upperBandsRenderers) {
            maxBandStringHeight = Math.max(maxBandStringHeight, u.idealHeight);
        }

        for (UpperBand u : UpperBand.upperBandsRenderers) {
            // Padding moves every used row down by this renderer's shortfall, keeping its rows
            // aligned to the bottom. Example: tallest 60 px, this one 40 px and interSpace 10 give
            // a delta of 2, so each used row's offset grows by 2 interspaces.
            float delta = (maxBandStringHeight - u.idealHeight) / u.interSpace;

            for (int i = 0; i < UpperBandType.count(); i++) {
                if (u.usedUpperBandType[i]) {
                    u.bandOffset[i] += delta;
                }
            }

            // The total becomes the shared maximum in interspace units, and computeIdealHeight
            // then adds a quarter interspace: with a maximum of 60 and interSpace 10 the final
            // idealHeight is (int)(60 + 2.5) = 62.
            u.upperBandTotalHeight = maxBandStringHeight / u.interSpace;
            u.computeIdealHeight();
        }

        // Closing the registry stops renderers constructed later from registering and from having
        // their arrays cleared.
        UpperBand.upperBandsRenderers = null;
    }

    /**
     * Clears the renderer's used flags and per-beat bits and appends it to the registry, so
     * registry order is construction order. It does nothing when no layout window is open.
     */
    public static void declareHandledUpperBand(UpperBand renderer) {
        if (UpperBand.upperBandsRenderers == null) {
            return;
        }

        for (int i = 0; i < UpperBandType.count(); i++) {
            renderer.usedUpperBandType[i] = false;
            for (int j = 0; j < 4; j++) {
                renderer.usedUpperBandTypePerBeat[i][j] = 0;
            }
        }

        UpperBand.upperBandsRenderers.add(renderer);
    }

    /**
     * Pixel height is the total row height in interspaces times interSpace plus a quarter
     * interspace, truncated to int; for example, a total of 5.0 with interSpace 10 gives (int)52.5
     * = 52.
     */
    @Override
    protected void computeIdealHeight() {
        this.idealHeight = (int) (this.upperBandTotalHeight * this.interSpace + (this.interSpace / 4));
    }

    /**
     * Two rows can share a slot only if no intervoice beat index is set in both bit sets. A row
     * filled by fillWholeBeatForType has every bit set, so it conflicts with any row that has at
     * least one beat bit.
     */
    private boolean bandTypeIsMergeableWithType(int t1, int t2) {
        for (int i = 0; i < 4; i++) {
            int common = this.usedUpperBandTypePerBeat[t1][i] & this.usedUpperBandTypePerBeat[t2][i];
            if (common != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Assigns each used row a slot in type order. A row first looks back through earlier used
     * rows, nearest first, and joins the first one whose beats it does not overlap; otherwise it
     * is stacked at the running offset with its typical height. Example: SECTION (2.5) and CHORD
     * (2.5) are both whole-bar and cannot merge, so SECTION gets offset 0, CHORD gets 2.5 and the
     * total is 5.0. It must run after all flags are final.
     */
    private void computePositions() {
        float offset = 0.0f;
        for (int i = 0; i < UpperBandType.count(); i++) {
            if (!this.usedUpperBandType[i]) {
                continue;
            }

            boolean merge = false;
            for (int j = i - 1; j >= 0; j--) {
                if (this.usedUpperBandType[j]) {
                    if (this.bandTypeIsMergeableWithType(i, j)) {
                        merge = true;
                        this.bandOffset[i] = this.bandOffset[j];
                        // A merged row may still need extra room: newOffset is its typical height
                        // minus its recorded bandHeight. When that is positive, every used row
                        // between the two is pushed down by it and the running offset grows by the
                        // same amount.
                        float newOffset = typicalBandHeight[i] - bandHeight[i];
                        if (newOffset > 0) {
                            for (int k = j + 1; k < i; k++) {
                                if (this.usedUpperBandType[k]) {
                                    this.bandOffset[k] += newOffset;
                                }
                            }
                            offset += newOffset;
                        }
                        // Both rows now carry the union of their beat bits, so a later type
                        // testing against either one sees the full occupancy of the shared slot.
                        for (int k = 0; k < 4; k++) {
                            this.usedUpperBandTypePerBeat[i][k] |= this.usedUpperBandTypePerBeat[j][k];
                            this.usedUpperBandTypePerBeat[j][k] = this.usedUpperBandTypePerBeat[i][k];
                        }
                        break;
                    }
                }
            }

            if (!merge) {
                this.bandOffset[i] = offset;
                this.bandHeight[i] = typicalBandHeight[i];
                offset += typicalBandHeight[i];
            }
        }

        this.upperBandTotalHeight = offset;
    }

    /**
     * Draws a slight and a wide vibrato line, each only from the first beat of a run of
     * consecutive sibling beats with that kind. Each line ends at the x of the first beat after
     * the run, or at idealWidth when the run reaches the end of the bar. Both kinds use the
     * VIBRATO row and are centred vertically in it.
     */
    private void drawVibratoAtForBeat(float x, Beat beat) {
        if (!beat.someNoteHasVibrato()) {
            return;
        }

        if (beat.someNoteHasSlightVibrato()) {
            if ((beat.getPrevSibiling() == null) || (!beat.getPrevSibiling().someNoteHasSlightVibrato())) {
                float y = this.bandOffset[UpperBandType.VIBRATO.value()] * this.interSpace;
                float height = typicalBandHeight[UpperBandType.VIBRATO.value()] * this.interSpace;
                Beat nextBeat = beat.getNextSibiling();
                while ((nextBeat != null) && nextBeat.someNoteHasSlightVibrato()) {
                    nextBeat = nextBeat.getNextSibiling();
                }

                float xMax;
                if (nextBeat != null) {
                    xMax = this.computeXCoordinateOfBeat(nextBeat);
                } else {
                    xMax = this.idealWidth;
                }

                RectF vibratoBbox = this.bboxOfFontElement(FontElement.VIBRATO);
                // Glyphs are laid one pixel closer than their width so neighbours join, and the
                // count is the span divided by that step, at least one. Example: x 10, end 70 and
                // glyph width 13 give 60 / 12 = 5 glyphs.
                int repeat = (int)((xMax - x) / ((vibratoBbox.width() - 1)));
                if (repeat < 1) {
                    repeat = 1;
                }

                // The post-decrement draws indices repeat-1 down to 0, from right to left; in the
                // example the glyphs are centred at 58, 46, 34, 22 and 10.
                while ((repeat--) != 0) {
                    this.drawFontElementCenteredAtPoint(this.ctx, FontElement.VIBRATO, new PointF(x + (repeat * (vibratoBbox.width() - 1)), y + (height / 2)));
                }
            }
        }

        if (beat.someNoteHasWideVibrato()) {
            if ((beat.getPrevSibiling() == null) || (!beat.getPrevSibiling().someNoteHasWideVibrato())) {
                float y = this.bandOffset[UpperBandType.VIBRATO.value()] * this.interSpace;
                float height = typicalBandHeight[UpperBandType.VIBRATO.value()] * this.interSpace;

                Beat nextBeat = beat.getNextSibiling();
                while ((nextBeat != null) && nextBeat.someNoteHasWideVibrato()) {
                    nextBeat = nextBeat.getNextSibiling();
                }

                float xMax;
                if (nextBeat != null) {
                    xMax = this.computeXCoordinateOfBeat(nextBeat);
                } else {
                    xMax = this.idealWidth;
                }

                RectF vibratoBbox = this.bboxOfFontElement(FontElement.WIDEVIBRATO);
                int repeat = (int)((xMax - x) / ((vibratoBbox.width() - 1)));
                if (repeat < 1) {
                    repeat = 1;
                }

                while ((repeat--) != 0) {
                    this.drawFontElementCenteredAtPoint(this.ctx, FontElement.WIDEVIBRATO, new PointF(x + (repeat * (vibratoBbox.width() - 1)), y + (height / 2)));
                }
            }
        }
    }

    /**
     * Draws let-ring labels in the LETRING row in italic Georgia at 80% of the row height. A null
     * beat means the whole track rings and gives a single label, drawn only on the first staff.
     * Otherwise the label and its dashed extension are drawn once per run of consecutive sibling
     * beats with let ring, starting at the run's first beat.
     */
    private void drawLetRingAtForBeat(float x, Beat beat) {
        if (beat == null) {
            if (this.belongToFirstStaff) {
                float y = this.bandOffset[UpperBandType.LETRING.value()] * this.interSpace;
                float fontSize = typicalBandHeight[UpperBandType.LETRING.value()] * this.interSpace * 0.8f;
                Paint painter = this.textPainter(fontSize);
                painter.setTypeface(Typeface.create("Georgia", Typeface.ITALIC));
                ctx.drawText("let ring throughout", x, y + fontSize, painter);
            }
            return;
        }

        if (!beat.someNoteHasLetRing()) {
            return;
        }

        if (beat.someNoteHasLetRing()) {
            if ((beat.getPrevSibiling() == null) || (!beat.getPrevSibiling().someNoteHasLetRing())) {
                float y = this.bandOffset[UpperBandType.LETRING.value()] * this.interSpace;
                float fontSize = typicalBandHeight[UpperBandType.LETRING.value()] * this.interSpace * 0.8f;

                Beat nextBeat = beat.getNextSibiling();
                Beat lastBeat = beat;
                while ((nextBeat != null) && nextBeat.someNoteHasLetRing()) {
                    lastBeat = nextBeat;
                    nextBeat = nextBeat.getNextSibiling();
                }

                // The line stops one interspace past the run's last beat when another beat
                // follows, or one pixel short of idealWidth when the run ends the bar.
                float xMax;
                if (nextBeat != null) {
                    xMax = this.computeXCoordinateOfBeat(lastBeat) + this.interSpace;
                } else {
                    xMax = this.idealWidth - 1;
                }

                Paint painter = this.textPainter(fontSize);
                painter.setTypeface(Typeface.create("Georgia", Typeface.ITALIC));
                // The label is shifted left by two font sizes; with interSpace 10 the font is 1.8
                // × 10 × 0.8 = 14.4 px, so the label starts 28.8 px before the beat.
                ctx.drawText("let ring", x - (2 * fontSize), y + fontSize, painter);

                // The dashed line starts 2.5 interspaces right of the beat, so it is drawn only
                // when the end lies beyond that point; a vertical tick one interspace tall closes
                // it.
                if (xMax > (x + (2.5f * this.interSpace))) {
                    float dash[] = { this.interSpace / 2, this.interSpace / 4 };
                    float yy = y + (fontSize / 1.3f);
                    // Snapping to a half pixel centres a one-pixel line on a pixel row, so
                    // anti-aliasing does not spread it over two rows.
                    yy = (float)Math.floor(yy) + 0.5f;
                    painter.setPathEffect(new DashPathEffect(dash, 0));
                    painter.setColor(Color.BLACK);
                    ctx.drawLine(x + (2.5f * this.interSpace), yy, xMax, yy, painter);
                    painter.setPathEffect(null);
                    ctx.drawLine(xMax, yy - (this.interSpace / 2), xMax, yy + (this.interSpace / 2), painter);
                }
            }
        }
    }

    /**
     * Draws 'tr' followed by a wavy line at 70% glyph scale, only from the first beat of a run of
     * consecutive trill beats; the line ends at the first beat after the run or at idealWidth.
     */
    private void drawTrillAtForBeat(float x, Beat beat) {
        if (!beat.someNoteHasTrill()) {
            return;
        }

        if (beat.someNoteHasTrill()) {
            if ((beat.getPrevSibiling() == null) || (!beat.getPrevSibiling().someNoteHasTrill())) {
                float y = this.bandOffset[UpperBandType.TRILL.value()] * this.interSpace;
                float fontSize = typicalBandHeight[UpperBandType.TRILL.value()] * this.interSpace * 0.8f;

                Beat nextBeat = beat.getNextSibiling();
                while ((nextBeat != null) && nextBeat.someNoteHasTrill()) {
                    nextBeat = nextBeat.getNextSibiling();
                }

                float xMax;
                if (nextBeat != null) {
                    xMax = this.computeXCoordinateOfBeat(nextBeat);
                } else {
                    xMax = this.idealWidth;
                }

                Paint painter = this.textPainter(fontSize);
                painter.setTypeface(Typeface.create("Georgia", Typeface.ITALIC));
                FontManager.drawText(this.ctx, "tr", x, y, painter);

                x += (2 * this.interSpace);
                RectF vibratoBbox = this.bboxOfFontElement(FontElement.VIBRATO);
                // The wave starts two interspaces right of the beat, and glyphs step by 0.7 ×
                // (width − 1), with at least two drawn even for a short run. Example: start 30,
                // end 100 and glyph width 11 give 70 / 7 = 10 glyphs.
                int repeat = (int)((xMax - x) / (0.7f * (vibratoBbox.width() - 1)));
                if (repeat < 2) {
                    repeat = 2;
                }

                while ((repeat--) != 0) {
                    this.drawFontElementCenteredAtPointWithRatio(this.ctx, FontElement.VIBRATO, new PointF(x + (repeat * 0.7f * (vibratoBbox.width() - 1)), y + (fontSize / 1.6f)), 0.7f);
                }
            }
        }
    }

    /**
     * Draws 'P.M.' at the first beat of a run of consecutive muted sibling beats. When the run has
     * more than one beat, a dashed line runs to one interspace past the last muted beat and ends
     * in a short vertical tick.
     */
    private void drawPalmMuteAtForBeat(float x, Beat beat) {
        if (!beat.isMute()) {
            return;
        }

        Beat prevBeat = beat.getPrevSibiling();
        if ((prevBeat != null) && prevBeat.isMute()) {
            return;
        }

        float y = this.bandOffset[UpperBandType.PALMMUTE.value()] * this.interSpace;
        float fontSize = typicalBandHeight[UpperBandType.PALMMUTE.value()] * this.interSpace;

        Beat nextBeat = beat.getNextSibiling();
        Beat lastBeat = beat;
        while ((nextBeat != null) && nextBeat.isMute()) {
            lastBeat = nextBeat;
            nextBeat = nextBeat.getNextSibiling();
        }

        Paint painter = this.textPainter(fontSize);
        this.ctx.drawText("P.M.", x - (2 * this.interSpace), y + fontSize - 1, painter);
        // lastBeat starts as the beat itself, so a run of a single beat gets only the label.
        if ((lastBeat == null) || (lastBeat == beat)) {
            return;
        }

        int voiceIndex = beat.getParentVoice().getIndex();
        float xMax;
        if (lastBeat != null) {
            // The end x uses the starting beat's voice together with the last muted beat's drawing
            // time.
            xMax = this.computeXCoordinateOfDrawingTickOfVoice(lastBeat.getDrawingTime(), voiceIndex);
        } else {
            xMax = this.idealWidth;
        }

        float dash[] = { this.interSpace / 2, (this.interSpace / 2) + 2 };
        painter.setPathEffect(new DashPathEffect(dash, 0));
        this.ctx.drawLine(x + (2 * this.interSpace), y + (fontSize / 2), xMax + this.interSpace, y + (fontSize / 2), painter);
        painter.setPathEffect(null);
        this.ctx.drawLine(xMax + this.interSpace, y + (fontSize / 4), xMax + this.interSpace, y + (3 * fontSize / 4), painter);
    }


    /**
     * On the first staff, draws the alternate-endings bracket: a left vertical and a top line that
     * stops one row height short of the right edge. The bracket is labelled with ending numbers
     * read from the master bar's 32-bit mask.
     */
    private void drawAlternateEndingsInRect(RectF rect) {
        if (!this.belongToFirstStaff) {
            return;
        }

        MasterBar masterBar = this.bar.masterBar();
        if (masterBar.getAlternateEndingMask() == 0) {
            return;
        }

        float offset = this.bandOffset[UpperBandType.ALTERNATE_ENDINGS.value()] * this.interSpace + 2;
        float height = typicalBandHeight[UpperBandType.ALTERNATE_ENDINGS.value()] * this.interSpace - 4;

        this.ctx.drawLine(rect.left, rect.top + offset + height, rect.left, rect.top + offset, paint);
        this.ctx.drawLine(rect.left, rect.top + offset, rect.left + rect.width() - height, rect.top + offset, paint);

        String endings = "";
        int mask = masterBar.getAlternateEndingMask();

        // Each set bit i stands for ending i + 1. Example: mask 0b0111 scans bits 0 to 2, finds
        // bit 3 clear and writes '1-3.'; mask 0b1011 gives '1.2.4.', because the run of bits 0 and
        // 1 is only two long. Labels are joined without separators.
        for (int i = 0; i < 32; i++) {
            if ((mask & (1 << i)) != 0) {
                String ending = null;
                int j = i + 1;
                while (j < 32) {
                    if ((mask & (1 << j)) == 0) {
                        break;
                    }
                    j++;
                }
                j--;
                // Only runs of three or more endings are written as a range
                if (j > i + 1) {
                    ending = (i + 1) + "-" + (j + 1) + ".";
                    i = j;
                } else {
                    ending = (i + 1) + ".";
                }

                endings += ending;
            }
        }

        // These settings stay on the inherited paint after this method returns, so later draws
        // with paint keep Arial and this text size.
        Typeface typeface = Typeface.create("Arial", Typeface.NORMAL);
        paint.setTypeface(typeface);
        paint.setTextSize(height);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        FontManager.drawText(ctx, endings, rect.left + this.interSpace, rect.top + offset + (height/2) - 1, paint);
    }

    /**
     * Pick-stroke code 1 draws a V-shaped mark 0.78 row heights wide. Code 2 draws two verticals
     * 1.16 row heights apart, joined by a filled top bar 30% of the height deep. Both use the
     * inherited paint, and any other code draws nothing.
     */
    private void drawPickStrokeForBeat(float x, Beat beat) {
        float y = this.bandOffset[UpperBandType.PICKSTROKE.value()] * this.interSpace;
        float height = typicalBandHeight[UpperBandType.PICKSTROKE.value()] * this.interSpace;
        paint.setAntiAlias(true);

        if (beat.getPickStroke() == 1) { // Up
            this.ctx.drawLine(x - (0.78f * height / 2), y, x, y + height, paint);
            this.ctx.drawLine(x, y + height, x + (0.78f * height / 2), y, paint);
        }

        if (beat.getPickStroke() == 2) { // Down
            float pickWidth = 1.16f * height;
            this.ctx.drawLine(x - (pickWidth / 2), y + height, x - (pickWidth /2), y, paint);
            this.ctx.drawLine(x + (pickWidth / 2), y, x + (pickWidth / 2), y + height, paint);
            this.ctx.drawRect(new RectF(x - (pickWidth / 2), y, x - (pickWidth/2) + pickWidth, y + (height * 0.3f)), paint);
        }
    }

    /**
     * Shows the bar's triplet feel as two note groups separated by '=' inside a bold Arial
     * template, set at 40% of the row height and starting at keySpacing. It is drawn only when
     * drawTripletFeel is set; setBar reserves the row under the same flag.
     */
    private void drawTripletFeels(RectF rect) {

        if (!this.drawTripletFeel) {
            return;
        }

        MasterBar masterBar = this.bar.masterBar();
        if (masterBar == null) {
            return;
        }

        float offset = this.bandOffset[UpperBandType.TRIPLET_FEEL.value()] * this.interSpace;
        float height = typicalBandHeight[UpperBandType.TRIPLET_FEEL.value()] * this.interSpace;
        float keyWidth = this.keySpacing;
        MasterBar.TripletFeel tripletFeel = masterBar.getTripletFeel();
        RectF nbox = this.bboxOfFontElementWithRatio(FontElement.QUARTER, 0.9f);
        Paint painter = this.textPainter(0.4f * height);
        painter.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        this.ctx.drawText("(          =          )", keyWidth, offset + height - (painter.getTextSize() / 2), painter);

        float[] quarterX = new float[4];
        float tupletBeam = offset + (height * 0.2f);
        float howLong = painter.measureText("(          =          )");
        // The four note positions are fixed fractions of the template's measured width. Example: a
        // template 200 px wide with keySpacing 40 puts the notes at 52, 92, 160 and 200.
        quarterX[0] = keyWidth + (0.06f * howLong);
        quarterX[1] = keyWidth + (0.26f * howLong);
        quarterX[2] = keyWidth + (0.60f * howLong);
        quarterX[3] = keyWidth + (0.80f * howLong);

        for (int i = 0; i < 4; i++) {
            this.ctx.drawLine((float)Math.floor(quarterX[i] + nbox.width()), offset + (0.75f * height), (float)Math.floor(quarterX[i] + nbox.width()), tupletBeam, painter);
            this.drawFontElementCenteredAtPointWithRatio(this.ctx, FontElement.QUARTER, new PointF(quarterX[i] + (nbox.width() / 2), offset + (0.75f * height)), 0.9f);
        }

        float beamWidth = quarterX[0] + nbox.width();

        // A beam always joins the first two notes, and 16th feels add a second beam under it. The
        // right pair gets a flag for TRIPLET_8TH; for any other feel it gets a beam plus partial
        // beams and dots chosen by the feel.
        this.ctx.drawRect(new RectF(beamWidth, tupletBeam, beamWidth + (quarterX[1] - quarterX[0]), tupletBeam + (height * 0.05f)), painter);
        if ((tripletFeel == MasterBar.TripletFeel.DOTTED_16TH) ||
            (tripletFeel == MasterBar.TripletFeel.SCOTTISH_16TH) ||
            (tripletFeel == MasterBar.TripletFeel.TRIPLET_16TH)) {
            this.ctx.drawRect(new RectF(beamWidth, tupletBeam + (height * 0.10f), beamWidth + (quarterX[1] - quarterX[0]), tupletBeam + (height * 0.15f)), painter);
        }
        if (tripletFeel == MasterBar.TripletFeel.TRIPLET_8TH) {
            this.drawFontElementAtPointWithRatio(this.ctx, FontElement.FLAG, new PointF(quarterX[3] + nbox.width(), tupletBeam), 0.45f);
        } else {
            float x = quarterX[2] + nbox.width();
            float w = quarterX[3] - quarterX[2];

            this.ctx.drawRect(new RectF(x, tupletBeam, x + (quarterX[3] - quarterX[2]), tupletBeam + (height * 0.05f)), painter);
            if ((tripletFeel == MasterBar.TripletFeel.DOTTED_16TH) ||
                (tripletFeel == MasterBar.TripletFeel.SCOTTISH_16TH)) {
                this.ctx.drawRect(new RectF(x, tupletBeam + (height * 0.10f), x + w, tupletBeam + (height * 0.15f)), painter);
            }
            if ((tripletFeel == MasterBar.TripletFeel.DOTTED_8TH) ||
                (tripletFeel == MasterBar.TripletFeel.TRIPLET_16TH)) {
                this.ctx.drawRect(new RectF(quarterX[2] + (w/2) + nbox.width(), tupletBeam + (height * 0.10f), quarterX[2] + w + nbox.width(), tupletBeam + (height * 0.15f)), painter);
            }
            if ((tripletFeel == MasterBar.TripletFeel.SCOTTISH_8TH)) {
                this.ctx.drawRect(new RectF(x, tupletBeam + (height * 0.10f), x + (w/2), tupletBeam + (height * 0.15f)), painter);
            }
            if (tripletFeel == MasterBar.TripletFeel.SCOTTISH_16TH) {
                this.ctx.drawRect(new RectF(x, tupletBeam + (height * 0.20f), x + (w/2), tupletBeam + (height * 0.25f)), painter);
            }
            if (tripletFeel == MasterBar.TripletFeel.DOTTED_16TH) {
                this.ctx.drawRect(new RectF(quarterX[2] + (w/2) + nbox.width(), tupletBeam + (height * 0.20f), quarterX[2] + w + nbox.width(), tupletBeam + (height * 0.25f)), painter);
            }
        }
        if ((tripletFeel == MasterBar.TripletFeel.DOTTED_8TH) ||
            (tripletFeel == MasterBar.TripletFeel.DOTTED_16TH)) {
            this.ctx.drawText(".", quarterX[2] + nbox.width(), offset + height - (painter.getTextSize() / 2), painter);
        }
        if ((tripletFeel == MasterBar.TripletFeel.SCOTTISH_8TH) ||
            (tripletFeel == MasterBar.TripletFeel.SCOTTISH_16TH)) {
            this.ctx.drawText(".", quarterX[3] + nbox.width(), offset + height - (painter.getTextSize() / 2), painter);
        }
        // Triplet feels add a thin bracket with a '3' over the right pair, rising from the beam
        // line to the top of the row.
        if ((tripletFeel == MasterBar.TripletFeel.TRIPLET_16TH) || (tripletFeel == MasterBar.TripletFeel.TRIPLET_8TH)) {
            painter.setTypeface(Typeface.create("Arial", Typeface.ITALIC));
            painter.setTextSize(0.4f * height);
            painter.setStrokeWidth(0.5f);

            float yl1 = tupletBeam;
            float yl2 = offset + (0f * height);
            float x = quarterX[2] + (nbox.width() / 2);

            this.ctx.drawLine(x, yl1, x, yl2, painter);
            this.ctx.drawLine(x, yl2, x + nbox.width(), yl2, painter);

            x = quarterX[3] + (1.75f * nbox.width());
            this.ctx.drawLine(x, yl1, x, yl2, painter);
            this.ctx.drawLine(x, yl2, x - nbox.width(), yl2, painter);

            this.ctx.drawText("3", quarterX[2] + (quarterX[3] - quarterX[2]) - (painter.measureText("3") / 2) + 0.5f, offset + (height * 0.15f), painter);
        }


    }

    /**
     * On the first staff, draws each tempo automation in this bar as a note glyph, a stem and
     * '=value' text, adds 'accel.' or 'rall.' after linear ones, and draws dashed lines that carry
     * a linear change across bars. It walks the score's automation list in order and stops at the
     * first entry after this bar, so the list must be sorted by bar index.
     */
    private void drawTempoAutomationsInRect(RectF rect) {
        if (!this.belongToFirstStaff) {
            return;
        }

        if (!this.usedUpperBandType[UpperBandType.TEMPO_AUTOMATION.value()]) {
            return;
        }

        float offset = this.bandOffset[UpperBandType.TEMPO_AUTOMATION.value()] * this.interSpace;
        float height = typicalBandHeight[UpperBandType.TEMPO_AUTOMATION.value()] * this.interSpace;
        // The dashed continuation line sits 0.75 × (row height − 1.2 interspaces) below the row
        // top; with the typical 2.5 interspaces that is 0.975 interspaces.
        float linearHeight = (height - (1.2f * this.interSpace)) * 0.75f;
        float linedash[] = { interSpace, interSpace };

        Score father = this.bar.getParentTrack().getParentScore();
        boolean lastWasLinear = false;
        int linearX = (int) rect.left;

        Paint painter = this.textPainter(1.7f * this.interSpace);

        for (Automation automation : father.getTempoAutomations()) {
            // A later automation ends the scan, and if the previous one was linear the dash runs
            // to the bar's right edge. When no later automation exists the loop simply ends, so no
            // trailing dash is drawn.
            if (automation.getBarIndex() > this.bar.getIndex()) {
                if (lastWasLinear) {
                    painter.setPathEffect(new DashPathEffect(linedash, 0));
                    this.ctx.drawLine(linearX, offset + linearHeight, rect.left + rect.width(), offset + linearHeight, painter);
                    painter.setPathEffect(null);
                }
                break;
            }
            // Automations in earlier bars only decide whether the change entering this bar is
            // linear; linearX stays at the bar's left edge for them.
            if (automation.getBarIndex() < this.bar.getIndex()) {
                lastWasLinear = automation.isLinear();
                continue;
            }

            float xLinePos = 0;
            // An automation at the very start of the first bar is pinned to the left edge. Any
            // other is placed at its ratio of the master bar's length in ticks, measured on voice
            // 0.
            if ((automation.getBarIndex() == 0) && (automation.getRatioPosition() == 0.0f)) {
                xLinePos = rect.left;
            } else {
                xLinePos = this.computeXCoordinateOfDrawingTickOfVoice((int) (automation.getRatioPosition() * this.bar.masterBar().lengthInTicks()), 0);
            }

            if (lastWasLinear) {
                painter.setPathEffect(new DashPathEffect(linedash, 0));
                this.ctx.drawLine(linearX, offset + linearHeight, xLinePos - this.interSpace, offset + linearHeight, painter);
                painter.setPathEffect(null);
            }

            // References outside 1..5 fall back to 2, which draws a quarter glyph and divides the
            // value by 1.
            int ref = automation.getReference();
            if ((ref < 1) || (ref > 5)) {
                ref = 2;
            }

            // The displayed number is the value divided by the reference's factor, truncated to
            // int. Example with value 120: ref 1 shows a flagged quarter and 240, ref 3 a dotted
            // quarter and 80, ref 4 a half glyph and 60, ref 5 a dotted half and 40; a value of
            // 100 with ref 3 shows 66.
            float values[] = new float[] { 1.0f, 0.5f, 1.0f, 3.0f/2.0f, 2.0f, 3.0f };
            String autoText = "=" + (int)(automation.getValue() / values[ref]);
            RectF nbox = this.bboxOfFontElementWithRatio(FontElement.QUARTER, 0.8f);
            if (ref >= 4) {
                this.drawFontElementAtPointWithRatio(this.ctx, FontElement.HALF, new PointF(xLinePos, offset + height - (0.8f * this.interSpace)), 0.8f);
            } else {
                this.drawFontElementAtPointWithRatio(this.ctx, FontElement.QUARTER, new PointF(xLinePos, offset + height - (0.8f * this.interSpace)), 0.8f);
            }
            this.ctx.drawLine(xLinePos + nbox.width(), offset + height - (0.8f * this.interSpace), xLinePos + nbox.width(), offset + height - (0.8f * this.interSpace) - (1.6f * this.interSpace), painter);

            if (ref == 1) {
                this.drawFontElementAtPointWithRatio(this.ctx, FontElement.FLAG, new PointF(xLinePos + (0.8f * this.interSpace), offset + height - (0.8f * this.interSpace) - (1.6f * this.interSpace)), .48f);
                xLinePos += (1.2f * this.interSpace);
            }
            if ((ref == 3) || (ref == 5)) {
                float radius = this.interSpace / 6;
                this.ctx.drawCircle(xLinePos + (this.interSpace * 0.5f) + this.interSpace - radius, offset + height - (0.8f * this.interSpace), radius, painter);
                xLinePos += (this.interSpace * 1.5f);
            }

            FontManager.drawText(this.ctx, autoText, xLinePos + this.interSpace, offset + height - (1.7f * this.interSpace) - (this.interSpace * 0.5f), painter);
            // linearX marks where the following dashed line or accel./rall. word starts, 5.5
            // interspaces right of the glyph's final x.
            linearX = (int) (xLinePos + (this.interSpace * 5.5f));
            lastWasLinear = automation.isLinear();

            if (automation.isLinear()) {
                // The next automation in the list decides the word: a higher value gives 'accel.',
                // and an equal or lower one gives 'rall.'. The painter stays italic for any later
                // automation in this bar.
                int index = father.getTempoAutomations().indexOf(automation);
                if ((index != -1) && (index < father.getTempoAutomations().size() - 1)) {
                    Automation nextAutomation = father.getTempoAutomations().get(index+1);
                    painter.setTypeface(Typeface.create("Arial", Typeface.ITALIC));
                    painter.setTextSize(this.interSpace * 1.7f);
                    if (nextAutomation.getValue() > automation.getValue()) {
                        FontManager.drawText(this.ctx, "accel.", linearX, offset + height - (1.7f * this.interSpace) - (this.interSpace * 0.6f), painter);
                        linearX += (this.interSpace * 5.0f);
                    } else {
                        FontManager.drawText(this.ctx, "rall.", linearX, offset + height - (1.7f * this.interSpace) - (this.interSpace * 0.6f), painter);
                        linearX += (this.interSpace * 3.0f);
                    }
                }
            }
        }
    }

    /**
     * Draws the score's section at this bar when one exists and drawSection is set: the marker in
     * a stroked box followed by a space and the name, or only the name when there is no marker.
     * The text sits in the row with 2 px of inset at top and bottom.
     */
    private void drawSectionInRect(RectF rect) {
        if (!this.drawSection) {
            return;
        }

        Section section = this.bar.getParentTrack().getParentScore().sectionAtBarIndex(this.bar.getIndex());
        if (section == null) {
            return;
        }

        float offset = this.bandOffset[UpperBandType.SECTION.value()] * this.interSpace + 2;
        float height = typicalBandHeight[UpperBandType.SECTION.value()] * this.interSpace - 4;
        Paint painter = this.textPainter(height);

        PointF point = new PointF(rect.left + this.interSpace, rect.top + offset);

        String markerAndName = null;
        if ((section.getMarker() != null) && (section.getMarker().length() != 0)) {
            markerAndName = section.getMarker();
            if (section.getName() != null) {
                markerAndName += " " + section.getName();
            }

            Rect bbox = new Rect();
            painter.getTextBounds(section.getMarker(), 0, section.getMarker().length(), bbox);
            painter.setStyle(Paint.Style.STROKE);
            // The box surrounds only the marker's text bounds, padded 2 px left, right and below.
            this.ctx.drawRect(point.x - 2, point.y, point.x - 2 + (float)bbox.width() + 4, point.y + (float)bbox.height() + 2, painter);
        } else {
            markerAndName = section.getName();
        }

        if (markerAndName != null) {
            painter.setStyle(Paint.Style.FILL_AND_STROKE);
            FontManager.drawText(this.ctx, markerAndName, point.x, point.y, painter);
        }
    }

    /**
     * Labels only the first note that is not a tie destination and has a tap, semi, pinch,
     * feedback or artificial harmonic; the return stops after that label, and notes with other
     * harmonic types are skipped.
     */
    private void drawHarmonicAtForBeat(float x, Beat beat) {
        float y = this.bandOffset[UpperBandType.HARMONIC.value()] * this.interSpace + 2;
        float height = typicalBandHeight[UpperBandType.HARMONIC.value()] * this.interSpace - 4;
        Paint painter = this.textPainter(height);

        for (Note note : beat.getNotes()) {
            if (note.isTieDestination()) {
                continue;
            }

            switch (note.getHarmonicType()) {
                case TAP:
                    FontManager.drawText(this.ctx, "T.H.", x - (1.5f * this.interSpace), y - 1, painter);
                    return;
                case SEMI:
                    FontManager.drawText(this.ctx, "S.H.", x - (1.5f * this.interSpace), y - 1, painter);
                    return;
                case PINCH:
                    FontManager.drawText(this.ctx, "P.H.", x - (1.5f * this.interSpace), y - 1, painter);
                    return;
                case FEEDBACK:
                    FontManager.drawText(this.ctx, "Fdbk.", x - (2.0f * this.interSpace), y - 1, painter);
                    return;
                case ARTIFICIAL:
                    FontManager.drawText(this.ctx, "A.H.", x - (1.5f * this.interSpace), y - 1, painter);
                    return;
                default:
                {
                    continue;
                }
            }
        }
    }

    /**
     * Draws the chord name in bold at the beat, and nothing for a chord without a name. setBar
     * reserves this row only for chords with a valid name that are not shown as diagrams.
     */
    private void drawChordAtForBeat(float x, Beat beat) {
        Chord chord = beat.chord();
        if (chord == null) {
            return;
        }

        String chordName = chord.getName();
        if (chordName == null) {
            return;
        }

        float y = this.bandOffset[UpperBandType.CHORD.value()] * this.interSpace + 2;
        float height = typicalBandHeight[UpperBandType.CHORD.value()] * this.interSpace - 4;
        Paint painter = this.textPainter(height);
        painter.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        FontManager.drawText(this.ctx, chordName, x - (1.5f * this.interSpace), y - 1, painter);
    }

    /**
     * Builds a ChordDiagramView for each chord with diagrams enabled and draws it into the given
     * canvas, centred on the beat and 2 px above the row top. Its size comes from
     * interspaceForDiagram() and nameHeightForDiagram(), the same inputs that size the row in
     * computeMaskAccordingToTempoAutomation, so the two must change together.
     */
    private void drawChordDiagramAtForBeatWithContext(float x, Beat beat, Canvas context) {
        Chord chord = beat.chord();
        if (chord == null) {
            return;
        }

        if (!chord.isUseDragram()) {
            return;
        }
        PointF diagramSize = ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(this.interspaceForDiagram(),
                                                                                          this.nameHeightForDiagram(),
                                                                                          this.trackStringCount,
                                                                                          true, false);

        ChordDiagramView view = new ChordDiagramView(this.getContext());
        view.setInterspace(this.interspaceForDiagram());
        view.setNameHeight(this.nameHeightForDiagram());
        view.setChord(chord);

        x -= diagramSize.x / 2;

        float y = this.bandOffset[UpperBandType.CHORD_DIAGRAM.value()] * this.interSpace - 2;
        view.drawRectWithBounds(context, new RectF(x, y, x + diagramSize.x, y + diagramSize.y));
    }

    /**
     * Draws the beat's free text in the FREETEXT row, starting 1.5 interspaces left of the beat.
     */
    private void drawFreeTextAtForBeat(float x, Beat beat) {
        String text = beat.getText();
        if (text == null) {
            return;
        }

        float y = this.bandOffset[UpperBandType.FREETEXT.value()] * this.interSpace + 2;
        float height = typicalBandHeight[UpperBandType.FREETEXT.value()] * this.interSpace - 4;

        FontManager.drawText(this.ctx, text, x - (1.5f * this.interSpace), y - 1, this.textPainter(height));
    }

    /**
     * At most one letter is drawn per beat: tapping takes precedence over slap, and slap over pop.
     */
    private void drawTSPAtForBeat(float x, Beat beat) {
        String text = null;
        if (beat.someNoteHasTapping()) {
            text = "T";
        } else {
            if (beat.isSlap()) {
                text = "S";
            } else if (beat.isPop()) {
                text = "P";
            }
        }
        if (text == null) {
            return;
        }

        float y = this.bandOffset[UpperBandType.TSP.value()] * this.interSpace + 2;
        float height = typicalBandHeight[UpperBandType.TSP.value()] * this.interSpace - 4;

        FontManager.drawText(this.ctx, text, x - (1.5f * this.interSpace), y - 1, this.textPainter(height));
    }

    /**
     * Draws each non-empty lyric line in its own row. One painter is built from the first line's
     * row height and reused, since all five lyric rows share the same typical height.
     */
    private void drawLyricsAtForBeat(float x, Beat beat) {
        Paint painter = null;

        for (int i = 0; i < 5; i++) {
            String text = beat.lyricsAtLine(i);
            if ((text == null) || (text.length() == 0)) {
                continue;
            }

            float y = this.bandOffset[UpperBandType.LYRICS_0.value() + i] * this.interSpace + 2;
            float height = typicalBandHeight[UpperBandType.LYRICS_0.value() + i] * this.interSpace - 4;

            if (painter == null) {
                painter = this.textPainter(height);
            }

            FontManager.drawText(this.ctx, text, x - (1.5f * this.interSpace), y - 1, painter);
        }
    }

    /**
     * Draws text right-aligned against offset and returns the next offset one interspace further
     * left, so repeated calls pack strings from right to left. Example: offset 200, text 60 px
     * wide and interSpace 10 draw the text at 140 and return 130. The typeface and size set here
     * stay on the paint that was passed in.
     */
    private float drawDirectionString(Paint painter, RectF rect, String text, float offset) {
        float fontSize = typicalBandHeight[UpperBandType.DIRECTION.value()] * this.interSpace * 0.65f;

        painter.setTypeface(Typeface.create("Georgia", Typeface.ITALIC));
        painter.setTextSize(fontSize);
        painter.setAntiAlias(true);
        painter.setStyle(Paint.Style.FILL_AND_STROKE);

        Rect bounds = new Rect();
        painter.getTextBounds(text, 0, text.length(), bounds);

        offset -= bounds.width();

        FontManager.drawText(this.ctx, text, rect.left + offset, rect.top + (this.bandOffset[UpperBandType.DIRECTION.value()] * this.interSpace) + (typicalBandHeight[UpperBandType.DIRECTION.value()] * this.interSpace) - (fontSize * 0.75f), painter);

        return offset - this.interSpace;
    }

    /**
     * On the first staff, places coda and segno symbols from the left edge moving right, and the
     * fine symbol and the da capo and dal segno texts from the right edge moving left. A mark
     * appears when the score records this master bar's index for it.
     */
    private void drawDirectionsInRect(RectF rect) {
        if (!this.belongToFirstStaff) {
            return;
        }

        if (!this.usedUpperBandType[UpperBandType.DIRECTION.value()]) {
            return;
        }

        float xOffset = 0;
        float endOffset = rect.width();

        MasterBar masterBar = this.bar.masterBar();
        Score father = this.bar.getParentTrack().getParentScore();

        if (father.getCodaBarNumber() == masterBar.getIndex()) {
            this.drawFontElementAtPoint(this.ctx, FontElement.CODA, new PointF(rect.left + xOffset, rect.top + ((this.bandOffset[UpperBandType.DIRECTION.value()] + typicalBandHeight[UpperBandType.DIRECTION.value()]) * this.interSpace) - 2));
            xOffset += this.interSpace * 3;
        }
        // Double coda and double segno draw two glyphs two interspaces apart.
        if (father.getDoubleCodaBarNumber() == masterBar.getIndex()) {
            this.drawFontElementAtPoint(this.ctx, FontElement.CODA, new PointF(rect.left + xOffset, rect.top + ((this.bandOffset[UpperBandType.DIRECTION.value()] + typicalBandHeight[UpperBandType.DIRECTION.value()]) * this.interSpace) - 2));
            xOffset += this.interSpace * 2;
            this.drawFontElementAtPoint(this.ctx, FontElement.CODA, new PointF(rect.left + xOffset, rect.top + ((this.bandOffset[UpperBandType.DIRECTION.value()] + typicalBandHeight[UpperBandType.DIRECTION.value()]) * this.interSpace) - 2));
            xOffset += this.interSpace * 3;
        }
        if (father.getSegnoBarNumber() == masterBar.getIndex()) {
            this.drawFontElementAtPoint(this.ctx, FontElement.SEGNO, new PointF(rect.left + xOffset, rect.top + ((this.bandOffset[UpperBandType.DIRECTION.value()] + typicalBandHeight[UpperBandType.DIRECTION.value()]) * this.interSpace) - 2));
            xOffset += this.interSpace * 3;
        }
        if (father.getSegnoSegnoBarNumber() == masterBar.getIndex()) {
            this.drawFontElementAtPoint(this.ctx, FontElement.SEGNO, new PointF(rect.left + xOffset, rect.top + ((this.bandOffset[UpperBandType.DIRECTION.value()] + typicalBandHeight[UpperBandType.DIRECTION.value()]) * this.interSpace) - 2));
            xOffset += this.interSpace * 2;
            this.drawFontElementAtPoint(this.ctx, FontElement.SEGNO, new PointF(rect.left + xOffset, rect.top + ((this.bandOffset[UpperBandType.DIRECTION.value()] + typicalBandHeight[UpperBandType.DIRECTION.value()]) * this.interSpace) - 2));
        }
        // Fine takes four interspaces from the right edge and leaves one more before any direction
        // text.
        if (father.getFineBarNumber() == masterBar.getIndex()) {
            endOffset -= this.interSpace * 4;
            this.drawFontElementAtPoint(this.ctx, FontElement.FINE, new PointF(rect.left + endOffset, rect.top + ((this.bandOffset[UpperBandType.DIRECTION.value()] + typicalBandHeight[UpperBandType.DIRECTION.value()]) * this.interSpace) - 2));
            endOffset -= this.interSpace;
        }
        if (father.getDaCapoBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "Da Capo", endOffset);
        }
        if (father.getDaCapoAlCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.C. al Coda", endOffset);
        }
        if (father.getDaCapoAlDoubleCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.C. al Double Coda", endOffset);
        }
        if (father.getDaCapoAlFineBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.C. al Fine", endOffset);
        }
        if (father.getDaSegnoBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "Da Segno", endOffset);
        }
        if (father.getDaSegnoAlCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.S. al Coda", endOffset);
        }
        if (father.getDaSegnoAlDoubleCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.S. al Double Coda", endOffset);
        }
        if (father.getDaSegnoAlFineBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.S. al Fine", endOffset);
        }
        if (father.getDaSegnoSegnoBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "Da Segno Segno", endOffset);
        }
        if (father.getDaSegnoSegnoAlCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.S.S. al Coda", endOffset);
        }
        if (father.getDaSegnoSegnoAlDoubleCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.S.S. al Double Coda", endOffset);
        }
        if (father.getDaSegnoSegnoAlFineBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "D.S.S. al Fine", endOffset);
        }
        if (father.getDaCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "Da Coda", endOffset);
        }
        if (father.getDaDoubleCodaBarNumber() == this.bar.masterBar().getIndex()) {
            endOffset = this.drawDirectionString(paint, rect, "Da Double Coda", endOffset);
        }
    }

    /**
     * Reserves the row for the whole bar by setting every bit of all four words, so it cannot
     * share a slot with any row that has a beat bit.
     */
    private void fillWholeBeatForType(int type) {
        this.usedUpperBandType[type] = true;
        for (int l = 0; l < 4; l++) {
            this.usedUpperBandTypePerBeat[type][l] = 0xffffffff;
        }
    }

    private void fillWholeBeatForType(UpperBandType type) {
        this.fillWholeBeatForType(type.value());
    }

    private void setUsedTypeForIntervoiceBeatIndex(UpperBandType type, int i) {
        // One bit per beat, 32 beats per int, 4 ints per band type
        int index = i >> 5;
        // Beat indices of 128 and above are dropped without reserving the row. Example: index 37
        // sets bit 5 of word 1.
        if (index >= 4) {
            return;
        }

        this.usedUpperBandType[type.value()] = true;
        this.usedUpperBandTypePerBeat[type.value()][index] |= 1 << (i & 0x1f);
    }

    /**
     * The diagram interspace and name height are 1.2 and 1.5 interspaces; both the sizing and the
     * drawing of chord diagrams use these values.
     */
    private float interspaceForDiagram() {
        return 1.2f * this.interSpace;
    }

    private float nameHeightForDiagram() {
        return 1.5f * this.interSpace;
    }

    /**
     * Records which rows this bar needs, for the whole bar or per intervoice beat index, in the
     * used flags and per-beat bits. It only sets bits, so flags from an earlier call remain until
     * declareHandledUpperBand clears them. belongToFirstStaff and drawTripletFeel must already be
     * set, and this must run before finish().
     */
    @Override
    public void setBar(Bar bar) {
        super.setBar(bar);

        int t;
        // Automatic let ring reserves the let-ring row for the whole first bar on the first staff,
        // where drawRect draws its single label.
        if (bar.getIndex() == 0) {
           if (bar.getParentTrack().isAutoLetRing()) {
                if (this.belongToFirstStaff) {
                    t = UpperBandType.LETRING.value();
                    this.fillWholeBeatForType(t);
                }
            }
        }

        if (this.drawTripletFeel) {
            this.fillWholeBeatForType(UpperBandType.TRIPLET_FEEL);
        }

        for (int i = 0; i < 4; i++) {
            Voice voice = this.bar.getVoiceAtIndex(i);
            if (voice != null) {
                for (Beat beat : voice.getBeats()) {
                    for (Note note : beat.getNotes()) {
                        // Natural harmonics and notes without a harmonic do not reserve the
                        // harmonic row.
                        if ((note.getHarmonicType() != Note.HarmonicType.NO_HARMONIC) && (note.getHarmonicType() != Note.HarmonicType.NATURAL)) {
                            this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.HARMONIC, beat.getIntervoiceDrawingIndex());
                        }
                    }

                    if (beat.someNoteHasTrill()) {
                        this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.TRILL, beat.getIntervoiceDrawingIndex());
                    }

                    // Vibrato also claims the next sibling's beat index, because its wavy line
                    // extends up to that beat.
                    if (beat.someNoteHasVibrato()) {
                        this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.VIBRATO, beat.getIntervoiceDrawingIndex());
                        if (beat.getNextSibiling() != null) {
                            this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.VIBRATO, beat.getNextSibiling().getIntervoiceDrawingIndex());
                        }
                    }

                    if (beat.someNoteHasLetRing()) {
                        this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.LETRING, beat.getIntervoiceDrawingIndex());
                    }

                    if (beat.isMute()) {
                        this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.PALMMUTE, beat.getIntervoiceDrawingIndex());
                    }

                    // A named chord reserves the diagram row when it uses a diagram and the score
                    // renderer draws diagrams, and the name row otherwise; both rows are reserved
                    // for the whole bar.
                    if ((beat.chord() != null) && (beat.chord().hasAValidName())) {
                        if (beat.chord().isUseDragram() && this.scoreRenderer.isDrawDiagramsInScore()) {
                            this.fillWholeBeatForType(UpperBandType.CHORD_DIAGRAM);
                        } else {
                            this.fillWholeBeatForType(UpperBandType.CHORD);
                        }
                    }

                    if (beat.getText() != null) {
                        this.fillWholeBeatForType(UpperBandType.FREETEXT);
                    }

                    if (beat.someNoteHasTapping() || beat.isSlap() || beat.isPop()) {
                        this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.TSP, beat.getIntervoiceDrawingIndex());
                    }

                    for (int j = 0; j < 5; j++) {
                        if (beat.hasLyricsAtLine(j)) {
                            this.fillWholeBeatForType(UpperBandType.LYRICS_0.value() + j);
                        }
                    }

                    if (beat.getPickStroke() != 0) {
                        this.setUsedTypeForIntervoiceBeatIndex(UpperBandType.PICKSTROKE, beat.getIntervoiceDrawingIndex());
                    }
                }
            }
        }

        // The direction row is reserved on the first staff when any coda, segno, fine, da capo or
        // dal segno mark of the score points at this bar's index.
        Score father = bar.getParentTrack().getParentScore();
        if (this.belongToFirstStaff)
            if ( (father.getCodaBarNumber() == bar.getIndex()) ||
                (father.getDoubleCodaBarNumber() == bar.getIndex()) ||
                (father.getSegnoBarNumber() == bar.getIndex()) ||
                (father.getSegnoSegnoBarNumber() == bar.getIndex()) ||
                (father.getFineBarNumber() == bar.getIndex()) ||
                (father.getDaCapoBarNumber() == bar.getIndex()) ||
                (father.getDaCapoAlCodaBarNumber() == bar.getIndex()) ||
                (father.getDaCapoAlDoubleCodaBarNumber() == bar.getIndex()) ||
                (father.getDaCapoAlFineBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoAlCodaBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoAlDoubleCodaBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoAlFineBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoSegnoBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoSegnoAlCodaBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoSegnoAlDoubleCodaBarNumber() == bar.getIndex()) ||
                (father.getDaSegnoSegnoAlFineBarNumber() == bar.getIndex()) ||
                (father.getDaCodaBarNumber() == bar.getIndex()) ||
                (father.getDaDoubleCodaBarNumber() == bar.getIndex())) {
                this.fillWholeBeatForType(UpperBandType.DIRECTION);
            }
        // Any tempo automation in the score reserves the tempo row in every bar, whether or not
        // this bar holds one.
        if (father.getTempoAutomations().size() != 0) {
            this.fillWholeBeatForType(UpperBandType.TEMPO_AUTOMATION);
        }
        MasterBar masterBar = bar.masterBar();
        if ((masterBar.getAlternateEndingMask() != 0x0000) && this.belongToFirstStaff) {
            this.fillWholeBeatForType(UpperBandType.ALTERNATE_ENDINGS);
        }

        // The section row is reserved whenever the score has a section at this bar, whatever the
        // drawSection setting.
        if (bar.getParentTrack().getParentScore().sectionAtBarIndex(this.bar.getIndex()) != null) {
            this.fillWholeBeatForType(UpperBandType.SECTION);
        }
    }
}
