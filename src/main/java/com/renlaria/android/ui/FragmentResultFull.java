/*
 * Shows the live results of one phone-number search. The fragment reads the search id and number
 * details from its arguments and builds the result screen once. It then opens a socket.io
 * connection and emits a "search" request. The server answers with "result" messages, each stored
 * and then merged into the shared names and photos sections and into the section for its type, and
 * with a "complete" message that stops any spinner still running and shows the overall score.
 * Socket callbacks arrive off the main thread, so every view change is posted through the
 * activity's runOnUiThread, and the socket is shut down in onDestroy.
 */
package com.renlaria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.icu.text.NumberFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renlaria.android.R;
import com.renlaria.android.SearchActivity;
import com.renlaria.android.adapters.PhotosAdapter;
import com.renlaria.android.adapters.PhotosItem;
import com.renlaria.android.models.DataStorage;
import com.renlaria.android.models.Profile;
import com.renlaria.android.utils.ServerRestClient;
import com.github.ybq.android.spinkit.SpinKitView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a SearchActivity, because onCreateView casts getActivity() to it.
 * Arguments are read under the keys "id", "phone", "operator", "region", "is_cache" and "index".
 */
public class FragmentResultFull extends Fragment {
    /**
     * Search id from the arguments. It is sent in the "search" request, put into the lookup link,
     * and passed to the FragmentAvito and FragmentAvitoItem screens.
     */
    int id;
    /**
     * Raw number from the arguments. The first onCreateView rewrites it in place to the displayed
     * +7 form, so the avito screens opened later receive the formatted text, not the raw digits.
     */
    String phone;
    String operator;
    String region;
    /**
     * A value of 1 marks results served from cache: the "complete" handler then shows the cache
     * note and swaps the prompt text. Any other value, including the 0 read when the key is
     * absent, leaves them as laid out. The value is also sent to the server with the search
     * request.
     */
    int is_cache;
    /**
     * Inside the "result" handler, a local string named index taken from each message shadows this
     * field.
     */
    int index;
    /**
     * Cached result view. It is set at the end of the first onCreateView and returned by every
     * later call, so the layout, the socket and its listeners are built once per fragment
     * instance.
     */
    View _rootView;

    /**
     * Created and connected in onCreateView, and stays null if the base URL cannot be parsed. It
     * is stripped of listeners and disconnected in onDestroy.
     */
    Socket socket;
    SharedPreferences settings;

    /**
     * Every "result" message received so far, in arrival order. After each new message, the whole
     * array is serialized and handed to DataStorage.
     */
    JSONArray resultData;

    /**
     * Context captured in onCreate. The socket handlers use it for fonts, colors and the TextViews
     * and IndexViews they create.
     */
    Context mContext;

    /**
     * Set only when the host implements OnFragmentInteractionListener, and cleared again in
     * onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public FragmentResultFull() {
    }

    /**
     * Returns a fragment with no arguments bundle. onCreate then leaves every search field at its
     * default, so the caller supplies the arguments before the fragment is shown.
     */
    public static FragmentResultFull newInstance() {

        return new FragmentResultFull();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            id = getArguments().getInt("id");
            phone = getArguments().getString("phone");
            operator = getArguments().getString("operator");
            region = getArguments().getString("region");
            is_cache = getArguments().getInt("is_cache");
            index = getArguments().getInt("index");
        }

        // A new buffer for this fragment instance, which the "result" handler appends to as
        // messages arrive.
        resultData = new JSONArray();

        settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);

        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (_rootView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            final View contentView = inflater.inflate(R.layout.fragment_search_result, container, false);

            // Formats a ten-digit number for display: "9161234567" becomes "+7 (916) 123 - 45 -
            // 67". A string with no run of ten digits is left unchanged.
            phone = phone.replaceAll("([0-9]{3})([0-9]{3})([0-9]{2})([0-9]{2})","+7 ($1) $2 - $3 - $4");

            // The handlers below rely on this activity for setTopbarTitle, replaceFragment,
            // onBackPressed and runOnUiThread.
            final SearchActivity activity = (SearchActivity) getActivity();

            // The names section stays hidden until some result element carries a name. Each
            // distinct name then adds one TextView to namesList.
            final LinearLayout numberNamesLayout = contentView.findViewById(R.id.numberNamesLayout);
            final LinearLayout namesList = contentView.findViewById(R.id.namesList);

            // The top photos grid collects the "photo" value of every element from any result
            // type, through mPhotosAdapter.
            final LinearLayout numberPhotosLayout = contentView.findViewById(R.id.numberPhotosLayout);
            final PhotosGridView photosGrid = contentView.findViewById(R.id.photosList);

            // Labels and static texts get their typefaces from Fonts here. The three content
            // fields show the formatted phone and the region and operator strings from the
            // arguments.
            TextView phone_label = contentView.findViewById(R.id.phone_label);
            phone_label.setTypeface(Fonts.getRobotoCondensed(mContext));

            TextView region_label = contentView.findViewById(R.id.region_label);
            region_label.setTypeface(Fonts.getRobotoCondensed(mContext));

            TextView operator_label = contentView.findViewById(R.id.operator_label);
            operator_label.setTypeface(Fonts.getRobotoCondensed(mContext));

            TextView phone_content = contentView.findViewById(R.id.phone_content);
            phone_content.setTypeface(Fonts.getRobotoCondensed(mContext));
            phone_content.setText(phone);

            TextView region_content = contentView.findViewById(R.id.region_content);
            region_content.setTypeface(Fonts.getRobotoRegular(mContext));
            region_content.setText(region);

            TextView operator_content = contentView.findViewById(R.id.operator_content);
            operator_content.setTypeface(Fonts.getRobotoRegular(mContext));
            operator_content.setText(operator);

            TextView number_names_header = contentView.findViewById(R.id.number_names_header);
            number_names_header.setTypeface(Fonts.getRobotoCondensed(mContext));

            TextView mainText = contentView.findViewById(R.id.mainText);
            mainText.setTypeface(Fonts.getOswaldBold(mContext));

            TextView googleText = contentView.findViewById(R.id.googleText);
            googleText.setTypeface(Fonts.getRobotoRegular(mContext));

            // Tapping the lookup area opens an external page in a browser. The search id and the
            // profile UUID are passed as query parameters.
            RelativeLayout google_area_layout = contentView.findViewById(R.id.google_area_layout);
            google_area_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://lookup.example/google/?id="+id+"&uuid="+Profile.getUUID()));
                    startActivity(i);
                }
            });

            // Each source has a spinner and a status text that show while its search runs. A
            // "result" with elements hides both. An empty result, for most types, hides the
            // spinner and writes the not-found text. "complete" does the same for any status text
            // that is still visible.
            final SpinKitView autoruDoSearchSpin = contentView.findViewById(R.id.autoru_do_search_spin);
            final TextView autoruDoSearch = contentView.findViewById(R.id.autoru_do_search);
            autoruDoSearch.setTypeface(Fonts.getRobotoRegular(mContext));

            final SpinKitView avitoDoSearchSpin = contentView.findViewById(R.id.avito_do_search_spin);
            final TextView avitoDoSearch = contentView.findViewById(R.id.avito_do_search);
            avitoDoSearch.setTypeface(Fonts.getRobotoRegular(mContext));

            final SpinKitView facebookDoSearchSpin = contentView.findViewById(R.id.facebook_do_search_spin);
            final TextView facebookDoSearch = contentView.findViewById(R.id.facebook_do_search);
            facebookDoSearch.setTypeface(Fonts.getRobotoRegular(mContext));

            final SpinKitView instagramDoSearchSpin = contentView.findViewById(R.id.instagram_do_search_spin);
            final TextView instagramDoSearch = contentView.findViewById(R.id.instagram_do_search);
            instagramDoSearch.setTypeface(Fonts.getRobotoRegular(mContext));

            final SpinKitView vkDoSearchSpin = contentView.findViewById(R.id.vk_do_search_spin);
            final TextView vkDoSearch = contentView.findViewById(R.id.vk_do_search);
            vkDoSearch.setTypeface(Fonts.getRobotoRegular(mContext));

            // Template for placing each section's IndexView badge at the top end of its section, 6
            // px down. ALIGN_PARENT_END needs API 17, so older devices align to the right edge
            // instead.
            RelativeLayout.LayoutParams indexViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            indexViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                indexViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                indexViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            indexViewParams.topMargin = 6;

            // One adapter for the top photos grid. It is shared by every "result" message, so
            // photos accumulate across messages.
            final PhotosAdapter mPhotosAdapter = new PhotosAdapter(mContext);
            photosGrid.setAdapter(mPhotosAdapter);

            // The socket uses the same base URL as ServerRestClient. A malformed URL is only
            // logged, and socket then stays null.
            try {
                socket = IO.socket(ServerRestClient.getBaseUrl());
            } catch (URISyntaxException e) {
                Log.d("URISyntaxException", e.getMessage());
                e.printStackTrace();
            }

            // Captured for the corner radius applied to the decoded photos in the vk, facebook and
            // instagram rows.
            final Resources res = getResources();

            // All listeners are registered before connect is called further down, so no early
            // message is missed. The connect listener itself does nothing.
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }

            }).on("complete", new Emitter.Listener(){
                // "complete" ends the search. It arrives on the socket's thread, so all view work
                // is posted to the main thread.
                @Override
                public void call(final Object... args) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After the title update, a status text that is still visible means
                            // its source never delivered elements. Its spinner stops and it shows
                            // the not-found text. Sources that were filled had their status text
                            // hidden by their result branch, so they are skipped.
                            activity.setTopbarTitle("Поиск завершен");

                            if (autoruDoSearch.getVisibility() == View.VISIBLE) {
                                autoruDoSearch.setText("Ничего не найдено");
                                autoruDoSearchSpin.setVisibility(View.GONE);
                            }

                            if (avitoDoSearch.getVisibility() == View.VISIBLE) {
                                avitoDoSearchSpin.setVisibility(View.GONE);
                                avitoDoSearch.setText("Ничего не найдено");
                            }

                            if (facebookDoSearch.getVisibility() == View.VISIBLE) {
                                facebookDoSearchSpin.setVisibility(View.GONE);
                                facebookDoSearch.setText("Ничего не найдено");
                            }

                            if (instagramDoSearch.getVisibility() == View.VISIBLE) {
                                instagramDoSearchSpin.setVisibility(View.GONE);
                                instagramDoSearch.setText("Ничего не найдено");
                            }

                            if (vkDoSearch.getVisibility() == View.VISIBLE) {
                                vkDoSearchSpin.setVisibility(View.GONE);
                                vkDoSearch.setText("Ничего не найдено");
                            }

                            // The payload is taken as a JSONObject with an int "index". If the key
                            // is missing or not a number, resultIndex stays 0 and the score reads
                            // "0%".
                            JSONObject data = (JSONObject) args[0];

                            int resultIndex = 0;

                            try {
                                resultIndex = data.getInt("index");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The score panel stays hidden in the layout until this point.
                            LinearLayout result = contentView.findViewById(R.id.result);

                            TextView result_index = result.findViewById(R.id.result_index);
                            result_index.setTypeface(Fonts.getRobotoCondensedBold(mContext));

                            TextView result_index_text = result.findViewById(R.id.result_index_text);
                            result_index_text.setTypeface(Fonts.getRobotoCondensed(mContext));

                            TextView result_text = result.findViewById(R.id.result_text);
                            result_text.setTypeface(Fonts.getRobotoCondensed(mContext));

                            // %% is a literal percent sign, so an index of 87 is shown as "87%".
                            result_index.setText(String.format("%s%%", String.valueOf(resultIndex)));

                            // Cached results show the cache note and replace the prompt text with
                            // the refresh_or_search string. Fresh results keep the prompt text
                            // from the layout.
                            if (is_cache == 1) {
                                TextView result_from_cache = result.findViewById(R.id.result_from_cache);
                                result_from_cache.setTypeface(Fonts.getRobotoCondensed(mContext));
                                result_from_cache.setVisibility(View.VISIBLE);
                                result_text.setText(R.string.refresh_or_search);
                            }

                            // Tapping the prompt calls the activity's onBackPressed, which leaves
                            // this result screen.
                            result_text.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.onBackPressed();
                                }
                            });

                            result.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).on("result", new Emitter.Listener(){
                // Each "result" message carries the findings of one source. The message is stored
                // before it is parsed. A message without "type" changes nothing else on screen.
                @Override
                public void call(Object... args) {
                    // The cast assumes the first event argument is a JSONObject.
                    final JSONObject data = (JSONObject) args[0];

                    // The array grows on the socket thread. Its full serialized form is then
                    // passed to DataStorage.setData, so the stored text covers every message
                    // received up to this one.
                    resultData.put(data);
                    DataStorage.setData(resultData.toString());

                    Log.d("api result", data.toString());

                    if (data != null && data.has("type")) {
                        try {

                            JSONArray elements;
                            // A missing "elements" key is treated as an empty array, which sends
                            // the per-type branches below down their empty path.
                            if (data.has("elements")) {
                                elements = data.getJSONArray("elements");
                                if (elements.length() > 0) {
                                    // Names and photos from every type are merged into the two
                                    // shared sections on the main thread, separately from the
                                    // per-type sections.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // names is created anew for each message. Its contains
                                            // check therefore drops repeats only among this
                                            // message's elements, not against names shown by
                                            // earlier messages.
                                            List<String> names = new ArrayList<>();
                                            for (int ii = 0; ii < elements.length(); ii++) {
                                                JSONObject json;
                                                String photo;
                                                String name = null;
                                                try {
                                                    // If an element fails to parse, it is logged. name
                                                    // stays null, so no name row is added for it.
                                                    json = elements.getJSONObject(ii);
                                                    // The photo string goes to PhotosItem as it is. Any
                                                    // photo makes the photos section visible.
                                                    if (json.has("photo")) {
                                                        photo = json.getString("photo");
                                                        mPhotosAdapter.add(new PhotosItem(photo));
                                                        numberPhotosLayout.setVisibility(View.VISIBLE);
                                                    }
                                                    if (json.has("name")) {
                                                        name = json.getString("name");
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // For a JSON null, org.json's getString returns the
                                                // text "null". That text is skipped here, along with
                                                // a missing name.
                                                if (name != null && !names.contains(name) && !name.equals("null")) {
                                                    names.add(name);
                                                    TextView nameText = new TextView(mContext);
                                                    nameText.setTypeface(Fonts.getRobotoCondensed(mContext));
                                                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                                    // Context.getColor needs API 23, so older devices
                                                    // read the color through Resources instead.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        nameText.setTextColor(mContext.getColor(R.color.mainTextColor));
                                                    } else {
                                                        nameText.setTextColor(getActivity().getResources().getColor(R.color.mainTextColor));
                                                    }
                                                    nameText.setText(name);
                                                    nameText.setPadding(0, 5, 0, 5);
                                                    namesList.addView(nameText);
                                                    numberNamesLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                elements = new JSONArray();
                            }

                            // The presence of "type" was checked above. index is the per-source
                            // score text passed to IndexView, and defaults to "0" when the message
                            // has none.
                            String type = data.getString("type");
                            final String index;
                            if (data.has("index")) {
                                index = data.getString("index");
                            } else {
                                index = "0";
                            }

                            // Maps type to a branch: "vk_2012" to 0, "vk" to 1, "facebook" to 2,
                            // "instagram" to 3, "avito" to 4 and "avinfo" to 5. Any other type
                            // keeps -1 and matches no case, so only the storage and the names and
                            // photos merge above apply to it.
                            int action = -1;
                            switch (type) {
                                case "vk":
                                    action = 1;
                                    break;
                                case "vk_2012":
                                    action = 0;
                                    break;
                                case "facebook":
                                    action = 2;
                                    break;
                                case "instagram":
                                    action = 3;
                                    break;
                                case "avito":
                                    action = 4;
                                    break;
                                case "avinfo":
                                    action = 5;
                                    break;
                            }

                            switch (action) {
                                // Hides the vk status views in their own post, even for an empty
                                // list. The not-found post of the empty branch below then writes
                                // to a text that is already hidden.
                                case 0:
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            vkDoSearch.setVisibility(View.GONE);
                                            vkDoSearchSpin.setVisibility(View.GONE);
                                        }
                                    });
                                    // vk_2012 results also fill the vk area below
                                case 1:
                                    final RelativeLayout vkAreaLayout;
                                    // Only "vk" draws into vk_vip_area_layout. "vk_2012" arrives
                                    // here through the fallthrough and draws into vk_area_layout.
                                    if (type.equals("vk")) {
                                        vkAreaLayout = contentView.findViewById(R.id.vk_vip_area_layout);
                                    } else {
                                        vkAreaLayout = contentView.findViewById(R.id.vk_area_layout);
                                    }
                                    final TableLayout vkAreaItems = vkAreaLayout.findViewById(R.id.vk_area_items);
                                    if (elements.length() > 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                vkDoSearch.setVisibility(View.GONE);
                                                vkDoSearchSpin.setVisibility(View.GONE);
                                                // The badge shows this message's index at the spot
                                                // set by indexViewParams. It gets its own
                                                // LayoutParams built from that template.
                                                RelativeLayout indexView = new IndexView(mContext, index).getView();
                                                vkAreaLayout.addView(indexView, new RelativeLayout.LayoutParams(indexViewParams));
                                                for (int ii = 0; ii < elements.length(); ii++) {
                                                    JSONObject json;
                                                    // The row is inflated with a null parent, so the
                                                    // root layout attributes of the item layout are
                                                    // dropped. The table's defaults apply once the row
                                                    // is added.
                                                    LinearLayout vkAreaItem = (LinearLayout) inflater.inflate(R.layout.fragment_vk_item, null);
                                                    RoundedImageView vkItemPhoto = vkAreaItem.findViewById(R.id.vkItemPhoto);
                                                    TextView vkItemName = vkAreaItem.findViewById(R.id.vkItemName);
                                                    ImageView vkItemLine = vkAreaItem.findViewById(R.id.vkItemLine);
                                                    // The divider under the last row is hidden. For n
                                                    // elements, only the first n-1 rows show a line.
                                                    if (ii == elements.length()-1){
                                                        vkItemLine.setVisibility(View.GONE);
                                                    }
                                                    vkItemName.setTypeface(Fonts.getRobotoCondensed(mContext));
                                                    try {
                                                        json = elements.getJSONObject(ii);
                                                        if (json.has("photo")) {
                                                            String photo = json.getString("photo");
                                                            vkItemPhoto.setCornerRadius(res.getDimensionPixelSize(R.dimen.corners));
                                                            // Here photo holds base64 image data. Bytes that are
                                                            // not an image decode to a null bitmap, and the
                                                            // photo is then left empty.
                                                            byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
                                                            vkItemPhoto.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                                                        }
                                                        if (json.has("name")) {
                                                            vkItemName.setText(json.getString("name"));
                                                        }
                                                        // Rows with a link open it in an external viewer
                                                        // when tapped. Rows without one get no click
                                                        // listener.
                                                        if (json.has("link")) {
                                                            final String link = json.getString("link");
                                                            vkAreaItem.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                                    i.setData(Uri.parse(link));
                                                                    startActivity(i);
                                                                }
                                                            });
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // The row is added even when a JSON error stopped it
                                                    // part way, in which case it shows only the fields
                                                    // set before the error.
                                                    vkAreaItems.addView(vkAreaItem);
                                                    // The section becomes visible as soon as its first
                                                    // row is added.
                                                    vkAreaLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    } else {
                                        // An empty vk result stops the spinner and shows the
                                        // not-found text, as the instagram branch does.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                vkDoSearch.setText("Ничего не найдено");
                                                vkDoSearchSpin.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    break;
                                // Builds rows the same way as vk, for "facebook", into
                                // fb_area_layout. An empty list does nothing here, so its status
                                // text stays visible until "complete" marks it not found.
                                case 2:
                                    final RelativeLayout fbAreaLayout = contentView.findViewById(R.id.fb_area_layout);
                                    final TableLayout fbAreaItems = fbAreaLayout.findViewById(R.id.fb_area_items);
                                    if (elements.length() > 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                facebookDoSearchSpin.setVisibility(View.GONE);
                                                facebookDoSearch.setVisibility(View.GONE);
                                                RelativeLayout indexView = new IndexView(mContext, index).getView();
                                                fbAreaLayout.addView(indexView, new RelativeLayout.LayoutParams(indexViewParams));
                                                for (int ii = 0; ii < elements.length(); ii++) {
                                                    JSONObject json;
                                                    LinearLayout fbAreaItem = (LinearLayout) inflater.inflate(R.layout.fragment_fb_item, null);
                                                    RoundedImageView fbItemPhoto = fbAreaItem.findViewById(R.id.fbItemPhoto);
                                                    TextView fbItemName = fbAreaItem.findViewById(R.id.fbItemName);
                                                    ImageView fbItemLine = fbAreaItem.findViewById(R.id.fbItemLine);
                                                    if (ii == elements.length()-1){
                                                        fbItemLine.setVisibility(View.GONE);
                                                    }
                                                    fbItemName.setTypeface(Fonts.getRobotoCondensed(mContext));
                                                    try {
                                                        json = elements.getJSONObject(ii);
                                                        if (json.has("photo")) {
                                                            String photo = json.getString("photo");
                                                            fbItemPhoto.setCornerRadius(res.getDimensionPixelSize(R.dimen.corners));
                                                            byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
                                                            fbItemPhoto.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                                                        }
                                                        if (json.has("name")) {
                                                            fbItemName.setText(json.getString("name"));
                                                        }
                                                        if (json.has("link")) {
                                                            final String link = json.getString("link");
                                                            fbAreaItem.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                                    i.setData(Uri.parse(link));
                                                                    startActivity(i);
                                                                }
                                                            });
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    fbAreaItems.addView(fbAreaItem);
                                                    fbAreaLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                // Builds rows the same way for "instagram". An empty list ends its
                                // spinner and shows the not-found text right away.
                                case 3:
                                    final RelativeLayout instagramAreaLayout = contentView.findViewById(R.id.instagram_area_layout);
                                    final TableLayout instagramAreaItems = instagramAreaLayout.findViewById(R.id.instagram_area_items);
                                    if (elements.length() > 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                instagramDoSearchSpin.setVisibility(View.GONE);
                                                instagramDoSearch.setVisibility(View.GONE);
                                                RelativeLayout indexView = new IndexView(mContext, index).getView();
                                                instagramAreaLayout.addView(indexView, new RelativeLayout.LayoutParams(indexViewParams));
                                                for (int ii = 0; ii < elements.length(); ii++) {
                                                    JSONObject json;
                                                    LinearLayout instagramAreaItem = (LinearLayout) inflater.inflate(R.layout.fragment_instagram_item, null);
                                                    RoundedImageView instagramItemPhoto = instagramAreaItem.findViewById(R.id.instagramItemPhoto);
                                                    TextView instagramItemName = instagramAreaItem.findViewById(R.id.instagramItemName);
                                                    ImageView instagramItemLine = instagramAreaItem.findViewById(R.id.instagramItemLine);
                                                    if (ii == elements.length()-1){
                                                        instagramItemLine.setVisibility(View.GONE);
                                                    }
                                                    instagramItemName.setTypeface(Fonts.getRobotoCondensed(mContext));
                                                    try {
                                                        json = elements.getJSONObject(ii);
                                                        if (json.has("photo")) {
                                                            String photo = json.getString("photo");
                                                            instagramItemPhoto.setCornerRadius(res.getDimensionPixelSize(R.dimen.corners));
                                                            byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
                                                            instagramItemPhoto.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                                                        }
                                                        if (json.has("name")) {
                                                            instagramItemName.setText(json.getString("name"));
                                                        }
                                                        if (json.has("link")) {
                                                            final String link = json.getString("link");
                                                            instagramAreaItem.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                                    i.setData(Uri.parse(link));
                                                                    startActivity(i);
                                                                }
                                                            });
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    instagramAreaItems.addView(instagramAreaItem);
                                                    instagramAreaLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                instagramDoSearchSpin.setVisibility(View.GONE);
                                                instagramDoSearch.setText("Ничего не найдено");
                                            }
                                        });
                                    }
                                    break;
                                // "avito" results show at most three rows. Longer lists also get a
                                // count and a link to the full list.
                                case 4:
                                    final RelativeLayout avitoAreaLayout = contentView.findViewById(R.id.avito_area_layout);
                                    final TableLayout avitoAreaItems = avitoAreaLayout.findViewById(R.id.avito_area_items);
                                    final RelativeLayout announcementsLayout = avitoAreaLayout.findViewById(R.id.announcementsLayout);
                                    if (elements.length() > 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                avitoDoSearchSpin.setVisibility(View.GONE);
                                                avitoDoSearch.setVisibility(View.GONE);
                                                RelativeLayout indexView = new IndexView(mContext, index).getView();
                                                avitoAreaLayout.addView(indexView, new RelativeLayout.LayoutParams(indexViewParams));
                                                // max caps the number of rows drawn. For example, 5
                                                // elements draw 3 rows and show "(5)", while 3
                                                // elements draw all 3 with no count.
                                                int max = elements.length();
                                                if (elements.length() > 3) {
                                                    TextView announcementsText = avitoAreaLayout.findViewById(R.id.announcementsText);
                                                    announcementsText.setTypeface(Fonts.getRobotoRegular(mContext));
                                                    TextView announcements = avitoAreaLayout.findViewById(R.id.announcements);
                                                    announcements.setTypeface(Fonts.getRobotoRegular(mContext));
                                                    announcements.setText(String.format("(%s)", String.valueOf(elements.length())));
                                                    announcementsLayout.setVisibility(View.VISIBLE);
                                                    // Opens the full list in FragmentAvito with the same
                                                    // search id and number details.
                                                    announcementsLayout.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            FragmentAvito f = FragmentAvito.newInstance(id, phone, operator, region);
                                                            activity.replaceFragment("Объявления avito", f);
                                                        }
                                                    });
                                                    max = 3;
                                                }
                                                for (int ii = 0; ii < max; ii++) {
                                                    JSONObject json;
                                                    LinearLayout avitoAreaItem = (LinearLayout) inflater.inflate(R.layout.fragment_avito_item, null);
                                                    RoundedImageView avitoItemPhoto = avitoAreaItem.findViewById(R.id.avitoItemPhoto);
                                                    TextView avitoItemName = avitoAreaItem.findViewById(R.id.avitoItemName);
                                                    avitoItemName.setTypeface(Fonts.getRobotoRegular(mContext));
                                                    TextView avitoItemCost = avitoAreaItem.findViewById(R.id.avitoItemCost);
                                                    avitoItemCost.setTypeface(Fonts.getRobotoBold(mContext));
                                                    ImageView avitoItemLine = avitoAreaItem.findViewById(R.id.avitoItemLine);
                                                    // The last drawn row drops its divider only when no
                                                    // element was cut off. With 5 elements, max is 3 and
                                                    // 3 >= 5 fails, so row 3 keeps its line. With 2
                                                    // elements, row 2 hides it.
                                                    if (ii == max-1 && max >= elements.length()){
                                                        avitoItemLine.setVisibility(View.GONE);
                                                    }
                                                    try {
                                                        json = elements.getJSONObject(ii);
                                                        if (json.has("title")) {
                                                            avitoItemName.setText(json.getString("title"));
                                                        }
                                                        if (json.has("price")) {
                                                            // The price text is shown as given, followed by "
                                                            // р".
                                                            avitoItemCost.setText(String.format("%s р", json.getString("price")));
                                                        }
                                                        // Only the first image URL is loaded, through
                                                        // Picasso with the nophoto placeholder. A missing or
                                                        // empty images array shows nophoto directly.
                                                        if (json.has("images")) {
                                                            JSONArray imagesArr = json.getJSONArray("images");
                                                            if (imagesArr.length() > 0) {
                                                                Log.d("avitoImage", imagesArr.getString(0));
                                                                // If Picasso's load or into throws, the catch logs
                                                                // the error and shows nophoto instead.
                                                                try {
                                                                    Picasso.get().load(imagesArr.getString(0)).placeholder(R.drawable.nophoto).into(avitoItemPhoto);
                                                                } catch (Exception e) {
                                                                    Log.d("avitoImageError", e.getMessage());
                                                                    avitoItemPhoto.setImageResource(R.drawable.nophoto);
                                                                }
                                                            } else {
                                                                avitoItemPhoto.setImageResource(R.drawable.nophoto);
                                                            }
                                                        } else {
                                                            avitoItemPhoto.setImageResource(R.drawable.nophoto);
                                                        }
                                                        // A tap opens FragmentAvitoItem with this element's
                                                        // JSON object. The listener and the row are added
                                                        // only after parsing succeeds, so an element with a
                                                        // JSON error gets no row at all.
                                                        avitoAreaItem.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                FragmentAvitoItem f = FragmentAvitoItem.newInstance(id, phone, operator, region, json);
                                                                activity.replaceFragment("Объявления avito", f);
                                                            }
                                                        });
                                                        avitoAreaItems.addView(avitoAreaItem);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                avitoAreaLayout.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                avitoDoSearchSpin.setVisibility(View.GONE);
                                                avitoDoSearch.setText("Ничего не найдено");
                                            }
                                        });
                                    }
                                    break;
                                // This section reads three arrays from the message itself rather
                                // than from elements: "avinfo", "antiparkon" and "gibdd".
                                // getJSONArray throws if any of them is missing. The outer catch
                                // then logs the error with nothing drawn, and the autoru status is
                                // left for "complete".
                                case 5:
                                    final RelativeLayout avinfoAreaLayout = contentView.findViewById(R.id.autoru_area_layout);
                                    final TableLayout avinfoAreaItems = avinfoAreaLayout.findViewById(R.id.autoru_area_items);
                                    final JSONArray avinfoElements = data.getJSONArray("avinfo");
                                    final JSONArray antiparkonElements = data.getJSONArray("antiparkon");
                                    final JSONArray gibddElements = data.getJSONArray("gibdd");
                                    // The section is drawn if any of the three arrays has entries.
                                    // If all three are empty, the spinner stops and the not-found
                                    // text is shown.
                                    if (avinfoElements.length() > 0 || antiparkonElements.length() > 0 || gibddElements.length() > 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                autoruDoSearchSpin.setVisibility(View.GONE);
                                                autoruDoSearch.setVisibility(View.GONE);
                                                JSONObject json;
                                                RelativeLayout indexView = new IndexView(mContext, index).getView();
                                                avinfoAreaLayout.addView(indexView, new RelativeLayout.LayoutParams(indexViewParams));
                                                // Holds the divider of the last row added across the
                                                // three loops, which run in the order antiparkon,
                                                // gibdd, avinfo. After the loops, only that divider
                                                // is hidden. For example, 2 antiparkon rows, no
                                                // gibdd and 1 avinfo row leave the avinfo line
                                                // hidden and both antiparkon lines shown.
                                                ImageView autoruItemLine = null;
                                                if (antiparkonElements.length() > 0) {
                                                    for (int ii = 0; ii < antiparkonElements.length(); ii++) {

                                                        LinearLayout autoruAreaItem = (LinearLayout) inflater.inflate(R.layout.fragment_autoru_antiparkon, null);
                                                        TextView antiparkon_model = autoruAreaItem.findViewById(R.id.antiparkon_model);
                                                        antiparkon_model.setTypeface(Fonts.getRobotoRegular(mContext));
                                                        TextView antiparkon_number = autoruAreaItem.findViewById(R.id.antiparkon_number);
                                                        antiparkon_number.setTypeface(Fonts.getRobotoBold(mContext));
                                                        try {
                                                            json = antiparkonElements.getJSONObject(ii);

                                                            if (json.has("marka")) {
                                                                antiparkon_model.setText(json.getString("marka"));
                                                            }

                                                            if (json.has("number")) {
                                                                // Spaces out a plate made of one letter, three
                                                                // digits, two letters and two or three digits, so
                                                                // "A123BC777" becomes "A 123 BC 777". Other strings
                                                                // are left unchanged.
                                                                antiparkon_number.setText(json.getString("number").replaceAll("(\\p{L}{1})([0-9]{3})(\\p{L}{2})([0-9]{2,3})", "$1 $2 $3 $4"));
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        avinfoAreaItems.addView(autoruAreaItem);

                                                        autoruItemLine = autoruAreaItem.findViewById(R.id.antiparkon_line);
                                                    }
                                                }

                                                if (gibddElements.length() > 0) {
                                                    for (int ii = 0; ii < gibddElements.length(); ii++) {

                                                        LinearLayout autoruAreaItem = (LinearLayout) inflater.inflate(R.layout.fragment_autoru_gibdd, null);
                                                        TextView gibdd_model = autoruAreaItem.findViewById(R.id.gibdd_model);
                                                        gibdd_model.setTypeface(Fonts.getRobotoRegular(mContext));
                                                        TextView gibdd_number = autoruAreaItem.findViewById(R.id.gibdd_number);
                                                        gibdd_number.setTypeface(Fonts.getRobotoBold(mContext));
                                                        try {
                                                            json = gibddElements.getJSONObject(ii);

                                                            // gibdd entries name the model under "model",
                                                            // whereas antiparkon entries use "marka".
                                                            if (json.has("model")) {
                                                                gibdd_model.setText(json.getString("model"));
                                                            }

                                                            if (json.has("number")) {
                                                                gibdd_number.setText(json.getString("number").replaceAll("(\\p{L}{1})([0-9]{3})(\\p{L}{2})([0-9]{2,3})", "$1 $2 $3 $4"));
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        avinfoAreaItems.addView(autoruAreaItem);

                                                        autoruItemLine = autoruAreaItem.findViewById(R.id.gibdd_line);
                                                    }
                                                }

                                                if (avinfoElements.length() > 0) {
                                                    // One adapter slot per avinfo element. A slot is
                                                    // filled only for an element with images, and the
                                                    // others stay null. Each row's grid keeps its own
                                                    // adapter.
                                                    final PhotosAdapter[] mAutoruPhotosAdapter = new PhotosAdapter[avinfoElements.length()];
                                                    for (int ii = 0; ii < avinfoElements.length(); ii++) {

                                                        LinearLayout autoruAreaItem = (LinearLayout) inflater.inflate(R.layout.fragment_autoru_avinfo, null);
                                                        TextView avinfoSource = autoruAreaItem.findViewById(R.id.avinfo_source);
                                                        avinfoSource.setTypeface(Fonts.getRobotoBold(mContext));
                                                        TextView avinfoDate = autoruAreaItem.findViewById(R.id.avinfo_date);
                                                        avinfoDate.setTypeface(Fonts.getRobotoBold(mContext));
                                                        TextView avinfoModel = autoruAreaItem.findViewById(R.id.avinfo_model);
                                                        avinfoModel.setTypeface(Fonts.getRobotoRegular(mContext));
                                                        TextView avinfoDistance = autoruAreaItem.findViewById(R.id.avinfo_distance);
                                                        avinfoDistance.setTypeface(Fonts.getRobotoRegular(mContext));
                                                        TextView avinfoCost = autoruAreaItem.findViewById(R.id.avinfo_cost);
                                                        avinfoCost.setTypeface(Fonts.getRobotoBold(mContext));
                                                        try {
                                                            json = avinfoElements.getJSONObject(ii);

                                                            if (json.has("source")) {
                                                                avinfoSource.setText(json.getString("source"));
                                                            }

                                                            if (json.has("credate")) {
                                                                avinfoDate.setText(json.getString("credate"));
                                                            }

                                                            // The model line is set only when both "marka" and
                                                            // "model" exist, and the two are joined with a
                                                            // space.
                                                            if (json.has("marka") && json.has("model")) {
                                                                avinfoModel.setText(json.getString("marka")+" "+json.getString("model"));
                                                            }

                                                            if (json.has("distance")) {
                                                                String distance_text = json.getString("distance");
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    // On API 24 and above, the number is regrouped with
                                                                    // US separators, so "123456" becomes "123,456". On
                                                                    // older devices, or when it is not a number, the raw
                                                                    // string is shown.
                                                                    distance_text = groupDigits(distance_text);
                                                                }
                                                                avinfoDistance.setText(String.format("Пробег: %s км", distance_text));
                                                                // The distance label is shown only when the key
                                                                // exists. Otherwise it keeps the visibility from its
                                                                // layout, and the price label below works the same
                                                                // way.
                                                                avinfoDistance.setVisibility(View.VISIBLE);
                                                            }

                                                            if (json.has("price")) {
                                                                String price_text = json.getString("price");
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    price_text = groupDigits(price_text);
                                                                }
                                                                avinfoCost.setText(String.format("Цена: %s р", price_text));
                                                                avinfoCost.setVisibility(View.VISIBLE);
                                                            }

                                                            // getJSONArray throws when "images" is absent. The
                                                            // catch below logs it, but the texts already set
                                                            // remain, and the row is still added after the
                                                            // catch.
                                                            JSONArray avinfoPhotos = json.getJSONArray("images");
                                                            if (avinfoPhotos.length() > 0) {
                                                                PhotosGridView avinfoPhotosGrid = autoruAreaItem.findViewById(R.id.avinfoPhotosList);
                                                                mAutoruPhotosAdapter[ii] = new PhotosAdapter(mContext);
                                                                avinfoPhotosGrid.setAdapter(mAutoruPhotosAdapter[ii]);
                                                                // Each image string is passed unchanged to the row's
                                                                // own adapter.
                                                                for (int iii = 0; iii < avinfoPhotos.length(); iii++) {
                                                                    String photo = avinfoPhotos.getString(iii);
                                                                    mAutoruPhotosAdapter[ii].add(new PhotosItem(photo));
                                                                }
                                                                avinfoPhotosGrid.setVisibility(View.VISIBLE);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        avinfoAreaItems.addView(autoruAreaItem);

                                                        autoruItemLine = autoruAreaItem.findViewById(R.id.avinfo_line);
                                                    }
                                                }

                                                // Hides the divider under the bottom row of the
                                                // whole section, whichever of the three lists that
                                                // row came from.
                                                if (autoruItemLine != null) {
                                                    autoruItemLine.setVisibility(View.GONE);
                                                }

                                                avinfoAreaLayout.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                autoruDoSearchSpin.setVisibility(View.GONE);
                                                autoruDoSearch.setText("Ничего не найдено");
                                            }
                                        });
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // All listeners are in place before connecting. The socket.io client queues the emit
            // below until the connection is up, so the request can be sent right away.
            socket.connect();

            if (socket != null) {
                // The request carries only the search id and the cache flag. The server's "result"
                // and "complete" messages answer it.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", id);
                    jsonObject.put("is_cache", is_cache);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("search", jsonObject);
            }
            // Cached so that later onCreateView calls return this view without starting a second
            // search.
            _rootView = contentView;
        }
        return _rootView;
    }

    /**
     * Regroups a number with US separators, or gives back text that is not a number as it is.
     * android.icu's NumberFormat needs API 24, which the callers check.
     */
    private static String groupDigits(String text) {
        // Double.valueOf also accepts forms such as "1e3", which is shown as "1,000". The US
        // number format keeps at most three fraction digits, so "1.23456" becomes "1.235".
        try {
            return NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(text));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return text;
        }
    }

    @Override
    public void onDestroyView() {
        if (_rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) _rootView.getParent();
            parent.removeView(_rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The search's connection and listeners end with the fragment. It has none if its view was
        // never made.
        if (socket != null) {
            // off removes every listener before the disconnect, so no handler runs against this
            // fragment's views afterwards.
            socket.off();
            socket.disconnect();
        }
        super.onDestroy();
    }


    /**
     * Forwards a URI to the host's listener when one is attached, and does nothing otherwise.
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
     * Callback a host can implement to receive the URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
