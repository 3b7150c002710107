/*
 * Stand-in for the Play billing client (its 1.x API, which the app calls): the store is not
 * rebuilt here. It answers unpaid: no purchases and a purchase flow that ends without one, unless a
 * test sets a purchase with BillingClient.setPurchaseForTest. Product details come from
 * stubs/resources/billing/products.json.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> skusList;
    private String skuType;

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
