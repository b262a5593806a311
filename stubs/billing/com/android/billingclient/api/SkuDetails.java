/* Part of the Play Billing stand-in (see BillingClient): a product listed by a test. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mType;
    private final String mSku;
    private final String mPrice;
    private final String mSubscriptionPeriod;

    SkuDetails(String type, String sku, String price, String subscriptionPeriod) {
        mType = type;
        mSku = sku;
        mPrice = price;
        mSubscriptionPeriod = subscriptionPeriod;
    }

    public String getType() {
        return mType;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mSku;
    }

    public String getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }
}
