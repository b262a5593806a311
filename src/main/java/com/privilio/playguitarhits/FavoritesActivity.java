/*
 * Main screen variant that uses the shared main layout, highlights the favorites navigation item
 * and passes library type 1 to the adapter.
 */
package com.privilio.playguitarhits;

public class FavoritesActivity extends MainActivity {

    @Override
    int getLayoutId() { return R.layout.activity_main; }

    @Override
    int getBottomNavigationMenuItemId() { return R.id.action_favorites; }

    @Override
    int getAdapterLibraryType() {
        return 1;
    }
}
