/*
 * Keeps one voice's beats as an ordered list and keeps three things in step for every beat: its
 * position as index, its prev/next sibling links to its neighbours, and this voice as its parent.
 * Added and inserted beats are clones, so the caller's object never enters the list. The two
 * lookup methods walk the sibling chain rather than the list, so they depend on those links being
 * current. Externalization writes only the index and the beat list, so the parent bar must be set
 * again after reading.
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

public class Voice implements Cloneable, Externalizable{
	
	private static final long serialVersionUID = -2560509945619475069L;
	
	/**
	 * Not written by writeExternal, and clone shares the same bar rather than copying it.
	 */
	private Bar parentBar;
	private List<Beat> beats = new ArrayList<Beat>();
	private int index;
	
	
	public Bar getParentBar() {
		return parentBar;
	}

	public void setParentBar(Bar parentBar) {
		this.parentBar = parentBar;
	}
	

	public List<Beat> getBeats() {
		return beats;
	}
	

	/**
	 * Gives null when the list is null or empty; lastBeat below follows the same rule.
	 */
	public Beat firstBeat() {
		Beat beat = null;
		if (beats != null && beats.size() != 0) {
			beat = beats.get(0);
		}
		return beat;
	}
	
	public Beat lastBeat() {
		Beat beat = null;
		if (beats != null && beats.size() != 0) {
			beat = beats.get(beats.size() - 1);
		}
		return beat;
	}

	public void setBeats(List<Beat> beats) {
		this.beats = beats;
	}

	public int beatCount() {
		return beats.size();
	}

	
	public int getIndex() {
		return index;
	}


	public void setIndex(int index) {
		this.index = index;
	}
	

	/**
	 * Only an index at or above the size is caught and gives null; any other index goes straight
	 * to the list.
	 */
	public Beat getBeatAtIndex(int index) {
		Beat beat = null;

		if (index < beats.size()) {
			beat = beats.get(index);
		}

		return beat;
	}

	
	/**
	 * Stores a clone, so later changes to the argument do not reach this voice; a null argument is
	 * ignored. With two beats present, the clone gets index 2 and is linked after the beat at
	 * index 1.
	 */
	public void addBeat(Beat _beat) {
		if (_beat == null) {
			return;
		}
		
		Beat beat = null;
		try {
			beat = _beat.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			System.exit(0);
		}

		if (beats == null) {
			beats = new ArrayList<Beat>();
		}
	
		// Linking is done before the add so that beatCount still points at the old last beat.
		if (beatCount() != 0) {
			Beat previousBeat = beats.get(beatCount() - 1);
			previousBeat.setNextSibiling(beat);
			beat.setPrevSibiling(previousBeat);
		}
		
		// Setting the index before the add makes it equal to the clone's final position.
		beat.setIndex(beatCount());
		beat.setParentVoice(this);
		beats.add(beat);
	}
	
	/**
	 * Needs ascending drawing times along the sibling chain. It returns the exact match, or else
	 * the beat just before the first beat that lies past the tick. For times 0, 480 and 960 and
	 * tick 700, it returns the beat at 480. A tick before the first beat gives the first beat, and
	 * a tick after the last beat gives null.
	 */
	public Beat findNearestBeatOfDrawingTick(int currentDrawingTick) {
		if(beatCount() == 0) {
			return null;
		}
		
		Beat nextBeat = beats.get(0);
		while(nextBeat != null) {
			if(nextBeat.getDrawingTime() == currentDrawingTick) {
				return nextBeat;
			}
			
			if(nextBeat.getDrawingTime() > currentDrawingTick) {
				if(nextBeat.getPrevSibiling() != null) {
					return nextBeat.getPrevSibiling();
				}		
				return nextBeat;
			}
			
			nextBeat = nextBeat.getNextSibiling();
		}
		
		return null;
	}
	
	/**
	 * Same walk as findNearestBeatOfDrawingTick, but compared against sounding time.
	 */
	public Beat findNearestBeatOfSoundingTick(int currentMidiTime) {
		if(beatCount() == 0) {
			return null;
		}
		
		Beat nextBeat = beats.get(0);
		while(nextBeat != null) {
			if(nextBeat.getSoundingTime() == currentMidiTime) {
				return nextBeat;
			}
			
			if(nextBeat.getSoundingTime() > currentMidiTime) {
				if(nextBeat.getPrevSibiling() != null) {
					return nextBeat.getPrevSibiling();
				}		
				return nextBeat;
			}
			
			nextBeat = nextBeat.getNextSibiling();
		}
		
		return null;
	}
	
	
	/**
	 * Accepts 0 through size, and size appends; any other index is silently ignored. Every index
	 * and link is rebuilt afterwards, because shifting the list makes the stored values stale.
	 */
	public void insertBeatAtIndex(Beat beat, int index) {
		if(index < 0 || index > beats.size()) {
			return;
		}
		
		Beat beatClone = null;
		try {
			beatClone = beat.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		if (beats == null) {
			beats = new ArrayList<Beat>();
		}
		
		beatClone.setParentVoice(this);
		beats.add(index, beatClone);
		
		fixIndexesAndSiblings();
	}
	
	/**
	 * Has no range check of its own; the beats after the removed one are renumbered and relinked.
	 */
	public void removeBeatAtIndex(int removeIndex) {
		beats.remove(removeIndex);
		fixIndexesAndSiblings();
	}
	
	//This method should be called when the beats list changes in order to fix siblings and indexes
	public void fixIndexesAndSiblings() {
		// The first beat gets a null prev link and the last gets a null next link, which ends the
		// walks in the lookup methods.
		for(int i = 0; i < beatCount(); i++) {
			Beat beat = beats.get(i);
			Beat prevBeat = null;
			Beat nextBeat = null;
			
			if(i > 0) {
				prevBeat = beats.get(i-1);
			}
			
			if(i < beatCount() - 1) {
				nextBeat = beats.get(i+1);
			}
			
			beat.setNextSibiling(nextBeat);
			beat.setPrevSibiling(prevBeat);
			
			beat.setIndex(i);
		}
		
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Voice newVoice = new Voice();
		
		// not modifying bar
		newVoice.parentBar = this.parentBar;
		newVoice.index = this.index;

		if (beats != null) {
			newVoice.beats = new ArrayList<Beat>();
			
			for (Beat beat : beats) {
				Beat newBeat = beat.clone();
				newVoice.beats.add(newBeat);
				newBeat.setParentVoice(newVoice);
				// Indexes are copied; the new beats' sibling links are rebuilt after the loop so
				// they point within the new voice.
				newBeat.setIndex(beat.getIndex());
			}
			newVoice.fixIndexesAndSiblings();
		}

		return newVoice;
	}	
	
	  @SuppressWarnings("unchecked")
	  public void readExternal(ObjectInput in)
	      throws IOException, ClassNotFoundException {
		  this.index = in.readInt();
	    
		  this.beats = (List<Beat>)in.readObject(); 
		    
		  for(Beat beat : beats) {
			beat.setParentVoice(this);
		  }
	  }
	  
	  public void writeExternal(ObjectOutput out) throws IOException {
		  out.writeInt(this.index);
		  out.writeObject(this.beats);
	  }	
	  
	  /**
	   * Goes through the declared fields by reflection, skipping the UID constant and the parent
	   * bar. The beats are handed to each Beat's own description, and every other field is written
	   * as a "name, value" line.
	   */
	  public void description(ObjectOutputStream sout) throws IllegalAccessException, IOException {
		  for(Field field : getClass().getDeclaredFields()) {
			  if(field.getName().equalsIgnoreCase("serialVersionUID")){
				  continue;
			  }
			  
			  if(field.getName().equalsIgnoreCase("parentBar")){
				  continue;
			  }
			  
			  if(field.getName().equalsIgnoreCase("beats")) {
				  for(Beat beat : beats) {
					  beat.description(sout);
				  }
			  }
			  else {
				  sout.writeObject(field.getName() + ", " + field.get(this) +  "\n");
			  } 
		  }
	  }

}
