/*
 * Drives the account screens end to end against the server held by StandInTestBase: signup with a
 * coupon, login from the splash screen, the profile page's logged-in and logged-out states, and
 * coupon redemption. Each test types into EditText fields and clicks buttons, then uses waitFor to
 * poll until the asynchronous API call has come back before it asserts on toasts, dialogs,
 * StoreManager's subscription flags and the requests mServer recorded. When a click starts another
 * screen, the test reads the next started Intent from the Robolectric shadow and builds that
 * activity from it itself.
 */
package com.privilio.playguitarhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.DateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends StandInTestBase {

    /**
     * Replaces the whole text of the field with this id. The id must name an EditText in the
     * activity's layout, or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Scans every row type of the catalog adapter and returns true at the first subscription
     * banner. An empty catalog yields false.
     */
    private static boolean showsBanner(HomeActivity home) {
        for (int i = 0; i < home.mCatalogAdapter.getItemCount(); i++) {
            if (home.mCatalogAdapter.getItemViewType(i) == LibraryAdapter.VIEW_TYPE_SUBSCRIPTION_BANNER) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signupCreatesAccountAndRedeemsTypedCoupon() throws Exception {
        // The coupon is registered before signup so the server accepts the code typed below.
        mServer.registerCoupon("WELCOME", "2099-12-31 23:59:59");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.text_email, "ann@example.com");
        type(signup, R.id.text_password, "secret");
        type(signup, R.id.text_code, "WELCOME");
        signup.findViewById(R.id.button_signup).performClick();

        // Signup and coupon redemption both run asynchronously. Polling on the coupon subscriber
        // flag waits for both round trips before the recorded requests are checked.
        waitFor(() -> StoreManager.instance(mApp).isValidCouponSubscriber());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("ann@example.com", mServer.last("signup").get("email"));
        assertEquals("WELCOME", mServer.last("coupon").get("coupon"));

        // The email is now taken.
        signup.findViewById(R.id.button_signup).performClick();
        // The second click sends the same fields again. Requiring count("signup") == 2 proves the
        // request really reached the server, and the single toast is its rejection.
        waitFor(() -> mServer.count("signup") == 2 && ShadowToast.shownToastCount() == 1);
        assertEquals("Registration Failed, Please check your information", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginFromSplashThenProfileShowsEmail() throws Exception {
        boolean[] signedUp = new boolean[1];
        // Creates the account directly through the API, so the UI part of the test starts from an
        // existing user. The callback sets the flag only on success.
        PlayGuitarAPI.getInstance(mApp).signup("bob@example.com", "right", false, "", (success, message) -> signedUp[0] = success);
        waitFor(() -> signedUp[0]);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.button_login).performClick();
        // The splash button only starts an activity. The test builds LoginActivity from that
        // Intent so the extras it carries are kept.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        type(login, R.id.text_email, "bob@example.com");
        type(login, R.id.text_password, "wrong");
        login.findViewById(R.id.button_login).performClick();
        // The wrong password comes first: one failure toast, and the user stays logged out.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(login.getString(R.string.login_failed_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(PlayGuitarAPI.getInstance(mApp).isLoggedIn());

        type(login, R.id.text_password, "right");
        login.findViewById(R.id.button_login).performClick();
        // A successful login finishes LoginActivity, so isFinishing is the signal that the login
        // round trip is over.
        waitFor(login::isFinishing);

        // The library's popup offers the profile.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_popup).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is matched by its title string, not by its position. The loop keeps the last
        // match, and profileItem stays null if no title matches.
        MenuItem profileItem = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(home.getString(R.string.profile))) {
                profileItem = popup.getMenu().getItem(i);
            }
        }
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(profileItem);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("bob@example.com", ((TextView) profile.findViewById(R.id.label_profile_email)).getText().toString());
        // Once logged in, the profile hides both the login and the signup buttons.
        assertEquals(View.GONE, profile.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.button_signup).getVisibility());
    }

    @Test
    public void profileLogsInAndOutAndShowsTheCouponSubscription() throws Exception {
        mServer.registerCoupon("YEAR", "2099-12-31 23:59:59");
        // The controller is kept so this same profile instance can be paused and resumed later in
        // the test.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        // Before any login, no subscription date is shown, and the signup button opens
        // SignupActivity.
        assertEquals(View.GONE, profile.findViewById(R.id.label_subscription_date).getVisibility());
        profile.findViewById(R.id.button_signup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        boolean[] signedUp = new boolean[1];
        // The signup passes the YEAR coupon, and waitFor requires both the signup success and the
        // coupon subscriber flag before moving on.
        PlayGuitarAPI.getInstance(mApp).signup("dee@example.com", "pw", false, "YEAR", (success, message) -> signedUp[0] = success);
        waitFor(() -> signedUp[0] && StoreManager.instance(mApp).isValidCouponSubscriber());
        profile.findViewById(R.id.button_login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        type(login, R.id.text_email, "dee@example.com");
        type(login, R.id.text_password, "pw");
        login.findViewById(R.id.button_login).performClick();
        waitFor(login::isFinishing);

        // Login happened in another activity. The assertions below expect the profile's labels to
        // reflect it only after this pause/resume cycle.
        controller.pause().resume();
        assertEquals("dee@example.com", ((TextView) profile.findViewById(R.id.label_profile_email)).getText().toString());
        // The expected text is the coupon date formatted with the default locale's date format,
        // the same format the label must use.
        assertEquals(DateFormat.getDateInstance().format(StoreManager.instance(mApp).getSubscriptionCouponDate()),
                ((TextView) profile.findViewById(R.id.label_subscription_date)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.label_subscription_title).getVisibility());

        // Logout is checked right after the click with no waitFor, so its effects on the API state
        // and on the labels must be immediate.
        profile.findViewById(R.id.button_logout).performClick();
        assertFalse(PlayGuitarAPI.getInstance(mApp).isLoggedIn());
        assertEquals(profile.getString(R.string.profile_title_not_logged),
                ((TextView) profile.findViewById(R.id.label_profile_title)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.button_logout).getVisibility());
    }

    @Test
    public void registeredCouponUnlocksPaidLessons() throws Exception {
        mServer.registerCoupon("FREEMONTH", "2099-12-31 23:59:59");
        // Marking the catalog as just refreshed keeps HomeActivity from asking the server for a
        // newer catalog while this test runs.
        Preferences.setLatestCatalogRefreshDateToNow(mApp);
        assertTrue(showsBanner(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        type(redeem, R.id.text_code, "FREEMONTH");
        type(redeem, R.id.text_email, "cy@example.com");
        redeem.findViewById(R.id.button_redeem).performClick();
        // A successful redemption shows a dialog, which is what the poll waits for before the
        // subscriber flag is checked.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(StoreManager.instance(mApp).isValidCouponSubscriber());

        // A freshly built HomeActivity drops the subscription banner, and the paid lesson offers
        // download instead of a buy overlay.
        assertFalse(showsBanner(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        LessonActivity lesson = openLesson("iron-bridge");
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.view_download).getVisibility());
    }

    @Test
    public void unknownOrEmptyCouponFails() throws Exception {
        // No email is typed for the unknown code. The failure shows one toast with the redeem
        // failure text.
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        type(redeem, R.id.text_code, "NOPE");
        redeem.findViewById(R.id.button_redeem).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(redeem.getString(R.string.redeem_failed_desc), ShadowToast.getTextOfLatestToast());

        // An empty code also fails, shown by the second toast, and the subscriber flag stays false
        // throughout.
        type(redeem, R.id.text_code, "");
        redeem.findViewById(R.id.button_redeem).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(StoreManager.instance(mApp).isValidCouponSubscriber());
    }
}
