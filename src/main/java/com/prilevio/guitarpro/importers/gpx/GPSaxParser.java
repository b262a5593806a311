/*
 * Builds a Score from GPIF XML delivered as SAX events, where bars, voices, beats, notes and
 * rhythms are stored flat and linked by id. startElement keeps a stack of open elements in a
 * TagManager and a section state in currentTagName, and creates one object per id-bearing element.
 * characters collects element text, and endElement reads it, fills the current object and stores
 * lists of child ids. endDocument then runs crossInformations to wire notes, beats, voices, bars
 * and tracks into the score, followed by passes for ties, bends, trill frets, volumes, lyrics and
 * drum elements. startDocument must run first so that score exists.
 */
package com.prilevio.guitarpro.importers.gpx;

import android.util.Log;

import com.prilevio.guitarpro.core.sound.SoundbankPatch;
import com.prilevio.guitarpro.importers.gp7.GP6Articulation;
import com.prilevio.guitarpro.importers.gp7.GP7Articulation;
import com.prilevio.guitarpro.importers.gp7.GP7Loader;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.EffectChain;
import com.prilevio.guitarpro.scorestructure.GPTypes;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class GPSaxParser extends DefaultHandler {

	/**
	 * Semitone offset of each natural note letter above C, added to currentNoteTone when a
	 * ConcertPitch Step closes; letters not in the map add nothing.
	 */
	private static final HashMap<String, Integer>	Tones			= new HashMap<String, Integer>() {
																		{
																			put("C", 0);
																			put("D", 2);
																			put("E", 4);
																			put("F", 5);
																			put("G", 7);
																			put("A", 9);
																			put("B", 11);
																		}
																	};
	/**
	 * Semitone change for each accidental spelling, added to the letter's offset when a
	 * ConcertPitch Accidental closes, so "B" then "b" gives 11 - 1 = 10; unknown spellings add
	 * nothing.
	 */
	private static final HashMap<String, Integer>	Accidentals		= new HashMap<String, Integer>() {
																		{
																			put("##", 2);
																			put("#", 1);
																			put("b", -1);
																			put("bb", -2);
																		}
																	};

	/**
	 * Which top-level GPIF section is being read. startElement only enters a section from None,
	 * and only that section's own closing tag returns it to None, so same-named nested elements
	 * such as Tracks inside MasterTrack or Notes inside a Beat don't restart or end a section.
	 */
	public enum TagName {
		None, Score, MasterTrack, Tracks, MasterBars, Bars, Voices, Beats, Notes, Rhythms
	}

	/**
	 * When true, endElement throws SAXTerminatorException as soon as the Score header closes, so
	 * no tracks or bars are read.
	 */
	private boolean							extractScoreInfoOnly	= false;
	private Score							score;
	/**
	 * Track ids in display order, read from the MasterTrack Tracks list; crossInformations adds
	 * tracks to the score in this order and uses it to find bar columns.
	 */
	private List<String>					tracksMapping;
	/**
	 * Child-id lists keyed by parent id, filled while parsing and turned into object links only in
	 * crossInformations, so a section may name ids defined in a later section.
	 */
	private Map<String, String[]>			voicesMappingByBarId;
	private Map<String, String[]>			beatsMappingByVoiceId;
	private Map<String, String[]>			notesMappingByBeatId;
	/**
	 * One rhythm id per beat, taken from the ref attribute when the beat's Rhythm element closes.
	 */
	private Map<String, String>				rhythmsMappingByBeatId;
	/**
	 * Master bars in file order, cut off at maxBarCount when that is not negative.
	 */
	private List<MasterBar>					masterBarsArray;
	/**
	 * One array per kept master bar holding bar ids, one per staff column across all tracks;
	 * column c of every array forms the bar sequence of staff column c.
	 */
	private List<String[]>					barsMappingByMasterBar;

	/**
	 * Objects created at each start tag and keyed by their id attribute; a repeated id replaces
	 * the earlier object in the map.
	 */
	private Map<String, Track>				tracksById;
	private Map<String, Voice>				voicesById;
	private Map<String, Bar>				barsById;
	private Map<String, Beat>				beatsById;
	private Map<String, Note>				notesById;
	private Map<String, GPXRhythm>			rhythmsById;

	/**
	 * Lyric lines gathered while reading Tracks and applied to their tracks in endDocument, once
	 * the tracks have bars.
	 */
	private List<LyricsToProcess>			lyricsToProcess;
	/**
	 * Notes with an enabled PalmMuted property; crossInformations marks the beat of each such note
	 * as muted.
	 */
	private List<Note>						palmMutedNotes;
	/**
	 * Key bytes used by decodeNote; while it is null, decodeNote returns every value unchanged.
	 */
	private byte[]							decodeKey;

	/**
	 * Instrument type lists filled in the constructor and matched by exact string in
	 * setTrackInstrumentTypes.
	 */
	private List<String>					stringedInstrumentTypes					= null;
	private List<String>					pitchedInstrumentTypes					= null;
	private List<String>					nonPitchedInstrumentTypes				= null;

	/**
	 * Stack of open element names. It is pushed in startElement and popped at the very end of
	 * endElement, so during endElement the closing element is still on top and previousTag() names
	 * its parent.
	 */
	TagManager								tagManager								= new TagManager();
	/**
	 * Copy of the latest start tag's attributes. endElement reads it, so a value such as a Repeat
	 * count or a Rhythm ref is the closing element's own only when no child start tag came in
	 * between.
	 */
	private Attributes						currentAttributes;
	private TagName							currentTagName							= TagName.None;
	/**
	 * Text of the element being read, appended to by characters and set to null after every
	 * endElement; null means no text was kept.
	 */
	private StringBuilder					elementValue;
	/**
	 * Flags for being inside an Automation, an EffectChain, a track's RSE block, or a ChannelStrip
	 * of version E56.
	 */
	private boolean							automationOn, effectChainOn, rseTrackOn, channelStripOn;
	/**
	 * Set while inside a DiagramCollection Items block, and while inside a Chord item of that
	 * block.
	 */
	private boolean							diagramCollectionOn, chordItemOn;
	private Track							currentTrack;
	private MasterBar						currentMasterBar;
	private Bar								currentBar;
	private Beat							currentBeat;
	private Note							currentNote;
	private GPXRhythm						currentRhythm;
	private Chord							currentChord;
	/**
	 * Ids of the latest Bar, Voice and Beat start tags, used as keys when their Voices, Beats,
	 * Notes and Rhythm children close.
	 */
	private String							currentBarId, currentVoiceId, currentBeatId;
	/**
	 * Index of the master bar whose Directions are being read; Target and Jump markers record it
	 * on the score.
	 */
	private int								barNumber;
	private EffectChain						effectChain;
	private String							effectId;
	/**
	 * Scratch values for one automation entry. MasterTrack tempo automations and RSE volume
	 * automations both use them, and each resets them when its Automation element closes.
	 */
	private boolean							tempo, linear, typeVolume;
	private int								bar, reference;
	private float							position, value;
	/**
	 * Line counter within a track's Lyrics, advanced by each Line and reset to 0 when Lyrics
	 * closes.
	 */
	private int								lineIndex;
	private String							text;
	/**
	 * Shared by lyrics, as the bar offset of a line, and by RSE volume automation, as the bar of
	 * an entry.
	 */
	private int								barIndex;
	private String							sectionName, sectionMarker, bankId;
	private String							nameProperty, nameXProperty;
	/**
	 * A negative restrictToTrack keeps every track, otherwise only the track at that position in
	 * tracksMapping; a negative maxBarCount keeps every master bar, otherwise only that many.
	 */
	private int								restrictToTrack, maxBarCount;
	/**
	 * Set once the root element has been checked to be GPIF.
	 */
	private boolean							GPIFContentChecked		= false;
	/**
	 * Transposition in semitones from TranspositionPitch or from Transpose Octave and Chromatic;
	 * it is stored on the current track when Track closes.
	 */
	private int								transpositionPitch		= 0;

	/**
	 * Name of the track's instrument set; it is turned into an instrument type when Track closes
	 * and then cleared.
	 */
	private String							instrumentSetName		= null;
	private final String					INSTRUMENT_SET_KEY		= "InstrumentSet";

	/**
	 * Notation patch being built for a Drums instrument set, and the articulation being read
	 * inside it; the patch is stored under the track's id when the InstrumentSet closes.
	 */
	private GP7NotationPatch				currentNotationPatch	= null;
	private GP7Articulation					currentArticulation		= null;
	/**
	 * Name of the Element whose articulations are being read; each Articulation that closes takes
	 * this name.
	 */
	private String							currentNotationPatchElementName;
	/**
	 * Drum notation patches keyed by track id, used by setGP7ElementsAndVariationForNotes to map
	 * note element indexes.
	 */
	private HashMap<String, GP7NotationPatch>	gp7notationPatches;
	/**
	 * Semitones above C for the note being read, built from ConcertPitch Step and Accidental or
	 * set by a Tone Step, and stored on the note when it closes.
	 */
	private int								currentNoteTone			= 0;
	
	/**
	 * Number of Staff elements seen inside Staves; it becomes the track's staff count when Staves
	 * closes.
	 */
	private int								currentStavesCount		= 0;

	/**
	 * Creates the empty id maps, builds the instrument type lists and takes the decode key when
	 * GPXLoaderMSB reports encoded content. The two limits and the header-only flag are stored for
	 * the handlers to read.
	 */
	public GPSaxParser(int restrictToTrack, int maxBarCount, boolean extractScoreInfoOnly) {
		super();
		domInit();
		String[] stringedArray = new String[] {
		// 6 strings
		"e-gtr6",	"e-gtr6", "n-gtr6", "s-gtr6", "r-gtr6", "m-gtr6", 
		// 7 strings
		"e-gtr7", "n-gtr7", "s-gtr7", "m-gtr7", 
		// 8 strings
		"e-gtr8", "n-gtr8", "s-gtr8", "m-gtr8",
		// 12 strings
		"e-gtr12", "s-gtr12", "m-gtr12",
		//Banjo
		"bnj4","bnj5","bnj5-d","bnj6",
		//Mandolin
		"mndln8",
		//Ukulele
		"ukll4",
		//Bass(s)
		"e-bass4","e-bass5","e-bass6","e-bass7",
		"a-bass4","a-bass5","a-bass6","a-bass7",
		"f-bass4","f-bass5","f-bass6","f-bass7",
		"s-bass4","s-bass5","s-bass6","s-bass7",
		"m-bass4","m-bass5","m-bass6","m-bass7",
		//orch strings
		"vln", "vla", "cello", "ctbass",
		// harp
		"harp-ss", "harp-gs",
		};
		String[] pitchedArray = new String[] { 
		 // -- lead piano
		 "a-piano-gs", "a-piano-ss",   "e-piano-gs", "e-piano-ss", "em-organ-gs", "em-organ-ss", "hrpch-gs", "hrpch-ss", 
		 // -- synth
		 "snt-pad-gs", "snt-pad-ss",   "snt-lead-gs","snt-lead-ss",  "snt-brass-gs", "snt-brass-ss",   "snt-key-gs",  "snt-key-ss", 
		 "snt-seq-gs", "snt-seq-ss",   "snt-bass-gs","snt-bass-ss",
		 // -- brass
		 "trmpt-c", "trmpt-c-bass", "trmpt-bb", "trmpt-a",       "trmpt-g", "trmpt-f",  "trmpt-e", "trmpt-eb", "trmpt-d", "trmpt-flgh", "trmpt-d-bass", "trmpt-eb-bass", 
		 "trmbn-bb-treble","trmbn-eb",   "trmbn-bb",  "trmbn-eb-bass",   "trmbn-bb-bass", 
		 "fr-horn", "basstuba-eb", "basstuba-bb", "oboe", "bassn", "ctbassn", "en-horn", 
		 // -- clarinet
		 "clrnt-c", "clrnt-bb", "clrnt-a",  "clrnt-d", "clrnt-eb", "clrnt-bb-bass", 
		 // -- sax
		 "sax-sop-bb","sax-alt-eb",  "sax-ten-bb", "sax-bar-eb",  "sax-bass-eb",  "sax-sop-f",    "sax-sop-c", "sax-ten-c", "sax-ms-f",
		 // -- flute/pipe
		 "bttlbw", "flt-c", "flt-g", "bass-flt-c",  "pccl", "rec", "pnflt",  "flt-whstl", "ocrn", 
		 // -- mallet
		 "xlphn", "vbrphn", "clst-ss", "clst-gs",
		 "tmpn",
		 "sprn-s", "alt-s", "tnr-s", "brtn-s", "bass-s",
		 "sprn-c", "alt-c", "tnr-c", "brtn-c", "bass-c",
		};

		String[] nonPitchedArray = new String[] {
				"trngl", "snr", "grcss", "ptt", "tnklbll", "taiko", "mldctm", "snthdrm", "china", "crash", "hihat",
				"pedalhihat", "ride", "splash", "rvs-cymb",
				"snare", "kick",
				"tom", "cowbell",
				// kits
				"bngKit", "cngKit", "agogoKit", "tmblKit", "wdblckKit", "cuicaKit", "whstlKit", "conbon", "sambaKit", "africaKit", "latinoKit",
				// drumkit
				"drmkt",
				"bongo", "conga", "cuica",
				"surdo",
				"tmbrn", "tmbl",
				"agogo", "bell-tree", "cbs", "cstnt", "clvs", "guiro", "hclap", "jngl-bell", "mrcs", "2Mrcs", "shkr", "vbrslp", "whstl",
				"wdblck" };
		
		// The arrays are wrapped in ArrayLists so that indexOf can test membership by exact,
		// case-sensitive string.
		stringedInstrumentTypes = new ArrayList<String>(Arrays.asList(stringedArray));
		pitchedInstrumentTypes = new ArrayList<String>(Arrays.asList(pitchedArray));
		nonPitchedInstrumentTypes = new ArrayList<String>(Arrays.asList(nonPitchedArray));

		this.restrictToTrack = restrictToTrack;
		this.maxBarCount = maxBarCount;
		this.extractScoreInfoOnly = extractScoreInfoOnly;

		// The key is taken only when content is flagged as encoded; otherwise decodeKey stays null
		// and decodeNote passes values through.
		if (GPXLoaderMSB.GPXLoader_isEncoded()) {
			setDecodeKey(GPXLoaderMSB.DecodeKey);
		}

	}

	/**
	 * Drum notation read from a GP7 InstrumentSet: its name, its line count, and its articulations
	 * in file order. A note's element number is an index into that articulation list.
	 */
	private class GP7NotationPatch {
		public String name = null;
		public int lineCount = -1;
		List<GP7Articulation> articulations = new ArrayList<GP7Articulation>();
	}

	/**
	 * Turns each trill note's stored trill value into a fret on the same string: fret + trill
	 * value - midiFromFretAndString, clamped to 0..32. For fret 5 whose pitch is 64 and a trill
	 * value of 66, the result is 5 + 66 - 64 = 7. Only stringed tracks are changed, and the pass
	 * needs the bars that crossInformations attached.
	 */
	private void computeTrillFrets() {
		int barCount = score.barCount();
		for (Track track : score.getTracks()) {
			if (!track.isStringed())
				continue;
			for (int i = 0; i < barCount; i++) {
				for (int staff = 0; staff < track.getStaffCount(); staff++) {
					Bar bar = track.getBarAtIndexAndStaffIndex(i, staff);
					if (bar != null) {
						// A bar holds up to four voices, and empty slots are null and skipped.
						for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
							Voice voice = bar.getVoiceAtIndex(voiceIndex);
							if (voice != null) {
								for (Beat beat : voice.getBeats()) {
									for (Note note : beat.getNotes()) {
										if (note.isTrill()) {
											int noteTone = note.midiFromFretAndString();
											// The clamp turns a trill value below the note's own
											// pitch into fret 0 and caps large values at 32.
											note.setTrillFret(Math.max(0, Math.min(note.getFret() + note.getTrillFret() - noteTone, 32)));
										}

									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Recomputes the bend type and the start, middle and final values of every bending note on
	 * stringed tracks, using the retrieve helpers below. Those helpers follow
	 * previousNoteSameString, so this runs only after the notes are linked into bars.
	 */
	private void repairBendInformations() {
		int barCount = score.barCount();
		for (Track track : score.getTracks()) {
			if (!track.isStringed())
				continue;
			for (int i = 0; i < barCount; i++) {
				for (int staff = 0; staff < track.getStaffCount(); staff++) {
					Bar bar = track.getBarAtIndexAndStaffIndex(i, staff);
					if (bar != null) {
						for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
							Voice voice = bar.getVoiceAtIndex(voiceIndex);
							if (voice != null) {
								for (Beat beat : voice.getBeats()) {
									for (Note note : beat.getNotes()) {
										if (!note.bending())
											continue;
										// The type and all three values are worked out from the
										// values read from the file before any value is written
										// back, so the middle's default average uses the original
										// start and destination.
										Note.BendType bt = retrieveBendTypeForNote(note);
										note.setBendType(bt);
										float bendStart = retrieveBendOriginForNote(note);
										float bendMiddle = retrieveBendMiddleForNote(note);
										float bendFinal = retrieveBendDestinationForNote(note);
										note.setBendStart(bendStart);
										note.setBendMiddle(bendMiddle);
										note.setBendFinal(bendFinal);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Final bend value of a note. A bending note uses its own destination, or its origin when the
	 * destination is negative. A non-bending note takes the destination of the previous note on
	 * the same string, recursively, and keeps its own value when there is none. The result is
	 * never below 0.
	 */
	private float retrieveBendDestinationForNote(Note note) {
		float destination = note.getBendFinal();
		if (!note.bending()) {
			Note prevNote = note.previousNoteSameString();
			if (prevNote != null) {
				destination = retrieveBendDestinationForNote(prevNote);
			}
		} else {
			if (destination < 0) {
				// No destination given: the bend stays at its start value
				destination = retrieveBendOriginForNote(note);
			}
		}

		return Math.max(0, destination);
	}

	/**
	 * A negative middle counts as not given and becomes the average of origin and destination; for
	 * example, origin 0 and destination 2 give 1.
	 */
	private float retrieveBendMiddleForNote(Note note) {
		float middle = note.getBendMiddle();
		if (middle < 0) {
			middle = (retrieveBendOriginForNote(note) + retrieveBendDestinationForNote(note)) / 2.0f;
		}
		return middle;
	}

	/**
	 * Bend start of a note, never below 0. A tie destination takes its start from the previous
	 * note on the same string: a bending tied note continues from where that note's bend ended,
	 * and a non-bending one from where that note's bend started.
	 */
	private float retrieveBendOriginForNote(Note note) {
		float start = note.getBendStart();
		if (note.isTieDestination()) {
			// A tied note starts from the bend reached by the previous note on the same string
			Note prevNote = note.previousNoteSameString();
			if (prevNote != null) {
				start = note.bending() ? retrieveBendDestinationForNote(prevNote) : retrieveBendOriginForNote(prevNote);
			}
		}
		return Math.max(0, start);
	}

	/**
	 * Classifies a bend by comparing start, middle and destination, testing the flat case first.
	 * Values 1,1,1 give PREBEND, or HOLD when tied. 0,1,2 give BEND, but 1,1.5,2 on an untied note
	 * give PREBEND_N_BEND. 2,1,0 give PREBEND_N_RELEASE, or RELEASE when tied. 0,2,1 give
	 * BEND_N_RELEASE. A dip such as 2,0,1 matches no case and stays NO_BEND.
	 */
	private Note.BendType retrieveBendTypeForNote(Note note) {
		if (!note.bending())
			return Note.BendType.NO_BEND;
		Note.BendType theBendType = Note.BendType.NO_BEND;
		float start = retrieveBendOriginForNote(note);
		float middle = retrieveBendMiddleForNote(note);
		float destination = retrieveBendDestinationForNote(note);
		if ((start == middle) && (middle == destination)) {
			theBendType = note.isTieDestination() ? Note.BendType.HOLD : Note.BendType.PREBEND;
		} else if ((start <= middle) && (middle <= destination)) {
			theBendType = (!note.isTieDestination() && (start != 0)) ? Note.BendType.PREBEND_N_BEND : Note.BendType.BEND;
		} else if ((start >= middle) && (middle >= destination)) {
			theBendType = note.isTieDestination() ? Note.BendType.RELEASE : Note.BendType.PREBEND_N_RELEASE;
		} else if ((start <= middle) && (middle >= destination)) {
			theBendType = Note.BendType.BEND_N_RELEASE;
		}

		return theBendType;
	}

	/**
	 * Marks a muted note as a tie origin when the next note on the same string is a tie
	 * destination, so the tie on stringed tracks has both ends. Notes already marked as origins
	 * are left alone.
	 */
	private void repairTiedDeadNotes() {
		int barCount = score.barCount();
		for (Track track : score.getTracks()) {
			if (!track.isStringed())
				continue;
			for (int i = 0; i < barCount; i++) {
				for (int staff = 0; staff < track.getStaffCount(); staff++) {
					Bar bar = track.getBarAtIndexAndStaffIndex(i, staff);
					if (bar != null) {
						for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {

							Voice voice = bar.getVoiceAtIndex(voiceIndex);
							if (voice != null) {
								for (Beat beat : voice.getBeats()) {
									for (Note note : beat.getNotes()) {
										if (note.isMute() && !note.isTieOrigin()) {
											Note nextNote = note.nextNoteSameString();
											if (nextNote != null && nextNote.isTieDestination()) {
												note.setTieOrigin(true);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Links the flat maps into the score in dependency order: rhythm values and notes to beats,
	 * beats to voices, voices to bar slots, bars to tracks by staff column, then master bars to
	 * the score. Objects whose ids are not reached from a kept track and master bar are built but
	 * never attached.
	 */
	private void crossInformations() {

		// associating values of rhythm + notes list to each beat
		for (String beatId : beatsById.keySet()) {
			Beat beat = beatsById.get(beatId);
			String rhythmId = rhythmsMappingByBeatId.get(beatId);
			// Each beat's Rhythm ref must name a parsed rhythm here; its value, tuplet ratio and
			// dot count are copied onto the beat.
			GPXRhythm tmpRhythm = rhythmsById.get(rhythmId);
			beat.setRhythm(tmpRhythm.getValue());
			beat.setTupletNum(tmpRhythm.getTupletNumerator());
			beat.setTupletDen(tmpRhythm.getTupletDenominator());
			beat.setDots(tmpRhythm.getDots());
			// A beat with no Notes list stays without notes.
			if (notesMappingByBeatId.containsKey(beatId)) {
				String[] noteIds = notesMappingByBeatId.get(beatId);
				for (String noteId : noteIds) {
					Note tmpNote = notesById.get(noteId);
					beat.addNote(tmpNote);
					// A beat becomes muted when any of its notes had PalmMuted enabled.
					if (palmMutedNotes.contains(tmpNote)) {
						beat.setMute(true);
					}
				}
			}

		}

		// associating beats to voices
		for (String voiceId : voicesById.keySet()) {
			Voice voice = voicesById.get(voiceId);
			// Beat ids are resolved in list order, so each voice keeps the beat order given in the
			// file.
			for (String beatId : beatsMappingByVoiceId.get(voiceId)) {
				voice.addBeat(beatsById.get(beatId));
			}
		}

		// associating voices to bars
		for (String barId : barsById.keySet()) {
			int voiceCount = 0;
			Bar bar = barsById.get(barId);
			if (voicesMappingByBarId.containsKey(barId)) {
				String[] voicesIds = voicesMappingByBarId.get(barId);
				// Voices fill slots 0 to 3 in list order. An id with no parsed voice is skipped
				// without using a slot, so for ids a, x and b where x is unknown, a goes to slot 0
				// and b to slot 1. Ids after the fourth placed voice are ignored.
				for (String voiceId : voicesIds) {
					if ((voiceCount >= 0) && (voiceCount < 4)) {

						Voice voice = voicesById.get(voiceId);
						if (voice != null) {
							bar.setVoiceAtIndex(voice, voiceCount);
							voiceCount++;
						}

					}
				}
			}
		}

		// associating masterBars and bars to Tracks
		int currentMasterBarIndex = 0;
		// When only one track is kept, its first bar column is the sum of the staff counts of the
		// tracks before it: with staff counts 2 and 1, restrictToTrack 1 starts at column 2.
		// tracksMapping is then cut down to that one track id.
		if (restrictToTrack >= 0) {
			// The track's bar columns start after those of every staff of the tracks before it.
			for (int i = 0; i < restrictToTrack; i++) {
				currentMasterBarIndex += tracksById.get(tracksMapping.get(i)).getStaffCount();
			}
			String trackId = tracksMapping.get(restrictToTrack);
			ArrayList<String> newtracksMapping = new ArrayList<String>();
			newtracksMapping.add(trackId);
			tracksMapping = newtracksMapping;
		}
		// each staff of each track takes the next bar column of the master bars
		for (String trackId : tracksMapping) {
			Track currentTrack = tracksById.get(trackId);
			score.addTrack(currentTrack);
			int currentTrackStaffsCount = currentTrack.getStaffCount();
			// Columns are used staff by staff in track order: with tracks of 2 and 1 staves, the
			// first track's staves read columns 0 and 1 and the second track's staff reads column
			// 2.
			for (int staffIndex = 0; staffIndex < currentTrackStaffsCount; staffIndex++) {
				for (String[] masterBarIDs : barsMappingByMasterBar) {
					// Every master bar's id array needs an entry at this column; the id is then
					// looked up among the parsed bars.
					String barId = masterBarIDs[currentMasterBarIndex];
					currentTrack.addBarAtStaffIndex(barsById.get(barId), staffIndex);
				}
				currentMasterBarIndex++;
			}

		}
		// associating all masterbars to song
		for (MasterBar masterBar : masterBarsArray) {
			score.addMasterBar(masterBar);
		}
	}

	/**
	 * Maps a stored note value back when the note has an id other than -1 and a key is set;
	 * otherwise the value is returned unchanged. It subtracts (noteId * fretOrAlt) % ceil, then
	 * key byte fromB read as 0..255, and divides by key byte fromA using integer division. For
	 * noteId 4, fretOrAlt 3 and a large ceil, 100 becomes (88 - byteB) / byteA.
	 */
	private int decodeNote(Note note, int value, int fretOrAlt, int ceil, int fromA, int fromB) {
		if (note.getNoteId() != -1 && decodeKey != null) {
			int v = (value - (((note.getNoteId() * fretOrAlt) % ceil)));
			int b = (v - ((int) decodeKey[fromB] & 0xff));
			int a = (int) decodeKey[fromA] & 0xff;
			// A zero divisor byte is treated as 1, so the division never fails.
			a = (a > 0 ? a : 1);
			value = b / a;
		}

		return value;
	}

	/**
	 * A null key is ignored and any key already set is kept.
	 */
	private void setDecodeKey(byte[] key) {
		if (key != null) {
			decodeKey = key;
		}
	}

	/**
	 * Maps bare names of instruments that have grand-staff and single-staff variants to their -gs
	 * variant, ignoring case. For example, "a-piano" becomes "a-piano-gs", which the Instrument
	 * handler then gives two staves. Any other name, and null, is returned as it is.
	 */
	private static String patchInstrumentName(String instrName) {
		if (instrName != null) {
			if (instrName.equalsIgnoreCase("a-piano"))
				instrName = "a-piano-gs";
			else if (instrName.equalsIgnoreCase("e-piano"))
				instrName = "e-piano-gs";
			else if (instrName.equalsIgnoreCase("em-organ"))
				instrName = "em-organ-gs";
			else if (instrName.equalsIgnoreCase("hrpch"))
				instrName = "hrpch-gs";
			else if (instrName.equalsIgnoreCase("snt-brass"))
				instrName = "snt-brass-gs";
			else if (instrName.equalsIgnoreCase("snt-key"))
				instrName = "snt-key-gs";
			else if (instrName.equalsIgnoreCase("snt-lead"))
				instrName = "snt-lead-gs";
			else if (instrName.equalsIgnoreCase("snt-pad"))
				instrName = "snt-pad-gs";
			else if (instrName.equalsIgnoreCase("snt-seq"))
				instrName = "snt-seq-gs";
			else if (instrName.equalsIgnoreCase("snt-bass"))
				instrName = "snt-bass-gs";
			else if (instrName.equalsIgnoreCase("harp"))
				instrName = "harp-gs";
			else if (instrName.equalsIgnoreCase("clst"))
				instrName = "clst-gs";
		}
		return instrName;
	}
	
	/**
	 * Sets the track's soundbank from a sound id. For guitars and basses it picks a clean,
	 * overdrive or distortion bank from the first effect chain: a distortion amount of 1 means
	 * distortion, and 2 or more means overdrive. Bass tracks always take the clean choice. Ids not
	 * listed leave the soundbank unchanged, and Mandolin gets a bank only when clean.
	 */
	private void setSoundbankOfTrackForGpxId(Track track, String gpxId) {
		boolean distortion = false;
		boolean overdrive = false;
		// Only non-bass tracks read drive from the effect chain; a track with no chain counts as
		// clean.
		if (!track.isBass()) {
			EffectChain effectChain = track.effectChainAtIndex(0);
			if (effectChain != null) {
				if (effectChain.getDistortionAmount() == 1) {
					distortion = true;
				} else
					if (effectChain.getDistortionAmount() >= 2) {
						overdrive = true;
					}
			}
		}

		// Each test stands alone, but the ids differ and the drive states exclude each other, so
		// at most one soundbank is set per call.
		if (gpxId.equalsIgnoreCase("Alto-Sax"))
			track.setSoundbank(Conductor.soundBankByName("AltoSax"));
		if (gpxId.equalsIgnoreCase("Baritone-Sax"))
			track.setSoundbank(Conductor.soundBankByName("BaritoneSax"));
		if (gpxId.equalsIgnoreCase("BassClarinet-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Clarinet"));
		if (gpxId.equalsIgnoreCase("BassTuba-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Tuba"));
		if (gpxId.equalsIgnoreCase("Bassoon-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("Bassoon"));
		if (gpxId.equalsIgnoreCase("Bassoon-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Bassoon"));
		if (gpxId.equalsIgnoreCase("Celesta-Tuned"))
			track.setSoundbank(Conductor.soundBankByName("Celesta"));
		if (gpxId.equalsIgnoreCase("Cello-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble"));
		if (gpxId.equalsIgnoreCase("Cello-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Cello"));
		if (gpxId.equalsIgnoreCase("Clarinet-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("Clarinet"));
		if (gpxId.equalsIgnoreCase("Clarinet-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Clarinet"));
		if (gpxId.equalsIgnoreCase("Classic-Lead"))
			track.setSoundbank(Conductor.soundBankByName("SynthLead"));
		if (gpxId.equalsIgnoreCase("Contrabass-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble"));
		if (gpxId.equalsIgnoreCase("Contrabass-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Contrabass"));
		if (gpxId.equalsIgnoreCase("Contrabassoon-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Bassoon"));
		if (gpxId.equalsIgnoreCase("DXPiano1-Key"))
			track.setSoundbank(Conductor.soundBankByName("SynthLead"));
		if (gpxId.equalsIgnoreCase("EnglishHorn-Solo"))
			track.setSoundbank(Conductor.soundBankByName("EnglishHorn"));
		if (gpxId.equalsIgnoreCase("FMSyn-Bass"))
			track.setSoundbank(Conductor.soundBankByName("SynthBass"));
		if (gpxId.equalsIgnoreCase("Flute-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("Flute"));
		if (gpxId.equalsIgnoreCase("Flute-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Flute"));
		if (gpxId.equalsIgnoreCase("FrenchHorn-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("BrassSection"));
		if (gpxId.equalsIgnoreCase("FrenchHorn-Solo"))
			track.setSoundbank(Conductor.soundBankByName("FrenchHorn"));
		if (gpxId.equalsIgnoreCase("German-APiano"))
			track.setSoundbank(Conductor.soundBankByName("AcPiano"));
		if (gpxId.equalsIgnoreCase("Harp-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Harp"));
		if (gpxId.equalsIgnoreCase("Harpsicord-Key"))
			track.setSoundbank(Conductor.soundBankByName("Harpsichord"));
		if (gpxId.equalsIgnoreCase("Harpy-Seq"))
			track.setSoundbank(Conductor.soundBankByName("SynthPad"));
		if (gpxId.equalsIgnoreCase("Huge-Pad"))
			track.setSoundbank(Conductor.soundBankByName("SynthPad"));
		if (gpxId.equalsIgnoreCase("Jazz-Organ"))
			track.setSoundbank(Conductor.soundBankByName("Organ"));
		if (gpxId.equalsIgnoreCase("JingleBell-Percu"))
			track.setSoundbank(Conductor.soundBankByName("TinkleBell"));
		if (gpxId.equalsIgnoreCase("Kit-Agogo"))
			track.setSoundbank(Conductor.soundBankByName("Agogo"));
		if (gpxId.equalsIgnoreCase("MarkI-EPiano"))
			track.setSoundbank(Conductor.soundBankByName("ElPiano"));
		if (gpxId.equalsIgnoreCase("Master-Hihat"))
			track.setSoundbank(Conductor.soundBankByName("ReverseCymbal"));
		if (gpxId.equalsIgnoreCase("MetaChoir-Pad"))
			track.setSoundbank(Conductor.soundBankByName("ChoirAahs"));
		if (gpxId.equalsIgnoreCase("Oboe-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("Oboe"));
		if (gpxId.equalsIgnoreCase("Oboe-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Oboe"));
		if (gpxId.equalsIgnoreCase("Piccolo-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Piccolo"));
		if (gpxId.equalsIgnoreCase("Recorder-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Recorder"));
		if (gpxId.equalsIgnoreCase("Simple-Brass"))
			track.setSoundbank(Conductor.soundBankByName("SynthBrass"));
		if (gpxId.equalsIgnoreCase("Soprano-Sax"))
			track.setSoundbank(Conductor.soundBankByName("SopranoSax"));
		if (gpxId.equalsIgnoreCase("Tenor-Sax"))
			track.setSoundbank(Conductor.soundBankByName("TenorSax"));
		if (gpxId.equalsIgnoreCase("TimbaleHigh-Percu"))
			track.setSoundbank(Conductor.soundBankByName("MelodicTom"));
		if (gpxId.equalsIgnoreCase("TimbaleLow-Percu"))
			track.setSoundbank(Conductor.soundBankByName("TaikoDrum"));
		if (gpxId.equalsIgnoreCase("TimpaniHi-Tuned"))
			track.setSoundbank(Conductor.soundBankByName("Timpani"));
		if (gpxId.equalsIgnoreCase("TimpaniLo-Tuned"))
			track.setSoundbank(Conductor.soundBankByName("Timpani"));
		if (gpxId.equalsIgnoreCase("Trombone-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("BrassSection"));
		if (gpxId.equalsIgnoreCase("Trombone-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Trombone"));
		if (gpxId.equalsIgnoreCase("Trumpet-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("BrassSection"));
		if (gpxId.equalsIgnoreCase("Trumpet-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Trumpet"));
		if (gpxId.equalsIgnoreCase("Vibraphone-Tuned"))
			track.setSoundbank(Conductor.soundBankByName("Vibraphone"));
		if (gpxId.equalsIgnoreCase("Viola-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble"));
		if (gpxId.equalsIgnoreCase("Viola-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Viola"));
		if (gpxId.equalsIgnoreCase("Violin-Solo"))
			track.setSoundbank(Conductor.soundBankByName("Violin"));
		if (gpxId.equalsIgnoreCase("Violin1-Ensemble"))
			track.setSoundbank(Conductor.soundBankByName("StringEnsemble"));
		if (gpxId.equalsIgnoreCase("Vocal-Pad"))
			track.setSoundbank(Conductor.soundBankByName("SynthPad"));
		if (gpxId.equalsIgnoreCase("Xilophone-Tuned"))
			track.setSoundbank(Conductor.soundBankByName("Xylophone"));
		if (gpxId.equalsIgnoreCase("CowbellBig-Percu"))
			track.setSoundbank(Conductor.soundBankByName("Cowbell"));
		// Clean
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("Classic-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("CleanElGuitar"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("Strat-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("CleanElGuitar"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("ES-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("JazzGuitar"));
		// Overdrive
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("Classic-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("Strat-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("ES-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		// Distortion
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("Classic-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("Strat-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("ES-Guitar"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));

		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("D-Steel"))
			track.setSoundbank(Conductor.soundBankByName("SteelGuitar"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("Concerto-Nylon"))
			track.setSoundbank(Conductor.soundBankByName("NylonGuitar"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("12-Steel"))
			track.setSoundbank(Conductor.soundBankByName("TwelveStringsAcGuitar"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("5-Banjo"))
			track.setSoundbank(Conductor.soundBankByName("Banjo"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("CC-Ukulele"))
			track.setSoundbank(Conductor.soundBankByName("Ukulele"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("Mandolin"))
			track.setSoundbank(Conductor.soundBankByName("Mandolin"));

		if (overdrive && !distortion && gpxId.equalsIgnoreCase("D-Steel"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("Concerto-Nylon"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("12-Steel"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("5-Banjo"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("CC-Ukulele"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("D-Steel"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("Concerto-Nylon"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("12-Steel"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("5-Banjo"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("CC-Ukulele"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));

		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("Pre-Bass"))
			track.setSoundbank(Conductor.soundBankByName("ElectricBassFinger"));
		if (!distortion && !overdrive && gpxId.equalsIgnoreCase("Acoustic-Bass"))
			track.setSoundbank(Conductor.soundBankByName("AcousticBass"));

		if (overdrive && !distortion && gpxId.equalsIgnoreCase("Pre-Bass"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (overdrive && !distortion && gpxId.equalsIgnoreCase("Acoustic-Bass"))
			track.setSoundbank(Conductor.soundBankByName("OverdriveGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("Pre-Bass"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
		if (!overdrive && distortion && gpxId.equalsIgnoreCase("Acoustic-Bass"))
			track.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
	}

	/**
	 * Thrown from endElement when the Score header closes and only header information is wanted;
	 * it aborts the SAX parse, and score keeps the header fields read so far.
	 */
	@SuppressWarnings("serial")
	public class SAXTerminatorException extends SAXException {
	}

	/**
	 * Raises an effect chain's distortion amount from one RSE effect and never lowers it. Ids E01
	 * to E14 give at least 1 on any call. For ids A04 and A06 to A09, a closing Parameters whose
	 * first space-separated value is exactly 1 gives at least 1, and for A08 a first value of 0.5
	 * gives at least 2. The same chain is returned.
	 */
	EffectChain parseRSEEffectChain(EffectChain effectChain, String effectId, String currentTag) {
		String[] distortionIDs = new String[] { "E01", "E02", "E03", "E04", "E05", "E06", "E07", "E08", "E09", "E10", "E11", "E12", "E13", "E14" };
		String[] overdriveIDs = new String[] { "A04", "A06", "A07", "A08", "A09" };

		for (int i = 0; i < distortionIDs.length; i++) {
			if (effectId.equalsIgnoreCase(distortionIDs[i])) {
				if (effectChain.getDistortionAmount() < 1)
					effectChain.setDistortionAmount(1);
				break;
			}
		}

		// Overdrive ids are judged only from their Parameters text, so an Effect close alone
		// leaves them without effect.
		if (currentTag.equalsIgnoreCase("Parameters")) {
			for (int i = 0; i < overdriveIDs.length; i++) {
				// Overdrive
				if (effectId.equalsIgnoreCase(overdriveIDs[i])) {
					String[] parts = splitCurrentElement(" ");
					if (parts != null && parts.length > 0) {
						float activation = floatFromString(parts[0]);
						if (activation == 1) {
							if (effectChain.getDistortionAmount() < 1)
								effectChain.setDistortionAmount(1);
						}
						if (effectId.equalsIgnoreCase("A08") == true) {
							if (activation == 0.5f) {
								if (effectChain.getDistortionAmount() < 2)
									effectChain.setDistortionAmount(2);
							}
						}

					}

					break;
				}
			}
		}

		return effectChain;
	}

	/**
	 * Classifies a track by its exact instrument type as stringed, pitched or a non-pitched drum
	 * kit. Stringed types also set bass, ukulele and 5-string drone-banjo flags from the name
	 * prefix. A type in none of the lists leaves all flags as set earlier, for example stringed
	 * from a Tuning property.
	 */
	void setTrackInstrumentTypes(Track track) {

		if (stringedInstrumentTypes.indexOf(track.getInstrType()) != -1) {
			track.setDrumkit(false);
			track.setStringed(true);
			track.setPitched(false);
			if (track.getInstrType().startsWith("a-bass")
				|| track.getInstrType().startsWith("e-bass")
				|| track.getInstrType().startsWith("f-bass")
				|| track.getInstrType().startsWith("s-bass")) {
				track.setBass(true);
			}
			if (track.getInstrType().startsWith("ukll")) {
				track.setUkulele(true);
			}
			if (track.getInstrType().startsWith("bnj5-d")) {
				track.setBanjo5d(true);
			}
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
	
	/**
	 * For each track with a Drums notation patch, reads each note's element as an index into the
	 * patch's articulation list. It replaces the element and variation with the values GP7Loader
	 * derives from that articulation's element name, articulation name and the track's instrument
	 * type. Indexes outside the list, and articulations GP7Loader can't map, leave the note
	 * unchanged. This runs last in endDocument, after the bars are attached.
	 */
	void setGP7ElementsAndVariationForNotes() {
		int barCount = score.barCount();
		for (Map.Entry<String, GP7NotationPatch> entry : gp7notationPatches.entrySet()) {
			Track gp7track = tracksById.get(entry.getKey());
			// A patch filed under an id with no parsed track is skipped.
			if (gp7track == null) continue;
			
			GP7NotationPatch patch = entry.getValue();
			
			for (int i = 0; i < barCount; i++) {
				for (int staff = 0; staff < gp7track.getStaffCount(); staff++) {
					Bar bar = gp7track.getBarAtIndexAndStaffIndex(i, staff);
					if (bar != null) {
						for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
							Voice voice = bar.getVoiceAtIndex(voiceIndex);
							if (voice != null) {
								for (Beat beat : voice.getBeats()) {
									for (Note note : beat.getNotes()) {
										// Only indexes inside the list are mapped, so a negative
										// element or one past the end is kept as read.
										if (note.getElement()>=0 && note.getElement()<patch.articulations.size()) {
											GP7Articulation theNoteArticulation = patch.articulations.get(note.getElement());
											GP6Articulation gp6emt =
												GP7Loader.gp6ElementAndVariationFromGP7Articulation(
												theNoteArticulation.elementName, theNoteArticulation.articulationName,gp7track.getInstrType());
											if (gp6emt!=null) {
												note.setElement(gp6emt.element);
												note.setVariation(gp6emt.variation);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public Score getScore() {
		return score;
	}

	/**
	 * Returns the collected text, or null when characters kept none for this element.
	 */
	private String strBuilderToString() {
		if (elementValue == null)
			return null;
		return elementValue.toString();
	}

	/**
	 * Compares the collected text ignoring case; the result is false when there is no text.
	 */
	private boolean currentElementIsEqualToString(String str) {
		boolean value = false;
		String selfStringBuilder = strBuilderToString();
		if (selfStringBuilder != null) {
			if (selfStringBuilder.equalsIgnoreCase(str))
				value = true;
		}
		return value;
	}

	/**
	 * Returns null rather than an empty array when there is no text, so callers test for null
	 * before indexing; the delimiter is used as a regular expression.
	 */
	private String[] splitCurrentElement(String delimiter) {
		String[] ret = null;
		String str = strBuilderToString();
		if (str != null) {
			ret = str.split(delimiter);
		}
		return ret;
	}

	/**
	 * Parses an int, logging and returning 0 on malformed or null input, so a missing value reads
	 * as 0 and the parse goes on.
	 */
	private int integerFromString(String str) {
		int value = 0;
		try {
			value = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			Log.e("GPXSaxParser", e.getLocalizedMessage());
		} catch (NullPointerException e) {
			Log.e("GPXSaxParser", e.getLocalizedMessage());
		}
		return value;
	}

	/**
	 * Float version of integerFromString: malformed or null text gives 0.
	 */
	private float floatFromString(String str) {
		float value = 0;
		try {
			value = Float.parseFloat(str);
		} catch (NumberFormatException e) {
			Log.e("GPXSaxParser", e.getLocalizedMessage());
		} catch (NullPointerException e) {
			Log.e("GPXSaxParser", e.getLocalizedMessage());
		}
		return value;
	}

	/**
	 * Creates the empty id maps and lists; each section clears its own maps again when it starts,
	 * so only the latest section of a given name is kept.
	 */
	private void domInit() {

		tracksMapping = new ArrayList<String>();
		voicesMappingByBarId = new HashMap<String, String[]>();
		beatsMappingByVoiceId = new HashMap<String, String[]>();
		notesMappingByBeatId = new HashMap<String, String[]>();
		rhythmsMappingByBeatId = new HashMap<String, String>();

		masterBarsArray = new ArrayList<MasterBar>();
		barsMappingByMasterBar = new ArrayList<String[]>();

		tracksById = new HashMap<String, Track>();
		voicesById = new HashMap<String, Voice>();
		barsById = new HashMap<String, Bar>();
		beatsById = new HashMap<String, Beat>();
		notesById = new HashMap<String, Note>();
		rhythmsById = new HashMap<String, GPXRhythm>();

		lyricsToProcess = new ArrayList<LyricsToProcess>();

		palmMutedNotes = new ArrayList<Note>();

		gp7notationPatches = new HashMap<String, GP7NotationPatch>();
	}

	/**
	 * Pushes the element and copies its attributes, checks that the root is GPIF, switches the
	 * section state, and creates objects for id-bearing elements. It also sets flags for nested
	 * blocks. Element text isn't available yet at this point, so values are read in endElement.
	 */
	@Override
	public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
		tagManager.push(elementName);
		// SAX only guarantees the attributes during this call, and endElement reads them later, so
		// they are copied.
		currentAttributes = new AttributesImpl(attributes);

		// The very first element must be GPIF; any other root throws UnableToParseGPIF and stops
		// the parse.
		if (!GPIFContentChecked) {
			if (elementName.equalsIgnoreCase("GPIF")) {
				GPIFContentChecked = true;
			} else {
				throw new UnableToParseGPIF();
			}
		}

		// Score is entered whatever the current state; every other section only from None, and
		// each one clears the maps it fills.
		if (elementName.equalsIgnoreCase("Score")) {
			currentTagName = TagName.Score;
		} else if ((elementName.equalsIgnoreCase("MasterTrack")) && (currentTagName == TagName.None)) {
			currentTagName = TagName.MasterTrack;
			tracksMapping.clear();
		} else if ((elementName.equalsIgnoreCase("Tracks")) && (currentTagName == TagName.None)) {
			tracksById.clear();
			currentTagName = TagName.Tracks;
		} else if ((elementName.equalsIgnoreCase("Staves")) && (currentTagName == TagName.None)) {
			currentStavesCount=0;
		} else if ((elementName.equalsIgnoreCase("MasterBars")) && (currentTagName == TagName.None)) {
			currentTagName = TagName.MasterBars;
			masterBarsArray.clear();
			barsMappingByMasterBar.clear();
		} else if ((elementName.equalsIgnoreCase("Bars")) && (currentTagName == TagName.None)) {
			currentTagName = TagName.Bars;
			voicesMappingByBarId.clear();
			barsById.clear();
		} else if ((elementName.equalsIgnoreCase("Voices")) && (currentTagName == TagName.None)) {
			currentTagName = TagName.Voices;
			beatsMappingByVoiceId.clear();
			voicesById.clear();
		} else if ((elementName.equalsIgnoreCase("Beats")) && (currentTagName == TagName.None)) {
			currentTagName = TagName.Beats;
			notesMappingByBeatId.clear();
			rhythmsMappingByBeatId.clear();
			beatsById.clear();
		} else if ((elementName.equalsIgnoreCase("Notes")) && (currentTagName == TagName.None)) {
			currentTagName = TagName.Notes;
			notesById.clear();
			palmMutedNotes.clear();
		} else if ((elementName.equalsIgnoreCase("Rhythms")) && (currentTagName == TagName.None)) {
			currentTagName = TagName.Rhythms;
			rhythmsById.clear();
		} else if (elementName.equalsIgnoreCase("Automation")) {
			automationOn = true;
		}

		// Every new Track starts with one staff; a later Instrument or Staves element may change
		// that before the track closes.
		if (elementName.equalsIgnoreCase("Track")) {
			String id = attributes.getValue("id");
			Track newTrack = new Track();
			tracksById.put(id, newTrack);
			currentTrack = newTrack;
			currentTrack.setStaffCount(1);
		} else if (elementName.equalsIgnoreCase("MasterBar")) {
			// Master bars beyond a non-negative maxBarCount get no object.
			if ((maxBarCount < 0) || masterBarsArray.size() < maxBarCount) {
				MasterBar newMasterBar = new MasterBar();
				masterBarsArray.add(newMasterBar);
				currentMasterBar = newMasterBar;
			}
		} else if (elementName.equalsIgnoreCase("Bar")) {
			Bar newBar = new Bar();
			String id = attributes.getValue("id");
			barsById.put(id, newBar);
			currentBar = newBar;
			currentBarId = id;
		} else if (elementName.equalsIgnoreCase("Voice")) {
			Voice newVoice = new Voice();
			String id = attributes.getValue("id");
			voicesById.put(id, newVoice);
			currentVoiceId = id;
		} else if (elementName.equalsIgnoreCase("Beat")) {
			Beat newBeat = new Beat();
			String id = attributes.getValue("id");
			beatsById.put(id, newBeat);
			currentBeat = newBeat;
			currentBeatId = id;
		} else if (elementName.equalsIgnoreCase("Note") || elementName.equalsIgnoreCase("PNote")) {
			Note newNote = new Note();
			String id = attributes.getValue("id");
			if (elementName.equalsIgnoreCase("PNote")) {
				newNote.setNoteId(integerFromString(id));
			}
			notesById.put(id, newNote);
			currentNote = newNote;
		} else if (elementName.equalsIgnoreCase("Rhythm")) {
			GPXRhythm newRhythm = new GPXRhythm();
			String id = attributes.getValue("id");
			rhythmsById.put(id, newRhythm);
			currentRhythm = newRhythm;
		} else if (elementName.equalsIgnoreCase("Line")) {
			text = null;
			barIndex = 0;
		} else if (elementName.equalsIgnoreCase("Section")) {
			sectionName = null;
			sectionMarker = null;
		} else if (elementName.equalsIgnoreCase("Property")) {
			nameProperty = currentAttributes.getValue("name");
		} else if (elementName.equalsIgnoreCase("XProperty")) {
			nameXProperty = currentAttributes.getValue("id");
		} else if (elementName.equalsIgnoreCase("RSE") && currentTagName == TagName.Tracks) {
			rseTrackOn = true;
			bankId = null;
		} else if (elementName.equalsIgnoreCase("EffectChain")) {
			effectChain = new EffectChain();
			effectChainOn = true;
		} else if (elementName.equalsIgnoreCase("Effect")) {
			// Only ids longer than three characters set effectId, keeping their first three
			// characters for matching in parseRSEEffectChain.
			String eId = currentAttributes.getValue("id");
			if (eId != null && eId.length() > 3) {
				effectId = eId.substring(0, 3);
			}
		} else if (elementName.equalsIgnoreCase("Directions") && currentTagName == TagName.MasterBars) {
			// Directions belong to the master bar created last, so its index is the list size
			// minus one.
			barNumber = masterBarsArray.size() - 1;
		} else if (elementName.equalsIgnoreCase("ChannelStrip") && currentTagName == TagName.Tracks) {
			// Only channel strips of version E56 have their parameters and automations read.
			channelStripOn = attributes.getValue("version").equalsIgnoreCase("E56");
		} else if (elementName.equalsIgnoreCase("Items") && nameProperty.equalsIgnoreCase("DiagramCollection")) {
			diagramCollectionOn = true;
		} else if (diagramCollectionOn && elementName.equalsIgnoreCase("Item")) {
			// Each Item starts a chord; whether it uses a diagram is decided when the Item closes,
			// from whether any frets were read.
			currentChord = new Chord();
			currentChord.setIdentifier(attributes.getValue("id"));
			currentChord.setName(attributes.getValue("name"));
			currentChord.setUseDragram(false);
		} else if (diagramCollectionOn && elementName.equalsIgnoreCase("Diagram")) {
			try {
				currentChord.setStringCount(integerFromString(attributes.getValue("stringCount")));
				currentChord.setFretCount(integerFromString(attributes.getValue("fretCount")));
				String baseFretStr = attributes.getValue("baseFret");
				if (baseFretStr != null) {
					int baseFret = integerFromString(baseFretStr);
					currentChord.setBaseFret(baseFret);
				}
			} catch (NumberFormatException ex) {
				Log.e("GPXParser", ex.getMessage());
			}
		} else if (diagramCollectionOn && elementName.equalsIgnoreCase("Fret")) {
			// Frets are stored as raw string maps with the keys string and fret; fingerings add
			// the key finger.
			Map<String, String> xmlFret = new HashMap<String, String>(2);
			xmlFret.put("string", attributes.getValue("string"));
			xmlFret.put("fret", attributes.getValue("fret"));
			currentChord.getFrets().add(xmlFret);
		} else if (diagramCollectionOn && elementName.equalsIgnoreCase("Position")) {
			Map<String, String> xmlFingering = new HashMap<String, String>(3);
			xmlFingering.put("finger", GPTypes.fingeringFromXML(attributes.getValue("finger")));
			xmlFingering.put("string", attributes.getValue("string"));
			xmlFingering.put("fret", attributes.getValue("fret"));
			currentChord.getFingerings().add(xmlFingering);
		} else if (diagramCollectionOn && elementName.equalsIgnoreCase("Chord")) {
			chordItemOn = true;
		} else if (chordItemOn && elementName.equalsIgnoreCase("KeyNote")) {
			Chord.PitchClass keyNote = new Chord.PitchClass();
			keyNote.setAccidental(GPTypes.noteAccidentalFromXML(attributes.getValue("accidental")));
			keyNote.setName(GPTypes.noteNameFromXML(attributes.getValue("step")));
			currentChord.setKeyNote(keyNote);
		} else if (chordItemOn && elementName.equalsIgnoreCase("BassNote")) {
			Chord.PitchClass bassNote = new Chord.PitchClass();
			bassNote.setAccidental(GPTypes.noteAccidentalFromXML(attributes.getValue("accidental")));
			bassNote.setName(GPTypes.noteNameFromXML(attributes.getValue("step")));
			currentChord.setBassNote(bassNote);
		} else if (chordItemOn && elementName.equalsIgnoreCase("Degree")) {
			String interval = attributes.getValue("interval");
			String alteration = attributes.getValue("alteration");
			boolean isOmitted = attributes.getValue("omitted").equalsIgnoreCase("true");
			currentChord.addDegree(GPTypes.intervalFromXML(interval), GPTypes.alterationFromXML(alteration), isOmitted);
		} else if (elementName.equalsIgnoreCase(INSTRUMENT_SET_KEY)
			|| elementName.equalsIgnoreCase("Transpose")
			|| elementName.equalsIgnoreCase("NotationPatch")) {
			// handled when the element closes
		}
		else if (currentNotationPatch!=null
					&& tagManager.hasParentTag(INSTRUMENT_SET_KEY)
					&& elementName.equalsIgnoreCase("Articulation")) {
			currentArticulation = new GP7Articulation();
		}
		else if (elementName.equalsIgnoreCase("ConcertPitch")) {
			// octave/tone/accidentals
			currentNoteTone = 0;
		}

	}

	/**
	 * Reads the collected text of the closing element according to the section state and updates
	 * the current object. It then clears the text buffer and pops the tag stack. newName is the
	 * parent element's name, because the closing element is still on top of the stack here.
	 */
	@Override
	public void endElement(String uri, String localName, String elementName) throws SAXException {
		String newName = tagManager.previousTag();

		// Header fields take the element text as it is, which is null for empty elements.
		if (currentTagName == TagName.Score) {
			if (elementName.equalsIgnoreCase("Title")) {
				score.setTitle(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("SubTitle")) {
				score.setSubTitle(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Artist")) {
				score.setArtist(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Album")) {
				score.setAlbum(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Words")) {
				score.setWords(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Music")) {
				score.setMusic(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("WordsAndMusic") && strBuilderToString() != null) {
				score.setWords(strBuilderToString());
				score.setMusic(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Copyright")) {
				score.setCopyright(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Tabber")) {
				score.setTab(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Score")) {
				currentTagName = TagName.None;
				// Header-only parsing stops here, before any track or bar is read.
				if (extractScoreInfoOnly) {
					throw new SAXTerminatorException();
				}
			}
		} else if (currentTagName == TagName.MasterTrack) {
			// Inside MasterTrack, Tracks holds the space-separated track ids in order; the state
			// stays MasterTrack because it wasn't None when this element opened.
			if (elementName.equalsIgnoreCase("Tracks")) {
				String[] parts = splitCurrentElement(" ");
				if (parts != null) {
					Collections.addAll(tracksMapping, parts);
				}
			} else if (elementName.equalsIgnoreCase("Anacrusis")) {
				score.setAnacrusis(true);
			} else if (elementName.equalsIgnoreCase("Automation")) {
				automationOn = false;
				if (tempo) {
					score.addTempoAutomationOnBarPositionWithValueAndReferenceLinear(bar, position, value, reference, linear);
				}
				tempo = false;
				linear = false;
				bar = 0;
				position = 0;
				value = 0.0f;
				reference = 0;
			} else if (elementName.equalsIgnoreCase("Type") && automationOn == true) {
				tempo = currentElementIsEqualToString("Tempo");
			} else if (elementName.equalsIgnoreCase("Linear") && automationOn == true && tempo == true) {
				linear = currentElementIsEqualToString("True");
			} else if (elementName.equalsIgnoreCase("Bar") && automationOn == true && tempo == true) {
				bar = integerFromString(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Position") && automationOn == true && tempo == true) {
				position = floatFromString(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Value") && automationOn == true && tempo == true) {
				// Value holds a tempo and, optionally, a reference: "90 1" gives value 90 and
				// reference 1, and a single token such as "120" makes the reference 2.
				String[] parts = splitCurrentElement(" ");
				if (parts != null) {
					value = floatFromString(parts[0]);
					if (parts.length > 1) {
						reference = integerFromString(parts[1]);
					} else {
						reference = 2;
					}
				}
			} else if (elementName.equalsIgnoreCase("MasterTrack")) {
				currentTagName = TagName.None;
			}
		}

		// This is a separate if rather than an else-if; once MasterTrack has closed and set the
		// state to None, none of these branches match.
		if (currentTagName == TagName.MasterBars) {
			if (elementName.equalsIgnoreCase("Time")) {
				// Time text is "numerator/denominator"; for example, "6/8" gives 6 and 8.
				String[] parts = splitCurrentElement("/");
				if (parts != null) {
					currentMasterBar.setSigNumerator(integerFromString(parts[0]));
					currentMasterBar.setSigDenominator(integerFromString(parts[1]));
				}
			} else if (elementName.equalsIgnoreCase("DoubleBar")) {
				currentMasterBar.setDoubleBar(true);
			} else if (elementName.equalsIgnoreCase("Section")) {
				// A section attaches to the master bar created last; its Letter and Text have
				// already closed and set the marker and name, with line breaks removed.
				score.addSectionNamedWithMarkerAtBarIndex(sectionName, sectionMarker, masterBarsArray.size() - 1);
			} else if (elementName.equalsIgnoreCase("Letter")) {
				sectionMarker = strBuilderToString();
				if (sectionMarker != null) {
					sectionMarker = sectionMarker.replace("\n", "");
				}
			} else if (elementName.equalsIgnoreCase("Text")) {
				sectionName = strBuilderToString();
				if (sectionName != null) {
					sectionName = sectionName.replace("\n", "");
				}
			} else if (elementName.equalsIgnoreCase("Repeat")) {

				if (currentAttributes.getValue("start").equalsIgnoreCase("true")) {
					currentMasterBar.setRepeatBegin(true);
				}
				if (currentAttributes.getValue("end").equalsIgnoreCase("true")) {
					currentMasterBar.setRepeatEnd(true);
				}
				if (currentAttributes.getValue("count") != null) {
					currentMasterBar.setRepeatCount(integerFromString(currentAttributes.getValue("count")));
				}
			} else if (elementName.equalsIgnoreCase("Directions")) {
				// Closing Directions resets barNumber; Target and Jump inside it used the index
				// set when it opened.
				barNumber = 0;
			} else if (elementName.equalsIgnoreCase("Target") || elementName.equalsIgnoreCase("Jump")) {
				// Each known marker name records the current master bar index on the score. Names
				// are compared whole, ignoring case, so "DaCapo" doesn't match "DaCapoAlFine".
				if (currentElementIsEqualToString("Coda")) {
					score.setCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DoubleCoda")) {
					score.setDoubleCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("Segno")) {
					score.setSegnoBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("SegnoSegno")) {
					score.setSegnoSegnoBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("Fine")) {
					score.setFineBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaCapo")) {
					score.setDaCapoBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaCapoAlCoda")) {
					score.setDaCapoAlCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaCapoAlDoubleCoda")) {
					score.setDaCapoAlDoubleCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaCapoAlFine")) {
					score.setDaCapoAlFineBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegno")) {
					score.setDaSegnoBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegnoAlCoda")) {
					score.setDaSegnoAlCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegnoAlDoubleCoda")) {
					score.setDaSegnoAlDoubleCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegnoAlFine")) {
					score.setDaSegnoAlFineBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegnoSegno")) {
					score.setDaSegnoSegnoBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegnoSegnoAlCoda")) {
					score.setDaSegnoSegnoAlCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegnoSegnoAlDoubleCoda")) {
					score.setDaSegnoSegnoAlDoubleCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaSegnoSegnoAlFine")) {
					score.setDaSegnoSegnoAlFineBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaCoda")) {
					score.setDaCodaBarNumber(barNumber);
				}
				if (currentElementIsEqualToString("DaDoubleCoda")) {
					score.setDaDoubleCodaBarNumber(barNumber);
				}
			} else if (elementName.equalsIgnoreCase("AlternateEndings")) {
				// Each listed ending number n sets bit n - 1, so "1 3" gives 1 + 4 = 5.
				int mask = 0;
				String[] parts = splitCurrentElement(" ");
				if (parts != null) {
					for (String part : parts) {
						mask |= 1 << ((integerFromString(part)) - 1);
					}
				}
				currentMasterBar.setAlternateEndingMask(mask);
			} else if (elementName.equalsIgnoreCase("Bars")) {
				String[] parts = splitCurrentElement(" ");
				// Bar ids are added only while there are fewer id arrays than kept master bars, so
				// the arrays stay aligned with masterBarsArray when maxBarCount cuts the list.
				if (parts != null && barsMappingByMasterBar.size() < masterBarsArray.size()) {
					barsMappingByMasterBar.add(parts);
				}
			} else if (elementName.equalsIgnoreCase("TripletFeel")) {
				if (currentElementIsEqualToString("NoTripletFeel")) {
					currentMasterBar.setTripletFeel(MasterBar.TripletFeel.NO_TRIPLET_FEEL);
				} else
					if (currentElementIsEqualToString("Triplet8th")) {
						currentMasterBar.setTripletFeel(MasterBar.TripletFeel.TRIPLET_8TH);
					} else
						if (currentElementIsEqualToString("Triplet16th")) {
							currentMasterBar.setTripletFeel(MasterBar.TripletFeel.TRIPLET_16TH);
						} else
							if (currentElementIsEqualToString("Dotted8th")) {
								currentMasterBar.setTripletFeel(MasterBar.TripletFeel.DOTTED_8TH);
							} else
								if (currentElementIsEqualToString("Dotted16th")) {
									currentMasterBar.setTripletFeel(MasterBar.TripletFeel.DOTTED_16TH);
								} else
									if (currentElementIsEqualToString("Scottish8th")) {
										currentMasterBar.setTripletFeel(MasterBar.TripletFeel.SCOTTISH_8TH);
									} else
										if (currentElementIsEqualToString("Scottish16th")) {
											currentMasterBar.setTripletFeel(MasterBar.TripletFeel.SCOTTISH_16TH);
										}
			} else if (elementName.equalsIgnoreCase("AccidentalCount")) {
				// integerFromString already returns 0 on bad text, so a malformed count becomes 0
				// sharps.
				try {
					int sCount = integerFromString(strBuilderToString());
					currentMasterBar.setSharpCount(sCount);
				} catch (NumberFormatException ex) {
					currentMasterBar.setSharpCount(0);
				}
			} else if (elementName.equalsIgnoreCase("MasterBars")) {
				currentTagName = TagName.None;
			}
		} else if (currentTagName == TagName.Tracks) {
			// Only a Name directly under Track is the track name; Name elements deeper in the
			// track go to later branches.
			if (elementName.equalsIgnoreCase("Name") && newName.equals("Track")) {
				currentTrack.setName(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("ShortName")) {
				currentTrack.setShortName(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("LetRingThroughout")) {
				currentTrack.setAutoLetRing(true);
			} else if (elementName.equalsIgnoreCase("Lyrics")) {
				lineIndex = 0;
				barIndex = 0;
			} else if (elementName.equalsIgnoreCase("Line")) {
				if (text != null) {
					LyricsToProcess lyricsToProcessItem = new LyricsToProcess();
					lyricsToProcess.add(lyricsToProcessItem);
					lyricsToProcessItem.setBarIndex(barIndex);
					lyricsToProcessItem.setLine(lineIndex);
					lyricsToProcessItem.setTrack(currentTrack);
					lyricsToProcessItem.setLyrics(text);
				}
				++lineIndex;
				text = null;
			} else if (elementName.equalsIgnoreCase("Text")) {
				text = strBuilderToString();
				// Empty text counts as no lyric.
				if (text != null && text.length() == 0)
					text = null;
			} else if (elementName.equalsIgnoreCase("Offset")) {
				barIndex = integerFromString(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("PlaybackState")) {
				// Solo and Mute are two readings of the same text; any other state clears both
				// flags.
				currentTrack.setSolo(currentElementIsEqualToString("Solo"));
				currentTrack.setMute(currentElementIsEqualToString("Mute"));
			} else if (elementName.equalsIgnoreCase("Instrument")) {
				String patchedRef = patchInstrumentName(currentAttributes.getValue("ref"));
				if (patchedRef != null) {
					// Names ending in -gs or GrandStaff give two staves and all others one; a
					// Staves block that closes afterwards sets the count again.
					currentTrack.setStaffCount(patchedRef.endsWith("-gs") || patchedRef.endsWith("GrandStaff") ? 2 : 1);
					currentTrack.setInstrType(patchedRef);
				}
			} else if (elementName.equalsIgnoreCase("RSE")) {
				rseTrackOn = false;
			} else if (elementName.equalsIgnoreCase("TranspositionPitch")) {
				transpositionPitch = integerFromString(strBuilderToString());
			} else if (elementName.equalsIgnoreCase("Property")) {
				nameProperty = null;
			} else if (elementName.equalsIgnoreCase("Items") && diagramCollectionOn) {
				diagramCollectionOn = false;
			} else if (elementName.equalsIgnoreCase("Tracks")) {
				currentTagName = TagName.None;
			} else if (elementName.equalsIgnoreCase("Item") && diagramCollectionOn) {
				if (currentChord != null) {
					currentChord.setUseDragram(currentChord.getFrets().size()>0);
					currentChord.buildBarsFret();
					currentTrack.addChord(currentChord);
				}
				currentChord = null;
			} else if (diagramCollectionOn && elementName.equalsIgnoreCase("Chord")) {
				chordItemOn = false;
			}
			else if (elementName.equalsIgnoreCase("Track")) {
				// On Track close the transposition, instrument set, sound bank and classification
				// are applied in this order, so the classification sees the final instrument type.
				currentTrack.setTranspositionPitch(transpositionPitch);
				if (instrumentSetName!=null) {
					String patchedRef = GP7Loader.gp6InstrumentTypeFromGP7InstrumentSetName(instrumentSetName, currentTrack);
					currentTrack.setInstrType(patchedRef);
					instrumentSetName = null;
				}
				if (bankId!=null) {
					// The bank id first goes through SoundbankPatch's fallback mapping and is then
					// matched against the ids known to setSoundbankOfTrackForGpxId.
					bankId = SoundbankPatch.fallbackAddOnSoundbankIDToStandardID(bankId);
					setSoundbankOfTrackForGpxId(currentTrack, bankId);
					bankId = null;
				}
				setTrackInstrumentTypes(currentTrack);
			}
			else if (elementName.equalsIgnoreCase(INSTRUMENT_SET_KEY) && currentNotationPatch!=null) {
				// Set Drumkit ID
				for (Map.Entry<String, Track> entry : tracksById.entrySet()) {
					String id = entry.getKey();
					Track track = entry.getValue();
					if (currentTrack.equals(track)) {
						gp7notationPatches.put(id, currentNotationPatch);
						break;
					}
				}

				currentNotationPatchElementName = null;
				currentNotationPatch = null;
			}
			else if (elementName.equalsIgnoreCase("Name") 
					&& tagManager.previousTag().equals(INSTRUMENT_SET_KEY)) {
				// A Name directly inside an InstrumentSet is the set's name; a Drums set starts a
				// notation patch that collects the articulations that follow.
				instrumentSetName = strBuilderToString();
				if (instrumentSetName.equalsIgnoreCase("Drums")) {
					currentNotationPatch = new GP7NotationPatch();
					
				}
			}
			else if (elementName.equalsIgnoreCase("Staves")) {
				// The staff count is the number of Staff elements seen inside Staves, and the
				// counter is reset for the next track.
				currentTrack.setStaffCount(currentStavesCount);
				currentStavesCount=0;
			}
			else if (elementName.equalsIgnoreCase("Staff")) {
				++currentStavesCount;
			}
			else if (elementName.equalsIgnoreCase("Transpose")) {
				// octave/chromatic are read from the child elements
			}
			else if (elementName.equalsIgnoreCase("Octave") && tagManager.previousTag().equals("Transpose")) {
				// Octave adds 12 semitones per unit and Chromatic adds single semitones to
				// transpositionPitch, so octave -1 and chromatic 2 add -10.
				transpositionPitch+=integerFromString(strBuilderToString())*12;
			}
			else if (elementName.equalsIgnoreCase("Chromatic") && tagManager.previousTag().equals("Transpose")) {
				transpositionPitch+=integerFromString(strBuilderToString());
			}
			else if (currentNotationPatch!=null && elementName.equalsIgnoreCase("NotationPatch")) {
				// nothing to do on close
			}
			else if (elementName.equalsIgnoreCase("Name") 
					&& newName.equals(INSTRUMENT_SET_KEY)
					&& currentNotationPatch!=null) {
				currentNotationPatch.name = strBuilderToString();
			}
			else if (elementName.equalsIgnoreCase("LineCount") 
					&& newName.equals(INSTRUMENT_SET_KEY)
					&& currentNotationPatch!=null) {
				currentNotationPatch.lineCount = integerFromString(strBuilderToString());
			}
			else if (currentArticulation!=null && elementName.equalsIgnoreCase("Articulation")) {
				if (currentNotationPatch!=null) {
					currentArticulation.elementName = currentNotationPatchElementName;
					currentNotationPatch.articulations.add(currentArticulation);
				}
				currentArticulation = null;

			}
			else if (currentArticulation!=null && elementName.equalsIgnoreCase("Name") 
					&& newName.equals("Articulation")) {
				currentArticulation.articulationName = strBuilderToString();
			}
			else if (currentArticulation!=null && elementName.equalsIgnoreCase("StaffLine") 
					&& newName.equals("Articulation")) {
				currentArticulation.staffLine = integerFromString(strBuilderToString());
			}
			else if (currentNotationPatch!=null &&
					elementName.equalsIgnoreCase("Name") 
					&& tagManager.previousTag().equals("Element")
					&& tagManager.hasParentTag(INSTRUMENT_SET_KEY)) {
				currentNotationPatchElementName = strBuilderToString();
			}
			else if (bankId==null && elementName.equalsIgnoreCase("SoundbankPatch") || elementName.equalsIgnoreCase("SoundbankSet")) {
				bankId = strBuilderToString();
			}

			// Track properties are checked after the chain above, so a child such as Fret or
			// Enable is read even when an earlier branch matched the same element.
			if (nameProperty != null) {
				// Tuning pitches become the track's string list, one value per string, and mark
				// the track as stringed before the Track close classifies it.
				if (nameProperty.equalsIgnoreCase("Tuning") && elementName.equalsIgnoreCase("Pitches")) {
					String[] tokens = splitCurrentElement(" ");
					if (tokens != null) {
						List<Integer> list = new ArrayList<Integer>();
						for (String s : tokens) {
							list.add(integerFromString(s));
						}
						currentTrack.setTuning(list);
					}
					currentTrack.setStringed(true);
				}

				else if (nameProperty.equalsIgnoreCase("AutoBrush") && elementName.equalsIgnoreCase("Enable")) {
					currentTrack.setAutoBrush(true);
				} else if (nameProperty.equalsIgnoreCase("CapoFret") && elementName.equalsIgnoreCase("Fret")) {
					currentTrack.setCapo(integerFromString(strBuilderToString()));
				} else if (nameProperty.equalsIgnoreCase("PartialCapoFret") && elementName.equalsIgnoreCase("Fret")) {
					currentTrack.setPartialCapo(integerFromString(strBuilderToString()));
				} else if (nameProperty.equalsIgnoreCase("PartialCapoStringFlags") && elementName.equalsIgnoreCase("Flags")) {
					currentTrack.setPartialCapoMask(integerFromString(strBuilderToString()));
				}
			}

			// Inside a track's RSE block: E56 channel strip volume, the bank id and the effect
			// chains.
			if (rseTrackOn) {
				if (channelStripOn) {
					if (elementName.equalsIgnoreCase("Parameters")) {
						String[] parts = splitCurrentElement(" ");
						// The thirteenth parameter becomes the starting volume at bar 0, position
						// 0.
						if (parts != null && parts.length > 12)
							currentTrack.addVolumeAutomationOnBarPositionWithValueLinear(0, 0, floatFromString(parts[12]), false);
					} else if (elementName.equalsIgnoreCase("Automation")) {
						// A channel strip automation is stored only when its Type was DSPParam_12;
						// the scratch values are then reset, with value set to 0.76.
						if (typeVolume) {
							currentTrack.addVolumeAutomationOnBarPositionWithValueLinear(barIndex, position, value, linear);
						}
						linear = false;
						value = (float) 0.76;
						typeVolume = false;
						position = 0;
						barIndex = 0;
					} else if (elementName.equalsIgnoreCase("Linear")) {
						linear = currentElementIsEqualToString("True");
					} else if (elementName.equalsIgnoreCase("Value")) {
						value = floatFromString(strBuilderToString());
					} else if (elementName.equalsIgnoreCase("Type")) {
						typeVolume = currentElementIsEqualToString("DSPParam_12");
					} else if (elementName.equalsIgnoreCase("Bar")) {
						barIndex = integerFromString(strBuilderToString());
					} else if (elementName.equalsIgnoreCase("Position")) {
						position = floatFromString(strBuilderToString());
					}
				}
				if (elementName.equalsIgnoreCase("Bank")) {
					bankId = strBuilderToString();
				}
				if (elementName.equalsIgnoreCase("ChannelStrip")) {
					channelStripOn = false;
				}
				// The finished chain is appended to the track, so the first chain in the file is
				// index 0, the one setSoundbankOfTrackForGpxId reads.
				if (elementName.equalsIgnoreCase("EffectChain")) {
					currentTrack.addEffectChain(effectChain);
					effectChain = null;
					effectChainOn = false;
				}
				// Effect and Parameters closes both go to parseRSEEffectChain; effectId is kept
				// until its Effect closes so that its Parameters can use it.
				if (effectChainOn && (elementName.equalsIgnoreCase("Effect") || elementName.equalsIgnoreCase("Parameters"))) {
					if (effectId != null) {
						effectChain = parseRSEEffectChain(effectChain, effectId, elementName);
						if (elementName.equalsIgnoreCase("Effect")) {
							effectId = null;
						}
					}
				}

			}
		} else if (currentTagName == TagName.Bars) {
			if (elementName.equalsIgnoreCase("Voices")) {
				// A bar's Voices text lists voice ids by slot; they are resolved in
				// crossInformations.
				String[] parts = splitCurrentElement(" ");
				voicesMappingByBarId.put(currentBarId, parts);
			} else if (elementName.equalsIgnoreCase("Clef")) {

				// Clef names other than these four leave the bar's clef unchanged.
				if (currentElementIsEqualToString("G2")) {
					currentBar.setClef(     Bar.BarClef.G2);
				} else if (currentElementIsEqualToString("F4")) {
					currentBar.setClef(Bar.BarClef.F4);
				} else if (currentElementIsEqualToString("C4")) {
					currentBar.setClef(Bar.BarClef.C4);
				} else if (currentElementIsEqualToString("C3")) {
					currentBar.setClef(Bar.BarClef.C3);
				}
			} else if (elementName.equalsIgnoreCase("SimileMark")) {
				// A single simile is 1; both halves of a double simile are 2, told apart by the
				// second-of-double flag.
				if (currentElementIsEqualToString("Simple")) {
					currentBar.setSimile(1);
				}
				if (currentElementIsEqualToString("FirstOfDouble")) {
					currentBar.setSimile(2);
					currentBar.setSecondSimileOfDouble(false);
				}
				if (currentElementIsEqualToString("SecondOfDouble")) {
					currentBar.setSimile(2);
					currentBar.setSecondSimileOfDouble(true);
				}
			} else if (elementName.equalsIgnoreCase("Bars")) {
				currentTagName = TagName.None;
			}
		} else if (currentTagName == TagName.Voices) {
			if (elementName.equalsIgnoreCase("Beats")) {
				// A voice's Beats text lists its beat ids in play order.
				String[] parts = splitCurrentElement(" ");
				beatsMappingByVoiceId.put(currentVoiceId, parts);
			} else if (elementName.equalsIgnoreCase("Voices")) {
				currentTagName = TagName.None;
			}
		} else if (currentTagName == TagName.Beats) {
			if (elementName.equalsIgnoreCase("Notes")) {
				// A beat's Notes list is stored only when it has text; beats without one get no
				// notes.
				String[] parts = splitCurrentElement(" ");
				if (parts != null) {
					notesMappingByBeatId.put(currentBeatId, parts);
				}
			} else if (elementName.equalsIgnoreCase("Rhythm")) {
				// Read from the latest start tag's attributes, which are Rhythm's own when it has
				// no children.
				String ref = currentAttributes.getValue("ref");
				rhythmsMappingByBeatId.put(currentBeatId, ref);
			} else if (elementName.equalsIgnoreCase("Tremolo")) {
				// Tremolo text maps 1/2 to 1, 1/4 to 2 and 1/8 to 3; anything else gives 1.
				currentBeat.setTremolo(true);
				if (currentElementIsEqualToString("1/2")) {
					currentBeat.setTremoloSpeed(1);
				} else if (currentElementIsEqualToString("1/4")) {
					currentBeat.setTremoloSpeed(2);
				} else if (currentElementIsEqualToString("1/8")) {
					currentBeat.setTremoloSpeed(3);
				} else {
					currentBeat.setTremoloSpeed(1);
				}
			} else if (elementName.equalsIgnoreCase("Chord")) {
				String iden = strBuilderToString();
				currentBeat.setChordId(iden);
			} else if (elementName.equalsIgnoreCase("Arpeggio")) {
				// An arpeggio is also stored as a brush, with its direction taken from the text.
				currentBeat.setBrush(true);
				currentBeat.setBrushIsUp(currentElementIsEqualToString("Up"));
				currentBeat.setArpeggio(true);
			} else if (elementName.equalsIgnoreCase("FreeText")) {
				String txt = strBuilderToString();
				currentBeat.setText(txt);
			} else if (elementName.equalsIgnoreCase("Dynamic")) {
				if (currentElementIsEqualToString("PPP")) {
					currentBeat.setDynamic(Beat.DynamicValue.PPP);
				} else if (currentElementIsEqualToString("PP")) {
					currentBeat.setDynamic(Beat.DynamicValue.PP);
				} else if (currentElementIsEqualToString("P")) {
					currentBeat.setDynamic(Beat.DynamicValue.P);
				} else if (currentElementIsEqualToString("MP")) {
					currentBeat.setDynamic(Beat.DynamicValue.MP);
				} else if (currentElementIsEqualToString("MF")) {
					currentBeat.setDynamic(Beat.DynamicValue.MF);
				} else if (currentElementIsEqualToString("F")) {
					currentBeat.setDynamic(Beat.DynamicValue.F);
				} else if (currentElementIsEqualToString("FF")) {
					currentBeat.setDynamic(Beat.DynamicValue.FF);
				} else if (currentElementIsEqualToString("FFF")) {
					currentBeat.setDynamic(Beat.DynamicValue.FFF);
				}
			} else if (elementName.equalsIgnoreCase("GraceNotes")) {
				if (currentElementIsEqualToString("OnBeat")) {
					currentBeat.setGraceType(Beat.GraceType.ONBEAT);
				} else if (currentElementIsEqualToString("BeforeBeat")) {
					currentBeat.setGraceType(Beat.GraceType.BEFOREBEAT);
				}
			} else if (elementName.equalsIgnoreCase("Property")) {
				nameProperty = null;
			} else if (elementName.equalsIgnoreCase("XProperty")) {
				nameXProperty = null;
			} else if (elementName.equalsIgnoreCase("Beats")) {
				currentTagName = TagName.None;
			}
			// Beat properties are read from the named Property's child element as that child
			// closes.
			if (nameProperty != null) {
				if (nameProperty.equalsIgnoreCase("Brush") && elementName.equalsIgnoreCase("Direction")) {

					currentBeat.setBrush(true);
					currentBeat.setBrushIsUp(currentElementIsEqualToString("Up"));
					// A Brush property sets a 60-tick duration, which either XProperty below
					// replaces with its Int value.
					currentBeat.setBrushDurationInTicks(60);
				} else if (nameProperty.equalsIgnoreCase("Slapped") && elementName.equalsIgnoreCase("Enable")) {
					currentBeat.setSlap(true);
				} else if (nameProperty.equalsIgnoreCase("Popped") && elementName.equalsIgnoreCase("Enable")) {
					currentBeat.setPop(true);
				} else if (nameProperty.equalsIgnoreCase("WhammyBar") && elementName.equalsIgnoreCase("Enable")) {
					currentBeat.setWhammyBar(true);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarExtend") && elementName.equalsIgnoreCase("Enable")) {

					currentBeat.setWhammyBarExtended(true);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarOriginValue") && elementName.equalsIgnoreCase("Float")) {
					// Whammy values are divided by 50 and offsets by 100, so a value of 100
					// becomes 2 and an offset of 50 becomes 0.5.
					currentBeat.setWhammyBarOrigin(this.floatFromString(this.strBuilderToString()) / 50);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarMiddleValue") && elementName.equalsIgnoreCase("Float")) {
					currentBeat.setWhammyBarMiddle(this.floatFromString(this.strBuilderToString()) / 50);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarDestinationValue") && elementName.equalsIgnoreCase("Float")) {
					currentBeat.setWhammyBarDestination(this.floatFromString(this.strBuilderToString()) / 50);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarOriginOffset") && elementName.equalsIgnoreCase("Float")) {
					currentBeat.setWhammyBarOriginOffset(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarMiddleOffset1") && elementName.equalsIgnoreCase("Float")) {
					currentBeat.setWhammyBarMiddleOffset1(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarMiddleOffset2") && elementName.equalsIgnoreCase("Float")) {
					currentBeat.setWhammyBarMiddleOffset2(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("WhammyBarDestinationOffset") && elementName.equalsIgnoreCase("Float")) {
					currentBeat.setWhammyBarDestinationOffset(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("PickStroke") && elementName.equalsIgnoreCase("Direction")) {
					// Up gives 1; any other direction gives 2.
					currentBeat.setPickStroke(currentElementIsEqualToString("Up") ? 1 : 2);
				}
			}

			if (nameXProperty != null) {
				if (nameXProperty.equalsIgnoreCase("687935489") && elementName.equalsIgnoreCase("Int")) {
					currentBeat.setBrushDurationInTicks(integerFromString(this.strBuilderToString()));
				} else if (nameXProperty.equalsIgnoreCase("687931393") && elementName.equalsIgnoreCase("Int")) {
					currentBeat.setBrushDurationInTicks(integerFromString(this.strBuilderToString()));
				}
			}
		} else if (currentTagName == TagName.Notes) {
			if (elementName.equalsIgnoreCase("AntiAccent")) {
				// AntiAccent with the text Normal is read as a ghost note.
				if (currentElementIsEqualToString("Normal")) {
					currentNote.setGhost(true);
				}
			} else if (elementName.equalsIgnoreCase("LetRing")) {
				currentNote.setLetRing(true);
			} else if (elementName.equalsIgnoreCase("Trill")) {
				currentNote.setTrill(true);
				// The raw Trill text is kept as the trill fret here and turned into a real fret by
				// computeTrillFrets after linking; speed 1 stays until the trill-speed XProperty
				// is read.
				currentNote.setTrillFret(integerFromString(strBuilderToString()));
				currentNote.setTrillSpeed(1);
			} else if (elementName.equalsIgnoreCase("Accent")) {
				// Accent is a bit mask: 1 staccato, 4 heavy accent, 8 accent. A value of 5 sets
				// staccato and heavy accent, and bit 2 is ignored.
				int accent = integerFromString(strBuilderToString());
				if ((accent & 1) != 0) {
					currentNote.setStaccato(true);
				}

				if ((accent & 4) != 0) {
					currentNote.setHeavyAccent(true);
				}

				if ((accent & 8) != 0) {
					currentNote.setAccent(true);
				}
			} else if (elementName.equalsIgnoreCase("Tie")) {
				String origin = currentAttributes.getValue("origin");
				String destination = currentAttributes.getValue("destination");
				if ((origin != null) && (origin.equalsIgnoreCase("true") == true)) {
					currentNote.setTieOrigin(true);
				}
				if ((destination != null) && (destination.equalsIgnoreCase("true") == true)) {
					currentNote.setTieDestination(true);
				}
			} else if (elementName.equalsIgnoreCase("Vibrato")) {
				if (currentElementIsEqualToString("Slight")) {
					currentNote.setSlightVibrato(true);
				} else if (currentElementIsEqualToString("Wide")) {
					currentNote.setWideVibrato(true);
				}

			} else if (elementName.equalsIgnoreCase("Accidental")) {
				if (currentElementIsEqualToString("Sharp")) {
					currentNote.setAccidentalType(Note.AccidentalType.SHARP);
				} else if (currentElementIsEqualToString("Flat")) {
					currentNote.setAccidentalType(Note.AccidentalType.FLAT);
				} else if (currentElementIsEqualToString("DoubleSharp")) {
					currentNote.setAccidentalType(Note.AccidentalType.DOUBLE_SHARP);
				} else if (currentElementIsEqualToString("DoubleFlat")) {
					currentNote.setAccidentalType(Note.AccidentalType.DOUBLE_FLAT);
				}
			} else if (elementName.equalsIgnoreCase("Property")) {
				nameProperty = null;
			} else if (elementName.equalsIgnoreCase("XProperty")) {
				nameXProperty = null;
			} else if (elementName.equalsIgnoreCase("Notes")) {
				currentTagName = TagName.None;
			}
			else if (elementName.equalsIgnoreCase("InstrumentArticulation")) {
				// InstrumentArticulation gives the element index that
				// setGP7ElementsAndVariationForNotes maps through the drum notation patch.
				this.currentNote.setElement(integerFromString(strBuilderToString()));
			}
			else if (elementName.equalsIgnoreCase("Note")||elementName.equalsIgnoreCase("PNote")) {
				// A negative tone moves the note down an octave: C with a flat gives -1, which
				// becomes 11 in the octave below. The running sum is then reset for the next note.
				if (currentNoteTone<0) {
					this.currentNote.setOctave(this.currentNote.getOctave()-1);
					currentNoteTone+=12;
				}
				this.currentNote.setTone(currentNoteTone);
				currentNoteTone = 0;
			}
			if (nameProperty != null) {
				// String and Fret values go through decodeNote with their own constants and key
				// positions; without a key they are kept as read.
				if (nameProperty.equalsIgnoreCase("String") && elementName.equalsIgnoreCase("String")) {
					int s = integerFromString(strBuilderToString());
					currentNote.setString(decodeNote(currentNote, s, 5, 73123, 2, 3));
				} else if (nameProperty.equalsIgnoreCase("Fret") && elementName.equalsIgnoreCase("Fret")) {
					int f = integerFromString(strBuilderToString());
					currentNote.setFret(decodeNote(currentNote, f, 3, 7436781, 0, 1));
				} else if (nameProperty.equalsIgnoreCase("Tapped") && elementName.equalsIgnoreCase("Enable")) {
					currentNote.setTapping(true);
				} else if (nameProperty.equalsIgnoreCase("HarmonicType") && elementName.equalsIgnoreCase("HType")) {
					if (currentElementIsEqualToString("NoHarmonic")) {
						currentNote.setHarmonicType(Note.HarmonicType.NO_HARMONIC);
					} else if (currentElementIsEqualToString("Natural")) {
						currentNote.setHarmonicType(Note.HarmonicType.NATURAL);
					} else if (currentElementIsEqualToString("Artificial")) {
						currentNote.setHarmonicType(Note.HarmonicType.ARTIFICIAL);
					} else if (currentElementIsEqualToString("Pinch")) {
						currentNote.setHarmonicType(Note.HarmonicType.PINCH);
					} else if (currentElementIsEqualToString("Tap")) {
						currentNote.setHarmonicType(Note.HarmonicType.TAP);
					} else if (currentElementIsEqualToString("Semi")) {
						currentNote.setHarmonicType(Note.HarmonicType.SEMI);
					} else if (currentElementIsEqualToString("Feedback")) {
						currentNote.setHarmonicType(Note.HarmonicType.FEEDBACK);
					}
				} else if (nameProperty.equalsIgnoreCase("HarmonicFret") && elementName.equalsIgnoreCase("HFret")) {
					currentNote.setHarmonicValue(floatFromString(strBuilderToString()));
				} else if (nameProperty.equalsIgnoreCase("Muted") && elementName.equalsIgnoreCase("Enable")) {
					currentNote.setMute(true);
				} else if (nameProperty.equalsIgnoreCase("PalmMuted") && elementName.equalsIgnoreCase("Enable")) {
					// Palm mute is recorded per note here and applied to the beat in
					// crossInformations.
					palmMutedNotes.add(currentNote);
				}
				else if (nameProperty.equalsIgnoreCase("Element") && elementName.equalsIgnoreCase("Element")) {
					int element = integerFromString(strBuilderToString());
					currentNote.setElement(decodeNote(currentNote, element, 3, 1235221, 4, 5));
				}
				else if (nameProperty.equalsIgnoreCase("Variation") && elementName.equalsIgnoreCase("Variation")) {
					int variation = integerFromString(strBuilderToString());
					currentNote.setVariation(decodeNote(currentNote, variation, 3, 623221, 6, 7));
				} else if (nameProperty.equalsIgnoreCase("Tone") && elementName.equalsIgnoreCase("Step")) {
					// A Tone property's Step sets the tone directly, replacing any ConcertPitch
					// sum.
					currentNoteTone = integerFromString(strBuilderToString());
				}
				else if (nameProperty.equalsIgnoreCase("Octave") && elementName.equalsIgnoreCase("Number")) {
					int o = integerFromString(strBuilderToString());
					currentNote.setOctave(decodeNote(currentNote, o, 3, 5432367, 8, 9));
				}
				else if (nameProperty.equalsIgnoreCase("Bended") && elementName.equalsIgnoreCase("Enable")) {
					// Bended marks the note as bending; its type and values are worked out later
					// in repairBendInformations.
					currentNote.setBendType(Note.BendType.BEND);

				} else if (nameProperty.equalsIgnoreCase("BendOriginValue") && elementName.equalsIgnoreCase("Float")) {
					// Bend values are divided by 50 and offsets by 100, so a value of 75 becomes
					// 1.5 and an offset of 60 becomes 0.6.
					currentNote.setBendStart(this.floatFromString(this.strBuilderToString()) / 50);
				} else if (nameProperty.equalsIgnoreCase("BendMiddleValue") && elementName.equalsIgnoreCase("Float")) {
					currentNote.setBendMiddle(this.floatFromString(this.strBuilderToString()) / 50);
				} else if (nameProperty.equalsIgnoreCase("BendDestinationValue") && elementName.equalsIgnoreCase("Float")) {
					currentNote.setBendFinal(this.floatFromString(this.strBuilderToString()) / 50);
				} else if (nameProperty.equalsIgnoreCase("BendOriginOffset") && elementName.equalsIgnoreCase("Float")) {
					currentNote.setBendStartOffset(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("BendMiddleOffset1") && elementName.equalsIgnoreCase("Float")) {
					currentNote.setBendMiddleOffset1(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("BendMiddleOffset2") && elementName.equalsIgnoreCase("Float")) {
					currentNote.setBendMiddleOffset2(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("BendDestinationOffset") && elementName.equalsIgnoreCase("Float")) {
					currentNote.setBendFinalOffset(floatFromString(this.strBuilderToString()) / 100);
				} else if (nameProperty.equalsIgnoreCase("HopoOrigin") && elementName.equalsIgnoreCase("Enable")) {
					currentNote.setHopoOrigin(true);
				} else if (nameProperty.equalsIgnoreCase("HopoDestination") && elementName.equalsIgnoreCase("Enable")) {
					currentNote.setHopoDestination(true);
				} else if (nameProperty.equalsIgnoreCase("Slide") && elementName.equalsIgnoreCase("Flags")) {
					// Slide flags form a bit mask rebuilt from none: 1 shift, 2 legato, 4 out
					// downwards, 8 out upwards, 0x10 into from below, 0x20 into from above. A
					// value of 18 (0x12) sets legato and into from below.
					currentNote.setSlideMask(Note.SlideType.NONE.value());
					int slide = integerFromString(strBuilderToString());
					if ((slide & 1) != 0) {
						currentNote.setSlideMask(currentNote.getSlideMask()|Note.SlideType.SHIFT.value()); // SLIDE_SHIFT
					}
					if ((slide & 2) != 0) {
						currentNote.setSlideMask(currentNote.getSlideMask()|Note.SlideType.LEGATO.value()); // SLIDE_LEGATO
					}
					if ((slide & 4) != 0) {
						currentNote.setSlideMask(currentNote.getSlideMask()|Note.SlideType.OUT_DOWN.value());
					}
					if ((slide & 8) != 0) {
						currentNote.setSlideMask(currentNote.getSlideMask()|Note.SlideType.OUT_UP.value());
					}
					if ((slide & 0x10) != 0) {
						currentNote.setSlideMask(currentNote.getSlideMask()|Note.SlideType.INTO_FROM_BELOW.value());
					}
					if ((slide & 0x20) != 0) {
						currentNote.setSlideMask(currentNote.getSlideMask()|Note.SlideType.INTO_FROM_ABOVE.value());
					}
				}
				else if (nameProperty.equalsIgnoreCase("ConcertPitch") && elementName.equalsIgnoreCase("Octave")) {
					// ConcertPitch Octave sets the octave; its Step and Accidental add semitones
					// to the sum that the ConcertPitch start tag reset.
					int o = integerFromString(strBuilderToString());
					currentNote.setOctave(decodeNote(currentNote, o, 3, 5432367, 8, 9));
				}
				else if (nameProperty.equalsIgnoreCase("ConcertPitch") && elementName.equalsIgnoreCase("Step")) {
					String s = strBuilderToString();
					if (s != null) {
						Integer i = Tones.get(s);
						if (i!=null) currentNoteTone+=i;
					}
				}
				else if (nameProperty.equalsIgnoreCase("ConcertPitch") && elementName.equalsIgnoreCase("Accidental")) {
					String s = strBuilderToString();
					if (s != null) {
						Integer i = Accidentals.get(s);
						if (i!=null) currentNoteTone+=i;
					}
				}

			}
			if (nameXProperty != null) {
				// trill speed
				if (integerFromString(nameXProperty) == 688062467 && elementName.equalsIgnoreCase("Int")) {
					// Int thresholds pick the trill speed: 240 and up give 1, 120 to 239 give 2,
					// 60 to 119 give 3, and anything lower gives 4; so 130 gives 2.
					int i = integerFromString(strBuilderToString());
					if (i >= 240) {
						currentNote.setTrillSpeed(1);
					} else if (i >= 120) {
						currentNote.setTrillSpeed(2);
					} else if (i >= 60) {
						currentNote.setTrillSpeed(3);
					} else {
						currentNote.setTrillSpeed(4);
					}
				}
			}
		} else if (currentTagName == TagName.Rhythms) {
			if (elementName.equalsIgnoreCase("NoteValue")) {
				// NoteValue names map to rhythm values; an unknown name leaves the rhythm's value
				// unchanged.
				if (currentElementIsEqualToString("Long")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_LONG);
				} else if (currentElementIsEqualToString("DoubleWhole")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_DWHOLE);
				} else if (currentElementIsEqualToString("Whole")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_WHOLE);
				} else if (currentElementIsEqualToString("Half")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_HALF);
				} else if (currentElementIsEqualToString("Quarter")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_QUARTER);
				} else if (currentElementIsEqualToString("Eighth")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_EIGHTH);
				} else if (currentElementIsEqualToString("16th")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_SIXTEENTH);
				} else if (currentElementIsEqualToString("32nd")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_THIRTY_SECOND);
				} else if (currentElementIsEqualToString("64th")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_SIXTY_FOURTH);
				} else if (currentElementIsEqualToString("128th")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_128TH);
				} else if (currentElementIsEqualToString("256th")) {
					currentRhythm.setValue(Beat.RhythmValue.NOTEVALUE_256TH);
				}
			} else if (elementName.equalsIgnoreCase("PrimaryTuplet")) {
				// num and den come from PrimaryTuplet's attributes; missing attributes parse as 0.
				currentRhythm.setTupletNumerator(integerFromString(currentAttributes.getValue("num")));
				currentRhythm.setTupletDenominator(integerFromString(currentAttributes.getValue("den")));
			} else if (elementName.equalsIgnoreCase("AugmentationDot")) {
				// The dot count comes from the count attribute; a missing attribute parses as 0.
				currentRhythm.setDots(integerFromString(currentAttributes.getValue("count")));
			} else if (elementName.equalsIgnoreCase("Rhythms")) {
				currentTagName = TagName.None;
			}
		}

		// Clearing the text after each element stops a parent's text from mixing with its
		// children's, and makes elements without text read as null.
		elementValue = null;
		tagManager.pop();
	}

	/**
	 * Collects element text. Chunks containing a tab are skipped, and so are chunks containing a
	 * newline when no text has been kept yet, which drops the whitespace between elements. Text
	 * that the parser splits over several calls is appended into one buffer.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		String s = new String(ch, start, length);
		boolean ok = (length == 0) || (s.contains("\t")) || ((s.contains("\n")) && (elementValue == null));

		if (!ok) {
			if (elementValue == null) {
				elementValue = new StringBuilder();
			}

			elementValue.append(s);
		}

	}

	@Override
	public void startDocument() {
		// A fresh Score for each parse; endElement writes the header fields into it.
		score = new Score();
	}

	@Override
	public void endDocument() {
		// crossInformations must come first, because every later pass walks the tracks and bars it
		// attaches, and lyrics need bars to place their text.
		if (score != null) {
			crossInformations();
			repairTiedDeadNotes();
			repairBendInformations();
			computeTrillFrets();
			for (Track track : score.getTracks()) {
				track.adjustReferenceVolume();
			}
			for (LyricsToProcess lyricsItem : lyricsToProcess) {
				// Each lyric line starts at beat 0 of its recorded bar offset.
				lyricsItem.getTrack().setLyricsGP6ModeAtLineBeginingAtBarIndexAndBeatIndex(lyricsItem.getLyrics(), lyricsItem.getLine(),lyricsItem.getBarIndex(), 0);
			}
			setGP7ElementsAndVariationForNotes();
		}
	}

	/**
	 * Stack of open element names, used to test an element's parent and its ancestors.
	 */
	class TagManager {

		private List<String>	tags	= new ArrayList<String>();

		void push(String tagName) {
			tags.add(tagName);
		}

		void pop() {
			if (!tags.isEmpty())
				tags.remove(tags.size() - 1);
		}

		/**
		 * Returns an empty string when no element is open.
		 */
		String currentTag() {
			String ret = "";
			if (!tags.isEmpty()) {
				ret = tags.get(tags.size() - 1);
			}
			return ret;
		}

		/**
		 * Returns the parent of the top element, or an empty string when fewer than two elements
		 * are open.
		 */
		String previousTag() {
			String ret = "";
			if (tags.size() > 1) {
				ret = tags.get(tags.size() - 2);
			}
			return ret;
		}

		/**
		 * Returns the element just below the first occurrence of str, or null when str is absent
		 * or at the bottom.
		 */
		String previousTag(String str) {
			String ret = null;
			int index = tags.indexOf(str);
			if (index > 0) {
				ret = tags.get(index - 1);
			}

			return ret;
		}

		/**
		 * True when str is anywhere on the stack, including the top.
		 */
		boolean hasParentTag(String str) {
			return tags.contains(str) && (tags.indexOf(str) >= 0);
		}
	}

	/**
	 * Thrown from startElement when the root element isn't GPIF.
	 */
	@SuppressWarnings("serial")
	private class UnableToParseGPIF extends SAXException {
	}
}
