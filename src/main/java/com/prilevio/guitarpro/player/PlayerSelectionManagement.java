/*
 * Keeps a score selection (a playback loop) that spans bars and up to four voices of one track,
 * and moves its bounds as the user drags two handle views. A drag event goes to
 * onMoveDragViewFromLeft or onMoveDragViewFromRight, which map the touch point to a bar and set
 * that bar as the new bound. getClosestBeatAmongVoices then picks the bound beat in every voice,
 * rejects moves that would cross the opposite bound and sends changed bounds to the Conductor.
 * updateBeatsSelected flags the covered beats for drawing, and autoScroll reposts itself while a
 * drag nears the view edge, replaying the last move after each scroll. Call setTrack before any
 * refresh, and call prepareDragViews before anything that positions or raises the handles.
 */
package com.prilevio.guitarpro.player;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.privilio.playguitarhits.PlayerActivity;
import com.prilevio.guitarpro.rendering.BarRenderer;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;
import com.prilevio.guitarpro.views.DragView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The selection state is the begin and end bar indexes, one begin beat and one end beat per voice,
 * and a main voice on each side whose beats are handed to the Conductor.
 */
public class PlayerSelectionManagement {

    /**
     * Read once at construction, so a PlayerActivity instance must already exist; most methods
     * then use it without a null check.
     */
    protected PlayerActivity player = null;
    /**
     * Read once; it decides whether a drag finds its bar from the whole touch point or from x
     * alone, and whether a missing bar cancels the drag.
     */
    private boolean isTablet;
    /**
     * updateBeatsSelected reads the staff bars from this track, so it has to be set before any
     * refresh runs while a selection is shown.
     */
    protected Track track = null;
    /**
     * Static, so it is shared by all instances; once true, both onMove handlers return false at
     * once. It is set when a phone drag leaves the bars, and nothing in this class sets it back to
     * false.
     */
    public static boolean forceCancelEvent;
    /**
     * Staff whose bar list updateBeatsSelected walks, chosen again on each call.
     */
    protected int loopStaffIndex = 0;

    /**
     * -1 means unset. The setters below ignore negative values, so only cancelMultipleSelection
     * returns these fields to -1.
     */
    public int barIndexAtBegin = -1;
    public int barIndexAtEnding = -1;
    /**
     * Bar index a bound had before the current drag step; used to restore a rejected move and to
     * detect that nothing changed.
     */
    private int prevBarIndexAtBegin = -1;
    private int prevBarIndexAtEnding = -1;

    /**
     * Holds every beat that updateBeatsSelected flagged; cleanSelection unflags them before
     * clearing, so emptying the list any other way would leave beats drawn as selected.
     */
    protected List<Beat> refOfbeatsInSelection = new ArrayList<>(); // ref to all beats included between left and right
    /**
     * Indexed by voice number 0 to 3; a null slot means that voice has no beat on that side of the
     * selection.
     */
    protected Beat loopBeatBegin[] = new Beat[4];
    protected Beat loopBeatEnd[] = new Beat[4];
    /**
     * Voice whose slot in loopBeatBegin or loopBeatEnd is the main bound passed to the Conductor
     * and used to bound the other voices.
     */
    protected int loopVoiceBegin = 0;
    protected int loopVoiceEnd = 0;

    /**
     * Set true each time getClosestBeatAmongVoices runs and false when a move is rejected;
     * autoScroll does nothing while it is false.
     */
    private boolean enableAutoScroll = false;
    /**
     * Latest and previous drag points; autoScroll derives the drag direction from them and shifts
     * both by the scroll amount so they stay over the same content.
     */
    private PointF lastSelectionLocation = null;
    private PointF prevLastSelectionLocation = null;

    /**
     * A Handler built without a Looper binds to the Looper of the constructing thread, so this
     * object must be created on a thread that has one, such as the main thread.
     */
    protected Handler autoScrollHandler = new Handler();
    /**
     * autoScroll posts this runnable again on each run, which makes a repeating tick every
     * AUTOSCROLL_DELAY milliseconds until stopAutoScrollHandler removes it or autoScroll stops
     * reposting.
     */
    protected Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            autoScroll();
        }
    };

    /**
     * Both handles stay null until prepareDragViews creates them; the placement and move methods
     * use them without a null check.
     */
    protected DragView leftDragView;
    protected DragView rightDragView;

    /**
     * Raised by prepareDragViews and lowered by updateDragViewsIfNeeded once the handle has been
     * placed on its laid-out bar, so each request places a handle only once.
     */
    private boolean needToPlaceLeftDragView =false;
    private boolean needToPlaceRightDragView =false;

    /**
     * Runs only the delayed repositioning requested through updateLeftDragView and
     * updateRightDragView.
     */
    private Handler dragViewHandler = new Handler();

    /**
     * Margin in pixels around the visible edge where dragging starts a scroll, and the tick period
     * in milliseconds.
     */
    private static final int AUTOSCROLL_MARGIN = 70;
    private static final long AUTOSCROLL_DELAY = 100;

    /**
     * Construction only captures the activity and the tablet flag; handles and selection stay
     * empty until used.
     */
    public PlayerSelectionManagement() {
        super();
        initVars();
    }

    private void initVars() {
        player = PlayerActivity.getInstance();
        isTablet = PlayerActivity.deviceIsInTabletMode();
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    /**
     * Returns the live list itself, so a caller sees it change on the next clean or refresh.
     */
    public List<Beat> getRefOfBeatsInSelection() {
        return refOfbeatsInSelection;
    }

    public void setNeedToPlaceLeftDragView(boolean needToPlaceLeftDragView) {
        this.needToPlaceLeftDragView = needToPlaceLeftDragView;
    }

    public void setNeedToPlaceRightDragView(boolean needToPlaceRightDragView) {
        this.needToPlaceRightDragView = needToPlaceRightDragView;
    }

    public void setPrevBarIndexAtBegin(int prevBarIndexAtBegin) {
        this.prevBarIndexAtBegin = prevBarIndexAtBegin;
    }

    public void setPrevBarIndexAtEnding(int prevBarIndexAtEnding) {
        this.prevBarIndexAtEnding = prevBarIndexAtEnding;
    }

    /**
     * Negative values are ignored. When no end bar is set yet, the end takes the same bar, so
     * setting begin to 3 on an empty selection gives bars 3 to 3. The value is also copied to the
     * activity's loop info when there is one.
     */
    public void setBarIndexAtBegin(int barIndexAtBegin) {
        if (barIndexAtBegin >= 0) {
            this.barIndexAtBegin = barIndexAtBegin;
            if (this.barIndexAtEnding == -1) {
                setBarIndexAtEnding(barIndexAtBegin);
            }
            if (player.getLoopInfo() != null) {
                player.getLoopInfo().setLoopBarIndexBegin(barIndexAtBegin);
            }
        }
    }

    /**
     * Negative values are ignored; the value is copied to the activity's loop info when there is
     * one.
     */
    public void setBarIndexAtEnding(int barIndexAtEnding) {
        if (barIndexAtEnding >= 0) {
            this.barIndexAtEnding = barIndexAtEnding;
            if (player.getLoopInfo() != null) {
                player.getLoopInfo().setLoopBarIndexEnd(barIndexAtEnding);
            }
        }
    }

    public int getBarIndexAtBegin() {
        return this.barIndexAtBegin;
    }

    public int getBarIndexAtEnding() {
        return this.barIndexAtEnding;
    }

    public int getLoopStaffIndex() {
        return this.loopStaffIndex;
    }

    /**
     * Unflags the old beats first, flags new ones only while the selection is displayed, then
     * hands the renderer both the current and the previous bar range.
     */
    public void refreshBarRenderersForMultipleSelection() {
        cleanSelection();
        if (player.isSelectionDisplayed()) {
            updateBeatsSelected();
        }
        player.getScoreRenderer().refreshBarsRenderersForMultipleSelection(barIndexAtBegin, barIndexAtEnding, prevBarIndexAtBegin, prevBarIndexAtEnding);
    }
    /**
     * Clears each beat's selection flag before emptying the list, so no beat stays marked after
     * the list is dropped.
     */
    public void cleanSelection() {
        Beat beat;
        Iterator<Beat> it;

        if (refOfbeatsInSelection == null)
            return;
        it = refOfbeatsInSelection.iterator();
        while (it.hasNext()) {
            beat = it.next();
            beat.setInASelection(false);
        }
        refOfbeatsInSelection.clear();
    }

    /**
     * For each voice with both bound beats, flags beats from the begin beat's bar to the end
     * beat's bar: the first bar from the begin beat, middle bars whole, and the last bar up to the
     * end beat. For example, with begin beat 2 in bar 4, end beat 1 in bar 6 and four beats per
     * bar, it flags bar 4 beats 2 and 3, bar 5 beats 0 to 3, and bar 6 beats 0 and 1. It only
     * appends, so cleanSelection must run first, as refreshBarRenderersForMultipleSelection does.
     */
    public void updateBeatsSelected() {
        int voiceIndex, beginBarIndex, endBarIndex, beatCount, beatIndex, beatIndexToBegin, beatIndexToEnd, barIndex;
        Beat beatAtBegin, beatAtEnd, beat;
        List<Bar> barsList;
        Bar bar;
        Voice voice;

        // Nothing is flagged until both bounds are set.
        if ((barIndexAtBegin == -1) || (barIndexAtEnding == -1))
            return;

        // Walks staff 1 only when the track has more than one staff and the renderer's main layer
        // index is above 1; otherwise staff 0.
        if ((track.getStaffCount() > 1) && (player.getScoreRenderer().getMainLayerIndex() > 1)) {
            loopStaffIndex = 1;
        } else {
            loopStaffIndex = 0;
        }

        barsList = track.barsAtStaffIndex(loopStaffIndex);
        for (voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
            beatAtBegin = loopBeatBegin[voiceIndex];
            beatAtEnd = loopBeatEnd[voiceIndex];
            // A voice with no beat on either side is left out of the selection.
            if ((beatAtBegin == null) || (beatAtEnd == null))
                continue;

            // The range comes from each voice's own bound beats rather than barIndexAtBegin and
            // barIndexAtEnding, so voices can cover slightly different bars.
            beginBarIndex = beatAtBegin.getParentVoice().getParentBar().getIndex();
            endBarIndex = beatAtEnd.getParentVoice().getParentBar().getIndex();
            for (barIndex = beginBarIndex; barIndex <= endBarIndex; barIndex++) {
                // The position in the staff's bar list is used as the bar index.
                bar = barsList.get(barIndex);
                if (bar == null)
                    continue;
                voice = bar.getVoiceAtIndex(voiceIndex);
                if (voice == null)
                    continue;
                beatCount = voice.beatCount();
                if (beatCount == 0)
                    continue;

                beatIndexToBegin = beatAtBegin.getIndex();
                beatIndexToEnd = beatAtEnd.getIndex();
                // The bar's place in the range picks the beat span; a bar that is both first and
                // last keeps the span between the two bound beats.
                if (bar.getIndex() == beginBarIndex) {
                    beatIndexToBegin = beatAtBegin.getIndex();
                    if (bar.getIndex() == endBarIndex) {
                        beatIndexToEnd = beatAtEnd.getIndex();
                    } else {
                        beatIndexToEnd = beatCount - 1;
                    }
                } else if (bar.getIndex() == endBarIndex) {
                    beatIndexToBegin = 0;
                } else if ((bar.getIndex() > beginBarIndex) && (bar.getIndex() < endBarIndex)) {
                    beatIndexToBegin = 0;
                    beatIndexToEnd = beatCount - 1;
                }

                // The span includes both ends.
                for (beatIndex = beatIndexToBegin; beatIndex <= beatIndexToEnd; beatIndex++) {
                    beat = voice.getBeatAtIndex(beatIndex);
                    beat.setInASelection(true);
                    refOfbeatsInSelection.add(beat);
                }
            }
        }
    }

    /**
     * Moves the begin bound (isBegin) or the end bound to the beat nearest the location in bar, or
     * to the bar's first beat when forceBegin is set, then bounds every voice to that time
     * position. With keepSameVoiceForBegin and no forceBegin, moving the begin also moves the end
     * onto the same beat. Callers must have stored the new bar index first. Returns true when the
     * loop bounds were sent to the Conductor, and false when the move was rejected or nothing
     * changed.
     */
    public boolean getClosestBeatAmongVoices(PointF location, Bar bar, boolean isBegin, boolean keepSameVoiceForBegin, boolean forceBegin) {
        Bar currentBar = bar;
        Bar nextOrPreviousBar;
        boolean mustUpdateLoop = true;
        int oldLoopVoiceBegin = 0;
        int oldLoopVoiceEnd = 0;
        Beat oldBegin;
        Beat oldEnd;
        Beat beatAtXPos = null;
        boolean barIsEmpty;
        boolean applyRestrictionOnTheSelectedBar;
        Beat restrictionAppliedBeats[] = {null, null, null, null};

        // Scrolling is allowed unless the crossing check below rejects the move.
        enableAutoScroll = true;
        // The old main voices and beats are kept so a move that crosses the other bound can be
        // undone.
        oldLoopVoiceBegin = loopVoiceBegin;
        oldLoopVoiceEnd = loopVoiceEnd;
        oldBegin = loopBeatBegin[oldLoopVoiceBegin];
        oldEnd = loopBeatEnd[oldLoopVoiceEnd];

        barIsEmpty = (bar.voiceUsedCount() == 0);

        // The base version returns false, so the restriction block further down runs only when
        // this method is overridden.
        applyRestrictionOnTheSelectedBar = applyRestrictionOnTheSelectedBar(bar, restrictionAppliedBeats);
        // On an empty bar, walks toward the opposite bound past empty bars, stopping at the bound
        // bar, then takes the first beat (begin) or last beat (end) there. For example, dragging
        // the begin onto empty bar 5 with the end at bar 8 and bar 6 filled takes the first beat
        // of bar 6.
        if (barIsEmpty) {

            if (isBegin == true) {
                while ((currentBar.voiceUsedCount() == 0) && (currentBar.getIndex() < barIndexAtEnding))
                    currentBar = currentBar.getNextSibiling();
                beatAtXPos = findNearestBeatIndexOnBar(currentBar, true);
            } else {
                while ((currentBar.voiceUsedCount() == 0) && (currentBar.getIndex() > barIndexAtBegin))
                    currentBar = currentBar.getPrevSibiling();
                beatAtXPos = findNearestBeatIndexOnBar(currentBar, false);
            }
        } else {
            // forceBegin ignores the touch x and snaps to the bar's first beat.
            if (forceBegin) {
                beatAtXPos = findNearestBeatIndexOnBar(bar, true);
            } else {
                beatAtXPos = findNearestBeatIndexOnBar(bar, location);
            }
        }

        // From an empty bar, every voice slot is cleared when no beat was found or the found beat
        // lies beyond the opposite bound; otherwise the slots are left as they were here.
        if (barIsEmpty) {

            if (beatAtXPos == null) {
                for (int i = 0; i < 4; i++)
                    loopBeatBegin[i] = loopBeatEnd[i] = null;
            } else {
                if ((isBegin == true)
                        && (beatAtXPos.getParentVoice().getParentBar().getIndex() > barIndexAtEnding)) {
                    for (int i = 0; i < 4; i++)
                        loopBeatBegin[i] = loopBeatEnd[i] = null;
                } else if ((isBegin == false)
                        && (beatAtXPos.getParentVoice().getParentBar().getIndex() < barIndexAtBegin)) {
                    for (int i = 0; i < 4; i++)
                        loopBeatBegin[i] = loopBeatEnd[i] = null;
                }
            }
        } else if (isBegin == true) {
            // The found beat's voice becomes the main voice on this side; with no beat it falls
            // back to voice 0 and that slot becomes null.
            loopVoiceBegin = (beatAtXPos != null) ? beatAtXPos.getParentVoice().getIndex() : 0;
            loopBeatBegin[loopVoiceBegin] = beatAtXPos;
        } else {
            loopVoiceEnd = (beatAtXPos != null) ? beatAtXPos.getParentVoice().getIndex() : 0;
            loopBeatEnd[loopVoiceEnd] = beatAtXPos;
        }

        // Collapsing the end onto the begin beat and voice gives a selection of a single beat.
        if (keepSameVoiceForBegin && (forceBegin == false)) {
            if (isBegin) {
                loopVoiceEnd = loopVoiceBegin;
                loopBeatEnd[loopVoiceEnd] = beatAtXPos;
            }
        } else {

            // When the opposite side has no main beat, it is rebuilt from the end bar's last beat,
            // stepping back over empty bars but not past the begin bar.
            if ((isBegin == true) && (loopBeatEnd[loopVoiceEnd] == null)) {
                nextOrPreviousBar = player.getScoreRenderer().getBarRendererOnMainLayer(barIndexAtEnding).getBar();

                while ((nextOrPreviousBar.voiceUsedCount() == 0) && (nextOrPreviousBar.getIndex() > barIndexAtBegin))
                    nextOrPreviousBar = nextOrPreviousBar.getPrevSibiling();
                Beat beat = findNearestBeatIndexOnBar(nextOrPreviousBar, false);
                if (beat != null) {
                    loopVoiceEnd = beat.getParentVoice().getIndex();
                    loopBeatEnd[loopVoiceEnd] = beat;
                }
            } else if ((isBegin == false) && (loopBeatBegin[loopVoiceBegin] == null)) {
                nextOrPreviousBar = player.getScoreRenderer().getBarRendererOnMainLayer(barIndexAtBegin).getBar();

                while ((nextOrPreviousBar.voiceUsedCount() == 0) && (nextOrPreviousBar.getIndex() < barIndexAtEnding))
                    nextOrPreviousBar = nextOrPreviousBar.getNextSibiling();

                Beat beat = findNearestBeatIndexOnBar(nextOrPreviousBar, true);

                if (beat != null) {
                    loopVoiceBegin = beat.getParentVoice().getIndex();
                    loopBeatBegin[loopVoiceBegin] = beat;
                }
            }
        }

        // When the restricted beat opens its bar, the end moves back one bar and the target
        // becomes the last beat of voice 0 in the previous bar; otherwise a target on the
        // restricted beat steps back one beat.
        if (applyRestrictionOnTheSelectedBar) {
            Beat beat = restrictionAppliedBeats[0];
            if (beat.getIndex() == 0) {
                setBarIndexAtEnding(--barIndexAtEnding);
                nextOrPreviousBar = currentBar.getPrevSibiling();
                beatAtXPos = nextOrPreviousBar.getVoiceAtIndex(0).getBeatAtIndex(nextOrPreviousBar.getVoiceAtIndex(0).beatCount() - 1);
            } else {
                if ((beatAtXPos != null) && (beatAtXPos.getIndex() == beat.getIndex()))
                    beatAtXPos = beatAtXPos.getPrevSibiling();
            }

        }

        // A begin move is rejected when its bar passes the end bar, or when the old end shares the
        // begin bar and is drawn before the new beat. For example, an end drawn at index 3 in bar
        // 7 rejects a begin moved to a bar 7 beat drawn at index 5. Rejection restores the old
        // bar, voice and beat, stops auto-scroll and skips the Conductor update.
        if (isBegin == true) {
            if ((barIndexAtBegin > barIndexAtEnding)
                    || ((oldEnd != null) && (oldEnd.getParentVoice().getParentBar().getIndex() == barIndexAtBegin)
                    && (oldEnd.getIntervoiceDrawingIndex() < beatAtXPos.getIntervoiceDrawingIndex()))) {
                if (oldBegin != null) {
                    setBarIndexAtBegin(oldBegin.getParentVoice().getParentBar().getIndex());
                } else {
                    setBarIndexAtBegin(prevBarIndexAtBegin);
                }
                loopVoiceBegin = oldLoopVoiceBegin;
                loopBeatBegin[loopVoiceBegin] = oldBegin;
                beatAtXPos = oldBegin;
                enableAutoScroll = false;
                mustUpdateLoop = false;
            }
        } else if ((barIndexAtBegin > barIndexAtEnding)
                || ((oldBegin != null) && (oldBegin.getParentVoice().getParentBar().getIndex() == barIndexAtEnding)
                && (oldBegin.getIntervoiceDrawingIndex() > beatAtXPos.getIntervoiceDrawingIndex()))) {
            if (oldEnd != null) {
                setBarIndexAtEnding(oldEnd.getParentVoice().getParentBar().getIndex());
            } else {
                setBarIndexAtEnding(prevBarIndexAtEnding);
            }
            loopVoiceEnd = oldLoopVoiceEnd;
            loopBeatEnd[loopVoiceEnd] = oldEnd;
            beatAtXPos = oldEnd;
            enableAutoScroll = false;
            mustUpdateLoop = false;
        }

        // Every voice is re-bounded from the chosen beat's drawing index and bar, so all four
        // voices start or stop at the same time position.
        if (beatAtXPos != null) {
            int drawIndex = beatAtXPos.getIntervoiceDrawingIndex();
            Bar beatAtXPosBar = beatAtXPos.getParentVoice().getParentBar();

            for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
                if (isBegin) {
                    findFirstBeatBounded(drawIndex, beatAtXPosBar, voiceIndex);
                } else {
                    findLastBeatBounded(drawIndex, beatAtXPosBar, voiceIndex);
                }
            }
        }

        // Nothing changed when the same beat was chosen on a non-empty bar and the bound bar is
        // the same as before the drag step.
        if ((isBegin == true) && (beatAtXPos == oldBegin) && (barIsEmpty == false) && (barIndexAtBegin == prevBarIndexAtBegin))
            mustUpdateLoop = false;
        if ((isBegin == false) && (beatAtXPos == oldEnd) && (barIsEmpty == false) && (barIndexAtEnding == prevBarIndexAtEnding))
            mustUpdateLoop = false;

        // The Conductor gets the bar range and the main voice's begin and end beats.
        if (mustUpdateLoop == true) {
            Conductor conductor = player.getConductor();

            conductor.setLoopBegin(barIndexAtBegin);
            conductor.setLoopEnd(barIndexAtEnding);
            conductor.setLoopBeatBegin(loopBeatBegin[loopVoiceBegin]);
            conductor.setLoopBeatEnd(loopBeatEnd[loopVoiceEnd]);
        }

        return mustUpdateLoop;
    }

    // get, among all voices of the given bar, the first beat drawn at the bar start (takeFirst) or the last beat drawn the latest
    private Beat findNearestBeatIndexOnBar(Bar bar, boolean takeFirst) {
        // With takeFirst, returns the first beat of the lowest-numbered voice whose first beat
        // sits at drawing index 0, or null when none does. Otherwise it returns the last beat
        // drawn latest, and ties go to the higher voice because of >=. Each voice that is present
        // must have at least one beat.
        int maxDrawIndex = 0;
        Beat result = null;
        Beat beat;

        for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
            Voice voice = bar.getVoiceAtIndex(voiceIndex);
            if (voice == null)
                continue;

            if (takeFirst) {
                beat = voice.getBeatAtIndex(0);
            } else {
                beat = voice.getBeats().get(voice.getBeats().size()-1);
            }

            if ((takeFirst) && (beat.getIntervoiceDrawingIndex() == 0)) {
                return beat;
            }

            if ((!takeFirst) && (beat.getIntervoiceDrawingIndex() >= maxDrawIndex)) {
                maxDrawIndex = beat.getIntervoiceDrawingIndex();
                result = beat;
            }
        }

        return result;
    }

    // get the beat the nearest from the given location, among all voices of the given bar
    private Beat findNearestBeatIndexOnBar(Bar bar, PointF location) {
        // Starts from a large value so the first voice with beats always becomes the result.
        int minDistance = 16777215/*0xFFFFFF*/;
        Beat beatNearestIndexOnThisVoice = null;
        Beat result = null;
        float distance;
        Beat beat;

        for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
            distance = 16777215/*0xFFFFFF*/;
            Voice voice = bar.getVoiceAtIndex(voiceIndex);
            if (voice == null) {
                continue;
            }
            beatNearestIndexOnThisVoice = null;
            for (int i = 0, size = voice.getBeats().size(); i < size; i++) {
                beat = voice.getBeats().get(i);
                // Distance is taken along x only, from the renderer's absolute x of each beat.
                float absDistance = Math.abs(location.x - player.getScoreRenderer().computeAbsoluteBeatX(beat));
                if (absDistance < distance) {
                    beatNearestIndexOnThisVoice = beat;
                    distance = absDistance;
                }
            }
            // The best distance is stored cut to an int and a later voice must beat it strictly.
            // For example, voice 0 at 10.6 stores 10, so voice 1 at 11.2 does not replace it.
            if ((distance >= 0.0f) && (distance < minDistance)) {
                minDistance = (int) distance;
                result = beatNearestIndexOnThisVoice;
            }
        }

        return result;
    }

    // record into loopBeatBegin the first beat (on the given voice) the nearest in time, in all bars within and beyond selection
    private void findFirstBeatBounded(int drawIndex, Bar currentBar, int voiceIndex) {
        // Slots of the other voices are cleared before the search, so a voice that finds no valid
        // beat ends with no begin beat.
        Beat beat = null;
        Beat beatAtEnd = loopBeatEnd[loopVoiceEnd];
        Voice voice = currentBar.getVoiceAtIndex(voiceIndex);

        if (voiceIndex != loopVoiceBegin)
            loopBeatBegin[voiceIndex] = null;

        if (voice != null)
            beat = voice.getBeatAtIndex(0);

        if (beat != null) {
            // Steps forward to the first beat drawn at or after drawIndex; with beats drawn at 0,
            // 2 and 5 and drawIndex 4, it stops on the beat at 5.
            for (boolean continueSearch = true; continueSearch; ) {

                if (beat.getIntervoiceDrawingIndex() >= drawIndex) {
                    continueSearch = false;
                } else {
                    Beat next = beat.getNextSibiling();
                    if (next != null) {
                        beat = next;
                    } else {
                        continueSearch = false;
                    }
                }
            }
            // When every beat in this bar is drawn earlier, the search moves to the same voice in
            // the next bars that have content.
            if (beat.getIntervoiceDrawingIndex() < drawIndex)
                beat = null;
        }
        if (beat == null) {
            Voice firstNoneVoice = currentBar.firstNonEmptyVoiceOnNextBarsAtVoiceIndex(voiceIndex);
            if (firstNoneVoice != null) {
                beat = firstNoneVoice.getBeatAtIndex(0);
            }
        }

        if (beat != null) {
            int beatBarIndex = beat.getParentVoice().getParentBar().getIndex();
            int beatDrawIndex = beat.getIntervoiceDrawingIndex();

            // A beat past the end bar, or in the end bar but drawn after the main end beat, lies
            // outside the selection, so this voice also loses its end beat.
            if ((beatBarIndex >= barIndexAtEnding) && ((beatDrawIndex > beatAtEnd.getIntervoiceDrawingIndex()) || (beatBarIndex != barIndexAtEnding))) {
                if (loopBeatEnd[voiceIndex] != null)
                    loopBeatEnd[voiceIndex] = null;
            } else {
                loopBeatBegin[voiceIndex] = beat;
                // When this voice has no end beat yet, it is derived from the main end beat. The
                // recursive call does not come back here, because this voice's begin slot has just
                // been filled.
                if ((beat != null) && (beatAtEnd != null) && (loopBeatEnd[voiceIndex] == null)) {
                    findLastBeatBounded(beatAtEnd.getIntervoiceDrawingIndex(), beatAtEnd.getParentVoice().getParentBar(), voiceIndex);
                }
            }
        }
    }

    // record into loopBeatEnd the last beat (on the given voice) the nearest in time, in all bars within and beyond selection
    private void findLastBeatBounded(int drawIndex, Bar currentBar, int voiceIndex) {
        // Without a main begin beat, the main end beat is used as the lower bound instead.
        Beat beat = null;
        Beat beatAtBegin = loopBeatBegin[loopVoiceBegin];

        if (beatAtBegin == null)
            beatAtBegin = loopBeatEnd[loopVoiceEnd];

        Voice voice = currentBar.getVoiceAtIndex(voiceIndex);

        // Slots of the other voices are cleared before the search, so a voice that finds no valid
        // beat ends with no end beat.
        if (voiceIndex != loopVoiceEnd)
            loopBeatEnd[voiceIndex] = null;

        if (voice != null)
            beat = voice.getBeatAtIndex(voice.beatCount() - 1);

        if (beat != null) {
            boolean continueSearch;
            // Steps backward to the last beat drawn at or before drawIndex; with beats drawn at 0,
            // 2 and 5 and drawIndex 4, it stops on the beat at 2.
            for (continueSearch = true; continueSearch; ) {
                if (beat.getIntervoiceDrawingIndex() > drawIndex) {
                    Beat prev = beat.getPrevSibiling();
                    if (prev != null)
                        beat = prev;
                    else
                        continueSearch = false;
                } else {
                    continueSearch = false;
                }
            }
            // When every beat in this bar is drawn later, the search moves to the same voice in
            // the previous bars that have content.
            if (beat.getIntervoiceDrawingIndex() > drawIndex)
                beat = null;
        }
        if (beat == null) {
            Voice firstNoneVoice = currentBar.firstNonEmptyVoiceOnPreviousBarsAtVoiceIndex(voiceIndex);
            if (firstNoneVoice != null) {
                beat = firstNoneVoice.getBeatAtIndex(firstNoneVoice.beatCount() - 1);
            }
        }


        if (beat != null) {
            int beatBarIndex = beat.getParentVoice().getParentBar().getIndex();
            int beatDrawIndex = beat.getIntervoiceDrawingIndex();

            // A beat before the begin bar, or in the begin bar but drawn before the main begin
            // beat, lies outside the selection, so this voice also loses its begin beat.
            if ((beatBarIndex <= barIndexAtBegin) && ((beatDrawIndex < beatAtBegin.getIntervoiceDrawingIndex()) || (beatBarIndex != barIndexAtBegin))) {
                if (loopBeatBegin[voiceIndex] != null)
                    loopBeatBegin[voiceIndex] = null;
            } else {
                loopBeatEnd[voiceIndex] = beat;
                // When this voice has no begin beat yet, it is derived from the main begin beat;
                // the recursive call does not come back here, because this voice's end slot has
                // just been filled.
                if ((beat != null) && (beatAtBegin != null) && (loopBeatBegin[voiceIndex] == null))
                    findFirstBeatBounded(beatAtBegin.getIntervoiceDrawingIndex(), beatAtBegin.getParentVoice().getParentBar(), voiceIndex);
            }
        }
    }

    /**
     * Logs the bar range and each voice's bound beat indexes for debugging, with -1 for an empty
     * slot; begin chooses which main voice is reported.
     */
    public void loopBeatsIndexesDesc(boolean begin) {
        int voiceIndex;
        Beat beatAtBegin;
        Beat beatAtEnd;

        Log.d(getClass().getName(),"loop in bar " + barIndexAtBegin + " to " + barIndexAtEnding + " with MAIN VOICE " + ((begin == true) ? loopVoiceBegin : loopVoiceEnd));
        for (voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
            beatAtBegin = loopBeatBegin[voiceIndex];
            beatAtEnd = loopBeatEnd[voiceIndex];

            Log.d(getClass().getName(), "voice index " + voiceIndex + " begin " + ((beatAtBegin != null) ? beatAtBegin.getIndex() : -1) + " end " + ((beatAtEnd != null) ? beatAtEnd.getIndex() : -1));
        }
    }

    public Beat loopBeatBeginOnMainVoice() {
        return loopBeatBegin[loopVoiceBegin];
    }
    public Beat loopBeatEndOnMainVoice() {
        return loopBeatEnd[loopVoiceEnd];
    }

    /**
     * Indexes are reset before the refresh, so cleanSelection unflags the beats,
     * updateBeatsSelected returns at once and the renderer gets -1 for every bound. The handles
     * are then removed from the score view and the auto-scroll tick is cancelled; forceCancelEvent
     * is left as it is.
     */
    public void cancelMultipleSelection() {
        for (int i = 0; i < 4; i++) {
            loopBeatBegin[i] = null;
            loopBeatEnd[i] = null;
        }
        loopVoiceBegin = 0;
        loopVoiceEnd = 0;
        prevBarIndexAtBegin = -1;
        barIndexAtBegin = -1;
        prevBarIndexAtEnding = -1;
        barIndexAtEnding = -1;
        refreshBarRenderersForMultipleSelection();
        refOfbeatsInSelection.clear();
        if ((leftDragView != null) && (leftDragView.getParent() != null)) {
            player.getScoreRenderer().getScoreView().removeView(leftDragView);
        }
        if ((rightDragView != null) && (rightDragView.getParent() != null)) {
            player.getScoreRenderer().getScoreView().removeView(rightDragView);
        }
        stopAutoScrollHandler();
    }

    protected boolean applyRestrictionOnTheSelectedBar(Bar bar, Beat beats[]) {
        return false;
    }

    public DragView getLeftDragView() {
        return leftDragView;
    }

    public DragView getRightDragView() {
        return rightDragView;
    }

    /**
     * Sets the shared DragView stem height to the height of the system that holds the renderer's
     * bar and returns it; returns 0 when the renderer or the player is null.
     */
    public float adjustDragViewsStems(BarRenderer barRenderer) {
        float barHeight = 0;
        if ((barRenderer != null) && (player != null)) {
            barHeight = player.getScoreRenderer().computeSystemHeightForBarIndex(barRenderer.getBar().getIndex());
            DragView.setStemHeight(barHeight);
        }
        return barHeight;
    }

    /**
     * Creates each missing handle off-screen at -200,-200, sized to the selector image plus its
     * offset, so nothing flashes before placement. The right handle is added before the left one,
     * so the left is drawn above it. Both are then marked for placement by
     * updateDragViewsIfNeeded.
     */
    public void prepareDragViews(BarRenderer barRenderer) {
        if (barRenderer == null)
            return;

        float startOffsetX = -200;
        float startOffsetY = -200;

        float dragViewWidth = PlayerActivity.selectorImageSize();
        float dragViewHeight = PlayerActivity.selectorImageSize();
        float dragViewOffsetX = PlayerActivity.selectorOffsetX();
        float dragViewOffsetY = PlayerActivity.selectorOffsetY();

        if (leftDragView == null) {
            leftDragView = new DragView(player.getApplicationContext());
            leftDragView.setFrame(new RectF(startOffsetX, startOffsetY, startOffsetX + dragViewWidth + dragViewOffsetX, startOffsetY + dragViewHeight + dragViewOffsetY));
        }
        if (rightDragView == null) {
            rightDragView = new DragView(player.getApplicationContext());
            rightDragView.setFrame(new RectF(startOffsetX, startOffsetY, startOffsetX + dragViewWidth + dragViewOffsetX, startOffsetY + dragViewHeight + dragViewOffsetY));
        }

        if (rightDragView.getParent() == null) {
            player.getScoreRenderer().getScoreView().addView(rightDragView);
        }

        if (leftDragView.getParent() == null) {
            player.getScoreRenderer().getScoreView().addView(leftDragView);
        }

        leftDragView.setVisibility(View.VISIBLE);
        rightDragView.setVisibility(View.VISIBLE);

        needToPlaceRightDragView =true;
        needToPlaceLeftDragView =true;
    }

    /**
     * Reattaches a detached handle, then raises the right and then the left, so the left ends on
     * top.
     */
    public void bringDragViewsToFront() {
        if ((leftDragView != null) && (rightDragView != null)) {

            if (rightDragView.getParent() == null) {
                player.getScoreRenderer().getScoreView().addView(rightDragView);
            }

            if (leftDragView.getParent() == null) {
                player.getScoreRenderer().getScoreView().addView(leftDragView);
            }

            rightDragView.bringToFront();
            leftDragView.bringToFront();
        }
    }

    public void hideDragViews() {
        if (rightDragView != null) {
            rightDragView.setVisibility(View.GONE);
        }

        if (leftDragView != null) {
            leftDragView.setVisibility(View.GONE);
        }
    }

    /**
     * Each handle is repositioned right away, with no delay and with a layout request, before
     * being shown.
     */
    public void showDragViews() {
        if (rightDragView != null) {
            updateLeftDragView(true, false);
            rightDragView.setVisibility(View.VISIBLE);
        }

        if (leftDragView != null) {
            updateRightDragView(true, false);
            leftDragView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only renderers on the main layer count. A handle that is waiting is placed when its bound
     * bar's renderer comes through here, and then raised above the score.
     */
    public void updateDragViewsIfNeeded(BarRenderer barRenderer) {
        int laidoutBarIndex;

        if (player.getScoreRenderer().isBarRendererOnMainLayer(barRenderer)) {

            laidoutBarIndex = barRenderer.getBar().getIndex();

            if ((laidoutBarIndex == barIndexAtBegin) && (needToPlaceLeftDragView == true)) {
                updateLeftDragViewFromRenderer(barRenderer, true);
                needToPlaceLeftDragView =false;
                leftDragView.bringToFront();
            }
            if ((laidoutBarIndex == barIndexAtEnding) && (needToPlaceRightDragView==true)) {
                updateRightDragViewFromRenderer(barRenderer, true);
                needToPlaceRightDragView =false;
                rightDragView.bringToFront();
            }
        }
    }

    /**
     * Both bound bars must have renderers on the main layer; each computes its selection rectangle
     * from its own bounds.
     */
    public void computeSelectionBounds() {

        ScoreRenderer scoreRenderer = this.player.getScoreRenderer();
        BarRenderer leftBarRenderer = scoreRenderer.getBarRendererOnMainLayer(barIndexAtBegin);
        BarRenderer rightBarRenderer = scoreRenderer.getBarRendererOnMainLayer(barIndexAtEnding);

        leftBarRenderer.computeSelectionBoundsToDraw(leftBarRenderer.getBounds());
        rightBarRenderer.computeSelectionBoundsToDraw(rightBarRenderer.getBounds());
    }
    /**
     * The renderer is looked up now, not when the delayed run fires, so with postHandler the
     * handle goes to the bar that was the begin bar 100 ms earlier.
     */
    public void updateLeftDragView(final boolean doRequestLayout, boolean postHandler) {

        final BarRenderer leftBarRenderer = player.getScoreRenderer().getBarRendererOnMainLayer(barIndexAtBegin);

        if (postHandler)
        {
            dragViewHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLeftDragViewFromRenderer(leftBarRenderer, doRequestLayout);
                }
            }, 100);
        }
        else
        {
            updateLeftDragViewFromRenderer(leftBarRenderer, doRequestLayout);
        }
    }

    /**
     * Same as the left version, but for the end bar and the right handle.
     */
    public void updateRightDragView(final boolean doRequestLayout, boolean postHandler) {

        final BarRenderer rightBarRenderer = player.getScoreRenderer().getBarRendererOnMainLayer(barIndexAtEnding);

        if (postHandler)
        {
            dragViewHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRightDragViewFromRenderer(rightBarRenderer, doRequestLayout);
                }
            }, 100);
        }
        else
        {
            updateRightDragViewFromRenderer(rightBarRenderer, doRequestLayout);
        }
    }

    /**
     * Centres the left handle on the top-left corner of the selection rectangle, in score
     * coordinates. For example, frame left 100, selection left 20 and a 40-pixel handle give x =
     * 100 + 20 - 20 = 100. Stops early when the renderer, its selection bounds or its frame is
     * missing.
     */
    public void updateLeftDragViewFromRenderer(BarRenderer leftBarRenderer, boolean doRequestLayout)
    {
        if (leftBarRenderer == null)
            return;

        RectF selectionBounds = leftBarRenderer.getSelectionBounds();
        RectF frame = leftBarRenderer.getFrame();

        if ((selectionBounds == null) || (frame == null))
            return;

        // Stem height is refreshed first, because the right handle's vertical position depends on
        // it.
        adjustDragViewsStems(leftBarRenderer);

        RectF dragViewFrame = leftDragView.getFrame();

        PointF adjustedLoc = new PointF(
                frame.left + (selectionBounds.left) - (dragViewFrame.width() / 2),
                frame.top + (selectionBounds.top) - (dragViewFrame.height() / 2));

        dragViewFrame.set(
                adjustedLoc.x,
                adjustedLoc.y,
                adjustedLoc.x + leftDragView.getMeasuredWidth(),
                adjustedLoc.y + leftDragView.getMeasuredHeight());

        if (doRequestLayout) {
            leftDragView.requestLayout();
        }
    }

    /**
     * Centres the right handle on the selection's right edge, one stem height below the selection
     * top, so it sits at the foot of the stem.
     */
    public void updateRightDragViewFromRenderer(BarRenderer rightBarRenderer, boolean doRequestLayout)
    {
        if (rightBarRenderer == null)
            return;

        RectF selectionBounds = rightBarRenderer.getSelectionBounds();
        RectF frame = rightBarRenderer.getFrame();

        if ((selectionBounds == null) || (frame == null))
            return;

        adjustDragViewsStems(rightBarRenderer);

        RectF dragViewFrame = rightDragView.getFrame();

        PointF adjustedLoc = new PointF(
                frame.left + (selectionBounds.right) - (dragViewFrame.width() / 2),
                frame.top + (selectionBounds.top) + DragView.getStemsHeight() - (dragViewFrame.height() / 2));

        dragViewFrame.set(
                adjustedLoc.x,
                adjustedLoc.y,
                adjustedLoc.x + rightDragView.getMeasuredWidth(),
                adjustedLoc.y + rightDragView.getMeasuredHeight());

        if (doRequestLayout) {
            rightDragView.requestLayout();
        }
    }

    /**
     * Exact float comparison of all four edges.
     */
    public static boolean rectsAreEquals(RectF rect1, RectF rect2) {
        return (rect1.left == rect2.left) && (rect1.top == rect2.top) && (rect1.right == rect2.right) && (rect1.bottom == rect2.bottom);
    }

    /**
     * Repeats only while enabled and while two drag points are known. It reposts itself before any
     * early return, so the tick keeps running while the finger rests inside the screen area.
     */
    public void autoScroll() {
        if (enableAutoScroll == true) {
            boolean scrollIsLeftLimit = false;
            float xPos;
            PointF lastEventLocation;
            PointF prevEventLocation;
            if ((lastSelectionLocation != null) && (prevLastSelectionLocation != null)) {
                int verticalScrollDirection = (lastSelectionLocation.y < prevLastSelectionLocation.y) ? -1 : (lastSelectionLocation.y == prevLastSelectionLocation.y) ? 0 : 1;
                // Forward means the finger moved left (x decreased); the limit is then the view's
                // left scroll edge, and otherwise its right edge.
                boolean forwardScrollDirection = (lastSelectionLocation.x < prevLastSelectionLocation.x) ? true : false;
                FrameLayout proxy = player.getScoreRenderer().getProxy();
                float scrollValue;
                int proxyLimit;

                PlayerActivity.deviceIsInTabletMode();

                {
                    autoScrollHandler.postDelayed(autoScrollRunnable, AUTOSCROLL_DELAY);
                }

                xPos = 0;
                proxyLimit = proxy.getScrollX() + ((forwardScrollDirection == false) ? proxy.getWidth() : 0) + (int) xPos;
                // No scroll when the finger is more than the margin inside the limit edge.
                if (((forwardScrollDirection == true) && (lastSelectionLocation.x > (proxyLimit + AUTOSCROLL_MARGIN)))
                        || ((forwardScrollDirection == false) && (lastSelectionLocation.x < (proxyLimit - AUTOSCROLL_MARGIN))))
                    return;
                // The step is how far the finger is into the margin zone, times 1.5, and negative
                // for a leftward scroll. For example, moving right with scrollX 0, width 1000 and
                // x 980 gives (980 - 1000) + 70 = 50, then 75. Moving left with scrollX 500 and x
                // 540 gives -(570 - 540) = -30, then -45.
                if (forwardScrollDirection) {
                    scrollValue = (proxyLimit + AUTOSCROLL_MARGIN) - lastSelectionLocation.x;
                    scrollValue = -scrollValue;
                } else {
                    scrollValue = (lastSelectionLocation.x - proxyLimit) + AUTOSCROLL_MARGIN;
                }
                scrollValue *= 1.5f;
                xPos = proxy.getScrollX();
                xPos += scrollValue;
                // The position is clamped to between 0 and the score width minus the visible
                // width; when clamped, the drag points are not shifted.
                if (xPos < 0) {
                    xPos = 0;
                    scrollIsLeftLimit = true;
                }
                if (xPos > (player.getScoreRenderer().getScoreView().getWidth() - proxy.getWidth())) {
                    xPos = (player.getScoreRenderer().getScoreView().getWidth() - proxy.getWidth());
                    scrollIsLeftLimit = true;
                }
                xPos = (int) xPos;
                proxy.scrollTo((int) xPos, 0);

                // Shifting the stored points by the step keeps them over the same score content
                // after the scroll.
                if (scrollIsLeftLimit == false) {
                    lastSelectionLocation.x += scrollValue;
                    prevLastSelectionLocation.x += scrollValue;
                }
                lastEventLocation = lastSelectionLocation;
                prevEventLocation = prevLastSelectionLocation;

                // Replays the shifted point through the handle that moved last, so the selection
                // follows the scroll.
                if (DragView.lastDragMovedIsFromLeft()) {
                    onMoveDragViewFromLeft(lastEventLocation, prevEventLocation, player.getScoreRenderer());
                } else {
                    onMoveDragViewFromRight(lastEventLocation, prevEventLocation, player.getScoreRenderer());
                }

            }
        }
    }

       /**
        * Centres the left handle on the finger, finds the bar under it and moves the begin bound
        * there. Tablets look the bar up by point and keep the old bar when none is hit; phones use
        * x alone and cancel the whole drag when no bar is hit. A bar past the end bar is refused
        * and stops auto-scroll. Returns whether either bound bar index changed, not whether a beat
        * changed.
        */
       public boolean onMoveDragViewFromLeft(PointF lastEventLocation, PointF prevEventLocation, ScoreRenderer scoreRenderer) {

        if (forceCancelEvent)
            return false;

        lastSelectionLocation = lastEventLocation;
        prevLastSelectionLocation = prevEventLocation;
        DragView.setLastDragViewMovedIsFromLeft(true);
        float xPos = lastSelectionLocation.x - (leftDragView.getWidth() / 2);
        float yPos = lastSelectionLocation.y - (leftDragView.getHeight() / 2);
        leftDragView.getFrame().set(xPos, yPos, xPos + (leftDragView.getWidth()), yPos + (leftDragView.getHeight()));
        leftDragView.requestLayout();

        boolean barIndexHasChanged;
        int prevBarIndex = barIndexAtBegin;
        int barIndex;
        BarRenderer barRenderer;
        // Bar indexes before the move, compared at the end.
        int indexesBeforeMove[] = storeIndexes();

        if (isTablet) {
            barIndex = scoreRenderer.barIndexOfPoint(lastSelectionLocation);

            if (barIndex == -1)
                barIndex = prevBarIndex;
            else if (barIndex > barIndexAtEnding) {
                enableAutoScroll = false;
                return false;
            }
        } else {
            barIndex = scoreRenderer.barIndexAtXCoordinate(lastSelectionLocation.x);
            if (barIndex == -1) {
                forceCancelEvent = true;
                player.onTouchUpDragView();
                return false;
            }
            if (barIndex > barIndexAtEnding) {
                enableAutoScroll = false;
                return false;
            }
        }

        barRenderer =scoreRenderer.getBarRendererOnMainLayer(barIndex);
        // A bar without an attached renderer cannot be selected; on a phone this also ends the
        // drag.
        if ((barRenderer == null) || (barRenderer.getParent() == null)) {
            if (!isTablet) {
                forceCancelEvent = true;
                player.onTouchUpDragView();
            }
            return false;
        }

        setBarIndexAtBegin(barIndex);
        // Stored after the setter so getClosestBeatAmongVoices can restore or compare with the bar
        // held before this step.
        prevBarIndexAtBegin = prevBarIndex;
        barIndexHasChanged = getClosestBeatAmongVoices(lastSelectionLocation, barRenderer.getBar(), true, false, false);
        if (barIndexHasChanged)
        {
            refreshBarRenderersForMultipleSelection();
        }

        return indexesHaveChanged(indexesBeforeMove);
    }

    /**
     * Mirror of onMoveDragViewFromLeft for the end bound: bars before the begin bar are refused,
     * and the right handle follows the finger.
     */
    public boolean onMoveDragViewFromRight(PointF lastEventLocation, PointF prevEventLocation, ScoreRenderer scoreRenderer) {

        if (forceCancelEvent)
            return false;

        lastSelectionLocation = lastEventLocation;
        prevLastSelectionLocation = prevEventLocation;
        DragView.setLastDragViewMovedIsFromLeft(false);
        float xPos = lastSelectionLocation.x - (rightDragView.getWidth() / 2);
        float yPos = lastSelectionLocation.y - (rightDragView.getHeight() / 2);
        rightDragView.getFrame().set(xPos, yPos, xPos + (rightDragView.getWidth()), yPos + (rightDragView.getHeight()));
        rightDragView.requestLayout();

        boolean barIndexHasChanged;
        int prevBarIndex = barIndexAtEnding;
        int barIndex;
        BarRenderer barRenderer;
        int indexesBeforeMove[] = storeIndexes();

        if (isTablet) {
            barIndex = scoreRenderer.barIndexOfPoint(lastSelectionLocation);

            if (barIndex == -1)
                barIndex = prevBarIndex;
            else if (barIndex < barIndexAtBegin) {
                enableAutoScroll = false;
                return false;
            }
        } else {
            barIndex = scoreRenderer.barIndexAtXCoordinate(lastSelectionLocation.x);
            if (barIndex == -1) {
                forceCancelEvent = true;
                player.onTouchUpDragView();
                return false;
            }

            if (barIndex < barIndexAtBegin) {
                enableAutoScroll = false;
                return false;
            }
        }

        barRenderer =scoreRenderer.getBarRendererOnMainLayer(barIndex);
        if ((barRenderer == null) || (barRenderer.getParent() == null)) {
            if (!isTablet) {
                forceCancelEvent = true;
                player.onTouchUpDragView();
            }
            return false;
        }

        setBarIndexAtEnding(barIndex);
        prevBarIndexAtEnding = prevBarIndex;
        barIndexHasChanged = getClosestBeatAmongVoices(lastSelectionLocation, barRenderer.getBar(), false, false, false);
        if (barIndexHasChanged)
        {
            refreshBarRenderersForMultipleSelection();
        }

        return indexesHaveChanged(indexesBeforeMove);
    }

    /**
     * Tests the point against an enlarged area around each handle: it reaches two image sizes to
     * the left and one above, is the handle width plus four image sizes wide, and is the Y offset
     * plus three image sizes tall. For example, with 40-pixel images, a 50-wide handle at left 100
     * is hit from x 20 to 230. The right handle is tested second, so it wins when both areas hold
     * the point, and the hit side is recorded for the drag.
     */
    public boolean isPointOnDragView(PointF point) {
        boolean isOnDragView = false;
        float imageSize = PlayerActivity.selectorImageSize();
        float incImageSize = 2;
        float incImageSize2 = 4;
        float incImageSize3 = 3;

        if (leftDragView != null) {
            float xPos = leftDragView.getFrame().left - (imageSize * incImageSize);
            float yPos = leftDragView.getFrame().top - (imageSize);
            RectF rect = new RectF(xPos, yPos, xPos + (leftDragView.getFrame().width()) + (imageSize * incImageSize2), yPos + (PlayerActivity.selectorOffsetY()) + (imageSize * incImageSize3));
            isOnDragView = rect.contains(point.x, point.y);
            if (isOnDragView) {
                DragView.setLastDragViewMovedIsFromLeft(true);
            }
        }
        if (rightDragView !=null)
        {
            float xPos = rightDragView.getFrame().left - (imageSize * incImageSize);
            float yPos = rightDragView.getFrame().top - (imageSize);
            RectF rect = new RectF(xPos, yPos, xPos + (rightDragView.getFrame().width()) + (imageSize * incImageSize2), yPos + (PlayerActivity.selectorOffsetY()) + (imageSize * incImageSize3));
            if (rect.contains(point.x, point.y)) {
                DragView.setLastDragViewMovedIsFromLeft(false);
                isOnDragView = true;
            }
        }
        return isOnDragView;
    }

    /**
     * Takes the pair made by storeIndexes: begin bar index, then end bar index.
     */
    public boolean indexesHaveChanged(int[] indexesBefore) {
        return ((indexesBefore[0] != barIndexAtBegin) || (indexesBefore[1] != barIndexAtEnding));
    }

    public int[] storeIndexes() {
        int[] indexes = new int[2];

        indexes[0] = barIndexAtBegin;
        indexes[1] = barIndexAtEnding;
        return indexes;
    }

    /**
     * Each call posts one more run, which then keeps reposting itself, so repeated calls without a
     * stop make the tick run more often.
     */
    public void startAutoScrollHandler() {
        autoScrollHandler.postDelayed(autoScrollRunnable, AUTOSCROLL_DELAY);
    }

    /**
     * Removes every pending run of the tick, which ends the repeating chain.
     */
    public void stopAutoScrollHandler() {
        if (autoScrollHandler !=null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
        }
    }
}
