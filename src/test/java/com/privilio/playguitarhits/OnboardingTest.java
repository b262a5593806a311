package com.privilio.playguitarhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnboardingTest extends StandInTestBase {

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * The page shown is identified by the resource its background drawable was created from.
     */
    private static int shownPage(SplashActivity splash) {
        ImageView background = splash.findViewById(R.id.background_image);
        return shadowOf(background.getDrawable()).getCreatedFromResId();
    }

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    @Test
    public void nextWalksTheTipsSkipAndBackMoveBetweenPagesAndLaterOpensTheLibrary() {
        SplashActivity splash = launch();
        assertEquals(R.drawable.splash_p1, shownPage(splash));
        assertEquals(splash.getString(R.string.splash_start), text(splash, R.id.button_next));

        // The first Next leaves the start page. Six presses count the tips 1/6 to 6/6 and end on
        // page 7.
        for (int tip = 1; tip <= 6; tip++) {
            splash.findViewById(R.id.button_next).performClick();
            assertEquals(tip + "/6", text(splash, R.id.splash_tip_count));
        }
        assertEquals(R.drawable.splash_p7, shownPage(splash));

        // Back steps one tip back rather than leaving the screen.
        splash.onBackPressed();
        assertEquals("5/6", text(splash, R.id.splash_tip_count));

        // Skip jumps past the remaining tips straight to the subscription offer.
        splash.findViewById(R.id.button_skip).performClick();
        assertEquals(R.drawable.splash_p8, shownPage(splash));
        assertEquals(splash.getString(R.string.splash_trial), text(splash, R.id.button_next));
        assertTrue(text(splash, R.id.label_sub_price).contains("$7.99"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_later).getVisibility());

        splash.findViewById(R.id.button_later).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second launch goes straight to the library, so choosing "later" is remembered.
        SplashActivity again = launch();
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void trialButtonStartsTheSubscriptionPurchase() throws Exception {
        StoreStandIn.addProduct(BillingClient.SkuType.SUBS, "monthly_sub", "$7.99", "P1M");
        SplashActivity splash = launch();
        splash.findViewById(R.id.button_skip).performClick();

        // The store stand-in leaves the user unpaid: the flow ends cancelled.
        splash.findViewById(R.id.button_next).performClick();
        // The condition holds at once; this only runs the main looper so the cancelled flow is
        // delivered.
        waitFor(() -> true);
        assertFalse(StoreManager.instance(splash).isValidSubscriber());
        assertFalse(splash.isFinishing());

        // A purchase registered by the test completes the flow: the offer gives way to the library.
        StoreStandIn.addPurchase(BillingClient.SkuType.SUBS, "monthly_sub");
        splash.findViewById(R.id.button_next).performClick();
        waitFor(splash::isFinishing);
        assertTrue(StoreManager.instance(splash).isValidSubscriber());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
