/*
 * Backs a photo list or grid: each PhotosItem is drawn into an inflated item view, either from its
 * bitmap or, when isBase is false, by having Picasso load its base64 field as a location string.
 * Item views are recycled through convertView, and the ImageView is cached as a view tag so
 * binding skips lookups. Tapping an image puts the item into DataStorage's static photo slot and
 * then starts ImageviewActivity. The intent itself carries no extras, so the slot must be filled
 * before startActivity.
 */
package com.renlaria.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renlaria.android.ImageviewActivity;
import com.renlaria.android.R;
import com.renlaria.android.models.DataStorage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class PhotosAdapter extends BaseAdapter {
    public Context mContext;
    private List<PhotosItem> mItems = new ArrayList<PhotosItem>();
    private final LayoutInflater mInflater;

    public PhotosAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public PhotosAdapter(Context context, List<PhotosItem> objects) {
        mInflater = LayoutInflater.from(context);
        mItems = objects;
    }

    /**
     * Appends the item and calls notifyDataSetChanged so an attached list redraws. After the
     * two-argument constructor this list is the caller's own, so the caller sees the new item too.
     */
    public void add(PhotosItem object) {
        mItems.add(object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public PhotosItem getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever items are inserted before it.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.fragment_photos_item, parent, false);
            // Tag for performance optimization.
            view.setTag(R.id.photo, view.findViewById(R.id.photo));
        } else {
            view = convertView;
        }
        // Both branches above leave the ImageView tagged under R.id.photo, which is what makes
        // this cast hold for new and recycled views alike.
        ImageView img = (ImageView) view.getTag(R.id.photo);
        final PhotosItem item = getItem(position);
        // isBase true means the bitmap was decoded in PhotosItem. If decodeByteArray returned null
        // there, the image is simply left empty.
        if (item.isBase) {
            img.setImageBitmap(item.bitmap);
        } else {
            // Picasso shows nophoto while loading. An exception thrown while building the request
            // also falls back to nophoto.
            try {
                Picasso.get()
                        .load(item.base64)
                        .placeholder(R.drawable.nophoto)
                        .into(img);
            } catch (Exception e) {
                img.setImageResource(R.drawable.nophoto);
            }
        }
        // A new listener is set on every bind, so a recycled view opens the item it shows now, not
        // the one it was inflated for.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ImageviewActivity.class);
                DataStorage.setPhoto(item);
                // NEW_TASK lets the activity start from a non-activity context, and together with
                // MULTIPLE_TASK each tap opens a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                view.getContext().startActivity(intent);
            }
        });
        return view;
    }
}
