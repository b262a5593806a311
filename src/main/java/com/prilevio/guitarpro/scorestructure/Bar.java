/*
 * Models one bar of one track staff: up to four voice slots of beats, links to the neighbouring
 * bars and the track, a clef and simile marks. computeBeatsTime lays out each voice's beats in
 * ticks from zero, fits grace notes in around their neighbours, then numbers the beats across
 * voices into shared columns. The tick queries and conversions read the times and column indexes
 * it sets, so it must run again after beats change. Drawing and sounding ticks are converted by
 * interpolating inside one beat of the first non-empty voice.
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

public class Bar implements Externalizable
{
	public static enum BarClef { G2,F4,C3,C4 };
	
	
	/**
	 * Fixed number of voice slots; every loop over the voices and the serialized layout use this
	 * count.
	 */
	public static final int MAX_VOICES = 4;
	private static final long serialVersionUID = -9022244169486645479L;
	
	private Track parentTrack;
	private BarClef clef;
	
	private int index;
	/**
	 * Simile mark code: referedSimileBar treats 0 as a bar with its own content, 2 as a step back
	 * of two bars and any other value as a step back of one.
	 */
	private int simile;
	private boolean secondSimileOfDouble;
	private Bar prevSibiling;
	private Bar nextSibiling;
	/**
	 * Slots may be null and are then skipped by every query, while a non-null slot with no beats
	 * counts as used for voiceUsedCount and isMultiVoice but as empty for isVoiceEmpty.
	 */
	private Voice[] voices;
	/**
	 * Number of columns made by assignIntervoiceIndexes; it stays 0 after construction or
	 * readExternal until computeBeatsTime runs.
	 */
	private int intervoiceBeatCount;

	public Bar()
	{
		parentTrack = null;
		clef = BarClef.G2;
		
		index = 0;
		simile = 0;
		secondSimileOfDouble = false;
		prevSibiling = null;
		nextSibiling = null;
		voices = new Voice[MAX_VOICES];
		intervoiceBeatCount = 0;
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			voices[i] = null;
		}
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Needs a parent track; with none set, this throws NullPointerException.
	 */
	public MasterBar masterBar()
	{
		return parentTrack.getParentScore().getMasterBarByIndex(index);
	}
	
	public Track getParentTrack() {
		return parentTrack;
	}

	public void setParentTrack(Track parentTrack) {
		this.parentTrack = parentTrack;
	}

	public Bar getPrevSibiling() {
		return prevSibiling;
	}

	public void setPrevSibiling(Bar prevSibiling) {
		this.prevSibiling = prevSibiling;
	}

	public Bar getNextSibiling() {
		return nextSibiling;
	}

	public void setNextSibiling(Bar nextSibiling) {
		this.nextSibiling = nextSibiling;
	}

	public Voice getVoiceAtIndex(int index)
	{
		return voices[index];
	}
	
	/**
	 * A stored voice is also pointed back at this bar and given its slot number; an index outside
	 * 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public void setVoiceAtIndex(Voice voice,int index)
	{
		voices[index] = voice;
		if( voice == null )
			return;
		
		voice.setParentBar(this);
		voice.setIndex(index);
	}

	public BarClef getClef() {
		return clef;
	}

	public void setClef(BarClef clef) {
		this.clef = clef;
	}

	public int getSimile() {
		return simile;
	}

	public void setSimile(int simile) {
		this.simile = simile;
	}

	public boolean isSecondSimileOfDouble() {
		return secondSimileOfDouble;
	}

	public void setSecondSimileOfDouble(boolean secondSimileOfDouble) {
		this.secondSimileOfDouble = secondSimileOfDouble;
	}

	public int getIntervoiceBeatCount() {
		return intervoiceBeatCount;
	}

	/**
	 * The bar is as long as its longest voice, each voice summing the theoretical durations of all
	 * its beats; voices totalling 960 and 720 give 960, and a bar with no voices gives 0.
	 */
	public int tickLength()
	{
		int ticks = 0;
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null )
				continue;
			
			int voiceticks = 0;
			for( Beat beat : voice.getBeats() )
			{
				voiceticks += beat.theoricTickDuration();
			}
			
			if( voiceticks > ticks )
				ticks = voiceticks;
		}
		
		return ticks;
	}
	
	public boolean isMultiVoice()
	{
		int count = 0;
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			if( voices[i] != null )
			{
				if( ++count >= 2 )
				{
					return true;
				}
			}
		}
	
		return false;
	}
	
	public int voiceUsedCount()
	{
		int count = 0;
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			if( voices[i] != null )
			{
				count++;
			}
		}

		return count;
	}
	
	/**
	 * Indexes out of range count as empty instead of throwing, so callers may probe any index.
	 */
	public boolean isVoiceEmpty(int index)
	{
		if( index < 0 || index >= MAX_VOICES )
			return true;
		
		Voice voice = voices[index];
		if( voice == null || voice.beatCount() == 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public Voice firstNonEmptyVoice()
	{
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			if( isVoiceEmpty(i) == false )
			{
				return getVoiceAtIndex(i);
			}
		}
		
		return null;
	}
	
	/**
	 * The value starts at 0 and only takes minimums, so it is never above 0; it goes negative only
	 * when a first beat starts before the bar, as before-beat grace notes at the start of a voice
	 * do.
	 */
	public int firstIntervoiceSoundingTick()
	{
		int tick = 0;
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			if( isVoiceEmpty(i) == false )
			{
				Voice voice = voices[i];
				int voicetick = voice.getBeatAtIndex(0).getSoundingTime();
				tick = Math.min(voicetick, tick);
			}
		}
		
		return tick;
	}
	
	public int firstIntervoiceDrawingTick()
	{
		int tick = 0;
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			if( isVoiceEmpty(i) == false )
			{
				Voice voice = voices[i];
				int voicetick = voice.getBeatAtIndex(0).getDrawingTime();
				tick = Math.min(voicetick, tick);
			}
		}
		
		return tick;
	}
	
	/**
	 * Interpolates linearly inside the beat the first non-empty voice reports as nearest: a beat
	 * drawn at 480 for 240 that sounds at 480 for 480 maps x=600 to 480 + (120*480)/240 = 720.
	 * With no non-empty voice the result is 0; with no beat found, x comes back unchanged.
	 */
	public int drawingTickToSoundingTick(int x)
	{
		Voice voice = firstNonEmptyVoice();
		if( voice == null )
			return 0;
		
		Beat beat = voice.findNearestBeatOfDrawingTick(x);
		
		if( beat == null )
			return x;
		
		
		//Guard against a zero or negative duration
		int beatduration = beat.getDrawingDuration();
		if( beatduration <= 0 )
			beatduration = 1;
		
		int ratio = ((x - beat.getDrawingTime())* beat.getSoundingDuration()) / (beatduration);

			
		int tick = beat.getSoundingTime() + ratio;
		return tick;
	}
	
	/**
	 * Inverse of drawingTickToSoundingTick, but with no non-empty voice the tick comes back
	 * unchanged instead of 0.
	 */
	public int soundingTickToDrawingTick(int tick)
	{
		Voice voice = firstNonEmptyVoice();
		if( voice == null )
			return tick;
		
		Beat beat = voice.findNearestBeatOfSoundingTick(tick);
		if( beat == null )
			return tick;
		
		int beatduration = beat.getSoundingDuration();
		//Guard against a zero or negative duration
		if( beatduration <= 0 )
			beatduration = 1;
		
		int ratio = ((tick - beat.getSoundingTime()) * beat.getDrawingDuration()) / (beatduration);
		int x = beat.getDrawingTime() + ratio;
			
		return x;
	}
	
	//Snaps the drawing tick back to a beat start, bounded below by the earliest first beat
	public int flooredDrawingTick(int x)
	{
		// Lower bound is the earliest first-beat sounding time among the voices, and never above
		// 0.
		int mintick = 0;
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null || voice.beatCount()==0)
				continue;
			
			mintick = Math.min(mintick, voice.getBeatAtIndex(0).getSoundingTime());
		}
		
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null )
				continue;
			
			// In each voice, the first beat drawn after x pulls x back to the start of the beat
			// before it: beats at 0, 480 and 960 with x=700 give 480.
			for( Beat beat : voice.getBeats() )
			{
				if( beat.getDrawingTime() > x && beat.getPrevSibiling() != null )
				{
					x = Math.min(x, beat.getPrevSibiling().getDrawingTime());
					break;
				}
			}
			
			// x is also capped at the start of the last beat, and since x carries over from voice
			// to voice, the smallest result of all voices wins.
			if( voice.beatCount() != 0 )
			{
				x = Math.min(x, voice.getBeatAtIndex(voice.beatCount()-1).getDrawingTime() );
			}
		}
		
		return Math.max(mintick, x);
	}
	
	/**
	 * In each voice, finds the beat starting exactly at the tick, stopping early because beats run
	 * in rising time order, and keeps the one with the longest sounding duration. Ties keep the
	 * earlier voice, and a beat of zero duration never wins, so the result may be null.
	 */
	public Beat longestBeatAtSoundingTick(int sounding)
	{
		Beat longestBeat = null;
		int longest = 0;
		
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null )
				continue;
			
			for( Beat beat : voice.getBeats() )
			{
				int time = beat.getSoundingTime();
				if( time < sounding )
					continue;
				else if( time > sounding )
					break;
				else
				{
					if( beat.getSoundingDuration() > longest )
					{
						longest = beat.getSoundingDuration();
						longestBeat = beat;
					}
					break;
				}
			}
		}
		
		return longestBeat;
	}
	
	public Beat longestBeatAtDrawingTick(int drawing)
	{
		Beat longestBeat = null;
		int longest = 0;
		
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null )
				continue;
			
			for( Beat beat : voice.getBeats() )
			{
				int time = beat.getDrawingTime();
				if( time < drawing )
					continue;
				else if( time > drawing )
					break;
				else
				{
					if( beat.getDrawingDuration() > longest )
					{
						longest = beat.getDrawingDuration();
						longestBeat = beat;
					}
					break;
				}
			}
		}
		
		return longestBeat;
	}
	
	/**
	 * Collects at most one beat per voice, in voice order, starting exactly at the drawing tick;
	 * the list is empty when no beat does.
	 */
	public List<Beat> beatsAtDrawingTick(int drawing)
	{
		ArrayList<Beat> beats = new ArrayList<Beat>();
		
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null )
				continue;
			
			for( Beat beat : voice.getBeats() )
			{
				int time = beat.getDrawingTime();
				if( time < drawing )
					continue;
				else if( time > drawing )
					break;
				else
				{
					beats.add(beat);
					break;
				}
			}
		}
		
		return beats;
	}
	
	public List<Beat> beatsAtSoundingTick(int sounding)
	{
		ArrayList<Beat> beats = new ArrayList<Beat>();
		
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null )
				continue;
			
			for( Beat beat : voice.getBeats() )
			{
				int time = beat.getSoundingTime();
				if( time < sounding )
					continue;
				else if( time > sounding )
					break;
				else
				{
					beats.add(beat);
					break;
				}
			}
		}
		
		return beats;
	}
	
	/**
	 * Walks back through earlier bars to the one a simile repeats: a bar with simile 1 whose
	 * predecessor has simile 0 returns that predecessor, and simile 2 skips two bars. The result
	 * is null once the walk runs past the first bar.
	 */
	public Bar referedSimileBar()
	{
		Bar bar = this;
		
		while( bar != null )
		{
			if( bar.simile == 0 )
				return bar;
			else if( bar.simile != 2 )
			{
				bar = bar.prevSibiling;
			}
			else
			{
				bar = bar.prevSibiling;
				if( bar == null )
					return bar;
					
				bar = bar.prevSibiling;
			}
		}
		
		return bar;
	}
	
	public void computeBeatsTime()
	{
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = getVoiceAtIndex(i);
			if( voice == null )
				continue;

			//Au niveau du container, le timing est 0 et la durée vaut la durée du beat
			int time = 0; 
			// First pass: non-grace beats are laid end to end from 0, with drawing time equal to
			// sounding time; grace beats keep their old values until the second pass.
			for( Beat beat : voice.getBeats() )
			{
				if( beat.isGraceNote() )
					continue;
				
				int theorictime = beat.theoricTickDuration();
				beat.setSoundingTime(time);
				beat.setDrawingTime(time);
				beat.setSoundingDuration(theorictime);
				beat.setDrawingDuration(theorictime);
				time += theorictime;
			}
			
			// Second pass: each run of consecutive grace beats is placed by taking time from the
			// beats next to it.
			int beatcount = voice.beatCount();
			for( int j = 0 ; j < beatcount ; j++ )
			{
				Beat beat = voice.getBeatAtIndex(j);
				if( beat.isGraceNote() )
				{
					int lastGraceBeat;
					for( lastGraceBeat = j ; lastGraceBeat < beatcount ; lastGraceBeat++ )
					{
						if( voice.getBeatAtIndex(lastGraceBeat).isGraceNote() == false  )
						{
							break;
						}
					}
					// The scan stops one beat past the run, so this steps back to the last grace
					// beat.
					lastGraceBeat--;

					int graceBeatsCount = (lastGraceBeat - j) + 1;
					if( graceBeatsCount <= 0 )
						graceBeatsCount = 1;

					// Drawn width per grace beat is the previous beat's width, capped at 240,
					// shared by the run plus one; a width of 480 and two grace beats give 240/3 =
					// 80 each. With no previous beat, 240 is shared by the run alone.
					int graceDrawingDuration;
					if( beat.getPrevSibiling() != null )
					{
						graceDrawingDuration = Math.min(beat.getPrevSibiling().getDrawingDuration(), 240);
						graceDrawingDuration /= (graceBeatsCount + 1);
					}
					else
					{
						graceDrawingDuration = 240 / graceBeatsCount;
					}
					
					// Sounding length per grace beat splits the first grace beat's theoretical
					// duration across the run: 120 ticks over two beats gives 60 each.
					int graceSoundingDuration =  beat.theoricTickDuration() / graceBeatsCount;

					Beat afterBeat = null;
					if( lastGraceBeat < beatcount - 1 )
					{
						afterBeat = voice.getBeatAtIndex(lastGraceBeat+1);
					}
					Beat beforeBeat = null;
					if( j > 0)
					{
						beforeBeat = voice.getBeatAtIndex(j-1);
					}

					// Before-beat graces fill the end of the preceding beat in both drawing and
					// sounding time, and that beat is shortened by their total so the next main
					// beat keeps its start.
					if( beat.getGraceType() == Beat.GraceType.BEFOREBEAT )
					{
						int beforeTime;
						if( beforeBeat != null )
						{
							beforeTime = beforeBeat.getDrawingTime() + beforeBeat.getDrawingDuration();
						}
						else
						{
							beforeTime = 0;
						}
						int	graceTime = beforeTime - (graceDrawingDuration*graceBeatsCount);

						int beforeSoundTime;
						if( beforeBeat != null )
						{
							beforeSoundTime = beforeBeat.getSoundingTime() + beforeBeat.getSoundingDuration();
						}
						else
						{
							beforeSoundTime = 0;
						}
						int	graceSoundTime = beforeSoundTime - (graceSoundingDuration*graceBeatsCount);

						if( beforeBeat != null )
						{
							beforeBeat.setDrawingDuration(beforeBeat.getDrawingDuration() - (graceDrawingDuration*graceBeatsCount));
							beforeBeat.setSoundingDuration(beforeBeat.getSoundingDuration() - (graceSoundingDuration*graceBeatsCount));
						}

						for( int pos = j ; pos <= lastGraceBeat ; pos++ )
						{
							beat = voice.getBeatAtIndex(pos);
							beat.setDrawingTime(graceTime);
							beat.setSoundingTime(graceSoundTime);
							beat.setDrawingDuration(graceDrawingDuration);
							beat.setSoundingDuration(graceSoundingDuration);
							graceTime += graceDrawingDuration;
							graceSoundTime += graceSoundingDuration;
						}
					}
					else
					{
						int	beforeTime;
						if( beforeBeat != null )
						{
							beforeTime = beforeBeat.getDrawingTime() + beforeBeat.getDrawingDuration();
						}
						else
						{
							beforeTime = 0;
						}
						int	graceTime = beforeTime - (graceDrawingDuration*graceBeatsCount);
						
						int graceSoundTime;
						if( beforeBeat != null )
						{
							graceSoundTime = beforeBeat.getSoundingTime() + beforeBeat.getSoundingDuration();
						}
						else
						{
							graceSoundTime = 0;
						}

						if( beforeBeat != null )
						{
							beforeBeat.setDrawingDuration(beforeBeat.getDrawingDuration() - (graceDrawingDuration*graceBeatsCount));
						}

						if( afterBeat != null )
						{
							afterBeat.setSoundingTime(afterBeat.getSoundingTime() + (graceSoundingDuration*graceBeatsCount));
							afterBeat.setSoundingDuration(afterBeat.getSoundingDuration() - (graceSoundingDuration*graceBeatsCount));
						}
						
						for( int pos = j ; pos <= lastGraceBeat ; pos++ )
						{
							beat = voice.getBeatAtIndex(pos);
							beat.setDrawingTime(graceTime);
							beat.setSoundingTime(graceSoundTime);
							beat.setDrawingDuration(graceDrawingDuration);
							beat.setSoundingDuration(graceSoundingDuration);
							graceTime += graceDrawingDuration;
							graceSoundTime += graceSoundingDuration;
						}
					}
					
					j = lastGraceBeat;//On ne refait pas le test de toute facon, lastgracebeat != beat.gracengte
				}
			}
		}
		
		// Column numbering reads the drawing times just set, so it must come last.
		assignIntervoiceIndexes();
	}
	
	/**
	 * Follows the links to earlier bars, starting with the previous one, and returns the first
	 * voice at that slot that has beats, or null when the chain ends first.
	 */
	public Voice firstNonEmptyVoiceOnPreviousBarsAtVoiceIndex(int index)
	{
		Bar bar = prevSibiling;
		while( bar != null )
		{
			if( bar.isVoiceEmpty(index) == false )
			{
				break;
			}
			bar = bar.prevSibiling;
		}
		
		if( bar != null )
		{
			return bar.getVoiceAtIndex(index);
		}
		else
		{
			return null;
		}
	}
	
	public Voice firstNonEmptyVoiceOnNextBarsAtVoiceIndex(int index)
	{
		Bar bar = nextSibiling;
		while( bar != null )
		{
			if( bar.isVoiceEmpty(index) == false )
			{
				break;
			}
			bar = bar.nextSibiling;
		}
		
		if( bar != null )
		{
			return bar.getVoiceAtIndex(index);
		}
		else
		{
			return null;
		}
	}
	
	public void computeBrushDurationForBeats()
	{
		//Brush lasts a quarter of the beat duration
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = getVoiceAtIndex(i);
			if( voice == null )
				continue;
			
			for( Beat beat : voice.getBeats() )
			{
				// Integer division: a 480-tick beat gets a 120-tick brush, and any beat shorter
				// than 4 ticks gets 0.
				beat.setBrushDurationInTicks(beat.theoricTickDuration() / 4);
			}
		}
	}
	
	/**
	 * Returns at most one beat per voice whose column equals index, using the columns from the
	 * last computeBeatsTime.
	 */
	public List<Beat> intervoiceBeatsAtDrawingIndex(int index)
	{
		ArrayList<Beat> beats = new ArrayList<Beat>();
		
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			Voice voice = voices[i];
			if( voice == null )
				continue;
			
			for( Beat beat : voice.getBeats() )
			{
				if( beat.getIntervoiceDrawingIndex() > index )
					break;
				else if( beat.getIntervoiceDrawingIndex() == index )
				{
					beats.add(beat);
					break;
				}
			}
		}
		
		return beats;
	}
	
	/**
	 * Appends beats 0 to index of v, inclusive, to the end of this bar's voice at voiceindex,
	 * passing the beat objects to addBeat as they are; null beats are skipped, and nothing happens
	 * if either voice is null.
	 */
	public void copyVoiceUntilBeatIndexAtVoiceIndex(Voice v , int index , int voiceindex)
	{
		Voice voice = getVoiceAtIndex(voiceindex);
		if( v == null || voice == null )
			return;

		for( int i = 0 ; i <= index ; i++ )
		{
			Beat beat = v.getBeatAtIndex(i);
			if( beat != null )
			{
				voice.addBeat(beat);
			}
		}
	}
	
	public void removeBeatsInVoiceBeforeIndexAtVoiceIndex(int beatindex , int voiceindex)
	{
		Voice voice = getVoiceAtIndex(voiceindex);
		if( voice == null || isVoiceEmpty(voiceindex) == true )
			return;
		
		// Walks down from beatindex, so each removal leaves the lower indexes still to visit in
		// place.
		for( int i = beatindex ; i >= 0 ; i-- )
		{
			Beat beat = voice.getBeatAtIndex(i);
			if( beat == null )
				continue;
			
			voice.removeBeatAtIndex(i);
		}
	}

	/**
	 * Inserts the beats of bar's voice in front of this bar's beats, in their original order,
	 * first dropping notes on strings beyond this track's string count; this needs a parent track.
	 */
	public void mergeWithPreviousBarAtVoiceIndex(Bar bar , int voiceindex)
	{
		Voice src = bar.getVoiceAtIndex(voiceindex);
		Voice dst = getVoiceAtIndex(voiceindex);
		if( dst == null || src == null || bar.isVoiceEmpty(voiceindex) == true )
			return;
		
		for( int i = 0 ; i < src.beatCount() ; i++ )
		{
			Beat beat = src.getBeatAtIndex(i);
			beat.removeNoteOutOfBounds(parentTrack.stringCount());
			dst.insertBeatAtIndex(beat, i);
		}
	}
	
	/**
	 * The copy shares the parent track, gets clones of the voices, has no sibling links, and takes
	 * clef and the double-simile flag from the constructor defaults.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		Bar copy = new Bar();
		
		copy.parentTrack = parentTrack;
		copy.index = index;
		copy.simile = simile;
		copy.nextSibiling = null;
		copy.prevSibiling = null;
		
		for( int i = 0 ; i < MAX_VOICES ; i++ )
		{
			if( voices[i] != null )
				copy.setVoiceAtIndex((Voice)voices[i].clone(), i);
		}
		
		return copy;
	}

	/**
	 * Merges the voices by drawing time: each round finds the earliest beat not yet numbered,
	 * gives the next beat of every voice at that time the same column and moves those voices on.
	 * Voice 0 at 0 and 480 and voice 1 at 0, 240 and 480 get columns 0 and 2, and 0, 1 and 2, for
	 * a count of 3. A bar with no beats still ends at a count of 1, since the loop body runs once.
	 */
	private void assignIntervoiceIndexes()
	{
		boolean finished;
		int voicepos[] = new int[MAX_VOICES];
		intervoiceBeatCount = 0;

		do
		{
			//Search the minimum drawing time of the current closest column beats
			int mintime = Integer.MAX_VALUE;
			for( int voiceindex = 0 ; voiceindex < MAX_VOICES ; voiceindex++ )
			{
				Voice voice = voices[voiceindex];
				if( voice == null )
					continue;

				if( voicepos[voiceindex] < voice.beatCount() )
				{
					Beat beat = voice.getBeatAtIndex(voicepos[voiceindex]);
					mintime = Math.min(mintime, beat.getDrawingTime());
				}
			}

			//Assign the index to valid beats
			for( int voiceindex = 0 ; voiceindex < MAX_VOICES ; voiceindex++ )
			{
				Voice voice = voices[voiceindex];
				if( voice == null )
					continue;

				if( voicepos[voiceindex] < voice.beatCount() )
				{
					Beat beat = voice.getBeatAtIndex(voicepos[voiceindex]);
					if( beat.getDrawingTime() == mintime )
					{
						beat.setIntervoiceDrawingIndex(intervoiceBeatCount);
						voicepos[voiceindex]++;
					}
				}
			}
			

			intervoiceBeatCount++;
			//Are we done ?
			finished = true;
			for( int voiceindex = 0 ; voiceindex < MAX_VOICES ; voiceindex++ )
			{
				Voice voice = voices[voiceindex];
				if( voice == null )
					continue;

				if( voicepos[voiceindex] < voice.beatCount() )
				{
					finished = false;
					break;
				}
			}

		}while( finished == false );

	}
	
	/**
	 * Finds the staff of the parent track that holds this very object at this bar index, comparing
	 * by identity; -1 when no parent track is set or no staff holds it.
	 */
	public int getStaffIndex()
	{
		if( parentTrack == null )
			return -1;
		
		int staffindex = -1;
		int staffcount = parentTrack.getStaffCount();
		for( int i = 0 ; i < staffcount ; i++ )
		{
			Bar bar = parentTrack.getBarAtIndexAndStaffIndex(index, i);
			if( bar == this )
			{
				staffindex = i;
				break;
			}
			
		}
		
		return staffindex;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		for( int i = 0 ; i < Bar.MAX_VOICES ; i++ )
		{
			voices[i] = null;
		}
		
		// Reads in the order writeExternal writes: the index, the four voices (each may be null),
		// clef, simile and the double-simile flag. The sibling links are not stored.
		index = in.readInt();
		for( int i = 0 ; i < Bar.MAX_VOICES ; i++ )
		{
			voices[i] = (Voice)in.readObject();
			if( voices[i] == null )
				continue;
			// Each voice read is reattached to this bar and asked to fix its indexes and siblings.
			voices[i].setParentBar(this);
			voices[i].fixIndexesAndSiblings();
		}
		
		clef = BarClef.valueOf((String)in.readObject());
		simile = in.readInt();
		secondSimileOfDouble = in.readBoolean();
		// Columns are not stored; computeBeatsTime must run before column queries.
		intervoiceBeatCount = 0;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(index);
		// Null slots are written as null objects, so readExternal always reads exactly MAX_VOICES
		// entries.
		for( Voice voice : voices )
			out.writeObject(voice);
		out.writeObject(clef.toString());
		out.writeInt(simile);
		out.writeBoolean(secondSimileOfDouble);
	}
	
	/**
	 * Writes one "name, value" string for each field to the stream, leaving out serialVersionUID,
	 * the parent track and any field whose name contains next or prev; in place of the voices
	 * field, each non-null voice writes its own description.
	 */
	public void description(ObjectOutputStream strb) throws IllegalAccessException,IOException
	{
		Field[] fields = this.getClass().getDeclaredFields();
		for( Field field : fields )
		{
			if( field.getName().equalsIgnoreCase("serialVersionUID"))
				continue;
			
			if( field.getName().equalsIgnoreCase("parenttrack"))
				continue;
			
			if( field.getName().contains("next") || field.getName().contains("prev"))
				continue;
			
			if( field.getName().equalsIgnoreCase("voices"))
			{
				for( Voice voice : voices )
				{
					if( voice != null )
						voice.description(strb);
				}
			}
			else
			{
				strb.writeObject(field.getName() + ", " + field.get(this) + "\n");
			}
		}
	}
}
