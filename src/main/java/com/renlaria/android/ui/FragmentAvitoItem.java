/*
 * Shows the detail page of one listing found for a phone number. newInstance packs the id, phone,
 * operator, region and listing JSON into the arguments bundle. onCreate reads them back,
 * formatting the phone and reparsing the JSON, and onCreateView fills the layout from those
 * fields. The first image goes to the large thumbnail and the rest to a grid, where a tapped cell
 * swaps bitmaps with the thumbnail. While attached, the host activity receives Uri events through
 * OnFragmentInteractionListener.
 */
package com.renlaria.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlaria.android.R;
import com.renlaria.android.adapters.PhotosAdapter;
import com.renlaria.android.adapters.PhotosItem;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Фрагмент для вывода подробной страницы объявления с Авито по номеру телефона
 */
public class FragmentAvitoItem extends Fragment {

    /**
     * Listing id taken from the arguments bundle.
     */
    private int id;
    /**
     * After onCreate this holds the formatted phone, not the raw digits passed to newInstance.
     */
    private String phone;
    private String operator;
    private String region;
    /**
     * Listing JSON reparsed from its string form in onCreate; onCreateView reads every displayed
     * field from it.
     */
    private JSONObject item;

    /**
     * Host activity, set in onAttach when it implements the listener and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public FragmentAvitoItem() {
        // Required empty public constructor
    }

    /**
     * @param id Item id
     * @param phone Phone number to search
     * @param operator Operator name by phone code
     * @param region Region name by phone code
     * @param item Item detailed information
     * @return A new instance of fragment FragmentAvitoItem.
     */
    public static FragmentAvitoItem newInstance(int id, String phone, String operator, String region, JSONObject item) {
        // Values go through the arguments bundle rather than fields, because the system recreates
        // fragments with the empty constructor and restores only their arguments.
        FragmentAvitoItem fragment = new FragmentAvitoItem();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("phone", phone);
        args.putString("operator", operator);
        args.putString("region", region);
        // A Bundle cannot hold a JSONObject, so the listing is stored as JSON text and parsed back
        // in onCreate.
        args.putString("item", item.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            id = getArguments().getInt("id");
            phone = getArguments().getString("phone");
            // Rewrites the first run of ten digits with a +7 prefix. For example, 1112223344
            // becomes "+7 (111) 222 - 33 - 44". A string with fewer than ten digits stays
            // unchanged.
            phone = phone.replaceAll("([0-9]{3})([0-9]{3})([0-9]{2})([0-9]{2})", "+7 ($1) $2 - $3 - $4");
            operator = getArguments().getString("operator");
            region = getArguments().getString("region");
            try {
                // If the text does not parse, the exception is only printed and item stays unset.
                item = new JSONObject(getArguments().getString("item"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View _rootView = inflater.inflate(R.layout.fragment_avito_view, container, false);
        TextView tvMainText = (TextView) _rootView.findViewById(R.id.mainText);
        tvMainText.setTypeface(Fonts.getOswaldBold(getContext()));

        // Задаем шрифты
        TextView phoneLabel = (TextView) _rootView.findViewById(R.id.phone_label);
        phoneLabel.setTypeface(Fonts.getRobotoCondensed(getContext()));
        TextView regionLabel = (TextView) _rootView.findViewById(R.id.region_label);
        regionLabel.setTypeface(Fonts.getRobotoCondensed(getContext()));
        TextView operatorLabel = (TextView) _rootView.findViewById(R.id.operator_label);
        operatorLabel.setTypeface(Fonts.getRobotoCondensed(getContext()));
        // Задаем текст
        TextView phoneLabelText = (TextView) _rootView.findViewById(R.id.phone_content);
        phoneLabelText.setTypeface(Fonts.getRobotoRegular(getContext()));
        phoneLabelText.setText(phone);
        TextView regionLabelText = (TextView) _rootView.findViewById(R.id.region_content);
        regionLabelText.setTypeface(Fonts.getRobotoRegular(getContext()));
        regionLabelText.setText(region);
        TextView operatorLabelText = (TextView) _rootView.findViewById(R.id.operator_content);
        operatorLabelText.setTypeface(Fonts.getRobotoRegular(getContext()));
        operatorLabelText.setText(operator);

        TextView tvId = (TextView) _rootView.findViewById(R.id.avitoId); // ID объявления
        tvId.setTypeface(Fonts.getRobotoMedium(getContext()));
        TextView tvTm = (TextView) _rootView.findViewById(R.id.avitoTm); // Дата размещения
        tvTm.setTypeface(Fonts.getRobotoRegular(getContext()));
        TextView tvTitle = (TextView) _rootView.findViewById(R.id.title); // Заголовок объявления
        tvTitle.setTypeface(Fonts.getRobotoBold(getContext()));
        TextView tvDescr = (TextView) _rootView.findViewById(R.id.descr); // Описание объявления
        tvDescr.setTypeface(Fonts.getRobotoCondensed(getContext()));
        TextView tvCost = (TextView) _rootView.findViewById(R.id.cost); // Цена объявления
        tvCost.setTypeface(Fonts.getRobotoBold(getContext()));
        TextView tvSeller = (TextView) _rootView.findViewById(R.id.seller); // Имя продавца
        tvSeller.setTypeface(Fonts.getRobotoRegular(getContext()));
        TextView tvAddress = (TextView) _rootView.findViewById(R.id.address); // Адреса местоположения объявления
        tvAddress.setTypeface(Fonts.getRobotoRegular(getContext()));

        LinearLayout avitoParams = (LinearLayout) _rootView.findViewById(R.id.avitoParams); // Список свойств объявления
        RoundedImageView ivThumb = (RoundedImageView) _rootView.findViewById(R.id.photo); // Миниатюра объявления

        // Список дополнительных фотографий объявления
        final GridView photosList = (GridView) _rootView.findViewById(R.id.photosList);
        // Tapping a grid cell swaps bitmaps: the tapped photo moves into the large thumbnail and
        // the old thumbnail takes its place in the cell, so no image drops out of view. Both views
        // must hold a RoundedDrawable at that moment, or the casts throw.
        photosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // При нажатии на изображение из списка замещаем миниатюру этим изображением
                RoundedImageView ivPhoto = (RoundedImageView) view.findViewById(R.id.photo);
                Bitmap large = ((RoundedDrawable) ivPhoto.getDrawable()).getSourceBitmap();
                Bitmap small = ((RoundedDrawable) ivThumb.getDrawable()).getSourceBitmap();
                ivThumb.setImageBitmap(large);
                ivPhoto.setImageBitmap(small);
            }
        });
        // The adapter starts empty and is filled below from the image URLs after index 0.
        PhotosAdapter photosAdapter = new PhotosAdapter(getContext());
        photosList.setAdapter(photosAdapter);

        // Every lookup here throws JSONException when its key is absent. The first missing key
        // jumps to the catch, so all later fields, params and images are left unset.
        try {
            tvId.setText(String.format("№ %s", item.getString("Id")));
            // Keeps only the date from a "YYYY-MM-DD hh:mm:ss" stamp and reorders it as
            // "DD/MM/YYYY". A value in any other shape is shown as received.
            String tm = item.getString("time").replaceAll(
                    "([0-9]{4})-([0-9]{2})-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2})", "$3/$2/$1");
            tvTm.setText(String.format(", размещено %s", tm));
            tvTitle.setText(item.getString("title"));
            tvDescr.setText(item.getString("description"));
            tvCost.setText(String.format("%s р.", item.getString("price")));
            tvSeller.setText(item.getString("name"));

            // Подготавливаем локацию продавца
            List<String> addrBlocks = new ArrayList<>();
            if (!item.getString("region").equals(""))
                addrBlocks.add(item.getString("region"));
            if (!item.getString("city").equals(""))
                addrBlocks.add(item.getString("city"));
            if (!item.getString("district").equals(""))
                addrBlocks.add(item.getString("district"));
            if (!item.getString("address").equals(""))
                addrBlocks.add(item.getString("address"));
            tvAddress.setText(TextUtils.join(", ", addrBlocks));

            // Заносим модули с параметрами для объявления
            JSONArray params = item.getJSONArray("params");
            // Each param becomes one inflated row showing its name and value. The block is made
            // visible only when there is at least one row.
            if (params.length() > 0) {
                for (int i=0; i<params.length(); i++) {
                    JSONObject param = params.getJSONObject(i);
                    // Inflated without a parent; the row is attached by the explicit addView
                    // below.
                    LinearLayout cLayout = (LinearLayout) inflater.inflate(R.layout.fragment_avito_param, null);
                    TextView tvP = (TextView) cLayout.findViewById(R.id.avitoParamName);
                    tvP.setText(param.getString("name"));
                    TextView tvPV = (TextView) cLayout.findViewById(R.id.avitoParamValue);
                    tvPV.setText(param.getString("value"));
                    avitoParams.addView(cLayout);
                }
                avitoParams.setVisibility(View.VISIBLE);
            }

            // Основная миниатюра, если это объявление
            if (item.has("images")) {
                JSONArray images = item.getJSONArray("images");
                if (images.length() > 0) {
                    if (images.getString(0).length() == 0) {
                        ivThumb.setImageResource(R.drawable.nophoto); // Стандартная картинка: нет изображения
                    } else {
                        try {
                            // Picasso shows nophoto while loading. The catch covers exceptions
                            // thrown when the load is started.
                            Picasso.get()
                                    .load(images.getString(0))
                                    .placeholder(R.drawable.nophoto)
                                    .into(ivThumb);
                        } catch (Exception ex) {
                            ivThumb.setImageResource(R.drawable.nophoto); // Стандартная картинка: нет изображения
                        }
                    }

                    // Список остальных изображений, если количество картинок > 1
                    if (images.length() > 1) {
                        for (int i = 1; i<images.length(); i++) {
                            try {
                                // A bad entry is skipped on its own, so the remaining photos are
                                // still added.
                                photosAdapter.add(new PhotosItem(images.getString(i), false));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        photosList.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivThumb.setImageResource(R.drawable.nophoto); // Стандартная картинка: нет изображения
                }
            } else {
                ivThumb.setImageResource(R.drawable.nophoto); // Стандартная картинка: нет изображения
            }
        } catch (JSONException e) {
            e.printStackTrace();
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
        // Dropping the reference keeps the fragment from holding on to a detached activity.
        mListener = null;
    }

    /**
     * Implemented by the host activity to receive the events sent by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
