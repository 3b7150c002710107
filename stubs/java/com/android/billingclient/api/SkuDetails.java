/*
 * Stand-in for the Play billing client (its 1.x API, which the app calls): the store is not
 * rebuilt here. It answers unpaid: no purchases and a purchase flow that ends without one, unless a
 * test sets a purchase with BillingClient.setPurchaseForTest. Product details come from
 * stubs/resources/billing/products.json.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store describes it in JSON. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
