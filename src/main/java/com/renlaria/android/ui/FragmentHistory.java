/*
 * Lists the user's earlier phone searches and reopens one as a cached result. The first
 * onCreateView inflates the layout and requests /history, sending the profile id only when it is
 * positive. Later calls return the same stored view without a new request. Each entry of the JSON
 * array reply becomes a row showing the formatted phone, the index and the names. Tapping a row
 * fetches /results/{id}, stores the reply in DataStorage, starts a new SearchActivity with the
 * entry's fields as extras, and finishes the current activity.
 */
package com.renlaria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlaria.android.R;
import com.renlaria.android.SearchActivity;
import com.renlaria.android.models.DataStorage;
import com.renlaria.android.models.Profile;
import com.renlaria.android.utils.ServerRestClient;
import com.github.ybq.android.spinkit.SpinKitView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment containing a simple view.
 */
public class FragmentHistory extends Fragment  {

    /**
     * Captured in onCreate and used for fonts inside the row-building callback.
     */
    Context mContext;
    /**
     * Kept across onCreateView calls, so the list is built and fetched only once per fragment
     * instance.
     */
    View _rootView;

    private OnFragmentInteractionListener mListener;

    public FragmentHistory() {
        // Required empty public constructor
    }

    public static FragmentHistory newInstance() {
        return new FragmentHistory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();

    }

    // При отображении вью
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When the view already exists, the stored one is returned as is, so coming back to this
        // fragment shows the rows already loaded.
        if (_rootView == null) {
            // Inflate the layout for this fragment
            _rootView = inflater.inflate(R.layout.fragment_history, container, false);
            TextView tvMainText = (TextView) _rootView.findViewById(R.id.mainText);
            tvMainText.setTypeface(Fonts.getOswaldBold(mContext));

            final LinearLayout historyItems = (LinearLayout) _rootView.findViewById(R.id.history_items);
            final SpinKitView progress = (SpinKitView) _rootView.findViewById(R.id.progress);

            // The host must be a SearchActivity, or this cast throws.
            final SearchActivity activity = (SearchActivity) getActivity();

            final RequestParams params = new RequestParams();
            // A user id of zero or below counts as no signed-in user, and the id is left out of
            // the request.
            if (Profile.getUserId() > 0) {
                params.put("id", Profile.getUserId());
            }

            // Получаем данные с сервера
            ServerRestClient.get("/history", params, new JsonHttpResponseHandler() {

                // An object reply is only logged; rows are built only from an array reply.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d("getHistory", response.toString());
                }

                @Override
                public void onSuccess(final int statusCode, Header[] headers, JSONArray response) {

                    // Rows are added to the view hierarchy, so they are built on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("history", response.toString());
                            for (int i = 0; i < response.length(); i++) {
                                // The try sits inside the loop, so an entry missing any key is
                                // skipped while the other entries are still shown.
                                try {
                                    JSONObject result = response.getJSONObject(i);

                                    final int id = result.getInt("id");
                                    final int isPayed = result.getInt("is_payed");
                                    final String phone = result.getString("phone");
                                    final int index = result.getInt("index");
                                    final String region = result.getString("region");
                                    final String operator = result.getString("operator");
                                    final JSONArray names = result.getJSONArray("names");

                                    final List<String> listNames = new ArrayList<>();
                                    for (int k = 0; k < names.length(); k++) {
                                        listNames.add(names.getString(k));
                                    }

                                    // Each row fills the width and keeps a 20-pixel gap below it.
                                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    p.bottomMargin = 20;

                                    LinearLayout itemHistory = (LinearLayout) inflater.inflate(R.layout.fragment_history_item, null);
                                    itemHistory.setLayoutParams(p);

                                    TextView tvPhone = (TextView) itemHistory.findViewById(R.id.phone);
                                    TextView tvIndex = (TextView) itemHistory.findViewById(R.id.index);
                                    TextView tvNames = (TextView) itemHistory.findViewById(R.id.names);

                                    // The names line appears only when there is at least one name,
                                    // with the names joined as "a, b".
                                    if (listNames.size() > 0) {
                                        tvNames.setText(TextUtils.join(", ", listNames));
                                        tvNames.setVisibility(View.VISIBLE);
                                    }

                                    // Formats the first eleven digits. For example, 71112223344
                                    // becomes "+7 (111) 222-33-44". A string with fewer digits is
                                    // shown unformatted.
                                    tvPhone.setText(phone.replaceAll("([0-9]{1})([0-9]{3})([0-9]{3})([0-9]{2})([0-9]{2})", "+$1 ($2) $3-$4-$5"));
                                    tvPhone.setTypeface(Fonts.getRobotoCondensed(mContext));
                                    tvIndex.setText(String.valueOf(index));
                                    tvIndex.setTypeface(Fonts.getRobotoCondensed(mContext));

                                    // The listener captures this entry's final values, so each row
                                    // opens its own search.
                                    itemHistory.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Ajax Request для получения полной истории результатов
                                            RequestParams reqParams = new RequestParams();
                                            // Here the profile id is sent as user_id, while the
                                            // history request sends it as id.
                                            if (Profile.getUserId() > 0) {
                                                reqParams.put("user_id", Profile.getUserId());
                                            }

                                            ServerRestClient.get("/results/"+id, reqParams, new JsonHttpResponseHandler() {

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, final JSONArray response) {
                                                    // Nothing opens once the user has left the
                                                    // history screen.
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent i = new Intent(getActivity(), SearchActivity.class);

                                                            // For example, 71112223344 is passed on as
                                                            // 1112223344.
                                                            String _phone = phone.substring(1); // убираем первую цифру номера

                                                            i.putExtra("do", "search");
                                                            i.putExtra("id", id);
                                                            i.putExtra("phone", _phone);
                                                            i.putExtra("region", region);
                                                            i.putExtra("operator", operator);
                                                            i.putExtra("is_cache", 1);
                                                            i.putExtra("is_payed", isPayed);
                                                            i.putExtra("index", index);

                                                            // The results are handed over through DataStorage
                                                            // rather than as an extra, and they are set before
                                                            // the new activity is started.
                                                            DataStorage.setData(response.toString());
                                                            startActivity(i);
                                                            // Finishing the current activity lets the new
                                                            // SearchActivity replace it instead of stacking on
                                                            // top of it.
                                                            getActivity().finish();
                                                        }
                                                    });

                                                }
                                            }, Profile.getUUID());

                                        }
                                    });
                                    historyItems.addView(itemHistory);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The spinner is hidden only after every entry has been processed, and
                            // also when the array is empty.
                            progress.setVisibility(View.GONE);
                        }
                    });

                }

            }, Profile.getUUID());

        }

        return _rootView;
    }

    /**
     * Forwards the Uri to the host only while one is attached.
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
        mListener = null;
    }

    /**
     * Implemented by the host activity to receive the events sent by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
