/*
 * Plain data for one section of a playback timeline: its position, names, start time and count-in
 * timing.
 */
package com.privilio.playguitarhits;

public class PlaybackSection {
    public int barIndex;
    public int sectionIndex;
    public String name;
    public String altName;
    public double startTime;
    public int countInBeats;
    public double countInDuration;
    public double countInStartTime;
}
