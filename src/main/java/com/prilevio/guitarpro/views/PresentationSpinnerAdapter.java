/*
 * Supplies spinner rows that pair an icon with a label, both taken by position from two fixed
 * parallel tables. The row count comes only from setRowCount, not from the adapter's own array. It
 * stays 0 until set and must not exceed the eight table entries. The closed spinner and its
 * dropdown inflate the same row layout and fill it the same way.
 */
package com.prilevio.guitarpro.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilio.playguitarhits.R;

public class PresentationSpinnerAdapter extends ArrayAdapter<String> {

	private int rowCount;
	/**
	 * Cast to Activity when rows are inflated, so it must be an Activity.
	 */
	private Context context;

	/**
	 * Call this before the spinner shows rows; positions 0 to rowCount-1 index both tables.
	 */
	public void setRowCount(int _rowCount) {
		rowCount = _rowCount;
	}

	public PresentationSpinnerAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
	}

	public PresentationSpinnerAdapter(Context context, int resource,
			String[] objects) {
		super(context, resource, strings);
		this.context = context;
	}

	public PresentationSpinnerAdapter(Context context, int resource,
			int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, strings);
		this.context = context;
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return rowCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates a new row on every call and leaves convertView unused.
		RelativeLayout layout = (RelativeLayout) ((Activity) context)
				.getLayoutInflater().inflate(
						R.layout.presentation_spinner_dropdown_item, parent, false);

		((ImageView) layout.findViewById(R.id.presentationSpinnerImageView))
				.setImageResource(icons[position]);
		((TextView) layout.findViewById(R.id.presentationSpinnerTextView))
				.setText(strings[position]);

		return layout;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		RelativeLayout layout = (RelativeLayout) ((Activity) context)
				.getLayoutInflater().inflate(
						R.layout.presentation_spinner_dropdown_item, parent, false);

		((ImageView) layout.findViewById(R.id.presentationSpinnerImageView))
				.setImageResource(icons[position]);
		((TextView) layout.findViewById(R.id.presentationSpinnerTextView))
				.setText(strings[position]);

		return layout;
	}

	/**
	 * Parallel to strings: entry i of each table forms row i, so both tables must keep the same
	 * length and order.
	 */
	private static final int[] icons = { R.drawable.tabs, R.drawable.artists,
			R.drawable.msb_tab, R.drawable.albums, R.drawable.icon_notepad,
			R.drawable.ic_star_border, R.drawable.recent_add,R.drawable.history};

	private static final String[] strings = { "Score", "Artist", "mSB",
			"Album", "NotePad", "Favorite", "Recently Add","History"};
}
