package com.prilevio.guitarpro.rendering;

import java.util.ArrayList;
import java.util.List;

import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Voice;

/**
 * Computes which beats of a voice are joined by beams. First-level groups join ordinary beats of
 * an eighth or shorter within one grouping unit of the time signature; second-level groups join
 * consecutive grace notes. Drawing times must have been computed (Bar.computeBeatsTime).
 */
public class BeatBeamer 
{
	/**
	 * Ticks in a whole note, so a quarter is 480 and an eighth 240.
	 */
	private static final int WHOLE_TICKS = 1920;
	
	/**
	 * Returns one attribute per beat of the voice, in beat order; an empty list when the bar or
	 * the voice is missing.
	 */
	public static BeatBeamingAttribList beamNotesForBarVoice(Bar bar, int voiceIndex)
	{
		BeatBeamingAttribList list = new BeatBeamingAttribList();
		if (bar == null)
			return list;
		
		Voice voice = bar.getVoiceAtIndex(voiceIndex);
		if (voice == null)
			return list;
		
		int beatCount = voice.beatCount();
		for (int i = 0; i < beatCount; i++)
		{
			Beat beat = voice.getBeatAtIndex(i);
			BeatBeamingAttrib attrib = new BeatBeamingAttrib();
			attrib.setBeat(beat);
			attrib.setValue(beat.getRhythm());
			list.add(attrib);
		}
		
		int unit = groupingUnit(bar.masterBar());
		
		// First level: collect the ordinary beats of the current unit, close the group when a
		// longer beat, a new unit or a beat crossing the unit's end comes.
		List<Integer> group = new ArrayList<Integer>();
		int groupUnitIndex = -1;
		for (int i = 0; i < beatCount; i++)
		{
			Beat beat = list.get(i).getBeat();
			// Grace notes neither join nor break first-level groups; the second pass beams them.
			if (beat.isGraceNote())
				continue;
			
			if (!isBeamable(beat))
			{
				closeFirstLevelGroup(list, group);
				continue;
			}
			
			// Units are counted from the bar start: in 4/4 a beat at 720 lies in unit 1 (480 to
			// 959).
			int unitIndex = beat.getDrawingTime() / unit;
			if (unitIndex != groupUnitIndex)
				closeFirstLevelGroup(list, group);
			
			group.add(i);
			groupUnitIndex = unitIndex;
			
			// A beat ending past its unit's end closes the group. An eighth at 240 ends at 480 and
			// stays in the group; a dotted eighth at 240 ends at 600 and ends it.
			if (beat.getDrawingTime() + beat.getDrawingDuration() > (unitIndex + 1) * unit)
			{
				closeFirstLevelGroup(list, group);
				groupUnitIndex = -1;
			}
		}
		// Closes the group still open at the end of the voice.
		closeFirstLevelGroup(list, group);
		
		// Second level: runs of at least two consecutive beamable grace notes
		int runStart = -1;
		// Runs one step past the last beat so the null sentinel closes a run that reaches the end.
		for (int i = 0; i <= beatCount; i++)
		{
			Beat beat = (i < beatCount) ? list.get(i).getBeat() : null;
			if (beat != null && beat.isGraceNote() && !beat.isRest() && isBeamable(beat))
			{
				if (runStart < 0)
					runStart = i;
				continue;
			}
			
			// i - 1 > runStart needs at least two grace notes; a lone grace note gets no beam.
			if (runStart >= 0 && i - 1 > runStart)
			{
				list.get(runStart).setBeginOfSecondLevelBeamingGroup(true);
				list.get(i - 1).setEndOfSecondLevelBeamingGroup(true);
				for (int k = runStart; k < i; k++)
					list.get(k).setSecondLevelGrouped(true);
			}
			runStart = -1;
		}
		
		return list;
	}
	
	/**
	 * Ticks of one beaming unit: a quarter for x/4 and x/2, a dotted quarter for compound
	 * signatures (6/8, 9/8, 12/8), otherwise two beats of the denominator (a quarter in 7/8).
	 */
	private static int groupingUnit(MasterBar masterBar)
	{
		int num = masterBar.getSigNumerator();
		int den = masterBar.getSigDenominator();
		
		if (den <= 4)
			return WHOLE_TICKS / 4;
		// Compound signatures group by three denominator beats: 6/8 gives 3 * 1920 / 8 = 720
		// ticks.
		if (num % 3 == 0)
			return 3 * WHOLE_TICKS / den;
		// 7/8 gives 2 * 1920 / 8 = 480 ticks.
		return 2 * WHOLE_TICKS / den;
	}
	
	private static boolean isBeamable(Beat beat)
	{
		// Higher rhythm values are shorter notes here, so an eighth and anything shorter pass.
		return beat.getRhythm().value() >= Beat.RhythmValue.NOTEVALUE_EIGHTH.value();
	}
	
	/**
	 * Marks the group without its leading and trailing rests when at least two notes remain,
	 * then empties it. Grace beats between begin and end stay unmarked.
	 */
	private static void closeFirstLevelGroup(BeatBeamingAttribList list, List<Integer> group)
	{
		int first = 0;
		int last = group.size() - 1;
		// A group of rests only moves first past last, and nothing is marked.
		while (first <= last && list.get(group.get(first)).getBeat().isRest())
			first++;
		while (last >= first && list.get(group.get(last)).getBeat().isRest())
			last--;
		
		// A single note left after trimming rests is not beamed.
		if (first < last)
		{
			int begin = group.get(first);
			int end = group.get(last);
			list.get(begin).setBeginOfFirstLevelBeamingGroup(true);
			list.get(end).setEndOfFirstLevelBeamingGroup(true);
			for (int k = begin; k <= end; k++)
			{
				BeatBeamingAttrib attrib = list.get(k);
				if (!attrib.getBeat().isGraceNote())
					attrib.setFirstLevelGrouped(true);
			}
		}
		
		group.clear();
	}
}
