/*
 * Describes one store product. getSku returns productId, and getType maps isSubscription to "subs"
 * when true and "inapp" otherwise.
 */
package com.renlaria.android.models;

public class InAppProduct {

    public String productId;
    public String storeName;
    public String storeDescription;
    public String price;
    public boolean isSubscription;
    public String currencyIsoCode;
    public Long priceAmountMicros;

    public String getSku() {
        return productId;
    }

    public String getType() {
        return isSubscription ? "subs" : "inapp";
    }
}
