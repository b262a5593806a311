/*
 * Sets up a library screen whose layout, selected navigation item and library type come from the
 * subclass, and connects a LibraryAdapter in both directions. The activity sends back, filter,
 * sort and refresh requests to the adapter. The adapter reports lesson taps and category changes
 * through the listener methods. A local category stack mirrors those reports and drives the header
 * through updateNavigationStackItem. A purchase broadcast receiver is registered only between
 * onResume and onPause and refreshes the list when a purchase is announced.
 */
package com.privilio.playguitarhits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Stack;

/**
 * Base of the library screens (home, favorites, search): a header with the category stack, the
 * library list and the bottom navigation.
 */
public abstract class MainActivity extends AppCompatActivity implements LibraryAdapter.LibraryAdapterListener {

    /**
     * Placed after the sort-order ids 0 to 3, so the click handler can tell the profile item apart
     * from a sort order.
     */
    private static final int MENU_ITEM_PROFILE = 4;

    protected ImageButton mBackButton;
    protected ImageView mAppLogo;
    protected ImageButton mPopupButton;
    protected TextView mStackItemTitle;
    protected LibraryAdapter mCatalogAdapter;

    private RecyclerView mRecyclerView;
    /**
     * Changed only by onCategoryPushed and onCategoryPopped; its top element supplies the header
     * title.
     */
    private final Stack<Category> mCategoryStack = new Stack<>();
    /**
     * Receives broadcasts only while registered, between onResume and onPause.
     */
    private final BroadcastReceiver mPurchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCatalogAdapter.refresh();
        }
    };

    abstract int getLayoutId();

    /**
     * Must be one of the three bottom navigation ids for that item to show as selected.
     */
    abstract int getBottomNavigationMenuItemId();

    abstract int getAdapterLibraryType();

    /**
     * Tablet-size screens get the square chord diagrams and the tablet chord layout.
     */
    public static boolean isALargeScreen() {
        // Uses the system configuration's smallest width in dp: 411 dp gives false, and 600 dp or
        // more gives true.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        mCatalogAdapter = new LibraryAdapter(this, getAdapterLibraryType());
        // The listener is set before the list is attached, so the adapter's callbacks reach this
        // activity.
        mCatalogAdapter.mListener = this;

        mRecyclerView = findViewById(R.id.recycler_library);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mCatalogAdapter);

        mBackButton = findViewById(R.id.button_back);
        mAppLogo = findViewById(R.id.app_logo);
        mPopupButton = findViewById(R.id.button_popup);
        mStackItemTitle = findViewById(R.id.label_stack_title);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCatalogAdapter.popCategory();
            }
        });
        mPopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu();
            }
        });

        setupBottomNavigation();

        EditText searchText = findViewById(R.id.text_search);
        // Only layouts that contain a search field get the filter, and it is applied after each
        // edit.
        if (searchText != null) {
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mCatalogAdapter.setFilter(s.toString());
                }
            });
        }

        // Called once here so the header starts in the top-level state before any category is
        // pushed.
        updateNavigationStackItem();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(StoreManager.ACTION_PURCHASE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mPurchaseReceiver, filter);

        // The list is refreshed on every return to the front, not only when a purchase broadcast
        // arrives.
        mCatalogAdapter.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mPurchaseReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the current category; only at the top level does it close the screen.
        if (mCatalogAdapter.hasCategoryOnStack()) {
            mCatalogAdapter.popCategory();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Top level: logo and popup shown, back button and title hidden. Inside a category: back
     * button and the category name shown instead of the logo.
     */
    protected void updateNavigationStackItem() {
        boolean inCategory = !mCategoryStack.isEmpty();
        mBackButton.setVisibility(inCategory ? View.VISIBLE : View.INVISIBLE);
        mAppLogo.setVisibility(inCategory ? View.INVISIBLE : View.VISIBLE);
        mPopupButton.setVisibility(View.VISIBLE);
        mStackItemTitle.setVisibility(inCategory ? View.VISIBLE : View.INVISIBLE);
        mStackItemTitle.setText(inCategory ? mCategoryStack.peek().name : "");
    }

    private void setupBottomNavigation() {
        int[] itemIds = {R.id.action_home, R.id.action_favorites, R.id.action_search};
        final Class<?>[] activities = {HomeActivity.class, FavoritesActivity.class, SearchActivity.class};

        for (int i = 0; i < itemIds.length; i++) {
            View item = findViewById(itemIds[i]);
            // Items are matched to activities by index; the item of this screen is marked
            // selected, and clicking it does nothing.
            final boolean selected = itemIds[i] == getBottomNavigationMenuItemId();
            final Class<?> activity = activities[i];
            item.setSelected(selected);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!selected) {
                        Intent intent = new Intent(MainActivity.this, activity);
                        // Reorder-to-front brings an existing screen of that type forward instead
                        // of stacking a new one, and the zero transition switches without
                        // animation.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                }
            });
        }
    }

    /**
     * The four lesson sort orders of LibraryAdapter (item id = order), then the profile.
     */
    private void showPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(this, mPopupButton);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, 0, 0, R.string.sort_by_title);
        menu.add(Menu.NONE, 1, 1, R.string.sort_by_artist);
        menu.add(Menu.NONE, 2, 2, R.string.sort_by_level);
        menu.add(Menu.NONE, 3, 3, R.string.sort_by_guitar_type);
        menu.add(Menu.NONE, MENU_ITEM_PROFILE, MENU_ITEM_PROFILE, R.string.profile);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == MENU_ITEM_PROFILE) {
                    startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                } else {
                    // Item ids 0 to 3 are stored directly as the sort order, and the list is then
                    // reloaded to apply it.
                    Preferences.setLessonSortOrder(MainActivity.this, item.getItemId());
                    mCatalogAdapter.refresh();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    //
    // LibraryAdapter.LibraryAdapterListener
    //

    @Override
    public void onLessonClicked(Lesson lesson) {
        Intent intent = new Intent(this, LessonActivity.class);
        // Only the lesson id is passed; LessonActivity reads it under PARAM_LESSON_ID.
        intent.putExtra(LessonActivity.PARAM_LESSON_ID, lesson.lessonId);
        startActivity(intent);
    }

    @Override
    public void onCategoryPushed(Category category) {
        mCategoryStack.push(category);
        updateNavigationStackItem();
        // A newly pushed category always shows from its first row.
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onCategoryPopped() {
        // The guard keeps an extra pop report from throwing on an empty stack; the header is
        // updated either way.
        if (!mCategoryStack.isEmpty()) {
            mCategoryStack.pop();
        }
        updateNavigationStackItem();
    }

    @Override
    public void onSubscribeClicked() {
        StoreManager.instance(this).purchaseSubscription(this);
    }

    @Override
    public void onRedeemClicked() {
        startActivity(new Intent(this, RedeemActivity.class));
    }
}
