/*
 * Describes one GP7 instrument set entry and the GP6 instrument type it maps to. GP7Loader returns
 * the instrumentType of the first entry that matches a track's set type, string count and staff
 * count and is not a short drone.
 */
package com.prilevio.guitarpro.importers.gp7;

// Class defining attributes of a GP7 instrument
class GP7Instrument {
	public String instrumentType = "";
	public String instrumentSetType = "";
	/**
	 * -1 is a wildcard in GP7Loader: the entry then matches any string count, including the -1
	 * used for multi-staff tracks.
	 */
	public int stringCount = -1;
	public int staffCount = 1;
	public boolean stringShortDrone = false;

	GP7Instrument(String it, String ist) {
		instrumentType = it;
		instrumentSetType = ist;
	}

	GP7Instrument(String it, String ist, int sc) {
		instrumentType = it;
		instrumentSetType = ist;
		stringCount = sc;
	}

	GP7Instrument(String it, String ist, int sc, int sc_s) {
		instrumentType = it;
		instrumentSetType = ist;
		stringCount = sc;
		staffCount = sc_s;
	}

	GP7Instrument(String it, String ist, int sc, int sc_s, boolean sd) {
		instrumentType = it;
		instrumentSetType = ist;
		stringCount = sc;
		staffCount = sc_s;
		stringShortDrone = sd;
	}
}
