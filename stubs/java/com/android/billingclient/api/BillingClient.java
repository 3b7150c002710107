/*
 * Stand-in for the Play billing client (its 1.x API, which the app calls): the store is not
 * rebuilt here. It answers unpaid: no purchases and a purchase flow that ends without one, unless a
 * test sets a purchase with BillingClient.setPurchaseForTest. Product details come from
 * stubs/resources/billing/products.json.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Purchases by sku type; only a test's own call puts one here. */
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();

    public static void setPurchaseForTest(String skuType, Purchase purchase) {
        purchases.clear();
        if (purchase != null) {
            purchases.put(skuType, Collections.singletonList(purchase));
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the real 1.x builder needs it to reach Play's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The real client binds to Play's billing service and can fail or disconnect. This stub always
     * reports OK on the next main-looper turn and never calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = purchases.get(skuType);
        return new Purchase.PurchasesResult(BillingResponse.OK, list == null ? new ArrayList<Purchase>() : list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing/products.json")) {
            JSONArray products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < products.length(); i++) {
                SkuDetails details = new SkuDetails(products.getJSONObject(i).toString());
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        } catch (java.io.IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    /**
     * The real client opens Play's purchase screen. This stub shows nothing and reports
     * USER_CANCELED with null unless a test purchase matches the sku.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> list = purchases.get(params.getSkuType());
        final List<Purchase> bought = new ArrayList<>();
        if (list != null) {
            for (Purchase purchase : list) {
                if (purchase.getSku().equals(params.getSku())) {
                    bought.add(purchase);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, bought);
                }
            }
        });
        return BillingResponse.OK;
    }
}
