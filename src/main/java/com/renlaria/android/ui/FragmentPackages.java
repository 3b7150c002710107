/*
 * Connects a billing client when the view is made and, once setup reports OK, asks the store for
 * the product ids in R.array.products twice: once as one-time items and once as subscriptions.
 * Each detail the store returns becomes an InAppProduct and a row in packagesList, and clicking a
 * row launches the purchase flow for that product. The results of a flow come back to
 * onPurchasesUpdated on this fragment, which hands each purchase to MainActivity.handlePurchase.
 * The billing client, the inflater and the list are fields because the asynchronous answers need
 * them after onCreateView has returned.
 */
package com.renlaria.android.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renlaria.android.MainActivity;
import com.renlaria.android.R;
import com.renlaria.android.models.InAppProduct;

import java.util.Arrays;
import java.util.List;

/**
 * The store's packages, one row each; tapping a row buys it, and a completed purchase is posted to
 * the server.
 */
public class FragmentPackages extends Fragment implements PurchasesUpdatedListener {

    /**
     * Built anew in each onCreateView, with this fragment as the purchase listener.
     */
    private BillingClient mBillingClient;
    private LinearLayout packagesList;
    /**
     * Kept from onCreateView so that asynchronous answers can still inflate rows.
     */
    private LayoutInflater mInflater;

    public static FragmentPackages newInstance() {
        return new FragmentPackages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_packages, container, false);
        mInflater = inflater;
        TextView tvMainText = (TextView) view.findViewById(R.id.mainText);
        tvMainText.setTypeface(Fonts.getOswaldBold(getContext()));
        packagesList = (LinearLayout) view.findViewById(R.id.packages_list);

        mBillingClient = BillingClient.newBuilder(getContext()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Both types are asked with the same id list. Rows are appended in the order
                    // the two answers arrive, which these calls do not fix.
                    queryProducts(BillingClient.SkuType.INAPP);
                    queryProducts(BillingClient.SkuType.SUBS);
                }
            }

            // Nothing reconnects here, so after a disconnect no more rows load until the view is
            // made again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return view;
    }

    private void queryProducts(String skuType) {
        // The ids come from resources, so getResources() needs the fragment to be attached when
        // setup finishes.
        List<String> skus = Arrays.asList(getResources().getStringArray(R.array.products));
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // getContext() is null once the fragment is detached; the answer is dropped then,
                // because addProduct needs a context for its fonts.
                if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null || getContext() == null) {
                    return;
                }
                for (SkuDetails details : skuDetailsList) {
                    InAppProduct product = new InAppProduct();
                    product.productId = details.getSku();
                    product.storeName = details.getTitle();
                    product.storeDescription = details.getDescription();
                    product.price = details.getPrice();
                    // The flag comes from the type the store reports for the item, not from which
                    // of the two queries asked for it.
                    product.isSubscription = BillingClient.SkuType.SUBS.equals(details.getType());
                    addProduct(product);
                }
            }
        });
    }

    private void addProduct(final InAppProduct product) {
        // The row is inflated with packagesList as its parent only for layout params and is not
        // attached yet; addView below attaches it.
        View row = mInflater.inflate(R.layout.fragment_packages_item, packagesList, false);
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setTypeface(Fonts.getRobotoBold(getContext()));
        title.setText(product.storeName);
        TextView descr = (TextView) row.findViewById(R.id.descr);
        descr.setTypeface(Fonts.getRobotoCondensed(getContext()));
        descr.setText(product.storeDescription);
        TextView cost = (TextView) row.findViewById(R.id.cost);
        cost.setTypeface(Fonts.getRobotoBold(getContext()));
        cost.setText(product.price);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener captures its own product, so each row buys only its own sku and
                // type.
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(product.getSku())
                        .setType(product.getType())
                        .build();
                // The outcome does not return here; it arrives at onPurchasesUpdated.
                mBillingClient.launchBillingFlow(getActivity(), params);
            }
        });
        packagesList.addView(row);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Cancelled or failed flows, and an OK with a null list, hand nothing on.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                MainActivity.handlePurchase(purchase);
            }
        }
    }
}
