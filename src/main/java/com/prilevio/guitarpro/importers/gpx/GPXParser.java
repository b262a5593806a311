/*
 * Turns an XML tree rooted at a GPIF element into a Score. The constructor hands each top-level
 * section to its own parser, which creates empty model objects keyed by their id attribute and
 * records, as id lists, which children each parent refers to. After every section has been read,
 * crossInformations resolves those lists into a graph: notes and rhythms go into beats, beats into
 * voices, voices into bars and bars into tracks. Later passes adjust tied muted notes, bend values
 * and trill frets on stringed tracks, set track volumes and attach lyrics, all through shared
 * instance fields.
 */
package com.prilevio.guitarpro.importers.gpx;

import android.util.Log;

import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Bar.BarClef;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Beat.DynamicValue;
import com.prilevio.guitarpro.scorestructure.Beat.GraceType;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.EffectChain;
import com.prilevio.guitarpro.scorestructure.GPTypes;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.MasterBar.TripletFeel;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Note.AccidentalType;
import com.prilevio.guitarpro.scorestructure.Note.BendType;
import com.prilevio.guitarpro.scorestructure.Note.HarmonicType;
import com.prilevio.guitarpro.scorestructure.Note.SlideType;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance parses one document inside its constructor, and getScore hands out the result; the
 * id maps stay in the fields after parsing.
 */
public class GPXParser {

	/**
	 * Thrown when the root node is not named GPIF (compared ignoring case); as a non-static inner
	 * class it is created through the enclosing parser instance.
	 */
	public class UnableToParseGPIF extends Exception {
		private static final long serialVersionUID = 1L;

	}
	
	/**
	 * Key bytes read by decodeNote; it stays null unless setDecodeKey receives a non-null array,
	 * and while it is null, note values are used as read.
	 */
	private byte[] decodeKey;
	
	/**
	 * Created at the start of the constructor; master bar sections and tempo automations write
	 * into it during parsing, and tracks and master bars are added during linking.
	 */
	private Score score = null;
	/**
	 * Track ids in the order given by the MasterTrack section; this order decides both the order
	 * in which tracks are added to the score and which bar column each track reads from a master
	 * bar.
	 */
	private List<String> tracksMapping = new ArrayList<String>();
	
	/**
	 * Parent-to-children id lists as read from the XML, keyed by the parent's id attribute; they
	 * are resolved only in crossInformations, once every referenced object has been created.
	 */
	private Map<String, String[]> voicesMappingByBarId = new HashMap<String, String[]>();
	private Map<String, String[]> beatsMappingByVoiceId = new HashMap<String, String[]>();
	private Map<String, String[]> notesMappingByBeatId = new HashMap<String, String[]>();
	/**
	 * One rhythm id per beat; a later Rhythm child of the same beat replaces an earlier one, and
	 * the GPXRhythm itself is looked up in rhythmsById during linking.
	 */
	private Map<String, String> rhythmsMappingByBeatId = new HashMap<String, String>();

	/**
	 * Master bars in document order, stopped at maxBarCount; barsMappingByMasterBar gets one
	 * bar-id array for each Bars child, and crossInformations walks it once per staff to append
	 * one bar per entry.
	 */
	private List<MasterBar> masterBarsArray = new ArrayList<MasterBar>();
	private List<String[]> barsMappingByMasterBar = new ArrayList<String[]>();
	
	/**
	 * Model objects keyed by id attribute, created empty by the section parsers and filled from
	 * their children before linking reads them.
	 */
	private Map<String, Track> tracksById = new HashMap<String, Track>();
	private Map<String, Voice> voicesById = new HashMap<String, Voice>();
	private Map<String, Bar> barsById = new HashMap<String, Bar>();
	private Map<String, Beat> beatsById = new HashMap<String, Beat>();
	private Map<String, Note> notesById = new HashMap<String, Note>();
	private Map<String, GPXRhythm> rhythmsById = new HashMap<String, GPXRhythm>();
	
	/**
	 * Lyrics lines are queued while tracks are parsed and are applied only at the end of the
	 * constructor, after the tracks have their bars.
	 */
	private List<LyricsToProcess> lyricsToProcess = new ArrayList<LyricsToProcess>();
	/**
	 * Notes flagged PalmMuted; during linking, any beat holding one of them is marked muted,
	 * because the flag is stored on the beat, not on the note.
	 */
	private List<Note> palmMutedNotes = new ArrayList<Note>();
	
	/**
	 * Index into tracksMapping of the only track to keep; a negative value keeps every track.
	 */
	private int restrictToTrack;
	/**
	 * Parsing of master bars stops once this many are kept; zero or a negative value means no
	 * limit.
	 */
	private int maxBarCount;
	
	/**
	 * Instrument type names used in parseTrackWithNode to classify a track as stringed, pitched or
	 * drum kit by exact match.
	 */
	private List<String> stringedInstrumentTypes = null;
	private List<String> pitchedInstrumentTypes = null;
	private List<String> nonPitchedInstrumentTypes = null;
	
	/**
	 * Parses every track with no bar limit.
	 */
	public GPXParser(XMLNode gpifNode) throws UnableToParseGPIF {
		this(gpifNode, -1, -1);
	}
	
	/**
	 * Parses the whole document right away; trackNum picks one track by its position in the
	 * MasterTrack list, and maxBarCount caps the number of master bars read.
	 */
	public GPXParser(XMLNode gpifNode, int trackNum, int maxBarCount) throws UnableToParseGPIF {

		String[] instrumentTypesArray = {
				"e-gtr6", "e-gtr6", "e-gtr7", "e-gtr8", "e-gtr12", // Electric
				"n-gtr6", "n-gtr7", "n-gtr8", // Nylon
				"s-gtr6", "s-gtr7", "s-gtr8", "s-gtr12", // Steel
				"r-gtr6",
				"m-gtr6", "m-gtr7", "m-gtr8", "m-gtr12",
				"bnj4", "bnj5", "bnj5-d", "bnj6", // Banjo
				"mndln8", // Mandoline
				"ukll4", // Ukulele
				"e-bass4", "e-bass5", "e-bass6", "e-bass7",  // E. Bass
				"a-bass4", "a-bass5", "a-bass6", "a-bass7",  // A. Bass
				"f-bass4", "f-bass5", "f-bass6", "f-bass7",  // Fretless Bass
				"s-bass4", "s-bass5", "s-bass6", "s-bass7",
				"m-bass4", "m-bass5", "m-bass6", "m-bass7",
				"vln", "vla", "cello", "ctbass",  // Classic Strings
			};
		String[] pitchedInstrumentTypesArray = {
				"a-piano-gs", "a-piano-ss", "e-piano-gs", "e-piano-ss", // Pianos
				"em-organ-gs", "em-organ-ss",  // Organ
				"hrpch-gs", "hrpch-ss",  // Harpsicord
				"snt-pad-gs", "snt-pad-ss",  // Synth Pad
				"snt-lead-gs", "snt-lead-ss",  // Synth Lead
				"snt-brass-gs", "snt-brass-ss",  // Synth Brass
				"snt-key-gs", "snt-key-ss",  // Synth Keys
				"snt-seq-gs", "snt-seq-ss",  // Synth Sequencer
				"snt-bass-gs", "snt-bass-ss",  // Synth Bass
				"trmpt-c", "trmpt-c-bass", "trmpt-bb", "trmpt-a", "trmpt-g", "trmpt-f", "trmpt-e", "trmpt-eb", "trmpt-d", "trmpt-flgh", // Trumpets
				"trmpt-d-bass", "trmpt-eb-bass",
				"trmbn-bb-treble", "trmbn-eb", "trmbn-bb", "trmbn-eb-bass", "trmbn-bb-bass", // Trombones
				"fr-horn", // Horns
				"basstuba-eb", "basstuba-bb", // Tubas
				"oboe", // Oboe
				"bassn", "ctbassn", // Bassoon
				"en-horn", // English Horn
				"clrnt-c", "clrnt-bb", "clrnt-a",  "clrnt-d", "clrnt-eb", "clrnt-bb-bass", // Clarinet
				"sax-sop-bb", "sax-alt-eb", "sax-ten-bb", "sax-bar-eb", "sax-bass-eb", "sax-sop-f", "sax-sop-c", "sax-ten-c", "sax-ms-f", // Saxophone
				"bttlbw",
				"flt-c", "flt-g", "bass-flt-c", "pccl", // Flute
				"rec", // Recorder
				"pnflt", // Pan pipes
				"flt-whstl", // Flute whistles
				"ocrn", // Ocarina
				"xlphn", // Xylophone
				"vbrphn", // Vibraphone
				"clst-ss", "clst-gs", // Celesta
				"tmpn", // Timpani
				"sprn-s", "alt-s", "tnr-s", "brtn-s", "bass-s", // Singers
				"sprn-c", "alt-c", "tnr-c", "brtn-c", "bass-c", // Choirs
				"harp-ss", "harp-gs", // Harps

			};
		String[] nonPitchedInstrumentTypesArray = {
				"trngl", // Triangle
				"snr", // Snares
				"grcss", "ptt",
				"tnklbll", // Tinkle Bell
				"taiko", "mldctm", "snthdrm", // Taikos
				"china", "crash", "hihat", "pedalhihat", "ride", "splash", "rvs-cymb", "snare", "kick", // Drumkit
				"tom", // Toms
				"cowbell", "bongo", "conga", "cuica", "surdo", // Latin Percussion
				"tmbrn", // Tambourine
				"tmbl", // Timbale
				"agogo", // Agogo
				"bell-tree", // Bell Tree
				"cbs", "cstnt",
				"clvs", // Claves
				"guiro", // Guiro
				"hclap", // Clap
				"jngl-bell", // Jingle Bell
				"mrcs", "2Mrcs", // Maracas
				"shkr",
				"vbrslp", // Vibraslap
				"whstl", // Whistles
				"wdblck", // Wood Block
				// STUDIO SETS
				"bngKit", "cngKit", "agogoKit", "tmblKit", "wdblckKit", "cuicaKit", "whstlKit", "conbon", "sambaKit", "africaKit", "latinoKit", "drmkt", // Studio Drums
		};
		 // Copied into lists so indexOf can match a track's instrument type; indexOf compares
		 // exactly, unlike the case-insensitive element-name checks elsewhere.
		 stringedInstrumentTypes = new ArrayList<String>(Arrays.asList(instrumentTypesArray));
		 pitchedInstrumentTypes = new ArrayList<String>(Arrays.asList(pitchedInstrumentTypesArray));
		 nonPitchedInstrumentTypes = new ArrayList<String>(Arrays.asList(nonPitchedInstrumentTypesArray));
		
		this.restrictToTrack = trackNum;
		this.maxBarCount = maxBarCount;

		Iterator<XMLNode> iterator;
		
		// The root must be the GPIF element; anything else is rejected before any score state is
		// built.
		if (!gpifNode.getName().equalsIgnoreCase("GPIF"))
			throw new UnableToParseGPIF();
		
		// The key has to be in place before the Notes section is read, because decodeNote uses it
		// while each note's properties are parsed.
		if (GPXLoaderMSB.GPXLoader_isEncoded())
			setDecodeKey(GPXLoaderMSB.DecodeKey);
		
		score = new Score();

		// Sections are dispatched by name in whatever order they appear; cross-references between
		// them are only stored as ids here, so their relative order does not affect linking. A
		// repeated section clears what the earlier one stored.
		iterator = gpifNode.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node = iterator.next();
			
			if (node.getName().equalsIgnoreCase("Score")) parseScore(node);
			if (node.getName().equalsIgnoreCase("MasterTrack")) parseMasterTrack(node);
			if (node.getName().equalsIgnoreCase("Tracks")) parseTracks(node);
			if (node.getName().equalsIgnoreCase("MasterBars")) parseMasterBars(node);
			if (node.getName().equalsIgnoreCase("Bars")) parseBars(node);
			if (node.getName().equalsIgnoreCase("Voices")) parseVoices(node);
			if (node.getName().equalsIgnoreCase("Beats")) parseBeats(node);
			if (node.getName().equalsIgnoreCase("Notes")) parseNotes(node);
			if (node.getName().equalsIgnoreCase("Rhythms")) parseRhythms(node);
			if (score == null) return;
		}
 		
		// Linking comes first because every later pass walks score tracks, bars, voices, beats and
		// notes, and the score has no tracks until crossInformations adds them.
		crossInformations();
		repairTiedDeadNotes();
 		repairBendInformations();
 		computeTrillFrets();
 		
 		// Volume automations were collected while tracks were parsed; each track adjusts its
 		// reference volume only now, after the whole document has been read.
 		Iterator<Track> iterator0 = score.getTracks().iterator();
 		while (iterator0.hasNext()) {
 			iterator0.next().adjustReferenceVolume();
 		}
 		
 		// Lyrics are attached only now, when tracks hold their bars; each queued line starts at
 		// its Offset bar index and beat 0.
 		Iterator<LyricsToProcess> iterator1 = lyricsToProcess.iterator();
 		while (iterator1.hasNext()) {
 			LyricsToProcess lyTP = iterator1.next();
 			lyTP.getTrack().setLyricsGP6ModeAtLineBeginingAtBarIndexAndBeatIndex(lyTP.getLyrics(), lyTP.getLine(), lyTP.getBarIndex(), 0);
 		}
	}

	/**
	 * The Trill element stored a value on the same scale as midiFromFretAndString(); this pass
	 * turns it into a fret on the note's own string: fret + stored value − the note's pitch,
	 * clamped to 0..32. Example: fret 5 sounding 64 with a stored 66 gives 5 + 66 − 64 = 7, and a
	 * result of −3 would become 0. Only stringed tracks are visited.
	 */
	private void computeTrillFrets() {
		int barCount = score.barCount();
		
		Iterator<Track> trackEnumerator = score.getTracks().iterator();
		while (trackEnumerator.hasNext()) {
			Track track = trackEnumerator.next();
			if (!track.isStringed()) continue;
			
			for (int barIndex = 0; barIndex < barCount; barIndex++) {
				for (int staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
					Bar bar = track.getBarAtIndexAndStaffIndex(barIndex, staffIndex);
					if (bar == null) continue;
					
					// Voices are asked for by index 0 to 3, matching the four slots
					// crossInformations fills in a bar; null slots are skipped.
					for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
						Voice voice = bar.getVoiceAtIndex(voiceIndex);
						if (voice == null) continue;
						
						Iterator<Beat> beatEnumerator = voice.getBeats().iterator();
						while (beatEnumerator.hasNext()) {
							Beat beat = beatEnumerator.next();
							Iterator<Note> noteEnumerator = beat.getNotes().iterator();
							while (noteEnumerator.hasNext()) {
								Note note = noteEnumerator.next();
								
								if (!note.isTrill()) continue;
								
								int trillOrigin = note.midiFromFretAndString();
								note.setTrillFret(Math.max(0, Math.min(note.getFret() + note.getTrillFret() - trillOrigin, 32)));
							}
						}
					}	
				}
			}
		}
	}

	/**
	 * Rewrites each bending note on stringed tracks so its start, middle and final values are
	 * filled in, and sets its bend type from them. Negative values and tied notes take their
	 * numbers from the previous note on the same string, through the retrieve helpers below.
	 */
	private void repairBendInformations() {
		int barCount = score.barCount();
		
		Iterator<Track> trackEnumerator = score.getTracks().iterator();
 		while (trackEnumerator.hasNext()) {
			Track track = trackEnumerator.next();
			if (!track.isStringed()) continue;
			
 			for (int barIndex = 0; barIndex < barCount; barIndex++) {
   				for (int staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
   					Bar bar = track.getBarAtIndexAndStaffIndex(barIndex, staffIndex);
   					if (bar == null) continue;
   					
   					for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
   						Voice voice = bar.getVoiceAtIndex(voiceIndex);
   						if (voice == null) continue;
   						
   						Iterator<Beat> beatEnumerator = voice.getBeats().iterator();
   						while (beatEnumerator.hasNext()) {
   							Beat beat = beatEnumerator.next();
   							Iterator<Note> noteEnumerator = beat.getNotes().iterator();
   							while (noteEnumerator.hasNext()) {
   								Note note = noteEnumerator.next();
   								
   								if (!note.bending()) continue;
   								
   								// The type is computed from the stored values before they are
   								// overwritten. Once written back, a later tied note that reaches
   								// this note through previousNoteSameString reads the resolved
   								// numbers; bars are visited in rising index, so notes in earlier
   								// bars are already done.
   								note.setBendType(retrieveBendTypeForNote(note));
   								float origin = retrieveBendOriginForNote(note);
   								float middle = retrieveBendMiddleForNote(note);
   								float destination = retrieveBendDestinationForNote(note);
   								note.setBendStart(origin);
   								note.setBendMiddle(middle);
   								note.setBendFinal(destination);
							}
  						}
   					}
  				}
			}
		}
	}
	
	/**
	 * A note that does not bend takes the value that the previous note on its string ends at,
	 * found recursively. A bending note with a negative final value falls back to its origin.
	 * Results below 0 become 0; example: a non-tied bending note with final −1 and start 1.5 gives
	 * 1.5.
	 */
	private float retrieveBendDestinationForNote(Note note) {
		float val = note.getBendFinal();
		
		if (!note.bending()) {
			Note prev = note.previousNoteSameString();
			if (prev != null) {
				val = retrieveBendDestinationForNote(prev);
				return val;
			}
		}
		else if (val < 0) {
			val = retrieveBendOriginForNote(note);
		}
		
		return Math.max(0, val);
	}

	/**
	 * A negative stored middle becomes the average of origin and destination, e.g. origin 0 and
	 * destination 2 give 1; a stored middle of 0 or more is returned as is, without the clamp the
	 * other helpers apply.
	 */
	private float retrieveBendMiddleForNote(Note note) {
		float val = note.getBendMiddle();
		
		if (val < 0) {
			float origin = retrieveBendOriginForNote(note);
			float destination = retrieveBendDestinationForNote(note);
			
			val = (origin + destination) / 2;
		}
		
		return val;
	}

	/**
	 * Only a tie destination with a previous note on its string borrows: a bending tied note
	 * starts where the previous note ends, while a non-bending one keeps the previous note's
	 * origin. Otherwise the stored start is used, raised to 0 if negative. The calls recurse
	 * backwards along the tie chain until they reach a note that is not a tie destination or has
	 * no predecessor.
	 */
	private float retrieveBendOriginForNote(Note note) {
		float val = note.getBendStart();
		
		if (note.isTieDestination()) {
			Note prev = note.previousNoteSameString();
			if (prev != null) {
				if (note.bending()) val = retrieveBendDestinationForNote(prev);
				else val = retrieveBendOriginForNote(prev);
				
				return val;
			}
		}
		
		return Math.max(0, val);
	}

	/**
	 * All three equal gives HOLD when tied and PREBEND otherwise. Rising gives BEND, or
	 * PREBEND_N_BEND when untied and starting above 0 (1, 1.5, 2). Falling gives RELEASE when
	 * tied, else PREBEND_N_RELEASE (2, 1, 0 untied). Up then down, such as 0, 2, 0, gives
	 * BEND_N_RELEASE. The equality test must come first, since equal values also pass the rising
	 * test; a dip such as 2, 0, 1 matches no branch and stays NO_BEND.
	 */
	private BendType retrieveBendTypeForNote(Note note) {
		BendType type = BendType.NO_BEND;
		
		if (!note.bending()) return type;

		float origin = retrieveBendOriginForNote(note);
		float middle = retrieveBendMiddleForNote(note);
		float destination = retrieveBendDestinationForNote(note);
		
		if (origin == middle && middle == destination) {
			type = note.isTieDestination() ? BendType.HOLD : BendType.PREBEND;
		} else if (origin <= middle && middle <= destination) {
			type = (!note.isTieDestination() && origin != 0) ? BendType.PREBEND_N_BEND : BendType.BEND;
		} else if (origin >= middle && middle >= destination) {
			type = (note.isTieDestination()) ? BendType.RELEASE : BendType.PREBEND_N_RELEASE;
		} else if (origin <= middle && middle >= destination) {
			type = BendType.BEND_N_RELEASE;
		}
		
		return type;
	}

	/**
	 * Marks a muted note as a tie origin when the next note on the same string is a tie
	 * destination, so that the tie the later note declares has a start. Notes that are not muted,
	 * or are already tie origins, are left as they are; only stringed tracks are visited.
	 */
	private void repairTiedDeadNotes() {
		int barCount = score.barCount();
		
 		Iterator<Track> trackEnumerator = score.getTracks().iterator();
 		while (trackEnumerator.hasNext()) {
			Track track = trackEnumerator.next();
			if (!track.isStringed()) continue;
			
	 		for (int barIndex = 0; barIndex < barCount; barIndex++) {
	 			for (int staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
	 				Bar bar = track.getBarAtIndexAndStaffIndex(barIndex, staffIndex);
	 				if (bar == null) continue;

	 				for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
	 					Voice voice = bar.getVoiceAtIndex(voiceIndex);
	 					if (voice == null) continue;
	 					
	 					Iterator<Beat> beatEnumerator = voice.getBeats().iterator();
	 					while (beatEnumerator.hasNext()) {
	 						Beat beat = beatEnumerator.next();
	 						Iterator<Note> noteEnumerator = beat.getNotes().iterator();
	 						while (noteEnumerator.hasNext()) {
	 							Note note = noteEnumerator.next();
	 							if (!note.isMute() || note.isTieOrigin()) continue;
	 							
	 							Note nextNote = note.nextNoteSameString();
	 							if (nextNote != null && nextNote.isTieDestination()) note.setTieOrigin(true);
	 						}
	 					}
	 				}
	 			}
	 		}
 		}
	}

	/**
	 * Resolves the id lists bottom up: notes and rhythm into each beat, beats into voices, voices
	 * into bars, then bars into tracks column by column, and finally master bars into the score.
	 * Every lookup goes through the maps filled by the section parsers.
	 */
	private void crossInformations() {
		
		// Rhythms
		Iterator<String> keys = beatsById.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Beat beat = beatsById.get(key);
			String rhythmId = rhythmsMappingByBeatId.get(key);
			GPXRhythm gpxRythme = rhythmsById.get(rhythmId);
			beat.setRhythm(gpxRythme.getValue());
			beat.setTupletNum(gpxRythme.getTupletNumerator());
			beat.setTupletDen(gpxRythme.getTupletDenominator());
			beat.setDots(gpxRythme.getDots());
			
			// Notes are added in the order of the beat's Notes list; a beat without a Notes child
			// gets no notes. If any of its notes was palm muted, the beat itself is marked muted.
			if (notesMappingByBeatId.containsKey(key)) {
				String[] notesIds = notesMappingByBeatId.get(key);
				for (String noteId : notesIds) {
					Note note = notesById.get(noteId);
					beat.addNote(note);
					if (palmMutedNotes.contains(note)) beat.setMute(true);
				}
			}
		}

		// Voices
		keys = voicesById.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Voice voice = voicesById.get(key);
			String[] beatMapping = beatsMappingByVoiceId.get(key);
			for (String beatMap : beatMapping) {
				Beat beat = beatsById.get(beatMap);
				voice.addBeat(beat);
			}
		}

		// Bars
		keys = barsById.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Bar bar = barsById.get(key);
			if (!voicesMappingByBarId.containsKey(key)) continue;
			String[] voiceMapping = voicesMappingByBarId.get(key);
			int voiceIndex = 0;
			for (String voiceKey : voiceMapping) {
				if (voiceIndex < 0) continue;
				if (voiceIndex >= 4) continue;
				
				Voice voice = voicesById.get(voiceKey);
				bar.setVoiceAtIndex(voice, voiceIndex);
				voiceIndex += 1;
			}
		}
		
		// With a track restriction, the staff counts of the tracks listed before the chosen one
		// are summed, and only the chosen id is kept, so the loop below adds a single track.
		// Example: restrictToTrack 2 with earlier tracks of 1 and 2 staves skips 3 columns.
		int skippedStaves = 0;
		if (restrictToTrack >= 0) {
			for (int i = 0; i < restrictToTrack; i++) {
				skippedStaves += tracksById.get(tracksMapping.get(i)).getStaffCount();
			}
			String mappedName = tracksMapping.get(restrictToTrack);
			tracksMapping = new ArrayList<String>();
			tracksMapping.add(mappedName);
		}

		// The bar columns in each master bar run track by track, one column per staff. Example:
		// track A with one staff and track B with two staves read columns 0, 1 and 2. With a
		// restriction, reading starts after the columns of all tracks before it.
		int barIndexOffset = skippedStaves;
		
		// Each staff of each track takes column barIndexOffset from every master bar's bar list,
		// in master bar order, so bar i of a staff belongs to master bar i.
		for (String trackKey : tracksMapping) {
			Track track = tracksById.get(trackKey);
			score.addTrack(track);

			for (int staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
				for (String[] barMapping : barsMappingByMasterBar) {
					String barKey = barMapping[barIndexOffset];
					Bar bar = barsById.get(barKey);
					track.addBarAtStaffIndex(bar, staffIndex);
				}
				barIndexOffset += 1;
			}
		}
		
		// Master bars are added after the tracks, in document order and already limited to
		// maxBarCount.
		for (MasterBar master : masterBarsArray) {
			score.addMasterBar(master);
		}
	}

	/**
	 * Clears earlier rhythms, then creates one GPXRhythm per Rhythm child, keyed by its id;
	 * children with other names are ignored.
	 */
	private void parseRhythms(XMLNode node) {
		rhythmsById.clear();
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Rhythm")) continue;
			GPXRhythm rhythm = new GPXRhythm();
			String id = node2.getAttributes().get("id");
			rhythmsById.put(id, rhythm);
			parseRhythmWithNode(rhythm, node2);
		}
	}

	/**
	 * NoteValue names map to rhythm values, and an unknown name leaves the value unchanged.
	 * PrimaryTuplet supplies num and den, for example 3 and 2 for a triplet, and AugmentationDot
	 * supplies the dot count.
	 */
	private void parseRhythmWithNode(GPXRhythm rhythm, XMLNode node) {
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (node2.getName().equalsIgnoreCase("NoteValue")) {
				if (node2.getContent().equalsIgnoreCase("Long")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_LONG);
				} else if (node2.getContent().equalsIgnoreCase("DoubleWhole")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_DWHOLE);
				} else if (node2.getContent().equalsIgnoreCase("Whole")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_WHOLE);
				} else if (node2.getContent().equalsIgnoreCase("Half")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_HALF);
				} else if (node2.getContent().equalsIgnoreCase("Quarter")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_QUARTER);
				} else if (node2.getContent().equalsIgnoreCase("Eighth")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_EIGHTH);
				} else if (node2.getContent().equalsIgnoreCase("16th")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_SIXTEENTH);
				} else if (node2.getContent().equalsIgnoreCase("32nd")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_THIRTY_SECOND);
				} else if (node2.getContent().equalsIgnoreCase("64th")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_SIXTY_FOURTH);
				} else if (node2.getContent().equalsIgnoreCase("128th")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_128TH);
				} else if (node2.getContent().equalsIgnoreCase("256th")) {
					rhythm.setValue(Beat.RhythmValue.NOTEVALUE_256TH);
				}
			}
			else if (node2.getName().equalsIgnoreCase("PrimaryTuplet")) {
				rhythm.setTupletNumerator(Integer.parseInt(node2.getAttributes().get("num")));
				rhythm.setTupletDenominator(Integer.parseInt(node2.getAttributes().get("den")));
			}
			else if (node2.getName().equalsIgnoreCase("AugmentationDot")) {
				rhythm.setDots(Integer.parseInt(node2.getAttributes().get("count")));
			}
		}
	}

	/**
	 * Clears notes and the palm-muted list, then builds one Note per Note or PNote child, keyed by
	 * id. Only PNote elements give the note a numeric id, which decodeNote needs; for Note
	 * elements the id string only serves as the map key.
	 */
	private void parseNotes(XMLNode node) {
		notesById.clear();
		palmMutedNotes.clear();

		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Note") && !node2.getName().equalsIgnoreCase("PNote")) continue;
			Note note = new Note();
			
			String id = node2.getAttributes().get("id");
			if (node2.getName().equalsIgnoreCase("PNote"))
				note.setNoteId(Integer.valueOf(id));
			
			notesById.put(id, note);
			parseNoteWithNode(note, node2);
		}
	}

	/**
	 * Properties and XProperties go to their own parsers, and the other children set flags
	 * directly. Child order matters for the trill: the Trill element sets speed 1, and an
	 * XProperty read after it can replace that speed.
	 */
	private void parseNoteWithNode(Note note, XMLNode node) {
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (node2.getName().equalsIgnoreCase("Properties")) {
				parseNotePropertiesWithNode(note, node2);
			} else if (node2.getName().equalsIgnoreCase("XProperties")) {
				parseNoteXPropertiesWithNode(note, node2);
			} else if (node2.getName().equalsIgnoreCase("AntiAccent")) {
				// Only the content Normal marks a ghost note; other AntiAccent values are ignored.
				if (node2.getContent().equalsIgnoreCase("Normal"))
					note.setGhost(true);
			} else if (node2.getName().equalsIgnoreCase("LetRing")) {
				note.setLetRing(true);
			} else if (node2.getName().equalsIgnoreCase("Trill")) {
				note.setTrill(true);
				// The stored value is not yet a fret; computeTrillFrets converts it after linking,
				// when the note's string and pitch are known.
				note.setTrillFret(Integer.parseInt(node2.getContent()));
				note.setTrillSpeed(1);
			} else if (node2.getName().equalsIgnoreCase("Accent")) {
				// Each bit is tested on its own: 0x01 staccato, 0x04 heavy accent, 0x08 accent,
				// and other bits are ignored. Example: 9 sets staccato and accent.
				int val = Integer.parseInt(node2.getContent());
				if ((val & 0x01) != 0) note.setStaccato(true);
				if ((val & 0x04) != 0) note.setHeavyAccent(true);
				if ((val & 0x08) != 0) note.setAccent(true);
			} else if (node2.getName().equalsIgnoreCase("Tie")) {
				// A missing attribute counts as false; both flags are set independently, so a note
				// in the middle of a tie chain can be origin and destination at once.
				String origin = node2.getAttributes().get("origin");
				String destination = node2.getAttributes().get("destination");
				if (origin != null && origin.equalsIgnoreCase("true"))note.setTieOrigin(true);
				if (destination != null && destination.equalsIgnoreCase("true")) note.setTieDestination(true);
			} else if (node2.getName().equalsIgnoreCase("Vibrato")) {
				if (node2.getContent().equalsIgnoreCase("Slight")) 
					note.setSlightVibrato(true);
				else if (node2.getContent().equalsIgnoreCase("Wide")) 
					note.setWideVibrato(true);
			} else if (node2.getName().equalsIgnoreCase("Accidental")) {
				if (node2.getContent().equalsIgnoreCase("Sharp")) {
					note.setAccidentalType(AccidentalType.SHARP);
				}
				else if (node2.getContent().equalsIgnoreCase("Flat")) {
					note.setAccidentalType(AccidentalType.FLAT);
				}
				else if (node2.getContent().equalsIgnoreCase("DoubleSharp")) {
					note.setAccidentalType(AccidentalType.DOUBLE_SHARP);
				}
				else if (node2.getContent().equalsIgnoreCase("DoubleFlat")) {
					note.setAccidentalType(AccidentalType.DOUBLE_FLAT);
				}
			}
		}
	}

	/**
	 * With a note id and a key, the result is (foo − (id × mul) % mod − key[foobar]) / key[bar],
	 * with key bytes read unsigned and integer division truncating. Example of the first step: id
	 * 2 with mul 5 and mod 73123 subtracts 10. Each caller passes its own multiplier, modulus and
	 * pair of key indexes.
	 */
	private int decodeNote(Note note, int foo, int mul, int mod, int bar, int foobar) {
		// Undoes the value encoding of encoded files, using the decode key
		if (note.getNoteId() == -1 || decodeKey == null) return foo;
		foo -= note.getNoteId() * mul % mod;
		int d = decodeKey[bar] & 0xff;
		// A byte read with & 0xff lies in 0..255, so this only replaces 0, which would otherwise
		// divide by zero.
		if (d <= 0) d = 1;
		foo = (foo - (decodeKey[foobar] & 0xff)) / d;
		return foo;
	}
	
	/**
	 * A null argument is ignored and keeps any key already set. The constructor calls this before
	 * reading sections, so a key set after construction does not change notes already parsed.
	 */
	public void setDecodeKey(byte[] decodeKey) {
		if (decodeKey == null) return;
		this.decodeKey = decodeKey;
	}
	
	/**
	 * Only the XProperty with this id is read; its Int sets trill speed by threshold: 240 or more
	 * gives 1, 120 to 239 gives 2, 60 to 119 gives 3, and below 60 gives 4. Example: 90 gives 3.
	 */
	private void parseNoteXPropertiesWithNode(Note note, XMLNode node) {		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("XProperty")) continue;
			int id = Integer.parseInt(node2.getAttributes().get("id"));
			if (id == 688062467) {

				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Int")) continue;
					int val = Integer.parseInt(node3.getContent());
					if (val >= 240) {
						note.setTrillSpeed(1);
					} else if (val >= 120) {
						note.setTrillSpeed(2);
					} else if (val >= 60) {
						note.setTrillSpeed(3);
					} else {
						note.setTrillSpeed(4);
					}
				}
			}
		}
	}
	
	/**
	 * Each Property is identified by its name attribute and handled by one branch, and unknown
	 * names are skipped. String, fret, element, variation and octave go through decodeNote; tone,
	 * harmonic and bend values are used as read.
	 */
	private void parseNotePropertiesWithNode(Note note, XMLNode node) {		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Property")) continue;
			String key = node2.getAttributes().get("name");
			
			// When the inner element appears more than once, each one overwrites the previous
			// value, so the last one wins; the same holds for the branches below.
			if (key.equalsIgnoreCase("String")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("String")) continue;
					int val = Integer.parseInt(node3.getContent());
					note.setString(decodeNote(note, val, 5, 73123, 2, 3));
				}
			}
			
			else if (key.equalsIgnoreCase("Fret")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Fret")) continue;
					int val = Integer.parseInt(node3.getContent());
					note.setFret(decodeNote(note, val, 3, 7436781, 0, 1));
				}
			}
			
			else if (key.equalsIgnoreCase("Tapped")) {
				// As with the other Enable properties, an Enable child turns the flag on whatever
				// its text.
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Enable")) note.setTapping(true);
				}
			}
			
			else if (key.equalsIgnoreCase("HarmonicType")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("HType")) continue;
					String val = node3.getContent();

					if (val.equalsIgnoreCase("NoHarmonic")) {
						note.setHarmonicType(HarmonicType.NO_HARMONIC);
					} else if (val.equalsIgnoreCase("Natural")) {
						note.setHarmonicType(HarmonicType.NATURAL);
					} else if (val.equalsIgnoreCase("Artificial")) {
						note.setHarmonicType(HarmonicType.ARTIFICIAL);
					} else if (val.equalsIgnoreCase("Pinch")) {
						note.setHarmonicType(HarmonicType.PINCH);
					} else if (val.equalsIgnoreCase("Tap")) {
						note.setHarmonicType(HarmonicType.TAP);
					} else if (val.equalsIgnoreCase("Semi")) {
						note.setHarmonicType(HarmonicType.SEMI);
					} else if (val.equalsIgnoreCase("Feedback")) {
						note.setHarmonicType(HarmonicType.FEEDBACK);
					}
				}
			}
			
			else if (key.equalsIgnoreCase("HarmonicFret")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("HFret")) continue;
					float val = Float.parseFloat(node3.getContent());
					note.setHarmonicValue(val);
				}
			}
			
			else if (key.equalsIgnoreCase("Muted")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Enable")) note.setMute(true);
				}
			}
			
			else if (key.equalsIgnoreCase("PalmMuted")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					// Palm muting is not stored on the note; the note is remembered here, and
					// linking moves the flag to its beat.
					if (node3.getName().equalsIgnoreCase("Enable")) palmMutedNotes.add(note);
				}
			}
			
			else if (key.equalsIgnoreCase("Element")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Element")) {
						int val = Integer.parseInt(node3.getContent());
						note.setElement(decodeNote(note, val, 3, 1235221, 4, 5));
					}
				}
			}	
			else if (key.equalsIgnoreCase("Variation")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Variation")) {
						int val = Integer.parseInt(node3.getContent());
						note.setVariation(decodeNote(note, val, 3, 623221, 6, 7));
					}
				}
			}
			
			else if (key.equalsIgnoreCase("Tone")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Step")) {
						int val = Integer.parseInt(node3.getContent());
						note.setTone(val);
					}
				}
			}
			
			else if (key.equalsIgnoreCase("Octave")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Number")) {
						int val = Integer.parseInt(node3.getContent());
						note.setOctave(decodeNote(note, val, 3, 5432367, 8, 9));
					}
				}
			}
			
			else if (key.equalsIgnoreCase("Bended")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					// Only marks the note as bending; repairBendInformations later works out the
					// real bend type from the values below.
					if (node3.getName().equalsIgnoreCase("Enable")) note.setBendType(BendType.BEND);
				}
			}
			
			else if (key.equalsIgnoreCase("BendOriginValue")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Float")) {
						float val = Float.parseFloat(node3.getContent());
						// Bend values are divided by 50 and offsets by 100, e.g. a value of 100
						// becomes 2.0 and an offset of 60 becomes 0.6. Negative values are kept
						// here and later replaced by the fallbacks in the retrieve helpers.
						note.setBendStart(val / 50F);
					}
				}
			}
			
			else if (key.equalsIgnoreCase("BendMiddleValue")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Float")) {
						float val = Float.parseFloat(node3.getContent());
						note.setBendMiddle(val / 50F);
					}
				}
			}
			
			else if (key.equalsIgnoreCase("BendDestinationValue")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Float")) {
						float val = Float.parseFloat(node3.getContent());
						note.setBendFinal(val / 50F);
					}
				}
			}

			else if (key.equalsIgnoreCase("BendOriginOffset")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Float")) {
						float val = Float.parseFloat(node3.getContent());
						note.setBendStartOffset(val / 100f);
					}
				}
			}
			
			else if (key.equalsIgnoreCase("BendMiddleOffset1")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Float")) {
						float val = Float.parseFloat(node3.getContent());
						note.setBendMiddleOffset1(val / 100f);
					}
				}
			}
			
			else if (key.equalsIgnoreCase("BendMiddleOffset2")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Float")) {
						float val = Float.parseFloat(node3.getContent());
						note.setBendMiddleOffset2(val / 100f);
					}
				}
			}

			else if (key.equalsIgnoreCase("BendDestinationOffset")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Float")) {
						float val = Float.parseFloat(node3.getContent());
						note.setBendFinalOffset(val / 100F);
					}
				}
			}
			
			else if (key.equalsIgnoreCase("HopoOrigin")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Enable")) note.setHopoOrigin(true);
				}
			}

			else if (key.equalsIgnoreCase("HopoDestination")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Enable")) note.setHopoDestination(true);
				}
			}
			
			else if (key.equalsIgnoreCase("Slide")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Flags")) {
						// The mask is reset before bits are added, so one Flags element fully
						// describes the slides. Bits 0 to 5 map to shift, legato, out down, out
						// up, into from below and into from above; e.g. 5 gives shift plus out
						// down, and higher bits are ignored.
						note.setSlideMask(SlideType.NONE.value());
						int val = Integer.parseInt(node3.getContent());						
						if ((val & (1 << 0)) != 0) note.setSlideMask(note.getSlideMask() | SlideType.SHIFT.value());
						if ((val & (1 << 1)) != 0) note.setSlideMask(note.getSlideMask() | SlideType.LEGATO.value());
						if ((val & (1 << 2)) != 0) note.setSlideMask(note.getSlideMask() | SlideType.OUT_DOWN.value());
						if ((val & (1 << 3)) != 0) note.setSlideMask(note.getSlideMask() | SlideType.OUT_UP.value());
						if ((val & (1 << 4)) != 0) note.setSlideMask(note.getSlideMask() | SlideType.INTO_FROM_BELOW.value());
						if ((val & (1 << 5)) != 0) note.setSlideMask(note.getSlideMask() | SlideType.INTO_FROM_ABOVE.value());
					}
				}
			}
		}
	}

	/**
	 * Clears beats and their note and rhythm id lists, then creates one Beat per Beat child, keyed
	 * by its id.
	 */
	private void parseBeats(XMLNode node) {
		
		notesMappingByBeatId.clear();
		rhythmsMappingByBeatId.clear();
		beatsById.clear();
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Beat")) continue;
			Beat beat = new Beat();
			String id = node2.getAttributes().get("id");
			beatsById.put(id, beat);
			parseBeatWithNodeBeatId(beat, node2, id);
		}
	}

	private void parseBeatWithNodeBeatId(Beat beat, XMLNode node, String beatId) {
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			
			if (node2.getName().equalsIgnoreCase("Notes")) {
				// Note ids are separated by single spaces and are resolved to Note objects in
				// crossInformations.
				String[] notesId = node2.getContent().split(" ");
				if (notesId != null) notesMappingByBeatId.put(beatId, notesId);
			}
			else if (node2.getName().equalsIgnoreCase("Rhythm")) {
				String rhythmId = node2.getAttributes().get("ref");
				rhythmsMappingByBeatId.put(beatId, rhythmId);
			}
			else if (node2.getName().equalsIgnoreCase("Tremolo")) {
				// Speed by content: 1/2 gives 1, 1/4 gives 2, 1/8 gives 3, and anything else falls
				// back to 1.
				beat.setTremolo(true);
				if (node2.getContent().equalsIgnoreCase("1/2")) {
					beat.setTremoloSpeed(1);
				} else if (node2.getContent().equalsIgnoreCase("1/4")) {
					beat.setTremoloSpeed(2);
				} else if (node2.getContent().equalsIgnoreCase("1/8")) {
					beat.setTremoloSpeed(3);
				} else {
					beat.setTremoloSpeed(1);
				}
			}
			else if (node2.getName().equalsIgnoreCase("Chord")) {
				// The CDATA is kept as the beat's chord id; Chord objects built from a track's
				// diagram items carry identifiers taken from their id attribute.
				beat.setChordId(node2.getCdata());
			}
			else if (node2.getName().equalsIgnoreCase("Arpeggio")) {
				// An arpeggio is stored as a brush plus the arpeggio flag; content Up makes the
				// brush upward, any other content makes it not upward.
				beat.setBrush(true);
				beat.setBrushIsUp(node2.getContent().equalsIgnoreCase("Up"));
				beat.setArpeggio(true);
			}
			else if (node2.getName().equalsIgnoreCase("Properties")) {
				parseBeatPropertiesWithNode(beat, node2);
			}
			else if (node2.getName().equalsIgnoreCase("XProperties")) {
				parseBeatXPropertiesWithNode(beat, node2);
			}
			else if (node2.getName().equalsIgnoreCase("FreeText")) {
				beat.setText(node2.getCdata());
			}
			else if (node2.getName().equalsIgnoreCase("Dynamic")) {
				// Matching ignores case, and an unknown dynamic name leaves the beat's dynamic
				// unchanged.
				if (node2.getContent().equalsIgnoreCase("PPP")) beat.setDynamic(DynamicValue.PPP);
				else if (node2.getContent().equalsIgnoreCase("PP")) beat.setDynamic(DynamicValue.PP);
				else if (node2.getContent().equalsIgnoreCase("P")) beat.setDynamic(DynamicValue.P);
				else if (node2.getContent().equalsIgnoreCase("MP")) beat.setDynamic(DynamicValue.MP);
				else if (node2.getContent().equalsIgnoreCase("MF")) beat.setDynamic(DynamicValue.MF);
				else if (node2.getContent().equalsIgnoreCase("F")) beat.setDynamic(DynamicValue.F);
				else if (node2.getContent().equalsIgnoreCase("FF")) beat.setDynamic(DynamicValue.FF);
				else if (node2.getContent().equalsIgnoreCase("FFF")) beat.setDynamic(DynamicValue.FFF);
			}
			else if (node2.getName().equalsIgnoreCase("GraceNotes")) {
				if (node2.getContent().equalsIgnoreCase("OnBeat")) beat.setGraceType(GraceType.ONBEAT);
				else if (node2.getContent().equalsIgnoreCase("BeforeBeat")) beat.setGraceType(GraceType.BEFOREBEAT);
			}
		}
	}

	/**
	 * Both ids recognized here set the brush duration from their Int child, so whichever is read
	 * last wins; a Properties brush read earlier may already have set 60.
	 */
	private void parseBeatXPropertiesWithNode(Beat beat, XMLNode node) {
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("XProperty")) continue;
			String id = node2.getAttributes().get("id");
			
			if (id.equalsIgnoreCase("687935489")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Int")) continue;
					int val = Integer.parseInt(node3.getContent());					
					beat.setBrushDurationInTicks(val);
				}
			}
			
			else if (id.equalsIgnoreCase("687931393")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Int")) continue;
					int val = Integer.parseInt(node3.getContent());										
					beat.setBrushDurationInTicks(val);
				}
			}
		}
	}

	private void parseBeatPropertiesWithNode(Beat beat, XMLNode node) {
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Property")) continue;
			String key = node2.getAttributes().get("name");
			
			// A brush direction sets a fixed duration of 60 ticks; an XProperty read later in the
			// same beat replaces it.
			if (key.equalsIgnoreCase("Brush")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Direction")) continue;
					beat.setBrush(true);
					beat.setBrushIsUp(node3.getContent().equalsIgnoreCase("Up"));
					beat.setBrushDurationInTicks(60);
				}
			}
			
			else if (key.equalsIgnoreCase("Slapped")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Enable")) continue;
					beat.setSlap(true);
				}
			}
			
			else if (key.equalsIgnoreCase("Popped")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Enable")) continue;
					beat.setPop(true);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBar")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Enable")) continue;
					beat.setWhammyBar(true);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarExtend")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Enable")) continue;
					beat.setWhammyBarExtended(true);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarOriginValue")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Float")) continue;
					float val = Float.parseFloat(node3.getContent());										
					// Whammy values use the same scaling as note bends: values are divided by 50
					// and offsets by 100, e.g. 100 becomes 2.0.
					beat.setWhammyBarOrigin(val / 50f);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarMiddleValue")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Float")) continue;
					float val = Float.parseFloat(node3.getContent());										
					beat.setWhammyBarMiddle(val / 50f);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarDestinationValue")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Float")) continue;
					float val = Float.parseFloat(node3.getContent());										
					beat.setWhammyBarDestination(val / 50f);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarOriginOffset")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Float")) continue;
					float val = Float.parseFloat(node3.getContent());										
					beat.setWhammyBarOriginOffset(val / 100f);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarMiddleOffset1")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Float")) continue;
					float val = Float.parseFloat(node3.getContent());										
					beat.setWhammyBarMiddleOffset1(val / 100f);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarMiddleOffset2")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Float")) continue;
					float val = Float.parseFloat(node3.getContent());										
					beat.setWhammyBarMiddleOffset2(val / 100f);
				}
			}
			
			else if (key.equalsIgnoreCase("WhammyBarDestinationOffset")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Float")) continue;
					float val = Float.parseFloat(node3.getContent());										
					beat.setWhammyBarDestinationOffset(val / 100f);
				}
			}
			
			else if (key.equalsIgnoreCase("PickStroke")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Direction")) continue;
					// Up gives 1, and any other direction gives 2.
					beat.setPickStroke(node3.getContent().equalsIgnoreCase("Up") ? 1 : 2);
				}
			}
		}
	}

	/**
	 * Clears voices and their beat lists, then creates one Voice per Voice child; its Beats id
	 * list is linked in crossInformations.
	 */
	private void parseVoices(XMLNode node) {
		
		beatsMappingByVoiceId.clear();
		voicesById.clear();
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Voice")) continue;
			Voice voice = new Voice();
			String id = node2.getAttributes().get("id");
			voicesById.put(id, voice);
			parseVoiceWithNodeVoiceId(voice, node2, id);
		}
	}

	private void parseVoiceWithNodeVoiceId(Voice voice, XMLNode node, String voiceId) {
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			
			if (!node2.getName().equalsIgnoreCase("Beats")) continue;
			String[] beatIds = node2.getContent().split(" ");
			beatsMappingByVoiceId.put(voiceId, beatIds);
		}
	}

	/**
	 * Clears bars and their voice lists, then creates one Bar per Bar child, keyed by id; voices
	 * are attached during linking.
	 */
	private void parseBars(XMLNode node) {
		
		voicesMappingByBarId.clear();
		barsById.clear();
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Bar")) continue;
			Bar bar = new Bar();
			String id = node2.getAttributes().get("id");
			barsById.put(id, bar);			
			parseBarWithNodeBarId(bar, node2, id);
		}
	}

	private void parseBarWithNodeBarId(Bar bar, XMLNode node, String barId) {
	
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (node2.getName().equalsIgnoreCase("Voices")) {
				String[] voicesIds = node2.getContent().split(" ");
				voicesMappingByBarId.put(barId, voicesIds);
			}
			
			else if (node2.getName().equalsIgnoreCase("Clef")) {
				// Only these four clef names are recognized; any other leaves the clef unchanged.
				if (node2.getContent().equalsIgnoreCase("G2")) {
					bar.setClef(BarClef.G2);
				} else if ((node2.getContent().equalsIgnoreCase("F4"))) {
					bar.setClef(BarClef.F4);
				} else if ((node2.getContent().equalsIgnoreCase("C4"))) {
					bar.setClef(BarClef.C4);
				} else if ((node2.getContent().equalsIgnoreCase("C3"))) {
					bar.setClef(BarClef.C3);
				}
			}
			
			else if (node2.getName().equalsIgnoreCase("SimileMark")) {
				// Simile 1 is a single mark; 2 marks one half of a double pair, and the second
				// flag tells which half.
				if (node2.getContent().equalsIgnoreCase("Simple")) {
					bar.setSimile(1);
				} else if (node2.getContent().equalsIgnoreCase("FirstOfDouble")) {
					bar.setSimile(2);
					bar.setSecondSimileOfDouble(false);
				} else if (node2.getContent().equalsIgnoreCase("SecondOfDouble")) {
					bar.setSimile(2);
					bar.setSecondSimileOfDouble(true);
				}
			}
		}
	}

	/**
	 * Stops as soon as maxBarCount master bars are kept; with a limit of 4 it returns after the
	 * fourth, so later Bars lists are never recorded and each staff gets at most four bars. A
	 * limit of zero or less reads them all.
	 */
	private void parseMasterBars(XMLNode node) {
		
		masterBarsArray.clear();
		barsMappingByMasterBar.clear();
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("MasterBar")) continue;
			MasterBar masterBar = new MasterBar();
			parseMasterBarWithNode(masterBar, node2);
			masterBarsArray.add(masterBar);
			if (maxBarCount > 0 && masterBarsArray.size() >= maxBarCount) return;
		}
	}

	/**
	 * Sections and directions use masterBarsArray.size() as the bar index; the master bar is only
	 * added to the list after this method returns, so that size is the zero-based index of the bar
	 * being parsed.
	 */
	private void parseMasterBarWithNode(MasterBar masterBar, XMLNode node) {
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			
			if (node2.getName().equalsIgnoreCase("Time")) {
				// Time reads numerator/denominator, e.g. 3/4 gives 3 and 4.
				String[] time = node2.getContent().split("/");
				masterBar.setSigNumerator(Integer.parseInt(time[0]));
				masterBar.setSigDenominator(Integer.parseInt(time[1]));
			}
			
			else if (node2.getName().equalsIgnoreCase("DoubleBar")) {
				masterBar.setDoubleBar(true);
			}
			
			else if (node2.getName().equalsIgnoreCase("Section")) {
				// Letter and Text are both optional and are passed as null when absent.
				String sectionText = null;
				String sectionValue = null;
				
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					
					if (node3.getName().equalsIgnoreCase("Letter")) {
						sectionValue = node3.getCdata();
					}
					else if (node3.getName().equalsIgnoreCase("Text")) {
						sectionText = node3.getCdata();
					}
				}
				
				score.addSectionNamedWithMarkerAtBarIndex(sectionText, sectionValue, masterBarsArray.size());
			}
			
			else if (node2.getName().equalsIgnoreCase("Repeat")) {
				if ((node2.getAttributes().get("start")).equalsIgnoreCase("true")) {
					masterBar.setRepeatBegin(true);
				}
				if ((node2.getAttributes().get("end")).equalsIgnoreCase("true")) {
					masterBar.setRepeatEnd(true);
				}
				// The count attribute is optional; without it the repeat count is left unchanged.
				if (node2.getAttributes().get("count") != null) {
					masterBar.setRepeatCount(Integer.parseInt(node2.getAttributes().get("count")));
				}
			}
			
			else if (node2.getName().equalsIgnoreCase("Directions")) {
				int barNumber = masterBarsArray.size();
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					
					if (!node3.getName().equalsIgnoreCase("Target") && !node3.getName().equalsIgnoreCase("Jump")) continue;
					// Each matching direction records this bar number on the score. Matching is
					// exact apart from case, so DaCapo does not also match DaCapoAlCoda.
					if (node3.getContent().equalsIgnoreCase("Coda")) score.setCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DoubleCoda")) score.setDoubleCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("Segno")) score.setSegnoBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("SegnoSegno")) score.setSegnoSegnoBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("Fine")) score.setFineBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaCapo")) score.setDaCapoBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaCapoAlCoda")) score.setDaCapoAlCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaCapoAlDoubleCoda")) score.setDaCapoAlDoubleCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaCapoAlFine")) score.setDaCapoAlFineBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegno")) score.setDaSegnoBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegnoAlCoda")) score.setDaSegnoAlCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegnoAlDoubleCoda")) score.setDaSegnoAlDoubleCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegnoAlFine")) score.setDaSegnoAlFineBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegnoSegno")) score.setDaSegnoSegnoBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegnoSegnoAlCoda")) score.setDaSegnoSegnoAlCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegnoSegnoAlDoubleCoda")) score.setDaSegnoSegnoAlDoubleCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaSegnoSegnoAlFine")) score.setDaSegnoSegnoAlFineBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaCoda")) score.setDaCodaBarNumber(barNumber);
					if (node3.getContent().equalsIgnoreCase("DaDoubleCoda")) score.setDaDoubleCodaBarNumber(barNumber);
				}
			}
			
			else if (node2.getName().equalsIgnoreCase("AlternateEndings")) {
				
				// Endings are listed as 1-based numbers and become bits: "1 3" gives bits 0 and 2,
				// mask 5.
				String[] availableAlternate = node2.getContent().split(" ");
				int ending = 0;
				for (String availAlt : availableAlternate) {
					ending |= (1 << (Integer.parseInt(availAlt) - 1));
				}
				
				masterBar.setAlternateEndingMask(ending);
			}
			
			else if (node2.getName().equalsIgnoreCase("Bars")) {
				// Bar ids per staff column, in track order; crossInformations picks one column per
				// staff.
				String[] barIds = node2.getContent().split(" ");
				barsMappingByMasterBar.add(barIds);
			}
			
			else if (node2.getName().equalsIgnoreCase("TripletFeel")) {
				if (node2.getContent().equalsIgnoreCase("NoTripletFeel")) 
					masterBar.setTripletFeel(TripletFeel.NO_TRIPLET_FEEL);
				else if (node2.getContent().equalsIgnoreCase("Triplet8th")) 
					masterBar.setTripletFeel(TripletFeel.TRIPLET_8TH);
				else if (node2.getContent().equalsIgnoreCase("Triplet16th")) 
					masterBar.setTripletFeel(TripletFeel.TRIPLET_16TH);
				else if (node2.getContent().equalsIgnoreCase("Dotted8th")) 
					masterBar.setTripletFeel(TripletFeel.DOTTED_8TH);
				else if (node2.getContent().equalsIgnoreCase("Dotted16th")) 
					masterBar.setTripletFeel(TripletFeel.DOTTED_16TH);
				else if (node2.getContent().equalsIgnoreCase("Scottish8th")) 
					masterBar.setTripletFeel(TripletFeel.SCOTTISH_8TH);
				else if (node2.getContent().equalsIgnoreCase("Scottish16th")) 
					masterBar.setTripletFeel(TripletFeel.SCOTTISH_16TH);
			}
			
			else if (node2.getName().equalsIgnoreCase("Key")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("AccidentalCount")) {
						// A non-numeric accidental count falls back to 0 instead of failing the
						// parse.
						try {
							masterBar.setSharpCount(Integer.valueOf(node3.getContent()));
						} catch (NumberFormatException e) {
							masterBar.setSharpCount(0);
						}
					}
				}	
			}
		}
	}
	
	/**
	 * Builds one Chord per Item and adds it to the track before reading it, so a chord with an
	 * unusable diagram still appears. A Diagram lacking baseFret or children is marked as not
	 * using a diagram, and continue skips buildBarsFret. Otherwise string and fret pairs and
	 * fingerings are collected as string maps; bad numbers or null values are logged, and
	 * buildBarsFret still runs on what was read.
	 */
	private void parseDiagramItemsForTrack(XMLNode node, Track track) {
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Item")) continue;
			
			Chord aChord = new Chord();
			track.addChord(aChord);
			
			aChord.setIdentifier(node2.getAttributes().get("id"));
			aChord.setName(node2.getAttributes().get("name"));
			
			Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
			while (iterator2.hasNext()) {
				XMLNode node3 = iterator2.next();
				if (node3.getName().equalsIgnoreCase("Diagram")) {
					try {
						aChord.setStringCount(Integer.valueOf(node3.getAttributes().get("stringCount")));
						aChord.setFretCount(Integer.valueOf(node3.getAttributes().get("fretCount")));
						
						if (node3.getAttributes().get("baseFret") == null) {
							aChord.setUseDragram(false);
							continue;
						} else {
							aChord.setBaseFret(Integer.valueOf(node3.getAttributes().get("baseFret")));
							
							if (node3.getChildren().size() == 0) {
								aChord.setUseDragram(false);
								continue;
							} else {
								
								Iterator<XMLNode> iterator3 = node3.getChildren().iterator();
								while (iterator3.hasNext()) {
									XMLNode node4 = iterator3.next();
									if (node4.getName().equalsIgnoreCase("Fret")) {
										Map<String, String> fret = new HashMap<String, String>(2);
										
										fret.put("string", node4.getAttributes().get("string"));
										fret.put("fret", node4.getAttributes().get("fret"));
										
										aChord.getFrets().add(fret);
									}
									
									if (node4.getName().equalsIgnoreCase("Fingering")) {
										for (XMLNode aFtNode : node4.getChildren()) {
											Map<String, String> fingering = new HashMap<String, String>(3);
											// Finger names go through GPTypes.fingeringFromXML,
											// while string and fret stay as raw attribute text.
											fingering.put("finger", GPTypes.fingeringFromXML(aFtNode.getAttributes().get("finger")));
											fingering.put("string", aFtNode.getAttributes().get("string"));
											fingering.put("fret", aFtNode.getAttributes().get("fret"));
											aChord.getFingerings().add(fingering);
										}
									}
								}
							}
						}
					} catch (NumberFormatException nfe) {
						Log.e("GPXParser", nfe.getMessage());
					} catch (NullPointerException npe) {
						Log.e("GPXParser", npe.getMessage());
					}
					
					aChord.buildBarsFret();
				}
			}
		}
	}
	
	/**
	 * Clears tracks and creates one Track per Track child, keyed by id; the order used later comes
	 * from the MasterTrack list, not from this section.
	 */
	private void parseTracks(XMLNode node) {
		
		tracksById.clear();
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Track")) continue;
			String id = node2.getAttributes().get("id");
			Track track = new Track();	
			tracksById.put(id, track);
			parseTrackWithNode(track, node2);
		}
	}
	
	/**
	 * Appends -gs to the twelve names listed, e.g. a-piano becomes a-piano-gs, so they match the
	 * pitched list and get two staves; every other name passes through unchanged.
	 */
	private static String patchInstrumentName(String input) {
		
		if (input.equalsIgnoreCase("a-piano")) return "a-piano-gs"; 
		if (input.equalsIgnoreCase("e-piano")) return "e-piano-gs"; 
		if (input.equalsIgnoreCase("em-organ")) return "em-organ-gs"; 
		if (input.equalsIgnoreCase("hrpch")) return "hrpch-gs"; 
		if (input.equalsIgnoreCase("snt-brass")) return "snt-brass-gs"; 
		if (input.equalsIgnoreCase("snt-key")) return "snt-key-gs"; 
		if (input.equalsIgnoreCase("snt-lead")) return "snt-lead-gs"; 
		if (input.equalsIgnoreCase("snt-pad")) return "snt-pad-gs";
		if (input.equalsIgnoreCase("snt-seq")) return "snt-seq-gs"; 
		if (input.equalsIgnoreCase("snt-bass")) return "snt-bass-gs";
		if (input.equalsIgnoreCase("harp")) return "harp-gs"; 
		if (input.equalsIgnoreCase("clst")) return "clst-gs";
		
		return input;		
	}
	
	private void parseTrackWithNode(Track track, XMLNode node) {
		
		// One staff unless an Instrument child later sets two.
		track.setStaffCount(1);
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			
			// Name and ShortName come from CDATA; LetRingThroughout turns on auto let ring by its
			// presence alone, whatever its content.
			if (node2.getName().equalsIgnoreCase("Name")) track.setName(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("ShortName")) track.setShortName(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("LetRingThroughout")) track.setAutoLetRing(true);
			
			// Each Line child advances the line number even when its text is empty, so later lines
			// keep their positions; only non-empty text is queued, starting at the bar given by
			// Offset, or 0 if absent.
			if (node2.getName().equalsIgnoreCase("Lyrics")) {
				int trackLine = 0;
				
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Line")) continue;
					
					String lyrics = null;
					int barIndex = 0;
					
					Iterator<XMLNode> iterator3 = node3.getChildren().iterator();
					while (iterator3.hasNext()) {
						XMLNode node4 = iterator3.next();
						if (node4.getName().equalsIgnoreCase("Text")) {
							lyrics =  node4.getCdata();
							if (lyrics != null && lyrics.length() == 0) lyrics = null;
						}
						if (node4.getName().equalsIgnoreCase("Offset")) barIndex = Integer.parseInt(node4.getContent());
					}
					
					if (lyrics != null) {
						LyricsToProcess lyTP = new LyricsToProcess();
						lyricsToProcess.add(lyTP);
						lyTP.setBarIndex(barIndex);
						lyTP.setLine(trackLine);
						lyTP.setTrack(track);
						lyTP.setLyrics(lyrics);
					}

					trackLine += 1;
				}
			}
			
			if (node2.getName().equalsIgnoreCase("PlaybackState")) {
				// The content decides both flags: Solo sets solo, Mute sets mute, and anything
				// else clears both.
				track.setSolo(node2.getContent().equalsIgnoreCase("Solo"));
				track.setMute(node2.getContent().equalsIgnoreCase("Mute"));
			}
			
			if (node2.getName().equalsIgnoreCase("Properties")) parseTrackPropertiesWithNode(track, node2);
			
			if (node2.getName().equalsIgnoreCase("Instrument")) {
				String instrType = node2.getAttributes().get("ref");
				track.setInstrType(patchInstrumentName(instrType));
				// Two staves for types ending in -gs or GrandStaff, one otherwise; e.g. e-piano is
				// patched to e-piano-gs and gets two.
				track.setStaffCount(track.getInstrType().endsWith("-gs") || track.getInstrType().endsWith("GrandStaff") ? 2 : 1);
				
				// Flags are set only when the type is found in one of the lists; an unlisted type
				// keeps any flags already set, such as stringed from a Tuning property.
				if (stringedInstrumentTypes.indexOf(track.getInstrType()) != -1) {
					
					track.setDrumkit(false);
					track.setStringed(true);
					track.setPitched(false);
					
					// Bass is flagged for the a-, e-, f- and s-bass families; m-bass types are
					// stringed but not bass.
					if (track.getInstrType().startsWith("a-bass") || track.getInstrType().startsWith("e-bass") || track.getInstrType().startsWith("f-bass") || track.getInstrType().startsWith("s-bass")) 
						track.setBass(true);
					if (track.getInstrType().startsWith("bnj5-d")) 
						track.setBanjo5d(true);
					
				} else if (pitchedInstrumentTypes.indexOf(track.getInstrType()) != -1) {
					
					track.setDrumkit(false);
					track.setStringed(false);
					track.setPitched(true);
					
				} else if (nonPitchedInstrumentTypes.indexOf(track.getInstrType()) != -1) {
					
					track.setDrumkit(true);
					track.setStringed(false);	
					track.setPitched(false);
				}
			}
			
			// The sound bank step at the end of RSE parsing reads isBass, so an Instrument child
			// placed after RSE would not yet have set it.
			if (node2.getName().equalsIgnoreCase("RSE")) { parseRSETrackPropertiesWithNode(track, node2); }
			
			if (node2.getName().equalsIgnoreCase("PartSounding")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("TranspositionPitch")) continue;
					track.setTranspositionPitch(Integer.valueOf(node3.getContent()));
				}
			}
		}
	}

	private void parseTrackPropertiesWithNode(Track track, XMLNode node) {
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("Property")) continue;
			String key = node2.getAttributes().get("name");
			
			// Pitches are space-separated integers kept in the order given; a tuning also marks
			// the track stringed, whatever its instrument type.
			if (key.equalsIgnoreCase("Tuning")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Pitches")) continue;
					String[] tuning = node3.getContent().split(" ");
					List<Integer> tuningArray = new ArrayList<Integer>();
					for (String tuningItem : tuning) {
						tuningArray.add(Integer.parseInt(tuningItem));
					}
					track.setStringed(true);
					track.setTuning(tuningArray);
				}
			}
			
			else if (key.equalsIgnoreCase("AutoBrush")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Enable")) track.setAutoBrush(true);
				}
			}
			
			else if (key.equalsIgnoreCase("DiagramCollection")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Items")) parseDiagramItemsForTrack(node3, track);
				}
			}
			
			else if (key.equalsIgnoreCase("CapoFret")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Fret"))
						track.setCapo(Integer.parseInt(node3.getContent()));
				}
			}

			else if (key.equalsIgnoreCase("PartialCapoFret")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Fret"))
						track.setPartialCapo(Integer.parseInt(node3.getContent()));
				}
			}

			else if (key.equalsIgnoreCase("PartialCapoStringFlags")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (node3.getName().equalsIgnoreCase("Flags"))
						track.setPartialCapoMask(Integer.parseInt(node3.getContent()));
				}
			}
		}
	}

	/**
	 * The bank name is applied only after the loop, so every effect chain, which decides
	 * distortion, is known whatever order the children come in.
	 */
	private void parseRSETrackPropertiesWithNode(Track track, XMLNode node) {
		
		String bankString = null;
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			
			if (node2.getName().equalsIgnoreCase("EffectChains")) {
				parseRSEEffectChainsWithNode(track, node2);
			}
			if (node2.getName().equalsIgnoreCase("Bank")) bankString = node2.getContent();
			
			
			if (node2.getName().equalsIgnoreCase("ChannelStrip")) {
				String version = node2.getAttributes().get("version");
				// Only ChannelStrip version E56 is read; the entry at index 12 of its Parameters
				// becomes the starting volume at bar 0, position 0, non-linear.
				if (version.equalsIgnoreCase("E56")) {
					Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
					while (iterator2.hasNext()) {
						XMLNode node3 = iterator2.next();
						if (node3.getName().equalsIgnoreCase("Parameters")) {
							String[] parameters = node3.getContent().split(" ");
							float initialVolume = Float.parseFloat(parameters[12]);
							track.addVolumeAutomationOnBarPositionWithValueLinear(0, 0.0f, initialVolume, false);
						}
						if (node3.getName().equalsIgnoreCase("Automations")) {
							Iterator<XMLNode> iterator3 = node3.getChildren().iterator();
							while(iterator3.hasNext()) {
								XMLNode node4 = iterator3.next();
								// Only automations whose Type is DSPParam_12 are kept as volume
								// changes; a missing Value uses 0.76, and a missing Bar or
								// Position uses 0.
								if (node4.getName().equalsIgnoreCase("Automation")) {
									float value = 0.760000f;
									boolean isVolumeAutomation = false;
									int  barIndex = 0;
									boolean linear = false;
									float ratioPosition = 0f;
									Iterator<XMLNode> iterator4 = node4.getChildren().iterator();
									while(iterator4.hasNext()) {
										XMLNode node5 = iterator4.next();
										if (node5.getName().equalsIgnoreCase("Linear")) {
											linear = node5.getContent().equalsIgnoreCase("true");
										}
										if (node5.getName().equalsIgnoreCase("Value")) {
											value = Float.parseFloat(node5.getContent());
										}
										if (node5.getName().equalsIgnoreCase("Type")) {
											isVolumeAutomation = node5.getContent().equalsIgnoreCase("DSPParam_12");
										}
										if (node5.getName().equalsIgnoreCase("Bar")) {
											barIndex = Integer.parseInt(node5.getContent());
										}
										if (node5.getName().equalsIgnoreCase("Position")) {
											ratioPosition = Float.parseFloat(node5.getContent());
										}
									}
									if (isVolumeAutomation) {
										track.addVolumeAutomationOnBarPositionWithValueLinear(barIndex, ratioPosition, value, linear);
									}
								}
							}
						}
					}
				}
			}
		}
		
		setSoundbankOfTrackForGpxId(track, bankString);
	}
	
	/**
	 * Picks a sound bank from the bank name and, for tracks not flagged bass, from the first
	 * effect chain's distortion amount: 1 means distorted, 2 or more touch-distorted. Each name is
	 * tested on its own, so an unknown name leaves the sound bank unchanged. Example: Strat-Guitar
	 * with amount 2 gives OverdriveGuitar, and with amount 0 CleanElGuitar.
	 */
	private void setSoundbankOfTrackForGpxId(Track track, String bankString) {
		boolean distorted = false;
		boolean touchDistorted = false;
		
		if (!track.isBass()) {
			EffectChain firstEffectChain = track.effectChainAtIndex(0);
			if (firstEffectChain != null) {
				if (firstEffectChain.getDistortionAmount() == 1) {
					distorted = true;
				} else if (firstEffectChain.getDistortionAmount() >= 2) {
					touchDistorted = true;
				}
			}
		}
		
		// These banks map to a fixed sound bank whatever the distortion.
		if (bankString.equalsIgnoreCase("Alto-Sax")) { 
			track.setSoundbank(Conductor.soundBankByName("AltoSax")); 
		}
		
		if (bankString.equalsIgnoreCase("Baritone-Sax")) { 
			track.setSoundbank(Conductor.soundBankByName("BaritoneSax")); 
		}
		
		if (bankString.equalsIgnoreCase("BassClarinet-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Clarinet")); 
		}
		
		if (bankString.equalsIgnoreCase("BassTuba-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Tuba")); 
		}
		
		if (bankString.equalsIgnoreCase("Bassoon-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("Bassoon")); 
		}
		
		if (bankString.equalsIgnoreCase("Bassoon-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Bassoon")); 
		}
		
		if (bankString.equalsIgnoreCase("Celesta-Tuned")) { 
			track.setSoundbank(Conductor.soundBankByName("Celesta")); 
		}
		
		if (bankString.equalsIgnoreCase("Cello-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble")); 
		}
		
		if (bankString.equalsIgnoreCase("Cello-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Cello")); 
		}
		
		if (bankString.equalsIgnoreCase("Clarinet-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("Clarinet")); 
		}
		
		if (bankString.equalsIgnoreCase("Clarinet-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Clarinet")); 
		}
		
		if (bankString.equalsIgnoreCase("Classic-Lead")) { 
			track.setSoundbank(Conductor.soundBankByName("SynthLead")); 
		}
		
		if (bankString.equalsIgnoreCase("Contrabass-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble")); 
		}
		
		if (bankString.equalsIgnoreCase("Contrabass-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Contrabass")); 
		}
		
		if (bankString.equalsIgnoreCase("Contrabassoon-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Bassoon")); 
		}
		
		if (bankString.equalsIgnoreCase("DXPiano1-Key")) { 
			track.setSoundbank(Conductor.soundBankByName("SynthLead")); 
		}
		
		if (bankString.equalsIgnoreCase("EnglishHorn-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("EnglishHorn")); 
		}
		
		if (bankString.equalsIgnoreCase("FMSyn-Bass")) { 
			track.setSoundbank(Conductor.soundBankByName("SynthBass")); 
		}
		
		if (bankString.equalsIgnoreCase("Flute-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("Flute")); 
		}
		
		if (bankString.equalsIgnoreCase("Flute-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Flute")); 
		}
		
		if (bankString.equalsIgnoreCase("FrenchHorn-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("BrassSection")); 
		}
		
		if (bankString.equalsIgnoreCase("FrenchHorn-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("FrenchHorn")); 
		}
		
		if (bankString.equalsIgnoreCase("German-APiano")) { 
			track.setSoundbank(Conductor.soundBankByName("AcPiano")); 
		}
		
		if (bankString.equalsIgnoreCase("Harp-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Harp")); 
		}
		
		if (bankString.equalsIgnoreCase("Harpsicord-Key")) { 
			track.setSoundbank(Conductor.soundBankByName("Harpsichord")); 
		}
		
		if (bankString.equalsIgnoreCase("Harpy-Seq")) { 
			track.setSoundbank(Conductor.soundBankByName("SynthPad")); 
		}
		
		if (bankString.equalsIgnoreCase("Huge-Pad")) { 
			track.setSoundbank(Conductor.soundBankByName("SynthPad")); 
		}
		
		if (bankString.equalsIgnoreCase("Jazz-Organ")) { 
			track.setSoundbank(Conductor.soundBankByName("Organ")); 
		}
		
		if (bankString.equalsIgnoreCase("JingleBell-Percu")) { 
			track.setSoundbank(Conductor.soundBankByName("TinkleBell")); 
		}
		
		if (bankString.equalsIgnoreCase("Kit-Agogo")) { 
			track.setSoundbank(Conductor.soundBankByName("Agogo")); 
		}
		
		if (bankString.equalsIgnoreCase("MarkI-EPiano")) { 
			track.setSoundbank(Conductor.soundBankByName("ElPiano")); 
		}
		
		if (bankString.equalsIgnoreCase("Master-Hihat")) { 
			track.setSoundbank(Conductor.soundBankByName("ReverseCymbal")); 
		}
		
		if (bankString.equalsIgnoreCase("MetaChoir-Pad")) { 
			track.setSoundbank(Conductor.soundBankByName("ChoirAahs")); 
		}
		
		if (bankString.equalsIgnoreCase("Oboe-Ensemble")) {
			track.setSoundbank(Conductor.soundBankByName("Oboe")); 
		}
		
		if (bankString.equalsIgnoreCase("Oboe-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Oboe")); 
		}
		
		if (bankString.equalsIgnoreCase("Piccolo-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Piccolo")); 
		}
		
		if (bankString.equalsIgnoreCase("Recorder-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Recorder")); 
		}
		
		if (bankString.equalsIgnoreCase("Simple-Brass")) { 
			track.setSoundbank(Conductor.soundBankByName("SynthBrass")); 
		}
		
		if (bankString.equalsIgnoreCase("Soprano-Sax")) { 
			track.setSoundbank(Conductor.soundBankByName("SopranoSax")); 
		}
		
		if (bankString.equalsIgnoreCase("Tenor-Sax")) { 
			track.setSoundbank(Conductor.soundBankByName("TenorSax")); 
		}
		
		if (bankString.equalsIgnoreCase("TimbaleHigh-Percu")) { 
			track.setSoundbank(Conductor.soundBankByName("MelodicTom")); 
		}
		
		if (bankString.equalsIgnoreCase("TimbaleLow-Percu")) { 
			track.setSoundbank(Conductor.soundBankByName("TaikoDrum")); 
		}
		
		if (bankString.equalsIgnoreCase("TimpaniHi-Tuned")) { 
			track.setSoundbank(Conductor.soundBankByName("Timpani")); 
		}
		
		if (bankString.equalsIgnoreCase("TimpaniLo-Tuned")) { 
			track.setSoundbank(Conductor.soundBankByName("Timpani")); 
		}
		
		if (bankString.equalsIgnoreCase("Trombone-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("BrassSection")); 
		}
		
		if (bankString.equalsIgnoreCase("Trombone-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Trombone")); 
		}
		
		if (bankString.equalsIgnoreCase("Trumpet-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("BrassSection")); 
		}
		
		if (bankString.equalsIgnoreCase("Trumpet-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Trumpet")); 
		}
		
		if (bankString.equalsIgnoreCase("Vibraphone-Tuned")) { 
			track.setSoundbank(Conductor.soundBankByName("Vibraphone")); 
		}
		
		if (bankString.equalsIgnoreCase("Viola-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble")); 
		}
		
		if (bankString.equalsIgnoreCase("Viola-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Viola")); 
		}
		
		if (bankString.equalsIgnoreCase("Violin-Solo")) { 
			track.setSoundbank(Conductor.soundBankByName("Violin")); 
		}
		
		if (bankString.equalsIgnoreCase("Violin1-Ensemble")) { 
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble")); 
		}
		
		if (bankString.equalsIgnoreCase("Vocal-Pad")) { 
			track.setSoundbank(Conductor.soundBankByName("SynthPad")); 
		}
		
		if (bankString.equalsIgnoreCase("Xilophone-Tuned")) { 
			track.setSoundbank(Conductor.soundBankByName("Xylophone")); 
		}
		
		if (bankString.equalsIgnoreCase("CowbellBig-Percu")) { 
			track.setSoundbank(Conductor.soundBankByName("Cowbell")); 
		}
		
		// Guitar banks choose a clean, overdrive or distortion sound by the two flags; the if/else
		// above sets at most one of them, so exactly one line matches each of these names.
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("Classic-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("CleanElGuitar")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("Strat-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("CleanElGuitar")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("ES-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("JazzGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("Classic-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("Strat-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("ES-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("Classic-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("Strat-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("ES-Guitar")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("D-Steel")) 
			track.setSoundbank(Conductor.soundBankByName("SteelGuitar")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("Concerto-Nylon")) 
			track.setSoundbank(Conductor.soundBankByName("NylonGuitar")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("12-Steel")) 
			track.setSoundbank(Conductor.soundBankByName("TwelveStringsAcGuitar")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("5-Banjo")) 
			track.setSoundbank(Conductor.soundBankByName("Banjo")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("CC-Ukulele")) 
			track.setSoundbank(Conductor.soundBankByName("Ukulele")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("D-Steel")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("Concerto-Nylon")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("12-Steel")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("5-Banjo")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("CC-Ukulele")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("D-Steel")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("Concerto-Nylon")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("12-Steel")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("5-Banjo")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("CC-Ukulele")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		// Bass banks follow the same scheme, but a track flagged bass keeps both flags false, so
		// for it only the clean lines can match.
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("Pre-Bass")) 
			track.setSoundbank(Conductor.soundBankByName("ElectricBassFinger")); 
		
		if (!distorted && !touchDistorted && bankString.equalsIgnoreCase("Acoustic-Bass")) 
			track.setSoundbank(Conductor.soundBankByName("AcousticBass")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("Pre-Bass"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (touchDistorted && !distorted && bankString.equalsIgnoreCase("Acoustic-Bass")) 
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("Pre-Bass")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar")); 
		
		if (!touchDistorted && distorted && bankString.equalsIgnoreCase("Acoustic-Bass")) 
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
	}

	/**
	 * Builds one EffectChain per EffectChain child and appends it to the track in document order.
	 * The distortion amount only rises: E01 to E14 ask for at least 1, A04, A06, A07 and A09 ask
	 * for 1 when their first parameter is exactly 1.0, and A08 asks for 2 on 0.5 or 1 on 1.0.
	 * Example: A08 at 0.5 together with any E effect ends at 2 in either order.
	 */
	private void parseRSEEffectChainsWithNode(Track track, XMLNode node) {
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			if (!node2.getName().equalsIgnoreCase("EffectChain")) continue;
			EffectChain effectChain = new EffectChain();
			
			Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
			while (iterator2.hasNext()) {
				XMLNode node3 = iterator2.next();
				if (!node3.getName().equalsIgnoreCase("Rail")) continue;
				
				Iterator<XMLNode> iterator3 = node3.getChildren().iterator();
				while (iterator3.hasNext()) {
					XMLNode node4 = iterator3.next();
					if (!node4.getName().equalsIgnoreCase("Effect")) continue;
					String effectId = node4.getAttributes().get("id");
					
					if (effectId == null) continue;
					
					// Only the first three characters identify the effect, so anything after them
					// is ignored.
					effectId = effectId.substring(0, 3);
					
					if (effectId.equalsIgnoreCase("E01") || effectId.equalsIgnoreCase("E02") || effectId.equalsIgnoreCase("E03") || effectId.equalsIgnoreCase("E04") || effectId.equalsIgnoreCase("E05") || effectId.equalsIgnoreCase("E06") || effectId.equalsIgnoreCase("E07") || effectId.equalsIgnoreCase("E08") || effectId.equalsIgnoreCase("E09") || effectId.equalsIgnoreCase("E10") || effectId.equalsIgnoreCase("E11") || effectId.equalsIgnoreCase("E12") || effectId.equalsIgnoreCase("E13") || effectId.equalsIgnoreCase("E14")) {
						if (effectChain.getDistortionAmount() < 1)
							effectChain.setDistortionAmount(1);
					}
					
					if (effectId.equalsIgnoreCase("A04") || effectId.equalsIgnoreCase("A06") || effectId.equalsIgnoreCase("A07") || effectId.equalsIgnoreCase("A09")) {
						Iterator<XMLNode> iterator5 = node4.getChildren().iterator();
						while(iterator5.hasNext()) {
							XMLNode node5 = iterator5.next();
							if (!node5.getName().equalsIgnoreCase("Parameters")) continue;
							String[] parameters = node5.getContent().split(" ");
							if (parameters == null) break;
							if (parameters.length < 1) break;
							float isDistorted = Float.parseFloat(parameters[0]);
							if (isDistorted == 1.0f && effectChain.getDistortionAmount() < 1)
								effectChain.setDistortionAmount(1);
						}
					}
					
					if (effectId.equalsIgnoreCase("A08")) {
						Iterator<XMLNode> iterator5 = node4.getChildren().iterator();
						while(iterator5.hasNext()) {
							XMLNode node5 = iterator5.next();
							if (!node5.getName().equalsIgnoreCase("Parameters")) continue;
							String[] parameters = node5.getContent().split(" ");
							if (parameters == null) break;
							if (parameters.length < 1) break;
							float isDistorted = Float.parseFloat(parameters[0]);
							if (isDistorted == 0.5f && effectChain.getDistortionAmount() < 2)
								effectChain.setDistortionAmount(2);
							if (isDistorted == 1.0f && effectChain.getDistortionAmount() < 1)
								effectChain.setDistortionAmount(1);
						}
					}
				}
			}
			
			track.addEffectChain(effectChain);
		}
	}

	/**
	 * Track order, anacrusis and tempo automations come from this section.
	 */
	private void parseMasterTrack(XMLNode node) {
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			
			if (node2.getName().equalsIgnoreCase("Tracks")) {
				// Replaces the track order; the trackNum passed to the constructor is an index
				// into this list.
				String[] tracks = node2.getContent().split(" ");
				this.tracksMapping.clear();
				Collections.addAll(this.tracksMapping, tracks);
			}
			
			else if (node2.getName().equalsIgnoreCase("Anacrusis")) {
				score.setAnacrusis(true);
			}
			
			else if (node2.getName().equalsIgnoreCase("Automations")) {
				Iterator<XMLNode> iterator2 = node2.getChildren().iterator();
				while (iterator2.hasNext()) {
					XMLNode node3 = iterator2.next();
					if (!node3.getName().equalsIgnoreCase("Automation")) continue;
					boolean type = false;
					int bar = 0;
					float ratioPosition = 0f;
					float value = 0f;
					int reference = 0;
					boolean linear = false;
					
					Iterator<XMLNode> iterator3 = node3.getChildren().iterator();
					while (iterator3.hasNext()) {
						XMLNode node4 = iterator3.next();
						
						// A Type other than Tempo stops reading this automation, which is then
						// dropped; values read before the Type child are kept when the type is
						// Tempo.
						if (node4.getName().equalsIgnoreCase("Type")) {
							type = node4.getContent().equalsIgnoreCase("Tempo");
							if (!type) break;
						} else if (node4.getName().equalsIgnoreCase("Linear")) {
							linear = node4.getContent().equalsIgnoreCase("True");
						} else if (node4.getName().equalsIgnoreCase("Bar")) {
							bar = Integer.parseInt(node4.getContent());
						} else if (node4.getName().equalsIgnoreCase("Position")) {
							ratioPosition = Float.parseFloat(node4.getContent());
						} else if (node4.getName().equalsIgnoreCase("Value")) {
							// Value holds two space-separated numbers, the tempo value and an
							// integer reference, e.g. "120 2" gives 120 and 2.
							String[] valuesArray = node4.getContent().split(" ");
							value = Float.parseFloat(valuesArray[0]);
							reference = Integer.parseInt(valuesArray[1]);
						}
					}
					
					if (type) {
						score.addTempoAutomationOnBarPositionWithValueAndReferenceLinear(bar, ratioPosition, value, reference, linear);
					}
				}
			}
		}
	}
	
	/**
	 * Copies score metadata from CDATA; WordsAndMusic sets both words and music only when it has
	 * CDATA, and a Words or Music child after it replaces that half.
	 */
	private void parseScore(XMLNode node) {
		
		Iterator<XMLNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			XMLNode node2 = iterator.next();
			
			if (node2.getName().equalsIgnoreCase("Title")) score.setTitle(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("SubTitle")) score.setSubTitle(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("Artist")) score.setArtist(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("Album")) score.setAlbum(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("Words")) score.setWords(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("Music")) score.setMusic(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("WordsAndMusic")) {
				if (node2.getCdata() != null) {
					score.setWords(node2.getCdata());
					score.setMusic(node2.getCdata());
				}
			}
			if (node2.getName().equalsIgnoreCase("Copyright")) score.setCopyright(node2.getCdata());
			if (node2.getName().equalsIgnoreCase("Tabber")) score.setTab(node2.getCdata());
		}
	}
	
	/**
	 * Returns the score the constructor built, with tracks and master bars already linked.
	 */
	public Score getScore() {
		return score;
	}
}
