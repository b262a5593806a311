/*
 * Drives PlayerActivity under Robolectric the way a user would: a part is picked on the lesson
 * screen, the intent that screen starts is used to build the player, and taps, drags and media
 * seeks are then sent while the main looper is advanced by hand. Each test compares the
 * conductor's bar and in-bar tick, the renderer's cursor bar and the media position, converting
 * with 2000 ms and 1920 ticks a bar. Lesson files must be on the device before a part is opened,
 * and settings stored in Preferences before opening are what the player starts with. Metronome
 * clicks are counted through ShadowToneGenerator, whose count keeps growing over a test.
 */
package com.privilio.playguitarhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.prilevio.guitarpro.fragments.ChordDiagramsFragment;
import com.prilevio.guitarpro.importers.gp5.GPSongWriter;
import com.prilevio.guitarpro.player.ScoreRenderer;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.views.ChordDiagramView;
import com.prilevio.guitarpro.views.Fretboard;
import com.prilevio.guitarpro.views.NavigationBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The player opened as the lesson screen opens it, on the free lesson "open-road" (8 bars of 4/4
 * at 120 bpm: 2 s a bar). Media decoding does not run under Robolectric, so a test moves the
 * master player's position with seekTo and lets the media clock (the main looper) read it.
 */
public class PlayerActivityTest extends StandInTestBase {

    /**
     * Opens the player through the lesson screen rather than directly: it clicks the given part
     * there, takes the intent that screen started and builds PlayerActivity from it with
     * Robolectric's full setup, so the player receives whatever the lesson screen puts in that
     * intent.
     */
    private PlayerActivity open(int partIndex) {
        Lesson lesson = LessonManager.instance(mApp).lessonWithId("open-road");
        LessonActivity lessonScreen = openLesson("open-road");
        lessonScreen.onPartClicked(lesson, lesson.parts.get(partIndex));
        Intent intent = shadowOf(lessonScreen).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // 50 ms of looper time lets work the player posted during setup run before a test reads
        // its state.
        idle(50);
        return player;
    }

    /**
     * Precount is turned off before opening so a press on play starts the media at once; the
     * lesson files are copied first because the player loads the part's score from the local
     * lesson files.
     */
    private PlayerActivity openPart1() throws Exception {
        Preferences.setPrecountEnabled(mApp, false);
        putLessonOnDevice("open-road");
        return open(0);
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A down then an up at (1, 1) with zero times; this goes through the view's onTouchEvent
     * rather than performClick.
     */
    private static void press(View button) {
        button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Player media(PlayerActivity player) {
        // The Player attached to the video view; tests seek it and read its play state, position
        // and speed.
        return ((StyledPlayerView) player.findViewById(R.id.videoView)).getPlayer();
    }

    /** The media reaching a position, then one turn of the media clock. */
    private static void mediaAt(PlayerActivity player, long positionMs) {
        media(player).seekTo(positionMs);
        idle(40);
    }

    private static PointF centreOfBar(PlayerActivity player, int barIndex) {
        // The centre of the bar's rectangle in absolute coordinates; this is the point the tests
        // hand to the tap and drag handlers.
        RectF rect = player.getScoreRenderer().absoluteRectOfBar(barIndex);
        return new PointF(rect.centerX(), rect.centerY());
    }

    @SuppressWarnings("unchecked")
    private static List<Beat> fretboardBeats(PlayerActivity player) throws Exception {
        // Renaming this private field in Fretboard breaks the test at run time with
        // NoSuchFieldException, not at compile time.
        Field beats = Fretboard.class.getDeclaredField("beats");
        beats.setAccessible(true);
        return (List<Beat>) beats.get(player.findViewById(R.id.fretboard));
    }

    @Test
    public void openingAPartShowsItsScoreTitleAndTuning() throws Exception {
        PlayerActivity player = openPart1();
        ScoreRenderer renderer = player.getScoreRenderer();

        assertTrue(renderer.isLoaded());
        assertTrue(renderer.hasStdNotation() && renderer.hasTablature());
        assertEquals(8, player.getScore().barCount());
        for (int bar = 0; bar < 8; bar++) {
            assertTrue(renderer.absoluteRectOfBar(bar).width() > 0);
        }
        // Bar 1 must start at or to the right of bar 0's right edge, so bars are laid out left to
        // right without overlap.
        assertTrue(renderer.absoluteRectOfBar(1).left >= renderer.absoluteRectOfBar(0).right);
        assertEquals(View.VISIBLE, player.findViewById(R.id.cursorView).getVisibility());
        assertNotNull(renderer.getTuning());
        RectF frame = renderer.getTuning().getFrame();
        // The tuning frame is widened by 40 px; after a looper turn its measured width must
        // follow, truncated to int, so a 120.6 px frame expects 160.
        renderer.getTuning().setFrame(new RectF(frame.left, frame.top, frame.right + 40, frame.bottom));
        idle(40);
        assertEquals((int) (frame.width() + 40), renderer.getTuning().getMeasuredWidth());
        assertEquals(6, player.getScore().getTrackByIndex(0).stringCount());
        NavigationBar bar = player.findViewById(R.id.navigationBar);
        assertEquals("Open Road", bar.getTitleTextView().getText().toString());
        assertEquals("Verse chords", bar.getTrackTextView().getText().toString());
    }

    @Test
    public void anUnreadableScoreTellsTheUserAndCloses() throws Exception {
        putLessonOnDevice("open-road");
        File score = LessonManager.instance(mApp).localFileForLesson(mApp, "open-road", "part2.gpx");
        // The part's local file is overwritten with plain text after the lesson is copied and
        // before part index 1 is opened, so loading its score fails.
        java.nio.file.Files.write(score.toPath(), "not a score".getBytes());
        PlayerActivity player = open(1);

        assertTrue(player.isFinishing());
        assertEquals("This score can't be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPauseRewindAndTapFollowTheMedia() throws Exception {
        PlayerActivity player = openPart1();
        Conductor conductor = player.getConductor();
        ScoreRenderer renderer = player.getScoreRenderer();

        press(player.findViewById(R.id.playSelectButton));
        assertTrue(media(player).getPlayWhenReady());
        assertTrue(player.isPlayingAudio());
        // 5000 ms at 2000 ms a bar is bar 2 plus 1000 ms, half of the 1920-tick bar, so tick 960
        // within 60.
        mediaAt(player, 5000);
        assertEquals(2, conductor.getCurrentBarIndex());
        assertEquals(960, conductor.getCurrentInBarPositionSoundingTick(), 60);
        assertEquals(2, renderer.barIndexOfCursorPosition());

        press(player.findViewById(R.id.playSelectButton));
        assertFalse(media(player).getPlayWhenReady());
        assertFalse(player.isPlaying());
        // While paused, a seek to 9000 ms must leave the conductor on bar 2: it does not follow a
        // seek made while paused.
        mediaAt(player, 9000);
        assertEquals(2, conductor.getCurrentBarIndex());

        press(player.findViewById(R.id.rewindSelectButton));
        idle(40);
        assertEquals(0, conductor.getCurrentBarIndex());
        assertEquals(0, media(player).getCurrentPosition());

        // A double tap on bar 3 must put the media at 3 × 2000 = 6000 ms plus the in-bar tick
        // scaled by 2000/1920, so tick 960 gives 7000 ms, within 5 ms; multiplying before dividing
        // matters if the tick is an int, since 2000 / 1920 alone would be 1.
        player.onHandleDoubleTapTouchAtPoint(centreOfBar(player, 3), 3);
        idle(400);
        assertEquals(3, conductor.getCurrentBarIndex());
        assertEquals(6000 + conductor.getCurrentInBarPositionSoundingTick() * 2000 / 1920,
                media(player).getCurrentPosition(), 5);
    }

    @Test
    public void aTapOnTheNavigationBarMovesTheConductorAndTheMedia() throws Exception {
        PlayerActivity player = openPart1();
        Conductor conductor = player.getConductor();
        View navigation = player.findViewById(R.id.scoreNavigationBar);
        // A point 70% along the bar; the test fixes only that it is past bar 0 and that cursor,
        // conductor and media agree on it.
        float x = navigation.getWidth() * 0.7f;
        navigation.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        navigation.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        idle(40);
        int bar = player.getScoreRenderer().barIndexOfCursorPosition();
        assertTrue(bar > 0);
        assertEquals(bar, conductor.getCurrentBarIndex());
        assertEquals(bar * 2000 + conductor.getCurrentInBarPositionSoundingTick() * 2000 / 1920,
                media(player).getCurrentPosition(), 5);

        press(player.findViewById(R.id.playSelectButton));
        // Once playing, a seek back to 1000 ms must pull the conductor back to bar 0, so the media
        // position overrides the earlier tap.
        mediaAt(player, 1000);
        assertEquals(0, conductor.getCurrentBarIndex());
    }

    @Test
    public void aScoreWithARepeatFollowsThePlayOrder() throws Exception {
        putLessonOnDevice("open-road");
        // Bars 1 and 2 repeated, the second time to the ending in bar 3: played 0, 1, 0, 2, at
        // 100 bpm (2.4 s a bar) until bar 3.
        Files.write(LessonManager.instance(mApp).localFileForLesson(mApp, "open-road", "part1.gpx").toPath(),
                GPSongWriter.song(510));
        Preferences.setPrecountEnabled(mApp, false);
        PlayerActivity player = open(0);
        Conductor conductor = player.getConductor();

        press(player.findViewById(R.id.playSelectButton));
        // At 2.4 s a bar, 3000 ms falls in the second played bar (bar 1), 6000 ms in the third
        // (bar 0 again) and 7500 ms in the fourth (bar 2); the cursor must follow the same order.
        mediaAt(player, 3000);
        assertEquals(1, conductor.getCurrentBarIndex());
        mediaAt(player, 6000);
        assertEquals(0, conductor.getCurrentBarIndex());
        assertEquals(0, player.getScoreRenderer().barIndexOfCursorPosition());
        mediaAt(player, 7500);
        assertEquals(2, conductor.getCurrentBarIndex());
        assertEquals(2, player.getScoreRenderer().barIndexOfCursorPosition());
    }

    @Test
    public void theMetronomeClicksOnEachBeatWhileItIsOn() throws Exception {
        PlayerActivity player = openPart1();
        press(player.findViewById(R.id.playSelectButton));
        // Sixteen seeks 250 ms apart cover 0 to 3750 ms, two bars of four 500 ms beats, so eight
        // clicks; after the metronome button turns clicks off, two more bars go by and the
        // cumulative count must stay 8.
        for (long ms = 0; ms < 4000; ms += 250) {
            mediaAt(player, ms);
        }
        assertEquals(8, ShadowToneGenerator.getPlayedTones().size());

        press(player.findViewById(R.id.metronomeSelectButton));
        for (long ms = 4000; ms < 8000; ms += 250) {
            mediaAt(player, ms);
        }
        assertEquals(8, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void aSlowerTempoSlowsTheConductorAndTheMedia() throws Exception {
        PlayerActivity player = openPart1();

        // Tapping the tempo label shows the tempo panel; seek bar progress 3 is expected to give
        // ratio 0.5, and the media speed must match the conductor.
        press(player.findViewById(R.id.tempoLabelView));
        assertEquals(View.VISIBLE, player.findViewById(R.id.tempoView).getVisibility());
        ((SeekBar) player.findViewById(R.id.tempoSeekBar)).setProgress(3);
        idle(40);

        assertEquals(0.5f, player.getConductor().getTempoRatio(), 0.001f);
        assertEquals(0.5f, media(player).getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void aLoopReturnsToItsFirstBarUntilCleared() throws Exception {
        PlayerActivity player = openPart1();
        Conductor conductor = player.getConductor();
        // The double tap puts the cursor on bar 2, which becomes the loop's first bar once the
        // loop button is pressed.
        player.onHandleDoubleTapTouchAtPoint(centreOfBar(player, 2), 2);
        idle(400);

        press(player.findViewById(R.id.loopSelectButton));
        assertTrue(player.isSelectionDisplayed());
        assertEquals(View.VISIBLE, player.findViewById(R.id.loopInfoView).getVisibility());
        // The right handle dragged to the middle of bar 3 (shown as 4): the loop ends at the beat
        // under it, within bar 3.
        PointF end = centreOfBar(player, 3);
        // The drag is sent as touch down, a move of the right handle, then touch up, and the loop
        // bars are read only after the touch up.
        player.onTouchDownDragView();
        player.onMoveDragViewFromRight(end, end);
        player.onTouchUpDragView();
        assertEquals(2, conductor.getLoopBegin());
        assertEquals(3, conductor.getLoopEnd());

        press(player.findViewById(R.id.playSelectButton));
        // 6300 ms is inside bar 3 (6000 to 8000 ms); 8100 ms is past the loop's end, so the
        // conductor returns to bar 2 and the media to that bar's start, 2 × 2000 = 4000 ms, within
        // 100.
        mediaAt(player, 6300);
        assertEquals(3, conductor.getCurrentBarIndex());
        mediaAt(player, 8100);
        assertEquals(2, conductor.getCurrentBarIndex());
        assertEquals(4000, media(player).getCurrentPosition(), 100);

        // Clearing goes through performClick rather than a touch, and must remove both the loop
        // and its selection; the same 8100 ms then reads as bar 4.
        player.findViewById(R.id.clearLoopView).performClick();
        assertFalse(conductor.hasCustomLoop());
        assertFalse(player.isSelectionDisplayed());
        mediaAt(player, 8100);
        assertEquals(4, conductor.getCurrentBarIndex());
    }

    @Test
    public void metronomeAndCountInAreRememberedAndCountInComesBeforeTheMedia() throws Exception {
        // Stored before opening, so the player starts with the metronome off.
        Preferences.setMetronomeMuted(mApp, true);
        PlayerActivity player = openPart1();
        assertFalse(player.getConductor().isHasMetronome());

        // Each button toggles its setting and writes the new value back to Preferences.
        press(player.findViewById(R.id.metronomeSelectButton));
        press(player.findViewById(R.id.countdownSelectButton));
        assertTrue(player.getConductor().isHasMetronome());
        assertTrue(player.getConductor().isShouldCountdown());
        assertFalse(Preferences.metronomeMuted(mApp));
        assertTrue(Preferences.precountEnabled(mApp));

        player.finish();
        // Reopened with open rather than openPart1, which would turn precount off again; both
        // settings must come back from Preferences.
        player = open(0);
        assertTrue(player.getConductor().isShouldCountdown());
        assertTrue(player.getConductor().isHasMetronome());

        long start = SystemClock.uptimeMillis();
        press(player.findViewById(R.id.playSelectButton));
        idle(10);
        assertTrue(player.getConductor().isCountingDown());
        assertEquals(View.VISIBLE, player.findViewById(R.id.countdownView).getVisibility());
        assertFalse(media(player).getPlayWhenReady());
        // Four beats at 120 bpm; ExoPlayer's threads also move the shared clock, so wait for it.
        while (!media(player).getPlayWhenReady() && SystemClock.uptimeMillis() - start < 5000) {
            idle(100);
        }
        assertTrue(media(player).getPlayWhenReady());
        assertEquals("four count-in beats, then the first beat", 5, ShadowToneGenerator.getPlayedTones().size());
        // Four count-in beats of 500 ms each make at least 2000 ms before the media starts.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
        assertFalse(player.getConductor().isCountingDown());
        assertEquals(View.GONE, player.findViewById(R.id.countdownView).getVisibility());
    }

    @Test
    public void fretboardAndChordDiagramsFollowTheBeatUnderTheCursor() throws Exception {
        PlayerActivity player = openPart1();
        press(player.findViewById(R.id.playSelectButton));
        // 2100 ms is just inside bar 1 (2000 to 4000 ms), so the fretboard shows beats of bar 1,
        // the first carrying a C chord.
        mediaAt(player, 2100);

        List<Beat> shown = fretboardBeats(player);
        assertFalse(shown.isEmpty());
        assertEquals(1, shown.get(0).getParentVoice().getParentBar().getIndex());
        assertEquals("C", shown.get(0).chord().getName());

        press(player.findViewById(R.id.playSelectButton));
        // Playback is paused first; the long tap on bar 1 then opens the fragment tagged chords,
        // whose first diagram holding a chord must show C.
        player.onHandleLongTapTouchAtPoint(centreOfBar(player, 1), 1);
        idle(400);
        ChordDiagramsFragment chords = (ChordDiagramsFragment) player.getSupportFragmentManager().findFragmentByTag("chords");
        assertNotNull(chords);
        View root = chords.getView();
        ChordDiagramView displayed = findDisplayedDiagram(root);
        assertEquals("C", displayed.getChord().getName());
    }

    /**
     * Depth-first search: the view passed in is returned as soon as it is a ChordDiagramView,
     * chord or not, while a match found among its children is taken only if it holds a chord,
     * otherwise the search moves to the next child; null when nothing qualifies.
     */
    private static ChordDiagramView findDisplayedDiagram(View view) {
        if (view instanceof ChordDiagramView) {
            return (ChordDiagramView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ChordDiagramView found = findDisplayedDiagram(group.getChildAt(i));
                if (found != null && found.getChord() != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
