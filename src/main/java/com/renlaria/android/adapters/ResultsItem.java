package com.renlaria.android.adapters;

/**
 * Pairs a phone with its searchIndex; both are fixed at construction.
 */
public class ResultsItem {
    public final String phone;
    public final String searchIndex;

    public ResultsItem(String p,String s) {
        phone=p;
        searchIndex=s;
    }
}
