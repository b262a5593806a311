/*
 * Holds one score's metadata: eight text fields, the detected format, an MSBid and an arrangement
 * string. The setters store values as given, with no checks. GPLoader.getScoreInformations fills
 * an instance, or ScoreImporter creates one with only a title for locked files.
 * ScoreImporter.getScoreInformations then trims the eight text fields and replaces null ones with
 * "".
 */
package com.prilevio.guitarpro.importers;

// In this object, we store informations about the score
public class ScoreInformations {
	private String title = null;
	private String subTitle = null;
	private String artist = null;
	private String album = null;
	private String lyricsWriter = null;
	private String musicWriter = null;
	private String copyright = null;
	private String tabber = null;
	/**
	 * Starts as UNKNOWN rather than null, so a reader of getScoreType never gets null unless null
	 * is set explicitly.
	 */
	private ScoreImporter.ScoreType type = ScoreImporter.ScoreType.UNKNOWN;
	
	/**
	 * The trimming in ScoreImporter skips this and arrangement, so both can still be null after
	 * metadata loading.
	 */
	private Integer MSBid = null;
	private String arrangement = null;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getLyricsWriter() {
		return lyricsWriter;
	}

	public void setLyricsWriter(String lyricsWriter) {
		this.lyricsWriter = lyricsWriter;
	}

	public String getMusicWriter() {
		return musicWriter;
	}

	public void setMusicWriter(String musicWriter) {
		this.musicWriter = musicWriter;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getTabber() {
		return tabber;
	}

	public void setTabber(String tabber) {
		this.tabber = tabber;
	}
	
	public void setScoreType(ScoreImporter.ScoreType scoreType) {
		this.type = scoreType;
	}
	
	public ScoreImporter.ScoreType getScoreType() {
		return this.type;
	}

	public Integer getMSBid() {
		return MSBid;
	}

	public void setMSBid(Integer id) {
		MSBid = id;
	}

	public String getArrangement() {
		return arrangement;
	}

	public void setArrangement(String sug) {
		arrangement = sug;
	}
}
