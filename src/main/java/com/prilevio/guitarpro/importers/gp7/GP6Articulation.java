package com.prilevio.guitarpro.importers.gp7;

// Class defining attributes of a GP6 articulation
public class GP6Articulation {
	public String instrumentType;
	public int element;
	public int variation;

	/**
	 * Values are stored as given; nothing checks them.
	 */
	GP6Articulation(String it, int e, int v) {
		instrumentType = it;
		element = e;
		variation = v;
	}
}
