/*
 * Part of the Play Billing stand-in: the store's catalogue and the user's purchases. Both are
 * empty until a test registers something; the app itself never calls this class.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StoreStandIn {

    private static final Map<String, List<SkuDetails>> sProducts = new HashMap<>();
    private static final Map<String, List<Purchase>> sPurchases = new HashMap<>();

    private StoreStandIn() {
    }

    /** Lists a product in the store; subscriptionPeriod is null for in-app products. */
    public static void addProduct(String skuType, String sku, String price, String subscriptionPeriod) {
        products(skuType).add(new SkuDetails(skuType, sku, price, subscriptionPeriod));
    }

    /** Records that the user paid for a product: its purchase flow now completes. */
    public static void addPurchase(String skuType, String sku) {
        purchases(skuType).add(new Purchase(sku, "token-" + sku, System.currentTimeMillis()));
    }

    public static void reset() {
        sProducts.clear();
        sPurchases.clear();
    }

    static List<SkuDetails> products(String skuType) {
        return sProducts.computeIfAbsent(skuType, k -> new ArrayList<>());
    }

    static List<Purchase> purchases(String skuType) {
        return sPurchases.computeIfAbsent(skuType, k -> new ArrayList<>());
    }
}
