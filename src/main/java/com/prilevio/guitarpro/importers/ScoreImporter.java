/*
 * Provides static entry points for reading Guitar Pro data. typeFromStream identifies the format
 * from header bytes. The load and metadata methods ask Core.sharedInstance().loaderByHandle for a
 * GPLoader and delegate to it. The load methods then close the stream. compareFilesbyByte checks
 * two files for identical content.
 */
package com.prilevio.guitarpro.importers;

import android.util.Log;

import com.prilevio.guitarpro.core.Core;
import com.prilevio.guitarpro.scorestructure.Score;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public abstract class ScoreImporter {
	/**
	 * toString and fromString round-trip the names case-insensitively, so "gp4" gives GP4; null or
	 * any other text gives UNKNOWN.
	 */
	public enum ScoreType {UNKNOWN, GP3, GP4, GP5, GPX;
		@Override
		public String toString(){
			switch (this) {
				case GP3:
					return "GP3";
				case GP4:
					return "GP4";
				case GP5:
					return "GP5";
				case GPX:
					return "GPX";
				default:
					return "UNKNOWN";
			}
		}

		public static ScoreType fromString(String str){
			if(str == null)
				return UNKNOWN;

			 if (str.equalsIgnoreCase(GP3.toString()))
				 return GP3;
			else if (str.equalsIgnoreCase(GP4.toString()))
				 return GP4;
			else if (str.equalsIgnoreCase(GP5.toString()))
				 return GP5;
			else if (str.equalsIgnoreCase(GPX.toString()))
				 return GPX;
			 else
				 return UNKNOWN;
		}
	}

	/**
	 * The stream must support mark and reset. The first 100 bytes are peeked and the stream is
	 * rewound, so a later loader reads from the start. Any exception gives UNKNOWN.
	 */
	public static ScoreType typeFromStream(InputStream dataHandle) {
		InputStream input;
		try {
			for (input = dataHandle; ; ) {
				byte[] header = new byte[100];
				input.mark(101);
				input.read(header);
				dataHandle.reset();
				
				// Bytes 0 to 2 spelling "BCF" mark the GPX format, checked before the text header.
				if (header[0] == 'B' && header[1] == 'C' && header[2] == 'F') {
					return ScoreType.GPX;
				}
				
				boolean isGpStream = true;
				
				// Bytes 1 to 20 must spell "FICHIER GUITAR PRO v", and byte 21 is the version
				// digit. For example, '5' gives GP5; any other digit falls through to UNKNOWN.
				for (int i = 0; i < 20; i++) {
					if (header[1+i] != "FICHIER GUITAR PRO v".charAt(i)) {
						isGpStream = false;
						break;
					}
				}
				
				if (!isGpStream) {
					return ScoreType.UNKNOWN;
				}
				
				if (header[21] == '3') {
					return ScoreType.GP3;
				}
				
				if (header[21] == '4') {
					return ScoreType.GP4;
				}
				
				if (header[21] == '5') {
					return ScoreType.GP5;
				}
				
				break;
			}
		} catch (Exception ex) {
			return ScoreType.UNKNOWN;
		}
		return ScoreType.UNKNOWN;
	}

	/**
	 * Returns null when no loader matches. The stream is closed in every case, so callers cannot
	 * reuse it; a close failure is only printed.
	 */
	public static Score loadRestrictedScoreAt(InputStream dataHandle, int barNumberLimit, int speedFactor) {
		GPLoader loader = Core.sharedInstance().loaderByHandle(dataHandle);
		Score score = null;
		if (loader != null)
			score = loader.loadRestrictedScoreAt(dataHandle, barNumberLimit, speedFactor);
			
		try {
			dataHandle.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return score;
	}
	
	/**
	 * Same flow as the restricted load: null without a loader, and the stream is closed
	 * afterwards.
	 */
	public static Score loadScoreAt(InputStream dataHandle){
		GPLoader loader = Core.sharedInstance().loaderByHandle(dataHandle);
		Score score = null;
		if (loader != null)
			score = loader.loadScoreAt(dataHandle);
		
		try {
			dataHandle.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return score;
	}
	
	private static boolean isSpace(char c) {
		return (c == ' ') || c == '\t' ? true : false;
	}
	
	/**
	 * Trims leading and trailing spaces and tabs one character at a time; "\t Title " becomes
	 * "Title", and null becomes "".
	 */
	private static String stripString(String str){
		if(str == null)
			return "";
		while (str.length() != 0 && isSpace(str.charAt(0))) {
			str = str.substring(1);
		}
		while (str.length() != 0 && isSpace(str.charAt(str.length()-1))) {
			str = str.substring(0, str.length()-1);
		}
		return str;
	}
	
	public static ScoreInformations getScoreInformations(InputStream dataHandle, String suggestedTitle) {
		GPLoader loader = Core.sharedInstance().loaderByHandle(dataHandle);
		if (loader != null) {
			ScoreInformations informations = null;
			// For locked data, only the suggested title is set. The other seven text fields then
			// pass through stripString as null and become "".
			if (loader.isFileLockingEnabled() && loader.isDataLocked(dataHandle)) {
				informations = new ScoreInformations();
				informations.setTitle(suggestedTitle);
			}
			else {
				informations = loader.getScoreInformations(dataHandle);
			}
			// After this, none of the eight text fields is null, but a null from the loader still
			// returns null.
			if (informations != null) {
				// Strip surrounding spaces and tabs from each field
				informations.setTitle(stripString(informations.getTitle()));
				informations.setSubTitle(stripString(informations.getSubTitle()));
				informations.setArtist(stripString(informations.getArtist()));
				informations.setAlbum(stripString(informations.getAlbum()));
				informations.setLyricsWriter(stripString(informations.getLyricsWriter()));
				informations.setMusicWriter(stripString(informations.getMusicWriter()));
				informations.setTabber(stripString(informations.getTabber()));
				informations.setCopyright(stripString(informations.getCopyright()));
				return informations;
			}
		}
		return null;
	}
	
	/**
	 * Unequal lengths fail at once. Otherwise both files are read in chunks of up to 80 bytes,
	 * sized by what fis1 reports available. On the first differing chunk, both chunks are logged
	 * and false is returned.
	 */
	public static boolean compareFilesbyByte(String loc1, String loc2) throws IOException {
		File file1 = new File(loc1);
		File file2 = new File(loc2);
		
		if(file1.length() != file2.length())
			return false;		
		
		FileInputStream fis1 = new FileInputStream(file1);
		FileInputStream fis2 = new FileInputStream(file2);
		
		int i = 0;
		
		while(true){			
			i = fis1.available(); //First we check the number of bytes to read 
			
			if(i > 0){
				if (i > 80) //Don't load more than 80 bytes at a time
					i = 80;				
				
				byte [] b1 = new byte[i];
				byte [] b2 = new byte[i];
				
				fis1.read(b1); //Then we read the "i" bytes from the stream
				fis2.read(b2);			
				
				if(!Arrays.equals(b1, b2)){
					Log.d("DEBUG", loc1 + " :\n\n " + new String(b1));
					Log.d("DEBUG", "\n");
					Log.d("DEBUG", loc2 + " : \n\n" + new String(b2));
					fis1.close();
					fis2.close();
					return false;
				}
			}
			else
				break;
		} 
			
		fis1.close();
		fis2.close();
		
		return true;
	}
}
