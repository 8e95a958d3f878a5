/*
 * Backs a spinner whose closed view and drop-down rows use the same layout. Each row is filled
 * with the icon and label at the same position. getView and getDropDownView both go through
 * getRow, which reuses convertView when the spinner supplies one.
 */
package com.fendavio.funnypics;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner rows of an icon and a label. The labels and the icons array are parallel: a position
 * indexes both.
 */
public class SortSpinnerAdapter extends ArrayAdapter<String> {

    private int layoutResource;
    private ArrayList<String> labels;
    private TypedArray icons;

    public SortSpinnerAdapter(Context context, int layoutResource, ArrayList<String> labels, TypedArray icons) {
        super(context, layoutResource, labels);
        this.layoutResource = layoutResource;
        this.labels = labels;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        // A reused row has both its icon and label set again below, so no content from an earlier
        // position remains. getResourceId gives 0 when the icons array holds no resource at that
        // position.
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);
        ((ImageView) row.findViewById(R.id.sortSpinnerRowIcon)).setImageResource(icons.getResourceId(position, 0));
        ((TextView) row.findViewById(R.id.sortSpinnerRowLabel)).setText(labels.get(position));
        return row;
    }
}
