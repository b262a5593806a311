/*
 * Static getters and setters over the one SharedPreferences file named PREFS_NAME, which
 * PlayGuitarAPI also uses for its login and coupon keys. Each read returns a fixed default when
 * its key is absent. Each write goes through apply, which updates the in-memory values at once and
 * saves to disk in the background. Per-lesson mixer settings and favorites use keys built from the
 * lesson slug and track numbers. The recently played list is kept as one comma-joined string.
 * urlOnServer rewrites service URLs to the stored server setting.
 */
package com.privilio.playguitarhits;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilevio.guitarpro.scorestructure.Score;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Preferences {

    /**
     * Upper bound on the recently played list, counting the newly added id.
     */
    public final static int MAX_RECENTLY_PLAYED = 40;
    /**
     * Name of the single preferences file that every accessor here opens.
     */
    public final static String PREFS_NAME = "preferences";

    /**
     * Returns a random UUID that is created and stored on the first call; every later call returns
     * the same value until the app's data is cleared.
     */
    public static String deviceUUID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        String uidKey = "device_uuid";

        String uuid = settings.getString(uidKey, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();

            SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(uidKey, uuid);
            editor.apply();
        }
        return uuid;
    }

    /**
     * Reads the comma-joined list written by updateRecentlyPlayedLessonsWithLessonId, most recent
     * first. An absent or empty value gives an empty list, and "a,b" gives [a, b]. Ids must not
     * contain commas, because each comma splits an entry.
     */
    public static List<String> recentlyPlayedLessonIds(Context context) {
        String key = "recent";

        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        String recentStr = prefs.getString(key, "");

        List<String> recent = new ArrayList<String>();

        if (recentStr.length() == 0) {
            return recent;
        } else {
            String[] arr = recentStr.split(",");
            for (String lessonId : arr) {
                recent.add(lessonId);
            }
            return recent;
        }
    }

    /**
     * Puts newLessonId at the front and keeps the other ids in their order, dropping any that
     * equal it ignoring case, up to MAX_RECENTLY_PLAYED entries. For example, [b, a, c] with the
     * new id "A" becomes [A, b, c].
     */
    public static void updateRecentlyPlayedLessonsWithLessonId(Context context, String newLessonId) {
        List<String> recent = Preferences.recentlyPlayedLessonIds(context);

        List<String> updatedRecent = new ArrayList<String>(recent.size() + 1);
        updatedRecent.add(newLessonId);
        for (String lessonId : recent) {
            // The size check comes before each add, so with 40 other stored ids the result holds
            // the new id plus the first 39 of them.
            if (!lessonId.equalsIgnoreCase(newLessonId) && updatedRecent.size() < Preferences.MAX_RECENTLY_PLAYED) {
                updatedRecent.add(lessonId);
            }
        }

        // Joined with the same comma that recentlyPlayedLessonIds splits on.
        String updatedRecentStr = Helper.join(",", updatedRecent);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recent", updatedRecentStr);
        editor.apply();
    }

    public static void setLatestCatalogRefreshDateToNow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Formatted in the device's default time zone, with the same pattern that
        // getLatestCatalogRefreshDate parses.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        editor.putString("last_catalog_refresh_date", dateStr);
        editor.apply();
    }

    /**
     * Returns null both when no refresh has been recorded and when the stored text fails to parse.
     */
    public static Date getLatestCatalogRefreshDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        String dateLongStr = prefs.getString("last_catalog_refresh_date", null);
        if (dateLongStr == null)
            return null;

        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date dateObj = null;
        try {
            dateObj = iso8601Format.parse(dateLongStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateObj;
    }

    /**
     * Defaults to 0 when never set.
     */
    public static int scoreType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        int value = prefs.getInt("scoreType", 0);
        return value;
    }

    public static void setScoreType(Context context, int scoreType) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scoreType", scoreType);
        editor.apply();
    }

    /**
     * Defaults to 0 when never set.
     */
    public static int videoType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        int value = prefs.getInt("videoType", 0);
        return value;
    }

    public static void setVideoType(Context context, int videoType) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("videoType", videoType);
        editor.apply();
    }

    /**
     * Defaults to 0 when never set.
     */
    public static int videoResizeMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        int value = prefs.getInt("videoResizeMode", 0);
        return value;
    }

    public static void setVideoResizeMode(Context context, int videoResizeMode) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("videoResizeMode", videoResizeMode);
        editor.apply();
    }

    /**
     * Defaults to false, so the metronome starts unmuted.
     */
    public static boolean metronomeMuted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("metronomeMuted", false);
        return value;
    }

    public static void setMetronomeMuted(Context context, boolean muted) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("metronomeMuted", muted);
        editor.apply();
    }

    /**
     * Defaults to 1.0 when never set.
     */
    public static float metronomeVolume(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        float value = prefs.getFloat("metronomeVolume", 1.0f);
        return value;
    }

    public static void setMetronomeVolume(Context context, float volume) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("metronomeVolume", volume);
        editor.apply();
    }

    /**
     * Precount is on by default.
     */
    public static boolean precountEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("precountEnabled", true);
        return value;
    }

    public static void setPrecountEnabled(Context context, boolean precountEnabled) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("precountEnabled", precountEnabled);
        editor.apply();
    }

    /**
     * The key joins the slug and the guitar number: slug "intro" with guitar 2 gives
     * "volume-guitar-intro-2". Unset volumes read as 1.0.
     */
    public static double volumeForGuitarOfLesson(Context context, String lessonSlug, int guitarNum) {
        String key = String.format("volume-guitar-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        double value = prefs.getFloat(key, 1.0f);
        return value;
    }

    /**
     * Stored as a float, so the double is narrowed: 0.1 reads back as 0.10000000149011612.
     */
    public static void setVolumeForGuitarOfLesson(Context context, String lessonSlug, int guitarNum, double volume) {
        String key = String.format("volume-guitar-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, (float)volume);
        editor.apply();
    }

    /**
     * Backtrack volumes use their own "volume-backtrack-" prefix, so they never share a key with
     * guitar volumes for the same slug and number.
     */
    public static double volumeForBacktrackOfLesson(Context context, String lessonSlug, int guitarNum) {
        String key = String.format("volume-backtrack-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        double value = prefs.getFloat(key, 1.0f);
        return value;
    }

    public static void setVolumeForBacktrackOfLesson(Context context, String lessonSlug, int guitarNum, double volume) {
        String key = String.format("volume-backtrack-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, (float)volume);
        editor.apply();
    }

    /**
     * The extra-guitar number goes right after "xg": xgNum 1, slug "intro" and guitar 2 give
     * "volume-xg1-intro-2".
     */
    public static double volumeForExtraGuitarOfLesson(Context context, String lessonSlug, int guitarNum, int xgNum) {
        String key = String.format("volume-xg%d-%s-%d", xgNum, lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        double value = prefs.getFloat(key, 1.0f);
        return value;
    }

    public static void setVolumeForExtraGuitarOfLesson(Context context, String lessonSlug, int guitarNum, int xgNum, double volume) {
        String key = String.format("volume-xg%d-%s-%d", xgNum, lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, (float)volume);
        editor.apply();
    }

    /**
     * Mute flags default to false and use the same key shapes as the volumes, but with a "muted-"
     * prefix.
     */
    public static boolean mutedGuitarOfLesson(Context context, String lessonSlug, int guitarNum) {
        String key = String.format("muted-guitar-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean(key, false);
        return value;
    }

    public static void setMutedGuitarOfLesson(Context context, String lessonSlug, int guitarNum, boolean muted) {
        String key = String.format("muted-guitar-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, muted);
        editor.apply();
    }

    public static boolean mutedBacktrackOfLesson(Context context, String lessonSlug, int guitarNum) {
        String key = String.format("muted-backtrack-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean(key, false);
        return value;
    }

    public static void setMutedBacktrackOfLesson(Context context, String lessonSlug, int guitarNum, boolean muted) {
        String key = String.format("muted-backtrack-%s-%d", lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, muted);
        editor.apply();
    }

    public static boolean mutedExtraGuitarOfLesson(Context context, String lessonSlug, int guitarNum, int xgNum) {
        String key = String.format("muted-xg%d-%s-%d", xgNum, lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean(key, false);
        return value;
    }

    public static void setMutedExtraGuitarOfLesson(Context context, String lessonSlug, int guitarNum, int xgNum, boolean muted) {
        String key = String.format("muted-xg%d-%s-%d", xgNum, lessonSlug, guitarNum);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, muted);
        editor.apply();
    }

    /**
     * Ignores the context and storage; the result is always TABLATURE_AND_STANDARD.
     */
    public static Score.TrackRepresentation trackRepresentation(Context context) {
        return Score.TrackRepresentation.TABLATURE_AND_STANDARD;
    }

    /**
     * The key is "favorite-" plus the slug; lessons never marked read as not favorite.
     */
    public static void setLessonFavorite(Context context, String lessonSlug, boolean favorite) {
        String key = String.format("favorite-%s", lessonSlug);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, favorite);
        editor.apply();
    }

    public static boolean isLessonFavorite(Context context, String lessonSlug) {
        String key = String.format("favorite-%s", lessonSlug);
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean(key, false);
        return value;
    }

    /**
     * One-way flag: nothing here sets it back to false.
     */
    public static void setSplashAlreadyDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("splash-already-displayed", true);
        editor.apply();
    }

    public static boolean isSplashAlreadyDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("splash-already-displayed", false);
    }

    /**
     * Server setting: scheme, host and port (e.g. "http://127.0.0.1:8080") that replace those of
     * every API and CDN URL; unset (null), the URLs stay as written.
     */
    public static String serverUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("serverUrl", null);
    }

    /**
     * Passing null removes the key, because SharedPreferences treats putString with null as a
     * removal; this brings back the unmodified URLs.
     */
    public static void setServerUrl(Context context, String serverUrl) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serverUrl", serverUrl);
        editor.apply();
    }

    /**
     * Returns url with its scheme, host and port replaced by the server setting, or url itself when
     * the setting is unset.
     */
    public static String urlOnServer(Context context, String url) {
        String serverUrl = serverUrl(context);
        if (serverUrl == null) {
            return url;
        }
        // Everything from the first '/' after "://" is kept. With a setting stored, a URL whose
        // path is /api.php becomes the setting followed by /api.php, and a URL with no path after
        // its host becomes the setting alone. The setting is prepended unchanged, so one ending in
        // '/' yields two slashes before the path.
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return serverUrl + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * Defaults to 0 when never set.
     */
    public static int lessonSortOrder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        int order = prefs.getInt("sortOrder", 0);
        return order;
    }

    public static void setLessonSortOrder(Context context, int order) {
        SharedPreferences prefs = context.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sortOrder", order);
        editor.apply();
    }
}
