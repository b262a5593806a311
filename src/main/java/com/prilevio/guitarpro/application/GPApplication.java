/*
 * Builds a process-wide singleton that sets up shared services once. initGPApplication constructs
 * it at most once. The constructor first resets Core's loader list and registers GP5Loader, then
 * GPXLoader. It then fixes the display mode and sample rate, loads fonts and display metrics when
 * resources exist, enables sample preloading and loads soundbank definitions. Last, it makes sure
 * the public documents folder exists on mounted external storage. The static helpers for the
 * sample rate, the folder path and device detection work without an instance.
 */
package com.prilevio.guitarpro.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.prilevio.guitarpro.core.Core;
import com.prilevio.guitarpro.importers.gp5.GP5Loader;
import com.prilevio.guitarpro.importers.gpx.GPXLoader;
import com.prilevio.guitarpro.rendering.FontManager;
import com.prilevio.guitarpro.rendering.MetricsHelper;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.rse.SamplePlayer;
import com.prilevio.guitarpro.rse.instruments.effects.Vibrato;
import com.prilevio.guitarpro.scorestructure.RSEConstants;
import com.prilevio.guitarpro.scorestructure.Soundbank;

import java.io.File;

public class GPApplication {
    public final static int TABLET_SCREEN_SIZE_WIDTH_MIN = 800;
    public final static int TABLET_SCREEN_SIZE_HEIGHT_MIN = 600;

    public enum ApplicationDisplayMode  {
        SMALL,
        LARGE,
    }

    /**
     * Set only by initGPApplication; it stays null until then and is never reset here.
     */
    private static GPApplication instance = null;

    private Context context;

    private ApplicationDisplayMode displayMode = ApplicationDisplayMode.SMALL;

    private GPApplication(Context context) {
        this.context = context;

        Core core = Core.sharedInstance();
        // Clearing first removes any loaders registered earlier. The add order matters because
        // Core's lookups return the first loader that accepts, so GP5Loader is asked before
        // GPXLoader.
        core.clearLoaders();
        core.addLoader(new GP5Loader());
        core.addLoader(new GPXLoader());

        // Runs before fonts and metrics are loaded, so the sample rate is set even when resources
        // are missing.
        setupSharedPrefernces();

        Resources resources = context.getResources();

        // When the context yields no resources, fonts and metrics are skipped with only a debug
        // log, and this constructor leaves them uninitialised.
        if (resources != null) {
            FontManager.sharedFontManager().initFont(resources.getAssets());
            MetricsHelper.init(resources.getDisplayMetrics());
        } else {
            Log.d(this.getClass().getName(), "Unable to load metrics and fonts" );
        }

        Soundbank.enablePreloadingSample();

        Conductor.loadSoundbanksDefinitions();

        // Runs last and returns at once when the context is null.
        initPublicExternalDirectory();
    }

    private void setupSharedPrefernces() {
        // Writes fixed values; no stored preferences are read here.
        displayMode = ApplicationDisplayMode.SMALL;
        setSampleRate(true);
    }

    static public File publicExternalDirectory() {
        // The path is a GuitarPro folder inside the public Documents directory, built without
        // checking that it exists or that storage is mounted.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"GuitarPro");
    }

    private void initPublicExternalDirectory() {
        if (context == null) {
            return;
        }

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File file = publicExternalDirectory();
            // Only a folder that was missing and has just been created is passed to the media
            // scanner. An existing folder is left alone, and a failed mkdirs is only logged.
            if (!file.exists()) {
                if (file.mkdirs()) {
                    MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                } else {
                    Log.d(this.getClass().getName(), "Failed to make directory " + file.getAbsolutePath() );
                }
            }
        } else {
            Log.d(this.getClass().getName(), "External storage not available" );
        }
    }

    /**
     * Returns null when there is no context or the package manager cannot find this package name.
     */
    private PackageInfo currentPackageInfo() {
        if (context != null) {

            PackageManager manager = context.getPackageManager();

            try {
                return manager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(this.getClass().getName(), e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns -1 when there is no context or the package lookup fails.
     */
    public int currentVersionCode() {

        PackageInfo info = currentPackageInfo();
        if (info != null) {
            return info.versionCode;
        } else {
            return -1;
        }
    }

    public static void initGPApplication(Context applicationContext) {
        // A second call keeps the first instance and ignores the new context.
        if (!isInitialized()) {
            instance = new GPApplication(applicationContext);
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    // The flag is ignored: the sample rate is always 44100.
    public static void setSampleRate(boolean mediumQuality) {
        // Every call writes the same value. It is set before the recomputations below, and the
        // resampling call is passed it directly.
        RSEConstants.SAMPLE_RATE = 44100;

        SamplePlayer.computeReleaseSamplesValue();
        SamplePlayer.adjustSampleRateOfAllLoadedSamples(RSEConstants.SAMPLE_RATE);
        Vibrato.computePhaseIncValue();
    }

    public static boolean isKindleFire() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer and the full model name are compared ignoring case, but the KF prefix
        // test is case-sensitive.
        return manufacturer.equalsIgnoreCase("Amazon") && (model.equalsIgnoreCase("Kindle Fire") || model.startsWith("KF"));
    }
}
