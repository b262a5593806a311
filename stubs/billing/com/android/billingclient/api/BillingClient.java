/*
 * Stand-in for Google Play Billing 3.x (not served by any registry here): only the members that
 * StoreManager calls. It answers as a store would for a user who pays nothing: the connection is
 * OK, there are no products and no purchases, and a purchase flow ends cancelled. Products and
 * purchases exist only when a test registers them through StoreStandIn.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : StoreStandIn.products(params.getSkuType())) {
            if (params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** Completes the flow when a test registered the purchase of that product, else cancels it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        for (Purchase purchase : StoreStandIn.purchases(details.getType())) {
            if (purchase.getSku().equals(details.getSku())) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                BillingResult result = new BillingResult(BillingResponseCode.OK, "");
                mListener.onPurchasesUpdated(result, purchases);
                return result;
            }
        }
        BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled");
        mListener.onPurchasesUpdated(cancelled, null);
        return cancelled;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (String type : new String[] {SkuType.INAPP, SkuType.SUBS}) {
            for (Purchase purchase : StoreStandIn.purchases(type)) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                    return;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase"));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                new ArrayList<>(StoreStandIn.purchases(skuType)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
