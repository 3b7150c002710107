/*
 * Stand-in for the Play billing client (its 1.x API, which the app calls): the store is not
 * rebuilt here. It answers unpaid: no purchases and a purchase flow that ends without one, unless a
 * test sets a purchase with BillingClient.setPurchaseForTest. Product details come from
 * stubs/resources/billing/products.json.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType;

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
