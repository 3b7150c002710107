/*
 * Passes values between screens through static fields: a raw data string (parsed as a JSON array
 * by FragmentAvito), a second data string and the photo chosen in PhotosAdapter. Every accessor is
 * static, so the lazily built getInstance object holds none of this state. A value lives until it
 * is overwritten or the process ends, and unset fields read as null.
 */
package com.renlaria.android.models;

import com.renlaria.android.adapters.PhotosItem;

public class DataStorage {

    private static volatile DataStorage instance = null;

    private static String data;

    private static String avitoData;

    private static PhotosItem photo;

    public static DataStorage getInstance() {
        if (instance == null) {
            synchronized (DataStorage.class) {
                if (instance == null) {
                    instance = new DataStorage();
                }
            }
        }
        return instance;
    }

    public static void setData(String val) { DataStorage.data = val; }

    public static String getData() { return data; }

    public static void setAvitoData(String val) { DataStorage.avitoData = val; }

    public static String getAvitoData() { return avitoData; }

    public static void setPhoto(PhotosItem val){DataStorage.photo =val;}

    public static PhotosItem getPhoto(){return photo;}

}
