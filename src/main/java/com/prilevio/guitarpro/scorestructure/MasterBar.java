/*
 * Holds the per-measure settings of a score: time signature, triplet feel, sharp count, repeat
 * marks and the alternate-ending mask, plus an index and prev/next links that chain the measures
 * in order. lengthInTicks reads the parent Score's mode and tracks, and may scan the Bar at this
 * index in every staff of every track, so parentScore must be set first. writeExternal and
 * readExternal keep only the settings and the index, so after reading, the parent, the links and
 * the cached length stay at their defaults.
 */
package com.prilevio.guitarpro.scorestructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class MasterBar implements Externalizable {

    private static final long serialVersionUID = -3560208550802798438L;

    private Score parentScore = null;
    /**
     * Used both to fetch this measure's Bar from each track and staff and to find the first
     * measure of an anacrusis score.
     */
    private int index = 0;
    private MasterBar prevSibiling = null;
    private MasterBar nextSibiling = null;
        
    /**
     * Defaults to 4/4, and both parts feed the default length in computeLengthInTicks.
     */
    int sigNumerator = 4;
    int sigDenominator = 4;
    TripletFeel tripletFeel = TripletFeel.NO_TRIPLET_FEEL;
    boolean doubleBar = false;
    int sharpCount = 0;
    
    boolean repeatBegin = false;
    boolean repeatEnd = false;
    int repeatCount = 0;
    int alternateEndingMask = 0;
    
    /**
     * Length cache: lengthInTicks stores into length but never sets this flag, so it recomputes on
     * each call until setLengthComputed(true) is called.
     */
    boolean lengthComputed = false;
    int length = 0;

    public enum TripletFeel {
		NO_TRIPLET_FEEL, TRIPLET_8TH, TRIPLET_16TH, DOTTED_8TH, DOTTED_16TH, SCOTTISH_8TH, SCOTTISH_16TH
	};
	
    public Score getParentScore() {
		return parentScore;
	}
    
    public void setParentScore(Score parentScore) {
    	this.parentScore = parentScore;
    }
 
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public MasterBar getPrevSibiling() {
		return prevSibiling;
	}
	
	public void setPrevSibiling(MasterBar prevSibiling) {
    	this.prevSibiling = prevSibiling;
    }
	
	public MasterBar getNextSibiling() {
		return nextSibiling;
	}
	
	public void setNextSibiling(MasterBar nextSibiling) {
    	this.nextSibiling = nextSibiling;
    }
	
	public int lengthInTicks() {
    	if (!lengthComputed) {
    		length = computeLengthInTicks();
    	}
    	return length;
    }
	
	/**
	 * Decided by the sibling links, not by index, so an unlinked measure counts as both first and
	 * last.
	 */
	public boolean isFirst() {
        return prevSibiling == null;
    }

    public boolean isLast() {
        return nextSibiling == null;
    }

	public int getSigNumerator() {
		return sigNumerator;
	}

	public void setSigNumerator(int sigNumerator) {
		this.sigNumerator = sigNumerator;
	}

	public int getSigDenominator() {
		return sigDenominator;
	}

	public void setSigDenominator(int sigDenominator) {
		this.sigDenominator = sigDenominator;
	}

	public TripletFeel getTripletFeel() {
		return tripletFeel;
	}

	public void setTripletFeel(TripletFeel tripletFeel) {
		this.tripletFeel = tripletFeel;
	}

	public boolean isDoubleBar() {
		return doubleBar;
	}

	public void setDoubleBar(boolean doubleBar) {
		this.doubleBar = doubleBar;
	}

	public int getSharpCount() {
		return sharpCount;
	}

	public void setSharpCount(int sharpCount) {
		this.sharpCount = sharpCount;
	}

	public boolean isRepeatBegin() {
		return repeatBegin;
	}

	public void setRepeatBegin(boolean repeatBegin) {
		this.repeatBegin = repeatBegin;
	}

	public boolean isRepeatEnd() {
		return repeatEnd;
	}

	public void setRepeatEnd(boolean repeatEnd) {
		this.repeatEnd = repeatEnd;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getAlternateEndingMask() {
		return alternateEndingMask;
	}

	public void setAlternateEndingMask(int alternateEndingMask) {
		this.alternateEndingMask = alternateEndingMask;
	}

    public boolean isLengthComputed() {
		return lengthComputed;
	}

	public void setLengthComputed(boolean lengthComputed) {
		this.lengthComputed = lengthComputed;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	private int computeLengthInTicks() {
		
	    // Outside editable mode, and apart from the first measure of an anacrusis score, the
	    // length comes from the time signature alone.
	    boolean isEditable = parentScore.isEditableMode() || (parentScore.isAnacrusis() && this.index == 0);
	    // Divides before multiplying: 4/4 gives 1920 / 4 * 4 = 1920, 6/8 gives 240 * 6 = 1440, and
	    // a zero denominator throws ArithmeticException.
	    int defaultLength = 1920 / sigDenominator * sigNumerator;
	    
	    if(!isEditable) return defaultLength;
	    
	    // Longest bar of this measure across all tracks and staves
	    int maxBarLength = 0;
	    
	    
	    List<Track> tracks = parentScore.getTracks();
	    Iterator<Track> trackIt = tracks.iterator();
	    while (trackIt.hasNext()) {
	        Track track = trackIt.next();
	        // With no tracks or staves the maximum stays 0, so the measure is 0 ticks long.
	        for (int i = 0; i < track.getStaffCount(); i++) {
	            Bar bar = track.getBarAtIndexAndStaffIndex(index, i);
	            int barLength = bar.tickLength();
		        if (barLength > maxBarLength) {
		        	maxBarLength = barLength;
		        }
	        }
	    }
	    
	    // A pickup bar is capped at the full signature length: in 4/4 a longest bar of 480 stays
	    // 480 and one of 2400 becomes 1920, while other editable measures keep their longest bar.
	    if (parentScore.isAnacrusis() && this.index == 0) {
	    	maxBarLength = Math.min(maxBarLength, defaultLength);
	    }
	    return maxBarLength;
	    
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes, so the two must change together; an
        // unknown triplet-feel name makes valueOf throw IllegalArgumentException.
        tripletFeel = TripletFeel.valueOf((String) in.readObject());
        sigNumerator = in.readInt();
        sigDenominator = in.readInt();
        index = in.readInt();
        doubleBar = in.readBoolean();
        sharpCount = in.readInt();
        repeatBegin = in.readBoolean();
        repeatEnd = in.readBoolean();
        repeatCount = in.readInt();
        alternateEndingMask = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(tripletFeel.toString());
        out.writeInt(sigNumerator);
        out.writeInt(sigDenominator);
        out.writeInt(index);
        out.writeBoolean(doubleBar);
        out.writeInt(sharpCount);
        out.writeBoolean(repeatBegin);
        out.writeBoolean(repeatEnd);
        out.writeInt(repeatCount);
        out.writeInt(alternateEndingMask);
	}

    public void description(ObjectOutputStream stream) throws IllegalAccessException, IllegalArgumentException, IOException {
    	// Writes each declared field as "name, value" and a newline through writeUTF, skipping
    	// serialVersionUID, parentScore and any name containing next or prev; getDeclaredFields
    	// gives no fixed order.
    	Field[] fields = this.getClass().getDeclaredFields();
    	for(Field field : fields) {
    		if(!field.getName().equalsIgnoreCase("serialVersionUID")) {
    			if(!field.getName().equalsIgnoreCase("parentScore")) {
	    			if(!(field.getName().contains("next")) && !(field.getName().contains("prev"))) {
	    				stream.writeUTF(field.getName() + ", " + field.get(this) + "\n");
					}
				}
    		}
    	}
	}
    
}
