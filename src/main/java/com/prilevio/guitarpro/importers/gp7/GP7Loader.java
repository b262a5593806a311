package com.prilevio.guitarpro.importers.gp7;

import com.prilevio.guitarpro.scorestructure.Track;

import java.util.Map;

public class GP7Loader {

	// Returns GP6 instrument type from GP7 instrument set name
	// by looking for a match in the list of GP7 instruments as defined in
	// GP7LoaderHelpers
	public static String gp6InstrumentTypeFromGP7InstrumentSetName(String istString, Track track) {
		// Strings are only compared for single-staff tracks; otherwise stringCount stays -1 and
		// only wildcard entries can match.
		int staffCount = track.getStaffCount();

		int stringCount = -1;

		if (staffCount == 1) {
			stringCount = track.stringCount();
		}

		// The first entry in list order that matches wins, so order in Instruments matters.
		// Returns null when nothing matches.
		for (final GP7Instrument is : GP7LoaderHelpers.Instruments) {
			if (is.instrumentSetType.equals(istString)) {
				if ((is.stringCount == -1) || (is.stringCount == stringCount)) {
					if (is.staffCount == staffCount) {
						// GP7 short drone string not supported
						if (!is.stringShortDrone) {
							return is.instrumentType;
						}
					}
				}
			}
		}
		return null;
	}

	// Returns GP6 articulation values from GP7 articulation name
	// by looking for a matching articulation among those defined in
	// GP7LoaderHelpers
	public static GP6Articulation gp6ElementAndVariationFromGP7Articulation(String element, String gp7artiName, String instrumentType) {
		// Compared field by field below rather than by equals, since GP7Articulation does not
		// override it.
		final GP7Articulation artic = new GP7Articulation(element, gp7artiName);
		// The first matching entry in map iteration order is returned; null when none matches for
		// this instrument type.
		for (final Map.Entry<GP6Articulation, GP7Articulation> articMapping : GP7LoaderHelpers.Articulations.entrySet()) {
			final GP6Articulation a6 = articMapping.getKey();
			if (a6.instrumentType.equals(instrumentType)) {
				final GP7Articulation a7 = articMapping.getValue();
				if (artic.articulationName.equals(a7.articulationName) && artic.elementName.equals(a7.elementName)) {
					return a6;
				}
			}
		}
		return null;
	}
}
