/*
 * Provides a DialogFragment whose content is a bare white ListView built in onCreateView. onCreate
 * picks the style from the "tabletMode" argument. On dismiss, it calls onResume on the parent
 * fragment when one is set.
 */
package com.prilevio.guitarpro.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.R;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class CustomListFragment extends DialogFragment {
	protected ListView list = null;
	protected Fragment parent = null;

	public Fragment getParent() {
		return parent;
	}

	public void setParent(Fragment parent) {
		this.parent = parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = this.getArguments();
		// Missing arguments count as phone mode, giving the full-screen no-action-bar theme.
		boolean tabletMode = arguments != null? arguments.getBoolean("tabletMode") : false;
		applyStyle(tabletMode);
	}

	protected void prepareListView() {
		list = new ListView(getActivity());
		// The standard list id lets list-based lookups find this view.
		list.setId(android.R.id.list);
		list.setDivider(null);
		list.setDividerHeight(0);
		applyAdequateBackground(list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prepareListView();
		return list;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs before the superclass dismissal, so the parent refreshes while this dialog closes.
		if (parent != null)
			parent.onResume();
		
		super.onDismiss(dialog);
	}

	protected void applyStyle(boolean tabletMode) {
		// The dialog theme comes from the appcompat R imported here; the other theme is the app's
		// own R, so it is fully qualified.
		int theme = tabletMode ? R.style.Base_Theme_AppCompat_Dialog : com.privilio.playguitarhits.R.style.AppTheme_NoActionBar;
		this.setStyle(STYLE_NO_TITLE, theme);
	}

	protected void applyAdequateBackground(View view) {
		view.setBackgroundColor(this.getResources().getColor(android.R.color.white));
	}
}
