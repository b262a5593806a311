/*
 * Lays out and draws one bar of one staff on a track. It turns tick durations into beat x
 * positions and works out the bar's ideal size. It then paints the staff lines, bar lines, repeat
 * signs, simile marks, bar numbers, tuplet brackets, the loop-selection background and the
 * playback cursor. setBar copies track data and then runs the layout chain in order: accidental
 * width, exponent, key spacing, beat positions, ideal width and ideal height. setZoom and setFrame
 * rerun parts of that chain, because every pixel distance is scaled by widthAspectRatio and zoom.
 * Renderers of consecutive bars are linked through previousBarRenderer and nextBarRenderer, so
 * neighbours and horizontal offsets are found by walking the chain. The highlighted beat and bar
 * index are static and shared by every renderer, and changing them marks the affected bar for
 * update on every layer.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.privilio.playguitarhits.PlayerActivity;
import com.prilevio.guitarpro.core.Core;
import com.prilevio.guitarpro.player.PlayerSelectionManagement;
import com.prilevio.guitarpro.player.ScoreRenderer;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;
import com.prilevio.guitarpro.views.IOSView;

public abstract class BarRenderer extends IOSView
{
    public static final float BK = 1.0F;

    /**
     * Alpha 0 makes this colour fully transparent whatever its RGB part is.
     */
    public static final int BACKGROUND = Color.argb(0, 255, 255, 255);
    /**
     * A blue at alpha 51 of 255, roughly 20% opaque. It fills both the loop selection rectangle
     * and the playback cursor, so the notes under them stay visible.
     */
    public static final int BACKGROUND_LOOP = Color.argb(51, 25, 142, 244);
    public static final int NOTE_COLOR = Color.rgb(0, 0, 0);
    public static final int STAFFLINE_COLOR = Color.rgb(153, 153, 153);
    /**
     * computeIdealWidth never reports less than this, so a bar whose beats need only 40 px is
     * still given 60.
     */
    public static final float MINIMAL_BAR_WIDTH = 60.0f;

    public static final float SPACING_FACTOR = 30.0f;
    /**
     * Unscaled gap between the key area and the first beat. Every use multiplies it, together with
     * keySpacing, by widthAspectRatio and zoom. MARGIN_END, by contrast, is added to the ideal
     * width without that scaling.
     */
    public static final float MARGIN_BEGINNING = 24.0f;
    public static final float MARGIN_END = 10.0f;
    public static final int ACCIDENTAL_OFFSET = 10;
    /**
     * Unscaled widths that computeKeySpacing adds to keySpacing: SIGNATURE_SIZE when
     * considerSignature is set, KEY_SIZE when considerCle is set, and REPEAT_SIZE when the master
     * bar begins a repeat.
     */
    public static final int SIGNATURE_SIZE = 40;
    public static final int KEY_SIZE = 46;
    public static final int REPEAT_SIZE = 20;
    private static final float REPEAT_BAR_X_SPACING = 4.0f;
    private static final float DOUBLE_BAR_X_SPACING = 4.0f;
    private static final float FINAL_BAR_X_SPACING = 7.5f;
    /**
     * Lower limit on one beat's spacing in pixelWidthForTickLength. It applies only when exponent
     * is not 1, and it is applied before the aspect-ratio and zoom scaling, so on screen the limit
     * is 20 × widthAspectRatio × zoom.
     */
    protected static final float MINIMAL_SPACE = 20.0f;

    /**
     * Shared by all renderers. It holds the beat the playback cursor is on, or null when only a
     * whole bar is highlighted.
     */
    protected static Beat highlightedBeat = null;
    /**
     * Bar highlighted when highlightedBeat is null; -1 means nothing is highlighted. It is also
     * the fallback bar that invalidateBarContainingBeat repaints for a null beat.
     */
    protected static int highlightedBarIndex = -1;
    /**
     * Gives access to layer count, device kind (tablet), notation layers and diagram settings;
     * drawing methods read it without a null check except in notepadMode.
     */
    protected ScoreRenderer scoreRenderer;
    protected Paint paint;
    protected Bar bar;
    /**
     * Track properties copied from the parent track in setBar so drawing code need not query the
     * track each time.
     */
    protected boolean trackIsStringed;
    protected boolean trackIsPitched;
    protected boolean trackIsDrumkit;
    protected boolean trackIsBass;
    protected int trackStringCount;
    /**
     * Allocated once with Core.maxStringNoteCount() entries. setBar overwrites only the first
     * trackStringCount slots.
     */
    protected int[] trackTuning;
    /**
     * Cleared at the start of every drawBarWithContextAndStringCount and set by
     * computeSelectionBoundsToDraw when this bar's index lies inside the selector's loop range.
     */
    protected boolean inALoop;
    /**
     * Rectangle filled with BACKGROUND_LOOP. It is null whenever the bar is outside the loop, on
     * the wrong staff, or when the selection is hidden.
     */
    protected RectF selectionBounds;
    /**
     * Neighbour links that barRendererAtIndex, barRendererOffsetForBarIndex and the first/last
     * walkers follow; null marks either end of the chain.
     */
    protected BarRenderer previousBarRenderer;
    protected BarRenderer nextBarRenderer;
    /**
     * The consider flags reserve horizontal room in keySpacing, while the matching draw flags
     * decide whether the sign is actually painted.
     */
    protected boolean considerSignature;
    protected boolean considerCle;
    protected boolean considerAccidental;
    protected boolean drawSignature;
    protected boolean drawCle;
    protected boolean drawBarNumber;
    protected boolean drawAccidental;
    protected boolean lastBar;
    protected boolean lastBarOfSystem;
    /**
     * Bar number that drawBarWithContextAndStringCount prints; a value of 0 or less prints
     * nothing.
     */
    protected int drawnBarIndex;
    /**
     * exponent, shortestNote and spacingFactor are set together by computeExponent and are the
     * three inputs of pixelWidthForTickLength.
     */
    protected float exponent;
    protected float shortestNote;
    protected float spacingFactor;
    /**
     * Unscaled width reserved before the first beat for clef, time signature, accidentals and
     * repeat-begin sign.
     */
    protected float keySpacing;
    /**
     * Size the bar wants at widthAspectRatio 1. setFrame compares the real frame width against
     * idealWidth.
     */
    protected int idealWidth;
    protected int idealHeight;
    /**
     * Actual frame width divided by idealWidth. setBar and considerCleForFirstBarOnSystem reset it
     * to 1 before recomputing, so the ideal width is measured on an unstretched layout.
     */
    protected float widthAspectRatio;
    protected float zoom;
    /**
     * Distance between staff lines in pixels. setZoom sets it to naturalInterSpace × zoom, so
     * repeated zoom changes never compound.
     */
    protected float interSpace;
    protected float naturalInterSpace;
    /**
     * Y position of the top staff line. updateLineOffsets sets it and lastLineOffset to one
     * interSpace.
     */
    protected float firstLineOffset;
    protected float lastLineOffset;
    /**
     * Both are multiplied by interSpace: textualSignsYOffset shifts numbers drawn above the staff,
     * and barSignsOffset stretches bar lines and repeat signs beyond the outer lines.
     */
    protected float textualSignsYOffset;
    protected float barSignsOffset;
    protected float accidentalWidth;
    /**
     * Staff this renderer belongs to. It stays -1 until setStaffIndexAssociated is called and is
     * compared with the selector's loop staff.
     */
    private int staffIndexAssociated;
    protected static final int SECONDARY_VOICE_COLOR = Color.rgb(141, 141, 141);
    protected int voiceHighlighted;

    /**
     * Finds, on every layer of the current score renderer, the renderer for barIndex and flags it
     * for update. Layers without a renderer at that index are skipped. With no activity or no
     * score renderer nothing happens.
     */
    public static void invalidateBarIndex(int barIndex)
    {
        PlayerActivity activity = PlayerActivity.getInstance();
        if (activity == null) return;

        ScoreRenderer renderer = activity.getScoreRenderer();
        if (renderer == null) return;

        int layerCount = renderer.getLayerCount();
        for (int item = 0; item < layerCount; ++item) {
            BarRenderer bar = renderer.getBarRenderer(barIndex, item);
            if( bar == null ) continue;
            bar.setNeedsUpdate(true);
        }

        // Thread.yield is only a scheduler hint; the two calls let other threads, such as the
        // drawing thread, run sooner after the flags change.
        Thread.yield();
        Thread.yield();
    }

    /**
     * A non-null beat is resolved to its bar through its voice. A null beat falls back to
     * highlightedBarIndex, clamped to 0, so clearing with nothing stored (index -1) invalidates
     * bar 0.
     */
    public static void invalidateBarContainingBeat(Beat beat)
    {
        int barIndex = 0;

        if (beat == null) {
            barIndex = highlightedBarIndex;
            if (barIndex < 0) barIndex = 0;
        } else {
            barIndex = beat.getParentVoice().getParentBar().getIndex();
        }
        invalidateBarIndex(barIndex);
    }

    /**
     * Returns at once when neither a beat nor a bar is highlighted.
     */
    public static void clearHighlightedBeat()
    {
        Beat beat = highlightedBeat;
        if (beat == null && highlightedBarIndex == -1) return;

        // Must run before the statics are reset: for a null beat, invalidateBarContainingBeat
        // reads highlightedBarIndex to know which bar to repaint.
        invalidateBarContainingBeat(beat);
        highlightedBeat = null;
        highlightedBarIndex = -1;
    }

    /**
     * Glyph size equals the staff-line spacing, so every font element scales with zoom through
     * interSpace.
     */
    protected final float FONTSIZE()
    {
        return this.interSpace;
    }

    /**
     * After storing the frame, widthAspectRatio becomes actual width over idealWidth, and beat
     * positions are recomputed so beats spread across the real width. For example, idealWidth 200
     * in a 300 px frame gives ratio 1.5, and every scaled distance grows by half.
     */
    @Override
    public void setFrame(RectF x)
    {
        super.setFrame(x);
        widthAspectRatio = x.width() / (float)this.idealWidth;
        updateBeatPosition();
    }

    /**
     * Changes only interSpace. naturalInterSpace and the line offsets keep their values until
     * setZoom or updateLineOffsets runs.
     */
    public void setInterSpace(float space)
    {
        this.interSpace = space;
    }

    /**
     * Returns early if the same non-null beat is set again, avoiding repeated invalidation during
     * playback. Otherwise the old highlight's bar is repainted and cleared, the new beat and bar
     * are stored, and the new bar is repainted. Passing a null beat with a bar index highlights
     * the whole bar.
     */
    public static void setHighlightedBeat(Beat beat, int barIndex)
    {
        if (beat != null && beat == highlightedBeat) return;

        clearHighlightedBeat();

        highlightedBarIndex = barIndex;
        highlightedBeat = beat;

        invalidateBarContainingBeat(beat);
    }

    /**
     * Follows previousBarRenderer links until one is null and returns the renderer at the head of
     * the chain.
     */
    private BarRenderer firstBarRenderer()
    {
        BarRenderer renderer = this;

        do {
            BarRenderer tmp = renderer.previousBarRenderer;

            if (tmp == null) return renderer;

            renderer = tmp;
        }
        while (true);
    }

    /**
     * Mirror of firstBarRenderer that follows nextBarRenderer to the tail of the chain.
     */
    private BarRenderer lastBarRenderer()
    {
        BarRenderer renderer = this;

        do {
            BarRenderer tmp = renderer.nextBarRenderer;
            if (tmp == null) return renderer;

            renderer = tmp;
        }
        while (true);
    }

    /**
     * Runs the private constructor for defaults, then replaces interSpace and naturalInterSpace
     * with space. Only after that does it derive the line offsets from the new interSpace.
     */
    public BarRenderer(Context context, float space)
    {
        this(context);
        this.interSpace = space;
        this.naturalInterSpace = space;
        this.updateLineOffsets();
    }

    private BarRenderer()
    {
        this(null);
    }

    /**
     * Sets the neutral defaults that setBar, setZoom and setFrame later overwrite: all flags
     * false, scale factors 1, interSpace 10, and staffIndexAssociated -1.
     */
    private BarRenderer(Context context)
    {
        super(context);
        paint = new Paint();
        bar = null;
        trackIsStringed = false;
        trackIsPitched = false;
        trackIsDrumkit = false;
        trackIsBass = false;
        trackStringCount = 0;
        trackTuning = new int[Core.maxStringNoteCount()];
        inALoop = false;
        previousBarRenderer = null;
        nextBarRenderer = null;
        considerSignature = false;
        considerCle = false;
        considerAccidental = false;
        drawSignature = false;
        drawCle = false;
        drawBarNumber = false;
        drawAccidental = false;
        lastBar = false;
        lastBarOfSystem = false;
        drawnBarIndex = 0;
        exponent = 1.0f;
        shortestNote = 1.0f;
        spacingFactor = 1.0f;
        keySpacing = 0.0f;
        idealWidth = 0;
        idealHeight = 0;
        widthAspectRatio = 1.0f;
        zoom = 1.0f;
        interSpace = 10.0f;
        naturalInterSpace = 10.0f;
        firstLineOffset = 10.0f;
        lastLineOffset = 10.0f;
        textualSignsYOffset = 0.0f;
        barSignsOffset = 0.0f;
        accidentalWidth = 0.0f;
        staffIndexAssociated = -1;
        voiceHighlighted = 0;
    }

    public void setScoreRenderer(ScoreRenderer x)
    {
        this.scoreRenderer = x;
    }

    public void setNeedsDisplay()
    {
        invalidate();
    }

    public Bar getBar()
    {
        return this.bar;
    }

    /**
     * Copies string count, tuning and track kind from the parent track, then rebuilds the layout
     * in dependency order. Exponent and key spacing must exist before updateBeatPosition and
     * computeIdealWidth, since both read them through pixelWidthForTickLength and the left margin.
     * widthAspectRatio is reset to 1 first so the ideal width is not measured on a stretched
     * frame.
     */
    public void setBar(Bar bar)
    {
        if (this.bar != bar) {
            this.bar = bar;
        }
        Track parentTrack = this.bar.getParentTrack();
        this.trackStringCount = parentTrack.stringCount();
        for (int i = 0; i < this.trackStringCount; i++) {
            this.trackTuning[i] = parentTrack.getTuning().get(i);
        }
        this.trackIsStringed = parentTrack.isStringed();
        this.trackIsBass = parentTrack.isBass();
        this.trackIsPitched = parentTrack.isPitched();
        this.trackIsDrumkit = parentTrack.isDrumkit();
        this.widthAspectRatio = 1.0f;
        this.computeAccidentalCountWidth();
        this.computeExponent();
        this.computeKeySpacing();
        this.updateBeatPosition();
        this.computeIdealWidth();
        this.computeIdealHeight();
        this.setNeedsUpdate(true);
    }

    /**
     * Hook for subclasses to compute accidental width; the base class does nothing.
     */
    protected void computeAccidentalCountWidth()
    {
    }

    /**
     * Sets both considerCle and drawCle, then reruns key spacing, beat positions and ideal width.
     * Exponent and height are left alone because the clef does not change them.
     */
    public void considerCleForFirstBarOnSystem(boolean consider)
    {
        this.considerCle = consider;
        this.drawCle = consider;
        this.widthAspectRatio = 1.0f;
        this.computeKeySpacing();
        this.updateBeatPosition();
        this.computeIdealWidth();
    }

    public int getTrackStringCount()
    {
        return this.trackStringCount;
    }

    public void setTrackStringCount(int count)
    {
        this.trackStringCount = count;
    }

    public BarRenderer getPreviousBarRenderer()
    {
        return this.previousBarRenderer;
    }

    public void setPreviousBarRenderer(BarRenderer renderer)
    {
        this.previousBarRenderer = renderer;
    }

    public BarRenderer getNextBarRenderer()
    {
        return this.nextBarRenderer;
    }

    public void setNextBarRenderer(BarRenderer nextBarRenderer)
    {
        this.nextBarRenderer = nextBarRenderer;
    }

    public boolean isConsiderSignature()
    {
        return this.considerSignature;
    }

    public void setConsiderSignature(boolean considerSignature)
    {
        this.considerSignature = considerSignature;
    }

    public void setConsiderAccidental(boolean considerAccidental)
    {
        this.considerAccidental = considerAccidental;
    }

    public void setDrawAccidental(boolean drawAccidental)
    {
        this.drawAccidental = drawAccidental;
    }

    /**
     * Only keySpacing is recomputed here. Beat positions and idealWidth keep their values until
     * updateBeatPosition and computeIdealWidth run again.
     */
    public void setAccidentalWidth(float accidentalWidth)
    {
        this.accidentalWidth = accidentalWidth;
        this.computeKeySpacing();
    }

    public float getAccidentalWidth()
    {
        return this.accidentalWidth;
    }

    public boolean isConsiderCle()
    {
        return this.considerCle;
    }

    public void setConsiderCle(boolean considerCle)
    {
        this.considerCle = considerCle;
    }

    public boolean isDrawSignature()
    {
        return this.drawSignature;
    }

    public void setDrawSignature(boolean drawSignature)
    {
        this.drawSignature = drawSignature;
    }

    public boolean isDrawCle()
    {
        return this.drawCle;
    }

    public void setDrawCle(boolean drawCle)
    {
        this.drawCle = drawCle;
    }

    public boolean isDrawBarNumber()
    {
        return this.drawBarNumber;
    }

    public void setDrawBarNumber(boolean drawBarNumber)
    {
        this.drawBarNumber = drawBarNumber;
    }

    public boolean isLastBar()
    {
        return this.lastBar;
    }

    public void setLastBar(boolean lastBar)
    {
        this.lastBar = lastBar;
    }

    public boolean isLastBarOfSystem()
    {
        return this.lastBarOfSystem;
    }

    public void setLastBarOfSystem(boolean lastBarOfSystem)
    {
        this.lastBarOfSystem = lastBarOfSystem;
    }

    public int getDrawnBarIndex()
    {
        return this.drawnBarIndex;
    }

    public void setDrawnBarIndex(int drawnBarIndex)
    {
        this.drawnBarIndex = drawnBarIndex;
    }

    public int getIdealWidth()
    {
        return this.idealWidth;
    }

    public void setIdealWidth(int idealWidth)
    {
        this.idealWidth = idealWidth;
    }

    public int getIdealHeight()
    {
        return this.idealHeight;
    }

    public void setIdealHeight(int idealHeight)
    {
        this.idealHeight = idealHeight;
    }

    public float getWidthAspectRatio()
    {
        return this.widthAspectRatio;
    }

    /**
     * Overrides the ratio setFrame computed; beat positions are not recomputed here.
     */
    public void setWidthAspectRatio(float widthAspectRatio)
    {
        this.widthAspectRatio = widthAspectRatio;
    }

    public float getZoom() {
        return this.zoom;
    }

    /**
     * Does nothing if the zoom is unchanged. Otherwise interSpace is rebuilt from
     * naturalInterSpace (natural 10 at zoom 1.5 gives 15), then line offsets, exponent, beat
     * positions and ideal size are recomputed and the view is invalidated. widthAspectRatio is
     * kept as it was.
     */
    public void setZoom(float zoom)
    {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            this.interSpace = (this.naturalInterSpace * zoom);
            this.updateLineOffsets();
            this.computeAccidentalCountWidth();
            this.computeExponent();
            this.updateBeatPosition();
            this.computeIdealWidth();
            this.computeIdealHeight();
            this.setNeedsDisplay();
        }
    }

    public float getFirstLineOffset()
    {
        return this.firstLineOffset;
    }

    public void setFirstLineOffset(float firstLineOffset)
    {
        this.firstLineOffset = firstLineOffset;
    }

    public float getLastLineOffset()
    {
        return this.lastLineOffset;
    }

    public void setLastLineOffset(float lastLineOffset)
    {
        this.lastLineOffset = lastLineOffset;
    }

    public float getInterSpace()
    {
        return this.interSpace;
    }

    /**
     * Returns the rectangle computed in the last computeSelectionBoundsToDraw; it is null when
     * nothing is selected in this bar.
     */
    public RectF getSelectionBounds()
    {
        return this.selectionBounds;
    }

    public void setStaffIndexAssociated(int x) {
        this.staffIndexAssociated = x;
    }

    /**
     * Accepts sum if it equals numerator times one of seven base lengths, or 3/2 or 7/4 of that
     * product, using integer arithmetic. Example: numerator 3 and sum 360 match base 120 × 3 at
     * the third step; sum 540 matches 360 × 3/2.
     */
    public static boolean sumIsValidTupletForNumerator(float sum, int numerator)
    {
        int[] values = new int[]{30, 60, 120, 240, 480, 960, 1920};
        for (int i = 0; i < 7; i++) {
            int base = values[i] * numerator;
            if (sum == base) {
                return true;
            }
            if (sum == base * 3 / 2) {
                return true;
            } else if (sum == base * 7 / 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts 1 to 4 map to the glyph with that many flags; any other count, including 0, falls
     * back to the quadruple flag.
     */
    protected static FontElement fontElementFlagForFlagCount(int flagCount)
    {
        switch (flagCount) {
            case 1:
                return FontElement.FLAG;
            case 2:
                return FontElement.DOUBLE_FLAG;
            case 3:
                return FontElement.TRIPLE_FLAG;
            case 4:
                return FontElement.QUADRUPLE_FLAG;
            default:
                return FontElement.QUADRUPLE_FLAG;
        }
    }

    /**
     * Same mapping as fontElementFlagForFlagCount, but for inverted stems, with the same quadruple
     * fallback.
     */
    protected static FontElement invertedFontElementFlagForFlagCount(int flagCount)
    {
        switch (flagCount) {
            case 1:
                return FontElement.INVERTED_FLAG;
            case 2:
                return FontElement.INVERTED_DOUBLE_FLAG;
            case 3:
                return FontElement.INVERTED_TRIPLE_FLAG;
            case 4:
                return FontElement.INVERTED_QUADRUPLE_FLAG;
            default:
                return FontElement.INVERTED_QUADRUPLE_FLAG;
        }
    }

    /**
     * Hook that draws the staff lines or strings. The base draws nothing, and
     * drawBarWithContextAndStringCount calls it after the loop fill so the lines sit on top of it.
     */
    protected void drawStringsWithContextAndStringCount(int stringCount, Canvas context)
    {
    }

    /**
     * Draws only the tuplet number for a lone note; numerator and totalLengthInTicks are not read
     * here.
     */
    public void drawSingleNoteTupletAtAndDenominatorWithOffsetAndFactor(
            Canvas canvas,
            PointF anchorNote,
            int factor,
            int numerator,
            int position,
            float scale,
            int totalLengthInTicks
    )
    {
        // Text size is 1.7 interSpaces times scale; notepad mode replaces scale with a fixed 0.4
        // and slants the text.
        float fontSize = this.interSpace * 1.7f * scale;

        this.paint.reset();
        this.paint.setAntiAlias(true);

        this.paint.setColor(NOTE_COLOR);

        if (notepadMode()) {
            fontSize = this.interSpace * 1.7f * 0.4f;
            this.paint.setTextSkewX(-0.25f);
        }
        this.paint.setTextSize(fontSize);

        // The number is shifted left by half a scaled interSpace. Vertically it moves by position
        // when position is positive and by 3 × position otherwise, so position -4 raises it 12 px.
        FontManager.drawText(canvas, "" + factor, anchorNote.x - this.interSpace * scale / 2.0f, anchorNote.y + (position > 0 ? 1 : 3) * position, this.paint);
    }

    /**
     * Draws a bracket in four strokes: a hook down or up at the first note, a line to just before
     * the midpoint, a line from just after it to the end, and a hook at the last note. The count
     * is then written in the gap.
     */
    public void drawMultipleNotesTupletFromToWithNumeratorAndDenominatorWithOffsetAndFactor(
            Canvas canvas,
            PointF anchorNoteBegin,
            PointF anchorNoteEnd,
            int count,
            int numerator,
            int position,
            float scale,
            int totalLengthInTicks
    )
    {
        PointF anchorNoteMedium = new PointF((anchorNoteBegin.x + anchorNoteEnd.x) / 2.0f, (anchorNoteBegin.y + anchorNoteEnd.y) / 2.0f);
        // delta holds the bracket's slope, as y change per unit of x. It keeps the gap ends on the
        // sloped line: from (0,100) to (100,120) the slope is 0.2 and the midpoint is (50,110).
        PointF delta = new PointF(1.0f, (anchorNoteEnd.y - anchorNoteBegin.y) / (anchorNoteEnd.x - anchorNoteBegin.x));

        this.paint.reset();
        this.paint.setAntiAlias(true);

        this.paint.setColor(NOTE_COLOR);

        canvas.drawLine(anchorNoteBegin.x, anchorNoteBegin.y + position, anchorNoteBegin.x, anchorNoteBegin.y + 2 * position, this.paint);
        // The gap spans interSpace × scale on each side of the midpoint. With interSpace 10 and
        // scale 1 in the example above, the strokes stop at (40,118) and resume at (60,122) when
        // position is 4.
        canvas.drawLine(anchorNoteBegin.x, anchorNoteBegin.y + 2 * position, anchorNoteMedium.x - delta.x * this.interSpace * scale, (anchorNoteMedium.y + 2 * position) - delta.y * this.interSpace * scale, this.paint);
        canvas.drawLine(anchorNoteMedium.x + delta.x * this.interSpace * scale, anchorNoteMedium.y + 2 * position + delta.y * this.interSpace * scale, anchorNoteEnd.x, anchorNoteEnd.y + 2 * position, this.paint);
        canvas.drawLine(anchorNoteEnd.x, anchorNoteEnd.y + 2 * position, anchorNoteEnd.x, anchorNoteEnd.y + position, this.paint);

        float fontSize = this.interSpace * 1.7f * scale;
        if (notepadMode()) {
            fontSize = this.interSpace * 1.7f * 0.4f;
            this.paint.setTextSkewX(-0.25f);
        }
        this.paint.setTextSize(fontSize);

        // Starts half an interSpace left of the midpoint and adds back half an interSpace times (1
        // − scale), keeping smaller digits centred. With interSpace 10 and scale 0.5 the text
        // starts 2.5 px left of the midpoint.
        FontManager.drawText(canvas, "" + count, (anchorNoteMedium.x - this.interSpace / 2.0f) + (this.interSpace / 2.0f * (1.0f - scale)), anchorNoteMedium.y + (position > 0 ? 1 : 3) * position * scale, this.paint);
    }

    /**
     * Paints the playback cursor only while the activity exists and is playing. With no
     * highlighted beat, the highlighted bar index must match this bar and the cursor is centred in
     * it. Otherwise only the renderer owning the beat draws it, at the beat's x.
     */
    public void drawCursor(Canvas canvas)
    {
        boolean flag = highlightedBeat == null;
        if (flag) {
            int barIndex = highlightedBarIndex;
            if (barIndex < 0) return;
            if (barIndex != this.getBar().getIndex()) return;
        }

        RectF bounds;
        float cursorX;
        // Cursor width is 30 × zoom and its vertical inset is a quarter of spacingFactor. At zoom
        // 1 with the beat at x 120, the rectangle runs from 105 to 135.
        float barWidth = 30.0f * zoom;
        float margin = this.spacingFactor / 4.0f;
        PlayerActivity activity = PlayerActivity.getInstance();
        if (activity == null) return;
        if (!activity.isPlaying()) return;

        bounds = this.getBounds();
        if (flag) {
            cursorX = bounds.width() / 2.0f;
        } else {
            if (highlightedBeat.getParentVoice().getParentBar().getIndex() != this.bar.getIndex()) return;
            cursorX = this.computeXCoordinateOfBeat(highlightedBeat);
        }

        RectF cursorBounds = new RectF(
                cursorX - barWidth / 2.0f,
                bounds.top + margin,
                cursorX + barWidth / 2.0f,
                bounds.bottom - margin
        );
        this.paint.setColor(BACKGROUND_LOOP);
        canvas.drawRoundRect(cursorBounds, 7.0f, 7.0f, this.paint);
    }

    /**
     * Draw order matters: selection fill, staff lines, bar lines, end and section marks, simile
     * marks, bar number, and last the repeat signs, each drawn over the previous.
     */
    public void drawBarWithContextAndStringCount(RectF rect, Canvas context, int stringCount)
    {
        // inALoop is cleared first because computeSelectionBoundsToDraw only ever sets it true.
        inALoop = false;

        computeSelectionBoundsToDraw(rect);
        PlayerActivity activity = PlayerActivity.getInstance();
        if( this.inALoop && (activity != null) && activity.isSelectionDisplayed()) {
            this.paint.setColor(BACKGROUND_LOOP);
            this.paint.setStyle(Paint.Style.FILL);
            context.drawRect(this.selectionBounds, this.paint);
            // Resetting after the fill stops FILL style and the translucent colour leaking into
            // the line drawing that follows.
            this.paint.reset();
        }

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(STAFFLINE_COLOR);
        this.paint.setStrokeWidth(Stylesheet.staffLineThickness());

        float line1YPos = this.firstLineOffset + 0.5f;
        // Y of the bottom line. With firstLineOffset 10, interSpace 10 and 6 strings, the lines
        // lie at 10.5 and 60.5. The half-pixel keeps one-pixel strokes aligned to the pixel grid.
        float line2YPos = line1YPos + this.interSpace * (float)(stringCount - 1);

        this.drawStringsWithContextAndStringCount(stringCount, context);

        // The left bar line is drawn at x 0.5 and extends barSignsOffset interSpaces beyond both
        // outer lines.
        this.paint.setColor(NOTE_COLOR);

        //  Left Vertical Bar
        context.drawLine(0.5f, line1YPos - this.barSignsOffset * this.interSpace, 0.5f, line2YPos + this.barSignsOffset * this.interSpace, this.paint);

        //  Right Vertical Bar
        boolean drawRightBar = ((this.lastBar || this.lastBarOfSystem) && !notepadMode()) || (this.lastBarOfSystem && scoreRenderer.isTablet() && !this.lastBar);
        // A right bar line is drawn at the end of the piece or of a system, but not in notepad
        // mode. On tablets, a system's last bar that is not the piece's last bar gets it even in
        // notepad mode.
        if (drawRightBar) {
            float right = (float)Math.floor(rect.width() - 1.0f) + 0.5f;
            context.drawLine(right, line1YPos - this.barSignsOffset * this.interSpace, right, line2YPos + this.barSignsOffset * this.interSpace, this.paint);
        }

        MasterBar masterBar = this.bar.masterBar();
        Score score = this.bar.getParentTrack().getParentScore();
        // True when a following bar exists and a section starts there. A thin line is then drawn 4
        // × zoom before the right edge, unless the bar ends a repeat, which draws its own double
        // bar.
        boolean sectional = (this.bar.getIndex() + 1) < score.barCount() && score.sectionAtBarIndex(this.bar.getIndex() + 1) != null;

        boolean predicate1 = !masterBar.isRepeatEnd() && sectional;

        if (predicate1) {
            float x = (float)Math.floor(rect.width() - 4.0f * this.zoom) + 0.5f;
            context.drawLine(x, line1YPos - this.barSignsOffset * this.interSpace, x, line2YPos + this.barSignsOffset * this.interSpace, this.paint);
        }

        // Final bar line: a filled block from width − 4 × zoom to the edge, plus a thin line at
        // width − 7.5 × zoom. At zoom 2 and width 300, that is a block from 292 and a line at 285.
        if (this.lastBar && !notepadMode()) {
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            float x1 = rect.width() - 4.0f * this.zoom;
            float x2 = rect.width() - 7.5f * this.zoom;

            context.drawRect(x1, line1YPos - this.barSignsOffset * this.interSpace, rect.width(), line2YPos + this.barSignsOffset * this.interSpace, this.paint);
            context.drawLine(x2, line1YPos - this.barSignsOffset * this.interSpace, x2, line2YPos + this.barSignsOffset * this.interSpace, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
        }
        // Dividing by interSpace cancels FONTSIZE inside drawFontElementAtPointWithRatio, so
        // simile glyphs are drawn at 14 × zoom whatever the line spacing is.
        float tempZoom = this.zoom * 14;
        if (this.bar.getSimile() == 1) {
            PointF o = new PointF(rect.left + rect.width() / 2.0f, this.firstLineOffset + this.interSpace * (float)(stringCount - 1) / 2.0f);
            this.drawFontElementAtPointWithRatio(context, FontElement.SIMILEMARK, o, tempZoom / this.interSpace);
        }
        // A two-bar simile is centred on the shared bar line: at the right edge of the first bar,
        // or the left edge when this is the second bar of the pair.
        if (this.bar.getSimile() == 2) {
            PointF a = this.bar.isSecondSimileOfDouble() ?
                    new PointF(rect.left, this.firstLineOffset + this.interSpace * (float)(stringCount - 1) / 2.0f) :
                    new PointF(rect.left + rect.width(), this.firstLineOffset + this.interSpace * (float)(stringCount - 1) / 2.0f);
            this.drawFontElementAtPointWithRatio(context, FontElement.SIMILEMARK_DOUBLE, a, tempZoom / this.interSpace);
        }
        // The bar number is suppressed after a repeat end unless this bar starts a new system.
        // That is the same case in which drawBarRepeatSignsWithContextAndStringCount may print the
        // previous bar's repeat count just above this bar's left edge.
        if( this.drawBarNumber && (this.drawnBarIndex > 0) ) {
            boolean shouldDraw = true;
            MasterBar previous = masterBar.getPrevSibiling();
            if (previous != null && previous.isRepeatEnd()) {
                BarRenderer previousRenderer = this.previousBarRenderer;
                if (previousRenderer == null || previousRenderer.lastBarOfSystem == false ) {
                    shouldDraw = false;
                }
            }
            if( shouldDraw ) {
                float number_size = 10 * this.zoom;
                this.paint.setTextSize(number_size);
                this.paint.setColor(STAFFLINE_COLOR);
                this.paint.setStyle(Paint.Style.FILL);

                String number = "" + this.drawnBarIndex;
                this.paint.setAntiAlias(true);
                // The number is placed just after the scaled key area and one text height plus 1
                // px above the top line, shifted by textualSignsYOffset.
                FontManager.drawText(context, number, rect.left + this.keySpacing * this.widthAspectRatio * this.zoom + 2.0f, line1YPos - number_size - 1.0f + this.textualSignsYOffset * this.interSpace, this.paint);

                this.paint.setAntiAlias(false);
            }
        }

        this.drawBarRepeatSignsWithContextAndStringCount(rect, context, stringCount);
    }

    /**
     * Width is spacingFactor × (length / shortestNote)^exponent, then scaled by widthAspectRatio
     * and zoom. A length of 0 takes no space. Example: factor 27.5616, shortest 240, exponent 0.5
     * and length 960 give 27.5616 × 2 = 55.12 before scaling. With exponent 1, spacing is linear.
     */
    public float pixelWidthForTickLength(int length)
    {
        if (length == 0) {
            return 0.0f;
        }
        float barSpacing = (float)(spacingFactor * Math.pow((double)length / (double)this.shortestNote, exponent));
        // Non-linear spacing never goes below the minimal space
        if (this.exponent != 1.0f && barSpacing < MINIMAL_SPACE) {
            barSpacing = MINIMAL_SPACE;
        }
        return barSpacing * this.widthAspectRatio * this.zoom;
    }

    /**
     * A beat carrying a chord whose isUseDragram is set takes 1.5 times its normal width, but only
     * when the score renderer draws diagrams in the score.
     */
    public float pixelWidthForBeat(Beat beat)
    {
        float result = pixelWidthForTickLength(beat.getDrawingDuration());
        boolean allowBeatLengtheningForChords = beat.chord() != null && beat.chord().isUseDragram() && scoreRenderer.isDrawDiagramsInScore();
        if (allowBeatLengtheningForChords) {
            result = result * 1.5f;
        }
        return result;
    }

    /**
     * Walks the neighbour links by the difference between index and this bar's index. It returns
     * null if the chain ends first. From bar 5, index 3 takes two previous steps.
     */
    BarRenderer barRendererAtIndex (int index)
    {
        int delta = index - this.bar.getIndex();
        BarRenderer test = this;
        if (delta < 0) {
            int i = -delta;
            do {
                if (i == 0) {
                    break;
                }
                --i;
                test = test.previousBarRenderer;
                if (test == null) {
                    break;
                }
            } while (true);
            return test;
        } else {
            int i = delta;
            while (true) {
                if (i == 0) {
                    return test;
                }
                --i;
                test = test.nextBarRenderer;
                if (test == null) {
                    return test;
                }
            }
        }
    }

    /**
     * Returns the x distance from this renderer's origin to the renderer of bar index by summing
     * frame widths. Going forward it adds the widths of this bar and each bar before the target;
     * going back it subtracts the widths of the bars passed. From bar 5 (width 100) to bar 7 with
     * bar 6 at width 120, the offset is 220. If the chain ends early, the partial sum is returned.
     */
    public float barRendererOffsetForBarIndex(int index)
    {
        int delta = index - this.bar.getIndex();
        float offset = 0.0f;
        BarRenderer test = this;
        if (delta < 0) {
            int i = -delta;
            do {
                if (i == 0) {
                    break;
                }
                --i;
                test = test.previousBarRenderer;
                if (test == null) {
                    break;
                }
                offset -= test.frame.width();
            } while (true);
        } else {
            int i = delta;
            while (true) {
                if (i == 0) {
                    break;
                }
                --i;
                offset += test.frame.width();
                test = test.nextBarRenderer;
                if (test == null) {
                    break;
                }
            }
        }
        return offset;
    }

    /**
     * Maps a drawing tick to an x position in this bar. An exact beat match returns that beat's
     * stored x, rounded down. Otherwise it interpolates between the neighbouring beats. x1 is the
     * right limit: the frame width, plus the next bar's first-beat x when interpolation into the
     * next bar is allowed.
     */
    public float computeXCoordinateOfDrawingTickOfVoiceInterpolatingToNextBar(int tick, int voiceIndex, boolean allowInterpolateToNextBar)
    {
        if( this.bar == null ) {
            return 0.0f;
        }
        if (!this.bar.isVoiceEmpty(voiceIndex)) {
            for (Beat beat: this.bar.getVoiceAtIndex(voiceIndex).getBeats()) {
                if (beat.getDrawingTime() == tick) {
                    return (float)Math.floor(beat.getxPosition());
                }
            }
        }
        float x1 = this.frame.width() + (this.nextBarRenderer != null && allowInterpolateToNextBar ? this.nextBarRenderer.computeXCoordinateOfFirstBeatOfVoice(voiceIndex) : 0.0f);
        // Start of the beat area, matching the first-beat position used elsewhere. A first beat
        // drawn with a chord diagram pushes it a third of that beat's width further right.
        float lhsBeatXPos = (this.keySpacing + MARGIN_BEGINNING) * this.widthAspectRatio * this.zoom + this.pixelWidthForTickLength(-this.bar.firstIntervoiceDrawingTick());
        Voice voice = this.bar.getVoiceAtIndex(voiceIndex);
        if (voice != null) {
            Beat beat = voice.firstBeat();
            if (beat != null) {
                if (beat.chord() != null && beat.chord().isUseDragram() && this.scoreRenderer.isDrawDiagramsInScore()) {
                    lhsBeatXPos += this.pixelWidthForBeat(beat) * 1 / 3;
                }
            }
        }
        if (this.bar.isVoiceEmpty(voiceIndex)) {
            // An empty voice spreads the master bar's ticks linearly from the start of the beat
            // area to x1, clamped to 0 and x1.
            return Math.max(0.0f, Math.min(x1, lhsBeatXPos + (x1 - lhsBeatXPos) * (float)tick / (float)this.bar.masterBar().lengthInTicks()));
        }
        float rhsBeatXPos = 0.0f;
        int rhsDrawingTime = 0;
        // rhsBeatXPos and rhsDrawingTime track the beat before tick, and lhsBeatXPos is the x of
        // the beat being tested. Before the first beat they start at x 0 and time 0: with the
        // first beat at time 480 and x 60, tick 240 maps to 30.
        for (Beat beat: voice.getBeats()) {
            int drawingTime = beat.getDrawingTime();
            if (tick == drawingTime) {
                return lhsBeatXPos;
            }
            if (drawingTime > tick) {
                float result = (float) drawingTime - (float) rhsDrawingTime;
                float result2 = (float) tick - (float) rhsDrawingTime;
                // Beats sharing one drawing time would make the span zero, so it is clamped to 1
                // tick to keep the division finite.
                if (result < 1.0f) {
                    result = 1.0f;
                }
                return (float)Math.floor(Math.max(0.0f, Math.min(x1, rhsBeatXPos + (lhsBeatXPos - rhsBeatXPos) * (result2 / result))));
            }
            rhsBeatXPos = lhsBeatXPos;
            lhsBeatXPos += this.pixelWidthForBeat(beat);
            rhsDrawingTime = drawingTime;
        }
        // Past the last beat, the result moves from that beat's x toward x1 over the last beat's
        // duration. With the last beat at time 1440, duration 480 and x 200, and x1 300, tick 1680
        // gives 250.
        Beat beat  = voice.lastBeat();
        float result = (float) beat.getDrawingTime() + (float) beat.getDrawingDuration() - (float) rhsDrawingTime;
        if (result < 1.0f) {
            result = 1.0f;
        }
        return (float)Math.floor(Math.max(0.0f, Math.min(x1, rhsBeatXPos + (x1 - rhsBeatXPos) * (((float) tick - (float) rhsDrawingTime) / result))));
    }

    /**
     * Same mapping but clamped to this bar's own width, ignoring the next bar.
     */
    public float computeXCoordinateOfDrawingTickOfVoice(int tick, int voiceIndex)
    {
        return this.computeXCoordinateOfDrawingTickOfVoiceInterpolatingToNextBar(tick, voiceIndex, false);
    }

    /**
     * Returns the first beat's stored x. A missing or empty voice gives the position a first beat
     * would take, after the scaled key area and margin.
     */
    public float computeXCoordinateOfFirstBeatOfVoice(int voiceIndex)
    {
        float result = 0.0f;
        Voice anyVoice = this.bar.getVoiceAtIndex(voiceIndex);
        if (anyVoice == null) {
            result = (this.keySpacing + MARGIN_BEGINNING) * this.widthAspectRatio * this.zoom + this.pixelWidthForTickLength(-this.bar.firstIntervoiceDrawingTick());
        } else if (anyVoice.beatCount() == 0) {
            result = (this.keySpacing + MARGIN_BEGINNING) * this.widthAspectRatio * this.zoom + this.pixelWidthForTickLength(-this.bar.firstIntervoiceDrawingTick());
        } else {
            result = anyVoice.firstBeat().getxPosition();
        }
        return result;
    }

    /**
     * Counterpart of computeXCoordinateOfFirstBeatOfVoice that returns the last beat's stored x,
     * with the same fallback.
     */
    public float computeXCoordinateOfLastBeatOfVoice(int voiceIndex)
    {
        float result = 0.0f;
        Voice anyVoice = this.bar.getVoiceAtIndex(voiceIndex);
        if (anyVoice == null) {
            result = (this.keySpacing + MARGIN_BEGINNING) * this.widthAspectRatio * this.zoom + this.pixelWidthForTickLength(-this.bar.firstIntervoiceDrawingTick());
        } else if (anyVoice.beatCount() == 0) {
            result = (this.keySpacing + MARGIN_BEGINNING) * this.widthAspectRatio * this.zoom + this.pixelWidthForTickLength(-this.bar.firstIntervoiceDrawingTick());
        } else {
            result = anyVoice.lastBeat().getxPosition();
        }
        return result;
    }

    /**
     * Beat x positions are relative to their own bar's renderer. Adding the chain offset expresses
     * them in this renderer's coordinates: a beat at 40 in the next bar, with this bar 200 wide,
     * gives 240.
     */
    public float computeXCoordinateOfBeat(Beat beat)
    {
        int barIndex = beat.getParentVoice().getParentBar().getIndex();
        float barRendererOffset = this.barRendererOffsetForBarIndex(barIndex);
        return beat.getxPosition() + barRendererOffset;
    }

    /**
     * Draws repeat begin and end signs, their dots and counts, and the thin double-bar line for
     * section, jump, time signature and key changes. Vertical extents include barSignsOffset
     * beyond both outer lines.
     */
    protected void drawBarRepeatSignsWithContextAndStringCount(RectF rect, Canvas context, int stringCount)
    {
        paint.reset();

        MasterBar master = this.bar.masterBar();
        float repeatBarWidth = 4 * this.zoom;
        float line1YPos = this.firstLineOffset + 0.5f - this.barSignsOffset * this.interSpace;
        float line2YPos = line1YPos + this.interSpace * (float)(stringCount - 1) + 2 * this.barSignsOffset * this.interSpace;

        float fixedArg = 0.0F;
        float fixedArg2 = 0.0F;

        // Y positions of the two repeat dots: half an interSpace above and below a single line,
        // 1.5 interSpaces inside the outer lines for 5 or more lines, and half an interSpace
        // inside otherwise. With 6 lines at 10.5 and 60.5, the dots sit at 45.5 and 25.5.
        if( stringCount == 1 ) {
            fixedArg = this.firstLineOffset - this.interSpace / 2f;
            fixedArg2 = this.firstLineOffset + this.interSpace / 2f;
        } else {
            if( stringCount >= 5 ) {
                fixedArg = line2YPos - 3 * this.interSpace / 2f;
                fixedArg2 = line1YPos + 3 * this.interSpace / 2f;
            } else {
                fixedArg = line1YPos + this.interSpace / 2f;
                fixedArg2 = line2YPos - this.interSpace / 2f;
            }
        }
        float dotSize = this.interSpace / 5.0f;

        paint.setColor(NOTE_COLOR);

        if( master.isRepeatBegin() ) {
            // The sign starts REPEAT_SIZE before the end of the scaled key area, inside the room
            // computeKeySpacing reserved for it.
            float repeatBeginLeftEdge = rect.left + (this.keySpacing - 20) * this.widthAspectRatio * this.zoom;
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The thick bar is drawn except when the previous bar on the same system ended a
            // repeat and no clef or key occupies the start. In that case the edge moves left to
            // reuse the previous bar's thick line.
            if( this.keySpacing != 0 || this.bar.getIndex() == 0 || !this.bar.getPrevSibiling().masterBar().isRepeatEnd() || this.previousBarRenderer.lastBarOfSystem ) {
                context.drawRect(repeatBeginLeftEdge, line1YPos, repeatBeginLeftEdge + repeatBarWidth, line2YPos, paint);
            } else {
                // Share the thick bar with the repeat end of the previous bar
                repeatBeginLeftEdge -= repeatBarWidth - 1;
            }
            // A 1 px thin line sits at 2 × bar width − 1 from the edge and the dots further right.
            // At zoom 1 (width 4) from edge E: thick E to E+4, thin E+7 to E+8, dots at E + 2 ×
            // dotSize + 9.
            context.drawRect(repeatBeginLeftEdge + 2.f * repeatBarWidth - 1, line1YPos, repeatBeginLeftEdge + 2.f * repeatBarWidth, line2YPos, paint);
            paint.setAntiAlias(true);
            float ovalsLeftPos = (float)(repeatBeginLeftEdge + 2.f * dotSize + 2.5 * repeatBarWidth - 1);
            context.drawCircle(ovalsLeftPos, fixedArg, dotSize, paint);
            context.drawCircle(ovalsLeftPos, fixedArg2, dotSize, paint);
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.STROKE);
        }
        if( master.isRepeatEnd() ) {
            // Repeat end mirrors the begin sign: a thick bar flush with the right edge, a thin
            // line one bar width to its left, and dots two widths plus 1 px further left.
            float repeatEndRightEdge = rect.left + rect.width() - repeatBarWidth;
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            context.drawRect(repeatEndRightEdge, line1YPos, repeatEndRightEdge + repeatBarWidth, line2YPos, paint);
            context.drawRect(repeatEndRightEdge - repeatBarWidth, line1YPos, repeatEndRightEdge - repeatBarWidth + 1, line2YPos, paint);
            paint.setAntiAlias(true);
            float ovalsRightPos = repeatEndRightEdge - 2 * repeatBarWidth - 1;
            context.drawCircle(ovalsRightPos, fixedArg, dotSize, paint);
            context.drawCircle(ovalsRightPos, fixedArg2, dotSize, paint);
            paint.setAntiAlias(false);
            if( master.getRepeatCount() > 2 ) {
                float repeatCountSize = 10 * this.zoom;
                // Counts above 2 are printed. At a system or piece end the text is moved left by
                // its size so it stays inside the bar.
                float repeatCountOffset = (this.lastBarOfSystem || this.lastBar) ? repeatEndRightEdge - repeatCountSize : repeatEndRightEdge;
                String repeatCountText = "" + master.getRepeatCount() ;
                paint.setTextSize(repeatCountSize);
                FontManager.drawText(context, repeatCountText, repeatCountOffset, this.firstLineOffset - repeatCountSize - 2.0f + this.textualSignsYOffset * this.interSpace, paint);
            }
        }
        // fixedArg4 collects reasons for a thin line before the right edge: an explicit double
        // bar, this bar being any of the score's jump-sign bar numbers, or a time signature
        // differing from the previous master bar.
        boolean fixedArg4 = master.isDoubleBar();
        Score score = master.getParentScore();
        fixedArg4 = fixedArg4 || score.getDaCapoBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 || score.getDaCapoAlCodaBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaCapoAlDoubleCodaBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaCapoAlFineBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||score.getDaSegnoBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaSegnoAlCodaBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaSegnoAlDoubleCodaBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaSegnoAlFineBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaSegnoSegnoBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaSegnoSegnoAlCodaBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaSegnoSegnoAlDoubleCodaBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaSegnoSegnoAlFineBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaCodaBarNumber() == master.getIndex();
        fixedArg4 = fixedArg4 ||
                score.getDaDoubleCodaBarNumber() == master.getIndex();
        if( master.getPrevSibiling() != null ) {
            fixedArg4 = fixedArg4 || master.getPrevSibiling().getSigNumerator() != master.getSigNumerator()
                    || master.getPrevSibiling().getSigDenominator() != master.getSigDenominator();
        }
        // A key change is detected by comparing sharp counts with the next master bar.
        boolean keyChange = master.getNextSibiling() != null && master.getNextSibiling().getSharpCount() != master.getSharpCount();

        // The 1 px line at width − repeatBarWidth, together with the right bar line, gives the
        // double-bar look.
        if( keyChange || fixedArg4 ) {
            float endRightEdge = rect.left + rect.width() - repeatBarWidth;
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            context.drawRect(endRightEdge, line1YPos, endRightEdge + 1.0f, line2YPos, paint);
            paint.setStyle(Paint.Style.STROKE);
        }

        // Prints the previous bar's repeat count just left of this bar when that bar ended a
        // repeat and this bar does not start a new system, which is the case in which the bar
        // number above was suppressed.
        if( master.getPrevSibiling() != null && master.getPrevSibiling().isRepeatEnd() ) {
            BarRenderer previousRenderer = this.previousBarRenderer;
            if (previousRenderer == null || !previousRenderer.lastBarOfSystem) {
                float prevRepeatOffsetVector = rect.left - repeatBarWidth;
                float prevRepeatSize = 10 * this.zoom;
                if( master.getPrevSibiling().getRepeatCount() > 2 ) {
                    String prevRepeatText = "" + master.getPrevSibiling().getRepeatCount();
                    paint.setTextSize(prevRepeatSize);
                    FontManager.drawText(context, prevRepeatText, prevRepeatOffsetVector, this.firstLineOffset - prevRepeatSize - 2.0f + this.textualSignsYOffset * this.interSpace, paint);
                }
            }
        }
    }

    /**
     * Digits 0 to 9 map to their glyphs; any other value falls back to DIGIT_0.
     */
    public static FontElement fontElementForDigit(int digit)
    {
        switch(digit) {
            case 0: {
                return FontElement.DIGIT_0;
            }
            case 1: {
                return FontElement.DIGIT_1;
            }
            case 2: {
                return FontElement.DIGIT_2;
            }
            case 3: {
                return FontElement.DIGIT_3;
            }
            case 4: {
                return FontElement.DIGIT_4;
            }
            case 5: {
                return FontElement.DIGIT_5;
            }
            case 6: {
                return FontElement.DIGIT_6;
            }
            case 7: {
                return FontElement.DIGIT_7;
            }
            case 8: {
                return FontElement.DIGIT_8;
            }
            case 9: {
                return FontElement.DIGIT_9;
            }
        }
        return FontElement.DIGIT_0;
    }

    /**
     * The bounding box is relative to the glyph origin, so subtracting its centre centres the
     * glyph on p. A box with left -2, width 10, top -8 and height 12 gives an origin at p.x − 3
     * and p.y + 2.
     */
    public void drawFontElementCenteredAtPoint(Canvas context, FontElement e, PointF p)
    {
        RectF bbox = this.bboxOfFontElement(e);
        PointF origin = new PointF(p.x - (bbox.left + bbox.width() / 2.0f), p.y - (bbox.top + bbox.height() / 2.0f));
        this.drawFontElementAtPoint(context, e, origin);
    }

    /**
     * Same centring, but box and glyph are both taken at FONTSIZE × ratio so they agree.
     */
    public void drawFontElementCenteredAtPointWithRatio(Canvas context, FontElement e, PointF p, float ratio)
    {
        RectF bbox = this.bboxOfFontElementWithRatio(e, ratio);
        PointF origin = new PointF(p.x - (bbox.left + bbox.width() / 2.0f), p.y - (bbox.top + bbox.height() / 2.0f));
        this.drawFontElementAtPointWithRatio(context, e, origin, ratio);
    }

    /**
     * Draws at FONTSIZE, meaning one interSpace. The WithRatio variants below multiply that size
     * by ratio.
     */
    public void drawFontElementAtPoint(Canvas context, FontElement e, PointF p)
    {
        FontManager.sharedFontManager().drawFontElementAtPointOfSize(context, e, p, this.FONTSIZE());
    }

    public void drawFontElementAtPointWithRatio(Canvas context, FontElement e, PointF p, float ratio)
    {
        FontManager.sharedFontManager().drawFontElementAtPointOfSize(context, e, p, this.FONTSIZE() * ratio);
    }

    public PointF leftAnchorOfFontElement(FontElement e)
    {
        return FontManager.sharedFontManager().leftAnchorOfFontElementForSize(e, this.FONTSIZE());
    }

    public PointF rightAnchorOfFontElement(FontElement e)
    {
        return FontManager.sharedFontManager().rightAnchorOfFontElementForSize(e, this.FONTSIZE());
    }

    public RectF bboxOfFontElement(FontElement e)
    {
        return FontManager.sharedFontManager().bboxOfFontElementForSize(e, this.FONTSIZE());
    }

    public PointF leftAnchorOfFontElementWithRatio(FontElement e, float ratio)
    {
        return FontManager.sharedFontManager().leftAnchorOfFontElementForSize(e, this.FONTSIZE() * ratio);
    }

    public PointF rightAnchorOfFontElementWithRatio(FontElement e, float ratio)
    {
        return FontManager.sharedFontManager().rightAnchorOfFontElementForSize(e, this.FONTSIZE() * ratio);
    }

    public RectF bboxOfFontElementWithRatio(FontElement e, float ratio)
    {
        return FontManager.sharedFontManager().bboxOfFontElementForSize(e, this.FONTSIZE() * ratio);
    }

    /**
     * Puts the top line one interSpace below the top and reuses that value for the bottom margin;
     * subclasses may replace it.
     */
    protected void updateLineOffsets()
    {
        this.firstLineOffset = 1.0f * this.interSpace;
        this.lastLineOffset = this.firstLineOffset;
    }

    /**
     * For each of the four voices with beats, places the first beat after the scaled key area and
     * margin, plus the width of the ticks between the bar's earliest intervoice tick and that
     * beat. Each following beat is placed one pixelWidthForBeat after the previous one. Voices
     * therefore line up only at their first beat. With keySpacing 46, ratio 1 and zoom 1, a beat
     * at the earliest tick lands at x 70.
     */
    public void updateBeatPosition()
    {
        if( this.bar == null ) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            Voice voice = this.bar.getVoiceAtIndex(i);
            if (voice != null) {
                if( voice.beatCount() == 0 ) continue;
                Beat fixedArg = voice.firstBeat();
                float xpos = (this.keySpacing + MARGIN_BEGINNING) * this.widthAspectRatio * this.zoom + this.pixelWidthForTickLength(fixedArg.getDrawingTime() - this.bar.firstIntervoiceDrawingTick());
                for (Beat beat: voice.getBeats()) {
                    beat.setxPosition(xpos);
                    xpos += this.pixelWidthForBeat(beat);
                }
            }
        }
    }

    /**
     * Sums the unscaled widths of the signs shown before the first beat. Clef, time signature and
     * repeat begin give 46 + 40 + 20 = 106. A null bar leaves 0.
     */
    public void computeKeySpacing()
    {
        this.keySpacing = 0.0f;
        if( this.bar == null ) return;
        if (this.considerCle) {
            this.keySpacing += KEY_SIZE;
        }
        if (this.considerSignature) {
            this.keySpacing += SIGNATURE_SIZE;
        }
        if (this.considerAccidental) {
            this.keySpacing += this.accidentalWidth;
        }
        MasterBar master = this.bar.masterBar();
        if (master != null) {
            if (master.isRepeatBegin()) {
                this.keySpacing += REPEAT_SIZE;
            }
        }
    }

    public PointF idealSize()
    {
        return new PointF((float)this.idealWidth, (float)this.idealHeight);
    }

    /**
     * False when there is no score renderer or no score; otherwise it mirrors the score's editable
     * mode.
     */
    public boolean notepadMode()
    {
        return (this.scoreRenderer == null || this.scoreRenderer.getScore() == null) ? false : this.scoreRenderer.getScore().isEditableMode();
    }

    /**
     * Bar 0 always counts as a system start. A later bar counts only on tablets, when its previous
     * renderer ends a system.
     */
    protected boolean firstBarOfSystem()
    {
        boolean shouldDraw = true;
        if (this.bar.getIndex() == 0) {
            shouldDraw = true;
        } else {
            shouldDraw = false;
            if( this.previousBarRenderer != null && scoreRenderer.isTablet() ) {
                shouldDraw = this.previousBarRenderer.lastBarOfSystem;
            }
        }
        return shouldDraw;
    }

    /**
     * Chooses the spacing curve from the shortest beat of this bar index across every staff of the
     * track. Grace notes are skipped. In notepad mode on the last bar, each voice's final beat is
     * replaced by the beat before it.
     */
    protected void computeExponent()
    {
        // Defaults for an empty or missing bar: square-root spacing, shortestNote 1920 and the
        // widest factor.
        this.exponent = 0.5f;
        this.shortestNote = 1920.0f;
        this.spacingFactor = 45.936f;
        if( this.bar != null ) {
            int count = 0;
            for (int i = 0; i < this.bar.getParentTrack().getStaffCount(); i++) {
                Bar bar = this.bar.getParentTrack().getBarAtIndexAndStaffIndex(this.bar.getIndex(), i);
                if (bar != null) {
                    for (int j = 0; j < 4; j++) {
                        Voice voice = bar.getVoiceAtIndex(j);
                        if (voice != null) {
                            count++;
                            for (Beat beat : voice.getBeats()) {
                                boolean fixArg = (notepadMode() == true) && (this.lastBar == true) && (beat == voice.lastBeat());
                                if (beat.isGraceNote() || fixArg) {
                                    if (fixArg) {
                                        Beat previous = beat.previousBeat();
                                        if (previous != null) {
                                            this.shortestNote = Math.min(this.shortestNote, previous.getDrawingDuration());
                                        }
                                    }
                                } else {
                                    this.shortestNote = Math.min(this.shortestNote, beat.getDrawingDuration());
                                }
                            }
                        }
                    }
                }
            }
            // count tallies non-null voices across staves. More than one switches to linear
            // spacing, as used by updateBeatPosition to place each voice independently.
            if( count > 1 ) {
                this.exponent = 1.f;
            }
            // The thresholds are checked in descending order, so the smallest matching one wins. A
            // shortest note of 240 passes the 480 and 240 checks and ends with 27.5616.
            if( this.shortestNote <= 480.f ) {
                this.spacingFactor = 38.28f;
            }
            if( this.shortestNote <= 240.f ) {
                this.spacingFactor = 27.5616f;
            }
            if( this.shortestNote <= 120.f ) {
                this.spacingFactor = 22.968f;
            }
            if( this.shortestNote <= 60.f ) {
                this.spacingFactor = 18.3744008f;
            }
        }
    }

    /**
     * Takes the widest of the four voices. Each voice width is the scaled key area and margin, the
     * lead-in width, the sum of its beat widths and MARGIN_END. A null voice still counts with no
     * beats. The maximum is raised to MINIMAL_BAR_WIDTH and truncated to int. Example: start 70
     * and three beats of 50 give 230.
     */
    protected void computeIdealWidth()
    {
        if( this.bar == null ) {
            return;
        }

        float length = 0.0f;
        float ideal = 0.0f;

        for( int i = 0 ; i < 4 ; i++ ) {
            Voice voice = this.bar.getVoiceAtIndex(i);

            ideal = ((this.keySpacing + MARGIN_BEGINNING) * this.widthAspectRatio * this.zoom) + this.pixelWidthForTickLength(-this.bar.firstIntervoiceDrawingTick());
            if( voice != null) {
                for( Beat beat: voice.getBeats() ) {
                    ideal += this.pixelWidthForBeat(beat);
                }
            }
            ideal += MARGIN_END;

            if( length <= ideal ) {
                length = ideal;
            }
        }

        // The cast to int drops the fraction, so 230.9 becomes 230.
        this.idealWidth = (int) ((length < MINIMAL_BAR_WIDTH) ? MINIMAL_BAR_WIDTH : length);
    }

    /**
     * Sets a fixed 4 × 20 = 80 whatever the bar contains, once a bar is assigned.
     */
    protected void computeIdealHeight()
    {
        if(this.bar == null) {
            return;
        }
        this.idealHeight = 4 * 20;
    }

    /**
     * Hook returning the box a beat occupies for the selection; the base returns an empty
     * rectangle.
     */
    protected RectF beatBBoxForSelection(Beat beat)
    {
        return new RectF();
    }

    /**
     * Rebuilds selectionBounds for the loop selection. The previous bounds are kept as a copy so a
     * change can be detected at the end. Nothing is selected without an activity or selector, or
     * when this renderer's staff is not the loop staff.
     */
    public void computeSelectionBoundsToDraw(RectF rect)
    {
        RectF selection = null;
        if( this.selectionBounds != null ) {
            selection = new RectF(this.selectionBounds);
        }
        this.selectionBounds = null;

        PlayerActivity activity = PlayerActivity.getInstance();
        if( activity == null ) {
            return;
        }
        PlayerSelectionManagement selector = activity.getSelector();
        if( selector == null ) {
            return;
        }
        if (this.staffIndexAssociated != selector.getLoopStaffIndex()) {
            return;
        }

        int startingDeltaB = selector.getBarIndexAtBegin();
        int endingDeltaB = selector.getBarIndexAtEnding();
        int index = this.bar.getIndex();
        // The loop range is inclusive at both ends; bar indices 3 to 5 select bars 3, 4 and 5.
        boolean shouldDraw = index >= startingDeltaB && index <= endingDeltaB;
        if( shouldDraw ) this.inALoop = true;

        if( this.inALoop && activity.isSelectionDisplayed() ) {
            // The box starts as the whole bar rect and is narrowed only on the loop's first and
            // last bars.
            this.selectionBounds = new RectF(rect);
            Beat beatBegin = selector.loopBeatBeginOnMainVoice();
            Beat beatEnd = selector.loopBeatEndOnMainVoice();

            if( this.bar.firstNonEmptyVoice() == null ) {
                if( BarRenderer.rectsAreNoEquals(selection, this.selectionBounds) && index == startingDeltaB || index == endingDeltaB )
                {
                    selector.updateDragViewsIfNeeded(this);
                }
                return;
            }
            if( beatBegin != null && beatEnd != null ) {
                BarRenderer mainLayerRenderer = this;

                // With both standard notation and tablature shown, the tablature layer takes beat
                // boxes from the main layer's renderer, so both layers highlight the same
                // horizontal span.
                if( scoreRenderer.hasStdNotation() && scoreRenderer.hasTablature() && (this instanceof TabBar) ) {
                    mainLayerRenderer = scoreRenderer.getBarRendererOnMainLayer(index);
                }

                RectF beginFrame = mainLayerRenderer.beatBBoxForSelection(beatBegin);
                RectF endingFrame = mainLayerRenderer.beatBBoxForSelection(beatEnd);
                Voice beatBeginVoice = beatBegin.getParentVoice();
                Voice beatEndVoice = beatEnd.getParentVoice();

                // On phones in notepad mode, the box is trimmed by the largest interSpace across
                // layers at the top and by half of it at the bottom.
                if( !scoreRenderer.isTablet() && notepadMode() ) {
                    float nZoom = scoreRenderer.getMaxInterspaceFromRendererLayers();
                    selectionBounds.top += nZoom;
                    selectionBounds.bottom -= 0.5 * nZoom;
                }

                // On the loop's first bar the box starts at the begin beat. If the loop also ends
                // in this bar, it stops at the begin beat's right edge for the same intervoice
                // index. Otherwise it stops at the end beat's right edge, because left + end.left
                // + end.width − begin.left reduces to end.right.
                if( index == startingDeltaB && beatBegin.getIndex() < beatBeginVoice.beatCount() ) {
                    selectionBounds.left = beginFrame.left;

                    if( index == endingDeltaB ) {
                        if( beatBegin.getIntervoiceDrawingIndex() == beatEnd.getIntervoiceDrawingIndex() ) {
                            selectionBounds.right = beginFrame.right;
                        } else if( beatBegin.getIntervoiceDrawingIndex() < beatEnd.getIntervoiceDrawingIndex() ) {
                            selectionBounds.right = selectionBounds.left + endingFrame.left + endingFrame.width() - beginFrame.left;
                        }
                    }
                } else if( index == endingDeltaB && beatEnd.getIndex() < beatEndVoice.beatCount() ) {
                    // On a last bar that is not the first, the box keeps the bar's left edge and
                    // ends at rect.left + end beat right.
                    selectionBounds.right = selectionBounds.left + endingFrame.right;
                }

                // Drag views are refreshed only when the box changed and this bar is at either end
                // of the loop.
                if( BarRenderer.rectsAreNoEquals(selection, this.selectionBounds) && ( index == startingDeltaB || index == endingDeltaB ) ) {
                    selector.updateDragViewsIfNeeded(this);
                }
            }
        }
    }

    /**
     * Any null input counts as different, so the first computed selection always reports a change;
     * otherwise all four edges are compared exactly.
     */
    private static boolean rectsAreNoEquals(RectF arg1, RectF arg2)
    {
        return arg1 == null || arg2 == null
                || arg1.left != arg2.left
                || arg1.top != arg2.top
                || arg1.right != arg2.right
                || arg1.bottom != arg2.bottom;
    }
}
