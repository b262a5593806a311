package com.prilevio.guitarpro.importers;

import com.prilevio.guitarpro.scorestructure.Score;

import java.io.InputStream;
import java.util.List;

/**
 * Contract for one Guitar Pro format; the importer picks a loader by stream and then calls these
 * methods.
 */
public interface GPLoader {
	// Returns whether the loader can assume this handle as a valid Guitar Pro file.
	public boolean canImportData(InputStream dataHandle);

	// Returns the file extensions this loader accepts.
	public List<String> defaultLoaderExtensions();

	// Extracts the standard score informations from the stream.
	// Returns null if no data are recognized inside the file.
	public ScoreInformations getScoreInformations(InputStream dataHandle);

	// Returns whether this loader supports file locking.
	public boolean isFileLockingEnabled();

	// If this file is a locked file, the loader returns whether it is locked.
	public boolean isDataLocked(InputStream dataHandle);

	// Loads a locked file with the given password.
	public Score loadLockedScoreAt(InputStream dataHandle, String password);

	// Loads the score from the given stream.
	public Score loadScoreAt(InputStream dataHandle);
	
	/**
	 * Loads at most barNumberLimit bars, with tempo scaled by speedFactor.
	 */
	public Score loadRestrictedScoreAt(InputStream dataHandle, int barNumberLimit, int speedFactor);
}
