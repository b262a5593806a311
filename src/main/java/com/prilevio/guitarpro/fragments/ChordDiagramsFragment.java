/*
 * Shows chord diagrams for a track inside a list-style dialog fragment. onCreate reads the Track
 * and the spacing value from the arguments. onCreateView inflates the diagram view and, in phone
 * mode, wraps it in a FragmentView. onViewCreated then pushes spacing and track into that inner
 * view, and onDestroy releases its conductor.
 */
package com.prilevio.guitarpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.views.ChordDiagramsFragmentView;

public class ChordDiagramsFragment extends CustomListFragment {
	private ChordDiagramsFragmentView fragmentView;
	private Track track = null;
	/**
	 * Keeps 12.0 only when there are no arguments; a bundle without an "interspace" key makes
	 * getFloat return 0.
	 */
	private float interspace = 12.0f;

	public ChordDiagramsFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		if (args != null) {
			track = (Track) args.get("track");
			interspace = args.getFloat("interspace");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The field always holds the inner diagram view, even when a wrapper is returned.
		fragmentView = (ChordDiagramsFragmentView)inflater.inflate(R.layout.chord_diagrams_fragment_layout, container, false);
		if (PlayerActivity.deviceIsInPhoneMode()){
			FragmentView content = new FragmentView(this.getActivity());
			content.addView(fragmentView);

			return content;
		}
		else
			return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Uses the field rather than the view parameter, because in phone mode the parameter is
		// the FragmentView wrapper.
		if (fragmentView != null){
			fragmentView.setInterspace(interspace);
			fragmentView.setTrack(track);
		}
	}

	@Override
	public void onDestroy() {
		fragmentView.releaseConductor();
		fragmentView = null;
		super.onDestroy();
	}



}
