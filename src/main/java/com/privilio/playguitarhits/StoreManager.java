/*
 * Wraps the Play Billing client in one app-wide instance that loads lesson and subscription
 * product details, launches purchase flows, acknowledges completed purchases and records owned
 * items as boolean flags in the "preferences" SharedPreferences file. The constructor opens the
 * billing connection. When setup finishes it loads both product lists and replays existing in-app
 * purchases, so price and purchase lookups return empty or null until those asynchronous queries
 * complete. Results from a purchase flow arrive in onPurchasesUpdated and are acknowledged.
 * onLessonSuccessfullyPurchased then writes the flag and broadcasts ACTION_PURCHASE with the id.
 * Subscription validity is worked out from the owned auto-renewing purchase and its billing period
 * rather than stored.
 */
package com.privilio.playguitarhits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StoreManager implements PurchasesUpdatedListener {

    /**
     * Broadcast action sent after each recorded purchase, so views can refresh.
     */
    public static final String ACTION_PURCHASE = "com.privilio.playguitarhits.purchase.notification";

    /**
     * Extra key carrying the lesson id, or "monthly_sub" for the subscription.
     */
    public static final String ACTION_PRODUCT_ID = "id";

    /**
     * Created lazily by instance() and reused for every later call.
     */
    private static StoreManager sInstance;

    private BillingClient mBillingClient;
    /**
     * Starts as the application context but is replaced by the Activity passed to the purchase
     * methods; preference reads, writes and broadcasts all go through it.
     */
    private Context mContext;
    /**
     * Stays null until the first INAPP query returns OK with at least one product.
     */
    private List<SkuDetails> mSkuDetails;
    private List<SkuDetails> mSubscriptionSkuDetails;

    public static StoreManager instance(Context context) {
        if (sInstance == null) {
            // Keeping the application context means the instance holds no Activity at creation.
            sInstance = new StoreManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isReady() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    /**
     * True only once product details have loaded and one matches the lesson's product id.
     */
    public boolean canPurchaseLesson(Context context, String lessonId) {
        return getSkuDetailsForLesson(lessonId) != null;
    }

    /**
     * Reads the flag through the stored mContext, not the argument; unknown ids give false.
     */
    public boolean isLessonPurchased(Context context, String lessonId) {
        SharedPreferences prefs = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(lessonId, false);
    }

    public String localizedPriceOfLesson(Context context, String lessonId) {
        SkuDetails skuDetails = getSkuDetailsForLesson(lessonId);
        // An empty string covers both details not yet loaded and a lesson with no matching
        // product.
        return skuDetails != null ? skuDetails.getPrice() : "";
    }

    public String localizedPriceOfSubscription(Context context) {
        SkuDetails skuDetails = getSubscriptionSkuDetails();
        return skuDetails != null ? skuDetails.getPrice() : "";
    }

    public void buyLesson(Context context, String lessonId) {
        String sku = getSkuFromLessonId(lessonId);
        // The cast requires callers to pass an Activity, because the billing flow is launched from
        // it.
        purchaseLessonWithSku((Activity) context, sku);
    }

    // SKUs

    public SkuDetails getSkuDetailsForLesson(String lessonId) {
        // Before the loadSkus callback has stored a list, every lesson reports no details.
        if (mSkuDetails == null) return null;
        String sku = getSkuFromLessonId(lessonId);
        for (SkuDetails skuDetails: mSkuDetails) {
            if (skuDetails.getSku().equalsIgnoreCase(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    private StoreManager(Context context) {
        mContext = context;
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("STORE","billing setup finished: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                // These run whatever the response code; each load returns early if the client is
                // not ready.
                loadSkus();
                loadSubscriptionSkus();
                queryPurchases();

            }

            public void onBillingServiceDisconnected() {
                Log.d("STORE","billing service disconnected");
            }
        });
    }

    private List<String> getProductIds(Context context) {
        List<String> productIds = new ArrayList<>();
        List<Lesson> lessons = LessonManager.instance(context).allLessons();
        for (Lesson lesson: lessons) {
            // Free lessons get no product id, so only paid lessons are queried and purchasable.
            if (lesson.free) continue;
            String sku = getSkuFromLessonId(lesson.lessonId);
            productIds.add(sku);
        }
        return productIds;
    }

    public void loadSkus() {
        if (!mBillingClient.isReady()) {
            return;
        }

        List<String> skuList = getProductIds(mContext);
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                // A failed or empty response leaves any previously loaded list in place.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetails.isEmpty()) {
                    mSkuDetails = skuDetails;
                }
            }
        });
    }

    public void loadSubscriptionSkus() {
        if (!mBillingClient.isReady()) {
            return;
        }

        List<String> skuList = new ArrayList<>();
        // The single subscription product; the same string is used as its preference key.
        skuList.add("monthly_sub");
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetails.isEmpty()) {
                    mSubscriptionSkuDetails = skuDetails;
                    for (SkuDetails skuDetail : skuDetails) {
                        Log.d("STORE","SUB SKU: " + skuDetail.getDescription());
                    }
                }
            }
        });
    }

    // PURCHASE

    public void purchaseLessonWithSku(Activity context, String sku) {
        // Does nothing until details are loaded, and a sku that matches no product launches no
        // flow.
        if (mSkuDetails == null) return;
        // Later purchase callbacks write preferences and broadcast through this Activity.
        mContext = context;
        for (SkuDetails skuDetails: mSkuDetails) {
            if (skuDetails.getSku().equalsIgnoreCase(sku)) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                mBillingClient.launchBillingFlow(context, billingFlowParams);
            }
        }
    }

    public void purchaseSubscription(Activity context) {
        mContext = context;
        SkuDetails skuDetails = getSubscriptionSkuDetails();
        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            mBillingClient.launchBillingFlow(context, billingFlowParams);
        }
    }

    // Purchases

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed results are ignored, and purchases still pending are skipped until
        // they arrive as PURCHASED.
        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                acknowledgePurchase(purchase.getSku(), purchase.getPurchaseToken());
            }
        }
    }

    /**
     * The flag is written only after the acknowledgement reports OK, so an unacknowledged purchase
     * leaves the lesson locked.
     */
    void acknowledgePurchase(String sku, String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d("STORE","Acknowledged purchase of " + sku);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The subscription is stored under its product id as is, without the
                    // underscore-to-hyphen conversion lessons get.
                    if (sku.equalsIgnoreCase("monthly_sub")) {
                        onLessonSuccessfullyPurchased("monthly_sub");
                    } else {
                        String lessonId = getLessonIdFromSku(sku);
                        onLessonSuccessfullyPurchased(lessonId);
                    }
                }
            }
        });
    }

    public String getSkuFromLessonId(String lessonId) {
        // For example "intro-lesson" becomes "intro_lesson".
        String sku = lessonId.replace("-","_");
        return sku;
    }

    public String getLessonIdFromSku(String sku) {
        // Reverses the mapping, so a lesson id containing underscores does not round-trip.
        String lessonId = sku.replace("_","-");
        return lessonId;
    }

    void onLessonSuccessfullyPurchased(String lessonId) {
        SharedPreferences prefs = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(lessonId, true);
        // apply() writes to disk in the background, but reads from this preferences object see
        // true at once.
        editor.apply();
        // Send this notification to update the views and UI
        Intent intent = new Intent();
        intent.setAction(ACTION_PURCHASE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ACTION_PRODUCT_ID, lessonId);
        mContext.sendBroadcast(intent);
    }

    public void queryPurchases() {
        // Queries the owned in-app purchases synchronously and records each one without
        // acknowledging it, restoring flags on a new install.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                String sku = purchase.getSku();
                String lessonId = getLessonIdFromSku(sku);
                onLessonSuccessfullyPurchased(lessonId);
            }
        }
    }

    public boolean isValidSubscriber() {
        // Valid only while the computed next renewal still lies in the future.
        Date renewDate = getSubscriptionRenewingDate("monthly_sub");
        Date now = new Date();
        return renewDate != null && now.before(renewDate);
    }

    public boolean isValidCouponSubscriber() {
        Date couponDate = getSubscriptionCouponDate();
        Date now = new Date();
        return couponDate != null && now.before(couponDate);
    }

    public Date getSubscriptionCouponDate() {
        SharedPreferences prefs = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A missing key means no coupon; the value must match the pattern parsed below.
        String endDateStr = prefs.getString("coupon_end_date",null);
        if (endDateStr == null) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return dateFormat.parse(endDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    SkuDetails getSubscriptionSkuDetails() {
        if (mSubscriptionSkuDetails == null || mSubscriptionSkuDetails.isEmpty()) {
            return null;
        }
        for (SkuDetails skuDetails: mSubscriptionSkuDetails) {
            // An exact, case-sensitive match, unlike the lesson lookup.
            if (skuDetails.getSku().equals("monthly_sub")) {
                return skuDetails;
            }
        }
        return null;
    }

    public Date getSubscriptionRenewingDate(String skuId) {
        Purchase purchase = null;
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getPurchasesList() != null) {
            for (Purchase p: purchasesResult.getPurchasesList()) {
                // Only a purchased, auto-renewing subscription counts, so a cancelled one yields
                // null.
                if (p.getSku().equals(skuId)
                        && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && p.isAutoRenewing()) {
                    purchase = p;
                    break;
                }
            }
        }
        SkuDetails skuDetails = null;
        // With no subscription details loaded there is no period to step by.
        if (mSubscriptionSkuDetails == null) return null;
        for (SkuDetails sku: mSubscriptionSkuDetails) {
            if (sku.getSku().equals(skuId)) {
                skuDetails = sku;
                break;
            }
        }
        if (purchase == null || skuDetails == null) return null;
        Date purchaseDate = new Date(purchase.getPurchaseTime());
        Calendar next = Calendar.getInstance();
        next.setTime(purchaseDate);
        Date now = new Date();
        // Steps forward one billing period at a time from the purchase time until passing now. For
        // example, a purchase 40 days ago with "P1M" moves to about 10 days ago, then about 20
        // days ahead, which is returned.
        while (next.getTime().before(now)) {
            // Billing periods arrive as ISO 8601 duration strings such as "P1M".
            String period = skuDetails.getSubscriptionPeriod();
            switch (period) {
                case "P1W":
                    // 168 hours is one week.
                    next.add(Calendar.HOUR, 168);
                    break;
                case "P1M":
                    next.add(Calendar.MONTH,1);
                    break;
                case "P3M":
                    next.add(Calendar.MONTH,3);
                    break;
                case "P6M":
                    next.add(Calendar.MONTH,6);
                    break;
                case "P1Y":
                    next.add(Calendar.YEAR,1);
                    break;
            }
        }
        return next.getTime();
    }

}
