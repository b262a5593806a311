/*
 * Provides an ArrayAdapter base whose row count and view-type count come from protected fields
 * that subclasses set, not from stored items. It also builds reusable section header rows.
 */
package com.prilevio.guitarpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilio.playguitarhits.R;

public class CustomArrayAdapter extends ArrayAdapter<String>{
	protected static final int VIEW_TYPE_SECTION = 0;
	/**
	 * Both counts default to 1 until a subclass changes them.
	 */
	protected int viewTypeCount = 1;
	protected int viewCount = 1;
	protected Context context;

	public CustomArrayAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}

	@Override
	public int getViewTypeCount() {
		return this.viewTypeCount;
	}

	@Override
	public int getCount() {
		return this.viewCount;
	}

	protected View buildSectionRow(String title, int imageId, View convertView, ViewGroup parent, int position) {
		View result = convertView;

		// Reuses convertView only when the item before this position is a section; otherwise it
		// inflates a fresh row. The context must be an Activity for the cast.
		if (result == null || getItemViewType(position-1) != VIEW_TYPE_SECTION)
			result = ((Activity)context).getLayoutInflater().inflate(R.layout.section_row, parent, false);

		TextView label = (TextView)result.findViewById(R.id.section_label);
		label.setText(title);

		// With no positive id, the image visibility is left as the layout or recycled row had it.
		if (imageId > 0) {
			ImageView imageView = (ImageView)result.findViewById(R.id.section_image);
			imageView.setImageResource(imageId);
			imageView.setVisibility(View.VISIBLE);
		}

		return result;
	}
}
