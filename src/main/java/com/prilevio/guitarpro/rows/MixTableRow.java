/*
 * Holds one mixer row's track name, soundbank name, volume and solo and mute flags, all set once
 * by the constructor and exposed only through getters, so a row never changes after it is built.
 */
package com.prilevio.guitarpro.rows;

public class MixTableRow {
    
    private String trackName;
    private String soundbankName;
    private int volume;
    private boolean solo;
    private boolean mute;
    
    public MixTableRow(String trackName, String soundbankName, int volume, boolean solo, boolean mute) {
        this.trackName = trackName;
        this.soundbankName = soundbankName;
        this.volume = volume;
        this.solo = solo;
        this.mute = mute;
    }

    // Getters
    public String getTrackName() {
        return trackName;
    }
    public String getSoundbankName() {
        return soundbankName;
    }
    public int getVolume() {
        return volume;
    }
    public boolean isSolo() {
        return solo;
    }
    public boolean isMute() {
        return mute;
    }
}
