package com.prilevio.guitarpro.serializable;

import java.io.Serializable;

public class ScoreInformationSerializable implements Serializable {
	private static final long serialVersionUID = -8362968581929091185L;
	
	private String title;
	private String artist;
	private String album;
	private String copyright;
	private String tab;
	private String music;
	private String words;
	private String remarks;
	
	private String filename;
	
	/**
	 * Takes nine strings with nothing to tell them apart by type, so callers must keep this exact
	 * order or the values land silently in the wrong fields.
	 */
	public ScoreInformationSerializable(String title, String artist, String album, String copyright, String tab, String music, String words, String remarks, String filename) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.copyright = copyright;
		this.tab = tab;
		this.music = music;
		this.words = words;
		this.remarks = remarks;
		
		this.filename = filename;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getTab() {
		return tab;
	}

	public String getMusic() {
		return music;
	}

	public String getWords() {
		return words;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getFilename() {
		return filename;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public void setMusic(String music) {
		this.music = music;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Static, so it returns the class constant without needing an instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
