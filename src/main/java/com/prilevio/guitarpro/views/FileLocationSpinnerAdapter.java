/*
 * Spinner adapter that shows one fixed icon per row, chosen by position from four drawables. The
 * count comes from the icon table, not from the strings passed in. The closed spinner and its
 * drop-down use the same row layout, which this code fills only with the icon.
 */
package com.prilevio.guitarpro.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privilio.playguitarhits.R;

public class FileLocationSpinnerAdapter extends ArrayAdapter<String>
{
    private Context context;

    /**
     * Row order is fixed by this table and position indexes it directly; getCount returns its
     * length, 4, so positions stay in 0 to 3.
     */
    private static final int[] icons = new int[]{R.drawable.tabs, R.drawable.artists, R.drawable.msb_tab, R.drawable.albums};

    public FileLocationSpinnerAdapter(Context context, int resource, int textViewResourceId, String[] objects)
    {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is not reused; the context must be
        // an Activity for this cast.
        RelativeLayout row = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.presentation_spinner_dropdown_item, parent, false);

        ImageView imageView = (ImageView) row.findViewById(R.id.presentationSpinnerImageView);

        imageView.setImageResource(icons[position]);

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        RelativeLayout row = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.presentation_spinner_dropdown_item, parent, false);

        ImageView imageView = (ImageView) row.findViewById(R.id.presentationSpinnerImageView);

        imageView.setImageResource(icons[position]);

        return row;
    }

    @Override
    public int getCount()
    {
        return icons.length;
    }

}
