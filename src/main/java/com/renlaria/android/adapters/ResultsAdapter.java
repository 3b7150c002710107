/*
 * Shows a list of ResultsItem entries, one recycled row per item, and displays only each item's
 * phone string. The row's TextView is cached as a view tag at inflation so each bind just sets the
 * text. searchIndex is carried by the items but not displayed here.
 */
package com.renlaria.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlaria.android.R;

import java.util.ArrayList;
import java.util.List;

public class ResultsAdapter extends BaseAdapter {

    private List<ResultsItem> mItems = new ArrayList<ResultsItem>();
    private final LayoutInflater mInflater;

    public ResultsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public ResultsAdapter(Context context, List<ResultsItem> objects) {
        mInflater = LayoutInflater.from(context);
        mItems = objects;
    }

    /**
     * Changes the backing list, which after the two-argument constructor is the caller's list,
     * then tells the view to redraw.
     */
    public void add(ResultsItem object) {
        mItems.add(object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ResultsItem getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across insertions.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.fragment_history_item, parent, false);
            // Tag for performance optimization.
            view.setTag(R.id.phone, view.findViewById(R.id.phone));
        } else {
            view = convertView;
        }
        TextView text = (TextView) view.getTag(R.id.phone);
        // The text is reset on every bind, which overwrites whatever a recycled row showed before.
        text.setText(getItem(position).phone);
        return view;
    }
}
