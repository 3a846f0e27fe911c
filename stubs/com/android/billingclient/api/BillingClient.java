package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient. It answers unpaid: no purchases, no product
 * details, and a purchase flow that ends with BILLING_UNAVAILABLE. Only a test's own call to
 * setTestAnswers makes it answer otherwise.
 */
public class BillingClient {

    public static final class BillingResponseCode {

        public static final int OK = 0;

        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {
        }
    }

    private static List<SkuDetails> testSkuDetails = Collections.emptyList();
    private static List<Purchase> testPurchases = Collections.emptyList();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the products the store offers, and the purchases it holds and completes.
     */
    public static void setTestAnswers(List<SkuDetails> skuDetails, List<Purchase> purchases) {
        testSkuDetails = skuDetails;
        testPurchases = purchases;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The details of those products the store offers; unknown ids are left out.
     */
    public List<SkuDetails> querySkuDetails(List<String> skus) {
        List<SkuDetails> result = new ArrayList<>();
        for (SkuDetails details : testSkuDetails) {
            if (skus.contains(details.getSku())) {
                result.add(details);
            }
        }
        return result;
    }

    public List<Purchase> queryPurchases() {
        return new ArrayList<>(testPurchases);
    }

    /**
     * The outcome goes to the listener, as the store's purchase screen would report it.
     */
    public BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        // The listener is told here, before this returns, while the real client reports later,
        // after the purchase screen closes.
        if (testPurchases.isEmpty()) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Purchases are not available in this build"), null);
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, null), queryPurchases());
        }
        return new BillingResult(BillingResponseCode.OK, null);
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
