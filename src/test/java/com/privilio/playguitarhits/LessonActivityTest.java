/*
 * Checks what LessonActivity shows for lessons in different states: free, for sale in the store,
 * missing from the store, already on the device, favorited, bought or subscribed. Store products
 * and purchases are seeded through StoreStandIn before openLesson builds the activity. The tests
 * then read which overlay is visible and which resource the status icon was created from. Buy and
 * subscribe clicks go through the store flow, and the main looper is then idled so the result
 * reaches StoreManager and the overlay is recomputed.
 */
package com.privilio.playguitarhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreStandIn;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LessonActivityTest extends StandInTestBase {

    /**
     * Returns the id of the one visible overlay among buy, download and download-error, or 0 when
     * none is visible. It fails the test if two of them are visible at once.
     */
    private static int visibleOverlay(LessonActivity activity) {
        int[] overlays = {R.id.view_buy, R.id.view_download, R.id.view_download_error};
        int shown = 0;
        for (int id : overlays) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                assertEquals("one overlay at most", 0, shown);
                shown = id;
            }
        }
        return shown;
    }

    /**
     * Compares by the resource id the drawable was inflated from, read through the Robolectric
     * shadow.
     */
    private static int statusIcon(LessonActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.image_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsFreeLessonWithCoverPreviewPartsAndDownloadOverlay() throws Exception {
        LessonActivity activity = openLesson("open-road");

        assertEquals("Open Road", ((TextView) activity.findViewById(R.id.lesson_title)).getText().toString());
        assertEquals("The Wanderers", ((TextView) activity.findViewById(R.id.lesson_artist)).getText().toString());
        assertEquals(activity.getString(R.string.Beginner), ((TextView) activity.findViewById(R.id.text_level)).getText().toString());
        assertEquals(activity.getString(R.string.Rythmique), ((TextView) activity.findViewById(R.id.text_guitar_type)).getText().toString());
        // The preview player is expected to stream part0.mov for this lesson from the server's
        // lessons path.
        SimpleExoPlayer player = (SimpleExoPlayer) ((StyledPlayerView) activity.findViewById(R.id.video_preview)).getPlayer();
        assertEquals(mServer.url() + "/lessons/open-road/part0.mov",
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        ImageView cover = activity.findViewById(R.id.lesson_cover);
        // The cover loads asynchronously, so the test polls until the image view holds Picasso's
        // drawable.
        waitFor(() -> cover.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // Playlist: the "Welcome" cutscene before part 1, then both parts; nothing on the device.
        RecyclerView parts = activity.findViewById(R.id.recycler_parts);
        // Three rows: the Welcome cutscene, then the two parts in order.
        assertEquals(3, parts.getAdapter().getItemCount());
        assertTrue(showsText(row(parts, 0), "Welcome"));
        assertTrue(showsText(row(parts, 1), "Verse chords"));
        assertTrue(showsText(row(parts, 2), "Full Song"));
        // A free lesson with no files on the device shows the download overlay and the download
        // icon.
        assertEquals(R.id.view_download, visibleOverlay(activity));
        assertEquals(R.mipmap.ic_download, statusIcon(activity));
    }

    @Test
    public void overlayFollowsStoreAndDevice() throws Exception {
        // The store product id uses underscores where the lesson id uses hyphens, and the test
        // expects blue_hour to price blue-hour. The null is passed for the subscription period
        // that INAPP products have no use for.
        StoreStandIn.addProduct(BillingClient.SkuType.INAPP, "blue_hour", "$1.99", null);
        LessonActivity listed = openLesson("blue-hour");
        assertEquals(R.id.view_buy, visibleOverlay(listed));
        assertEquals("$1.99", ((TextView) listed.findViewById(R.id.label_price)).getText().toString());
        assertEquals(R.mipmap.ic_lock, statusIcon(listed));

        // No product is seeded for iron-bridge, so instead of a buy overlay the error overlay
        // appears and its rows are disabled.
        LessonActivity unlisted = openLesson("iron-bridge");
        assertEquals(R.id.view_download_error, visibleOverlay(unlisted));
        RecyclerView parts = unlisted.findViewById(R.id.recycler_parts);
        assertFalse("locked rows do not open", row(parts, 0).isEnabled());

        // Once the lesson's files are on the device, no overlay is shown and the status icon
        // becomes the check.
        putLessonOnDevice("open-road");
        LessonActivity downloaded = openLesson("open-road");
        assertEquals(0, visibleOverlay(downloaded));
        assertEquals(R.mipmap.ic_check, statusIcon(downloaded));
    }

    @Test
    public void favoriteButtonTogglesAndFavoritesScreenFollows() {
        LessonActivity activity = openLesson("campfire");
        ImageButton favorite = activity.findViewById(R.id.button_favorite);
        assertEquals(R.drawable.ic_favorite_off, shadowOf(favorite.getDrawable()).getCreatedFromResId());

        favorite.performClick();
        assertEquals(R.drawable.ic_favorite_on, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        // FavoritesActivity is rebuilt after each toggle, so it shows the favorites as they stand
        // at that moment.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertTrue(showsText(row(favorites.findViewById(R.id.recycler_library), 0), "Campfire Song"));

        favorite.performClick();
        assertEquals(R.drawable.ic_favorite_off, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // After the second toggle the list may hold no rows, so the whole window is searched for
        // the title.
        assertFalse(showsText(favorites.getWindow().getDecorView(), "Campfire Song"));
    }

    @Test
    public void buyingGoesThroughStoreAndUnlocksLesson() {
        StoreStandIn.addProduct(BillingClient.SkuType.INAPP, "blue_hour", "$1.99", null);
        LessonActivity activity = openLesson("blue-hour");

        // Unpaid: the store cancels the flow and the lesson stays for sale.
        activity.findViewById(R.id.button_buy).performClick();
        // No purchase is seeded yet, so the store ends the flow without ownership.
        assertFalse(StoreManager.instance(mApp).isLessonPurchased(mApp, "blue-hour"));

        // With the purchase seeded, the second click succeeds. The looper must be idled before
        // ownership and the overlay are checked.
        StoreStandIn.addPurchase(BillingClient.SkuType.INAPP, "blue_hour");
        activity.findViewById(R.id.button_buy).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(StoreManager.instance(mApp).isLessonPurchased(mApp, "blue-hour"));
        assertEquals(R.id.view_download, visibleOverlay(activity));
        assertEquals(R.mipmap.ic_download, statusIcon(activity));
    }

    @Test
    public void lessonOwnedInTheStoreBeforeStartOpensUnlocked() {
        StoreStandIn.addProduct(BillingClient.SkuType.INAPP, "blue_hour", "$1.99", null);
        StoreStandIn.addPurchase(BillingClient.SkuType.INAPP, "blue_hour");
        // A purchase that already exists in the store when the activity opens is enough to unlock
        // the lesson, with no buy click needed.
        assertEquals(R.id.view_download, visibleOverlay(openLesson("blue-hour")));
    }

    @Test
    public void subscribingUnlocksPaidLessons() {
        StoreStandIn.addProduct(BillingClient.SkuType.INAPP, "night_drive", "$1.99", null);
        StoreStandIn.addProduct(BillingClient.SkuType.SUBS, "monthly_sub", "$7.99", "P1M");
        LessonActivity activity = openLesson("night-drive");
        // The subscription price is shown next to the single-lesson price. P1M is an ISO 8601
        // period of one month.
        assertEquals("$7.99", ((TextView) activity.findViewById(R.id.label_sub_price)).getText().toString());

        StoreStandIn.addPurchase(BillingClient.SkuType.SUBS, "monthly_sub");
        activity.findViewById(R.id.button_subscribe).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(StoreManager.instance(mApp).isValidSubscriber());
        assertEquals(R.id.view_download, visibleOverlay(activity));
    }
}
