/*
 * Main screen variant for the home tab that also keeps the catalog current. On each resume, when
 * LessonManager says a refresh is due, it asks the server for the latest catalog version. If that
 * differs from the loaded catalog, it shows a progress layout and downloads that version. It
 * reloads the catalog on success, then hides the layout and refreshes the catalog adapter. UI work
 * from the server callbacks is posted to the UI thread.
 */
package com.privilio.playguitarhits;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class HomeActivity extends MainActivity {

    /**
     * Progress layout shown while a catalog download runs; it is looked up in onCreate, before any
     * refresh can use it.
     */
    private RelativeLayout mCatalogUpdateLayout;

    @Override
    int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    int getBottomNavigationMenuItemId() {
        return R.id.action_home;
    }

    @Override
    int getAdapterLibraryType() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCatalogUpdateLayout = (RelativeLayout) findViewById(R.id.catalog_refresh_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LessonManager lessonManager = LessonManager.instance(this);

        if (lessonManager.isCatalogRefreshNeeded(this)) {
            Log.d("HomeActivity", "a refresh is needed");

            // Recorded before the request is made, so it is updated even when the check fails or
            // finds no change.
            Preferences.setLatestCatalogRefreshDateToNow(this);

            PlayGuitarAPI.getInstance(this).getLatestCatalogVersion(new PlayGuitarAPI.GetLatestVersionCallback() {
                @Override
                public void onResult(boolean success, final int version) {
                    LessonManager lessonManager = LessonManager.instance(HomeActivity.this);
                    Catalog localCatalog = lessonManager.catalog();

                    // Any version difference triggers a download, not only a newer one: local 7
                    // with server 6 also downloads. Nothing happens when the check fails or no
                    // catalog is loaded.
                    if (success && localCatalog != null && localCatalog.version != version) {
                        Log.d("HomeActivity", String.format("Local catalog version is %d and server version is %d", localCatalog.version, version));
                        // Posted to the UI thread because refreshCatalog changes view visibility.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.this.refreshCatalog(version);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Downloads the given version. The layout is hidden and the adapter refreshed even when the
     * download fails.
     */
    private void refreshCatalog(final int version) {
        startRefreshCatalog();
        PlayGuitarAPI playGuitarAPI = PlayGuitarAPI.getInstance(this);
        playGuitarAPI.downloadCatalog(version, new PlayGuitarAPI.DownloadCatalogCallback() {
            public void onResult(final boolean success) {
                HomeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (success) {
                            LessonManager lessonManager = LessonManager.instance(HomeActivity.this);
                            // The reload runs only on success and before the adapter refresh in
                            // stopRefreshCatalog, so the list shows the new catalog.
                            lessonManager.loadCatalog(HomeActivity.this);
                        }
                        stopRefreshCatalog();
                    }
                });
            }
        });
    }

    private void startRefreshCatalog() {
        Log.d("HomeActivity", "Refresh has started");
        mCatalogUpdateLayout.setVisibility(View.VISIBLE);
    }

    private void stopRefreshCatalog() {
        Log.d("HomeActivity", "Refresh has ended");
        // INVISIBLE hides the layout but keeps its space.
        mCatalogUpdateLayout.setVisibility(View.INVISIBLE);
        mCatalogAdapter.refresh();
    }
}
