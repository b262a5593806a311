/*
 * Tracks lesson file downloads in progress and hands each missing file to DownloadService.
 * startDownloadsForLesson asks LessonManager which files are missing and builds a remote URL for
 * each. Unless a task with that URL already exists, it records a task and starts the service. When
 * the service broadcasts the URL it handled, the receiver registered in initialize removes the
 * matching task, so the URL built here must equal the one the service broadcasts. The query
 * methods scan the task list to report whether a lesson, a part or a cutscene is still
 * downloading.
 */
package com.privilio.playguitarhits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

    /**
     * Single shared instance, created on the first instance call.
     */
    private static DownloadManager sInstance;
    /**
     * A task stays listed from its start until its finish broadcast and is removed on that
     * broadcast whether the download succeeded or not.
     */
    private List<DownloadTask> mTasks = new ArrayList<>();
    /**
     * Application context taken from the first caller; used when building remote URLs.
     */
    private Context mContext;

    public static DownloadManager instance(Context ctx) {
        if (sInstance == null) {
            sInstance = new DownloadManager();
            // The application context is stored and used for the receiver, so no activity is held
            // by the singleton.
            sInstance.initialize(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private void initialize(Context ctx) {
        mContext = ctx;
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The URL is the only link between a broadcast and its task; see taskWithUrl.
                String url = intent.getStringExtra(DownloadService.ACTION_EXTRA_URL);
                downloadFinished(url);
            }
        }, filter);
    }

    //---------------------------------------------------------------------------------------------

    public String remoteUrlForDownloadingLesson(String lessonId, String fileName) {
        // Must produce the same string DownloadService builds, because finished tasks are found by
        // comparing URLs.
        return Preferences.urlOnServer(mContext, String.format("http://assets.lessons-cdn.example/lessons/%s/%s", lessonId, fileName));
    }

    /**
     * Stays true until every queued file of the lesson has reported back, since tasks leave the
     * list only on their finish broadcast.
     */
    public boolean isDownloadingLesson(Context ctx, String lessonId) {
        for (DownloadTask task : mTasks) {
            if (task.lessonId.equalsIgnoreCase(lessonId) && task.downloading && !task.finished) {
                return true;
            }
        }
        return false;
    }

    public boolean isDownloadingLesson(Context ctx, String lessonId, int partIndex) {
        // Matches files by name prefix, e.g. partIndex 2 gives the prefix "part2".
        String fileNameStarts = String.format("part%d", partIndex);
        for (DownloadTask task : mTasks) {
            if (task.lessonId.equalsIgnoreCase(lessonId)
              && task.downloading && !task.finished
              && task.fileName.startsWith(fileNameStarts)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDownloadingCutsceneOfLesson(Context ctx, String lessonId, int cutsceneIndex) {
        // Same check with a cutscene prefix, e.g. cutsceneIndex 0 gives "cutscene0".
        String fileNameStarts = String.format("cutscene%d", cutsceneIndex);
        for (DownloadTask task : mTasks) {
            if (task.lessonId.equalsIgnoreCase(lessonId)
              && task.downloading && !task.finished
              && task.fileName.startsWith(fileNameStarts)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The download count is sent once per call, before the loop and regardless of how many files
     * end up queued, including none.
     */
    public void startDownloadsForLesson(Context ctx, String lessonId) {
        LessonManager lessonManager = LessonManager.instance(ctx);

        List<String> fileNames = lessonManager.missingFileNamesForLesson(ctx, lessonId);
        PlayGuitarAPI playGuitarAPI = PlayGuitarAPI.getInstance(ctx);
        playGuitarAPI.sendDownloadCount(lessonId);

        for (String fileName : fileNames) {
            String url = remoteUrlForDownloadingLesson(lessonId, fileName);
            // A file already queued under the same URL (compared case-insensitively) is skipped,
            // so repeated calls do not start duplicate service requests.
            DownloadTask task = taskWithUrl(url);
            if (task == null) {
                task = new DownloadTask();
                task.url = url;
                task.fileName = fileName;
                task.lessonId = lessonId;
                task.downloading = true;
                task.finished = false;
                task.error = false;
                // The task is added before the service starts, so the query methods report the
                // download at once.
                mTasks.add(task);

                Intent intent = new Intent(ctx, DownloadService.class);
                intent.putExtra(DownloadService.PARAM_LESSON_ID, lessonId);
                intent.putExtra(DownloadService.PARAM_FILE_NAME, fileName);
                ctx.startService(intent);
            }
        }
    }

    /**
     * Removes the task whatever the outcome; an unknown URL is ignored.
     */
    private void downloadFinished(String url) {
        Log.i("DownloadManager", String.format("Download Manager: Finished downloading %s", url));
        DownloadTask task = taskWithUrl(url);
        if (task != null) {
            mTasks.remove(task);
        }
    }

    private DownloadTask taskWithUrl(String url) {
        for (DownloadTask task : mTasks) {
            if (task.url.equalsIgnoreCase(url)) {
                return task;
            }
        }
        return null;
    }

    public class DownloadTask {
        public String url;
        public String fileName;
        public String lessonId;
        public boolean downloading;
        public boolean finished;
        public boolean error;
    }
}
