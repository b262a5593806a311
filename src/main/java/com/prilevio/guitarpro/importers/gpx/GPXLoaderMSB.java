package com.prilevio.guitarpro.importers.gpx;

/**
 * State of encoded (protected) files: the key the parsers decode note values with. No key is
 * held, so DecodeKey stays null and files are read as they are.
 */
public class GPXLoaderMSB {

	static byte[] DecodeKey = null;

	/**
	 * Whether files count as encoded depends only on a key being present, not on its contents.
	 */
	static boolean GPXLoader_isEncoded() {
		return DecodeKey != null;
	}
}
