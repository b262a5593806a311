package com.prilevio.guitarpro.importers.gp5;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes one small song as GP3 (300), GP4 (406), GP5.00 (500) or GP5.10 (510) bytes.
 * Three 4/4 measures on one six-string track: measure 1 opens a repeat and holds a chord (Am), a
 * full bend and a half rest; measure 2 closes the repeat (two plays) as ending 1 and holds a grace
 * note before a fret 5, the same note tied (written as fret 0), and an open low E carrying a mix
 * table tempo change to 140; measure 3 is ending 2 with the marker "Outro" and a whole rest.
 */
public final class GPSongWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final int major;
	private final int version;
	private final String lyrics;

	private GPSongWriter(int version, String lyrics) {
		this.version = version;
		this.lyrics = lyrics;
		// For example, 406 gives major 4.
		this.major = version / 100;
	}

	public static byte[] song(int version) {
		return song(version, "");
	}

	/** The song with the given lyrics on the first line (GP4 and GP5), from measure 1 on. */
	static byte[] song(int version, String lyrics) {
		GPSongWriter w = new GPSongWriter(version, lyrics);
		w.write();
		return w.out.toByteArray();
	}

	/**
	 * out.write keeps only the low 8 bits, so -1 and 0xff write the same byte.
	 */
	private void b(int... values) {
		for (int v : values)
			out.write(v);
	}

	/**
	 * Little-endian: 300 is written as 0x2C, 0x01, 0, 0.
	 */
	private void i(int... values) {
		for (int v : values)
			b(v, v >> 8, v >> 16, v >> 24);
	}

	private void pad(int count) {
		out.write(new byte[count], 0, count);
	}

	// length byte, then the text in a field of the given size
	private void str(String s, int size) {
		// Each character becomes one ISO-8859-1 byte. The size must be at least the length,
		// otherwise pad gets a negative count and throws.
		b(s.length());
		out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
		pad(size - s.length());
	}

	/**
	 * An int of length + 1, then the length byte and the text with no padding; "Outro" gives 6, 0,
	 * 0, 0, 5 and five letters.
	 */
	private void ibs(String s) {
		i(s.length() + 1);
		str(s, s.length());
	}

	private void write() {
		// For example, 406 gives "FICHIER GUITAR PRO v4.06", padded to 30 bytes.
		str(String.format("FICHIER GUITAR PRO v%d.%02d", major, version % 100), 30);
		// GP5 has a separate composer field, so it writes nine fields against eight.
		String[] info = major == 5
				? new String[] {"Opening Song", "", "The Band", "First Album", "Lyricist", "Composer", "2024", "Tabber", ""}
				: new String[] {"Opening Song", "", "The Band", "First Album", "Lyricist", "2024", "Tabber", ""};
		for (String field : info)
			ibs(field);
		i(0);	// notice lines
		if (major < 5)
			b(0);	// triplet feel
		if (major >= 4) {
			i(lyrics.isEmpty() ? 0 : 1);	// lyrics track
			// The first lyrics line starts at measure 1 and is followed by its text. The four
			// remaining lines are empty.
			i(1, lyrics.length());
			out.write(lyrics.getBytes(StandardCharsets.ISO_8859_1), 0, lyrics.length());
			for (int k = 1; k < 5; k++)
				i(0, 0);
		}
		if (version >= 510) {
			i(100, 0);
			pad(11);
		}
		if (major == 5) {
			pad(30);
			for (int k = 0; k < 10; k++)
				ibs("");
			ibs("Moderate");
		}
		i(100);	// tempo
		if (version >= 510)
			b(0);
		if (major == 5) {
			b(0);
			i(0);
		} else {
			i(0);
			if (major == 4)
				b(0);
		}
		// 64 channel entries of 12 bytes each.
		for (int k = 0; k < 64; k++) {
			i(29);
			b(13, 8, 0, 0, 0, 0, 0, 0);
		}
		if (major == 5) {
			for (int k = 0; k < 19; k++)
				b(0xff, 0xff);
			i(0);
		}
		// These counts must match the measure headers and measure bodies written below.
		i(3, 1);	// measures, tracks

		// measure headers
		b(0x07, 4, 4);
		if (major == 5)
			b(0, 0, 0, 0, 0, 0);	// beams, blank, triplet feel
		if (major == 5)
			b(0, 0x18, 2, 1, 0);
		else
			b(0x18, 1, 1);
		if (major == 5) {
			b(0, 0x30);
			ibs("Outro");
			b(255, 0, 0, 0, 2, 0);
		} else {
			b(0x30, 2);
			ibs("Outro");
			b(255, 0, 0, 0);
		}

		// track
		if (major == 5)
			b(0);
		b(0);
		str("Lead", 40);
		// Six strings, then seven tuning slots with the highest string first; the seventh slot is
		// unused.
		i(6, 64, 59, 55, 50, 45, 40, 0, 1, 1, 2, 24, 0);
		b(0, 0, 0, 0);
		if (major == 5) {
			b(3, 0, 0, 0);
			pad(25 + 12);
			if (version >= 510) {
				pad(8);
				ibs("");
				ibs("");
			} else {
				pad(3);
			}
			pad(version >= 510 ? 1 : 2);
		}

		// measure 1: chord, bend, half rest
		i(3);
		b(0x02, 0);
		chord();
		b(1 << 5);
		note(0x20, 1, 1);
		beatEnd();
		b(0x00, 0, 1 << 4);
		note(0x28, 1, 2);
		effects(0x01);
		b(1);
		i(100, 3, 0, 0);
		b(0);
		i(30, 100);
		b(0);
		i(60, 100);
		b(0);
		beatEnd();
		b(0x40, 2, 0xff, 0);
		beatEnd();
		measureEnd();

		// measure 2: grace note, tie, tempo change
		i(3);
		b(0, 0, 1 << 6);
		note(0x28, 1, 5);
		effects(0x10);
		b(3, 6, 0, 3);
		if (major == 5)
			b(0);
		beatEnd();
		b(0, 0, 1 << 6);
		// Written with fret 0; the loader is expected to copy fret 5 from the previous note.
		note(0x20, 2, 0);
		beatEnd();
		b(0x10, 0xff);
		mixTable();
		b(1 << 1);
		note(0x20, 1, 0);
		beatEnd();
		measureEnd();

		// measure 3: whole rest
		i(1);
		b(0x40, 2, 0xfe, 0);
		beatEnd();
		measureEnd();
	}

	/**
	 * GP5 adds one byte after the fret.
	 */
	private void note(int flags, int type, int fret) {
		b(flags, type, fret);
		if (major == 5)
			b(0);
	}

	private void effects(int flags1) {
		b(flags1);
		if (major >= 4)
			b(0);
	}

	private void beatEnd() {
		if (major == 5)
			b(0, 0);
	}

	// GP5: a second voice with one empty beat, then the line break byte
	private void measureEnd() {
		if (major == 5) {
			i(1);
			b(0x40, 0, 0, 0, 0, 0, 0);
		}
	}

	private void chord() {
		b(1, 0, 0, 0, 0);	// new format, flat names, blanks
		if (major == 3) {
			i(9, 4, 0, 9, 0);
			b(0);
			str("Am", 22);
			i(0, 0, 0, 1, 0, 1, 2, 2, 0, -1, 0, 0, 0, 0, 0, 0, 0);
			b(1, 1, 1, 1, 1, 1, 1, 0);
		} else {
			b(9, 4, 0);
			i(9, 0);
			b(0);
			str("Am", 22);
			b(0, 0, 0);
			i(1, 0, 1, 2, 2, 0, -1, -1);
			b(0);
			pad(15);
			b(1, 1, 1, 1, 1, 1, 1, 0);
			b(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 1);
		}
	}

	private void mixTable() {
		b(0xff);
		if (major == 5)
			pad(16);
		b(0xff, 0xff, 0xff, 0xff, 0xff, 0xff);
		if (major == 5)
			ibs("");
		// Only the tempo is set; the 0xff entries before it leave the other values unchanged.
		i(140);
		b(0);	// tempo transition
		if (version >= 510)
			b(0);
		if (major >= 4)
			b(0);
		if (major == 5) {
			b(0xff);
			if (version >= 510) {
				ibs("");
				ibs("");
			}
		}
	}
}
