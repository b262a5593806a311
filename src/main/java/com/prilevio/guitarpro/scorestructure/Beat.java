/*
 * Models one beat of a voice: the notes struck together, the rhythm value with dots and tuplet
 * ratio, playing effects, up to five lyric lines and a whammy-bar curve. Beats of a voice form a
 * doubly linked chain through the sibling fields. previousBeat, nextBeat and the inter-bar lookups
 * continue that chain across bars by following the parent bar's own sibling links.
 * theoricTickDuration turns rhythm, tuplet and dots into ticks using two lookup tables, and tie
 * and HoPo edits are applied to each note in turn. clone deep-copies the notes and detaches the
 * copy from the chain, while externalization stores only a subset of the fields.
 */
package com.prilevio.guitarpro.scorestructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloneable is satisfied by the hand-written clone below. Externalizable requires the public
 * no-argument constructor, whose fresh instance readExternal then fills in.
 */
public class Beat implements Cloneable, Externalizable {

	/**
	 * Any value other than NONE makes isGraceNote return true.
	 */
	public enum GraceType
	{
		NONE,
		ONBEAT,
		BEFOREBEAT
	}
	
	
	/**
	 * Ordered from softest to loudest; dynamicAmplitude maps each constant to a gain where MF is
	 * 1.0.
	 */
	public enum DynamicValue
	{
		PPP,
		PP,
		P,
		MP,
		MF,
		F,
		FF,
		FFF
	
	}

	/**
	 * The stored value equals the constant's ordinal and is used as the index into
	 * theoricTickDurationFactors, so both lists must stay in the same order and length.
	 */
	public enum RhythmValue
	{
		NOTEVALUE_LONG(0),
		NOTEVALUE_DWHOLE(1),
		NOTEVALUE_WHOLE(2),
		NOTEVALUE_HALF(3),
		NOTEVALUE_QUARTER(4),
		NOTEVALUE_EIGHTH(5),
		NOTEVALUE_SIXTEENTH(6),
		NOTEVALUE_THIRTY_SECOND(7),
		NOTEVALUE_SIXTY_FOURTH(8),
		NOTEVALUE_128TH(9),
		NOTEVALUE_256TH(10);
		
		
		private int value;
		
		private RhythmValue (int _value) {
			
			value = _value;
			
		}
		
		public int value () {
			
			return value;
			
		}		
		
	}

	private static final long serialVersionUID = -6547998966750693161L;
	
	/**
	 * Bounds lyricsAtLine and the scan in hasLyrics.
	 */
	public static final int MAX_LYRICS_LINES = 5;

	/* indice de label dans le voice parente */
	private int index = 0;
	private int intervoiceDrawingIndex = 0;

	
	private boolean inASelection;
	
	private Voice parentVoice = null;

	/**
	 * Neighbours in the same voice and bar. A null sibling marks either end of the bar, which is
	 * what isFirst and isLast test and where previousBeat and nextBeat switch to searching other
	 * bars.
	 */
	private Beat prevSibiling = null;
	private Beat nextSibiling = null; 

	private List<Note> notes = new ArrayList<Note>();
	/**
	 * Sized to MAX_LYRICS_LINES, and hasLyrics reads that many entries, so any array given to
	 * setLyrics must be at least that long.
	 */
	private String[] lyrics = new String[5];

	private GraceType graceType = GraceType.NONE;
	private RhythmValue rhythm = RhythmValue.NOTEVALUE_QUARTER;
	private DynamicValue dynamic = DynamicValue.MF;
		
	private int dots = 0;
	
	/* Décompte de l'expression de la note en ticks
	 * 
	 * Exemple : d'un triolet
	 * numerator = 3
	 * denominator = 2
	 * 
	 * 3 croches jouée sur 2 croches
	 * 
	 * */
	private int tupletNum = 1, tupletDen = 1;
	
	private boolean brush = false;
	private boolean arpeggio = false;
	private int brushDurationInTicks = 0;
	private boolean brushIsUp = false;
	
	private boolean fadeIn = false;

	private boolean tremolo = false;
	private int tremoloSpeed = 0; /* in ticks */
	
	private int pickStroke = 0;
	private boolean rasgueado = false;

	private boolean mute = false;
	private boolean slap = false;
	private boolean pop = false;

	private String text = null;
	
	private String chordId = null;
	
	private boolean whammyBar = false;
	private boolean whammyBarExtended = false;
	
	private float whammyBarOrigin = 0;
	private float whammyBarMiddle = 0;
	private float whammyBarDestination = 0;

	
	/* offset values : 
	 * float between [0...1] 
	 * indicating at which time in beat duration tremolo value applies */
	private float whammyBarOriginOffset = 0.0f;
	private float whammyBarMiddleOffset1 = 0.5f;
	private float whammyBarMiddleOffset2 = 0.5f;
	private float whammyBarDestinationOffset = 1.0f;
	

	private int soundingTime = 0;
	private int soundingDuration = 0;

	private int drawingTime = 0;
	private int drawingDuration = 0;
	
	/* la position x du symbole dans le temps */
	private float xPosition = 0;
	
	/**
	 * Ticks per plain value, indexed by RhythmValue.value(): a quarter is 480, and each step
	 * halves the previous entry, so the 256th's 7.5 is truncated to 7.
	 */
	private final int []theoricTickDurationFactors = {
			
			7680,
			3840,
			1920,
			960,
			480,
			240,
			120,
			60,
			30,
			15,
			7 // 256th
			
	};
	
	/**
	 * Multiplier by dot count: one dot adds half the value, two dots add a further quarter. dots
	 * indexes this three-entry table directly, so it must be 0, 1 or 2.
	 */
	private final float []theoricTickDurationDotFactors = {
	
			1,
			1.5f,
			1.75f,
			
	};
	
	/* Constructeurs */
	
	public Beat () { }


	
	/* accesseurs */
	
	public Voice getParentVoice() {
		return parentVoice;
	}

	public void setParentVoice(Voice parentVoice) {
		this.parentVoice = parentVoice;
	}

	public Beat getPrevSibiling() {
		return prevSibiling;
	}

	public void setPrevSibiling(Beat prevSibiling) {
		this.prevSibiling = prevSibiling;
	}

	public Beat getNextSibiling() {
		return nextSibiling;
	}

	public void setNextSibiling(Beat nextSibiling) {
		this.nextSibiling = nextSibiling;
	}

	public List<Note> getNotes() {
		return notes;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	
	
	
	/**
	 * Returns the first note whose string equals the argument, or null when no note matches,
	 * including for a rest.
	 */
	public Note noteAtStringIndex (int _stringIndex) {
		
		for (Note note : notes) {
			
			if (note.getString() == _stringIndex) {
				
				return note;
				
			}
			
		}
		
		return null;
		
	}
		

	/**
	 * Falls back to walking earlier bars only when this beat starts its bar.
	 */
	public Beat previousBeat () {
		
		/* Si le beat est un noeud du même bar */
		if (prevSibiling != null) {

			return prevSibiling;
			
		} else {
			
			/* rechercher le beat précédent dans le bar précédent */
			Bar bar = parentVoice.getParentBar ();
			Bar currentBar = null;
			Voice voice = null;
			int barIndex = bar.getIndex();
			
			Beat beat = null;
			
			// barIndex only bounds the walk; each step moves to the previous bar sibling. Bars
			// whose voice at this beat's voice index is missing or whose lastBeat is null are
			// skipped. Example: from the first beat of bar 3, if bar 2 lacks the voice and bar 1
			// has it, the last beat of bar 1 is returned. If no earlier bar qualifies, the result
			// is null.
			while (barIndex > 0) {
		
				if (currentBar == null)
					currentBar = bar.getPrevSibiling();
				else
					currentBar = currentBar.getPrevSibiling();
				
				barIndex--;
				
				if (currentBar == null)
					break;
				
				voice = currentBar.getVoiceAtIndex(parentVoice.getIndex());
				
				if (voice == null)
					continue;

				beat = voice.lastBeat();
				
				if (beat != null)
					break;
				
			}
			
			return beat;
			
		}
		
	}
	
	/**
	 * The list is created if it was set to null. A clone of the argument is stored rather than the
	 * argument itself, and the clone's parent beat is pointed at this beat.
	 */
	public void addNote (Note _note) {
		
		if (notes == null) {
			
			notes = new ArrayList<>();
			
		}

		Note copy = _note.clone();
		
		copy.setParentBeat(this);
		
		notes.add(copy);
		
		for (Note note : notes) {
			
		}
		
	}
	
	public int getIntervoiceDrawingIndex() {
		return intervoiceDrawingIndex;
	}

	public void setIntervoiceDrawingIndex(int intervoiceDrawingIndex) {
		this.intervoiceDrawingIndex = intervoiceDrawingIndex;
	}

	public String[] getLyrics() {
		return lyrics;
	}

	public void setLyrics(String[] lyrics) {
		this.lyrics = lyrics;
	}



	public GraceType getGraceType() {
		return graceType;
	}

	public void setGraceType(GraceType graceType) {
		this.graceType = graceType;
	}

	public RhythmValue getRhythm() {
		return rhythm;
	}

	public void setRhythm(RhythmValue rhythm) {
		this.rhythm = rhythm;
	}

	public DynamicValue getDynamic() {
		return dynamic;
	}

	public void setDynamic(DynamicValue dynamic) {
		this.dynamic = dynamic;
	}

	public int getDots() {
		return dots;
	}

	public void setDots(int dots) {
		this.dots = dots;
	}

	public int getTupletNum() {
		return tupletNum;
	}

	public void setTupletNum(int tupletNum) {
		this.tupletNum = tupletNum;
	}

	public int getTupletDen() {
		return tupletDen;
	}

	public void setTupletDen(int tupletDen) {
		this.tupletDen = tupletDen;
	}

	public boolean isBrush() {
		return brush;
	}

	public void setBrush(boolean brush) {
		this.brush = brush;
	}
	
	public boolean isArpeggio () {
		
		return arpeggio;
		
	}
	
	public void setArpeggio (boolean _arpeggio) {
		
		arpeggio = _arpeggio;
		
	}

	public int getBrushDurationInTicks() {
		return brushDurationInTicks;
	}

	public void setBrushDurationInTicks(int brushDurationInTicks) {
		this.brushDurationInTicks = brushDurationInTicks;
	}

	public boolean isBrushIsUp() {
		// Both direction queries return false when brush is off, whatever brushIsUp holds.
		return this.brush && brushIsUp;
	}

	
	public boolean isBrushIsDown () {
		
		return brush && ! brushIsUp;
		
	}
	
	/**
	 * Stores the inverse in brushIsUp, so up and down are always read from the same single flag.
	 */
	public void setBrushIsDown (boolean _isDown) {
		
		setBrushIsUp(! _isDown);
		
	}
	
	public void setBrushIsUp(boolean brushIsUp) {
		this.brushIsUp = brushIsUp;
	}

	public boolean isFadeIn() {
		return fadeIn;
	}


	public void setFadeIn(boolean volume) {
		this.fadeIn = volume;
	}


	public boolean isTremolo() {
		return tremolo;
	}

	public void setTremolo(boolean tremolo) {
		this.tremolo = tremolo;
	}

	public int getTremoloSpeed() {
		return tremoloSpeed;
	}

	public void setTremoloSpeed(int tremoloSpeed) {
		this.tremoloSpeed = tremoloSpeed;
	}

	public int getPickStroke() {
		return pickStroke;
	}

	public void setPickStroke(int pickStroke) {
		this.pickStroke = pickStroke;
	}

	public boolean isRasgueado() {
		return rasgueado;
	}

	public void setRasgueado(boolean rasgueado) {
		this.rasgueado = rasgueado;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public boolean isSlap() {
		return slap;
	}

	public void setSlap(boolean slap) {
		this.slap = slap;
	}

	public boolean isPop() {
		return pop;
	}

	public void setPop(boolean pop) {
		this.pop = pop;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isWhammyBar() {
		return whammyBar;
	}

	public void setWhammyBar(boolean whammyBar) {
		this.whammyBar = whammyBar;
	}

	public boolean isWhammyBarExtended() {
		return whammyBarExtended;
	}

	public void setWhammyBarExtended(boolean whammyBarExtended) {
		this.whammyBarExtended = whammyBarExtended;
	}

	public float getWhammyBarOrigin() {
		return whammyBarOrigin;
	}

	public void setWhammyBarOrigin(float whammyBarOrigin) {
		this.whammyBarOrigin = whammyBarOrigin;
	}

	public float getWhammyBarMiddle() {
		return whammyBarMiddle;
	}

	public void setWhammyBarMiddle(float whammyBarMiddle) {
		this.whammyBarMiddle = whammyBarMiddle;
	}

	public float getWhammyBarDestination() {
		return whammyBarDestination;
	}

	public void setWhammyBarDestination(float whammyBarDestination) {
		this.whammyBarDestination = whammyBarDestination;
	}

	public float getWhammyBarOriginOffset() {
		return whammyBarOriginOffset;
	}

	public void setWhammyBarOriginOffset(float whammyBarOriginOffset) {
		this.whammyBarOriginOffset = whammyBarOriginOffset;
	}

	public float getWhammyBarMiddleOffset1() {
		return whammyBarMiddleOffset1;
	}

	public void setWhammyBarMiddleOffset1(float whammyBarMiddleOffset1) {
		this.whammyBarMiddleOffset1 = whammyBarMiddleOffset1;
	}

	public float getWhammyBarMiddleOffset2() {
		return whammyBarMiddleOffset2;
	}

	public void setWhammyBarMiddleOffset2(float whammyBarMiddleOffset2) {
		this.whammyBarMiddleOffset2 = whammyBarMiddleOffset2;
	}

	public float getWhammyBarDestinationOffset() {
		return whammyBarDestinationOffset;
	}

	public void setWhammyBarDestinationOffset(float whammyBarDestinationOffset) {
		this.whammyBarDestinationOffset = whammyBarDestinationOffset;
	}
	
	public int getSoundingTime() {
		return soundingTime;
	}

	public void setSoundingTime(int soundingTime) {
		this.soundingTime = soundingTime;
	}

	public int getSoundingDuration() {
		return soundingDuration;
	}

	public void setSoundingDuration(int soundingDuration) {
		this.soundingDuration = soundingDuration;
	}

	public int getDrawingTime() {
		return drawingTime;
	}

	public void setDrawingTime(int drawingTime) {
		this.drawingTime = drawingTime;
	}

	public int getDrawingDuration() {
		return drawingDuration;
	}

	public void setDrawingDuration(int drawingDuration) {
		this.drawingDuration = drawingDuration;
	}

	public float getxPosition() {
		return xPosition;
	}

	public void setxPosition(float xPosition) {
		this.xPosition = xPosition;
	}


	/**
	 * True if any note has either slight or wide vibrato. The variants below each test a single
	 * note flag, and all of them return false for a beat with no notes.
	 */
	public boolean someNoteHasVibrato () {
		
		for (Note note : notes) {
			
			if (note.isSlightVibrato() || note.isWideVibrato())
				return true;
			
		}
		
		return false;
		
	}

	public boolean someNoteHasTrill () {
		
		for (Note note : notes) {
			
			if (note.isTrill())
				return true;
			
		}
		
		return false;
		
	}

	
	public boolean someNoteHasSlightVibrato () {
		
		for (Note note : notes) {
			
			if (note.isSlightVibrato())
				return true;
			
		}
		
		return false;
		
	}
	
	public boolean someNoteHasWideVibrato () {
		
		for (Note note : notes) {
			
			if (note.isWideVibrato())
				return true;
			
		}
		
		return false;
		
	}
	
	public boolean someNoteHasTapping () {
		
		for (Note note : notes) {
			
			if (note.isTapping())
				return true;
			
		}
		
		return false;
		
	}
	
	
	public boolean someNoteHasLetRing () {
		
		for (Note note : notes) {
			
			if (note.isLetRing())
				return true;
			
		}
		
		return false;
		
	}
	
	

	public boolean isGraceNote () {
		
		return (graceType != GraceType.NONE);
		
	}
	
	/**
	 * A beat counts as a rest whenever it holds no notes, whether the list is null or empty.
	 */
	public boolean isRest () {
		
		if (notes == null) {
			
			return true;
			
		} else if (notes.size() == 0) {
			
			return true;
			
		}
		
		return false;

	}
	
	public int theoricTickDuration () {
		
		// In voice index 0 of a score in editable mode, the last beat of the last master bar
		// reports a duration of 0 ticks instead of its rhythm value.
		if (parentVoice.getIndex() == 0) {
			
			Bar _bar = parentVoice.getParentBar();
			
			Score _score = _bar.getParentTrack().getParentScore();
			
			if (_score.isEditableMode()) {
				
				if (_bar.masterBar().isLast() && isLast()) {
					
					return 0;
					
				}
				
			}
			
		}
		
		// The integer part is computed first, then the dot factor is applied and the result
		// truncated. Examples: a triplet eighth gives 240*2/3 = 160; a dotted quarter gives
		// 480*1.5 = 720; a 256th in a triplet gives 7*2/3 = 4 after truncation. tupletNum must not
		// be 0.
		return (int) ((theoricTickDurationFactors[rhythm.value()] * tupletDen / tupletNum) 
				
				* theoricTickDurationDotFactors[dots]);

		
	}
	
	/**
	 * MF reaches the default branch and yields 1.0; the other dynamics scale relative to it, from
	 * 0.1 for PPP up to 1.6 for FFF.
	 */
	public float dynamicAmplitude () {
		
		switch (dynamic) {

		case PPP:
			return 0.1f;
		case PP:
			return 0.2f;
		case P:
			return 0.4f;
		case MP:
			return 0.7f;
		case F:
			return 1.2f;
		case FF:
			return 1.4f;
		case FFF:
			return 1.6f;
		default:
			return 1.0f;
		
		}
		
	}
	
	/**
	 * Only the id lives on the beat. The chord is looked up on the owning track on each call, so a
	 * parent voice, bar and track must be set.
	 */
	public Chord chord () {
		
		if (chordId == null) {
			
			return null;
			
		}
		
		return parentVoice.getParentBar().getParentTrack().getChordById(chordId);
		
	}
	
	/**
	 * Any non-null entry among the first MAX_LYRICS_LINES slots counts. Empty strings given to
	 * setLyricsAtLine were stored as null, so they do not count.
	 */
	public boolean hasLyrics () {
				
		for (int i = 0; i < Beat.MAX_LYRICS_LINES; i++) {
			
			if (lyrics[i] != null) {
				
				return true;
				
			}
			
		}
		
		return false;
		
	}


	public boolean isFirst () {
		
		return (prevSibiling == null);
		
	}
	
	
	public boolean isLast () {
		
		return (nextSibiling == null);
		
	}
	
	/**
	 * Unlike previousBeat, the caller chooses the voice index, and a bar is skipped when that
	 * voice is missing or has zero beats. Within the bar, the previous sibling is returned
	 * whatever voiceIndex is. The walk ends at the first bar with no previous sibling and then
	 * returns null.
	 */
	public Beat previousInterBarBeatForVoice (int voiceIndex) {
		
		if (prevSibiling != null) {
			
			return prevSibiling;
			
		}
		
		Bar bar = parentVoice.getParentBar().getPrevSibiling();
		
		/* On vérifie que le bar précédent possède cette voix et qu'il possède des beats. */
		while (bar != null) {
			
			Voice voice = bar.getVoiceAtIndex(voiceIndex);

			if (voice != null && voice.beatCount() != 0) {
			
				return voice.lastBeat();			
				
			}
			
			/* Sinon */
			bar = bar.getPrevSibiling();
			
		}
		
		return null;
		
	}
	
	/**
	 * Mirror of previousInterBarBeatForVoice: it walks forward and returns the first beat of the
	 * first later bar whose voice at voiceIndex has beats.
	 */
	public Beat nextInterBarBeatForVoice (int voiceIndex) {
		
		if (nextSibiling != null) {
			
			return nextSibiling;
			
		}
		
		Bar bar = parentVoice.getParentBar().getNextSibiling();
		
		/* On vérifie que le bar suivant possède cette voix et qu'il possède des beats. */
		while (bar != null) {
			
			Voice voice = bar.getVoiceAtIndex(voiceIndex);

			if (voice != null && voice.beatCount() != 0) {
			
				return voice.firstBeat();			
				
			}
			
			/* Sinon */
			bar = bar.getNextSibiling();
			
		}
		
		return null;
		
	}
	
	
	/**
	 * An empty string is stored as null, so hasLyrics and hasLyricsAtLine treat the line as
	 * absent. line indexes the array directly and must lie within its bounds.
	 */
	public void setLyricsAtLine (String lyric, int line) {
		
		String value = lyric;
		
		if (lyric != null && lyric.length() == 0) {
			
			value = null;
			
		}
		
		lyrics [line] = value;
		
	}
	
	
	
	/**
	 * Out-of-range indexes return null rather than throwing, which lets hasLyricsAtLine accept any
	 * integer.
	 */
	public String lyricsAtLine (int _index) {
		
		if (_index < 0 || _index >= MAX_LYRICS_LINES) {
			
			return null;
			
		}
		
		return lyrics[_index];
		
	}
	
	

	public boolean hasLyricsAtLine (int lyricsLine) {
		
		return lyricsAtLine(lyricsLine) != null;
		
	}
	
	
	/**
	 * Matches by string number, not identity, so whichever note sits on the same string is
	 * removed. Returning right after the removal ends the for-each loop before the changed list
	 * can trip its iterator.
	 */
	public void removeNote (Note _note) {
		
		if (_note == null) {
			
			return;
			
		}
		
		for (Note note : notes) {
			
			if (note.getString() == _note.getString()) {
				
				notes.remove(note);
				
				return;
				
			}
			
		}
		
	}
	
	
	public void removeAllNote () {
		
		if (notes != null)
			notes.clear();
		
	}
	
	
	/**
	 * Keeps only notes whose string lies in [0, _stringCount). i is not advanced after a removal
	 * because the next note shifts into slot i. Example: notes on strings 2, 7, -1 and 3 with a
	 * count of 6 leave 2 and 3.
	 */
	public void removeNoteOutOfBounds (int _stringCount) {
		
		int i = 0;
		
		while (i < notes.size()) {
			
			Note note = notes.get(i);
			
			if (note.getString() >= _stringCount || note.getString() < 0) {
				
				notes.remove(note);
				
				continue;
				
			}
			
			i++;
			
		}
		
		
		
	}
	
	
	/**
	 * Forward counterpart of previousBeat: later bars are searched for the first beat of the voice
	 * with the same index only when this beat ends its bar.
	 */
	public Beat nextBeat () {
		
		/* Si le beat est un noeud du même bar */
		if (nextSibiling != null) {

			return nextSibiling;
			
		} else {
			
			/* rechercher le beat suivant dans le bar suivant */
			Bar bar = parentVoice.getParentBar ();
			Bar currentBar = null;
			Voice voice = null;
			int barIndex = bar.getIndex();
			
			Beat beat = null;
			
			Score _score = bar.getParentTrack().getParentScore();
			
			int _barCount = _score.barCount();
			
			// The score's bar count bounds the walk, which also stops at the first bar without a
			// next sibling. Null is returned when no later bar supplies a beat.
			while (barIndex < _barCount + 1) {

				
				if (currentBar == null)
					currentBar = bar.getNextSibiling();
				else
					currentBar = currentBar.getNextSibiling();
				
				barIndex++;
				
				if (currentBar == null)
					break;
				
				voice = currentBar.getVoiceAtIndex(parentVoice.getIndex());
				
				if (voice == null)
					continue;

				beat = voice.firstBeat();
				
				if (beat != null)
					break;
				
			}
			
			return beat;
			
		}
	}

	
	
	/**
	 * Cuts each note's HoPo links in both directions; the two methods below each cut one direction
	 * only.
	 */
	public void breakHopoNotes () {
		
		for (Note note : notes) {
			
			note.breakHoPoFromPrevious();
			note.breakHoPoToNext();
			
		}
		
	}
	
	

	
	public void breakHopoNotesToNext () {
		
		for (Note note : notes) {

			note.breakHoPoToNext();

		}
		
	}

	
	public void breakHopoNotesFromPrevious () {
		
		for (Note note : notes) {

			note.breakHoPoFromPrevious();

		}
		
	}
	
	
	
	/**
	 * Always purges destinations in both directions; the single-direction variants leave that
	 * choice to the caller.
	 */
	public void breakTieNotes () {
		
		for (Note note : notes) {
			
			note.breakTieNoteFromPrevious(true);
			note.breakTieNoteToNext(true);
			
		}
		
	}
	
	
	public void breakTieNotesToNext (boolean _purgeDestinations) {
		
		for (Note note : notes) {

			note.breakTieNoteToNext(_purgeDestinations);

		}
		
	}
	
	
	public void breakTieNotesFromPrevious (boolean _purgeDestinations) {
		
		for (Note note : notes) {

			note.breakTieNoteFromPrevious(_purgeDestinations);

		}
		
	}
		
	/**
	 * Delegates to every note; a beat without notes is left unchanged.
	 */
	public void setNoteAsHopoDestination () {
		
		for (Note note : notes) {
			
			note.setNoteAsHopoDestination();
			
		}
		
	}
	
	
	/* A appeler après avoir purgé toutes les notes d'un beat */
	public void restoreHoPoAndTies () {
		
		// Each note rebuilds its HoPo links from its own origin and destination flags, then its
		// ties: backwards if it is a tie destination, forwards if it is a tie origin, and both
		// ways when it is both.
		for (Note note : notes) {
			
			note.restoreHoPoFromOriginAndDestination(note.isHopoOrigin(), note.isHopoDestination());
			
			if (note.isTieDestination())
				note.buildTieNotesBefore();
			if (note.isTieOrigin())
				note.buildTieNotesAfter();
			
		}
		
	}
	
	

	
	
	/**
	 * The copy shares the parent voice but has no siblings, so it is not linked into any chain
	 * until a caller links it. Notes are cloned one by one and re-parented to the copy. index,
	 * intervoiceDrawingIndex, inASelection and lyrics are not copied and keep their initial
	 * values.
	 */
	public Beat clone () 
	throws CloneNotSupportedException {
		
		Beat clone = new Beat();
		
		clone.parentVoice = parentVoice;

		clone.nextSibiling = null;
		clone.prevSibiling = null;		

		if (notes != null) {
			
			clone.notes = new ArrayList<>();
			
			for (Note note : notes) {

				Note noteCopy = note.clone();
				
				clone.notes.add(noteCopy);
				noteCopy.setParentBeat(clone);
				
			}
			
		}
		
		clone.rhythm = rhythm;
		clone.dynamic = dynamic;
		
		clone.dots = dots;
		
		clone.text = text;
		clone.tupletNum = tupletNum;
		clone.tupletDen = tupletDen;
		
		clone.graceType = graceType;

		clone.brush = brush;
		clone.arpeggio = arpeggio;
		clone.brushIsUp = brushIsUp;
		clone.brushDurationInTicks = brushDurationInTicks;
		
		clone.pickStroke = pickStroke;
		
		clone.fadeIn = fadeIn;
		
		clone.tremolo = tremolo;
		clone.tremoloSpeed = tremoloSpeed;
		
		clone.rasgueado = rasgueado;
		
		clone.mute = mute;
		clone.slap = slap;
		clone.pop = pop;
		
		clone.chordId = chordId;
		
		clone.soundingTime = soundingTime;
		clone.soundingDuration = soundingDuration;
		
		clone.drawingTime = drawingTime;
		clone.drawingDuration = drawingDuration;
		
		clone.xPosition = xPosition;
		
		clone.whammyBar = whammyBar;
		clone.whammyBarExtended = whammyBarExtended;
		clone.whammyBarOrigin = whammyBarOrigin;
		clone.whammyBarMiddle = whammyBarMiddle;
		clone.whammyBarDestination = whammyBarDestination;
		
		clone.whammyBarOriginOffset = whammyBarOriginOffset;
		clone.whammyBarMiddleOffset1 = whammyBarMiddleOffset1;
		clone.whammyBarMiddleOffset2 = whammyBarMiddleOffset2;
		clone.whammyBarDestinationOffset = whammyBarDestinationOffset;
		
		return clone;
		
	}


	public String getChordId() {
		
		return chordId;
		
	}



	public void setChordId(String chordId) {
		
		this.chordId = chordId;
		
	}


	
	/**
	 * Returns the note at the end of the list, the last one added by addNote, or null for a rest.
	 */
	public Note lastNote () {
		
		if (notes == null)
			return null;
		
		if (notes.size() == 0) {
			
			return null;
			
		} else {
			
			
			return notes.get(notes.size() - 1);
			
		}
		
	}


	public boolean isInASelection() {
		
		return inASelection;
		
	}


	public void setInASelection(boolean inASelection) {

		this.inASelection = inASelection;
		
	}
	
	
	/* Externalizable */
	
	@Override
	public void readExternal(ObjectInput input) 
	throws IOException, ClassNotFoundException {

		// Reads fields in the exact order writeExternal writes them. The rhythm is stored by
		// constant name, so renaming a RhythmValue constant makes older data fail in valueOf.
		// Fields not read here keep their initial values.
		rhythm = RhythmValue.valueOf((String) input.readObject());
		
		dots = input.readInt();
		tupletNum = input.readInt();
		tupletDen = input.readInt();
		
		index = input.readInt();
		
		brush = input.readBoolean();
		brushIsUp = input.readBoolean();
		
		mute = input.readBoolean();
		
		// The parent voice and siblings are not stored, so only the notes' back-references are
		// restored here; the beat's own links stay null until a caller sets them.
		notes = (List<Note>) input.readObject();
		
		/* Rablutage des parents */

		for (Note note : notes) {
			
			note.setParentBeat(this);
			
		}
		
	}

	@Override
	public void writeExternal(ObjectOutput output) 
	throws IOException 
	{
		
		// Any change to this sequence must be mirrored in readExternal.
		output.writeObject(rhythm.toString());
		
		output.writeInt(dots);
		output.writeInt(tupletNum);
		output.writeInt(tupletDen);	
		
		output.writeInt(index);
		
		output.writeBoolean(brush);
		output.writeBoolean(brushIsUp);
		
		output.writeBoolean(mute);
		
		output.writeObject(notes);
		
	}
	
	/**
	 * Writes a readable dump of this beat's own fields through reflection. Names starting with $,
	 * the constants, the parent voice and any name containing next or prev are skipped, which
	 * keeps the dump off the linked bars and beats. Notes describe themselves, and each lyric slot
	 * is written on its own line, with null slots printed as the text null.
	 */
	public void description (ObjectOutputStream out) 
	throws IllegalAccessException, IOException {
		
		Field [] fields = this.getClass().getDeclaredFields();
		
		for (Field field : fields) {
			
			if (field.getName().startsWith("$")
					|| field.getName().equalsIgnoreCase("serialVersionUID") 
					|| field.getName().equalsIgnoreCase("parentVoice") 
					|| field.getName().equalsIgnoreCase("theoricTickDurationFactors")
					|| field.getName().equalsIgnoreCase("theoricTickDurationDotFactors")
					|| field.getName().contains("next")
					|| field.getName().contains("prev")
					) {
				
				continue;
				
			}
			
			if (field.getName().equalsIgnoreCase("notes")) {
				
				for (Note note : notes) {
					
					note.description(out);				
					
				}
				
				continue;
			
			}	
			
			if (field.getName().equalsIgnoreCase("lyrics")) {
				
				for (String lyric : lyrics) {
				
					out.writeUTF(field.getName() + " " + lyric + "\n");
					
				}
				
				continue;
				
			}
			
			if (field.getName().equalsIgnoreCase("dynamic")) {
				
				out.writeUTF(field.getName() + ", " + dynamic.toString());
				
				continue;
				
			}
			
			out.writeUTF(field.getName() + ", " + field.get(this) + "\n");
			
		}
		
	}

}
