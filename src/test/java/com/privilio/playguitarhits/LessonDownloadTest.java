/*
 * Follows a lesson's files through LessonActivity. The download button fetches every part file
 * into the lesson's local directory and reports the download to the server, and the remove button
 * deletes them again. A server that fails mid-download leaves nothing behind. Downloaded parts
 * open VideoActivity on the local file, or PlayerActivity with a play count sent to the server.
 * Downloads start from a click and are completed by runStartedDownloads before any file is
 * checked.
 */
package com.privilio.playguitarhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class LessonDownloadTest extends StandInTestBase {

    /**
     * Reads the resource id behind a part row's status icon.
     */
    private static int rowIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.image_part_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadFetchesEveryFileAndRemoveDeletesThem() throws Exception {
        LessonActivity activity = openLesson("open-road");
        RecyclerView parts = activity.findViewById(R.id.recycler_parts);

        activity.findViewById(R.id.button_download).performClick();
        runStartedDownloads();

        File dir = LessonManager.instance(mApp).localDirectoryForLesson(mApp, "open-road");
        // The second part has no .mp4, only its tab and backtrack. Each file must match the
        // server's copy byte for byte.
        String[] files = {"part1.gpx", "part1.mp4", "part1_backtrack.m4a", "part2.gpx", "part2_backtrack.m4a", "cutscene1.mp4"};
        for (String name : files) {
            assertArrayEquals(name, Files.readAllBytes(serverFile("lessons/open-road/" + name)),
                    Files.readAllBytes(new File(dir, name).toPath()));
        }
        // The download is reported to the server once, keyed by the lesson slug.
        waitFor(() -> mServer.count("dl") == 1);
        assertEquals("open-road", mServer.last("dl").get("lesson_slug"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_download).getVisibility());
        assertEquals(R.mipmap.ic_check, rowIcon(row(parts, 0)));
        assertEquals(R.mipmap.ic_check, rowIcon(row(parts, 2)));

        // The fourth row removes the lesson from the device.
        row(parts, 3).findViewById(R.id.button_remove_from_device).performClick();
        assertFalse(dir.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_download).getVisibility());
        // After removal the extra row is gone again and three rows remain, each offering download.
        assertEquals(3, parts.getAdapter().getItemCount());
        assertEquals(R.mipmap.ic_download, rowIcon(row(parts, 1)));
    }

    @Test
    public void aDownloadThatFailsLeavesNoFileAndOffersTheDownloadAgain() throws Exception {
        LessonActivity activity = openLesson("open-road");

        activity.findViewById(R.id.button_download).performClick();
        // The server is stopped after the click but before the queued downloads run, so every
        // fetch fails.
        mServer.stop();
        runStartedDownloads();

        // After the failure the lesson is no longer marked as downloading, and no partial file is
        // left behind.
        assertFalse(DownloadManager.instance(mApp).isDownloadingLesson(mApp, "open-road"));
        assertFalse(LessonManager.instance(mApp).localFileForLesson(mApp, "open-road", "part1.gpx").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_download).getVisibility());
    }

    @Test
    public void downloadedCutsceneOpensVideoOnLocalFile() throws Exception {
        putLessonOnDevice("open-road");
        LessonActivity activity = openLesson("open-road");

        // Row 0 is the cutscene, and it must open VideoActivity on the absolute path of the local
        // copy.
        row(activity.findViewById(R.id.recycler_parts), 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        File local = LessonManager.instance(mApp).localFileForLesson(mApp, "open-road", "cutscene1.mp4");
        assertEquals(local.getAbsolutePath(), shadowOf((VideoView) video.findViewById(R.id.video_preview)).getVideoPath());
    }

    @Test
    public void openingPartSendsPlayCountWithUserStatus() throws Exception {
        // A coupon subscriber, as a redeemed coupon leaves it.
        mApp.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("coupon_end_date", "2099-12-31 23:59:59").commit();
        putLessonOnDevice("open-road");
        LessonActivity activity = openLesson("open-road");

        row(activity.findViewById(R.id.recycler_parts), 2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Worked trace: row 2 (Full Song) carries part_id 1 in the intent, and the server report
        // names part 2. The report's number is compared as 2L because it is read back as a Long.
        assertEquals(1, intent.getIntExtra("part_id", -1));
        waitFor(() -> mServer.count("play") == 1);
        Map<String, Object> play = mServer.last("play");
        assertEquals("open-road", play.get("lesson_slug"));
        assertEquals(2L, play.get("part"));
        // With the coupon end date written above, the play report carries USER_LESSON_FREE as the
        // user status.
        assertEquals((long) PlayGuitarAPI.USER_LESSON_FREE, play.get("user_status"));
    }
}
