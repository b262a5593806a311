/*
 * Maps each FontElement to a glyph of a bundled notation font and draws it on a Canvas at a
 * requested size. One instance, created when the class loads, holds one shared Paint. initFont
 * loads the typeface, sets the paint to text size 1024 and measures every registered glyph into
 * fontDict. It must therefore run before any draw or lookup, or those find nothing. The draw call
 * and the anchor and bounding-box getters all read fontDict and scale its stored values by the
 * requested size over 256, while the drawing context set here decides between text and outline
 * paths and is read by Stylesheet to choose units.
 */
package com.prilevio.guitarpro.rendering;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
	/**
	 * Path inside the app's assets given to Typeface.createFromAsset; if loading it throws,
	 * initFont logs the error and measures glyphs with the paint's default typeface.
	 */
	public static final String GUITAR_PRO_FONT_ASSET_PATH = "fonts/guitarpro-android.ttf";
	/**
	 * Exists from class load, so sharedFontManager never returns null, but its table stays empty
	 * until initFont runs.
	 */
	private static FontManager instance = new FontManager();
	/**
	 * Multiplier from a requested font size to the Paint text size: drawing at size 10 sets text
	 * size 40.
	 */
	private static float CORRECTION = 4.0f;
	/**
	 * Reference size the getters divide by; bounding boxes and right anchors come back at their
	 * stored values when the requested size is 256 and at half when it is 128.
	 */
	private static float FONT_SCALE = 256;
	/**
	 * Shared by every draw call; each draw leaves its own text size and anti-aliasing on it, and
	 * setColor changes the colour for all later glyphs.
	 */
	private Paint paint = new Paint();
	/**
	 * Stays null when the asset fails to load.
	 */
	private Typeface ttfFont = null;

	private FontManager() {
	}

	/**
	 * Must run before any glyph is drawn or measured. A RuntimeException from loading is logged
	 * rather than rethrown, and the glyph table is still built afterwards.
	 */
	public void initFont(AssetManager assetManager) {
		try {
			ttfFont = Typeface.createFromAsset(assetManager,
					GUITAR_PRO_FONT_ASSET_PATH);
		}

		catch (RuntimeException ex) {
			Log.e(this.getClass().getName(), ex.getMessage());
		}

		if (ttfFont != null)
			paint.setTypeface(ttfFont);
		// The text size must be 1024 (4 × 256) before the table is built, because every bounding
		// box is measured with this paint and later scaled by size / 256.
		paint.setTextSize(CORRECTION * FONT_SCALE);
		initFontElementInfos();
	}

	/**
	 * VIEW is the default; in the code shown only PDF changes behaviour: glyphs become outline
	 * paths and Stylesheet skips its density conversion.
	 */
	public enum DrawingContext {
		VIEW, IMAGE, PDF, PRINTER, FILE, OPENGL
	};

	private DrawingContext mDrawingContext = DrawingContext.VIEW;

	/**
	 * Package-private so Stylesheet can pick units per context.
	 */
	DrawingContext getDrawingContext() {
		return mDrawingContext;
	}

	/**
	 * Takes effect on the next draw and the next Stylesheet lookup; nothing is rebuilt.
	 */
	public void setDrawingContext(DrawingContext context) {
		mDrawingContext = context;
	}

	/**
	 * Per-element record: glyph is the character code drawn, the anchors are in units of a 256
	 * font size, and bbox is in pixels measured at text size 1024.
	 */
	private class FontElementInfo {
		int glyph;
		PointF leftAnchor;
		PointF rightAnchor;
		RectF bbox;
	};

	/**
	 * Filled by initFontElementInfos; a repeated key replaces the earlier record, and an element
	 * missing here is not drawn and makes the getters return null.
	 */
	private Map<FontElement, FontElementInfo> fontDict = new HashMap<FontElement, FontElementInfo>();

	/**
	 * Builds one record and measures the glyph's ink bounds with the given paint, so that paint's
	 * typeface and text size at this moment fix the scale of bbox.
	 */
	private void setFontInfoOfElementGlyphLeftAnchorRightAnchor(Paint paint,
			FontElement fontElement, int glyph, PointF leftAnchor,
			PointF rightAnchor) {
		FontElementInfo fontElementInfo = new FontElementInfo();
		fontElementInfo.glyph = glyph;
		fontElementInfo.leftAnchor = leftAnchor;
		fontElementInfo.rightAnchor = rightAnchor;
		Rect boundRect = new Rect();
		// getTextBounds gives integer pixels relative to the baseline origin, so ink above the
		// baseline has a negative top.
		paint.getTextBounds("" + (char) glyph, 0, 1, boundRect);
		RectF bbox = new RectF(boundRect.left, boundRect.top, boundRect.right,
				boundRect.bottom);
		fontElementInfo.bbox = bbox;
		fontDict.put(fontElement, fontElementInfo);
	}

	/**
	 * Registers every drawable element; it is called only from initFont, after the paint has its
	 * typeface and size. An anchor left at (0,0) makes the getters return the origin for that
	 * element.
	 */
	private void initFontElementInfos() {

		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.OPEN_PARENTHESIS_GHOST, 44,
				new PointF(0.000000f, 0.000000f), new PointF(0.000000f,
						0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.CLOSE_PARENTHESIS_GHOST, 45,
				new PointF(0.000000f, 0.000000f), new PointF(0.000000f,
						0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_0, 48, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_1, 49, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_2, 50, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_3, 51, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_4, 52, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_5, 53, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_6, 54, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_7, 55, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_8, 56, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DIGIT_9, 57, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.G_CLEF, 58, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.F_CLEF, 59, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.C_CLEF, 33, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.NEUTRAL, 93, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.TAB_CLEF, 34, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		// Some elements from here on carry non-zero anchors; at size 16 the left anchor (0,-33)
		// scales to (0,-8.25) and the right anchor (254,24) to (15.875,1.5).
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.WHOLE, 61,
				new PointF(0.000000f, -33.000000f), new PointF(254.000000f,
						24.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.HALF, 65,
				new PointF(0.000000f, -33.000000f), new PointF(254.000000f,
						24.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.QUARTER, 66,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.AUGMENTATION_DOT, 46, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DEADNOTE, 67,
				new PointF(0.000000f, 0.000000f), new PointF(0.000000f,
						0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.HARMONIC, 85,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.EMPTY_HARMONIC, 86,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint, FontElement.CROSS, 94,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.STRONG_CROSS, 95,
				new PointF(0.000000f, -53.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.CHINA_CROSS, 96,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.CIRCLE_CROSS, 97,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.HALF_CROSS, 98,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.TRIANGLE, 35,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.EDGE_CROSS, 36,
				new PointF(0.000000f, -33.000000f), new PointF(255.000000f,
						33.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.SLASHHEAD, 37,
				new PointF(0.000000f, -33.000000f), new PointF(254.000000f,
						24.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.SLASH_WHOLE_HEAD, 38,
				new PointF(0.000000f, -33.000000f), new PointF(254.000000f,
						24.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.WHOLE_REST, 32, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.HALF_REST, 126, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.QUARTER_REST, 80, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.EIGHTH_REST, 81, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FONTELEMENT_16THREST, 82, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FONTELEMENT_32THREST, 83, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FONTELEMENT_64THREST, 84, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.SHARP, 68, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FLAT, 69,
				new PointF(0.000000f, -56.000000f), new PointF(0.000000f,
						-56.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.NATURAL, 70,
				new PointF(0.000000f, -56.000000f), new PointF(0.000000f,
						-56.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DOUBLE_SHARP, 95,
				new PointF(0.000000f, 0.000000f), new PointF(0.000000f,
						0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DOUBLE_FLAT, 69,
				new PointF(0.000000f, -56.000000f), new PointF(0.000000f,
						-56.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FLAG, 72, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.DOUBLE_FLAG, 73, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.TRIPLE_FLAG, 74, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.QUADRUPLE_FLAG, 75, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.INVERTED_FLAG, 76, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.INVERTED_DOUBLE_FLAG, 77, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.INVERTED_TRIPLE_FLAG, 78, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.INVERTED_QUADRUPLE_FLAG, 79, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.VIBRATO, 90, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.WIDEVIBRATO, 39, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.SIMILEMARK, 40, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.SIMILEMARK_DOUBLE, 41, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.ARPEGGIO, 42, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.CODA, 121, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.SEGNO, 122, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FINE, 123, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.TRIPLETFEEL_8TH, 100, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.SLIDE, 50, new PointF(0.000000f, 0.000000f),
				new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FONTELEMENT_8THSTROKE, 76, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FONTELEMENT_16THSTROKE, 77, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
		setFontInfoOfElementGlyphLeftAnchorRightAnchor(paint,
				FontElement.FONTELEMENT_32THSTROKE, 78, new PointF(0.000000f,
						0.000000f), new PointF(0.000000f, 0.000000f));
	}

	/**
	 * Returns the single instance; callers still depend on initFont having run.
	 */
	public static FontManager sharedFontManager() {
		return instance;
	}

	/**
	 * Draws the glyph with its baseline origin at leftPoint, since the paint keeps its default
	 * left alignment; an element missing from the table draws nothing. The text size becomes 4 ×
	 * fontSize, so size 12 draws at 48 px, and that size stays on the shared paint afterwards.
	 */
	public void drawFontElementAtPointOfSize(Canvas c, FontElement fontElement,
			PointF leftPoint, float fontSize) {
		FontElementInfo info = null;
		info = fontDict.get(fontElement);
		if (info == null)
			return;
		paint.setAntiAlias(true);
		// Reapplied on each call because the paint is shared.
		paint.setTypeface(ttfFont);
		paint.setTextSize(CORRECTION * fontSize);
		// In PDF context the glyph is converted to an outline Path at the same position and drawn
		// as a path; every other context draws it as text.
		switch (mDrawingContext) {
		case PDF:
			Path path = new Path();

			paint.getTextPath("" + (char) info.glyph, 0, 1, (float) leftPoint.x,
					(float) leftPoint.y, path);
			c.drawPath(path, paint);
			break;
		default:
			c.drawText(("" + (char) info.glyph), (float) leftPoint.x,
					(float) leftPoint.y, paint);
			break;
		}

	}

	/**
	 * Scales the stored left anchor by 4 × fontSize / 256, so (0,-56) at size 32 becomes (0,-28).
	 */
	PointF leftAnchorOfFontElementForSize(FontElement fontElement,
			float fontSize) {
		FontElementInfo info = null;
		info = fontDict.get(fontElement);
		if (info == null)
			return null;
		return new PointF((float) (info.leftAnchor.x * CORRECTION * fontSize / FONT_SCALE),
				(float) (info.leftAnchor.y * CORRECTION * fontSize / FONT_SCALE));
	}

	/**
	 * Scales the stored right anchor by fontSize / 256, so (255,33) at size 32 becomes
	 * (31.875,4.125).
	 */
	PointF rightAnchorOfFontElementForSize(FontElement fontElement,
			float fontSize) {
		FontElementInfo info = null;
		info = fontDict.get(fontElement);
		if (info == null)
			return null;
		return new PointF(info.rightAnchor.x * fontSize / FONT_SCALE,
				info.rightAnchor.y * fontSize / FONT_SCALE);
	}

	/**
	 * The bounds were measured at text size 1024 and are scaled by fontSize / 256, so a right edge
	 * of 512 at size 32 comes back as 64.
	 */
	RectF bboxOfFontElementForSize(FontElement fontElement, float fontSize) {
		FontElementInfo info = null;
		info = fontDict.get(fontElement);
		if (info == null)
			return null;
		return new RectF(info.bbox.left * fontSize / FONT_SCALE, info.bbox.top
				* fontSize / FONT_SCALE, info.bbox.right * fontSize
				/ FONT_SCALE, info.bbox.bottom * fontSize / FONT_SCALE);
	}

	/**
	 * Uses the caller's paint, not the shared one. The baseline goes to y + textSize − descent, so
	 * with text size 20 and descent 4 it sits at y + 16 and descenders end near y + 20, making y
	 * act as the top of the line.
	 */
	public static void drawText(Canvas c, String text, float x, float y,
			Paint p) {
		c.drawText(text, x, y - p.descent() + p.getTextSize(), p);
	}

	/**
	 * Changes the shared paint, so the colour holds for every later glyph until set again.
	 */
	public void setColor(int color) {
		paint.setColor(color);

	}

}
