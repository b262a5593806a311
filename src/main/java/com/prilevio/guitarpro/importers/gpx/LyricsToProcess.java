package com.prilevio.guitarpro.importers.gpx;

import com.prilevio.guitarpro.scorestructure.Track;

/**
 * One lyrics line read from a track, kept until the bars exist and then applied to the track from
 * its starting bar.
 */
class LyricsToProcess {

	/**
	 * Bar the lyrics start from; it only has meaning once the track's bars exist.
	 */
	private int barIndex;
	/**
	 * Which lyrics line of the track this text belongs to.
	 */
	private int line;
	private Track track;
	private String lyrics;

	public int getBarIndex() {
		return barIndex;
	}

	public void setBarIndex(int barIndex) {
		this.barIndex = barIndex;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	public String getLyrics() {
		return lyrics;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}
}
