package com.renlaria.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlaria.android.R;

/**
 * The badge that shows a source's index as a percentage in the corner of its area.
 */
public class IndexView {

    private final RelativeLayout view;

    public IndexView(Context context, String index) {
        view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_index, null);
        TextView indexText = (TextView) view.findViewById(R.id.index);
        indexText.setTypeface(Fonts.getRobotoCondensedBold(context));
        indexText.setText(String.format("%s%%", index));
    }

    public RelativeLayout getView() {
        return view;
    }
}
