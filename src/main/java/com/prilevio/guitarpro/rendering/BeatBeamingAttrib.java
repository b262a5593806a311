/*
 * Stores per-beat beaming and tuplet data: the beat, its rhythm value, its tick offset and length,
 * grouping flags for two beam levels, and a primary tuplet ratio with begin and end flags. Every
 * member is a plain field with a getter and setter, and nothing is validated or kept consistent,
 * so callers must set each related flag themselves.
 */
package com.prilevio.guitarpro.rendering;

import com.prilevio.guitarpro.scorestructure.Beat;

/**
 * Represents the visual attributes of a beat used for beaming
 */
public class BeatBeamingAttrib 
{
	/**
	 * Holds the reference passed to setBeat; null until then.
	 */
	private Beat beat;
	private Beat.RhythmValue value;
	/**
	 * Offset and length are in ticks, default 0, and any int value, including a negative one, is
	 * accepted.
	 */
	private int tickOffset;
	private int tickLength;
	/**
	 * Grouped, begin and end flags are independent booleans, all false by default; a begin or end
	 * flag can be true while the matching grouped flag is false, since no setter checks the
	 * others.
	 */
	private boolean firstLevelGrouped;
	private boolean beginOfFirstLevelBeamingGroup;
	private boolean endOfFirstLevelBeamingGroup;
	private boolean secondLevelGrouped;
	private boolean beginOfSecondLevelBeamingGroup;
	private boolean endOfSecondLevelBeamingGroup;
	/**
	 * hasPrimaryTuplet is not derived from the numerator and denominator, which both stay 0 until
	 * set, so an unset tuplet reads as a 0/0 ratio.
	 */
	private boolean hasPrimaryTuplet;
	private int primaryTupletNumerator;
	private int primaryTupletDenominator;
	private boolean beginOfPrimaryTuplet;
	private boolean endOfPrimaryTuplet;
	
	public Beat getBeat() {
		return beat;
	}
	
	public void setBeat(Beat beat) {
		this.beat = beat;
	}
	
	public Beat.RhythmValue getValue() {
		return value;
	}
	
	public void setValue(Beat.RhythmValue value) {
		this.value = value;
	}
	
	public int getTickOffset() {
		return tickOffset;
	}
	
	public void setTickOffset(int tickOffset) {
		this.tickOffset = tickOffset;
	}
	
	public int getTickLength() {
		return tickLength;
	}
	
	public void setTickLength(int tickLength) {
		this.tickLength = tickLength;
	}
	
	public boolean isFirstLevelGrouped() {
		return firstLevelGrouped;
	}
	
	public void setFirstLevelGrouped(boolean firstLevelGrouped) {
		this.firstLevelGrouped = firstLevelGrouped;
	}
	
	public boolean isBeginOfFirstLevelBeamingGroup() {
		return beginOfFirstLevelBeamingGroup;
	}
	
	public void setBeginOfFirstLevelBeamingGroup(
			boolean beginOfFirstLevelBeamingGroup) {
		this.beginOfFirstLevelBeamingGroup = beginOfFirstLevelBeamingGroup;
	}
	
	public boolean isEndOfFirstLevelBeamingGroup() {
		return endOfFirstLevelBeamingGroup;
	}
	
	public void setEndOfFirstLevelBeamingGroup(boolean endOfFirstLevelBeamingGroup) {
		this.endOfFirstLevelBeamingGroup = endOfFirstLevelBeamingGroup;
	}
	
	public boolean isSecondLevelGrouped() {
		return secondLevelGrouped;
	}
	
	public void setSecondLevelGrouped(boolean secondLevelGrouped) {
		this.secondLevelGrouped = secondLevelGrouped;
	}
	
	public boolean isBeginOfSecondLevelBeamingGroup() {
		return beginOfSecondLevelBeamingGroup;
	}
	
	public void setBeginOfSecondLevelBeamingGroup(
			boolean beginOfSecondLevelBeamingGroup) {
		this.beginOfSecondLevelBeamingGroup = beginOfSecondLevelBeamingGroup;
	}
	
	public boolean isEndOfSecondLevelBeamingGroup() {
		return endOfSecondLevelBeamingGroup;
	}
	
	public void setEndOfSecondLevelBeamingGroup(boolean endOfSecondLevelBeamingGroup) {
		this.endOfSecondLevelBeamingGroup = endOfSecondLevelBeamingGroup;
	}
	
	public boolean isHasPrimaryTuplet() {
		return hasPrimaryTuplet;
	}
	
	public void setHasPrimaryTuplet(boolean hasPrimaryTuplet) {
		this.hasPrimaryTuplet = hasPrimaryTuplet;
	}
	
	public int getPrimaryTupletNumerator() {
		return primaryTupletNumerator;
	}
	
	public void setPrimaryTupletNumerator(int primaryTupletNumerator) {
		this.primaryTupletNumerator = primaryTupletNumerator;
	}
	
	public int getPrimaryTupletDenominator() {
		return primaryTupletDenominator;
	}
	
	public void setPrimaryTupletDenominator(int primaryTupletDenominator) {
		this.primaryTupletDenominator = primaryTupletDenominator;
	}

	public boolean isBeginOfPrimaryTuplet() {
		return beginOfPrimaryTuplet;
	}

	public void setBeginOfPrimaryTuplet(boolean beginOfPrimaryTuplet) {
		this.beginOfPrimaryTuplet = beginOfPrimaryTuplet;
	}

	public boolean isEndOfPrimaryTuplet() {
		return endOfPrimaryTuplet;
	}

	/**
	 * Like every setter here, this only stores the value; it updates no other field and triggers
	 * no redraw.
	 */
	public void setEndOfPrimaryTuplet(boolean endOfPrimaryTuplet) {
		this.endOfPrimaryTuplet = endOfPrimaryTuplet;
	}
	
}
