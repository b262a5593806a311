/*
 * Supplies the renderer's sizes and spacings, converting design units to pixels except in PDF
 * drawing context, where the raw numbers are used as they are.
 */
package com.prilevio.guitarpro.rendering;

import com.privilio.playguitarhits.R;

public class Stylesheet {
	/**
	 * In PDF context returns the size unchanged; otherwise converts sp to pixels, which also
	 * follows the user's font scale.
	 */
	private static float convertSpToPixelInContext(float size) {
		switch (FontManager.sharedFontManager().getDrawingContext()) {
		case PDF:
			break;
		default:
			size = MetricsHelper.spToPixel(size);

		}
		return size;
	}

	private static float convertDpToPixelInContext(float size) {
		switch (FontManager.sharedFontManager().getDrawingContext()) {
		case PDF:
			break;
		default:
			size = MetricsHelper.dpToPixel(size);
		}
		return size;
	}

	public static float titleFontSize() {
		return convertSpToPixelInContext(30);
	}

	public static float subtitleFontSize() {
		return convertSpToPixelInContext(14);
	}

	public static float artistFontSize() {
		return convertSpToPixelInContext(16);
	}

	public static float titleTopMargin() {
		return convertDpToPixelInContext(10f);
	}

	public static float headerInnerYMargin() {
		return convertDpToPixelInContext(4f);
	}

	/**
	 * PDF gets a fixed 0.72, while other contexts use 0.12 mm, about 1.5 px at 320 dpi.
	 */
	public static float stemThickness() {
		float result = .0f;
		switch (FontManager.sharedFontManager().getDrawingContext()) {
		case PDF:
			result = .72f;
			break;
		default:
			result = MetricsHelper.mmToPixel(.12f);

		}
		return result;
	}

	/**
	 * Same rule as stemThickness: 0.78 in PDF, otherwise 0.13 mm, about 1.6 px at 320 dpi.
	 */
	public static float staffLineThickness() {
		float result = .0f;
		switch (FontManager.sharedFontManager().getDrawingContext()) {
		case PDF:
			result = .78f;
			break;
		default:
			result = MetricsHelper.mmToPixel(.13f);

		}
		return result;
	}

	public static float tempoFontSize() {
		return convertDpToPixelInContext(8);
	}

	public static float sectionFontSize() {
		return convertDpToPixelInContext(14);
	}

	public static float sectionXOffset() {
		return convertDpToPixelInContext(5);
	}

	public static float navigationBarCursorWidth() {
		return convertDpToPixelInContext(2);
	}

	public static float playingCursorThickness() {
		return convertDpToPixelInContext(2);
	}

	/**
	 * Returns a colour resource id, not a colour value; it must be resolved through resources
	 * before painting.
	 */
	public static int playingCursorColor() {
		return R.color.colorPrimaryLight;
	}

	/**
	 * These spacing values are plain constants and do not depend on the drawing context or display
	 * metrics.
	 */
	public static float bandNotationSpacing() {

		return 7f;
	}

	public static float standardNotationSpacing(boolean landscape) {

		return landscape ? 8f : 6f;
	}

	public static float tablatureNotationSpacing(boolean landscape) {

		return landscape ? 13f : 10f;
	}

	public static float notePadTablatureNotationSpacing(boolean landscape) {
		return landscape ? 19f : 16f;
	}
}
