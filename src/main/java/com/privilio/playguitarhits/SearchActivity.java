/*
 * Variant of MainActivity for the search tab. It supplies library type 2, its own layout and the
 * search menu item, and shows the logo and popup button instead of a back button and title.
 */
package com.privilio.playguitarhits;

import android.view.View;

public class SearchActivity extends MainActivity {

    @Override
    int getAdapterLibraryType() {
        return 2;
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    int getBottomNavigationMenuItemId() {
        return R.id.action_search;
    }

    @Override
    protected void updateNavigationStackItem() {
        mBackButton.setVisibility(View.INVISIBLE);
        mAppLogo.setVisibility(View.VISIBLE);
        mPopupButton.setVisibility(View.VISIBLE);
        mStackItemTitle.setVisibility(View.INVISIBLE);
    }
}
