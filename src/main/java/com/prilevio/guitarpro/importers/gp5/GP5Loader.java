package com.prilevio.guitarpro.importers.gp5;

import android.util.Log;

import com.prilevio.guitarpro.importers.GPLoader;
import com.prilevio.guitarpro.importers.ScoreImporter;
import com.prilevio.guitarpro.importers.ScoreInformations;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads Guitar Pro 3, 4 and 5 (5.00 and 5.10) files. The whole stream is read into memory and
 * parsed as little-endian data, so the caller may close it right after. A stream that is not such a
 * file, or that is cut short, gives null.
 */
public class GP5Loader implements GPLoader {

	/**
	 * General MIDI percussion note, drum kit element, variation: the element and variation indexes
	 * the drum staff and the drum kit player use. Notes missing here keep element -1.
	 */
	private static final int[][] DRUM_NOTES = {
			{35, 0, 0}, {36, 0, 0},										// kick
			{38, 1, 0}, {40, 1, 0}, {91, 1, 1}, {37, 1, 2},				// snare: hit, rim shot, side stick
			{99, 2, 0}, {100, 2, 1}, {56, 3, 0}, {102, 4, 0}, {103, 4, 1},	// cowbells low, medium, high
			{41, 5, 0}, {43, 5, 0}, {45, 6, 0}, {47, 7, 0}, {48, 8, 0}, {50, 9, 0},	// toms, low to high
			{42, 10, 0}, {92, 10, 1}, {46, 10, 2}, {44, 11, 0},			// hi-hat closed, half, open; pedal
			{57, 12, 0}, {98, 12, 1}, {49, 13, 0}, {97, 13, 1},			// crashes
			{55, 14, 0}, {95, 14, 1},									// splash
			{51, 15, 0}, {59, 15, 0}, {93, 15, 1}, {53, 15, 2}, {127, 15, 2},	// ride: middle, edge, bell
			{52, 16, 0}, {96, 16, 1},									// china
	};

	/** Slide types of the GP4 slide byte, from -2 to 4. */
	private static final Note.SlideType[] GP4_SLIDES = {
			Note.SlideType.INTO_FROM_ABOVE, Note.SlideType.INTO_FROM_BELOW, Note.SlideType.NONE,
			Note.SlideType.SHIFT, Note.SlideType.LEGATO, Note.SlideType.OUT_DOWN, Note.SlideType.OUT_UP
	};

	/** Slide types of the GP5 slide flags, bit 0 to bit 5. */
	private static final Note.SlideType[] GP5_SLIDES = {
			Note.SlideType.SHIFT, Note.SlideType.LEGATO, Note.SlideType.OUT_DOWN,
			Note.SlideType.OUT_UP, Note.SlideType.INTO_FROM_BELOW, Note.SlideType.INTO_FROM_ABOVE
	};

	private static final String[] ORCHESTRA_TYPES = {"vln", "vla", "cello", "ctbass"};

	// Beat effects that GP stores on the beat but the model keeps on each note
	private static final int FX_VIBRATO = 0x01;
	private static final int FX_WIDE_VIBRATO = 0x02;
	private static final int FX_NATURAL_HARMONIC = 0x04;
	private static final int FX_ARTIFICIAL_HARMONIC = 0x08;
	private static final int FX_TAPPING = 0x10;

	public GP5Loader() {
	}

	@Override
	public boolean canImportData(InputStream dataHandle) {
		// typeFromStream marks, peeks at the header and resets, so the stream is not consumed.
		ScoreImporter.ScoreType type = ScoreImporter.typeFromStream(dataHandle);
		return type == ScoreImporter.ScoreType.GP3 || type == ScoreImporter.ScoreType.GP4
				|| type == ScoreImporter.ScoreType.GP5;
	}

	@Override
	public List<String> defaultLoaderExtensions() {
		return Arrays.asList("gp3", "gp4", "gp5");
	}

	@Override
	public ScoreInformations getScoreInformations(InputStream dataHandle) {
		try {
			// The whole stream is read even though only the header is parsed.
			Parser parser = new Parser(readAll(dataHandle));
			String[] info = parser.readHeader();
			ScoreInformations informations = new ScoreInformations();
			informations.setTitle(info[0]);
			informations.setSubTitle(info[1]);
			informations.setArtist(info[2]);
			informations.setAlbum(info[3]);
			informations.setLyricsWriter(info[4]);
			informations.setMusicWriter(info[5]);
			informations.setCopyright(info[6]);
			informations.setTabber(info[7]);
			informations.setScoreType(parser.major == 3 ? ScoreImporter.ScoreType.GP3
					: parser.major == 4 ? ScoreImporter.ScoreType.GP4 : ScoreImporter.ScoreType.GP5);
			return informations;
		} catch (Exception e) {
			Log.e("GP5Loader", "Unable to read score informations: " + e);
			return null;
		}
	}

	@Override
	public boolean isFileLockingEnabled() {
		return false;
	}

	@Override
	public boolean isDataLocked(InputStream dataHandle) {
		return false;
	}

	@Override
	public Score loadLockedScoreAt(InputStream dataHandle, String password) {
		// GP3-5 files have no locking here.
		return loadScoreAt(dataHandle);
	}

	@Override
	public Score loadScoreAt(InputStream dataHandle) {
		// -1 for both means every track and every bar.
		return loadRestrictedScoreAt(dataHandle, -1, -1);
	}

	/**
	 * The two ints are used as GPXLoader hands them to its parser: the only track to keep and the
	 * number of bars to read, -1 meaning all.
	 */
	@Override
	public Score loadRestrictedScoreAt(InputStream dataHandle, int trackIndex, int barCount) {
		try {
			return new Parser(readAll(dataHandle)).load(trackIndex, barCount);
		} catch (Exception e) {
			// Not a GP3-5 file, or cut short: no score.
			Log.e("GP5Loader", "Unable to load score: " + e);
			return null;
		}
	}

	/**
	 * Reads until the end of the stream and does not close it.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * State of one load. Reads past the end throw BufferUnderflowException, which the loader turns
	 * into a null score.
	 */
	private static final class Parser {
		private final ByteBuffer data;
		private int major;
		private int version;	// major * 100 + minor, e.g. 510

		private Score score;
		private final List<Track> tracks = new ArrayList<Track>();
		private final List<MixTableEvent> mixEvents = new ArrayList<MixTableEvent>();
		private final List<Integer> mixEventVoices = new ArrayList<Integer>();

		Parser(byte[] bytes) {
			data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		}

		//
		// --- Primitives ---
		//
		private int u8() {
			// Masking gives 0 to 255 rather than a signed value.
			return data.get() & 0xff;
		}

		private int s8() {
			return data.get();
		}

		private boolean bool() {
			return data.get() != 0;
		}

		private int s16() {
			return data.getShort();
		}

		private int s32() {
			return data.getInt();
		}

		private void skip(int count) {
			// Moving past the end throws IllegalArgumentException, which the loader also turns
			// into null.
			data.position(data.position() + count);
		}

		private String chars(int count) throws IOException {
			// This check keeps a bad size from allocating an array larger than the data left.
			if (count < 0 || count > data.remaining())
				throw new IOException("Bad string size " + count);
			byte[] bytes = new byte[count];
			data.get(bytes);
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}

		// A length byte, then a field of the given size holding the characters.
		private String byteSizeString(int size) throws IOException {
			int length = u8();
			// The whole field is always consumed, whatever the length byte says, so padding is
			// skipped. A length larger than the field is cut to the field size. byteSizeString(30)
			// reads 31 bytes.
			return chars(size).substring(0, Math.min(length, size));
		}

		// An int giving the size of what follows, then a length byte and the characters.
		private String intByteSizeString() throws IOException {
			// The int counts the length byte as well as the field, so the field is one byte
			// shorter. For example, an int of 6 is followed by a length byte and a 5-byte field.
			return byteSizeString(s32() - 1);
		}

		private String intSizeString() throws IOException {
			return chars(s32());
		}

		//
		// --- Header ---
		//

		/**
		 * Reads the version and the information fields: title, subtitle, artist, album, words,
		 * music, copyright, tab, instructions, then the notice lines joined. GP3 and GP4 have a
		 * single author field, used for both words and music.
		 */
		String[] readHeader() throws IOException {
			String versionString = byteSizeString(30);
			if (!versionString.startsWith("FICHIER GUITAR PRO v") || versionString.length() < 24)
				throw new IOException("Not a Guitar Pro file");
			// For "FICHIER GUITAR PRO v5.10", the character at index 20 is '5' and substring(22,
			// 24) is "10", so version is 510. Non-digits make parseInt throw, and the loader turns
			// that into null.
			major = versionString.charAt(20) - '0';
			if (major < 3 || major > 5)
				throw new IOException("Unsupported version " + versionString);
			version = major * 100 + Integer.parseInt(versionString.substring(22, 24));

			String[] info = new String[10];
			for (int i = 0; i < 9; i++) {
				// GP3 and GP4 have one author field. When i is 5, nothing is read and the words
				// author at index 4 is copied.
				info[i] = (i == 5 && major < 5) ? info[4] : intByteSizeString();
			}
			StringBuilder notice = new StringBuilder();
			// A negative line count reads no notice lines.
			int lines = s32();
			for (int i = 0; i < lines; i++) {
				if (i > 0)
					notice.append('\n');
				notice.append(intByteSizeString());
			}
			info[9] = notice.toString();
			return info;
		}

		//
		// --- Score ---
		//
		Score load(int onlyTrack, int barLimit) throws IOException {
			String[] info = readHeader();
			score = new Score();
			score.setTitle(info[0]);
			score.setSubTitle(info[1]);
			score.setArtist(info[2]);
			score.setAlbum(info[3]);
			score.setWords(info[4]);
			score.setMusic(info[5]);
			score.setCopyright(info[6]);
			score.setTab(info[7]);
			score.setComments(info[9]);

			// GP3 and GP4 have one triplet feel for the whole score, GP5 one per measure
			boolean tripletFeel = major < 5 && bool();

			int lyricsTrack = 0;
			int[] lyricsBars = new int[5];
			String[] lyrics = new String[5];
			if (major >= 4) {
				lyricsTrack = s32();
				for (int i = 0; i < 5; i++) {
					lyricsBars[i] = s32();
					lyrics[i] = intSizeString();
				}
			}

			if (version >= 510) {
				// The master volume is stored in hundredths.
				score.addMasterVolumeAutomationOnBarPositionWithValueLinear(0, 0, s32() / 100f, false);
				skip(4 + 11);	// unused int, equalizer
			}
			if (major == 5) {
				skip(30);	// page size, margins, score size, header and footer flags
				for (int i = 0; i < 10; i++) {
					intByteSizeString();	// page header and footer texts
				}
				score.setTempoLabel(intByteSizeString());
			}
			int tempo = s32();
			if (version >= 510)
				skip(1);	// hide tempo

			int key;
			if (major == 5) {
				key = s8();
				skip(4);	// octave
			} else {
				key = s32();
				if (major == 4)
					skip(1);	// octave
			}

			int[] programs = new int[64];
			int[] volumes = new int[64];
			for (int i = 0; i < 64; i++) {
				programs[i] = s32();
				volumes[i] = u8();
				skip(7);	// balance, chorus, reverb, phaser, tremolo, 2 blanks
			}

			int[] directions = new int[19];
			if (major == 5) {
				for (int i = 0; i < 19; i++) {
					directions[i] = s16();
				}
				skip(4);	// master reverb
			}

			int measureCount = s32();
			int trackCount = s32();
			if (measureCount < 0 || trackCount < 0)
				throw new IOException("Bad measure or track count");
			// A negative barLimit reads all measures. The limit never exceeds the stored count.
			int barCount = barLimit < 0 ? measureCount : Math.min(barLimit, measureCount);

			List<MasterBar> masterBars = new ArrayList<MasterBar>();
			MasterBar previous = null;
			// All measure headers come before the tracks, so every one is read even past barCount.
			// kept stops sections from being added for bars that are dropped.
			for (int i = 0; i < measureCount; i++) {
				previous = readMeasureHeader(i, previous, key, tripletFeel, i < barCount);
				masterBars.add(previous);
			}

			for (int i = 0; i < trackCount; i++) {
				tracks.add(readTrack(i, programs, volumes));
			}
			if (major == 5)
				skip(version >= 510 ? 1 : 2);

			for (int i = 0; i < barCount; i++) {
				score.addMasterBar(masterBars.get(i));
			}
			if (major == 5)
				setDirections(directions);
			score.addTempoAutomationOnBarPositionWithValueAndReferenceLinear(0, 0, tempo, 2, false);
			for (int i = 0; i < trackCount; i++) {
				Track track = tracks.get(i);
				// A track left out still gets the score as parent, so its bars can be timed when
				// its mix table events are applied.
				if (onlyTrack < 0 || i == onlyTrack)
					score.addTrack(track);
				else
					track.setParentScore(score);	// timed for its tempo changes, not shown
			}

			// Measures are stored measure by measure, every track in each; later ones are not needed
			for (int m = 0; m < barCount; m++) {
				for (int t = 0; t < trackCount; t++) {
					// Every track of every kept measure is read, including tracks left out by
					// onlyTrack, because the measures of all tracks are interleaved in the stream.
					tracks.get(t).addBarAtStaffIndex(readMeasure(tracks.get(t), t, m), 0);
				}
			}

			// Ties and hammer-ons are linked after every bar of every track has been read, since
			// they look at notes that follow.
			linkTiesAndHammerOns();
			score.computeLookUpInformations();
			applyMixTableEvents();
			for (Track track : score.getTracks()) {
				track.adjustBarsClefAtStaffIndex(0);
				track.adjustReferenceVolume();
			}

			// lyricsTrack is 1-based. Lyrics are set only when that track is in the score.
			if (lyricsTrack >= 1 && lyricsTrack <= trackCount && score.getTracks().contains(tracks.get(lyricsTrack - 1))) {
				for (int i = 0; i < 5; i++) {
					if (lyrics[i].length() != 0)
						tracks.get(lyricsTrack - 1).setLyricsGP5ModeAtLineBeginingAtBarIndexAndBeatIndex(lyrics[i], i, Math.max(0, lyricsBars[i] - 1), 0);
				}
			}
			return score;
		}

		// GP5 direction signs: 1-based measure numbers, -1 for none
		private void setDirections(int[] d) {
			for (int i = 0; i < d.length; i++) {
				// The stored numbers are 1-based, so 5 becomes 4. Zero or negative becomes -1.
				d[i] = d[i] > 0 ? d[i] - 1 : -1;
			}
			score.setCodaBarNumber(d[0]);
			score.setDoubleCodaBarNumber(d[1]);
			score.setSegnoBarNumber(d[2]);
			score.setSegnoSegnoBarNumber(d[3]);
			score.setFineBarNumber(d[4]);
			score.setDaCapoBarNumber(d[5]);
			score.setDaCapoAlCodaBarNumber(d[6]);
			score.setDaCapoAlDoubleCodaBarNumber(d[7]);
			score.setDaCapoAlFineBarNumber(d[8]);
			score.setDaSegnoBarNumber(d[9]);
			score.setDaSegnoAlCodaBarNumber(d[10]);
			score.setDaSegnoAlDoubleCodaBarNumber(d[11]);
			score.setDaSegnoAlFineBarNumber(d[12]);
			score.setDaSegnoSegnoBarNumber(d[13]);
			score.setDaSegnoSegnoAlCodaBarNumber(d[14]);
			score.setDaSegnoSegnoAlDoubleCodaBarNumber(d[15]);
			score.setDaSegnoSegnoAlFineBarNumber(d[16]);
			score.setDaCodaBarNumber(d[17]);
			score.setDaDoubleCodaBarNumber(d[18]);
		}

		/**
		 * Time signature and key carry over from the previous measure. Repeat count is the number
		 * of plays (GP3/4 store the repeats); the alternate ending mask has bit n-1 for ending n
		 * (GP3/4 store the ending number).
		 */
		private MasterBar readMeasureHeader(int index, MasterBar previous, int key, boolean tripletFeel, boolean kept) throws IOException {
			// In GP5 every measure header except the first is preceded by one byte.
			if (major == 5 && previous != null)
				skip(1);
			int flags = u8();
			MasterBar bar = new MasterBar();
			bar.setSigNumerator(previous == null ? 4 : previous.getSigNumerator());
			bar.setSigDenominator(previous == null ? 4 : previous.getSigDenominator());
			bar.setSharpCount(previous == null ? clamp(key, -7, 7) : previous.getSharpCount());
			if ((flags & 0x01) != 0)
				bar.setSigNumerator(s8());
			if ((flags & 0x02) != 0)
				bar.setSigDenominator(s8());
			if (bar.getSigNumerator() <= 0 || bar.getSigDenominator() <= 0)
				throw new IOException("Bad time signature");
			bar.setRepeatBegin((flags & 0x04) != 0);
			if ((flags & 0x08) != 0) {
				bar.setRepeatEnd(true);
				// GP3/4 store the number of repeats, so adding 1 gives the number of plays. A
				// stored 1 becomes 2 plays.
				bar.setRepeatCount(s8() + (major == 5 ? 0 : 1));
			}
			if (major < 5 && (flags & 0x10) != 0) {
				int ending = u8();
				// Ending 3 gives mask 0b100 (4). Numbers outside 1 to 8 give no ending.
				bar.setAlternateEndingMask(ending >= 1 && ending <= 8 ? 1 << (ending - 1) : 0);
			}
			if ((flags & 0x20) != 0) {
				String name = intByteSizeString();
				skip(4);	// colour
				if (kept)
					score.addSectionNamedWithMarkerAtBarIndex(name, "", index);
			}
			// GP5 stores the ending mask after the marker, so this read cannot be merged with the
			// GP3/4 one above.
			if (major == 5 && (flags & 0x10) != 0)
				bar.setAlternateEndingMask(u8());
			if ((flags & 0x40) != 0) {
				bar.setSharpCount(clamp(s8(), -7, 7));
				skip(1);	// major or minor
			}
			bar.setDoubleBar((flags & 0x80) != 0);
			MasterBar.TripletFeel feel = tripletFeel ? MasterBar.TripletFeel.TRIPLET_8TH : MasterBar.TripletFeel.NO_TRIPLET_FEEL;
			if (major == 5) {
				// GP5 has beam groups only when the time signature changes. A blank byte takes the
				// place of the ending mask when there is none.
				if ((flags & 0x03) != 0)
					skip(4);	// beam groups
				if ((flags & 0x10) == 0)
					skip(1);
				int value = u8();
				feel = value == 1 ? MasterBar.TripletFeel.TRIPLET_8TH
						: value == 2 ? MasterBar.TripletFeel.TRIPLET_16TH : MasterBar.TripletFeel.NO_TRIPLET_FEEL;
			}
			bar.setTripletFeel(feel);
			return bar;
		}

		//
		// --- Tracks ---
		//

		/**
		 * GP tunings go from the highest string down; the model's go from the lowest up. The track
		 * starts with the volume of its MIDI channel.
		 */
		private Track readTrack(int index, int[] programs, int[] volumes) throws IOException {
			// GP5 puts one byte before the first track. Version 5.00 puts one before every track.
			if (major == 5 && (index == 0 || version < 510))
				skip(1);
			int flags = u8();
			Track track = new Track();
			track.setStaffCount(1);
			track.setName(byteSizeString(40));
			int stringCount = s32();
			if (stringCount < 1 || stringCount > 7)
				throw new IOException("Bad string count " + stringCount);
			Integer[] tuning = new Integer[stringCount];
			// Seven pitches are always stored, whatever the string count. With 6 strings, pitch 0
			// (the highest string) goes to tuning[5].
			for (int i = 0; i < 7; i++) {
				int pitch = s32();
				if (i < stringCount)
					tuning[stringCount - 1 - i] = pitch;
			}
			track.setTuning(new ArrayList<Integer>(Arrays.asList(tuning)));
			int port = s32();
			int channel = s32();
			skip(8);	// effect channel, fret count
			track.setCapo(s32());
			skip(4);	// colour
			// Port 1, channel 1 gives 0; port 2, channel 10 gives 25. The clamp keeps the index
			// inside the 64 channel arrays.
			int channelIndex = clamp((port - 1) * 16 + channel - 1, 0, 63);

			if (major == 5) {
				int display = s16();
				track.setAutoLetRing((display & 0x0200) != 0);
				track.setAutoBrush((display & 0x0400) != 0);
				track.setSolo((flags & 0x10) != 0);
				track.setMute((flags & 0x20) != 0);
				skip(2 + 25 + 12);	// accentuation, bank, humanize, RSE values, RSE instrument
				if (version >= 510) {
					skip(4 + 4);	// RSE effect number, equalizer
					intByteSizeString();
					intByteSizeString();
				} else {
					skip(3);
				}
			}

			// MIDI channel 10 is the General MIDI percussion channel, so it makes a drum track
			// even without the drum flag.
			setInstrument(track, (flags & 0x01) != 0 || channel == 10, flags, programs[channelIndex]);
			// The channel volume is divided by 16 to give the model's volume.
			track.addVolumeAutomationOnBarPositionWithValueLinear(0, 0, volumes[channelIndex] / 16f, false);
			return track;
		}

		// Instrument type from the GPX vocabulary, chosen by MIDI program, string count and flags
		private void setInstrument(Track track, boolean drums, int flags, int program) {
			int strings = track.stringCount();
			// Programs 32 to 39 are the General MIDI bass family. tuning.get(0) is the lowest
			// string once the tuning has been reversed.
			boolean bass = !drums && ((program >= 32 && program <= 39) || track.getTuning().get(0) < 33);
			String type;
			if (drums) {
				type = "drmkt";
			} else if ((flags & 0x04) != 0) {
				type = "bnj" + clamp(strings, 4, 6);
			} else if (bass) {
				type = (program == 32 ? "a-bass" : program == 35 ? "f-bass" : program == 36 || program == 37 ? "s-bass" : "e-bass")
						+ clamp(strings, 4, 7);
			} else if (program >= 40 && program <= 43 && strings == 4) {
				// This is only reached for programs 40 to 43, so the index stays within 0 to 3.
				type = ORCHESTRA_TYPES[program - 40];
			} else if (strings == 4) {
				type = "ukll4";
			} else if ((flags & 0x02) != 0) {
				type = "s-gtr12";
			} else {
				type = (program == 24 ? "n-gtr" : program == 25 ? "s-gtr" : "e-gtr") + clamp(strings, 6, 8);
			}
			track.setInstrType(type);
			track.setDrumkit(drums);
			track.setStringed(!drums);
			track.setBass(bass);
			track.setUkulele(type.startsWith("ukll"));
			track.setSoundbank(drums ? Conductor.soundBankByName("Drumkit") : Conductor.soundBankByMIDIValue(program));
		}

		//
		// --- Measures and beats ---
		//

		// GP5 has two voices per measure; a second voice holding only empty beats is left out.
		private Bar readMeasure(Track track, int trackIndex, int barIndex) throws IOException {
			Bar bar = new Bar();
			int voiceCount = major == 5 ? 2 : 1;
			for (int v = 0; v < voiceCount; v++) {
				Voice voice = new Voice();
				int beats = s32();
				// Voice 0 is always kept. The |= still calls readBeat for every beat, so the
				// stream stays in step; rewriting this as "used = used || readBeat(...)" would
				// stop reading beats once one was found.
				boolean used = v == 0;
				for (int i = 0; i < beats; i++) {
					used |= readBeat(voice, track, trackIndex, barIndex, v);
				}
				if (used)
					bar.setVoiceAtIndex(voice, v);
			}
			if (major == 5)
				skip(1);	// line break
			return bar;
		}

		/**
		 * Reads one beat and adds it to the voice, after the grace beat its notes carry. The voice
		 * stores clones, so both are complete before they are added. Returns false for an empty
		 * beat, which is kept as a rest.
		 */
		private boolean readBeat(Voice voice, Track track, int trackIndex, int barIndex, int voiceIndex) throws IOException {
			int flags = u8();
			boolean empty = false;
			if ((flags & 0x40) != 0)
				empty = u8() == 0;	// 0 empty, 2 rest
			Beat beat = new Beat();
			// The duration byte is an offset from the quarter note. The clamp keeps the index
			// within 0 to 10 for any byte.
			beat.setRhythm(Beat.RhythmValue.values()[clamp(Beat.RhythmValue.NOTEVALUE_QUARTER.value() + s8(), 0, 10)]);
			beat.setDots((flags & 0x01) != 0 ? 1 : 0);
			if ((flags & 0x20) != 0) {
				int tuplet = s32();
				// 3 gives 3:2, 5 to 7 give n:4, 9 to 13 give n:8. Any other value leaves the beat
				// without a tuplet.
				int den = tuplet == 3 ? 2 : (tuplet >= 5 && tuplet <= 7) ? 4 : (tuplet >= 9 && tuplet <= 13) ? 8 : 0;
				if (den != 0) {
					beat.setTupletNum(tuplet);
					beat.setTupletDen(den);
				}
			}
			if ((flags & 0x02) != 0)
				readChord(beat, track);
			if ((flags & 0x04) != 0)
				beat.setText(intByteSizeString());
			int noteEffects = (flags & 0x08) != 0 ? readBeatEffects(beat) : 0;
			List<MixTableEvent> events = (flags & 0x10) != 0 ? readMixTableChange() : null;
			Beat grace = readNotes(beat, track, noteEffects);
			// GP5 always stores these beat flags after the notes. Bit 0x0800 adds one byte.
			if (major == 5 && (s16() & 0x0800) != 0)
				skip(1);	// secondary beam break

			if (grace != null)
				voice.addBeat(grace);
			if (events != null) {
				for (MixTableEvent event : events) {
					event.setTrackIndex(trackIndex);
					event.setBarIndex(barIndex);
					// The grace beat is already in the voice at this point, so beatCount() gives
					// the index the main beat is about to take, not the grace beat's.
					event.setBeatIndex(voice.beatCount());
					mixEvents.add(event);
					mixEventVoices.add(voiceIndex);
				}
			}
			voice.addBeat(beat);
			return !empty;
		}

		/**
		 * Chords: the old format (name and six frets) in any version, GP3's new format with ints,
		 * GP4/GP5's with bytes, seven frets and fingerings. An identical chord already on the track
		 * is reused.
		 */
		private void readChord(Beat beat, Track track) throws IOException {
			Chord chord = new Chord();
			chord.setStringCount(track.stringCount());
			if (!bool()) {
				Chord.GP3Chord c = new Chord.GP3Chord();
				c.name = intByteSizeString();
				c.baseFret = s32();
				for (int i = 0; i < 6; i++) {
					// In the old format a base fret of 0 means no frets are stored. The strings
					// stay at -1 and the base fret becomes 1.
					c.frets[i] = c.baseFret != 0 ? s32() : -1;
				}
				if (c.baseFret == 0)
					c.baseFret = 1;
				chord.buildGP3Chord(c);
			} else if (major == 3) {
				Chord.GP3Chord c = new Chord.GP3Chord();
				c.sharp = bool();
				skip(3);
				c.root = s32();
				c.type = s32();
				c.ninthEleventhThirteenth = s32();
				c.bass = s32();
				c.dimaug = s32();
				c.add = bool();
				c.name = byteSizeString(22);
				c._5 = s32();
				c._9 = s32();
				c._11 = s32();
				c.baseFret = s32();
				for (int i = 0; i < 6; i++) {
					c.frets[i] = s32();
				}
				c.nbBar = s32();
				for (int[] values : new int[][] {c.barf, c.barci, c.barcf}) {
					for (int i = 0; i < 2; i++) {
						values[i] = s32();
					}
				}
				c.om1 = bool();
				c.om3 = bool();
				c.om5 = bool();
				c.om7 = bool();
				c.om9 = bool();
				c.om11 = bool();
				c.om13 = bool();
				skip(1);
				chord.buildGP3Chord(c);
			} else {
				Chord.GP4Chord c = new Chord.GP4Chord();
				c.sharp = bool();
				skip(3);
				c.root = u8();
				c.type = u8();
				c.ninthEleventhThirteenth = u8();
				c.bass = s32();
				c.dimaug = s32();
				c.add = bool();
				c.name = byteSizeString(22);
				c._5 = u8();
				c._9 = u8();
				c._11 = u8();
				c.baseFret = s32();
				for (int i = 0; i < 7; i++) {
					c.frets[i] = s32();
				}
				c.nbBar = u8();
				for (int[] values : new int[][] {c.barf, c.barci, c.barcf}) {
					for (int i = 0; i < 5; i++) {
						values[i] = u8();
					}
				}
				c.om1 = bool();
				c.om3 = bool();
				c.om5 = bool();
				c.om7 = bool();
				c.om9 = bool();
				c.om11 = bool();
				c.om13 = bool();
				skip(1);
				for (int i = 0; i < 7; i++) {
					c.fingering[i] = s8();
				}
				c.showDiagFingering = bool();
				chord.buildGP4Chord(c);
			}

			String id = null;
			for (Chord known : track.getChordCollection()) {
				if (known.compare(chord)) {
					id = known.getIdentifier();
					break;
				}
			}
			if (id == null) {
				// The new chord gets the current collection size as its id ("0", "1", ...). Ids
				// stay distinct as long as chords are only added here.
				id = String.valueOf(track.getChordCollection().size());
				chord.setIdentifier(id);
				track.addChord(chord);
			}
			beat.setChordId(id);
		}

		/**
		 * Beat effects. Returns the FX_ flags of those the model keeps on notes. Bend and tremolo
		 * bar values are fiftieths of a semitone, positions sixtieths of the beat.
		 */
		private int readBeatEffects(Beat beat) throws IOException {
			int flags1 = u8();
			int flags2 = major == 3 ? 0 : u8();
			// In GP3 the low four bits match FX_VIBRATO to FX_ARTIFICIAL_HARMONIC. In GP4/5 only
			// the two vibrato bits do.
			int noteEffects = flags1 & (major == 3 ? 0x0f : 0x03);
			beat.setFadeIn((flags1 & 0x10) != 0);
			if ((flags1 & 0x20) != 0) {
				int type = u8();	// 0 tremolo bar (GP3), 1 tapping, 2 slapping, 3 popping
				if (type == 1)
					noteEffects |= FX_TAPPING;
				beat.setSlap(type == 2);
				beat.setPop(type == 3);
				if (major == 3) {
					int value = s32();
					if (type == 0)
						setWhammyBar(beat, new float[] {0, 0, -value / 50f, 0.5f, 0.5f, 0, 1});
				}
			}
			if ((flags2 & 0x04) != 0)
				setWhammyBar(beat, readBendPoints());
			if ((flags1 & 0x40) != 0) {
				int first = s8();
				int second = s8();
				// GP5 stores the up duration first. GP3/4 store the down duration first.
				int up = major == 5 ? first : second;
				int down = major == 5 ? second : first;
				if (up > 0 || down > 0) {
					beat.setBrush(true);
					beat.setBrushIsUp(up > 0);
					// 1 is a 128th, each step doubles it
					beat.setBrushDurationInTicks(15 << (clamp(up > 0 ? up : down, 1, 6) - 1));
				}
			}
			beat.setRasgueado((flags2 & 0x01) != 0);
			if ((flags2 & 0x02) != 0)
				beat.setPickStroke(s8());	// 1 up, 2 down
			return noteEffects;
		}

		private void setWhammyBar(Beat beat, float[] shape) {
			if (shape == null)
				return;
			beat.setWhammyBar(true);
			beat.setWhammyBarOrigin(shape[0]);
			beat.setWhammyBarOriginOffset(shape[1]);
			beat.setWhammyBarMiddle(shape[2]);
			beat.setWhammyBarMiddleOffset1(shape[3]);
			beat.setWhammyBarMiddleOffset2(shape[4]);
			beat.setWhammyBarDestination(shape[5]);
			beat.setWhammyBarDestinationOffset(shape[6]);
		}

		/**
		 * Reads a bend or tremolo bar and reduces its points to origin, middle and destination:
		 * {origin, origin offset, middle, middle offset 1, middle offset 2, destination, destination
		 * offset}. The middle is the inner point farthest from the origin. Null without points.
		 */
		private float[] readBendPoints() throws IOException {
			skip(5);	// type, value
			int count = s32();
			// Each point takes 9 bytes. This bound rejects counts the data cannot hold before any
			// array is allocated.
			if (count < 0 || count > data.remaining() / 9)
				throw new IOException("Bad bend point count " + count);
			if (count == 0)
				return null;
			int[] position = new int[count];
			int[] value = new int[count];
			for (int i = 0; i < count; i++) {
				position[i] = s32();
				value[i] = s32();
				skip(1);	// vibrato
			}
			int last = count - 1;
			// Example: values 0, 100, 100, 0 at positions 0, 20, 40, 60. The middle is point 1,
			// middleEnd is point 2 and reached is point 3, giving {0, 0, 2, 0.33, 0.67, 0, 1}.
			int middle = count > 2 ? 1 : 0;
			for (int i = 2; i < last; i++) {
				if (Math.abs(value[i] - value[0]) > Math.abs(value[middle] - value[0]))
					middle = i;
			}
			int middleEnd = middle;
			while (middleEnd + 1 < last && value[middleEnd + 1] == value[middle])
				middleEnd++;
			int reached = last;
			while (reached > middleEnd + 1 && value[reached - 1] == value[last])
				reached--;
			boolean inner = count > 2;
			return new float[] {
					value[0] / 50f, position[0] / 60f,
					inner ? value[middle] / 50f : (value[0] + value[last]) / 100f,
					inner ? position[middle] / 60f : 0.5f,
					inner ? position[middleEnd] / 60f : 0.5f,
					value[last] / 50f, position[reached] / 60f
			};
		}

		private void setBend(Note note, float[] shape) {
			if (shape == null)
				return;
			float start = shape[0];
			float middle = shape[2];
			float end = shape[5];
			Note.BendType type;
			// The type depends only on the three values and on whether the note is tied. A tied
			// note continues a bend rather than starting one.
			if (start == middle && middle == end)
				type = note.isTieDestination() ? Note.BendType.HOLD : Note.BendType.PREBEND;
			else if (start <= middle && middle <= end)
				type = start != 0 && !note.isTieDestination() ? Note.BendType.PREBEND_N_BEND : Note.BendType.BEND;
			else if (start >= middle && middle >= end)
				type = note.isTieDestination() ? Note.BendType.RELEASE : Note.BendType.PREBEND_N_RELEASE;
			else
				type = Note.BendType.BEND_N_RELEASE;
			note.setBendType(type);
			note.setBendStart(start);
			note.setBendStartOffset(shape[1]);
			note.setBendMiddle(middle);
			note.setBendMiddleOffset1(shape[3]);
			note.setBendMiddleOffset2(shape[4]);
			note.setBendFinal(end);
			note.setBendFinalOffset(shape[6]);
		}

		/**
		 * A mix table change gives an event for a volume change and one for a tempo change, each
		 * with its own transition duration. Other values are skipped.
		 */
		private List<MixTableEvent> readMixTableChange() throws IOException {
			skip(major == 5 ? 17 : 1);	// instrument, RSE instrument
			int volume = s8();
			int otherChanges = 0;
			for (int i = 0; i < 5; i++) {
				// A negative value means the setting is unchanged. Each changed setting has a
				// duration byte, which is skipped further down.
				if (s8() >= 0)	// balance, chorus, reverb, phaser, tremolo
					otherChanges++;
			}
			if (major == 5)
				intByteSizeString();	// tempo name
			int tempo = s32();

			List<MixTableEvent> events = new ArrayList<MixTableEvent>();
			if (volume >= 0) {
				MixTableEvent event = new MixTableEvent();
				event.setVolume(volume);
				// The durations are stored in order: volume, then the other settings, then tempo.
				// The reads must follow that order.
				event.setDuration(s8());
				events.add(event);
			}
			skip(otherChanges);	// their durations
			if (tempo >= 0) {
				MixTableEvent event = new MixTableEvent();
				event.setTempo(tempo);
				event.setDuration(s8());
				events.add(event);
				if (version >= 510)
					skip(1);	// hide tempo
			}
			if (major >= 4)
				skip(1);	// apply to all tracks
			if (major == 5) {
				skip(1);	// wah
				if (version >= 510) {
					intByteSizeString();
					intByteSizeString();
				}
			}
			return events;
		}

		//
		// --- Notes ---
		//

		// String flags: bit 6 is string 1, the highest. Model strings count from the lowest, 0-based.
		private Beat readNotes(Beat beat, Track track, int noteEffects) throws IOException {
			int strings = u8();
			Beat grace = null;
			for (int string = 1; string <= 7; string++) {
				// String 1 tests 0x40 and string 7 tests 0x01.
				if ((strings & (1 << (7 - string))) == 0)
					continue;
				Note note = new Note();
				// With 6 strings, string 1 becomes model string 5. A string beyond the track's
				// count becomes negative; its note is still read to stay in step, but is not
				// added.
				note.setString(track.stringCount() - string);
				grace = readNote(note, beat, track, noteEffects, grace);
				if (note.getString() >= 0)
					beat.addNote(note);
			}
			return grace;
		}

		private Beat readNote(Note note, Beat beat, Track track, int noteEffects, Beat grace) throws IOException {
			int flags = u8();
			note.setHeavyAccent(major == 5 && (flags & 0x02) != 0);
			note.setGhost((flags & 0x04) != 0);
			note.setAccent((flags & 0x40) != 0);
			// The fret is stored only when this flag is set. Without it the note is normal, on
			// fret 0.
			int type = (flags & 0x20) != 0 ? u8() : 1;	// 1 normal, 2 tied, 3 dead
			if (major < 5 && (flags & 0x01) != 0)
				skip(2);	// time-independent duration
			int dynamic = (flags & 0x10) != 0 ? s8() : 6;	// 1 ppp ... 8 fff, forte by default
			// Only the first note of the beat sets the beat's dynamic. A stored 6 gives index 5.
			if (beat.getNotes().isEmpty())
				beat.setDynamic(Beat.DynamicValue.values()[clamp(dynamic - 1, 0, 7)]);
			note.setFret((flags & 0x20) != 0 ? s8() : 0);
			if ((flags & 0x80) != 0)
				skip(2);	// fingering
			if (major == 5) {
				if ((flags & 0x01) != 0)
					note.setDurationRatio((float) data.getDouble());
				skip(1);
			}
			note.setTieDestination(type == 2);
			note.setMute(type == 3);
			note.setSlightVibrato((noteEffects & FX_VIBRATO) != 0);
			note.setWideVibrato((noteEffects & FX_WIDE_VIBRATO) != 0);
			note.setTapping((noteEffects & FX_TAPPING) != 0);
			if ((noteEffects & FX_NATURAL_HARMONIC) != 0)
				setHarmonic(note, Note.HarmonicType.NATURAL, 0);
			if ((noteEffects & FX_ARTIFICIAL_HARMONIC) != 0)
				setHarmonic(note, Note.HarmonicType.ARTIFICIAL, 12);
			if ((flags & 0x08) != 0)
				grace = readNoteEffects(note, beat, track, grace);
			setDrumElement(note, track);
			return grace;
		}

		private Beat readNoteEffects(Note note, Beat beat, Track track, Beat grace) throws IOException {
			int flags1 = u8();
			int flags2 = major == 3 ? 0 : u8();
			if ((flags1 & 0x01) != 0)
				setBend(note, readBendPoints());
			// The destination of a hammer-on is marked once the whole score is read
			note.setHopoOrigin((flags1 & 0x02) != 0);
			if (major == 3 && (flags1 & 0x04) != 0)
				note.setSlideMask(Note.SlideType.SHIFT.value());
			note.setLetRing((flags1 & 0x08) != 0);
			if ((flags1 & 0x10) != 0)
				grace = readGrace(note, track, grace);
			note.setStaccato((flags2 & 0x01) != 0);
			if ((flags2 & 0x02) != 0)
				beat.setMute(true);	// palm mute is a beat property in the model
			if ((flags2 & 0x40) != 0)
				note.setSlightVibrato(true);
			if ((flags2 & 0x04) != 0) {
				beat.setTremolo(true);
				beat.setTremoloSpeed(u8());	// 1 eighth, 2 sixteenth, 3 thirty-second
			}
			if ((flags2 & 0x08) != 0) {
				int mask = 0;
				if (major == 5) {
					int slides = u8();
					for (int i = 0; i < GP5_SLIDES.length; i++) {
						if ((slides & (1 << i)) != 0)
							mask |= GP5_SLIDES[i].value();
					}
				} else {
					int slide = s8();
					// A byte from -2 to 4 maps through index slide + 2. Other values give no
					// slide.
					mask = slide >= -2 && slide <= 4 ? GP4_SLIDES[slide + 2].value() : 0;
				}
				note.setSlideMask(mask);
			}
			if ((flags2 & 0x10) != 0) {
				int harmonic = s8();
				if (harmonic == 1) {
					setHarmonic(note, Note.HarmonicType.NATURAL, 0);
				} else if (harmonic == 2 || harmonic >= 15) {
					if (major == 5)
						skip(3);	// semitone, accidental, octave
					// 15 gives 5 frets and 17 gives 7. Code 2 and any other value of 15 or more
					// give 12.
					setHarmonic(note, Note.HarmonicType.ARTIFICIAL, harmonic == 15 ? 5 : harmonic == 17 ? 7 : 12);
				} else if (harmonic == 3) {
					// GP5 stores the fret that is tapped. The harmonic value is its distance from
					// the note's fret.
					setHarmonic(note, Note.HarmonicType.TAP, major == 5 ? u8() - note.getFret() : 12);
				} else if (harmonic == 4) {
					setHarmonic(note, Note.HarmonicType.PINCH, 12);
				} else if (harmonic == 5) {
					setHarmonic(note, Note.HarmonicType.SEMI, 12);
				}
			}
			if ((flags2 & 0x20) != 0) {
				note.setTrill(true);
				note.setTrillFret(s8());
				note.setTrillSpeed(s8());	// 1 sixteenth, 2 thirty-second, 3 sixty-fourth
			}
			return grace;
		}

		private void setHarmonic(Note note, Note.HarmonicType type, float value) {
			note.setHarmonicType(type);
			if (type == Note.HarmonicType.NATURAL)
				note.fretToHarmonicValue();
			else
				note.setHarmonicValue(value);
		}

		/**
		 * A grace note becomes a note of a grace beat placed before the beat; the grace notes of one
		 * beat share that grace beat. Duration 1 is a thirty-second, 2 a triplet sixteenth, 3 a
		 * sixteenth.
		 */
		private Beat readGrace(Note note, Track track, Beat grace) throws IOException {
			int fret = u8();
			skip(1);	// dynamic
			int transition = s8();	// 0 none, 1 slide, 2 bend, 3 hammer
			int duration = u8();
			int flags = major == 5 ? u8() : 0;
			// GP3/4 mark a dead grace note with fret 255. GP5 uses a flag bit instead.
			boolean dead = major == 5 ? (flags & 0x01) != 0 : fret == 255;
			if (grace == null) {
				grace = new Beat();
				// Only the first grace note of a beat sets the grace type and rhythm. Later ones
				// join the same beat.
				grace.setGraceType((flags & 0x02) != 0 ? Beat.GraceType.ONBEAT : Beat.GraceType.BEFOREBEAT);
				// 0 or 1 gives a thirty-second. 2 gives a triplet sixteenth through the tuplet
				// below. Anything higher gives a sixteenth.
				grace.setRhythm(duration <= 1 ? Beat.RhythmValue.NOTEVALUE_THIRTY_SECOND : Beat.RhythmValue.NOTEVALUE_SIXTEENTH);
				if (duration == 2) {
					grace.setTupletNum(3);
					grace.setTupletDen(2);
				}
			}
			Note graceNote = new Note();
			graceNote.setString(note.getString());
			graceNote.setFret(dead ? 0 : fret);
			graceNote.setMute(dead);
			if (transition == 1)
				graceNote.setSlideMask(Note.SlideType.SHIFT.value());
			graceNote.setHopoOrigin(transition == 3);
			setDrumElement(graceNote, track);
			grace.addNote(graceNote);
			return grace;
		}

		// On drum tracks the fret is the General MIDI percussion note
		private void setDrumElement(Note note, Track track) {
			if (!track.isDrumkit())
				return;
			for (int[] drum : DRUM_NOTES) {
				// The first entry that matches wins. A fret not in the table leaves the element as
				// it was.
				if (drum[0] == note.getFret()) {
					note.setElement(drum[1]);
					note.setVariation(drum[2]);
					return;
				}
			}
		}

		//
		// --- After reading ---
		//

		/**
		 * A tied note takes the fret of the note it continues, which becomes a tie origin. A
		 * hammer-on origin marks the next note on its string as destination, or is dropped when
		 * there is none.
		 */
		private void linkTiesAndHammerOns() {
			for (Track track : score.getTracks()) {
				for (Bar bar : track.barsAtStaffIndex(0)) {
					for (int v = 0; v < Bar.MAX_VOICES; v++) {
						Voice voice = bar.getVoiceAtIndex(v);
						if (voice == null)
							continue;
						for (Beat beat : voice.getBeats()) {
							for (Note note : beat.getNotes()) {
								if (note.isTieDestination())
									note.buildTieNotesBefore();
								if (note.isHopoOrigin()) {
									// A hammer-on with no later note on its string loses its
									// origin mark.
									Note next = note.nextNoteSameString();
									if (next != null)
										next.setHopoDestination(true);
									else
										note.setHopoOrigin(false);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Places mix table changes once the beats are timed: the position is the beat's drawing
		 * time over the bar length. Tempo changes of every track count; volume changes only for
		 * tracks in the score. A transition duration makes the change linear.
		 */
		private void applyMixTableEvents() {
			for (int i = 0; i < mixEvents.size(); i++) {
				MixTableEvent event = mixEvents.get(i);
				Track track = tracks.get(event.getTrackIndex());
				Bar bar = track.getBarAtIndexAndStaffIndex(event.getBarIndex(), 0);
				// Tracks left out of the score are not timed by computeLookUpInformations, so the
				// bar is timed here.
				bar.computeBeatsTime();	// tracks left out of the score are not timed by it
				Voice voice = bar.getVoiceAtIndex(mixEventVoices.get(i));
				// Without a matching voice or beat the ratio is 0, which places the change at the
				// start of the bar.
				Beat beat = voice == null ? null : voice.getBeatAtIndex(event.getBeatIndex());
				// A beat drawn at tick 960 of a 3840-tick bar gives 0.25.
				float ratio = beat == null ? 0 : beat.getDrawingTime() / (float) bar.masterBar().lengthInTicks();
				// Any positive transition duration makes the change linear. The value itself is
				// not used.
				boolean linear = event.getDuration() > 0;
				if (event.isTempoChange())
					score.addTempoAutomationOnBarPositionWithValueAndReferenceLinear(event.getBarIndex(), ratio, event.getTempo(), 2, linear);
				if (event.isVolumeChange() && score.getTracks().contains(track))
					track.addVolumeAutomationOnBarPositionWithValueLinear(event.getBarIndex(), ratio, event.getVolume() / 16f, linear);
			}
		}
	}
}
