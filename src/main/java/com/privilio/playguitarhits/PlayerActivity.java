/*
 * Loads one part's score from the lesson and part index given in the intent, builds a Conductor
 * for it and one ExoPlayer for each media file of the part, then renders the score. On play, every
 * player is seeked to the conductor's position, an optional count-in of clicks runs on the
 * main-thread handler, and then the players start along with a 30 ms clock. That clock feeds the
 * first player's position into the conductor, the cursor and the metronome. Loop mode keeps a
 * selected range of bars, which the clock restarts when the media passes its end. Controls hide
 * after an idle delay during playback and come back on pause, and a static instance serves the
 * static layout helpers.
 */
package com.privilio.playguitarhits;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.prilevio.guitarpro.application.GPApplication;
import com.prilevio.guitarpro.fragments.ChordDiagramsFragment;
import com.prilevio.guitarpro.importers.ScoreImporter;
import com.prilevio.guitarpro.player.ControlsManagement;
import com.prilevio.guitarpro.player.PlayerSelectionManagement;
import com.prilevio.guitarpro.player.PlayerToolBar;
import com.prilevio.guitarpro.player.ScoreRenderer;
import com.prilevio.guitarpro.player.ScoreScrollView;
import com.prilevio.guitarpro.rendering.BarRenderer;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.views.ClearLoopView;
import com.prilevio.guitarpro.views.CountdownView;
import com.prilevio.guitarpro.views.DragView;
import com.prilevio.guitarpro.views.Fretboard;
import com.prilevio.guitarpro.views.LoopInfoView;
import com.prilevio.guitarpro.views.NavigationBar;
import com.prilevio.guitarpro.views.ScoreNavigationBar;
import com.prilevio.guitarpro.views.SelectButton;
import com.prilevio.guitarpro.views.TempoLabelView;
import com.prilevio.guitarpro.views.TempoView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The score player: shows a lesson part's score and plays the part's media (video, backtrack and
 * extra guitars); the media position drives the score cursor through the Conductor.
 */
public class PlayerActivity extends AppCompatActivity implements ScoreRenderer.OnScoreViewTapListener,
        ScoreRenderer.OnFinishBuildScoreViewListener, DragView.onTouchDragViewListener,
        SelectButton.OnSelectButtonListener, ControlsManagement {

    private static final String TAG = "PlayerActivity";
    /**
     * Only this track is rendered, shown on the fretboard, and scanned for chord diagrams.
     */
    private static final int TRACK_INDEX = 0;
    /**
     * Period of the media clock: about 33 updates a second.
     */
    private static final long CLOCK_INTERVAL_MS = 30;
    /**
     * How long the controls stay up after the last interaction while playing.
     */
    private static final long IDLE_DELAY_MS = 4000;
    /**
     * Length of one metronome beep.
     */
    private static final int CLICK_MS = 30;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity; the
     * static helpers read it and return 0 while it is null.
     */
    private static PlayerActivity sInstance;
    /**
     * -1 means the selector size has not been measured yet.
     */
    private static int sSelectorImageSize = -1;

    private Lesson mLesson;
    private Part mPart;
    private int mPartIndex;
    private Score mScore;
    private Conductor mConductor;
    private PlayerSelectionManagement mSelector;

    private ScoreScrollView mScrollView;
    private NavigationBar mNavigationBar;
    private ScoreNavigationBar mScoreNavigationBar;
    private Fretboard mFretboard;
    private PlayerToolBar mToolBar;
    private TempoView mTempoView;
    private TempoLabelView mTempoLabelView;
    private SelectButton mLoopButton;
    private CountdownView mCountdownView;
    private LoopInfoView mLoopInfoView;
    private ClearLoopView mClearLoopView;
    private StyledPlayerView mVideoView;

    // The first player is the master: its position is the media clock.
    private final List<SimpleExoPlayer> mMediaPlayers = new ArrayList<>();
    /**
     * The first entry of mMediaPlayers, or null when the part has no media, in which case the
     * clock never moves the conductor.
     */
    private SimpleExoPlayer mMainPlayer;

    /**
     * All three runnables are posted here, so they run on the UI thread one after another.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ToneGenerator mMetronome;
    // The bar and beat of the latest metronome click.
    private int mClickBar = -1;
    private int mClickBeat = -1;
    private boolean mMediaPlaying;
    /**
     * Either this or mMediaPlaying makes isPlaying true, so the idle hiding also runs during the
     * count-in.
     */
    private boolean mCountingIn;
    private int mCountInBeat;
    private int mCountInBeats;
    /**
     * Milliseconds between count-in clicks.
     */
    private long mCountInInterval;
    /**
     * 1 plays at the score's tempo; it applies to both the conductor and the media speed.
     */
    private float mTempoRatio = 1f;
    private boolean mSelectionDisplayed;
    /**
     * True during a user drag of the score; while it is set, the clock leaves the conductor alone.
     */
    private boolean mDragging;
    private boolean mControlsVisible = true;
    /**
     * Set when the idle timer hid the controls, so that pauseAudio shows them again.
     */
    private boolean mAutoShowControls;
    private boolean mActionBarVisibilityChanged;

    private final Runnable mClockRunnable = new Runnable() {
        @Override
        public void run() {
            onMediaClock();
        }
    };

    private final Runnable mCountInRunnable = new Runnable() {
        @Override
        public void run() {
            onCountInBeat();
        }
    };

    private final Runnable mIdleRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides controls only during playback and only outside loop mode.
            if (isPlaying() && !mSelectionDisplayed) {
                hideControlsAnimated(true);
            }
        }
    };

    public static PlayerActivity getInstance() {
        return sInstance;
    }

    public static boolean deviceIsInTabletMode() {
        // Only the phone layout exists: the score scrolls horizontally under a fixed cursor.
        return false;
    }

    public static boolean deviceIsInPhoneMode() {
        return !deviceIsInTabletMode();
    }

    public static int selectorImageSize() {
        // Decodes only the bounds, without allocating a bitmap, and keeps the larger side; before
        // any instance exists it returns 0 rather than the -1 marker.
        if (sSelectorImageSize < 0 && sInstance != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(sInstance.getApplicationContext().getResources(), R.drawable.ic_loop_selector, options);
            sSelectorImageSize = Math.max(options.outWidth, options.outHeight);
        }
        return Math.max(sSelectorImageSize, 0);
    }

    public static int selectorOffsetX() {
        return selectorOffset();
    }

    public static int selectorOffsetY() {
        return selectorOffset();
    }

    private static int selectorOffset() {
        if (sInstance == null) {
            return 0;
        }
        // 8 dp in pixels: at a density of 2.0 this gives 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                sInstance.getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        GPApplication.initGPApplication(getApplicationContext());
        setContentView(R.layout.activity_player);

        String lessonId = getIntent().getStringExtra("lesson_id");
        // part_id is an index into the lesson's parts and defaults to the first part.
        mPartIndex = getIntent().getIntExtra("part_id", 0);
        LessonManager lessonManager = LessonManager.instance(this);
        mLesson = lessonManager.lessonWithId(lessonId);
        // An unknown lesson, an out-of-range index, a missing stream or a failed import all leave
        // mScore null, and the activity closes below before any view or player exists.
        if (mLesson != null && mPartIndex >= 0 && mPartIndex < mLesson.parts.size()) {
            mPart = mLesson.parts.get(mPartIndex);
            InputStream stream = lessonManager.byteArrayInputStreamForLesson(this, lessonId, mPart.scoreFileName);
            if (stream != null) {
                try {
                    mScore = ScoreImporter.loadScoreAt(stream);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot read the score of " + lessonId, e);
                    mScore = null;
                }
            }
        }
        if (mScore == null) {
            Toast.makeText(this, "This score can't be opened.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The conductor has to exist before bindViews, which reads its metronome and count-down
        // flags to set the buttons.
        mConductor = new Conductor(0);
        mConductor.setPlayer(this);
        mConductor.setScore(mScore);
        mConductor.setShouldCountdown(Preferences.precountEnabled(this));
        mConductor.setHasMetronome(!Preferences.metronomeMuted(this));
        mConductor.setMetronomeVolume(Preferences.metronomeVolume(this));
        mConductor.setTempoRatio(mTempoRatio);
        mSelector = new PlayerSelectionManagement();

        bindViews();
        initializeMedia();

        // Rendering comes last, once the views and media players are ready.
        getScoreRenderer().buildScoreView(mScore, TRACK_INDEX);
    }

    private void bindViews() {
        mScrollView = (ScoreScrollView) findViewById(R.id.scoreScrollView);
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationBar);
        mScoreNavigationBar = (ScoreNavigationBar) findViewById(R.id.scoreNavigationBar);
        mFretboard = (Fretboard) findViewById(R.id.fretboard);
        mToolBar = (PlayerToolBar) findViewById(R.id.playerToolBar);
        mTempoView = (TempoView) findViewById(R.id.tempoView);
        mTempoLabelView = (TempoLabelView) findViewById(R.id.tempoLabelView);
        mLoopButton = (SelectButton) findViewById(R.id.loopSelectButton);
        mCountdownView = (CountdownView) findViewById(R.id.countdownView);
        mLoopInfoView = (LoopInfoView) findViewById(R.id.loopInfoView);
        mClearLoopView = (ClearLoopView) findViewById(R.id.clearLoopView);
        mVideoView = (StyledPlayerView) findViewById(R.id.videoView);

        mScrollView.setListener(this);
        mFretboard.setPlayer(this);
        mTempoView.setTempoLabelAssociated(mTempoLabelView);
        mTempoView.tempoSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider steps of 0.1 starting at 0.2: progress 0 gives 0.2, progress 8 gives 1.0
                // (score tempo), and progress 10 gives 1.2.
                setTempoRatio(0.2f + 0.1f * progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The idle timer is held while the slider is dragged and restarted on release.
                stopIdleTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                restartIdleTimer();
            }
        });
        ((SelectButton) findViewById(R.id.metronomeSelectButton)).setSelected(mConductor.isHasMetronome());
        ((SelectButton) findViewById(R.id.countdownSelectButton)).setSelected(mConductor.isShouldCountdown());
        mLoopInfoView.applyMetrics(this);
        mClearLoopView.applyMetrics(this);
        mClearLoopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoopEnabled(false);
            }
        });
    }

    private void initializeMedia() {
        String lessonId = mLesson.lessonId;
        // Preferences number guitars from 1, so part index 0 is guitar 1.
        int guitarNum = mPartIndex + 1;
        if (mPart.videoAvailable()) {
            // The preferred video type is clamped to the available videos: a preference of 3 with
            // two videos picks index 1, and a negative one picks 0.
            int videoIndex = Math.min(Math.max(Preferences.videoType(this), 0), mPart.videoFileNames.size() - 1);
            boolean muted = Preferences.mutedGuitarOfLesson(this, lessonId, guitarNum);
            // A muted track is given volume 0; otherwise it gets its stored volume.
            SimpleExoPlayer videoPlayer = addMediaPlayer(mPart.videoFileNames.get(videoIndex),
                    muted ? 0 : Preferences.volumeForGuitarOfLesson(this, lessonId, guitarNum));
            mVideoView.setPlayer(videoPlayer);
            mVideoView.setResizeMode(Preferences.videoResizeMode(this));
        } else {
            // With no video the view is hidden, and the master player becomes the backtrack or
            // else the first extra guitar.
            mVideoView.setVisibility(View.GONE);
        }
        if (mPart.audioAvailable()) {
            boolean muted = Preferences.mutedBacktrackOfLesson(this, lessonId, guitarNum);
            addMediaPlayer(mPart.audioFileName,
                    muted ? 0 : Preferences.volumeForBacktrackOfLesson(this, lessonId, guitarNum));
        }
        for (int i = 0; i < mPart.extraGuitarCount(); i++) {
            // Extra guitars are numbered from 1 in their preference keys.
            int xgNum = i + 1;
            boolean muted = Preferences.mutedExtraGuitarOfLesson(this, lessonId, guitarNum, xgNum);
            addMediaPlayer(mPart.extraGuitarFileNames.get(i),
                    muted ? 0 : Preferences.volumeForExtraGuitarOfLesson(this, lessonId, guitarNum, xgNum));
        }
        if (!mMediaPlayers.isEmpty()) {
            // Players were added video first, then backtrack, then extra guitars, so the master
            // follows that same priority.
            mMainPlayer = mMediaPlayers.get(0);
            mMainPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // When the master reaches its end, everything stops and returns to the start.
                    if (state == Player.STATE_ENDED) {
                        stopAndRewindConductor_onMainThread(mConductor);
                    }
                }
            });
        }
    }

    /**
     * Points a new player at the lesson's local file, applies the volume, and starts preparing it;
     * the list keeps the order in which players were added.
     */
    private SimpleExoPlayer addMediaPlayer(String fileName, double volume) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(this).build();
        Uri uri = Uri.fromFile(LessonManager.instance(this).localFileForLesson(this, mLesson.lessonId, fileName));
        player.setMediaItem(MediaItem.fromUri(uri));
        player.setVolume((float) volume);
        player.prepare();
        mMediaPlayers.add(player);
        return player;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mScore is null only when onCreate closed early, in which case nothing is playing.
        if (mScore != null) {
            pauseAudio();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending clock, count-in and idle runnables so none of them runs after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        ScoreRenderer scoreRenderer = getScoreRenderer();
        if (scoreRenderer != null) {
            scoreRenderer.stopScrollHandler();
        }
        if (mSelector != null) {
            mSelector.stopAutoScrollHandler();
        }
        if (mConductor != null) {
            mConductor.pause();
        }
        if (mVideoView != null) {
            mVideoView.setPlayer(null);
        }
        for (SimpleExoPlayer player : mMediaPlayers) {
            player.release();
        }
        mMediaPlayers.clear();
        mMainPlayer = null;
        mMediaPlaying = false;
        if (mMetronome != null) {
            mMetronome.release();
        }
        // Checked so that a newer instance created in the meantime is not cleared.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    public boolean isALargeScreen() {
        return MainActivity.isALargeScreen();
    }

    public ScoreRenderer getScoreRenderer() {
        return mScrollView != null ? mScrollView.getScoreRenderer() : null;
    }

    public Score getScore() {
        return mScore;
    }

    public boolean isPlaying() {
        return mMediaPlaying || mCountingIn;
    }

    public boolean isPlayingAudio() {
        return mMediaPlaying;
    }

    // ------------------------------------------------------------------------
    // Transport

    private void play() {
        if (mConductor == null) {
            return;
        }
        // The position is read before Conductor.play so that the media can be seeked to the same
        // place.
        int barIndex = mConductor.getCurrentBarIndex();
        int tick = mConductor.getCurrentInBarPositionSoundingTick();
        if (mConductor.hasCustomLoop()) {
            // Conductor.play restarts a custom loop from its beginning; the media follows.
            barIndex = mConductor.getLoopBegin();
            tick = loopBeginTick();
        }
        // Reapplied on every play so the conductor uses the current slider ratio.
        mConductor.setTempoRatio(mTempoRatio);
        mConductor.play();
        // A negative bar means there is no position yet, and the media players are left where they
        // are.
        if (barIndex >= 0) {
            synchronizePlayerAt(barIndex, tick);
        }
        mToolBar.setPlayStatePressed(true);
        if (mConductor.isCountingDown()) {
            // A bar index of -1 counts in with the first bar's signature and tempo.
            startCountIn(Math.max(barIndex, 0));
        } else {
            startMedia();
        }
        restartIdleTimer();
    }

    public void pauseAudio() {
        // Cancelling both runnables stops a count-in that is still running as well as the clock,
        // so no media starts after a pause.
        mHandler.removeCallbacks(mCountInRunnable);
        mHandler.removeCallbacks(mClockRunnable);
        mCountingIn = false;
        if (mCountdownView != null) {
            mCountdownView.setVisibility(View.GONE);
        }
        for (SimpleExoPlayer player : mMediaPlayers) {
            player.setPlayWhenReady(false);
        }
        mMediaPlaying = false;
        if (mConductor != null) {
            mConductor.pause();
        }
        if (mToolBar != null) {
            mToolBar.setPlayStatePressed(false);
        }
        // Restores controls only if the idle timer hid them.
        if (mAutoShowControls) {
            showControlsAnimated(false, false);
        }
    }

    private void rewind() {
        // Only the conductor moves here; play seeks the media to its position later.
        int barIndex = mConductor.hasCustomLoop() ? mConductor.getLoopBegin() : 0;
        mConductor.seekToBar(barIndex);
        refreshPlayPosition();
    }

    private void startMedia() {
        for (SimpleExoPlayer player : mMediaPlayers) {
            player.setPlayWhenReady(true);
        }
        mMediaPlaying = true;
        // Removing the clock before posting it keeps only one clock chain running.
        mHandler.removeCallbacks(mClockRunnable);
        mHandler.post(mClockRunnable);
    }

    private void startCountIn(int barIndex) {
        int numerator = mScore.getMasterBarByIndex(barIndex).getSigNumerator();
        int denominator = mScore.getMasterBarByIndex(barIndex).getSigDenominator();
        float tempo = mScore.evaluateTempoInBarTickPosition(barIndex, 0) * mTempoRatio;
        mCountInBeats = numerator;
        // One beat of the signature's denominator in milliseconds: at 120 BPM with ratio 1 and
        // denominator 4 this is 500 ms, with denominator 8 it is 250 ms, and at ratio 0.5 with a
        // quarter note it is 1000 ms. The numerator sets the number of clicks.
        mCountInInterval = (long) (60000.0 / tempo * 4.0 / denominator);
        mCountInBeat = 0;
        mCountingIn = true;
        mHandler.removeCallbacks(mCountInRunnable);
        mHandler.post(mCountInRunnable);
    }

    private void onCountInBeat() {
        // With 4 beats this runs five times: four clicks shown as indexes 0 to 3, then, one
        // interval after the last click, a fifth run that starts the media.
        if (mCountInBeat < mCountInBeats) {
            countdownNotification(mCountInBeat, mCountInBeats);
            click();
            mCountInBeat++;
            mHandler.postDelayed(mCountInRunnable, mCountInInterval);
            return;
        }
        mCountingIn = false;
        mCountdownView.setVisibility(View.GONE);
        // Only pause() ends the conductor's count-down state; it stays the playing conductor.
        mConductor.pause();
        mConductor.setCurrentlyPlayingConductor(mConductor);
        startMedia();
    }

    /**
     * The media clock: the master player's position moves the conductor and the cursor, and takes
     * the media back to the loop start at the loop end.
     */
    private void onMediaClock() {
        // Stops a clock post that is still pending after a pause.
        if (!mMediaPlaying || mMainPlayer == null) {
            return;
        }
        double seconds = mMainPlayer.getCurrentPosition() / 1000.0;
        // Once the master position reaches the loop end time, the conductor jumps back to the
        // loop's first beat and the renderer is told that the loop went round.
        if (mConductor.hasCustomLoop() && seconds >= timeOfBarTick(mConductor.getLoopEnd(), loopEndTick())) {
            mConductor.seekToBarTick(mConductor.getLoopBegin(), loopBeginTick());
            getScoreRenderer().loopOccuredConductor(mConductor);
        } else if (!mDragging) {
            mConductor.advanceTime(seconds);
            getScoreRenderer().refreshCursorAnimated(false, false);
            clickOnNewBeat();
        }
        mScoreNavigationBar.updateCursorFrame();
        // Reschedules itself until pauseAudio removes it or mMediaPlaying turns false.
        mHandler.postDelayed(mClockRunnable, CLOCK_INTERVAL_MS);
    }

    /** A metronome click on each beat that the conductor reaches. */
    private void clickOnNewBeat() {
        int barIndex = mConductor.getCurrentBarIndex();
        if (barIndex < 0) {
            return;
        }
        MasterBar bar = mScore.getMasterBarByIndex(barIndex);
        // Ticks per beat are the bar length divided by the numerator: a 1920-tick bar in 4/4 gives
        // 480 ticks a beat, so tick 1000 is beat 2, counted from 0.
        int beat = mConductor.getCurrentInBarPositionSoundingTick() / (bar.lengthInTicks() / bar.getSigNumerator());
        // Comparing with the last click gives one click per beat even though the clock runs every
        // 30 ms; a new bar clicks even when its beat number matches the last one.
        if (barIndex != mClickBar || beat != mClickBeat) {
            mClickBar = barIndex;
            mClickBeat = beat;
            click();
        }
    }

    /** A click at the metronome volume, silent while the metronome is off. */
    private void click() {
        if (!mConductor.isHasMetronome()) {
            return;
        }
        if (mMetronome == null) {
            // Created once with the volume at that moment, for example 0.5 × MAX_VOLUME (100) =
            // 50; later volume changes do not rebuild it.
            mMetronome = new ToneGenerator(AudioManager.STREAM_MUSIC,
                    (int) (mConductor.getMetronomeVolume() * ToneGenerator.MAX_VOLUME));
        }
        mMetronome.startTone(ToneGenerator.TONE_PROP_BEEP, CLICK_MS);
    }

    private int loopBeginTick() {
        Beat beat = mConductor.getLoopBeatBegin();
        // Start tick of the loop's first beat, or 0 (the bar start) when there is none.
        return beat != null ? beat.getSoundingTime() : 0;
    }

    private int loopEndTick() {
        Beat beat = mConductor.getLoopBeatEnd();
        if (beat != null) {
            // End of the loop's last beat, meaning its start plus its duration; without such a
            // beat it is the end of the whole loop-end bar.
            return beat.getSoundingTime() + beat.getSoundingDuration();
        }
        return mScore.getMasterBarByIndex(mConductor.getLoopEnd()).lengthInTicks();
    }

    /**
     * Media time of a bar and tick, the inverse of Conductor.advanceTime: the bars in play order
     * up to the bar's first turn, each at the tempo of its first tick.
     */
    private double timeOfBarTick(int barIndex, int tick) {
        double seconds = 0;
        // Only the bars before the first occurrence of barIndex are summed; a bar that is not in
        // the playlist makes the loop sum every bar.
        for (int i : mConductor.getPlaylist()) {
            if (i == barIndex) {
                break;
            }
            // Seconds per bar at 480 ticks per quarter note: a 1920-tick bar at 120 BPM lasts
            // 1920×60/(120×480) = 2 s. So with three such bars before it, tick 480 of the fourth
            // bar is at 6.5 s. The tempo ratio is left out because player positions are on the
            // media's own timeline, which playback speed does not rescale.
            seconds += mScore.getMasterBarByIndex(i).lengthInTicks() * 60.0
                    / (mScore.evaluateTempoInBarTickPosition(i, 0) * 480.0);
        }
        return seconds + tick * 60.0 / (mScore.evaluateTempoInBarTickPosition(barIndex, 0) * 480.0);
    }

    private void refreshPlayPosition() {
        getScoreRenderer().refreshCursorAnimated(false, false);
        mScoreNavigationBar.updateCursorFrame();
    }

    private void setTempoRatio(float ratio) {
        mTempoRatio = ratio;
        mConductor.setTempoRatio(ratio);
        // ExoPlayer speed follows the same ratio, which keeps the media and the conductor in step.
        for (SimpleExoPlayer player : mMediaPlayers) {
            player.setPlaybackParameters(new PlaybackParameters(ratio));
        }
        // Locale.US keeps a dot as the decimal separator, so 0.8 shows as "x 0.8".
        mTempoLabelView.setTempoValue(String.format(Locale.US, "x %.1f", ratio));
    }

    public void countdownNotification(final int beatIndex, int maxIndex) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so callers
        // on any thread can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCountdownView.setBeatIndex(beatIndex);
                mCountdownView.setVisibility(View.VISIBLE);
                mCountdownView.invalidate();
            }
        });
    }

    public void stopAndRewindConductor_onMainThread(final Conductor conductor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pauses the media and timers first, then rewinds the conductor and redraws the
                // cursor there.
                pauseAudio();
                conductor.pauseAndRewind();
                refreshPlayPosition();
            }
        });
    }

    public void synchronizePlayerAt(int barIndex, int soundingTick) {
        // Rounded up to whole milliseconds, so 6.5004 s becomes 6501 ms; the time is computed on
        // the calling thread and the seeks run on the UI thread.
        final long positionMs = (long) Math.ceil(timeOfBarTick(barIndex, soundingTick) * 1000.0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SimpleExoPlayer player : mMediaPlayers) {
                    player.seekTo(positionMs);
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // Views

    public void fillTitleView() {
        if (mNavigationBar == null) {
            return;
        }
        TextView titleView = mNavigationBar.getTitleTextView();
        TextView trackView = mNavigationBar.getTrackTextView();
        if (titleView != null && mLesson != null) {
            titleView.setText(mLesson.title);
        }
        if (trackView != null && mPart != null) {
            // The part title is preferred, and the part name is used when there is no title.
            trackView.setText(mPart.title != null ? mPart.title : mPart.name);
        }
    }

    public boolean isSelectionDisplayed() {
        return mSelectionDisplayed;
    }

    public PlayerSelectionManagement getSelector() {
        return mSelector;
    }

    public Conductor getConductor() {
        return mConductor;
    }

    public void refreshFretBoardWithBeatInBarIndexAndTick(int barIndex, int tick) {
        Track track = mScore != null ? mScore.getTrackByIndex(TRACK_INDEX) : null;
        // Ignored when the bar is negative, which means there is no play position yet.
        if (mFretboard != null && track != null && barIndex >= 0) {
            mFretboard.showBeatsOfTrack(track, barIndex, tick, false);
        }
    }

    public ScoreScrollView getPhoneProxy() {
        return mScrollView;
    }

    public LoopInfoView getLoopInfo() {
        return mLoopInfoView;
    }

    public void updateDragViewFrames() {
        mSelector.updateLeftDragView(true, true);
        mSelector.updateRightDragView(true, true);
    }

    public void buildLoopInfoView(boolean animated) {
        if (mLoopInfoView == null) {
            return;
        }
        // The loop range shown is the selector's begin and end bars; outside loop mode the view is
        // hidden.
        if (mSelectionDisplayed) {
            mLoopInfoView.setLoopBarIndexBegin(mSelector.getBarIndexAtBegin());
            mLoopInfoView.setLoopBarIndexEnd(mSelector.getBarIndexAtEnding());
            mLoopInfoView.setVisibility(View.VISIBLE);
            mLoopInfoView.invalidate();
        } else {
            mLoopInfoView.setVisibility(View.GONE);
        }
    }

    public void buildClearLoopView(boolean animated) {
        if (mClearLoopView != null) {
            mClearLoopView.setVisibility(mSelectionDisplayed ? View.VISIBLE : View.GONE);
        }
    }

    public void forceShowControl() {
        showControlsAnimated(true, false);
    }

    public boolean actionBarVisiblityChanged() {
        return mActionBarVisibilityChanged;
    }

    public void setActionBarVisibilityChanged(boolean changed) {
        mActionBarVisibilityChanged = changed;
    }

    /**
     * Loop mode on: the bar under the cursor becomes the loop, with drag handles to widen it. Off:
     * the loop is cleared.
     */
    private void setLoopEnabled(boolean enabled) {
        // When enabled, the bar under the cursor (or bar 0 when there is none) becomes both ends
        // of the selection and the conductor moves to the loop's first beat. When that bar has no
        // renderer, the button is reset and nothing else changes. When disabled, the selection and
        // the conductor's loop are both cleared.
        ScoreRenderer scoreRenderer = getScoreRenderer();
        if (enabled) {
            int barIndex = Math.max(mConductor.getCurrentBarIndex(), 0);
            BarRenderer barRenderer = scoreRenderer.getBarRendererOnMainLayer(barIndex);
            if (barRenderer == null) {
                mLoopButton.setSelected(false);
                return;
            }
            mSelectionDisplayed = true;
            mSelector.setBarIndexAtBegin(barIndex);
            mSelector.setBarIndexAtEnding(barIndex);
            mSelector.getClosestBeatAmongVoices(null, barRenderer.getBar(), true, false, true);
            mSelector.refreshBarRenderersForMultipleSelection();
            mSelector.prepareDragViews(barRenderer);
            mConductor.seekToBarTick(barIndex, loopBeginTick());
        } else {
            mSelectionDisplayed = false;
            mSelector.cancelMultipleSelection();
            mConductor.clearLoop();
        }
        getPhoneProxy().setInSelectionMode(enabled);
        mLoopButton.setSelected(enabled);
        buildLoopInfoView(true);
        buildClearLoopView(true);
        scoreRenderer.invalidateBarRenderers();
        refreshPlayPosition();
    }

    private void showChordDiagrams() {
        Track track = mScore.getTrackByIndex(TRACK_INDEX);
        boolean hasDiagrams = false;
        // The dialog is shown only if at least one chord of the track uses a diagram.
        for (Chord chord : track.getChordCollection()) {
            hasDiagrams |= chord.isUseDragram();
        }
        // The tag lookup keeps repeated long taps from stacking dialogs.
        if (!hasDiagrams || getSupportFragmentManager().findFragmentByTag("chords") != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable("track", track);
        args.putFloat("interspace", 12f);
        ChordDiagramsFragment fragment = new ChordDiagramsFragment();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "chords");
    }

    // ------------------------------------------------------------------------
    // OnScoreViewTapListener

    @Override
    public void onHandleTapTouchAtPoint(Object... args) {
        restartIdleTimer();
    }

    @Override
    public void onHandleLongTapTouchAtPoint(PointF point, int barIndex) {
        showChordDiagrams();
    }

    @Override
    public void onHandleDoubleTapTouchAtPoint(PointF point, int barIndex) {
        // The cursor moves only outside loop mode and only on a bar.
        if (barIndex >= 0 && !mSelectionDisplayed) {
            getScoreRenderer().putCursorAtPoint(point);
            mScoreNavigationBar.updateCursorFrame();
        }
    }

    @Override
    public void onHandleSingleTapTouchConfirmed(PointF point) {
    }

    @Override
    public void onScrollViewDidBeginDragging() {
        mDragging = true;
        stopIdleTimer();
    }

    @Override
    public void onScrollHasChanged(int barIndex, int soundingTick) {
        // Scroll changes matter only during a user drag, when the fretboard follows the cursor.
        if (mDragging) {
            getScoreRenderer().restartScrollHandler();
            refreshFretBoardWithBeatInBarIndexAndTick(barIndex, soundingTick);
        }
    }

    @Override
    public void onScrollViewDidEndDragging() {
        // Guards against an end without a matching begin, which matters because the navigation bar
        // also calls this.
        if (!mDragging) {
            return;
        }
        mDragging = false;
        ScoreRenderer scoreRenderer = getScoreRenderer();
        int barIndex = scoreRenderer.barIndexOfCursorPosition();
        if (barIndex >= 0) {
            // Snaps the conductor to the tick nearest the cursor in that bar. The media players
            // are not seeked here; while playing, the next clock tick passes the master player's
            // position to advanceTime again.
            mConductor.seekToBarTick(barIndex, scoreRenderer.nearestSoundingTickOfCursorInBar(barIndex));
        }
        getScoreRenderer().refreshCursorAnimated(true, false);
        mScoreNavigationBar.updateCursorFrame();
        restartIdleTimer();
    }

    @Override
    public void onScoreNavigationBarDidEndDragging() {
        // A tap or a drag on the navigation bar ends as a drag on the score does.
        onScrollViewDidEndDragging();
        restartIdleTimer();
    }

    @Override
    public boolean onOnFlingHappened(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onTouchEvent(int action) {
        restartIdleTimer();
    }

    // ------------------------------------------------------------------------
    // OnFinishBuildScoreViewListener

    @Override
    public void onFinishBuildScoreView() {
        Track track = mScore.getTrackByIndex(TRACK_INDEX);
        mScoreNavigationBar.setAssociatedScrollView(getPhoneProxy());
        mScoreNavigationBar.setAssociatedScore(mScore);
        mScoreNavigationBar.setAssociatedConductor(mConductor);
        mScoreNavigationBar.buildCache();
        mSelector.setTrack(track);
        mFretboard.setLastShownTrack(track);
        mFretboard.refresh();
        if (track != null && (track.isStringed() || track.isPitched())) {
            showFretboard();
        } else {
            hideFretboard();
        }
        fillTitleView();
        getScoreRenderer().showCursor();
        refreshFretBoardWithBeatInBarIndexAndTick(mConductor.getCurrentBarIndex(),
                mConductor.getCurrentInBarPositionSoundingTick());
    }

    // ------------------------------------------------------------------------
    // DragView.onTouchDragViewListener

    @Override
    public void onTouchDownDragView() {
        // Clears a static cancel flag that PlayerSelectionManagement keeps, before a new drag of a
        // loop handle.
        PlayerSelectionManagement.forceCancelEvent = false;
        stopIdleTimer();
        mSelector.startAutoScrollHandler();
    }

    @Override
    public void onTouchUpDragView() {
        mSelector.stopAutoScrollHandler();
        mSelector.updateLeftDragView(true, false);
        mSelector.updateRightDragView(true, false);
        buildLoopInfoView(false);
        // The play position stays inside the loop.
        if (mConductor.hasCustomLoop() && !isPlaying()
                && (mConductor.getCurrentBarIndex() < mConductor.getLoopBegin()
                || mConductor.getCurrentBarIndex() > mConductor.getLoopEnd())) {
            mConductor.seekToBarTick(mConductor.getLoopBegin(), loopBeginTick());
            refreshPlayPosition();
        }
        mScoreNavigationBar.updateCursorFrame();
        restartIdleTimer();
    }

    @Override
    public void onMoveDragViewFromRight(PointF current, PointF previous) {
        if (mSelector.onMoveDragViewFromRight(current, previous, getScoreRenderer())) {
            buildLoopInfoView(false);
        }
    }

    @Override
    public void onMoveDragViewFromLeft(PointF current, PointF previous) {
        if (mSelector.onMoveDragViewFromLeft(current, previous, getScoreRenderer())) {
            buildLoopInfoView(false);
        }
    }

    @Override
    public void onCancelDragging(PointF point) {
        onTouchUpDragView();
    }

    // ------------------------------------------------------------------------
    // SelectButton.OnSelectButtonListener

    @Override
    public void selectButtonHasPressed(String key, boolean selected) {
        restartIdleTimer();
        if (SelectButton.SELECT_KEY_PLAY.equals(key)) {
            if (selected) {
                play();
            } else {
                pauseAudio();
            }
        } else if (SelectButton.SELECT_KEY_REWIND.equals(key)) {
            rewind();
        } else if (SelectButton.SELECT_KEY_TEMPO.equals(key)) {
            mTempoView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void persistentButtonHasPressed(String key, boolean selected) {
        restartIdleTimer();
        if (SelectButton.SELECT_KEY_LOOP.equals(key)) {
            setLoopEnabled(selected);
        } else if (SelectButton.SELECT_KEY_METRONOME.equals(key)) {
            // The preference stores the opposite of the button: selected means not muted.
            Preferences.setMetronomeMuted(this, !selected);
            mConductor.setHasMetronome(selected);
        } else if (SelectButton.SELECT_KEY_COUNTDOWN.equals(key)) {
            Preferences.setPrecountEnabled(this, selected);
            mConductor.setShouldCountdown(selected);
        }
    }

    // ------------------------------------------------------------------------
    // ControlsManagement

    @Override
    public void showControls() {
        mToolBar.showToolbar(false);
        mNavigationBar.setVisibility(View.VISIBLE);
        mScoreNavigationBar.setVisibility(View.VISIBLE);
        mControlsVisible = true;
    }

    @Override
    public void hideControls() {
        // The hidden bars stay INVISIBLE rather than GONE, and the tempo slider is closed as well.
        mToolBar.hideToolbar(false);
        mNavigationBar.setVisibility(View.INVISIBLE);
        mScoreNavigationBar.setVisibility(View.INVISIBLE);
        mTempoView.setVisibility(View.GONE);
        mControlsVisible = false;
    }

    @Override
    public void toggleControls() {
        if (mControlsVisible) {
            hideControlsAnimated(false);
        } else {
            showControlsAnimated(true, true);
        }
    }

    @Override
    public void showControlsAnimated(boolean shouldResetIdleTimer, boolean forceShow) {
        // Does nothing when the controls are already visible, unless forceShow is set; either way
        // auto-show is cleared, so a later pause will not show them again.
        if (!mControlsVisible || forceShow) {
            mToolBar.showToolbar(true);
            mNavigationBar.setVisibility(View.VISIBLE);
            mScoreNavigationBar.setVisibility(View.VISIBLE);
            mControlsVisible = true;
        }
        mAutoShowControls = false;
        if (shouldResetIdleTimer) {
            restartIdleTimer();
        }
    }

    @Override
    public void showFretboard() {
        mFretboard.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFretboard() {
        mFretboard.setVisibility(View.GONE);
    }

    @Override
    public void hideControlsAnimated(boolean shouldAutoShow) {
        stopIdleTimer();
        mToolBar.hideToolbar(true);
        mNavigationBar.setVisibility(View.INVISIBLE);
        mScoreNavigationBar.setVisibility(View.INVISIBLE);
        mTempoView.setVisibility(View.GONE);
        mControlsVisible = false;
        // Controls hidden by the idle timer come back when the playback stops.
        mAutoShowControls = shouldAutoShow;
    }

    @Override
    public void restartIdleTimer() {
        // Removing before posting keeps a single pending idle runnable, so each interaction
        // restarts the full 4 seconds.
        mHandler.removeCallbacks(mIdleRunnable);
        mHandler.postDelayed(mIdleRunnable, IDLE_DELAY_MS);
    }

    @Override
    public void stopIdleTimer() {
        mHandler.removeCallbacks(mIdleRunnable);
    }
}
