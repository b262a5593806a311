/*
 * Supplies RecyclerView rows for one lesson: one for each playlist entry, which is either a Part
 * or a Cutscene, and then an optional remove row. Whether the remove row exists is worked out
 * again from the lesson directory and the download state every time the count is asked. Binding
 * combines each entry's downloaded and downloading state from LessonManager and DownloadManager
 * with a StoreManager unlock test to pick the status icon and to enable the row. Clicks reach the
 * listener as the lesson with the clicked entry, or as a remove request.
 */
package com.privilio.playguitarhits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows of the lesson screen: the lesson's playlist (parts and titled cutscenes, in order), then one
 * "remove from device" row while lesson files are on the device and nothing is downloading. Every
 * row state is read again on each bind.
 */
public class PartListAdapter extends RecyclerView.Adapter<PartListAdapter.ViewHolder> {

    /**
     * Receives row clicks; while no listener is set, ViewHolder.onClick ignores every click.
     */
    public interface PartListAdapterListener {
        void onPartClicked(Lesson lesson, Part part);
        void onCutsceneClicked(Lesson lesson, Cutscene cutscene);
        void onRemoveFromDeviceClicked();
    }

    /**
     * Playlist rows use type 0 and come first; any position at or beyond the playlist size is the
     * remove row.
     */
    private static final int VIEW_TYPE_PLAYLIST_ITEM = 0;
    private static final int VIEW_TYPE_REMOVE = 1;

    /**
     * Public so the host can assign it after construction; it is null until then.
     */
    public PartListAdapterListener mListener;

    private Context mContext;
    private Lesson mLesson;

    public PartListAdapter(Context context, Lesson lesson) {
        this.mContext = context;
        this.mLesson = lesson;
    }

    /**
     * True only while the lesson's local directory exists and no download of the lesson is
     * running, so the remove row is absent during a download and after the files are gone.
     */
    private boolean showsRemoveRow() {
        return LessonManager.instance(mContext).localDirectoryForLesson(mContext, mLesson.lessonId).exists()
                && !DownloadManager.instance(mContext).isDownloadingLesson(mContext, mLesson.lessonId);
    }

    /**
     * Same unlock test as the lesson screen: free, purchased, or a store or coupon subscriber.
     */
    private boolean isUnlocked() {
        StoreManager storeManager = StoreManager.instance(mContext);
        return mLesson.free
                || storeManager.isLessonPurchased(mContext, mLesson.lessonId)
                || storeManager.isValidSubscriber()
                || storeManager.isValidCouponSubscriber();
    }

    @Override
    public int getItemCount() {
        // Calls showsRemoveRow on each call, so the count can change as files appear or downloads
        // start; after a removal, onClick redraws the list with notifyDataSetChanged.
        return mLesson.playlist.size() + (showsRemoveRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < mLesson.playlist.size() ? VIEW_TYPE_PLAYLIST_ITEM : VIEW_TYPE_REMOVE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The remove row has its own layout, and its button is how ViewHolder tells the two row
        // kinds apart.
        int layoutId = viewType == VIEW_TYPE_REMOVE ? R.layout.part_remove_row_view : R.layout.part_row_view;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_REMOVE) {
            // The remove row carries no per-entry state, so there is nothing to bind.
            return;
        }

        Object item = mLesson.playlist.get(position);
        boolean downloaded;
        boolean downloading;
        if (item instanceof Part) {
            Part part = (Part) item;
            int partOrder = mLesson.indexOfPart(part);
            holder.nameTextView.setText(part.name);
            holder.titleTextView.setText(part.title);
            // A null title hides the title view, so an untitled part shows only its name.
            holder.titleTextView.setVisibility(part.title != null ? View.VISIBLE : View.GONE);
            downloaded = LessonManager.instance(mContext).isLessonFullyDownloaded(mContext, mLesson.lessonId, partOrder);
            downloading = DownloadManager.instance(mContext).isDownloadingLesson(mContext, mLesson.lessonId, partOrder);
        } else {
            Cutscene cutscene = (Cutscene) item;
            // Cutscenes are numbered from 1 for the managers: the first cutscene gives 1, and one
            // that is missing from the cutscenes list gives 0.
            int cutsceneIndex = mLesson.cutscenes.indexOf(cutscene) + 1;
            holder.nameTextView.setText(cutscene.title);
            holder.titleTextView.setVisibility(View.GONE);
            downloaded = LessonManager.instance(mContext).isCutsceneOfLessonFullyDownloaded(mContext, mLesson.lessonId, cutsceneIndex);
            downloading = DownloadManager.instance(mContext).isDownloadingCutsceneOfLesson(mContext, mLesson.lessonId, cutsceneIndex);
        }

        boolean unlocked = isUnlocked();
        // While a download is running, the progress spinner takes the place of the status icon.
        holder.progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        holder.statusImageView.setVisibility(downloading ? View.GONE : View.VISIBLE);
        // The lock icon takes precedence over the downloaded state, so a locked lesson shows
        // neither the check icon nor the download icon.
        if (!unlocked) {
            holder.statusImageView.setImageResource(R.mipmap.ic_lock);
        } else {
            holder.statusImageView.setImageResource(downloaded ? R.mipmap.ic_check : R.mipmap.ic_download);
        }
        // Only a row whose files are all on the device, in an unlocked lesson, can be opened.
        holder.itemView.setEnabled(unlocked && downloaded && !downloading);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameTextView;
        public TextView titleTextView;
        public ImageView statusImageView;
        public ProgressBar progressBar;
        public Button removeButton;

        public ViewHolder(View view) {
            super(view);

            this.nameTextView = view.findViewById(R.id.text_part_name);
            this.titleTextView = view.findViewById(R.id.text_part_title);
            this.statusImageView = view.findViewById(R.id.image_part_status);
            this.progressBar = view.findViewById(R.id.progress_part);
            this.removeButton = view.findViewById(R.id.button_remove_from_device);

            // Only the remove layout has the button. In a playlist row the whole row view takes
            // clicks, so onClick can tell the kinds apart by which view was clicked.
            if (this.removeButton != null) {
                this.removeButton.setOnClickListener(this);
            } else {
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder is no longer bound to a row.
            int index = getAdapterPosition();
            // A disabled row (locked, missing files or downloading) ignores clicks.
            if (index == RecyclerView.NO_POSITION || mListener == null || !view.isEnabled()) {
                return;
            }

            // For the remove row, the enabled test above checked the button, not the row.
            if (view == this.removeButton) {
                mListener.onRemoveFromDeviceClicked();
                // The lesson screen refreshes only its own buttons, so the rows are redrawn here.
                PartListAdapter.this.notifyDataSetChanged();
                return;
            }

            // Only playlist rows get here, so index is below the playlist size.
            Object item = mLesson.playlist.get(index);
            if (item instanceof Part) {
                mListener.onPartClicked(mLesson, (Part) item);
            } else {
                mListener.onCutsceneClicked(mLesson, (Cutscene) item);
            }
        }
    }
}
