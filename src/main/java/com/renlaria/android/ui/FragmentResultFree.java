/*
 * Builds the free result screen from two inputs: the fragment arguments, which give the phone,
 * region and operator, and the JSON array in DataStorage, which gives the sources. Each source is
 * counted, and a source with a positive count becomes one line of name and count. When no line was
 * added, the nothing-found notice is made visible. The packages button asks the hosting
 * SearchActivity to swap in FragmentPackages and sets the packages title.
 */
package com.renlaria.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlaria.android.R;
import com.renlaria.android.SearchActivity;
import com.renlaria.android.models.DataStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a free search: the number's header and, for each source that found something,
 * how many entries it holds, without the entries. A button leads to the packages.
 */
public class FragmentResultFree extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_free, container, false);
        // The host must be a SearchActivity, or this cast fails. The click listener below keeps
        // the reference.
        final SearchActivity activity = (SearchActivity) getActivity();

        String phone = getArguments().getString("phone");
        // The first run of ten digits becomes the display form, for example 9161234567 becomes +7
        // (916) 123 - 45 - 67. Text without such a run is shown unchanged.
        phone = phone.replaceAll("([0-9]{3})([0-9]{3})([0-9]{2})([0-9]{2})", "+7 ($1) $2 - $3 - $4");

        TextView tv = (TextView) view.findViewById(R.id.mainText);
        tv.setTypeface(Fonts.getOswaldBold(getContext()));
        tv = (TextView) view.findViewById(R.id.phone_content);
        tv.setTypeface(Fonts.getRobotoCondensed(getContext()));
        tv.setText(phone);
        tv = (TextView) view.findViewById(R.id.region_content);
        tv.setTypeface(Fonts.getRobotoRegular(getContext()));
        tv.setText(getArguments().getString("region"));
        tv = (TextView) view.findViewById(R.id.operator_content);
        tv.setTypeface(Fonts.getRobotoRegular(getContext()));
        tv.setText(getArguments().getString("operator"));

        LinearLayout sources = (LinearLayout) view.findViewById(R.id.sources);
        try {
            // The stored text must be a JSON array of objects, each with a "type" key.
            JSONArray data = new JSONArray(DataStorage.getData());
            for (int i = 0; i < data.length(); i++) {
                JSONObject source = data.getJSONObject(i);
                String type = source.optString("type");
                int count;
                // A car source counts the sum of its three arrays, for example 1 + 0 + 2 = 3.
                // Every other type counts its "elements" array.
                if (type.equals("avinfo")) {
                    count = source.getJSONArray("avinfo").length()
                            + source.getJSONArray("antiparkon").length()
                            + source.getJSONArray("gibdd").length();
                } else {
                    count = source.getJSONArray("elements").length();
                }
                if (count > 0) {
                    TextView row = (TextView) inflater.inflate(R.layout.fragment_free_source, sources, false);
                    row.setTypeface(Fonts.getRobotoCondensed(getContext()));
                    row.setText(String.format("%s: %d", sourceName(type), count));
                    sources.addView(row);
                }
            }
        } catch (JSONException e) {
            // A malformed or missing array ends the loop: lines already added stay, and later
            // sources are not shown.
            e.printStackTrace();
        }
        // This check runs after the loop, so it also covers an empty array and a parse that failed
        // before any line was added.
        if (sources.getChildCount() == 0) {
            view.findViewById(R.id.nothing_found).setVisibility(View.VISIBLE);
        }

        Button buttonPackages = (Button) view.findViewById(R.id.buttonPackages);
        buttonPackages.setTypeface(Fonts.getOswaldDemiBold(getContext()));
        buttonPackages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.replaceFragment(getString(R.string.packages_title), FragmentPackages.newInstance());
            }
        });

        // The top bar title is set only after the view is built, and it reads as a finished
        // search.
        activity.setTopbarTitle("Поиск завершен");
        return view;
    }

    /**
     * Unknown types are shown by their raw key.
     */
    private static String sourceName(String type) {
        switch (type) {
            case "vk":
                return "ВКонтакте";
            case "vk_2012":
                return "ВКонтакте (2012)";
            case "facebook":
                return "Facebook";
            case "instagram":
                return "Instagram";
            case "avito":
                return "Объявления Avito";
            case "avinfo":
                return "Автомобили";
            default:
                return type;
        }
    }
}
