/*
 * Models one instrument part of a score: instrument flags, tuning and capo, mixer state (solo,
 * mute, volumes, sound bank), chords, effect chains, volume automations, and one bar list per
 * staff, up to MAX_STAFF_COUNT. The bar-editing methods change every active staff at the same
 * position, then call fixIndexesAndSiblings so each bar's index and prev/next links match its
 * place in its list. Per-bar passes and lyric placement loop over the parent score's bar count, so
 * a parent score must be set before they run. Solo and mute changes notify Observable observers,
 * and audible checks the score's other tracks. Externalization stores staff 0 bars and the sound
 * bank by name only, and reading relinks the bars afterwards.
 */
package com.prilevio.guitarpro.scorestructure;

import com.prilevio.guitarpro.rse.Conductor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class Track extends Observable implements Externalizable {

	/**
	 * Externalizable needs a public no-argument constructor; fields keep their initial values
	 * until readExternal overwrites them.
	 */
	public Track() {}
	
	
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Fields are read in exactly the order writeExternal writes them, so any change to one
		// method must be mirrored in the other.
		index = input.readInt();
		instrType = (String) input.readObject();
		instrGroup = (String) input.readObject();
		name = (String) input.readObject();
		shortName = (String) input.readObject();
		stringed = input.readBoolean();
		tuning = (List<Integer>) input.readObject();
		tuningName = (String) input.readObject();
		autoBrush = input.readBoolean();
		autoLetRing = input.readBoolean();
		
		// Soundbank
		Object obj = input.readObject();
		// The sound bank is stored by name and looked up again, so several tracks can share one
		// loaded bank; setting it retains it, as setSoundbank's later release expects.
		if (obj != null) {
			String soundbankName = (String) obj;
			setSoundbank(Conductor.soundBankByName(soundbankName));
		}
		
		// Track Bars
		bars[0] = (BarList) input.readObject();
		// Each bar read back is pointed at this track as its parent.
		for (Bar b : bars[0]) {
			b.setParentTrack(this);
		}
		
		// Only staff 0 is stored, so a track read back always has one staff. bass comes from the
		// instrument type prefix: "bass..." gives true. instrType must be non-null in the stream
		// for this call.
		staffCount = 1;
		bass = instrType.startsWith("bass");
		
		// Optionals
		if (input.available() != 0) {
			// capo is the trailing optional value: it is read only when bytes remain, so older
			// streams without it still load with capo left at 0.
			capo = input.readInt();
		}
		
		// Rebuilds indexes and prev/next links for the bars just read.
		fixIndexesAndSiblings();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(index);
		output.writeObject(instrType);
		output.writeObject(instrGroup);
		output.writeObject(name);
		output.writeObject(shortName);
		output.writeBoolean(stringed);
		output.writeObject(tuning);
		output.writeObject(tuningName);
		output.writeBoolean(autoBrush);
		output.writeBoolean(autoLetRing);
		// A null name is written when there is no bank; readExternal then skips the lookup and
		// leaves the bank unset.
		output.writeObject((soundbank != null) ? soundbank.getName() : null);	// Serialize just a reference
		// Only staff 0 is written; a second staff's bars are not persisted.
		output.writeObject(bars[0]);
		// Written last so readExternal can treat it as optional using available().
		output.writeInt(capo);
	}
	
	/**
	 * Builds a text dump by walking the declared fields reflectively. Most fields become a "name,
	 * value" line in a StringBuilder; serialVersionUID and parentScore are skipped, and the sound
	 * bank, automations, effect chains and chords append their own descriptions. Bars write
	 * straight to the stream as they are reached, so their output comes before the single string
	 * written at the end.
	 */
	public void description(ObjectOutputStream output) throws IllegalAccessException, IOException {
		StringBuilder sb = new StringBuilder();
		for (Field f : getClass().getDeclaredFields()) {
			if (f.getName().equalsIgnoreCase("serialVersionUID")) continue;
			else if (f.getName().equalsIgnoreCase("parentScore")) continue;
			else if (f.getName().equalsIgnoreCase("soundbank")) {
				if (soundbank != null) soundbank.description(sb);
			} else if (f.getName().equalsIgnoreCase("volumeAutomations")) {
				for (Automation auto : volumeAutomations) {
					auto.description(sb);
				}
			} else if (f.getName().equalsIgnoreCase("effectChains")) {
				for (EffectChain e : effectChains) {
					e.description(sb);
				}
			} else if (f.getName().equalsIgnoreCase("chordCollection")) {
				for (Chord c : chordCollection) {
					c.description(sb);
				}
			} else if (f.getName().equalsIgnoreCase("bars")) {
				// Visits both staff slots, skipping a slot with no list and any null bar.
				for (int i = 0; i < Track.MAX_STAFF_COUNT; i++) {
					if (bars[i] == null)
						continue;
					
					for (Bar b : bars[i]) {
						if (b == null)
							continue;
						
						b.description(output);
					}
				}
			} else {
				sb.append(f.getName()).append(", ").append(f.get(this)).append("\n");
			}
		}
		
		output.writeObject(sb.toString());
	}

	
	/**
	 * Named list type for one staff's bars, with its own serialVersionUID so its serialized form
	 * stays fixed.
	 */
	private class BarList extends ArrayList<Bar> {
		private static final long serialVersionUID = 1L;
	}
	
	
	//
	// --- Private attributes ---
	//
	private String name = null;
	private String shortName = null;
	private String instrType = null;
	private boolean stringed = false;
	private boolean drumkit = false;
	private boolean pitched = false;
	private boolean bass = false;
	private boolean ukulele = false;
	private boolean banjo5d = false;
	private List<Integer> tuning = new ArrayList<Integer>();
	private int capo = 0;
	private int partialCapo = 0;
	private int partialCapoMask = 0;
	private int staffCount = 0;
	private boolean showTab = true;
	private boolean showNS = true;
	private boolean autoBrush = false;
	private boolean autoLetRing = false;
	private boolean solo = false;
	private boolean mute = false;
	/**
	 * Both volumes start at 0.76; adjustReferenceVolume later sets both to the clamped average of
	 * the volume automations.
	 */
	private float referenceVolume = 0.76f;	// computed
	private float currentVolume = 0.76f; // loaded
	private Soundbank soundbank = null;
	private List<Chord> chordCollection = new ArrayList<Chord>();
	private List<EffectChain> effectChains = new ArrayList<EffectChain>();
	private List<Automation> volumeAutomations = new ArrayList<Automation>();
	/**
	 * One list per staff slot. Slots at or past staffCount are null after setStaffCount, and all
	 * slots stay null until setStaffCount or readExternal fills them.
	 */
	private BarList bars[] = new BarList[MAX_STAFF_COUNT];
	private String tuningName = null;
	private String instrGroup = null;
	private int transpositionPitch = 0;
	
	// Pointers
	private Score parentScore = null;
	private int index = 0;	// Index in score

	
	//
	// --- Constants ---
	//
	public static final int MAX_STAFF_COUNT = 2;
	private static final long serialVersionUID = 2727092357677868038L;

	
	//
	// --- Getters & Setters ---
	//
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Score getParentScore() {
		return parentScore;
	}

	public void setParentScore(Score parentScore) {
		this.parentScore = parentScore;
	}

	public boolean isStringed() {
		return stringed;
	}

	public void setStringed(boolean stringed) {
		this.stringed = stringed;
	}

	public int getTranspositionPitch() {
		return transpositionPitch;
	}

	public void setTranspositionPitch(int transpositionPitch) {
		this.transpositionPitch = transpositionPitch;
	}

	/**
	 * Removes from every active staff so the staves stay the same length; the index must be valid
	 * in each staff or ArrayList throws IndexOutOfBoundsException.
	 */
	public void removeBarAtIndex(int index)
	{
		for (int i = 0; i < staffCount; ++i) {
			bars[i].remove(index);
		}
		fixIndexesAndSiblings();
	}
	
	/**
	 * Adds a fresh empty bar to each active staff; index may equal the list size to append at the
	 * end.
	 */
	public void insertEmptyBarAtIndex(int index)
	{
		for (int i = 0; i < staffCount; ++i) {
			Bar b = new Bar();
			b.setParentTrack(this);
			bars[i].add(index, b);
		}
		fixIndexesAndSiblings();
	}
	
	/**
	 * Returns null instead of throwing when either index is out of range, e.g. staffIndex 1 with
	 * staffCount 1, or index 5 on a staff of 5 bars.
	 */
	public Bar getBarAtIndexAndStaffIndex(int index, int staffIndex)
	{
		Bar foundBar = null;
		
		if (staffIndex >= 0 && staffIndex < staffCount)
		{
			if (index >= 0 && index < bars[staffIndex].size())
			{
				foundBar = bars[staffIndex].get(index);
			}
		}
		
		return foundBar;
}
	
	/**
	 * parentScore must be set. The loop runs to the score's bar count, and indexes this track has
	 * no bar for are skipped through the null check.
	 */
	public void computeBeatsTime()
	{
		final int barCount = parentScore.barCount();
		for (int i = 0; i < barCount; ++i) {
			for (int j = 0; j < staffCount; ++j) {
				Bar b = getBarAtIndexAndStaffIndex(i, j);
				if (b != null)
					b.computeBeatsTime();
			}
		}
	}
	
	/**
	 * Same walk as computeBeatsTime, with the same need for a parent score.
	 */
	public void computeBrushDurationForBeats()
	{
		final int barCount = parentScore.barCount();
		for (int i = 0; i < barCount; ++i)
		{
			for (int j = 0; j < staffCount; ++j)
			{
				Bar b = getBarAtIndexAndStaffIndex(i, j);
				if (b != null)
					b.computeBrushDurationForBeats();
			}
		}
	}
	
	public List<Integer> getTuning() {
		return tuning;
	}

	public void setTuning(List<Integer> tuning) {
		this.tuning = tuning;
	}

	public int getCapo() {
		return capo;
	}

	public void setCapo(int capo) {
		this.capo = capo;
	}

	public int getPartialCapo() {
		return partialCapo;
	}

	public void setPartialCapo(int partialCapo) {
		this.partialCapo = partialCapo;
	}

	public int getPartialCapoMask() {
		return partialCapoMask;
	}

	public void setPartialCapoMask(int partialCapoMask) {
		this.partialCapoMask = partialCapoMask;
	}

	public int getStaffCount() {
		return staffCount;
	}

	/**
	 * Keeps the existing lists for staves that remain, gives newly added staves an empty list and
	 * nulls every slot past the new count. Going from 1 to 2 keeps bars[0] and creates an empty
	 * bars[1]; going from 2 to 1 drops bars[1] and its bars.
	 */
	public void setStaffCount(int staffCount) {
		for (int i = 0; i < MAX_STAFF_COUNT; ++i) {
			BarList newList = null;
			if (i < staffCount) {
				if (i < this.staffCount) {
					newList = bars[i];
				} else {
					newList = new BarList();
				}
			}
			bars[i] = newList;
		}
		this.staffCount = staffCount;
	}

	/**
	 * Matches the identifier case-insensitively and returns the first match, or null when nothing
	 * matches.
	 */
	public Chord getChordById(String name) {
		for (Chord c : chordCollection) {
			if (c.getIdentifier().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Splits lyric text into one entry per syllable; bracketed tags are dropped together with
	 * their brackets, and '+' becomes a space inside a syllable, so "a+b" gives "a b". Without
	 * gp6Mode, "Hel- lo" gives "Hel-", " ", "lo": a space with nothing pending yields a " " entry.
	 * With gp6Mode the space after '-' is swallowed, giving "Hel-", "lo", and a lone '-' is
	 * appended to the previous entry: "a -b" gives "a-", "b".
	 */
	List<String> dispatchLyricsGP6Mode(String lyricsString, boolean gp6Mode)
	{
		List<String> newLyrics = new ArrayList<String>();
		String currentLyrics = "";
		// Starts as an ordinary letter so the first character is never treated as following a '-'
		// or a ']'.
		Character previousCharacter = 'a';
		boolean insideTag = false;
		boolean previousIsValidCharForLyricsNewLine = false;
		
		// Walks the string one character at a time; closing text that is still pending is flushed
		// after the loop.
		for (int i = 0; i < lyricsString.length();)
		{
			Character character = lyricsString.charAt(i++);
			
			if (character == '[')
				insideTag = true;
			if (character == ']')
				insideTag = false;
			
			if (!insideTag &&
					character != '[' &&
					character != ']')
			{
				if (character != '\n' && character != '\r')
				{
					previousIsValidCharForLyricsNewLine = false;
					
					if (character == ' ' || character == '\t')
					{
						if (gp6Mode)
						{
							// In GP6 mode a space directly after '-' closes nothing, because the
							// dash already closed the syllable; two spaces in a row still add an
							// empty entry.
							if (previousCharacter != '-')
							{
								newLyrics.add(currentLyrics);
								currentLyrics = "";
							}
						}
						else
						{
							if (currentLyrics.length() == 0)
								currentLyrics += character;
							newLyrics.add(currentLyrics);
							currentLyrics = "";
						}
					}
					else if (character == '-')
					{
						if (!gp6Mode)
						{
							if (currentLyrics.length() != 0)
								currentLyrics += character;
							newLyrics.add(currentLyrics);
							currentLyrics = "";
						}
						else
						{
							if (currentLyrics.length() != 0)
							{
								currentLyrics += character;
								newLyrics.add(currentLyrics);
								currentLyrics = "";
							}
							else
							{
								if (newLyrics.size() != 0)
								{
									String lastLyrics = newLyrics.get(newLyrics.size()-1);
									lastLyrics += character;
									newLyrics.remove(newLyrics.size()-1);
									newLyrics.add(lastLyrics);
								}
								else
								{
									currentLyrics += character;
									newLyrics.add(currentLyrics);
									currentLyrics = "";
								}
							}
						}
					}
					else
					{
						if (character == '+')
							character = ' ';
						
						currentLyrics += character;
					}
				}
				else // \n \r
				{
					// A line break straight after a closing tag adds nothing, and a run such as
					// "\r\n" closes only one entry, because the flag stays set until a character
					// other than a line break arrives.
					if (previousCharacter != ']')
					{
						if (!previousIsValidCharForLyricsNewLine)
						{
							newLyrics.add(currentLyrics);
							currentLyrics = "";
							previousIsValidCharForLyricsNewLine = true;
						}
					}
				}
			}
			
			// Every character is recorded here, including tag contents and brackets, and a '+' is
			// recorded as the space it became.
			previousCharacter = character;
		}
		// Text still pending at the end becomes the last entry; an empty remainder adds nothing.
		if (currentLyrics.length() != 0)
			newLyrics.add(currentLyrics);
		
		return newLyrics;
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getInstrType() {
		return instrType;
	}

	public void setInstrType(String instrType) {
		this.instrType = instrType;
	}

	public boolean isDrumkit() {
		return drumkit;
	}

	public void setDrumkit(boolean drumkit) {
		this.drumkit = drumkit;
	}

	public boolean isPitched() {
		return pitched;
	}

	public void setPitched(boolean pitched) {
		this.pitched = pitched;
	}

	public boolean isBass() {
		return bass;
	}

	public void setBass(boolean bass) {
		this.bass = bass;
	}

	public boolean isShowTab() {
		return showTab;
	}
	
	public boolean isUkulele() {
		return ukulele;
	}
	public void setUkulele(boolean uke) {
		this.ukulele = uke;
	}
	
	public boolean isBanjo5d() {
		return banjo5d;
	}
	
	public void setBanjo5d(boolean banjo) {
		this.banjo5d = banjo;
	}

	public void setShowTab(boolean showTab) {
		this.showTab = showTab;
	}

	public boolean isShowNS() {
		return showNS;
	}

	public void setShowNS(boolean showNS) {
		this.showNS = showNS;
	}

	public boolean isAutoBrush() {
		return autoBrush;
	}

	public void setAutoBrush(boolean autoBrush) {
		this.autoBrush = autoBrush;
	}

	public boolean isAutoLetRing() {
		return autoLetRing;
	}

	public void setAutoLetRing(boolean autoLetRing) {
		this.autoLetRing = autoLetRing;
	}

	public boolean isSolo() {
		return solo;
	}

	/**
	 * Solo and mute exclude each other: setting solo clears mute, while clearing solo leaves mute
	 * as it is. setChanged is needed because Observable.notifyObservers does nothing unless the
	 * changed flag is set, so observers hear every call, even one that changes nothing.
	 */
	public void setSolo(boolean solo) {
		if (solo) {
			if (mute)
				mute = false;
			this.solo = true;
		} else {
			this.solo = false;
		}
		setChanged();
		super.notifyObservers();
	}

	public boolean isMute() {
		return mute;
	}

	/**
	 * Mirror of setSolo: setting mute clears solo, then observers are always notified.
	 */
	public void setMute(boolean mute) {
		if (mute) {
			if (solo)
				solo = false;
			this.mute = true;
		} else {
			this.mute = false;
		}
		setChanged();
		super.notifyObservers();
	}

	public float getReferenceVolume() {
		return referenceVolume;
	}

	public void setReferenceVolume(float referenceVolume) {
		this.referenceVolume = referenceVolume;
	}

	public float getCurrentVolume() {
		return currentVolume;
	}

	public void setCurrentVolume(float currentVolume) {
		this.currentVolume = currentVolume;
	}

	public Soundbank getSoundbank() {
		return soundbank;
	}

	/**
	 * Retaining the new bank before releasing the old one means passing in the current bank again
	 * never releases it first. Passing null only releases the current bank.
	 */
	public void setSoundbank(Soundbank soundbank) {
		if (soundbank != null)
			soundbank.retainSoundbank();
		if (this.soundbank != null)
			this.soundbank.releaseSoundbank();
		this.soundbank = soundbank;
	}

	public List<Chord> getChordCollection() {
		return chordCollection;
	}

	public void setChordCollection(List<Chord> chordCollection) {
		this.chordCollection = chordCollection;
	}

	public List<EffectChain> getEffectChains() {
		return effectChains;
	}

	public void setEffectChains(List<EffectChain> effectChains) {
		this.effectChains = effectChains;
	}

	public List<Automation> getVolumeAutomations() {
		return volumeAutomations;
	}

	public void setVolumeAutomations(List<Automation> volumeAutomations) {
		this.volumeAutomations = volumeAutomations;
	}

	/**
	 * Returns the live array, so changes made through it bypass the index and sibling upkeep.
	 */
	public BarList[] getBars() {
		return bars;
	}

	public void setBars(BarList[] bars) {
		this.bars = bars;
	}

	public String getTuningName() {
		return tuningName;
	}

	public void setTuningName(String tuningName) {
		this.tuningName = tuningName;
	}

	public String getInstrGroup() {
		return instrGroup;
	}

	public void setInstrGroup(String instrGroup) {
		this.instrGroup = instrGroup;
	}

	public void addChord(Chord c) {
		chordCollection.add(c);
	}

	/**
	 * Appends and links only the new bar to the current last bar, with no full relinking; its
	 * index is the old size, so a staff with 3 bars gives the new bar index 3. The staff's list
	 * must already exist, and other staves are left untouched.
	 */
	public void addBarAtStaffIndex(Bar b, int staffIndex) {
		BarList staffBars = bars[staffIndex];
		if (staffBars.size() != 0) {
			Bar lastBar = staffBars.get(staffBars.size() - 1);
			lastBar.setNextSibiling(b);
			b.setPrevSibiling(lastBar);
		}
		b.setParentTrack(this);
		b.setIndex(staffBars.size());
		staffBars.add(b);
	}

	public void addVolumeAutomationOnBarPositionWithValueLinear(int barIndex, float ratioPosition, float value, boolean linear) {
		Automation volumeAutomation = new Automation();
		volumeAutomation.setType(Automation.Type.Volume);
		volumeAutomation.setBarIndex(barIndex);
		volumeAutomation.setRatioPosition(ratioPosition);
		volumeAutomation.setValue(value);
		volumeAutomation.setLinear(linear);
		Score.addAutomationInArray(volumeAutomation, volumeAutomations);
	}

	public void addVolumeAutomation(Automation a) {
		Score.addAutomationInArray(a, volumeAutomations);
	}

	/**
	 * Falls back to referenceVolume when there are no automations or staff 0 has no bars;
	 * otherwise the staff 0 bar at barIndex, null if out of range, is handed to Score for
	 * evaluation.
	 */
	public float evaluateVolumeInBarTickPosition(int barIndex, int tick) {
		float volume = referenceVolume;

		if (volumeAutomations.size() != 0 && bars[0].size() != 0) {
			Bar currentBar = getBarAtIndexAndStaffIndex(barIndex, 0);
			volume = Score.evaluateAutomationValueInBarTickPositionForAutomation(currentBar, tick, volumeAutomations);
		}

		return volume;
	}

	public void toggleSolo() {
		setSolo(!solo);
	}

	public void toggleMute() {
		setMute(!mute);
	}

	public void soundbankChanged(String name) {
		setSoundbank(Conductor.soundBankByName(name));
	}

	public void volumeChanged(float volume) {
		setCurrentVolume(volume);
	}

	/**
	 * Values are clamped to the range 0 to 1, so an average of 1.2 is stored as 1.
	 */
	public void adjustReferenceVolume() {
		float ret = 0;

		// With no bars or no automations the volumes are left as they are. Averaging values 0.5
		// and 0.9 gives 0.7.
		if (bars[0].size() == 0 || volumeAutomations.size() == 0)
			return;

		int autCount = volumeAutomations.size();
		float sum = 0;
		for (Automation a : volumeAutomations)
			sum += a.getValue();
		ret = sum / autCount;

		if (ret < 0)
			ret = 0;
		if (ret > 1)
			ret = 1;

		currentVolume = ret;
		referenceVolume = ret;
	}

	public void addEffectChain(EffectChain ec) {
		effectChains.add(ec);
	}

	/**
	 * Returns null for an index at or past the end; a negative index still reaches List.get and
	 * throws.
	 */
	public EffectChain effectChainAtIndex(int index) {
		if (index >= effectChains.size())
			return null;
		return effectChains.get(index);
	}

	/**
	 * GP5 mode splits syllables without the GP6 dash rules and skips grace and tied-only beats
	 * when placing them.
	 */
	public void setLyricsGP5ModeAtLineBeginingAtBarIndexAndBeatIndex(String lyricsString, int linesBeginAtIndex, int startBarIndex, int startBeatIndex) {
		setLyricsOnLineBeginingAtBarIndexAndBeatIndex(lyricsString, false, linesBeginAtIndex, startBarIndex, startBeatIndex);
	}

	public void setLyricsGP6ModeAtLineBeginingAtBarIndexAndBeatIndex(String lyricsString, int linesBeginAtIndex, int startBarIndex, int startBeatIndex) {
		setLyricsOnLineBeginingAtBarIndexAndBeatIndex(lyricsString, true, linesBeginAtIndex, startBarIndex, startBeatIndex);
	}

	public void insertBarAtIndex(Bar b, int index) {
		for (int i = 0; i < staffCount; ++i) {
			// The first staff takes the given bar; each other staff gets its own empty bar, as in
			// insertEmptyBarAtIndex, so no Bar instance sits in two staves.
			Bar staffBar = (i == 0) ? b : new Bar();
			staffBar.setParentTrack(this);
			bars[i].add(index, staffBar);
		}
		fixIndexesAndSiblings();
	}

	/**
	 * Null when the staff index is outside 0 to staffCount - 1.
	 */
	public List<Bar> barsAtStaffIndex(int staffIndex) {
		if (staffIndex >= staffCount || staffIndex < 0)
			return null;
		return bars[staffIndex];
	}

	/**
	 * Returns the whole staff 0 bar list, not a single bar.
	 */
	public List<Bar> firstBarOfFirstStaff() {
		return bars[0];
	}

	/**
	 * The number of strings is the number of tuning entries.
	 */
	public int stringCount() {
		return tuning.size();
	}

	/**
	 * The default clef is F4 for bass and G2 otherwise. An instrument type containing "ctbass" or
	 * "cello" forces F4, and "vla" gives C3 only when neither of those matched. The clef is set on
	 * every bar of the staff.
	 */
	public void adjustBarsClefAtStaffIndex(int staffIndex) {
		if (bars == null)
			return;

		if (bars[staffIndex] == null)
			return;

		Bar.BarClef track_clef = bass ? Bar.BarClef.F4 : Bar.BarClef.G2;
		if (instrType.contains("ctbass") || instrType.contains("cello")) {
			track_clef = Bar.BarClef.F4;
		} else if (instrType.contains("vla")) {
			track_clef = Bar.BarClef.C3;
		}

		for (Bar b : bars[staffIndex]) {
			b.setClef(track_clef);
		}
	}

	/**
	 * Must run after any structural change. With 3 bars, bar 0 gets no previous bar and bar 1 as
	 * next, bar 1 links to both neighbours, and bar 2 gets no next bar; each index equals the list
	 * position.
	 */
	public void fixIndexesAndSiblings() {
		for (int i = 0; i < staffCount; ++i) {
			BarList staffBars = bars[i];
			for (int j = 0; j < staffBars.size(); ++j) {
				Bar barToFix = staffBars.get(j);
				Bar prevBar = null;
				Bar nextBar = null;
				if (j > 0) {
					prevBar = staffBars.get(j - 1);
				}
				if (j < (staffBars.size() -1)) {
					nextBar = staffBars.get(j + 1);
				}
				barToFix.setNextSibiling(nextBar);
				barToFix.setPrevSibiling(prevBar);
				barToFix.setIndex(j);
			}
		}
	}

	/**
	 * Solo always wins, then mute silences, and otherwise the track plays unless another track in
	 * the score is soloed. With A soloed and B neither soloed nor muted, B is not audible.
	 */
	public boolean audible() {
		if (solo)
			return true;
		if (mute)
			return false;

		// Audible if no other soloers playing
		for (Track t : parentScore.getTracks()) {
			if (!(t == this)) {
				if (t.solo)
					return false;
			}
		}
		return true;
	}

	/**
	 * Gathers a voice's beats bar by bar over the score's bar count; with no parent score it
	 * returns an empty list. It expects a bar at every score index on that staff.
	 */
	private List<Beat> allBeatsOfVoiceAndStaffIndex(int voiceIndex, int staffIndex) {
		List<Beat> allBeatsList = new ArrayList<Beat>();
		if (parentScore == null)
			return allBeatsList;
		for (int i = 0; i < parentScore.barCount(); ++i) {
			Bar b = getBarAtIndexAndStaffIndex(i, staffIndex);
			Voice v = b.getVoiceAtIndex(voiceIndex);
			if (v != null)
				allBeatsList.addAll(v.getBeats());
		}
		return allBeatsList;
	}

	/**
	 * Gives syllables in order to the voice 0 beats of staff 0, starting from the start position.
	 * Beats before it, rests, and beats left over once syllables run out all have that lyric line
	 * cleared. In GP5 mode grace beats and beats whose notes are all tie destinations are also
	 * cleared and use up no syllable.
	 */
	private void setLyricsOnLineBeginingAtBarIndexAndBeatIndex(String lyricsString, boolean gp6Mode, int linesBeginAtIndex, int startBarIndex, int startBeatIndex) {
		List<String> splittedLyrics = dispatchLyricsGP6Mode(lyricsString, gp6Mode);
		boolean isRest;
		int lyricsSplitIndex = 0;

		List<Beat> beatList;
		beatList = allBeatsOfVoiceAndStaffIndex(0, 0);
		for (Beat beat : beatList) {
			// A beat counts as a rest here when it has no notes or every note only continues a
			// tie.
			isRest = true;
			for (Note n : beat.getNotes()) {
				if (!n.isTieDestination()) {
					isRest = false;
					break;
				}
			}

			// True when the bar comes after the start bar, or is the start bar with a beat index
			// at or past startBeatIndex. With start bar 2 and start beat 1, beat 0 of bar 2 is
			// cleared and beat 1 takes the first syllable.
			if ((beat.getParentVoice().getParentBar().getIndex() >= startBarIndex) &&
				!((beat.getParentVoice().getParentBar().getIndex() == startBarIndex) &&
						(beat.getIndex() < startBeatIndex)))
			{
				if (beat.isRest()) {
					if (beat.hasLyrics())
						beat.setLyricsAtLine(null, linesBeginAtIndex);
				}
				else if (!gp6Mode &&
					(beat.isGraceNote() || isRest))
				{
					if (beat.hasLyrics())
						beat.setLyricsAtLine(null, linesBeginAtIndex);
				}
				else {
					if (lyricsSplitIndex < splittedLyrics.size()) {
						beat.setLyricsAtLine(
							splittedLyrics.get(lyricsSplitIndex++), linesBeginAtIndex);
					} else {
						if (beat.hasLyrics())
							beat.setLyricsAtLine(null, linesBeginAtIndex);
					}
				}
			} else {
				if (beat.hasLyrics())
					beat.setLyricsAtLine(null, linesBeginAtIndex);
			}
		}
	}

}
