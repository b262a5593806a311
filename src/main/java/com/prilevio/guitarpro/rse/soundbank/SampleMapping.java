/*
 * Describes one sample of a sound bank and decides whether it applies to a note. Constructors
 * taking an element and a variation make a drumkit mapping, matched by mappingDidMatchNote.
 * Constructors taking a natural pitch and a MIDI range make a pitched mapping, matched by
 * mappingDidMatchNoteForMidiPitch. Each matcher rejects the other kind, and an optional
 * MappingExpr adds further conditions. The SamplePlayer loads lazily with the loop points set so
 * far and can be released and reloaded.
 */
package com.prilevio.guitarpro.rse.soundbank;

import com.prilevio.guitarpro.rse.SamplePlayer;
import com.prilevio.guitarpro.scorestructure.Note;

public class SampleMapping {

	private String sampleName = null;
	/**
	 * -1 means no loop point has been set, so cacheSample leaves the player's own loop point
	 * alone.
	 */
	private int loopBegin = -1;
	private int loopEnd = -1;
	private int naturalPitch = 0;
	
	private int element = 0;
	private int variation = 0;
	
	private int minMidi = 0;
	private int maxMidi = 0;
	
	
	private float finetune = 0.0f;
	private float amplitude = 1.0f;
	private boolean mute = false;
	
	private int hopoPosition = 0;
	
	private boolean drumkit = false;
	
	private SamplePlayer samplePlayer = null;
	
	private MappingExpr constraints = null;
	
	public SampleMapping(String pSampleName, int pElement, int pVariation) {
		this(pSampleName, pElement, pVariation, (MappingExpr) null);
	}
	
	
	
	public SampleMapping(String pSampleName, int pElement, int pVariation, MappingExpr pConstraints) {
		this.sampleName = pSampleName;
		this.element = pElement;
		this.variation = pVariation;
		this.constraints =  pConstraints;
		this.drumkit = true;
	}
	
	public SampleMapping(String pSampleName, int pNaturalPitch, int pMinMidi, int pMaxMidi) {
		this(pSampleName, pNaturalPitch, pMinMidi, pMaxMidi, (MappingExpr) null);
	}
	
	public SampleMapping(String pSampleName, int pNaturalPitch, int pMinMidi, int pMaxMidi, MappingExpr pConstraints) {
		this.sampleName = pSampleName;
		this.naturalPitch = pNaturalPitch;
		this.minMidi = pMinMidi;
		this.maxMidi = pMaxMidi;
		this.constraints =  pConstraints;
		this.drumkit = false;
	}
	
	public boolean mappingDidMatchNoteForMidiPitch(Note note, int midiPitch) {
		if (this.drumkit)
			return false;
		
		// A note counts as muted when it or its parent beat is muted; both getters are called
		// because | does not short-circuit.
		boolean muted = note.isMute() | note.getParentBeat().isMute();
		
		// The XOR passes only when the note's muted state equals the mapping's mute flag, so a
		// muted note never uses a non-mute sample and the reverse also holds.
		if (muted ^ this.mute) 
			return false;

		// Both range ends are inclusive: with minMidi 40 and maxMidi 52, pitch 52 matches and 53
		// does not.
		if (midiPitch < this.minMidi || midiPitch > this.maxMidi) {
			return false;
		}
		
		// A null constraints expression adds no extra conditions.
		if (this.constraints == null || this.constraints.conditionMatchForNote(note)) {
			return true;
		}
		
		return false;
	}
	
	public boolean mappingDidMatchNote(Note note) {
		if (!this.drumkit)
			return false;

		if (note.getElement() != this.element)
			return false;
		
		if (note.getVariation() != this.variation)
			return false;
		
		if (this.constraints == null || this.constraints.conditionMatchForNote(note)) {
			return true;
		}
		
		return false;
	}

	public float getFinetune() {
		return finetune;
	}

	public void setFinetune(float val) {
		this.finetune = val;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean val) {
		this.mute = val;
	}

	public int getLoopBegin() {
		return loopBegin;
	}

	public void setLoopBegin(int val) {
		this.loopBegin = val;
		// Keeps an already loaded player in step; before loading, cacheSample applies the stored
		// value.
		if (this.samplePlayer != null) {
			this.samplePlayer.setLoopBegin(loopBegin);
		}
	}

	public int getLoopEnd() {
		return loopEnd;
	}

	public void setLoopEnd(int val) {
		this.loopEnd = val;
		if (this.samplePlayer != null) {
			this.samplePlayer.setLoopEnd(loopEnd);
		}
	}

	public int getHopoPosition() {
		return hopoPosition;
	}

	public void setHopoPosition(int val) {
		this.hopoPosition = val;
	}

	public SamplePlayer getSamplePlayer() {
		if (this.samplePlayer == null)
			cacheSample();
		return samplePlayer;
	}

	public int getNaturalPitch() {
		return naturalPitch;
	}
	
	public int getElement() {
		return element;
	}
	
	public int getVariation() {
		return variation;
	}

	public float getAmplitude() {
		return amplitude;
	}

	public void setAmplitude(float val) {
		this.amplitude = val;
	}

	public void cacheSample() {
		if (this.samplePlayer == null) {
			this.samplePlayer = new SamplePlayer();
			this.samplePlayer.loadSample(this.sampleName, null);
			if (this.loopBegin != -1) {
				this.samplePlayer.setLoopBegin(loopBegin);
			}
			if (this.loopEnd != -1) {
				this.samplePlayer.setLoopEnd(loopEnd);
			}
		}
	}
	
	public void purgeCachedSample() {
		if (this.samplePlayer != null) {
			// After this, the next getSamplePlayer call loads the sample again.
			SamplePlayer.purgeSample(this.samplePlayer);
			this.samplePlayer = null;
		}
	}

}
