/*
 * Holds one section of a score (name, marker, alternate name and the bar where it starts) and
 * sorts sections by starting bar through compareTo.
 */
package com.prilevio.guitarpro.scorestructure;

import java.lang.reflect.Field;

public class Section implements Comparable<Section>{

	public String altName;

	private String marker;
	private String name;
	private int barIndex = 0; /* depuis le début du morceau */



	Section(){

	}

	public int getBarIndex() {
		return barIndex;
	}

	public void setBarIndex(int barIndex) {
		this.barIndex = barIndex;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	/**
	 * Ordonne les sections en fonction des BarIndex
	 */
	@Override
	public int compareTo(Section o) {
		return Integer.compare(this.barIndex, o.barIndex);
	}

	/**
	 * Appends one "name, value" line per field declared on the runtime class, private ones
	 * included; fields inherited from a superclass are not listed. An inaccessible field throws
	 * IllegalAccessException to the caller.
	 */
	public void description(StringBuilder sb) throws IllegalAccessException {
		Class c = this.getClass();
		Field[] f = c.getDeclaredFields();
		for( Field field : f )
			sb.append( field.getName() + ", " + field.get(this)+"\n");

	}
}
