/*
 * Client for the lessons web service. Each action builds a JSON body with an "op" field and posts
 * it to api.php under getBaseUrl() through one shared Volley queue. Results come back through
 * small callback interfaces. The application context gives access to the SharedPreferences file
 * named by Preferences.PREFS_NAME, where login stores its token, email, admin flag and user id,
 * and enterCoupon stores the coupon end date. Play and download counts are sent without reading
 * the reply. downloadCatalog instead fetches the catalog file with an AsyncTask that writes a
 * temporary file and then renames it onto the local catalog path.
 */
package com.privilio.playguitarhits;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayGuitarAPI {
    /**
     * Reports whether the catalog version query succeeded; version is 0 whenever success is false.
     */
    public interface GetLatestVersionCallback {
        void onResult(boolean success, int version);
    }
    /**
     * signup passes null as message in every outcome.
     */
    public interface SignupCallback {
        void onResult(boolean success, String message);
    }
    /**
     * login passes null as message in every outcome; success true means the four login keys were
     * stored.
     */
    public interface LoginCallback {
        void onResult(boolean success, String message);
    }
    /**
     * endDate is the parsed end_date on success and null otherwise.
     */
    public interface EnterCouponCallback {
        void onResult(boolean success, Date endDate);
    }
    /**
     * success is true only when the whole file was copied and then renamed onto the local catalog
     * path.
     */
    public interface DownloadCatalogCallback {
        void onResult(boolean success);
    }

    /**
     * Status codes sent as user_status; sendPlayCount and sendDownloadCount only ever pick NULL,
     * PURCHASE, SUBSCRIBER or FREE.
     */
    public static final int USER_LESSON_NULL = 0;
    public static final int USER_LESSON_PURCHASE = 1;
    public static final int USER_LESSON_SUBSCRIBER = 2;
    public static final int USER_LESSON_FREE = 3;
    public static final int USER_LESSON_ADMIN = 4;
    public static final int USER_LESSON_PRO_SUBSCRIBER = 5;

    /**
     * OS codes; the count requests always send USER_OS_ANDROID, while getLatestCatalogVersion
     * sends the text "android" instead.
     */
    public static final int USER_OS_IOS = 1;
    public static final int USER_OS_ANDROID = 2;
    public static final int USER_OS_MAC = 3;

    /**
     * Set by the first getInstance call and kept in this static field from then on.
     */
    private static PlayGuitarAPI sInstance = null;
    /**
     * One queue shared by every request this class sends.
     */
    private RequestQueue mRequestQueue;
    private Context mContext;

    /**
     * Later calls ignore their context argument and return the instance built from the first one.
     */
    public static PlayGuitarAPI getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayGuitarAPI(context);
        }
        return sInstance;
    }

    private PlayGuitarAPI(Context context) {
        // Keeping the application context means the long-lived singleton does not hold on to an
        // activity passed in by a caller.
        this.mContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(this.mContext);
    }

    /**
     * Logged in means a non-empty "user_token" is stored; login writes it and logout clears it.
     */
    public boolean isLoggedIn() {
        SharedPreferences prefs = mContext.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString("user_token", "");
        return(token.length() > 0);
    }

    /**
     * Forgets the stored login: the keys that login writes.
     */
    public void logout() {
        SharedPreferences prefs = mContext.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("user_token").remove("user_email").remove("user_admin").remove("user_id").apply();
    }

    /**
     * Returns null when no login has been stored, because the default here is null rather than an
     * empty string.
     */
    public String loggedUserEmail() {
        SharedPreferences prefs = mContext.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        String email = prefs.getString("user_email", null);
        return email;
    }

    /**
     * Stores the server's end_date text unparsed, in the same yyyy-MM-dd HH:mm:ss form that
     * enterCoupon parsed it with.
     */
    private void saveCouponDateToPrefs(String endDateStr) {
        SharedPreferences prefs = mContext.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("coupon_end_date", endDateStr);
        editor.apply();
    }

    //-- actions

    public void getLatestCatalogVersion(final GetLatestVersionCallback callback) {

        // Asks for the newest catalog version and sends the device's SDK level and the OS name as
        // text. The callback gets (true, version) only when the reply has success true and an
        // integer version.
        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "catv2");
            obj.put("v", Build.VERSION.SDK_INT);
            obj.put("os", "android");
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onResult(false, 0);
        }
        // Volley delivers both listeners on the main thread, so callbacks may update the UI
        // directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.getBaseUrl() + "/api.php", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply missing "success" or "version" throws JSONException, and
                            // that case is reported as (false, 0).
                            if (response.getBoolean("success")) {
                                int version = response.getInt("version");
                                callback.onResult(true, version);
                            } else {
                                callback.onResult(false, 0);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            callback.onResult(false, 0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onResult(false, 0);
                    }
                }
        );
        // Access the RequestQueue through your singleton class.
        mRequestQueue.add(request);
    }

    /**
     * Records a play of one part of a lesson. The request is fire-and-forget: a failure is only
     * printed, and it is never retried or reported to the caller.
     */
    public void sendPlayCount(String lessonSlug, int part) {
        final String device = Preferences.deviceUUID(mContext);

        // Status is chosen in precedence order. A purchase of this lesson wins over a
        // subscription, which wins over a coupon subscription; with none of these the status is
        // USER_LESSON_NULL.
        int userStatus;
        if (StoreManager.instance(mContext).isLessonPurchased(mContext, lessonSlug)) {
            userStatus = PlayGuitarAPI.USER_LESSON_PURCHASE;
        } else if (StoreManager.instance(mContext).isValidSubscriber()) {
            userStatus = PlayGuitarAPI.USER_LESSON_SUBSCRIBER;
        } else if (StoreManager.instance(mContext).isValidCouponSubscriber()) {
            userStatus = PlayGuitarAPI.USER_LESSON_FREE;
        } else {
            userStatus = PlayGuitarAPI.USER_LESSON_NULL;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "play");
            obj.put("lesson_slug", lessonSlug);
            obj.put("part", part);
            // user_id is always 0 here, even when a login is stored; the device field carries the
            // persistent UUID from Preferences.deviceUUID.
            obj.put("user_id", 0);
            obj.put("os", PlayGuitarAPI.USER_OS_ANDROID);
            obj.put("user_status", userStatus);
            obj.put("device", device);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.getBaseUrl() + "/api.php", obj,
            new Response.Listener<JSONObject>() {
                // The reply body is ignored.
                @Override
                public void onResponse(JSONObject response) {

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }
        );
        // Access the RequestQueue through your singleton class.
        mRequestQueue.add(request);
    }

    /**
     * Uses the same status precedence and fire-and-forget handling as sendPlayCount, but with op
     * "dl" and no part field.
     */
    public void sendDownloadCount(String lessonSlug) {
        final String device = Preferences.deviceUUID(mContext);

        int userStatus;
        if (StoreManager.instance(mContext).isLessonPurchased(mContext, lessonSlug)) {
            userStatus = PlayGuitarAPI.USER_LESSON_PURCHASE;
        } else if (StoreManager.instance(mContext).isValidSubscriber()) {
            userStatus = PlayGuitarAPI.USER_LESSON_SUBSCRIBER;
        } else if (StoreManager.instance(mContext).isValidCouponSubscriber()) {
            userStatus = PlayGuitarAPI.USER_LESSON_FREE;
        } else {
            userStatus = PlayGuitarAPI.USER_LESSON_NULL;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "dl");
            obj.put("lesson_slug", lessonSlug);
            obj.put("user_id", 0);
            obj.put("os", PlayGuitarAPI.USER_OS_ANDROID);
            obj.put("user_status", userStatus);
            obj.put("device", device);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.getBaseUrl() + "/api.php", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );
        // Access the RequestQueue through your singleton class.
        mRequestQueue.add(request);
    }

    /**
     * Creates an account. On success with a non-empty coupon it also redeems the coupon, but it
     * reports success at once without waiting for that second request; the redemption's only
     * lasting effect is the end date it saves to preferences.
     */
    public void signup(final String email, final String password, final boolean acceptNews, final String coupon, final SignupCallback callback) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "signup");
            obj.put("code", coupon);
            obj.put("email", email);
            obj.put("password", password);
            obj.put("newsletter", acceptNews);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.getBaseUrl() + "/api.php", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                if (coupon != null && coupon.length() > 0) {
                                    // Because this callback is empty, a failed redemption is never
                                    // seen by the signup caller.
                                    PlayGuitarAPI.this.enterCoupon(coupon, email, acceptNews, new EnterCouponCallback() {
                                        @Override
                                        public void onResult(boolean success, Date endDate) {

                                        }
                                    });
                                }
                                callback.onResult(true, null);
                            } else {
                                callback.onResult(false, null);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            callback.onResult(false, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onResult(false, null);
                    }
                }
        );
        // Access the RequestQueue through your singleton class.
        mRequestQueue.add(request);
    }

    public void login(final String email, final String password, final LoginCallback callback) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "login");
            obj.put("email", email);
            obj.put("password", password);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.getBaseUrl() + "/api.php", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String token, login_email;
                        boolean admin;
                        int userId;
                        try {
                            if (response.getBoolean("success")) {
                                // Every field is read before the editor is opened, so a reply
                                // missing any of token, email, admin or id stores nothing and
                                // reports failure.
                                token = response.getString("token");
                                login_email = response.getString("email");
                                admin = response.getBoolean("admin");
                                userId = response.getInt("id");
                                SharedPreferences prefs = mContext.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("user_token", token);
                                editor.putString("user_email", login_email);
                                editor.putBoolean("user_admin", admin);
                                editor.putInt("user_id", userId);
                                // apply updates the in-memory values at once, so isLoggedIn
                                // already returns true by the time the callback below runs.
                                editor.apply();
                                callback.onResult(true, null);
                            } else {
                                callback.onResult(false, null);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            callback.onResult(false, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onResult(false, null);
                    }
                }
        );
        // Access the RequestQueue through your singleton class.
        mRequestQueue.add(request);
    }

    /**
     * Redeems a coupon for the given email. The callback gets the end date only when the server
     * accepts the coupon and its end_date parses.
     */
    public void enterCoupon(final String coupon, final String email, final boolean acceptNews, final EnterCouponCallback callback) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "coupon");
            obj.put("coupon", coupon);
            obj.put("email", email);
            obj.put("accept_news", acceptNews);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.getBaseUrl() + "/api.php", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                String endDateStr = response.getString("end_date");
                                // The pattern uses the device's default time zone and locale. Text
                                // that doesn't match throws ParseException, which is caught below
                                // before anything is saved.
                                Date endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endDateStr);

                                // remember this date
                                PlayGuitarAPI.this.saveCouponDateToPrefs(endDateStr);

                                callback.onResult(true, endDate);
                            } else {
                                callback.onResult(false, null);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            callback.onResult(false, null);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                            callback.onResult(false, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onResult(false, null);
                    }
                }
        );
        // Access the RequestQueue through your singleton class.
        mRequestQueue.add(request);
    }

    /**
     * Downloads the given catalog version from the URL that LessonManager builds. onPostExecute
     * runs on the main thread once the background copy ends, and it hands the result to the
     * callback.
     */
    public void downloadCatalog(int version, final DownloadCatalogCallback callback) {
        String url = LessonManager.instance(mContext).remoteCatalogURL(version);
        new DownloadCatalogTask(mContext) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                callback.onResult(result);
            }
        }.execute(url);
    }

    /**
     * Base of every API request; when a server setting is stored, it replaces this URL's scheme,
     * host and port.
     */
    public String getBaseUrl() {
        return Preferences.urlOnServer(mContext, "https://lessons-api.example");
    }

    //--- downloads catalog file

    private class DownloadCatalogTask extends AsyncTask<String, Long, Boolean> {
        /**
         * Used only to look up the local catalog path; downloadCatalog passes the application
         * context held by the outer instance.
         */
        private Context mContext;

        public DownloadCatalogTask(Context context) {
            this.mContext = context;
        }

        /**
         * Copies the first URL argument into a sibling .tmp file and renames it onto the catalog
         * file only after the whole stream is written, so an interrupted download leaves the
         * existing catalog untouched. Any exception, or a failed rename, returns false.
         */
        @Override
        protected Boolean doInBackground(String... arg0) {
            int count;
            try {
                URL url = new URL(arg0[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // The content length comes from this connection and only scales the progress
                // numbers; the bytes themselves are read through a stream opened separately from
                // the same URL.
                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                File localFile = LessonManager.instance(mContext).localFileForCatalog(mContext);
                // For example, a catalog path ending in catalog.json is first written as
                // catalog.json.tmp.
                File tmpFile = new File(localFile.getPath() + ".tmp");
                OutputStream output = new FileOutputStream(tmpFile);

                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((total * 100) / lenghtOfFile);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // renameTo signals failure by returning false rather than throwing, so it needs
                // its own check.
                if (!tmpFile.renameTo(localFile)) {
                    return false;
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread for each publishProgress call and only logs the percentage.
         */
        @Override
        protected void onProgressUpdate(Long... progress) {
            Log.d("DownloadCatalog", String.format("Downloading catalog %d%%...", progress[0]));
        }
    }
}
