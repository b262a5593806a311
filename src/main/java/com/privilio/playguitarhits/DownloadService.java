/*
 * Downloads one lesson file per intent into a per-lesson folder under the app's external files
 * directory, then broadcasts the remote URL so DownloadManager can drop the matching task. As an
 * IntentService, it handles queued intents one at a time on a worker thread. Paths built from the
 * intent extras are checked to stay inside their folders before anything is written. A rejected
 * path returns without writing or broadcasting.
 */
package com.privilio.playguitarhits;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    /**
     * Intent extras carrying the lesson id and file name; DownloadManager sets both.
     */
    public static final String PARAM_LESSON_ID = "LessonID";
    public static final String PARAM_FILE_NAME = "FileName";
    /**
     * Action and extra of the completion broadcast that DownloadManager listens for.
     */
    public static final String ACTION_RESP = "com.privilio.playguitarhits.download.notification";
    public static final String ACTION_EXTRA_URL = "url";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String lessonId = workIntent.getStringExtra(PARAM_LESSON_ID);
        String fileName = workIntent.getStringExtra(PARAM_FILE_NAME);

        // Same URL form as DownloadManager.remoteUrlForDownloadingLesson; the two must stay equal
        // for the finish broadcast to find its task.
        String remoteUrl = Preferences.urlOnServer(this, String.format("http://assets.lessons-cdn.example/lessons/%s/%s",
          lessonId, fileName));

        File baseDir = getExternalFilesDir(null);
        File dir = new File(baseDir, lessonId);
        File file = new File(dir, fileName);
        // Refuses an id or file name that escapes its folder, e.g. fileName "../x" resolves
        // outside the lesson folder. Nothing is broadcast in that case, so any matching task stays
        // listed.
        if (!isInsideFolder(baseDir, dir) || !isInsideFolder(dir, file)) {
            return;
        }

        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        int count;
        byte buffer[] = new byte[1024];
        InputStream input = null;
        OutputStream output = null;

        try {
            URL url = new URL(remoteUrl);
            URLConnection conection = url.openConnection();
            conection.connect();

            conection.getContentLength();

            input = new BufferedInputStream(url.openStream(), 8192);
            output = new FileOutputStream(file);
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(input);
            closeQuietly(output);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        // Sent after success and failure alike; this intent does not tell receivers which one
        // happened.
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_RESP);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(ACTION_EXTRA_URL, remoteUrl);
        sendBroadcast(localIntent);
    }

    /**
     * Closes a stream if present and swallows any close error, so cleanup can continue.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; a null base counts as the
     * current directory. The trailing separator stops a sibling from matching, e.g. base
     * "/data/abc" does not contain "/data/abcd/file". Gives false if either path cannot be
     * resolved.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
