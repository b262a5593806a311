/*
 * Loads scores from a GPX container. extractGPIF uses Filesystem to pull out the inner GPIF XML
 * stream. A GPSaxParser built with measure bounds turns that XML into a Score, and
 * computeLookUpInformations runs on the result before it is returned. getScoreInformations follows
 * the same path with the parser's third argument set to true, then copies the text fields into a
 * ScoreInformations. Parse and I/O errors are logged and become null or false returns instead of
 * being thrown.
 */
package com.prilevio.guitarpro.importers.gpx;

import android.util.Log;
import android.util.Xml;

import com.prilevio.guitarpro.filesystem.Filesystem;
import com.prilevio.guitarpro.importers.GPLoader;
import com.prilevio.guitarpro.importers.ScoreInformations;
import com.prilevio.guitarpro.scorestructure.Score;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.SAXException;

public class GPXLoader implements GPLoader {

	// This method takes a string and extracts the substring which is comprised
	// between two tags startTag and endTag
	public static String extractTag(String string, String startTag,
			String endTag) {
		// Only the first occurrence of each tag is used, and if either tag is missing the result
		// stays empty. Example: extractTag("<t>abc</t>", "<t>", "</t>") finds start 0 and end 6,
		// so substring(3, 6) returns abc.
		int startIndex = string.indexOf(startTag);
		int endIndex = string.indexOf(endTag);
		String result = "";
		if ((startIndex != -1) && (endIndex != -1)) {
			result = string.substring(startIndex + startTag.length(), endIndex);
		}
		return result;
	}

	protected InputStream extractGPIF(InputStream inputStream) {
		///
		/// Create new filesystem
		///
		final Filesystem filesystem = new Filesystem();
		// Both callers treat a null result here as an unreadable container and return null without
		// parsing.
		return filesystem.getGPIFStreamOfGPXFile(inputStream);
	}

	protected Score loadRestrictedScoreFromGPIF(InputStream gpifFile,
			int startMeasure, int endMeasure) {
		Score score = null;

		try {
			///
			/// Process file!
			///
			final GPSaxParser parser = new GPSaxParser(startMeasure, endMeasure,
					false);

			// The score is taken from the parser only after the whole stream has been processed,
			// and its lookup information is computed before it is returned.
			Xml.parse(gpifFile, Xml.Encoding.UTF_8, parser);
			score = parser.getScore();
			score.computeLookUpInformations();

		} catch (final SAXException e) {
			Log.e("GPXLoader", "Error while loadScore at " + e.getLocalizedMessage());
		} catch (final IOException e) {
			Log.e("GPXLoader", "Error while loadScore at " + e.getLocalizedMessage());
		}

		// Still null if parsing threw, so callers get null rather than a partly built score.
		return score;
	}

	@Override
	public Score loadRestrictedScoreAt(InputStream inputStream,
			int startMeasure, int endMeasure) {
		final InputStream gpifFile = extractGPIF(inputStream);
		if (gpifFile != null) {
			return loadRestrictedScoreFromGPIF(gpifFile, startMeasure, endMeasure);
		}
		return null;
	}

	@Override
	public Score loadScoreAt(InputStream inputStream) {
		// Delegates with -1 for both measure bounds, the same bounds getScoreInformations passes.
		return loadRestrictedScoreAt(inputStream, -1, -1);
	}

	@Override
	public Score loadLockedScoreAt(InputStream file, String dlcid) {
		// FIXME: File Locking for gpx is not implemented yet.
		return loadScoreAt(file);
	}

	@Override
	public ScoreInformations getScoreInformations(InputStream inputStream) {

		final InputStream gpifFile = extractGPIF(inputStream);
		if (gpifFile == null) {
			return null;
		}

		// Built with true as the third argument, while both full loads pass false. In this mode
		// the parser may stop early by throwing SAXTerminatorException.
		final GPSaxParser parser = new GPSaxParser(-1, -1, true);

		Score score = null;
		try {
			Xml.parse(gpifFile, Xml.Encoding.UTF_8, parser);
			score = parser.getScore();
			score.computeLookUpInformations();

		} catch (final GPSaxParser.SAXTerminatorException e1) {
			// An early stop keeps whatever the parser has built so far. computeLookUpInformations
			// is not run on this path, and only the text fields are read below.
			score = parser.getScore();
		} catch (final SAXException e) {
			Log.e("GPXLoader", "Error while loadScore at " + e.getLocalizedMessage());
			score = null;
		} catch (final IOException e) {
			Log.e("GPXLoader", "Error while loadScore at " + e.getLocalizedMessage());
			score = null;
		}

		if (score == null) {
			return null;
		}

		final ScoreInformations scoreInformations = new ScoreInformations();

		// extractScoreInfo turns each null field into an empty string, so ScoreInformations is
		// never given null.
		scoreInformations.setTitle(extractScoreInfo(score.getTitle()));
		scoreInformations.setSubTitle(extractScoreInfo(score.getSubTitle()));
		scoreInformations.setAlbum(extractScoreInfo(score.getAlbum()));
		scoreInformations.setArtist(extractScoreInfo(score.getArtist()));
		scoreInformations.setCopyright(extractScoreInfo(score.getCopyright()));
		scoreInformations.setTabber(extractScoreInfo(score.getTab()));
		scoreInformations.setMusicWriter(extractScoreInfo(score.getMusic()));
		scoreInformations.setLyricsWriter(extractScoreInfo(score.getWords()));

		return scoreInformations;
	}

	@Override
	public List<String> defaultLoaderExtensions() {
		return Arrays.asList("gpx");
	}

	private static String extractScoreInfo(String text) {
		if (text == null) {
			return "";
		}
		return text;
	}

	@Override
	public boolean canImportData(InputStream inputStream) {

		try {
			// Reads the first four bytes and rewinds to the caller's mark only when the stream
			// supports marks. Without mark support the bytes stay consumed.
			final byte[] signature = new byte[4];
			inputStream.read(signature);
			if (inputStream.markSupported()) {
				inputStream.reset();
			}

			// Accepted only when all four bytes equal the fixed signature values. A short read
			// leaves the unread slots at zero, which fails this test.
			if ((signature[0] == (byte) 66) && (signature[1] == (byte) 67) && (signature[2] == (byte) 70) && (signature[3] == (byte) 90)) {
				return true;
			}

		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Locked files are not supported, so this will always return false
	 */
	@Override
	public boolean isDataLocked(InputStream inputStream) {
		return false;
	}

	/**
	 * Locked files are not supported, so this will always return false
	 */
	@Override
	public boolean isFileLockingEnabled() {
		return false;
	}

}
