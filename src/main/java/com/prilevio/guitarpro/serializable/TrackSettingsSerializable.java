/*
 * A serializable record of one track's mixer and sound settings: its index, mute and solo flags,
 * volume, drum-kit flag, sound-bank name and display name, and track name. An instance can be
 * built empty and filled through setters, or built all at once through the full constructor. Every
 * field has a plain getter and setter with no checks.
 */
package com.prilevio.guitarpro.serializable;

import java.io.Serializable;

public class TrackSettingsSerializable implements Serializable {

	private static final long serialVersionUID = -4265237431163736372L;

	private int trackindex;
	private boolean mute;
	private boolean solo;
	private float volume;
	private boolean drumkit;
	private String soundbankName;
	private String soundbankFriendlyName;
	private String trackName;
	
	/**
	 * Leaves every field at its default: 0, false, 0.0f or null.
	 */
	public TrackSettingsSerializable() {
		
	}
	
	/**
	 * The parameter order differs from the field order, because the drum flag comes before the
	 * volume; callers must follow the parameter list.
	 */
	public TrackSettingsSerializable(int trackindex, boolean mute, boolean solo, boolean drumTrack, float volume, String soundbankName, String soundbankFriendlyName, String trackName) {
		this.trackindex = trackindex;
		this.mute = mute;
		this.solo = solo;
		this.volume = volume;	
		this.drumkit = drumTrack;
		this.soundbankName = soundbankName;
		this.soundbankFriendlyName = soundbankFriendlyName;
		this.trackName = trackName;
	}

	public int getTrackindex() {
		return trackindex;
	}

	public boolean isMute() {
		return mute;
	}

	public boolean isSolo() {
		return solo;
	}

	public boolean isDrumkit() {
		return drumkit;
	}

	public float getVolume() {
		return volume;
	}

	public String getSoundbankName() {
		return soundbankName;
	}
	
	public String getSoundbankFriendlyName() {
		return soundbankFriendlyName;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public void setSolo(boolean solo) {
		this.solo = solo;
	}

	public void setDrumkit(boolean drumTrack) {
		this.drumkit = drumTrack;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public void setSoundbankName(String soundbankName) {
		this.soundbankName = soundbankName;
	}
	
	public void setSoundbankFriendlyName(String soundbankFriendlyName) {
		this.soundbankFriendlyName = soundbankFriendlyName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public void setTrackindex(int trackindex) {
		this.trackindex = trackindex;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
