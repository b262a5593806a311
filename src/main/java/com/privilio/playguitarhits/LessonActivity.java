/*
 * Shows one lesson's detail screen. It reads a lesson id from the launching intent, looks the
 * lesson up through LessonManager, and fills in the cover, title, level, guitar type, part list
 * and a preview video player. refreshButtonsWithLessonState picks which of the buy, download or
 * error panels is visible, using the free, purchased, subscriber, downloaded and downloading
 * flags. It runs again after local files are removed and whenever a download or purchase broadcast
 * arrives while the screen is resumed. The preview player is built in onStart or onResume and
 * released in onStop or onPause, depending on API level. Tapping a part or cutscene opens another
 * activity with the lesson id.
 */
package com.privilio.playguitarhits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;

public class LessonActivity extends AppCompatActivity implements PartListAdapter.PartListAdapterListener {

    /**
     * Intent extra key whose string value onCreate passes to LessonManager.lessonWithId. The found
     * lesson is dereferenced directly, so the id must name a lesson in the catalog.
     */
    public static final String PARAM_LESSON_ID = "lesson_id";

    /**
     * Set by refreshWithLesson during onCreate. Every click handler, refresh method and player
     * setup reads its lessonId, so none of them can run before that.
     */
    private Lesson mLesson;
    private PartListAdapter mPartListAdapter;
    private DownloadServiceReceiver mDownloadReceiver;
    private PurchaseNotificationReceiver mPurchaseReceiver;
    //View
    private RecyclerView mPartListRecyclerView;

    private ImageButton mFavoriteButton;

    private StyledPlayerView mVideoView;
    /**
     * Null whenever no player is held. releasePlayer resets it, and onResume tests it to decide
     * whether a new player must be built.
     */
    private SimpleExoPlayer mVideoPlayer;

    private ImageView mCoverImageView;
    private TextView mTitleTextView;
    private TextView mArtistTextView;

    private ImageView mGuitarTypeImageView;
    private TextView mGuitarTypeTextView;
    private ImageView mLevelImageView;
    private TextView mLevelTextView;

    private ImageView mLessonStatusImageView;

    private RelativeLayout mBuyViewLayout;
    private Button mBuyButton;
    private TextView mPriceTextView;
    private Button mSubscribeButton;
    private TextView mSubPriceTextView;

    private RelativeLayout mDownloadViewLayout;
    private Button mDownloadButton;
    private RelativeLayout mDownloadErrorViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson);

        String lessonId = getIntent().getStringExtra(PARAM_LESSON_ID);

        mVideoView = findViewById(R.id.video_preview);

        mFavoriteButton = findViewById(R.id.button_favorite);
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles by reading the stored flag rather than the button image, so the
                // preference decides the state and the icon is then redrawn from it.
                boolean isFavorite = !Preferences.isLessonFavorite(LessonActivity.this, mLesson.lessonId);
                Preferences.setLessonFavorite(LessonActivity.this, mLesson.lessonId, isFavorite);
                updateFavoriteButtonState();
            }
        });

        mCoverImageView = findViewById(R.id.lesson_cover);
        mTitleTextView = findViewById(R.id.lesson_title);
        mArtistTextView = findViewById(R.id.lesson_artist);
        mGuitarTypeImageView = findViewById(R.id.image_guitar_type);
        mGuitarTypeTextView = findViewById(R.id.text_guitar_type);
        mLevelImageView = findViewById(R.id.image_level);
        mLevelTextView = findViewById(R.id.text_level);
        mLessonStatusImageView = findViewById(R.id.image_status);
        mPartListRecyclerView = findViewById(R.id.recycler_parts);

        mBuyViewLayout = findViewById(R.id.view_buy);
        mBuyButton = findViewById(R.id.button_buy);
        mPriceTextView = findViewById(R.id.label_price);
        mSubscribeButton = findViewById(R.id.button_subscribe);
        mSubPriceTextView = findViewById(R.id.label_sub_price);

        mDownloadViewLayout = findViewById(R.id.view_download);
        mDownloadButton = findViewById(R.id.button_download);
        mDownloadErrorViewLayout = findViewById(R.id.view_download_error);

        // An empty listener still makes the layout clickable, so taps on the panel are consumed
        // instead of reaching views behind it. The same holds for the price label and for the
        // download and error panels below.
        mBuyViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mPriceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mDownloadViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mDownloadErrorViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mDownloadReceiver = new DownloadServiceReceiver();
        mPurchaseReceiver = new PurchaseNotificationReceiver();

        // The SKU lists are requested here, before refreshWithLesson reads prices and purchase
        // state from StoreManager.
        StoreManager.instance(this).loadSkus();
        StoreManager.instance(this).loadSubscriptionSkus();

        refreshWithLesson(LessonManager.instance(this).lessonWithId(lessonId));
    }


    @Override
    public void onStart() {
        super.onStart();

        // From API 24 the player follows onStart and onStop, so a window that is visible but not
        // focused keeps its video. Older levels use onResume and onPause instead.
        if (Util.SDK_INT >= 24) {
            initializePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check covers API 24 and above when the player was released in onStop and
        // onStart did not recreate it. refreshWithLesson in onCreate has already built one, which
        // onStart releases before building another.
        if (Util.SDK_INT < 24 || mVideoPlayer == null) {
            initializePlayer();
        }

        // Receivers are registered only between onResume and onPause, so download or purchase
        // broadcasts sent while the screen is paused or stopped do not refresh it.
        IntentFilter filter = new IntentFilter("com.privilio.playguitarhits.download.notification");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mDownloadReceiver, filter);

        IntentFilter purchaseFilter = new IntentFilter("com.privilio.playguitarhits.purchase.notification");
        purchaseFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mPurchaseReceiver, purchaseFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Util.SDK_INT < 24) {
            releasePlayer();
        }

        // These calls must stay paired with the registrations in onResume, because unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(mDownloadReceiver);
        unregisterReceiver(mPurchaseReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Util.SDK_INT >= 24) {
            releasePlayer();
        }
    }

    private void updateFavoriteButtonState() {
        boolean isFavorite = Preferences.isLessonFavorite(this, mLesson.lessonId);
        int favoriteImageId = isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off;
        mFavoriteButton.setImageResource(favoriteImageId);
    }

    /**
     * Binds a lesson to every view, builds a preview player and reassigns the button listeners.
     * Calling it again replaces the adapter, the player and the listeners rather than adding more.
     */
    private void refreshWithLesson(Lesson lesson) {
        mLesson = lesson;
        // Lesson Info
        mPartListAdapter = new PartListAdapter(this, lesson);
        mPartListAdapter.mListener = this;
        mPartListRecyclerView.setAdapter(mPartListAdapter);
        mPartListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Lesson Details
        mTitleTextView.setText(lesson.title);
        mArtistTextView.setText(lesson.artist);
        String url = LessonManager.instance(this).coverURLForLesson(lesson);
        Picasso.get().load(url).placeholder(R.drawable.cover).resize(256, 256).into(mCoverImageView);

        // Levels 0 to 3 each map to an icon and a label, with 0 and 1 sharing the easy icon. Any
        // other value leaves both views as the layout set them.
        switch (lesson.level) {
            case 0:
                mLevelImageView.setImageResource(R.mipmap.ic_easy);
                mLevelTextView.setText(R.string.Beginner);
                break;
            case 1:
                mLevelImageView.setImageResource(R.mipmap.ic_easy);
                mLevelTextView.setText(R.string.Easy);
                break;
            case 2:
                mLevelImageView.setImageResource(R.mipmap.ic_medium);
                mLevelTextView.setText(R.string.Medium);
                break;
            case 3:
                mLevelImageView.setImageResource(R.mipmap.ic_hard);
                mLevelTextView.setText(R.string.Hard);
                break;
        }

        // The type is compared case-insensitively against three exact strings, and an unmatched
        // type leaves the label unchanged. The icon below depends only on the acoustic flag.
        if(lesson.lessonType.equalsIgnoreCase("Rythmique")){
            mGuitarTypeTextView.setText(R.string.Rythmique);
        } else if(lesson.lessonType.equalsIgnoreCase("Solo")){
            mGuitarTypeTextView.setText(R.string.Solo);
        } else if(lesson.lessonType.equalsIgnoreCase("Rythmique + Solo")){
            mGuitarTypeTextView.setText(R.string.Rythmique_Solo);
        }

        if (lesson.acoustic) {
            mGuitarTypeImageView.setImageResource(R.mipmap.ic_acoustic);
        } else {
            mGuitarTypeImageView.setImageResource(R.mipmap.ic_electric);
        }

        // Video
        initializePlayer();

        // Buy
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyButtonPressed();
            }
        });

        // Subscribe
        mSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeButtonPressed();
            }
        });

        // Download
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadButtonPressed();
            }
        });

        // Runs last, after mLesson is set, so the panels, status icon and favorite button all
        // reflect the new lesson.
        refreshButtonsWithLessonState();
    }

    /**
     * Each call builds a new player and overwrites mVideoPlayer after releasing any player
     * already held.
     */
    private void initializePlayer() {
        releasePlayer();

        // Reads mLesson, so this can only run once refreshWithLesson has assigned it.
        String url = LessonManager.instance(this).previewVideoURLForLessonId(mLesson.lessonId);

        mVideoPlayer = new SimpleExoPlayer.Builder(this).build();

        mVideoView.setPlayer(mVideoPlayer);
        MediaItem mediaItem = MediaItem.fromUri(url);

        mVideoPlayer.setMediaItem(mediaItem);
        mVideoPlayer.prepare();
    }

    /**
     * Detaching the view after release keeps it from pointing at a released player. With no player
     * held the call does nothing, which lets initializePlayer call it unconditionally.
     */
    private void releasePlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
            mVideoView.setPlayer(null);
        }
    }

    /**
     * Panel precedence works as follows. An active download hides all three panels. Otherwise an
     * unlocked lesson (free, purchased or subscriber) shows the download panel only while files
     * are missing. A locked lesson shows the buy panel if StoreManager allows the purchase, and
     * the error panel if not. Example: a paid lesson, not bought, no subscription, canBePurchased
     * true, gives a visible buy panel and the other two hidden.
     */
    void refreshButtonsWithLessonState() {
        LessonManager lessonManager = LessonManager.instance(this);
        DownloadManager downloadManager = DownloadManager.instance(this);
        StoreManager storeManager = StoreManager.instance(this);

        boolean isFree = mLesson.free;
        boolean isDownloaded = lessonManager.isLessonFullyDownloaded(this, mLesson.lessonId);
        boolean isDownloading = downloadManager.isDownloadingLesson(this, mLesson.lessonId);
        boolean canBePurchased = false;
        boolean isPurchased = false;
        boolean isSubscriber = false;

        // Free lessons skip every StoreManager query. Their price labels keep whatever text they
        // had, and the three store flags stay false.
        if (!isFree) {
            canBePurchased = storeManager.canPurchaseLesson(this, mLesson.lessonId);
            isPurchased = storeManager.isLessonPurchased(this, mLesson.lessonId);
            isSubscriber = storeManager.isValidSubscriber() || storeManager.isValidCouponSubscriber();
            String price = storeManager.localizedPriceOfLesson(this, mLesson.lessonId);
            mPriceTextView.setText(price);
            String subPrice = storeManager.localizedPriceOfSubscription(this);
            mSubPriceTextView.setText(subPrice);
        }

        if (isDownloading) {
            mBuyViewLayout.setVisibility(View.INVISIBLE);
            mDownloadViewLayout.setVisibility(View.INVISIBLE);
            mDownloadErrorViewLayout.setVisibility(View.INVISIBLE);
        } else if (isFree || isPurchased || isSubscriber) {
            if (isDownloaded) { // View is free or purchased, and is downloaded: no button
                mBuyViewLayout.setVisibility(View.INVISIBLE);
                mDownloadViewLayout.setVisibility(View.INVISIBLE);
                mDownloadErrorViewLayout.setVisibility(View.INVISIBLE);
            } else {    // View is free or purchased, and is not downloaded: download button
                mBuyViewLayout.setVisibility(View.INVISIBLE);
                mDownloadViewLayout.setVisibility(View.VISIBLE);
                mDownloadErrorViewLayout.setVisibility(View.INVISIBLE);
            }
        } else {    // View is not purchased
            if (canBePurchased) { // view may be purchased: buy button
                mBuyViewLayout.setVisibility(View.VISIBLE);
                mDownloadViewLayout.setVisibility(View.INVISIBLE);
                mDownloadErrorViewLayout.setVisibility(View.INVISIBLE);
            } else { // view cannot be purchased: invalid
                mBuyViewLayout.setVisibility(View.INVISIBLE);
                mDownloadViewLayout.setVisibility(View.INVISIBLE);
                mDownloadErrorViewLayout.setVisibility(View.VISIBLE);
            }

        }

        // Uses the same unlock rule as above, but the icon ignores isDownloading. An unlocked
        // lesson in the middle of a download shows the download icon until every file exists.
        boolean isUnlocked = isFree || isPurchased || isSubscriber;
        if (isUnlocked) {
            int lessonImageId = isDownloaded ? R.mipmap.ic_check : R.mipmap.ic_download;
            mLessonStatusImageView.setImageResource(lessonImageId);
        } else {
            mLessonStatusImageView.setImageResource(R.mipmap.ic_lock);
        }

        updateFavoriteButtonState();
    }

    @Override
    public void onPartClicked(Lesson lesson, Part part) {
        // Records the lesson as recently played and reports a play count before leaving the
        // screen.
        Preferences.updateRecentlyPlayedLessonsWithLessonId(this, lesson.lessonId);

        PlayGuitarAPI.getInstance(this).sendPlayCount(lesson.lessonId, lesson.indexOfPart(part));

        // PlayerActivity gets the lesson id from mLesson and part_id as the zero-based position
        // that lesson.parts.indexOf returns.
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("lesson_id", mLesson.lessonId);
        intent.putExtra("part_id", lesson.parts.indexOf(part));
        startActivity(intent);
    }

    @Override
    public void onCutsceneClicked(Lesson lesson, Cutscene cutscene) {
        Preferences.updateRecentlyPlayedLessonsWithLessonId(this, lesson.lessonId);

        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("lesson_id", mLesson.lessonId);
        intent.putExtra("filename", cutscene.videoFileName);
        startActivity(intent);
    }

    @Override
    public void onRemoveFromDeviceClicked() {
        // Deletes the direct entries of the lesson directory, then the directory itself, and
        // redraws the buttons. Because files are now missing, an unlocked lesson shows the
        // download panel again.
        File localPath = LessonManager.instance(LessonActivity.this).localDirectoryForLesson(this, mLesson.lessonId);

        if (localPath.isDirectory()) {
            String[] children = localPath.list();

            for (int i = 0; i < children.length; i++) {
                new File(localPath, children[i]).delete();
            }

            localPath.delete();
        }

        LessonActivity.this.refreshButtonsWithLessonState();
    }

    private void buyButtonPressed() {
        // Unlock the Lesson
        StoreManager.instance(this).buyLesson(this, mLesson.lessonId);
        // Only the button is hidden here. The buy panel stays visible until a later refresh, such
        // as the one a purchase broadcast triggers, recomputes the panels.
        mBuyButton.setVisibility(View.INVISIBLE);
    }

    private void subscribeButtonPressed() {
        // Subscribe
        StoreManager.instance(this).purchaseSubscription(this);
    }


    private void downloadButtonPressed() {
        // Starts downloads only when at least one expected lesson file is missing locally.
        if (!LessonManager.instance(this).isLessonFullyDownloaded(this, mLesson.lessonId)) {
            // Start the download process
            DownloadManager.instance(this).startDownloadsForLesson(this, mLesson.lessonId);
        }
    }

    /**
     * Registered in onResume for the download notification action. Each broadcast reloads the part
     * list and recomputes the panels for the current lesson.
     */
    public class DownloadServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getStringExtra("url");
            LessonActivity.this.mPartListAdapter.notifyDataSetChanged();
            LessonActivity.this.refreshButtonsWithLessonState();
        }
    }


    /**
     * Registered in onResume for the purchase notification action. Each broadcast reloads the part
     * list and recomputes the panels, so prices and unlock state follow the store.
     */
    public class PurchaseNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getStringExtra("id");
            LessonActivity.this.mPartListAdapter.notifyDataSetChanged();
            LessonActivity.this.refreshButtonsWithLessonState();
        }
    }
}
