/*
 * Tracks a playback cursor over a score. The cursor is a position in a playlist of bar indices in
 * play order plus a tick inside the current bar. Each cursor change records a snapshot stamped
 * with the sample time, so readers can ask for the position actually being heard rather than the
 * one just computed. Snapshots older than the playback position reported through
 * setRealPlaybackPosition are dropped, and countdown or stop markers among them are passed to the
 * player activity. Loop, countdown, metronome and tempo-ratio settings live here, and soundbank
 * definitions plus the playing instance are held statically. setScore must run before the
 * position, seek and loop methods, which read the score and playlist.
 */
package com.prilevio.guitarpro.rse;

import android.content.res.Resources;
import android.util.Log;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.RSEConstants;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Soundbank;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Conductor {
	
	/**
	 * Shared by all instances: play stores this instance here, and pause on any instance clears
	 * it.
	 */
	private static Conductor currentlyPlayingConductor;

	/**
	 * Sample counter used to stamp snapshots; reset to 0 by resetDelayedInformations and set by
	 * advanceTime from seconds at 44100 samples per second.
	 */
	private long currentTimeInTotalSamples = 0;
	private Score score = null;
	private boolean skipCallback = false;

	public long getCurrentSampleTime(){
		return currentTimeInTotalSamples;
	}
	
	/**
	 * Snapshot of the cursor at one sample timestamp; beatIndex and maxIndex are only filled for
	 * countdown markers.
	 */
	public class DelayedCursorPos {
		public long timestamp;
		public int barIndex = 0,
				beatIndex = 0,
				soundingTick = 0;
		int maxIndex;
		public boolean countingDown = false;
		int playlistPosition = 0;
		boolean stopEvent = false;
		boolean countdownEvent = false;		
	};
	
	/**
	 * FIFO of snapshots, oldest first; its head is the position currently heard, and all access is
	 * guarded by its own monitor.
	 */
	private final List<DelayedCursorPos> delayedCursorPos = new ArrayList<DelayedCursorPos>();

	private void resetDelayedInformations(){
		synchronized(delayedCursorPos){
			delayedCursorPos.clear();
			currentTimeInTotalSamples = 0;
			// Equal to Integer.MIN_VALUE held as a long, so no snapshot with a non-negative
			// timestamp counts as played until a real playback position is reported.
			currentPlaybackPosition = -2147483648L; //Integer.MIN_VALUE;
		}
	}

	/**
	 * Sample position of the audio actually audible, supplied from outside through
	 * setRealPlaybackPosition.
	 */
	private long currentPlaybackPosition;

	public void setRealPlaybackPosition(long current){
		currentPlaybackPosition = current;
	}

	private long getDelayedTimeInSample(){
		return currentPlaybackPosition;
	}

	public void setCurrentlyPlayingConductor(Conductor currentlyPlaying){
		currentlyPlayingConductor = currentlyPlaying;
	}

	private DelayedCursorPos newDelayedCursorPos(){
		DelayedCursorPos dcp = new DelayedCursorPos();

		dcp.timestamp      = getCurrentSampleTime();
		dcp.playlistPosition = currentPlaylistPosition;
		// A position outside the playlist, including any position on an empty playlist, is stored
		// as bar -1.
		dcp.barIndex = (currentPlaylistPosition >= 0 && currentPlaylistPosition < playlist.size()) ? playlist.get(currentPlaylistPosition) : -1;
		dcp.soundingTick  = currentInBarPositionSoundingTick;
		dcp.countingDown  = countingDown;

		dcp.countdownEvent = false;
		dcp.stopEvent = false;
		
		return dcp;
	}

	private void updateDelayedCursorPos(){
		// With one entry or none the queue is left alone, so a lone latest snapshot keeps
		// answering getDelayedCursorPos. Once there are more, the loop below may empty the queue
		// completely.
		if (delayedCursorPos.size() <= 1) // there probably will always be the latest cursor position in  delayedCursorPos, so <= 1
			return; 
		
		long currentTime = getDelayedTimeInSample();
		synchronized(delayedCursorPos){
			// Strict comparison: a snapshot stamped exactly at the playback position stays as
			// head. Markers fire in the order they were queued.
			while (delayedCursorPos.size() > 0 && delayedCursorPos.get(0).timestamp < currentTime){
				DelayedCursorPos dcp = delayedCursorPos.get(0);   
				delayedCursorPos.remove(0);  

				// Markers dequeued while no player is set are discarded without any notification.
				if (player != null) {
					if (dcp.countdownEvent)
						player.countdownNotification(dcp.beatIndex, dcp.maxIndex);
					if (dcp.stopEvent)
						player.stopAndRewindConductor_onMainThread(this);
				}
			}
		}
	}
	
	/**
	 * The marker takes the current sample time, so the player hears about it only once playback
	 * passes that point.
	 */
	private void pushCountdownEvent(int beatIndex, int maxIndex){
		DelayedCursorPos dcp = newDelayedCursorPos();

		dcp.countdownEvent = true;
		dcp.beatIndex = beatIndex;
		dcp.maxIndex = maxIndex;
		
		synchronized(delayedCursorPos){
			delayedCursorPos.add(dcp);
		}
	}
	
	private void pushStopEvent(){
		DelayedCursorPos dcp = newDelayedCursorPos();
		
		dcp.stopEvent = true;
		
		synchronized(delayedCursorPos){
			delayedCursorPos.add(dcp);
		}
	}
	
	/**
	 * The lock is re-entrant, so the nested synchronized block in updateDelayedCursorPos runs
	 * under the same hold.
	 */
	private void updateDelayedCursorPosAndAddCurrent(){
		synchronized(delayedCursorPos){
			updateDelayedCursorPos();

			// A new entry is added when the sample time has moved since the last one.
			// Repeated calls inside one render step replace the latest plain entry instead, so the
			// queue does not fill with duplicates but still follows a seek.
			DelayedCursorPos newEntry = newDelayedCursorPos();
			int last = delayedCursorPos.size() - 1;
			// Countdown and stop markers are never overwritten; a plain snapshot with the same
			// timestamp is appended after them instead.
			if (last >= 0 && delayedCursorPos.get(last).timestamp == newEntry.timestamp
					&& !delayedCursorPos.get(last).countdownEvent && !delayedCursorPos.get(last).stopEvent){
				delayedCursorPos.set(last, newEntry);
			} else {
				// first call or something changed since the latest call
				delayedCursorPos.add(newEntry);
			}
		}
	}

	/**
	 * Invoked after each cursor change made through updateDelayedCursorPosAndCallCallback, and
	 * once more directly inside play.
	 */
	public interface TickAdvanceCallback {

		void tickAdvanced();

	}

	/**
	 * Null until one of the load methods runs; every soundbank lookup then returns null or a count
	 * of 0.
	 */
	private static List<Soundbank> soundbanks;
	private PlayerActivity player;

	private List<Integer> playlist = null;
	private TickAdvanceCallback tickAdvanceCallback = null;
	private float remainingError = 0;

	private int currentPlaylistPosition = 0;
	private int currentInBarPositionSoundingTick = 0;
	private float currentTempo = 0;
	private float tempoRatio = 1;
	/**
	 * -1 means unset, and hasCustomLoop needs both bounds set. The setters keep loopBegin no
	 * greater than loopEnd.
	 */
	private int loopBegin = -1;
	private int loopEnd = -1;
	private Beat loopBeatBegin = null, loopBeatEnd = null;
	private boolean shouldCountdown = false;
	private boolean interLoopCountdown = false;
	private boolean countingDown = false;
	/**
	 * Tick where playback resumes after a countdown; written by seekToBarTick and by play when a
	 * loop is set.
	 */
	private int positionAfterCountdown = 0;
	private boolean loopThroughScore = false;
	private boolean hasMetronome = false;
	private boolean accentuateFirstBeat = false;
	private int metronomeBank = 0;
	private float metronomeVolume = 0;

	/**
	 * The beat translation limit is fixed at 480 ticks, the per-beat tick count also used by the
	 * triplet code.
	 */
	public Conductor(int tickTranslationLimit) {
		maxBeatTickTranslation = 480;
	}

	public void shutUp() {

	}

	public int getCurrentInBarPositionSoundingTick(){
		return currentInBarPositionSoundingTick;
	}

	/**
	 * Returns -1 on an empty playlist or a position past its end. The playlist is null until
	 * setScore, so this must not run earlier.
	 */
	public int getCurrentBarIndex(){
		if (playlist.size() == 0 || currentPlaylistPosition >= playlist.size())
			return -1;

		return playlist.get(currentPlaylistPosition);
	}

	/** \brief Getting current playback position, delayed until frame is finally played
	 */
	public DelayedCursorPos getDelayedCursorPos(){
		// The head is the oldest snapshot not yet passed by playback. With an empty queue a fresh
		// live snapshot is returned without being queued.
		synchronized(delayedCursorPos){
			updateDelayedCursorPos();

			if (delayedCursorPos.size() != 0)
				return delayedCursorPos.get(0);

			return newDelayedCursorPos();
		}
	}

	public int getDelayedInBarPositionSoundingTick(){
		DelayedCursorPos dcp = getDelayedCursorPos();

		return dcp.soundingTick;
	}

	public int getDelayedBarIndex(){
		if (playlist.size() == 0)
			return -1;

		DelayedCursorPos dcp = getDelayedCursorPos();
		
		// The stored position is checked against the current playlist, so an out-of-range position
		// gives -1.
		if (dcp.playlistPosition < 0 || dcp.playlistPosition >= playlist.size())
			return -1;
		
		return playlist.get(dcp.playlistPosition);
	}

	public int nextBarInPlaylist(){
		// At the last position there is no next bar. For example, with a playlist of size 3 at
		// position 2 this returns -1.
		if (currentPlaylistPosition >= playlist.size() - 1){
			return -1;
		}
		return playlist.get((currentPlaylistPosition + 1));
	}

	public int nextDelayedBarInPlaylist(){
		DelayedCursorPos dcp = getDelayedCursorPos();

		// Same rule as nextBarInPlaylist, but measured from the heard position instead of the
		// computed one.
		if (dcp.playlistPosition >= playlist.size() - 1){
			return -1;
		}
		return playlist.get((dcp.playlistPosition + 1));
	}

	public float getCurrentTempo() {
		return currentTempo;
	}

	public void setPlayer(PlayerActivity target) {
		player = target;
	}

	public void setTickAdvanceCallback(TickAdvanceCallback target) {
		tickAdvanceCallback = target;
	}

	public Score getScore() {
		return score;
	}

	public void setScore(Score target) {
		// Pausing first clears any countdown and the playing reference before the cursor is reset.
		pause();
		score = target;
		computePlaylist();
		remainingError = 0;
		currentTempo = 120;
		currentPlaylistPosition = 0;
		// The cursor starts at playlist position 0, at the score's first tick offset, with tempo
		// 120. The snapshot and callback below already see this new position.
		currentInBarPositionSoundingTick = score.firstTickOffsetOfScore();

		updateDelayedCursorPosAndCallCallback();

		// Only the bar bounds are cleared; loopBeatBegin and loopBeatEnd keep their previous
		// beats.
		loopBegin = -1;
		loopEnd = -1;
	}

	/** The bars in play order, repeats and jumps unrolled. */
	public List<Integer> getPlaylist() {
		return playlist;
	}

	public void computePlaylist(){
		playlist = PlaylistBuilder.buildPlaylistForScore(score);
	}

	/**
	 * Standard path after any cursor change: record or replace the snapshot, then notify the
	 * listener.
	 */
	private void updateDelayedCursorPosAndCallCallback(){
		updateDelayedCursorPosAndAddCurrent();

		if (tickAdvanceCallback != null)
			tickAdvanceCallback.tickAdvanced();
	}

	public float getTempoRatio() {
		return tempoRatio;
	}

	public void setTempoRatio(float tempoRatio) {
		this.tempoRatio = tempoRatio;
	}

	public void setLoopThroughScore(boolean loopThroughScore) {
		this.loopThroughScore = loopThroughScore;
	}

	public boolean hasLoopThroughScore() {
		return loopThroughScore;
	}

	public int getLoopBegin() {
		return loopBegin;
	}

	public void setLoopBegin(int loopBegin) {
		// Out-of-range bars are ignored. loopEnd is pulled up when unset or smaller; for example,
		// with loopEnd 2, setLoopBegin(5) makes both bounds 5.
		if (loopBegin < 0 || loopBegin >= score.barCount()){
			return;
		}
		this.loopBegin = loopBegin;
		if (loopEnd == -1 || loopEnd < loopBegin) {
			this.loopEnd = loopBegin;
		}
	}

	public int getLoopEnd() {
		return loopEnd;
	}

	public void setLoopEnd(int loopEnd) {
		// Mirror of setLoopBegin: with loopBegin 5, setLoopEnd(3) makes both bounds 3.
		if (loopEnd < 0 || loopEnd >= score.barCount()){
			return;
		}
		this.loopEnd = loopEnd;
		if (loopBegin == -1 || loopEnd <  loopBegin) {
			this.loopBegin = loopEnd;
		}
	}
	
	public Beat getLoopBeatBegin(){
		return loopBeatBegin;
	}
	
	public Beat getLoopBeatEnd(){
		return loopBeatEnd;
	}
	
	/**
	 * Beat bounds are independent of the bar bounds; play reads loopBeatBegin's sounding time as
	 * the start tick inside loopBegin.
	 */
	public void setLoopBeatBegin(Beat beat){
		loopBeatBegin = beat;
	}
	
	public void setLoopBeatEnd(Beat beat){
		loopBeatEnd = beat;
	}

	public boolean isShouldCountdown() {
		return shouldCountdown;
	}

	public void setShouldCountdown(boolean shouldCountdown) {
		this.shouldCountdown = shouldCountdown;
	}

	public boolean isInterLoopCountdown() {
		return interLoopCountdown;
	}

	public void setInterLoopCountdown(boolean interLoopCountdown) {
		this.interLoopCountdown = interLoopCountdown;
	}

	public boolean isHasMetronome() {
		return hasMetronome;
	}

	public void setHasMetronome(boolean hasMetronome) {
		this.hasMetronome = hasMetronome;
	}

	public float getMetronomeVolume() {
		return metronomeVolume;
	}

	public boolean isCountingDown() {
		return countingDown;
	}

	public boolean isDelayedCountingDown() {
		DelayedCursorPos dcp = getDelayedCursorPos();

		return dcp.countingDown;
	}

	public static Conductor currentlyPlayingConductor(){
		return currentlyPlayingConductor;
	}

	public static void pauseCurrentlyPlayingConductor(){
		if (currentlyPlayingConductor == null)
			return;

		currentlyPlayingConductor.pause();
	}

	public void setMetronomeVolume(float metronomeVolume) {
		this.metronomeVolume = metronomeVolume;
	}
	
	public static void loadSoundbanksDefinitions(){
		// Without a PlayerActivity instance nothing is read, and soundbanks keeps its previous
		// value.
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		Resources r = null;
		if (playerActivity != null)
			r = playerActivity.getResources();
		if (r != null) {
			InputStream istr = r.openRawResource(R.raw.soundbank_desc);
			soundbanks = Soundbank.readBanksFromXML(istr);
		}
	}
	
	public static void loadSoundbanksDefinitionsFromPath(InputStream istr){
		soundbanks = Soundbank.readBanksFromXML(istr);
	}

	public static int soundBankCount(){
		return (soundbanks == null) ? 0 : soundbanks.size();
	}
	
	public static Soundbank soundBankById(int id) {
		// Invalid ids and unloaded definitions are logged and give null.
		if (soundbanks == null || id < 0 || id >= soundbanks.size()) {
			Log.e("Conductor", "bad soundbank id " + id);
			return null;
		} else {
			return soundbanks.get(id);
		}
	}

	public static Soundbank soundBankByName(String soundbank_name) {
		if (soundbanks == null) return null;
		// Matching ignores case, and the first soundbank in list order wins.
		for (Soundbank sb: soundbanks) {
			if (sb.getName().equalsIgnoreCase(soundbank_name)) {
				return sb;
			}
		}
		Log.e("Conductor", "bad soundbank name " + soundbank_name);
		return null;
	}
	
	public static Soundbank soundBankByMIDIValue(int midi_value) {
		if (soundbanks == null) return null;

		// A fixed 128-entry table maps each MIDI program to the program number used for the
		// soundbank search.
		final int[] midi_instruments = {0,0,0,0,4,4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,16,16,16,16,21, 22, 23, 24, 25, 26, 27,27,29,30,30,32,33, 34, 35, 36,36,38,38,40,41,42,43, 44, 45, 46, 47, 48,48,48,48,52,52,52,55, 56, 57, 58, 59, 60, 61, 62,62,64,65, 66, 67,68,69,70,71,72,73,74,75,75,75,78, 79, 80, 80, 80, 80, 80, 80, 80, 80, 88, 88, 88, 88, 88, 88, 88, 88, 0,0,0,0,0,0,0,0,104, 105, 107, 107, 108, 109, 110,111, 112, 113, 114, 115, 116, 117, 118, 119, 25, 0,0,0,0,0,0, 0};
		int midi_instr = 0;
		// Values outside 0..127 give null without consulting the table.
		if (0 <= midi_value  && midi_value <= 127) {
			midi_instr = midi_instruments[midi_value];
		} else {
			return null;
		}

		// Drumkits are skipped, and the first melodic soundbank whose MIDI instrument equals the
		// mapped value is returned.
		for (Soundbank sb: soundbanks) {
			if (!sb.isDrumkit() && sb.getMidiInstr() == midi_instr) {
				return sb;
			}
		}
		return null;
	}

	public void seekToBar(int index) {
		// The minimum starts at 0 and can only go lower, so the seek lands on tick 0 unless a
		// first beat sounds before the bar start. For example, a first beat at -120 seeks to tick
		// -120.
		int earliestTickInTick = 0;

		for (Track track: score.getTracks()) {
			for (int istaff = 0; istaff < track.getStaffCount(); ++istaff) {
				Bar bar = track.getBarAtIndexAndStaffIndex(index, istaff);

				// Only the first four voices of each staff are scanned; null and empty voices are
				// skipped.
				for (int ivoice = 0; ivoice < 4; ++ivoice) {
					Voice voice = bar.getVoiceAtIndex(ivoice);

					if (voice == null)
						continue;

					if (voice.beatCount() == 0)
						continue;

					Beat earliestBeat = voice.firstBeat();

					if (earliestBeat.getSoundingTime() < earliestTickInTick) {
						earliestTickInTick = earliestBeat.getSoundingTime();
					}
				}
			}
		}

		seekToBarTick(index, earliestTickInTick);
	}

	public void seekToBarTick(final int index, int tick) {
		Log.d("SEEK", String.format("seek at %d tick %d", index, tick));
		shutUp();
		// Maps the bar to the first playlist position of that bar, or of the next bar that is in
		// the playlist.
		currentPlaylistPosition = findBestPlaylistPositionForBar(index);

		final MasterBar mbar = score.getMasterBarByIndex(playlist.get(currentPlaylistPosition));
		// Only the upper end is clamped. For example, a tick of 2400 in a 1920-tick bar becomes
		// 1920, while negative ticks pass through.
		if (tick > mbar.lengthInTicks()) {
			tick = mbar.lengthInTicks();
		}
		currentInBarPositionSoundingTick = tick;

		updateDelayedCursorPosAndCallCallback();
		positionAfterCountdown = tick;
		if (player != null) {

			// The player is resynchronised only after the snapshot and callback, so it sees the
			// new position.
			player.synchronizePlayerAt(playlist.get(currentPlaylistPosition),
					currentInBarPositionSoundingTick);
		}
	}

	public void play() {
		// Clears pending snapshots and markers and restarts the sample clock at 0.
		resetDelayedInformations();
		// With a loop, playback restarts at loopBegin's playlist position, at loopBeatBegin's tick
		// or tick 0.
		if (hasCustomLoop()) {
			// reset position to beginning of loop
			currentPlaylistPosition = findBestPlaylistPositionForBar(loopBegin);
			currentInBarPositionSoundingTick = (loopBeatBegin != null ? loopBeatBegin
					.getSoundingTime() : 0);

			updateDelayedCursorPosAndCallCallback();
			if (tickAdvanceCallback != null) {
				tickAdvanceCallback.tickAdvanced();
			}

			positionAfterCountdown = loopBeatBegin != null ? loopBeatBegin.getSoundingTime() : 0;
		}
		// A countdown restarts the bar at tick 0 with countingDown set; positionAfterCountdown
		// holds the tick to resume at. Countdown is skipped while playWhileEditing is set.
		if (shouldCountdown && !playWhileEditing) {
			countingDown = true;
			currentInBarPositionSoundingTick = 0;

			updateDelayedCursorPosAndCallCallback();

			if (tickAdvanceCallback != null) {
				tickAdvanceCallback.tickAdvanced();
			}
		}
			
		skipCallback = false;
		currentlyPlayingConductor = this;
	}

	/**
	 * Only countdown and playing state are cleared; the cursor position stays where it was.
	 */
	public void pause() {
		countingDown = false;
		skipCallback = false;
		currentlyPlayingConductor = null;
	}

	public void pauseAndRewind(){
		pause();
		seekToBar(0);
	}

	public void clearLoop() {
		loopBegin = -1;
		loopEnd = -1;
		loopBeatBegin = null;
		loopBeatEnd = null;
	}

	public boolean barIsInPlaylist(int target) {
		for (Integer bar : playlist) {
			if (bar.intValue() == target)
				return true;
		}
		return false;
	}

	/**
	 * Converts a straight duration into a swung one for the bar's triplet feel. Only notes
	 * starting on a main subdivision are changed.
	 */
	private static int translateTickOfLengthAccordingToTriplet(int ticks,
			final int currentTickOfBeat,
			final MasterBar.TripletFeel triplet_feel) {
		if (triplet_feel == MasterBar.TripletFeel.NO_TRIPLET_FEEL) {
			return ticks;
		}

		final int TICK_PER_BEAT = 480;
		// Index 0 is never reached with NO_TRIPLET_FEEL, which returns early. The other entries
		// give the swing unit: 480 ticks for eighth-based feels and 240 for sixteenth-based ones.
		final int triplet_feel_main_part_length[] = {0, TICK_PER_BEAT,
				TICK_PER_BEAT / 2, TICK_PER_BEAT, TICK_PER_BEAT / 2,
				TICK_PER_BEAT, TICK_PER_BEAT / 2};
		final float triplet_feel_middle_part_length[] = {0, 1.33f, 1.33f,
				1.5f, 1.5f, 0.66f, 0.66f}; // fraction of
		// main_part_length

		int triplet_feel_idx = 0;
		switch (triplet_feel) {
		case TRIPLET_8TH:
			triplet_feel_idx = 1;
			break;
		case TRIPLET_16TH:
			triplet_feel_idx = 2;
			break;
		case DOTTED_8TH:
			triplet_feel_idx = 3;
			break;
		case DOTTED_16TH:
			triplet_feel_idx = 4;
			break;
		case SCOTTISH_8TH:
			triplet_feel_idx = 5;
			break;
		case SCOTTISH_16TH:
			triplet_feel_idx = 6;
			break;
		default:
			break;
		}

		int main_ticks = triplet_feel_main_part_length[triplet_feel_idx];
		int main_part_ticks = main_ticks / 2;

		// For example, with TRIPLET_8TH the half unit is 240, so a note at tick 120 of the beat
		// keeps its length.
		if ((currentTickOfBeat % main_part_ticks) != 0) {
			// if we are not on a main part, no duration translation occurs.
			return ticks;
		}

		int divisibles = ticks / main_ticks;
		int remaining_ticks = ticks % main_ticks;

		// Whole units pass unchanged, the first half of the remainder is stretched by factor f,
		// and the rest by 2 - f. With TRIPLET_8TH at tick 0, 120 becomes 159, 240 becomes 319, and
		// 480 stays 480.
		return divisibles
				* main_ticks
				+ (int) (remaining_ticks < main_part_ticks ? remaining_ticks * triplet_feel_middle_part_length[triplet_feel_idx]
						: (remaining_ticks - main_part_ticks)
						* (2.0f - triplet_feel_middle_part_length[triplet_feel_idx])
						+ main_part_ticks * triplet_feel_middle_part_length[triplet_feel_idx]);
	}

	private final int maxBeatTickTranslation;

	// this gives the approximate value in seconds
	private float computeSecondsByIntegratingTicksFromTickInBarAndSampleCount(
			int tickCount, final int tickInBar,
			final int barIndex, int sampleCount) {
		float time = 0;
		float tick_remainder = 0;

		while (tickCount > 0) {
			float tempo = score.evaluateTempoInBarTickPosition(barIndex, tickInBar) * tempoRatio;
			float stepMs = sampleCount / (RSEConstants.SAMPLE_RATE / 1000.0f);
			float stepTicks = tempo / 60000.0f * stepMs * 480.0f + tick_remainder;
			int truncated_ticks = (int) stepTicks;

			time += stepMs;
			tickCount -= truncated_ticks;
			tick_remainder = stepTicks - truncated_ticks;
		}

		return time / 1000.0f;
	}

	private int findBestPlaylistPositionForBar(int index) {
		// Walks forward to the next bar that appears in the playlist, then returns its first
		// position. For example, playlist [0,1,1,3] and bar 2 give position 3; no match gives 0.
		while (!barIsInPlaylist(index) && index < score.barCount()) {
			++index;
		}
		if (index < score.barCount()) {
			final int m = playlist.size();
			for (int i = 0; i < m; ++i) {
				if (index == playlist.get(i))
					return i;
			}
		}
		return 0;
	}

	/**
	 * Output fields of adjustNoteTimeForNoteBeginingAtAndEndingAt, which has two results to
	 * return.
	 */
	private int adjustedStart = 0;
	private int adjustedStop = 0;

	/**
	 * A brush shifts both start and stop by a share of the brush length that depends on the
	 * string. For example, with 6 strings and a 60-tick brush, a down brush delays string 5 by 60
	 * and string 0 by 0, and an up brush does the reverse. Non-stringed tracks and non-brush beats
	 * keep their times, and do/while(false) lets those cases break straight to the store.
	 */
	private void adjustNoteTimeForNoteBeginingAtAndEndingAt(final Track track, final Note note, int noteStart, int noteStop){
		do {
			if (!track.isStringed()) break;

			Beat beat = note.getParentBeat();
			if (!beat.isBrush()) break;
			int delta = 0;
			if (beat.isBrushIsUp()) {
				final int strings = track.stringCount();
				delta = (beat.getBrushDurationInTicks() * (strings - 1 - note.getString()))/(strings - 1);
			} else {
				final int strings = track.stringCount();
				delta = (beat.getBrushDurationInTicks() * (note.getString()))/(strings - 1);
			}

			noteStart += delta;
			noteStop  += delta;
		} while (false);

		adjustedStart = noteStart;
		adjustedStop = noteStop;
	}

	/**
	 * Maps a time in seconds to a playlist position and a tick by summing bar lengths in play
	 * order. Each bar uses the tempo at its first tick. A time past the end changes nothing.
	 */
	public void advanceTime(double time){
		double currentStart = 0;

		for (int position = 0; position < playlist.size(); position++){
			int currentMBar = playlist.get(position);
			double timeInTicksPerMinute = score.evaluateTempoInBarTickPosition(currentMBar, 0);
			// Tempo is in beats per minute with 480 ticks per beat. For example, 120 bpm gives 960
			// ticks per second, so a 1920-tick bar lasts 2 s.
			double timeInTicksPerSeconds = timeInTicksPerMinute / 60. * 480.;
			double currentDurationInSeconds = score.getMasterBarByIndex(currentMBar).lengthInTicks() * (60. / (timeInTicksPerMinute * 480.));

			if (currentStart <= time && time < currentStart + currentDurationInSeconds) {
				currentPlaylistPosition = position;
				// With two 2 s bars at 120 bpm, a time of 3.5 s lands at position 1, tick 1.5 ×
				// 960 = 1440.
				currentInBarPositionSoundingTick = (int) ((time-currentStart)*timeInTicksPerSeconds);
				currentTimeInTotalSamples = (long) (time * 44100.0);

				updateDelayedCursorPosAndCallCallback();
				return;
			}
			currentStart += currentDurationInSeconds;
		}
	}

	public boolean hasCustomLoop() {
		return loopBegin >= 0 && loopEnd >= 0;
	}

	private boolean playWhileEditing = false;

	/**
	 * Reads the player activity's audio state rather than this instance's state, and needs a
	 * PlayerActivity instance to exist.
	 */
	public boolean isPlaying(){
		return PlayerActivity.getInstance().isPlayingAudio();
		
	}

	public boolean isPlayWhileEditing(){
		return playWhileEditing;
	}

	public void setPlayWhileEditing(boolean playWhileEditing){
		this.playWhileEditing = playWhileEditing;
	}	

}
