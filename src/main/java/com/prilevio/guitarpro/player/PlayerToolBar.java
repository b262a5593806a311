/*
 * A player toolbar that adds tempo, loop, metronome and countdown controls to the rewind and play
 * buttons the base Toolbar sets up. Its initVars override first runs the base setup, then finds
 * each control by id. Each control found gets off/on icons, the running PlayerActivity as its
 * listener, and its own key string.
 */
package com.prilevio.guitarpro.player;

import android.content.Context;
import android.util.AttributeSet;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.views.SelectButton;
import com.prilevio.guitarpro.views.TempoLabelView;

public class PlayerToolBar extends Toolbar {

	public PlayerToolBar(Context context) {
		super(context);
	}
	
	public PlayerToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void initVars() {
		
		// The base setup runs first so rewind and play are configured as in Toolbar. initVars is
		// reached from onFinishInflate, after the children exist.
		super.initVars();
		
		TempoLabelView tempoLabelView = (TempoLabelView)findViewById(R.id.tempoLabelView);
		SelectButton loopSelectButton = (SelectButton)findViewById(R.id.loopSelectButton);
		
		SelectButton metronomeSelectButton = (SelectButton)findViewById(R.id.metronomeSelectButton);
		SelectButton countdownSelectButton = (SelectButton)findViewById(R.id.countdownSelectButton);
		PlayerActivity scoreviewActivity = PlayerActivity.getInstance();
		
		// Each control may be absent from the inflated layout, and a missing one is simply
		// skipped.
		if(tempoLabelView!=null)
		{
			tempoLabelView.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_tempo_off, R.drawable.ic_player_tempo_on);
			tempoLabelView.setListener(scoreviewActivity);
			tempoLabelView.setKey("select_key_tempo");
		}
		
		// Loop, metronome and countdown are set up the same way: they start unselected, are
		// centered, and have persistent state enabled.
		if(loopSelectButton!=null)
		{
			loopSelectButton.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_loop_off, R.drawable.ic_player_loop_on);
			loopSelectButton.setSelected(false);
			loopSelectButton.setAlignement(SelectButton.SelectButtonAlignement.CENTER);
			loopSelectButton.setListener(scoreviewActivity);
			// Only the loop button gets an extra 8 px of top padding.
			loopSelectButton.setPadding(0, 8, 0, 0);
			loopSelectButton.setPersistentState(true);
			loopSelectButton.setKey("select_key_loop");
		}
		
		if(metronomeSelectButton!=null)
		{
			metronomeSelectButton.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_metronome_off, R.drawable.ic_player_metronome_on);
			metronomeSelectButton.setSelected(false);
			metronomeSelectButton.setAlignement(SelectButton.SelectButtonAlignement.CENTER);
			metronomeSelectButton.setListener(scoreviewActivity);
			metronomeSelectButton.setPersistentState(true);
			metronomeSelectButton.setKey("select_key_metronome");
		}
		
		if(countdownSelectButton!=null)
		{
			countdownSelectButton.setNormalImageAndSelectedImageWithNames(R.drawable.ic_player_countdown_off, R.drawable.ic_player_countdown_on);
			countdownSelectButton.setSelected(false);
			countdownSelectButton.setAlignement(SelectButton.SelectButtonAlignement.CENTER);
			countdownSelectButton.setListener(scoreviewActivity);
			countdownSelectButton.setPersistentState(true);
			countdownSelectButton.setKey("select_key_countdown");
		}
	}
	
}
