/*
 * Turns a Score into a playlist. It builds one GPMasterBar per score bar, linked in bar order and
 * carrying that bar's repeat start, repeat end, repeat count and alternate-ending mask. It then
 * hands that list to an Unroller, together with the score's coda, segno, fine, da capo and da
 * segno bar numbers and its anacrusis flag. updatePlayList runs only after all of this
 * configuration, and the Unroller's playlist is returned.
 */
package com.prilevio.guitarpro.rse;

import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Score;

import java.util.List;
import java.util.Vector;

public class PlaylistBuilder
{

     
     public static List<Integer> buildPlaylistForScore(Score score)
     {
    	 int barCount = score.barCount(); 
    	 Vector<GPMasterBar> barList = new Vector<GPMasterBar>(); 
    	 GPMasterBar previousBar = null;
    	 // Bar i gets index i and is linked both ways to the bar before it, so the first bar keeps
    	 // a null previous and the last bar a null next.
    	 for (int index = 0; index < barCount; ++index)
    	 {
    		 GPMasterBar bar = new GPMasterBar(index);
    		 bar.setPreviousMasterBar(previousBar);
    		 if (null != previousBar )
    		 {
    			 previousBar.setNextMasterBar(bar); 
    		 }
    		MasterBar ma = score.getMasterBarByIndex(index);
    		bar.setRepeatStart(ma.isRepeatBegin());
    		bar.setRepeatEnd(ma.isRepeatEnd());
    		bar.setRepeatCount(ma.getRepeatCount());
    		bar.setAlternateEndingsMask(ma.getAlternateEndingMask());
    		previousBar = bar; 
    		barList.add(bar); 
    	 }
    	 
    	 Unroller unroller = new Unroller();
        unroller.setCoda(score.getCodaBarNumber());
        unroller.setDoubleCoda(score.getDoubleCodaBarNumber());
        unroller.setSegno(score.getSegnoBarNumber());
        unroller.setSegnoSegno(score.getSegnoSegnoBarNumber());
        unroller.setFine(score.getFineBarNumber());
        unroller.setDaCapo(score.getDaCapoBarNumber());
        unroller.setDaCapoAlCoda(score.getDaCapoAlCodaBarNumber());
        unroller.setDaCapoAlDoubleCoda(score.getDaCapoAlDoubleCodaBarNumber());
        unroller.setDaCapoAlFine(score.getDaCapoAlFineBarNumber());
        unroller.setDaSegno(score.getDaSegnoBarNumber());
        unroller.setDaSegnoAlCoda(score.getDaSegnoAlCodaBarNumber());
        unroller.setDaSegnoAlDoubleCoda(score.getDaSegnoAlDoubleCodaBarNumber());
        unroller.setDaSegnoAlFine(score.getDaSegnoAlFineBarNumber());
        unroller.setDaSegnoSegno(score.getDaSegnoSegnoBarNumber());
        unroller.setDaSegnoSegnoAlCoda(score.getDaSegnoSegnoAlCodaBarNumber());
        unroller.setDaSegnoSegnoAlDoubleCoda(score.getDaSegnoSegnoAlDoubleCodaBarNumber());
        unroller.setDaSegnoSegnoAlFine(score.getDaSegnoSegnoAlFineBarNumber());
        unroller.setDaCoda(score.getDaCodaBarNumber());
        unroller.setDaDoubleCoda(score.getDaDoubleCodaBarNumber());

         unroller.setAnacrusis(score.isAnacrusis());
         unroller.setMasterBarList(barList);

         unroller.updatePlayList();

         // A score with zero bars passes an empty bar list to the Unroller.
         return unroller.playlist();
     }
     
    }
