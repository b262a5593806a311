package com.prilevio.guitarpro.importers.gpx;

import com.prilevio.guitarpro.scorestructure.Beat;

/**
 * Beat rhythm as parsed, defaulting to a plain quarter note: tuplet 1/1 and no dots.
 */
public class GPXRhythm {

	/**
	 * 1/1 means no tuplet; these two values form the ratio applied to the base value.
	 */
	private int tupletNumerator = 1;
	private int tupletDenominator = 1;
	/**
	 * Number of augmentation dots on the base value; zero means undotted.
	 */
	private int dots = 0;
	private Beat.RhythmValue value = Beat.RhythmValue.NOTEVALUE_QUARTER;

	/**
	 * @return the tupletNumerator
	 */
	public int getTupletNumerator() {
		return this.tupletNumerator;
	}

	/**
	 * @param tupletNumerator
	 *            the tupletNumerator to set
	 */
	public void setTupletNumerator(int tupletNumerator) {
		this.tupletNumerator = tupletNumerator;
	}

	/**
	 * @return the tupletDenominator
	 */
	public int getTupletDenominator() {
		return this.tupletDenominator;
	}

	/**
	 * @param tupletDenominator
	 *            the tupletDenominator to set
	 */
	public void setTupletDenominator(int tupletDenominator) {
		this.tupletDenominator = tupletDenominator;
	}

	/**
	 * @return the dots
	 */
	public int getDots() {
		return this.dots;
	}

	/**
	 * @param dots
	 *            the dots to set
	 */
	public void setDots(int dots) {
		this.dots = dots;
	}

	/**
	 * @return the value
	 */
	public Beat.RhythmValue getValue() {
		return this.value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(Beat.RhythmValue value) {
		this.value = value;
	}

}
