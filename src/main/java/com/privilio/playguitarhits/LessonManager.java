/*
 * Process-wide access point to the lesson catalog. The first instance call keeps the application
 * context and loads the catalog from storage, falling back to bundled assets. The other methods
 * filter or sort the catalog's lessons, build remote URLs through Preferences.urlOnServer, and map
 * lessons to files under the app's external files directory. Download state comes only from
 * checking which expected files exist: each part's score, video, audio and extra guitar names,
 * plus the cutscene videos. Part orders and cutscene indexes passed in are one-based.
 */
package com.privilio.playguitarhits;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LessonManager {

    private static LessonManager sInstance;
    private Catalog mCatalog;
    private Context mContext;

    /**
     * Created lazily on the first call and never replaced, so the contexts passed on later calls
     * are ignored. Keeping the application context means the singleton does not hold on to an
     * activity.
     */
    public static LessonManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new LessonManager();
            sInstance.mContext = context.getApplicationContext();
            sInstance.loadCatalog(context);
        }
        return sInstance;
    }

    public final Catalog catalog() {
        return mCatalog;
    }

    /**
     * Returns the catalog's own list, not a copy, so any change a caller makes to it changes the
     * catalog.
     */
    public List<Lesson> allLessons() {
        return mCatalog.lessons;
    }

    public List<Lesson> freeLessons() {
        List<Lesson> lessons = new ArrayList<>();
        for (Lesson lesson : mCatalog.lessons) {
            if (lesson.free) {
                lessons.add(lesson);
            }
        }
        return lessons;
    }

    public List<Lesson> purchasedLessons(Context context) {
        List<Lesson> lessons = new ArrayList<>();
        for (Lesson lesson : mCatalog.lessons) {
            if (StoreManager.instance(context).isLessonPurchased(context, lesson.lessonId)) {
                lessons.add(lesson);
            }
        }
        return lessons;
    }

    public List<Lesson> favoriteLessons(Context context) {
        List<Lesson> lessons = new ArrayList<>();
        for (Lesson lesson : mCatalog.lessons) {
            if (Preferences.isLessonFavorite(context, lesson.lessonId)) {
                lessons.add(lesson);
            }
        }
        return lessons;
    }

    /**
     * Sorts a copy so the catalog order is untouched, putting the newest releaseDate first, then
     * keeps at most 15. Example: 20 lessons give the 15 most recent, and 4 give all 4. The result
     * is a subList view of that copy.
     */
    public List<Lesson> latestLessons(Context context) {
        List<Lesson> sortedlessons = new ArrayList<>();

        for (Lesson lesson : mCatalog.lessons) {
            sortedlessons.add(lesson);
        }

        Collections.sort(sortedlessons, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson lesson1, Lesson lesson2) {
                return lesson2.releaseDate.compareTo(lesson1.releaseDate);
            }
        });

        return sortedlessons.subList(0, Math.min(15, sortedlessons.size()));
    }

    public List<Lesson> lessonsWithLevel(int level) {
        List<Lesson> lessons = new ArrayList<>();
        for (Lesson lesson : mCatalog.lessons) {
            if (lesson.level == level) {
                lessons.add(lesson);
            }
        }
        return lessons;
    }

    public Lesson lessonWithId(String id) {
        Lesson lesson = mCatalog.lessonWithId(id);
        return lesson;
    }

    public Category categoryWithId(String id) {
        Category category = mCatalog.categoryWithId(id);
        return category;
    }

    /**
     * Levels 0 to 3 map to fixed category ids. Any other level returns null without consulting the
     * catalog.
     */
    public Category categoryWithLevel(int level) {
        String categoryID;
        switch (level) {

            case 0:
                categoryID = "level-beginner";
                break;
            case 1:
                categoryID = "level-easy";
                break;
            case 2:
                categoryID = "level-medium";
                break;
            case 3:
                categoryID = "level-hard";
                break;
            default:
                categoryID = null;
                break;
        }

        if (categoryID != null) {
            Category category = mCatalog.categoryWithId(categoryID);
            return category;
        } else {
            return null;
        }
    }

    /**
     * The preview is always the lesson's part0.mov under the lessons path. The formatted URL is
     * then passed through Preferences.urlOnServer before it is returned.
     */
    public String previewVideoURLForLessonId(String lessonId) {
        String baseURL = "http://assets.lessons-cdn.example/lessons/%s/%s";
        String urlString = Preferences.urlOnServer(mContext, String.format(baseURL, lessonId, "part0.mov"));
        return urlString;
    }

    public String coverURLForLesson(Lesson lesson) {
        String urlString = remoteCoverURL(lesson.cover);
        return urlString;
    }

    public String remoteCoverURL(String coverFileName) {
        String baseURL = "http://assets.lessons-cdn.example/covers/%s";
        String urlString = Preferences.urlOnServer(mContext, String.format(baseURL, coverFileName));
        return urlString;
    }

    public String remoteCatalogURL(int catalogVersion) {
        String baseURL = "https://assets.lessons-cdn.example/catalogs/catalog-v%d.json";
        String urlString = Preferences.urlOnServer(mContext, String.format(baseURL, catalogVersion));
        return urlString;
    }

    /**
     * Each lesson has its own directory, named by lessonId, under the app-specific external files
     * directory. localFileForLesson places every lesson file directly inside it.
     */
    public File localDirectoryForLesson(Context context, String lessonId) {
        File f = new File(context.getExternalFilesDir(null), lessonId);
        return f;
    }

    public File localFileForLesson(Context context, String lessonId, String filename) {
        File f =  new File(localDirectoryForLesson(context, lessonId), filename);
        return f;
    }

    public File localFileForCatalog(Context context) {
        File f = new File(context.getExternalFilesDir(null), "catalog.json");
        return f;
    }

    /**
     * A missing stored date forces a refresh. Otherwise a refresh is due once 3600 seconds have
     * passed. Example: a refresh 59 minutes ago gives 3540 s and returns false, while 61 minutes
     * gives 3660 s and returns true. A stored date in the future gives a negative difference and
     * returns false.
     */
    public boolean isCatalogRefreshNeeded(Context context) {
        Date latestDate = Preferences.getLatestCatalogRefreshDate(context);

        if (latestDate == null) {
            return true;
        }

        Date currentDate = new Date();
        long diff = currentDate.getTime() - latestDate.getTime();
        long diffInSec = diff / 1000;
        boolean needsRefresh = diffInSec >= 3600; // One hour
        return needsRefresh;
    }

    /**
     * Reads the whole file into memory, sizing the buffer from available(). Returns null if the
     * file cannot be opened or read, so callers must handle null.
     */
    public ByteArrayInputStream byteArrayInputStreamForLesson(Context context, String lessonId, String filename) {
        ByteArrayInputStream bais = null;

        try {
            File lessonFile = localFileForLesson(context, lessonId, filename);
            FileInputStream fileInputStream = new FileInputStream(lessonFile);
            byte[] b = new byte[fileInputStream.available()];
            fileInputStream.read(b);
            bais = new ByteArrayInputStream(b);
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            Log.e("LessonManager", "Cannot open file at path " + filename);
        } catch (IOException e) {
            Log.e("LessonManager", e.getMessage());
        }

        return bais;
    }

    /**
     * Parts are addressed by one-based order, hence the loop from 1 to size. Cutscene video names
     * are appended after all the part files.
     */
    public List<String> retrieveFileNameListForLesson(String lessonId) {
        Lesson lesson = lessonWithId(lessonId);
        List<String> fileNameList = new ArrayList<>();

        for (int i = 1; i <= lesson.parts.size(); i++) {
            List<String> partFilenames = retrieveFileNameListForLesson(lessonId, i);
            fileNameList.addAll(partFilenames);
        }

        for (Cutscene cutscene : lesson.cutscenes) {
            fileNameList.add(cutscene.videoFileName);
        }

        return fileNameList;
    }

    /**
     * Existence is the only check, so a file that is present but only partly written counts as
     * downloaded.
     */
    public List<String> missingFileNamesForLesson(Context context, String lessonId, int partOrder) {
        List<String> fileNameList = retrieveFileNameListForLesson(lessonId, partOrder);
        List<String> missingFileNameList = new ArrayList<>();

        for (String fileName : fileNameList) {
            File lessonFile = localFileForLesson(context, lessonId, fileName);
            if (!lessonFile.exists()) {
                missingFileNameList.add(fileName);
            }
        }

        return missingFileNameList;
    }

    public List<String> missingFileNamesForLesson(Context context, String lessonId) {
        List<String> fileNameList = retrieveFileNameListForLesson(lessonId);
        List<String> missingFileNameList = new ArrayList<>();

        for (String fileName : fileNameList) {
            File lessonFile = localFileForLesson(context, lessonId, fileName);
            if (!lessonFile.exists()) {
                missingFileNameList.add(fileName);
            }
        }

        return missingFileNameList;
    }

    /**
     * Returns a list holding zero or one name, so it has the same shape as the other missing-file
     * methods.
     */
    public List<String> missingFileNamesForLessonAndCutscene(Context context, String lessonId, int cutsceneIndex) {
        String filename = retrieveFileNameForLessonAndCutscene(context, lessonId, cutsceneIndex);

        List<String> missingFileNameList = new ArrayList<>();
        File lessonFile = localFileForLesson(context, lessonId, filename);

        if (!lessonFile.exists()) {
            missingFileNameList.add(filename);
        }

        return missingFileNameList;
    }

    public String retrieveFileNameForLessonAndCutscene(Context context, String lessonId, int cutsceneIndex) {
        Lesson lesson = lessonWithId(lessonId);
        String filename = lesson.cutscenes.get(cutsceneIndex - 1).videoFileName;
        return filename;
    }

    /**
     * partOrder 1 selects parts.get(0). Files are listed in the order score, videos, audio, extra
     * guitars. The score is skipped when its name is empty, and the others when the part reports
     * none available.
     */
    public List<String> retrieveFileNameListForLesson(String lessonId, int partOrder) {
        Lesson lesson = lessonWithId(lessonId);
        List<String> fileNameList = new ArrayList<>();
        Part part = lesson.parts.get(partOrder - 1);

        if (part.scoreFileName.length() != 0) {
            fileNameList.add(part.scoreFileName);
        }

        if (part.videoAvailable()) {
            fileNameList.addAll(part.videoFileNames);
        }

        if (part.audioAvailable()) {
            fileNameList.add(part.audioFileName);
        }

        if (part.extraGuitarCount() > 0) {
            fileNameList.addAll(part.extraGuitarFileNames);
        }

        return fileNameList;
    }

    /**
     * True when every expected file exists. A lesson with no parts and no cutscenes has nothing
     * missing, so it counts as downloaded.
     */
    public boolean isLessonFullyDownloaded(Context context, String lessonId) {
        List<String> fileNames = missingFileNamesForLesson(context, lessonId);
        return fileNames.isEmpty();
    }

    public boolean isLessonFullyDownloaded(Context context, String lessonId, int partOrder) {
        List<String> fileNames = missingFileNamesForLesson(context, lessonId, partOrder);
        return fileNames.isEmpty();
    }

    public boolean isCutsceneOfLessonFullyDownloaded(Context context, String lessonId, int cutsceneIndex) {
        List<String> fileNames = missingFileNamesForLessonAndCutscene(context, lessonId, cutsceneIndex);
        return fileNames.isEmpty();
    }

    /**
     * A catalog found in storage takes priority over the bundled assets. If both loads return
     * null, mCatalog is set to null.
     */
    public void loadCatalog(Context context) {
        Catalog catalog = Catalog.loadCatalogFromStorage(context);

        if (catalog == null) {
            catalog = Catalog.loadCatalogFromAssets(context);
        }

        mCatalog = catalog;
    }
}
