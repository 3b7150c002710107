package com.renlaria.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.renlaria.android.adapters.PhotosItem;
import com.renlaria.android.models.DataStorage;
import com.squareup.picasso.Picasso;

/**
 * Shows the photo last tapped in a grid, whole.
 */
public class ImageviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);

        ImageView image = (ImageView) findViewById(R.id.image);
        PhotosItem photo = DataStorage.getPhoto();
        // An isBase item carries its decoded bitmap; any other holds a load string in base64.
        if (photo.isBase) {
            image.setImageBitmap(photo.bitmap);
        } else {
            Picasso.get().load(photo.base64).placeholder(R.drawable.nophoto).into(image);
        }
    }
}
