/*
 * Holds one photo either as a decoded bitmap or as a raw string, with isBase telling PhotosAdapter
 * which one to draw.
 */
package com.renlaria.android.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class PhotosItem {
    public String base64;
    public Bitmap bitmap;
    /**
     * Defaults to true, which covers the bitmap constructor.
     */
    public boolean isBase=true;

    public PhotosItem(Bitmap img) {
        bitmap=img;
    }
    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
     * returns null for bytes that are not an image.
     */
    public PhotosItem(String img) {
        base64=img;
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        bitmap =  BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
    public PhotosItem(String img,boolean isBase) {
        base64=img;
        this.isBase=isBase;
        // With isBase false no decoding happens, and bitmap stays null.
        if (isBase) {
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            bitmap =  BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
    }
}
