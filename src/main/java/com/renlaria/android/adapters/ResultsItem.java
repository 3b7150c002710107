/*
 * Immutable pair of a phone string and its search index, the row model used by ResultsAdapter.
 */
package com.renlaria.android.adapters;

public class ResultsItem {
    public final String phone;
    public final String searchIndex;

    public ResultsItem(String phone,String searchIndex) {
        this.phone=phone;
        this.searchIndex=searchIndex;
    }
}
