package com.prilevio.guitarpro.scorestructure;

public class GPTypes {

	/**
	 * Both name tables are indexed by pitch class 0-11 with 0 = C; they differ only in spelling
	 * black keys as sharps or flats.
	 */
	public static final String[] sharpNoteNames = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
	public static final String[] flatNoteNames = { "C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B" };
	/**
	 * Indexed by NoteName ordinal (C..B); NoteName.Invalid has ordinal 7 and falls outside this
	 * table.
	 */
	public static final int[] noteNameToPitch = {
			0, 2, 4, 5, 7, 9, 11
	};
	
	/**
	 * Row = root pitch class, column = degree index 0-6; each entry is (root + major-scale step) %
	 * 12, e.g. row 9 (A), column 2 gives 9 + 4 = 13 % 12 = 1.
	 */
	static final int[][] degreeToPitch = { { 0, 2, 4, 5, 7, 9, 11 }, { 1, 3, 5, 6, 8, 10, 0 }, { 2, 4, 6, 7, 9, 11, 1 }, { 3, 5, 7, 8, 10, 0, 2 },
			{ 4, 6, 8, 9, 11, 1, 3 }, { 5, 7, 9, 10, 0, 2, 4 }, { 6, 8, 10, 11, 1, 3, 5 }, { 7, 9, 11, 0, 2, 4, 6 }, { 8, 10, 0, 1, 3, 5, 7 },
			{ 9, 11, 1, 2, 4, 6, 8 }, { 10, 0, 2, 3, 5, 7, 9 }, { 11, 1, 3, 4, 6, 8, 10 } };
	
	/**
	 * Spells each pitch class with sharps: index 1 gives C, paired with Sharp in
	 * pitchToMajorAccidental.
	 */
	static final NoteName[] pitchToMajorNoteName = {
		NoteName.C, NoteName.C, NoteName.D, NoteName.D, NoteName.E, NoteName.F,
		NoteName.F, NoteName.G, NoteName.G, NoteName.A, NoteName.A, NoteName.B
	};
	
	/**
	 * Spells each pitch class with flats: index 1 gives D, paired with Flat in
	 * pitchToMinorAccidental.
	 */
	static final NoteName[] pitchToMinorNoteName = {
		NoteName.C, NoteName.D, NoteName.D, NoteName.E, NoteName.E, NoteName.F,
		NoteName.G, NoteName.G, NoteName.A, NoteName.A, NoteName.B, NoteName.B
	};
	
	static final NoteAccidental[] pitchToMajorAccidental = {
		NoteAccidental.Natural, NoteAccidental.Sharp, NoteAccidental.Natural, NoteAccidental.Sharp, NoteAccidental.Natural,
		NoteAccidental.Natural, NoteAccidental.Sharp, NoteAccidental.Natural, NoteAccidental.Sharp, NoteAccidental.Natural,
		NoteAccidental.Sharp, NoteAccidental.Natural
	};
	
	static final NoteAccidental[] pitchToMinorAccidental = {
		NoteAccidental.Natural, NoteAccidental.Flat, NoteAccidental.Natural, NoteAccidental.Flat, NoteAccidental.Natural,
		NoteAccidental.Natural, NoteAccidental.Flat, NoteAccidental.Natural, NoteAccidental.Flat, NoteAccidental.Natural,
		NoteAccidental.Flat, NoteAccidental.Natural
	};
	
	
	/**
	 * Get the interval associated with the XML string.
	 * @return Associated interval.
	 */
	public static Interval intervalFromXML(String s) {
		if (s == null)
			return Interval.Unison;
		if (s.equalsIgnoreCase("Second"))
			return Interval.Second;
		if (s.equalsIgnoreCase("Third"))
			return Interval.Third;
		if (s.equalsIgnoreCase("Fourth"))
			return Interval.Fourth;
		if (s.equalsIgnoreCase("Fifth"))
			return Interval.Fifth;
		if (s.equalsIgnoreCase("Sixth"))
			return Interval.Sixth;
		if (s.equalsIgnoreCase("Seventh"))
			return Interval.Seventh;
		if (s.equalsIgnoreCase("Octave"))
			return Interval.Octave;
		if (s.equalsIgnoreCase("Ninth"))
			return Interval.Ninth;
		if (s.equalsIgnoreCase("Eleventh"))
			return Interval.Eleventh;
		if (s.equalsIgnoreCase("Thirteenth"))
			return Interval.Thirteenth;
		return Interval.Unison; // default value
	}

	/**
	 * Get the degree alteration associated with the XML string.
	 * @return Associated degree alteration.
	 */
	public static Alteration alterationFromXML(String s) {
		if (s == null)
			return Alteration.Perfect;
		if (s.equalsIgnoreCase("DoublyDiminished"))
			return Alteration.DoublyDiminished;
		if (s.equalsIgnoreCase("Diminished"))
			return Alteration.Diminished;
		if (s.equalsIgnoreCase("Minor"))
			return Alteration.Minor;
		if (s.equalsIgnoreCase("Major"))
			return Alteration.Major;
		if (s.equalsIgnoreCase("Augmented"))
			return Alteration.Augmented;
		if (s.equalsIgnoreCase("DoublyAugmented"))
			return Alteration.DoublyAugmented;
		return Alteration.Perfect; // default value
	}

	/**
	 * Get the degree alteration associated from GP5 encoding.
	 * @return Associated degree alteration.
	 */
	public static Alteration alterationFromGP5Stream(int b) {
		if (b == 2)
			return Alteration.Augmented;
		if (b == 1)
			return Alteration.Diminished;
		return Alteration.Perfect; // default value
	}

	/**
	 * Get the string associated with left hand fingering values.
	 * @return Associated fingering string.
	 */
	public static String fingeringFromXML(String s) {
		if (s == null)
			return null;
		if (s.equalsIgnoreCase("Thumb"))
			return "T";
		else if (s.equalsIgnoreCase("Index"))
			return "1";
		else if (s.equalsIgnoreCase("Middle"))
			return "2";
		else if (s.equalsIgnoreCase("Ring"))
			return "3";
		else if (s.equalsIgnoreCase("Pinky"))
			return "4";
		// Unrecognised names pass through unchanged, so callers may receive arbitrary text.
		return s;
	}

	/**
	 * 0 maps to the thumb ("T") and 1-4 to finger digits; out-of-range values give the literal
	 * "None", not null.
	 */
	public static String fingeringFromGP5Stream(int b) {
		if (b < 0 || b > 4) {
			return "None";
		}

		return b == 0 ? "T" : String.valueOf(b);
	}

	/**
	 * Get the note name value from a string.
	 * @return Note name value.
	 */
	public static NoteName noteNameFromXML(String s) {
		if (s == null)
			return NoteName.Invalid;
		if (s.equalsIgnoreCase("C"))
			return NoteName.C;
		if (s.equalsIgnoreCase("D"))
			return NoteName.D;
		if (s.equalsIgnoreCase("E"))
			return NoteName.E;
		if (s.equalsIgnoreCase("F"))
			return NoteName.F;
		if (s.equalsIgnoreCase("G"))
			return NoteName.G;
		if (s.equalsIgnoreCase("A"))
			return NoteName.A;
		if (s.equalsIgnoreCase("B"))
			return NoteName.B;
		return NoteName.Invalid; // default value
	}

	/**
	 * Get the note accidental value from a string.
	 * @return Note accidental value.
	 */
	public static NoteAccidental noteAccidentalFromXML(String s) {
		if (s == null)
			return NoteAccidental.Natural;
		if (s.equalsIgnoreCase("DoubleFlat"))
			return NoteAccidental.DoubleFlat;
		if (s.equalsIgnoreCase("Flat"))
			return NoteAccidental.Flat;
		if (s.equalsIgnoreCase("Natural"))
			return NoteAccidental.Natural;
		if (s.equalsIgnoreCase("DoubleSharp"))
			return NoteAccidental.DoubleSharp;
		if (s.equalsIgnoreCase("Sharp"))
			return NoteAccidental.Sharp;
		return NoteAccidental.Natural; // default value
	}

	/**
	 * Computing pitch value
	 * <i>pitch 0 is C, and pitch_x + 1 > pitch_x</i>
	 */
	public static int pitchFromNoteNameAndAccidental(GPTypes.NoteName name, GPTypes.NoteAccidental acc) {
		// Passing NoteName.Invalid indexes past the 7-entry table and throws
		// ArrayIndexOutOfBoundsException.
		int res = noteNameToPitch[name.ordinal()];
		switch (acc) {
		case DoubleFlat:
			// Adding 10 or 11 instead of subtracting keeps the result in 0-11; e.g. C flat is (0 +
			// 11) % 12 = 11.
			res = (res + 10) % 12;
			break;
		case Flat:
			res = (res + 11) % 12;
			break;
		case Sharp:
			res = (res + 1) % 12;
			break;
		case DoubleSharp:
			res = (res + 2) % 12;
			break;
		default:
			break;
		}
		return res;
	}
	
	/**
	 * Compute the pitch class (0-11) of the input degree.
	 * @param degree - Degree to compute.
	 * @param pc - Chord pitch class.
	 * @return Pitch class of the degree.
	 */
	public static int degreeToTone(Degree degree, Chord.PitchClass pc) {
		int tone;
		int pitch = pitchFromNoteNameAndAccidental(pc.getName(), pc.getAccidental());
		// Taking the value modulo 7 folds the compound intervals onto simple ones: Octave (7) to
		// column 0, Ninth (8) to 1, Eleventh (10) to 3, Thirteenth (12) to 5. These are
		// Interval.value(), not ordinals.
		tone = degreeToPitch[pitch][degree.getInterval().value() % 7]; 
		
		switch (degree.getInterval()) {
		case Unison:
		{
			break;
		}
		case Third:
		case Second:
		{
			// The table gives the major step, so a minor second or third lowers it by one; +12
			// before % keeps it non-negative when the result would be -1.
			if (degree.getAlteration() == Alteration.Minor) {
				tone--;
				tone = (tone + 12) % 12;
			}
			break;
		}
		case Fifth:
		case Ninth:
		case Eleventh:
		case Thirteenth:
		{
			if(degree.getAlteration() == Alteration.Diminished) {
				tone--;
				tone = (tone + 12) % 12;
			} else if(degree.getAlteration() == Alteration.Augmented) {
				tone++;
				// Incrementing from at most 11 gives 12, which wraps to 0.
				tone = (tone % 12);
			}
			break;
		}
		// The table gives the major seventh; minor lowers one semitone and diminished lowers two,
		// e.g. C dim7 is 11 - 2 = 9.
		case Seventh:
		{
			if(degree.getAlteration() == Alteration.Diminished) {
				tone-=2;
				tone = (tone + 12) % 12;
			} else if(degree.getAlteration() == Alteration.Minor) {
				tone--;
				tone = (tone + 12) % 12;
			}
			break;
		}
		default:
			break;
		}

		return tone;
	}

	/**
	 * Chord TYPE declaration
	 */
	public enum ChordType {
		/**
		 * value() is the ordinal minus one, so Type_None is -1 and Type_M is 0.
		 */
		Type_None(-1), Type_M(0), Type_7(1), Type_7M(2), Type_6(3), Type_m(4), Type_m7(5), Type_m7M(6), Type_m6(7), Type_sus2(8), Type_sus4(
				9), Type_7sus2(10), Type_7sus4(11), Type_dim(12), Type_aug(13), Type_5(14), Type_dim7(15), Type_7Msus2(16), Type_7Msus4(17), Type_9(
				18), Type_7M9(19), Type_m9(20), Type_m7M9(21), Type_11(22), Type_7M11(23), Type_m11(24), Type_m7M11(25), Type_13(26), Type_7M13(
				27), Type_m13(28), Type_m7M13(29);
		private int value = 0;

		ChordType(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		void setValue(int val) {
			value = val;
		}
	}

	/**
	 * Interval DECLARATION
	 */
	public enum Interval {
		/**
		 * Values past Octave skip numbers (Ninth 8, Eleventh 10, Thirteenth 12) and so differ from
		 * the ordinals; table lookups use the values.
		 */
		Unison(0), Second(1), Third(2), Fourth(3), Fifth(4), Sixth(5), Seventh(6), Octave(7), Ninth(8), Eleventh(10), Thirteenth(12);
		private int value = 0;

		Interval(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/**
	 * Degree ALTERATION DECLARATION
	 */
	public enum Alteration {
		DoublyDiminished, Diminished, Minor, Perfect, Major, Augmented, DoublyAugmented
	}

	/**
	 * Note names DECLARATION
	 */
	public enum NoteName {
		C, D, E, F, G, A, B, Invalid
	}

	/**
	 * Note accidentals DECLARATION
	 */
	public enum NoteAccidental {
		DoubleFlat, Flat, Natural, Sharp, DoubleSharp
	}

}
