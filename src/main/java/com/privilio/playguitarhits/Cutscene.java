/*
 * One lesson cutscene: its title, video file name, and the zero-based index of the part it
 * precedes.
 */
package com.privilio.playguitarhits;

public class Cutscene {
    public String title;
    public String videoFileName;
    public int indexInPlaylist;
}
