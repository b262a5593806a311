package com.prilevio.guitarpro.rendering;

/**
 * FontElement enum contains a list of all the notations that can be found in a Guitar Pro document
 */
public enum FontElement {
	C_CLEF, F_CLEF, G_CLEF, TAB_CLEF,				// Main clefs
	NEUTRAL, SHARP, DOUBLE_SHARP, FLAT,				// Accidentals
	/**
	 * NEUTRAL and NATURAL are separate constants; both must stay if any table is indexed by
	 * ordinal.
	 */
	DOUBLE_FLAT, NATURAL, WHOLE, HALF, QUARTER,		// Accidentals & note heads
	DEADNOTE, HARMONIC, EMPTY_HARMONIC,				// Note heads
	INVALID_WHOLE, INVALID_HALF, INVALID_QUARTER,	// More invalid note heads
	CROSS, STRONG_CROSS,							// More note heads
	CHINA_CROSS, HALF_CROSS, CIRCLE_CROSS,			// More note heads
	EDGE_CROSS, WHITE_DIAMOND, WHITE_TRIANGLE, 		// More note heads
	BLACK_TRIANGLE,									// More note heads
	QUARTER_HIT, HALFHIT, WHOLEHIT,					// Hit note heads
	QUARTER_RETURN, HALF_RETURN, WHOLE_RETURN,		// Return note heads
	QUARTER_MUTE, HALF_MUTE, WHOLE_MUTE,			// Muted note heads
	/**
	 * Flags go up from one to four beams: 8th, 16th, 32nd, then 64th notes.
	 */
	FLAG, DOUBLE_FLAG, TRIPLE_FLAG, QUADRUPLE_FLAG,	// Tails for unconnected 8th,16th,32th and 64th notes
	INVERTED_FLAG, INVERTED_DOUBLE_FLAG,			// Inverted flags
	INVERTED_TRIPLE_FLAG, INVERTED_QUADRUPLE_FLAG,	// Inverted flags
	AUGMENTATION_DOT,								// Aug. dot for notes and rests
	WHOLE_REST,	HALF_REST, QUARTER_REST, EIGHTH_REST,// Rests
	FONTELEMENT_16THREST,							// Rests
	FONTELEMENT_32THREST,                           // Rests
	FONTELEMENT_64THREST,				   // Rests
	DIGIT_0, DIGIT_1, DIGIT_2, DIGIT_3, DIGIT_4,		// Time signature numbers
	DIGIT_5, DIGIT_6, DIGIT_7, DIGIT_8, DIGIT_9,
	TIMESIGNATURE_C, TIMESIGNATURE_C_BARRE,			// Common time & cut common time
	PM, LETRING, LETRING_THROUGHOUT,				// Palm mute & let ring
	FONTELEMENT_8VA, FONTELEMENT_8VB, FONTELEMENT_15MA, FONTELEMENT_15MB,  // Octavas
	ACCEL, RALL,									// Accelerando and rallentando
	CODA, SEGNO, FINE, DACAPO, DCALCODA,            // Directions of the score
	DCALDOUBLECODA, DCALFINE, DASEGNO, DASEGNOSEGNO, DSALCODA,
	DSALDOUBLECODA, DSSALCODA, DSSALDOUBLECODA, DSALFINE, DSSALFINE,
	DACODA, DADOUBLECODA, TREMOLOPICKING, 			// Tremolo picking
	TREMOLOPICKING_DOUBLE, TREMOLOPICKING_QUAD,		// Tremolo picking
	TRILL,											// Trill
	FORCE_BREAKLINE, PREVENT_BREAKLINE,				// Breakline settings
    OPEN_PARENTHESIS, CLOSE_PARENTHESIS,				// Parentheses
    OPEN_PARENTHESIS_GHOST, CLOSE_PARENTHESIS_GHOST,	// Parentheses
    PPP, PP, P, MP, MF, F, FF, FFF,					// Dynamics
    SIMILEMARK, SIMILEMARK_DOUBLE, 			// Simile marks
    INVALID_SIMILEMARK, INVALID_SIMILEMARK_DOUBLE,	// Simile marks. In case of invalid usage
    OPEN_PARENTHESIS_FREETIME, CLOSE_PARENTHESIS_FREETIME,	// Parentheses used for freetime measures
    FREETIME,										// Freetime mark
    FERMATA_SHORT, FERMATA_MEDIUM, FERMATA_LONG,	// Fermati
    GRUPETTO, GRUPETTO_INVERTED,                    // Ornaments
    MORDENT, MORDENT_UPPER,
    ARPEGGIO,										// Arpeggio
    SLASHHEAD,										// Comping slashes
    SLASH_WHOLE_HEAD,
    PICK_STROKE_UP, PICK_STROKE_DOWN,				// Pick strokes
    FINGERING_P, FINGERING_I, FINGERING_M,			// Fingerings
    FINGERING_A, FINGERING_C, FINGERING_T, 			// Fingerings
    FINGERING_X, FINGERING_E, FINGERING_O,			// Fingerings
    FINGERING_1, FINGERING_2, FINGERING_3, FINGERING_4, FINGERING_0,	     // Fingerings
    STACCATO, STACCATISSIMO, TENUTO, STRONGACCENT, 	// Articulations & accents
    ACCENTUATED, 									// Articulations & accents
    GLISSANDO,										// Glissando
    PORTAMENTO, DEGREE, OSLASH, TRIANGLE,RASGUEADO,
    SLIDE,											// Slide
    SYSTEM_SEPARATOR, BARMUTE,
    TRIPLETFEEL_8TH, TRIPLETFEEL_16TH,		// Triplet feel, 8th 16th
    TRIPLETDOTTED_8TH, TRIPLETDOTTED_16TH,		// Triplet dotted feel 8th 16th
    TRIPLETSCOTTISH_8TH, TRIPLETSCOTTISH_16TH,	// Triplet scottish feel 8th 16th
    NOTRIPLET, 										// No triplet feel
    VIBRATO, WIDEVIBRATO,	// Vibratos
    FONTELEMENT_8THSTROKE, FONTELEMENT_16THSTROKE, FONTELEMENT_32THSTROKE,	// Strokes
  	/**
  	 * Not a glyph; use it to size arrays indexed by ordinal. New elements must go before it.
  	 */
  	COUNT											// Number of font elements
}
