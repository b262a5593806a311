package com.privilio.playguitarhits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.StoreStandIn;
import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.LessonsServer;

/**
 * Starts each test as the app starts: fresh singletons, the billing stand-in unpaid, the lessons
 * server stand-in on a free loopback port with the server setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    protected Application mApp;
    protected LessonsServer mServer;

    @Before
    public void startStandIns() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test inside the same Robolectric sandbox.
        Object api = setStatic(PlayGuitarAPI.class, "sInstance", null);
        if (api != null) {
            Field queue = PlayGuitarAPI.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(api)).stop();
        }
        setStatic(LessonManager.class, "sInstance", null);
        setStatic(StoreManager.class, "sInstance", null);
        setStatic(DownloadManager.class, "sInstance", null);
        // The image loader's singleton is cleared too. The provider set up below makes it anew for
        // this test's app.
        setStatic(Picasso.class, "singleton", null);
        StoreStandIn.reset();

        // Port 0 takes a free loopback port. The preference is set before any screen reads the
        // server setting.
        mServer = LessonsServer.start(0);
        Preferences.setServerUrl(mApp, mServer.url());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.privilio.playguitarhits.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Returns the previous value so the caller can shut it down.
     */
    private static Object setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s. Each pass runs the main looper, then sleeps 20 ms so other threads
        // can reply.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens a lesson as the library does when its row is tapped. */
    protected LessonActivity openLesson(String lessonId) {
        // No catalog check now: that job has its own test.
        Preferences.setLatestCatalogRefreshDateToNow(mApp);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onLessonClicked(LessonManager.instance(mApp).lessonWithId(lessonId));
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
    }

    /** The laid-out row at position in a list, after pending frames have run. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Runs 100 ms of the main looper rather than just pending tasks, so frame callbacks lay
        // the row out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * True if this view or any descendant is a shown TextView with exactly this text. Hidden views
     * never count.
     */
    protected static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs every DownloadService the app started, as Android would, then delivers the broadcasts. */
    protected void runStartedDownloads() {
        Intent intent;
        // Each started intent is taken once. Services started while handling one are run too,
        // because the loop repeats until none are left.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // The service is handled synchronously on the test thread.
            Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the stand-in's files of a lesson on the device, as a finished download leaves them. */
    protected void putLessonOnDevice(String lessonId) throws Exception {
        File dir = LessonManager.instance(mApp).localDirectoryForLesson(mApp, lessonId);
        dir.mkdirs();
        // Copies only the top-level files, overwriting earlier copies. The try closes the
        // directory stream.
        try (var files = Files.list(serverFile("lessons/" + lessonId))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, new File(dir, file.getFileName().toString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    protected static Path serverFile(String path) {
        // Relative to the working directory the tests run in.
        return Paths.get("stubs", "server", "data").resolve(path);
    }
}
