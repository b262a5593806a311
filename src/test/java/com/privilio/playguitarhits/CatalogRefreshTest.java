/*
 * Checks when HomeActivity asks the server for a newer catalog, based on the last-check timestamp
 * kept in preferences. A check one or two hours old sends a request. A newer version replaces the
 * catalog and updates the library shelves, while the same version keeps the existing Catalog
 * object. A timestamp set to now sends no request, and an unreachable server leaves version 1 in
 * place with no local catalog file written.
 */
package com.privilio.playguitarhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CatalogRefreshTest extends StandInTestBase {

    /**
     * Writes the last-check time as yyyy-MM-dd HH:mm:ss text. hours is widened by 3600000L to a
     * long, so the product cannot overflow int. commit stores the value synchronously, before the
     * activity is built.
     */
    private void setLastCheckHoursAgo(int hours) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600000L));
        mApp.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("last_catalog_refresh_date", date).commit();
    }

    @Test
    public void homeDownloadsAndShowsNewerCatalogThenKeepsIt() throws Exception {
        setLastCheckHoursAgo(2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits first for version 2 to be loaded, then for the refresh indicator to go away,
        // before reading the library.
        waitFor(() -> LessonManager.instance(mApp).catalog().version == 2);
        waitFor(() -> home.findViewById(R.id.catalog_refresh_layout).getVisibility() != View.VISIBLE);
        assertNotNull(LessonManager.instance(mApp).lessonWithId("silver-lining"));
        // The newest lesson leads the "latest" shelf (carousel, banner, levels, latest).
        assertTrue(showsText(row(home.findViewById(R.id.recycler_library), 3), "Silver Lining"));

        // An hour later the server still has version 2: the catalog stays.
        Catalog current = LessonManager.instance(mApp).catalog();
        setLastCheckHoursAgo(1);
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The second visit makes the request again (the count reaches 2), but the unchanged
        // version leaves the refresh layout invisible and the catalog object identical.
        waitFor(() -> mServer.count("catv2") == 2);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.catalog_refresh_layout).getVisibility());
        assertSame(current, LessonManager.instance(mApp).catalog());
    }

    @Test
    public void recentOrFailedCheckKeepsCatalog() throws Exception {
        Preferences.setLatestCatalogRefreshDateToNow(mApp);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A check done just now triggers no catalog request at all.
        assertEquals(0, mServer.count("catv2"));

        // Nothing listens at port 1: the check fails.
        setLastCheckHoursAgo(2);
        Preferences.setServerUrl(mApp, "http://127.0.0.1:1");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // No observable state tells a failed check apart from a pending one, so the test sleeps
        // and then drains the main looper before it asserts nothing changed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LessonManager.instance(mApp).catalog().version);
        assertNull(LessonManager.instance(mApp).lessonWithId("silver-lining"));
        assertFalse(LessonManager.instance(mApp).localFileForCatalog(mApp).exists());
    }
}
