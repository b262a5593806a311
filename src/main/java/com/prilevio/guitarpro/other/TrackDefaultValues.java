/*
 * Holds one track's playback settings: mute, solo, volume, track index and sound bank name. It is
 * a plain serializable bean with a getter and setter for each field, and nothing here checks
 * ranges or ties the fields to each other.
 */
package com.prilevio.guitarpro.other;

import java.io.Serializable;

public class TrackDefaultValues implements Serializable  {

	/**
	 * A fixed version id keeps serialized instances readable for as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 7982602574815814238L;
	
	
	private boolean mute;
	private float volume;
	private boolean solo;
	private int trackindex;
	private String soundbankName;
	
	public int getTrackindex() {
		return trackindex;
	}
	public float getVolume() {
		return volume;
	}
	public boolean isSolo() {
		return solo;
	}
	public boolean isMute() {
		return mute;
	}
	public String getSoundbankName() {
		return soundbankName;
	}
	public void setTrackindex(int trackindex) {
		this.trackindex = trackindex;
	}
	public void setVolume(float volume) {
		this.volume = volume;
	}
	public void setSolo(boolean solo) {
		this.solo = solo;
	}
	public void setMute(boolean mute) {
		this.mute = mute;
	}
	public void setSoundbankName(String soundbankName) {
		this.soundbankName = soundbankName;
	}
	
	
	
}
