/*
 * Plain record of one mix-table change, placed by track, bar and beat index with a duration, that
 * may carry a new tempo and a new volume. setTempo and setVolume also raise the matching flag, so
 * callers should check isTempoChange or isVolumeChange before trusting getTempo or getVolume. Both
 * flags start false and nothing here clears them. Unset values stay at zero.
 */
package com.prilevio.guitarpro.importers.gp5;

public class MixTableEvent {

	private int trackIndex = 0;
	private int barIndex = 0;
	private int beatIndex = 0;
	private int duration = 0;
	private boolean tempoChange = false;
	private int tempo = 0;
	private boolean volumeChange = false;
	private float volume = 0.0f;

	public int getTrackIndex() {
		return this.trackIndex;
	}

	public void setTrackIndex(int value) {
		this.trackIndex = value;
	}

	public int getBarIndex() {
		return this.barIndex;
	}

	public void setBarIndex(int value) {
		this.barIndex = value;
	}

	public int getBeatIndex() {
		return this.beatIndex;
	}

	public void setBeatIndex(int value) {
		this.beatIndex = value;
	}

	public int getDuration() {
		return this.duration;
	}

	public void setDuration(int value) {
		this.duration = value;
	}

	public boolean isTempoChange() {
		return this.tempoChange;
	}

	public int getTempo() {
		return this.tempo;
	}

	public void setTempo(int value) {
		this.tempoChange = true;
		this.tempo = value;
	}

	public boolean isVolumeChange() {
		return this.volumeChange;
	}

	public float getVolume() {
		return this.volume;
	}

	public void setVolume(float value) {
		this.volumeChange = true;
		this.volume = value;
	}
}
