package com.privilio.playguitarhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibraryTest extends StandInTestBase {

    @Before
    public void catalogCheckedJustNow() {
        // The app's own catalog, without the hourly refresh from the server (CatalogRefreshTest).
        Preferences.setLatestCatalogRefreshDateToNow(mApp);
    }

    private static <T extends MainActivity> T launch(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Rows without an identifier (banner, restore purchases) show as "row-" plus their type, so
     * their place can be asserted too.
     */
    private static List<String> rowIds(MainActivity screen) {
        List<String> ids = new ArrayList<>();
        for (LibraryAdapter.Row row : screen.mCatalogAdapter.mRows) {
            ids.add(row.identifier == null ? "row-" + row.type : row.identifier);
        }
        return ids;
    }

    /**
     * The list binds a holder only for laid-out rows, so scroll first and run the main looper
     * before asking for it.
     */
    private static View rowView(MainActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_library);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int imageOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheShelvesAndOpensCategoriesFromShelvesAndLevelBadges() {
        HomeActivity home = launch(HomeActivity.class);
        // Home shows eight rows in this order. Positions 2 and 5 below refer to it.
        assertEquals(Arrays.asList("news", "row-" + LibraryAdapter.LIBRARY_ROW_SUBSCRIPTION_BANNER, "level", "latest",
                "genres", "free-lessons", "all-lessons", "row-" + LibraryAdapter.LIBRARY_ROW_RESTORE_PURCHASES), rowIds(home));
        assertEquals(View.VISIBLE, home.mAppLogo.getVisibility());
        assertEquals(View.INVISIBLE, home.mBackButton.getVisibility());

        // Position 5 is the "free-lessons" shelf.
        rowView(home, 5).findViewById(R.id.button_category).performClick();
        assertEquals(home.getString(R.string.free_lessons), home.mStackItemTitle.getText().toString());
        assertEquals(View.VISIBLE, home.mBackButton.getVisibility());
        assertEquals(Arrays.asList("campfire", "open-road"), rowIds(home));

        // Back pops the category: the shelves return and the title is hidden again.
        home.onBackPressed();
        assertEquals("news", rowIds(home).get(0));
        assertEquals(View.INVISIBLE, home.mStackItemTitle.getVisibility());

        // Position 2 is the "level" row. Badge 2 opens the Medium lessons.
        rowView(home, 2).findViewById(R.id.badge_level_2).performClick();
        assertEquals(home.getString(R.string.Medium), home.mStackItemTitle.getText().toString());
        assertEquals(Arrays.asList("iron-bridge", "night-drive"), rowIds(home));
        home.mBackButton.performClick();
        // The back button also returns to all eight shelves.
        assertEquals(8, rowIds(home).size());
    }

    @Test
    public void eachSortOrderOfThePopupReordersACategory() {
        HomeActivity home = launch(HomeActivity.class);
        home.mCatalogAdapter.pushCategory(LessonManager.instance(home).categoryWithId("all-lessons"));
        String[][] expected = {
                {"blue-hour", "campfire", "fast-lane", "iron-bridge", "night-drive", "open-road"},
                {"fast-lane", "night-drive", "blue-hour", "campfire", "iron-bridge", "open-road"},
                {"open-road", "blue-hour", "campfire", "iron-bridge", "night-drive", "fast-lane"},
                {"blue-hour", "campfire", "open-road", "fast-lane", "iron-bridge", "night-drive"},
        };
        // A new category shows title order (expected[0]), so starting at 3 makes the first pick
        // change the list. Going down ends back on title order.
        for (int order = 3; order >= 0; order--) {
            home.mPopupButton.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The listener is called directly with the item whose id is the order index. No menu
            // is drawn.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(order));
            assertEquals(Arrays.asList(expected[order]), rowIds(home));
        }
    }

    @Test
    public void lessonRowsShowLevelGuitarTypeAndStatus() throws Exception {
        putLessonOnDevice("open-road");
        HomeActivity home = launch(HomeActivity.class);
        home.mCatalogAdapter.pushCategory(LessonManager.instance(home).categoryWithId("all-lessons"));
        // Sorted by title: blue-hour, campfire, ..., open-road last.
        View paid = rowView(home, 0);
        assertEquals("Blue Hour", textOf(paid, R.id.lesson_title));
        assertEquals(home.getString(R.string.Easy), textOf(paid, R.id.text_level));
        assertEquals(home.getString(R.string.Solo), textOf(paid, R.id.text_guitar_type));
        assertEquals(R.mipmap.ic_acoustic, imageOf(paid, R.id.image_guitar_type));
        // A paid lesson shows the lock, a free one not on the device the download icon, and a
        // downloaded one the check.
        assertEquals(R.mipmap.ic_lock, imageOf(paid, R.id.image_status));

        View free = rowView(home, 1);
        assertEquals(R.mipmap.ic_download, imageOf(free, R.id.image_status));
        View downloaded = rowView(home, 5);
        assertEquals("Open Road", textOf(downloaded, R.id.lesson_title));
        assertEquals(R.mipmap.ic_check, imageOf(downloaded, R.id.image_status));
        assertEquals(R.mipmap.ic_easy, imageOf(downloaded, R.id.image_level));

        downloaded.performClick();
        assertEquals("open-road", shadowOf(home).getNextStartedActivity().getStringExtra(LessonActivity.PARAM_LESSON_ID));
    }

    @Test
    public void favoritesListExactlyTheFavouriteLessons() {
        Preferences.setLessonFavorite(mApp, "night-drive", true);
        Preferences.setLessonFavorite(mApp, "campfire", true);
        Preferences.setLessonFavorite(mApp, "fast-lane", true);
        // Unmarking after marking removes the lesson, so the list must hold exactly two.
        Preferences.setLessonFavorite(mApp, "fast-lane", false);
        FavoritesActivity favorites = launch(FavoritesActivity.class);
        List<String> ids = rowIds(favorites);
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(Arrays.asList("night-drive", "campfire")));
        assertTrue(favorites.findViewById(R.id.action_favorites).isSelected());
    }

    @Test
    public void searchFiltersByTitleOrArtistIgnoringCase() {
        SearchActivity search = launch(SearchActivity.class);
        // An empty search lists all six lessons.
        assertEquals(6, rowIds(search).size());
        EditText field = search.findViewById(R.id.text_search);
        // An upper-case query still matches, because matching ignores case.
        field.setText("AMBER");
        assertEquals(Arrays.asList("fast-lane", "night-drive"), rowIds(search));
        field.setText("bridge");
        assertEquals(Arrays.asList("iron-bridge"), rowIds(search));
        assertTrue(search.findViewById(R.id.action_search).isSelected());

        search.findViewById(R.id.action_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
