/*
 * Converts dp, sp, points, millimetres and inches to pixels through TypedValue, using display
 * metrics held by a static instance that init creates; before init every conversion returns its
 * input unchanged.
 */
package com.prilevio.guitarpro.rendering;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class MetricsHelper {

	private DisplayMetrics metrics;
	static private MetricsHelper instance = null;

	static private float convert(int unitType, float value) {
		if ((null != instance) && (null != instance.metrics))
			return TypedValue.applyDimension(unitType, value,
					instance.metrics);
		return value;
	}

	/**
	 * Only the first call stores metrics; later calls are ignored, even with different metrics.
	 */
	public static void init(DisplayMetrics displayMetrics) {
		if (null == instance) {
			instance = new MetricsHelper();
			instance.metrics = displayMetrics;
		}
	}

	public static MetricsHelper sharedInstance() {
		return instance;

	}

	/**
	 * Returns 1 before init.
	 */
	public float density() {
		return (null == instance) ? 1f : instance.metrics.density;
	}

	// dp is also dip
	public static float dpToPixel(float value) {
		// With density 2, 10 dp becomes 20 px.
		return convert(TypedValue.COMPLEX_UNIT_DIP, value);
	}

	// sp (for text)
	public static float spToPixel(float value) {
		return convert(TypedValue.COMPLEX_UNIT_SP, value);
	}

	// typographic point, 1/72 of an inch
	public static float dotToPixel(float value) {
		return convert(TypedValue.COMPLEX_UNIT_PT, value);
	}

	// mm
	public static float mmToPixel(float value) {
		return convert(TypedValue.COMPLEX_UNIT_MM, value);
	}

	// inch
	public static float inchToPixel(float value) {
		return convert(TypedValue.COMPLEX_UNIT_IN, value);
	}
}
