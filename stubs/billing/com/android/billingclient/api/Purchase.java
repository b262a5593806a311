/* Part of the Play Billing stand-in (see BillingClient): a purchase registered by a test. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mSku;
    private final String mPurchaseToken;
    private final long mPurchaseTime;

    Purchase(String sku, String purchaseToken, long purchaseTime) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mPurchaseTime = purchaseTime;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAutoRenewing() {
        return true;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            mBillingResult = billingResult;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
