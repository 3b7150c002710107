/*
 * Shows a header for one phone number (formatted number, region, operator) above rows built from
 * the elements of one section of the shared JSON in DataStorage. newInstance packs id, phone,
 * operator and region into the arguments. onCreate reads them back, reformats the phone and pulls
 * the elements array out of DataStorage.getData(), so that data must be stored before the fragment
 * is created. onCreateView inflates one row per element, and tapping a row asks the hosting
 * SearchActivity to swap in a FragmentAvitoItem for that element.
 */
package com.renlaria.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlaria.android.R;
import com.renlaria.android.SearchActivity;
import com.renlaria.android.models.DataStorage;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAvito extends Fragment {
    private String phone;
    private int id;
    private String operator;
    private String region;

    private JSONArray items;

    private OnFragmentInteractionListener mListener;

    public FragmentAvito() {
        // Required empty public constructor
    }

    /**
     * Values travel in the arguments Bundle, which the framework keeps when it recreates the
     * fragment. Fields set only in a constructor would be lost then.
     */
    public static FragmentAvito newInstance(int id, String phone, String operator, String region) {
        FragmentAvito fragment = new FragmentAvito();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("phone", phone);
        args.putString("operator", operator);
        args.putString("region", region);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default and items stays null, so the header
        // texts are set to null and no rows are built.
        if (getArguments() != null) {
            id = getArguments().getInt("id");
            phone = getArguments().getString("phone");
            // Regroups a run of ten digits. For example, "9161234567" becomes "+7 (916) 123 - 45 -
            // 67". The pattern is unanchored, so "79161234567" becomes "+7 (791) 612 - 34 - 56 7",
            // and text with no ten-digit run is left unchanged.
            phone = phone.replaceAll("([0-9]{3})([0-9]{3})([0-9]{2})([0-9]{2})", "+7 ($1) $2 - $3 - $4");
            operator = getArguments().getString("operator");
            region = getArguments().getString("region");

            JSONArray jsonArray;
            try {
                // The data is a JSON array of sections, and the first section with type "avito"
                // supplies the elements. If no section matches or parsing fails, items stays null
                // and the list is left empty.
                String allData = DataStorage.getData();
                jsonArray = new JSONArray(allData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject currentObject = jsonArray.getJSONObject(i);
                    // Sections without a type key are skipped, so getString never throws for them.
                    if (currentObject.has("type")) {
                        if (currentObject.getString("type").equals("avito")) {
                            items = currentObject.getJSONArray("elements");
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_avito, container, false);
        // The cast throws ClassCastException unless the host is SearchActivity, whose
        // replaceFragment the row click handler calls.
        final SearchActivity activity = (SearchActivity)getActivity();

        LinearLayout lo = (LinearLayout) view.findViewById(R.id.items);

        TextView tv = (TextView) view.findViewById(R.id.mainText);
        tv.setTypeface(Fonts.getOswaldBold(getContext()));

        tv = (TextView) view.findViewById(R.id.phone_label);
        tv.setTypeface(Fonts.getRobotoCondensed(getContext()));
        tv = (TextView) view.findViewById(R.id.region_label);
        tv.setTypeface(Fonts.getRobotoCondensed(getContext()));
        tv = (TextView) view.findViewById(R.id.operator_label);
        tv.setTypeface(Fonts.getRobotoCondensed(getContext()));

        tv = (TextView) view.findViewById(R.id.phone_content);
        tv.setTypeface(Fonts.getRobotoRegular(getContext()));
        tv.setText(this.phone);

        tv = (TextView) view.findViewById(R.id.region_content);
        tv.setTypeface(Fonts.getRobotoRegular(getContext()));
        tv.setText(this.region);

        tv = (TextView) view.findViewById(R.id.operator_content);
        tv.setTypeface(Fonts.getRobotoRegular(getContext()));
        tv.setText(this.operator);

        // The null check in the loop condition covers onCreate finding no matching section or
        // failing to parse.
        for(int i=0;items!=null && i<items.length();i++) {
            // Because the row is inflated with a null parent, its XML root layout attributes are
            // dropped, and addView later gives it the LinearLayout's default layout params.
            RelativeLayout r = (RelativeLayout)inflater.inflate(R.layout.fragment_result_avito_item, null);

            tv = (TextView) r.findViewById(R.id.title);
            tv.setTypeface(Fonts.getRobotoBold(getContext()));

            tv = (TextView) r.findViewById(R.id.descr);
            tv.setTypeface(Fonts.getRobotoCondensed(getContext()));

            tv = (TextView) r.findViewById(R.id.cost);
            tv.setTypeface(Fonts.getRobotoBold(getContext()));

            RoundedImageView roundedImageView = (RoundedImageView) r.findViewById(R.id.photo);

            // A missing title, price or description throws JSONException here. The row is still
            // added below, but it keeps the layout's own texts and image and gets no click
            // listener.
            try {
                JSONObject item=items.getJSONObject(i);
                String title =item.getString("title");
                String price = item.getString("price");
                String description = item.getString("description");

                tv = (TextView) r.findViewById(R.id.title);
                tv.setText(title);

                tv = (TextView) r.findViewById(R.id.cost);
                // The price is shown as given with " р" appended, so "1500" becomes "1500 р".
                tv.setText(price+" р");

                tv = (TextView) r.findViewById(R.id.descr);
                tv.setText(description);



                // Only the first image string is used. A missing images key, an empty array or an
                // empty first string each fall back to nophoto, which Picasso also shows while
                // loading.
                if(item.has("images")) {
                    JSONArray pics = item.getJSONArray("images");
                    if (pics.length()>0) {
                        if (pics.getString(0).length()==0) {
                            roundedImageView.setImageResource(R.drawable.nophoto);
                        } else {
                            try {
                                Picasso.get()
                                        .load(pics.getString(0))
                                        .placeholder(R.drawable.nophoto)
                                        .into(roundedImageView);
                            } catch (Exception e) {
                                roundedImageView.setImageResource(R.drawable.nophoto);
                            }

                        }
                    } else {
                        roundedImageView.setImageResource(R.drawable.nophoto);
                    }
                } else {
                    roundedImageView.setImageResource(R.drawable.nophoto);
                }


                r.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds the detail fragment from this row's own element together with the
                        // header values held in fields, so each row opens its own element.
                        FragmentAvitoItem f = FragmentAvitoItem.newInstance(id, phone, operator, region, item);
                        activity.replaceFragment("Объявления avito", f);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
            lo.addView(r);
        }

        return view;
    }

    /**
     * Forwards to the host only while it is attached and implements the listener; otherwise the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so later calls to onButtonPressed cannot reach a host the fragment no
        // longer belongs to.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
