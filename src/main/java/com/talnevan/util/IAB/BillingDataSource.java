/*
 * Holds one BillingClient, built on the first getInstance call, whose constructor starts the
 * connection. Once setup reports OK, it queries owned in-app purchases and product details side by
 * side. Owned purchases, whether from that query or from onPurchasesUpdated after a purchase
 * screen, all pass through processPurchases. That method raises static flags on ObdConnection and
 * acknowledges new purchases. launchBillingFlow relies on skuDetailsMap, which only the details
 * query fills, so it just logs until that reply has arrived.
 */
package com.talnevan.util.IAB;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.obd.probe.ObdConnection;

/**
 * The app's Google Play Billing wrapper. It connects once, reads the in-app products the user
 * owns and turns them into the flags the drawer gate reads:
 * "bw_battery_bundle" (personal package) sets ObdConnection.modeSet,
 * "bw_battery_unlimited" (repair shop package) sets ObdConnection.canFlowing.
 * Only a purchase reported by Play in state PURCHASED sets a flag; without a store nothing does.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "Google IAB";
    private static final String SKU_BUNDLE = "bw_battery_bundle";
    private static final String SKU_UNLIMITED = "bw_battery_unlimited";

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile BillingDataSource sInstance;

    private final BillingClient billingClient;
    private final List<String> knownInappSkus;
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Subscriptions and auto-consumed products are not used by the app (the caller passes null);
     * the parameters keep the wrapper's signature.
     */
    public static BillingDataSource getInstance(Application application, String[] knownInappSkus,
                                                String[] knownSubscriptionSkus, String[] autoConsumeSkus) {
        // Only the first call builds the instance; the arrays passed on later calls are ignored.
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new BillingDataSource(application, knownInappSkus);
                }
            }
        }
        return sInstance;
    }

    private BillingDataSource(Application application, String[] knownInappSkus) {
        // Fixes which products the details query asks for; a product missing from this list never
        // gets details, so launchBillingFlow cannot start a purchase of it.
        this.knownInappSkus = Arrays.asList(knownInappSkus);
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connecting is asynchronous; the outcome arrives in onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "Setup finished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // After a failed setup neither query runs, so the flags keep their values and
        // skuDetailsMap stays empty.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        // Reads ownership on every start, so products bought earlier count too, not only those
        // bought in this session.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    processPurchases(purchases);
                }
            }
        });
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(knownInappSkus)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                    return;
                }
                // The map is filled on a billing callback and read by launchBillingFlow on the
                // caller's thread, so both sides lock on it.
                synchronized (skuDetailsMap) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow, or an OK result with a null list, is only logged and no flag
        // changes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
        } else {
            Log.d(TAG, "Purchase not completed: " + billingResult.getResponseCode());
        }
    }

    private void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // A PENDING purchase is skipped here and counts once a later update reports it as
            // PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // One purchase can carry several product ids; each is checked, and any id other than
            // the two constants is ignored.
            for (String sku : purchase.getSkus()) {
                if (SKU_BUNDLE.equals(sku)) {
                    // This class only ever sets the flags to true and never clears them.
                    ObdConnection.modeSet = true;
                } else if (SKU_UNLIMITED.equals(sku)) {
                    ObdConnection.canFlowing = true;
                }
            }
            // Play refunds purchases that stay unacknowledged, so each unacknowledged PURCHASED
            // one is acknowledged here; the flags above are set whether or not that
            // acknowledgement succeeds.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        Log.d(TAG, "Acknowledge: " + result.getResponseCode());
                    }
                });
            }
        }
    }

    /**
     * Starts the Play purchase screen for a product whose details were loaded at setup; before
     * that (or without a store) nothing happens.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        SkuDetails skuDetails;
        synchronized (skuDetailsMap) {
            // The lookup is made under the lock, and the purchase screen is started outside it.
            skuDetails = skuDetailsMap.get(sku);
        }
        if (skuDetails == null) {
            Log.d(TAG, "No product details for " + sku);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The result of the purchase screen arrives in onPurchasesUpdated, not as a return value
        // here.
        billingClient.launchBillingFlow(activity, params);
    }
}
