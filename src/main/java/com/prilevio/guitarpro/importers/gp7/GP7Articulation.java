/*
 * Pairs a GP7 element name with an articulation name and an optional staff line. GP7Loader finds a
 * match by comparing both names against these pairs.
 */
package com.prilevio.guitarpro.importers.gp7;

public class GP7Articulation {
	public String elementName = null;
	public String articulationName = null;
	public int staffLine = 0;

	public GP7Articulation() {

	}

	GP7Articulation(String e, String a) {
		elementName = e;
		articulationName = a;
	}

	GP7Articulation(String e, String a, int sl) {
		elementName = e;
		articulationName = a;
		staffLine = sl;
	}
}
