/*
 * Builds the lesson catalog from JSON text, read either from bundled assets or from a locally
 * stored file, and gives null when reading or parsing fails. The private constructor parses every
 * lesson first. It then creates one category per JSON entry, linking lessons by id, and resolves
 * subcategory ids in a second pass. Last, it adds fixed categories whose lessons are computed
 * elsewhere. The constructor relies on lessonWithId and categoryWithId itself, so the lesson list
 * must be filled before categories are read.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog {
    /**
     * Catalog version read from JSON; HomeActivity compares it with the server's version to decide
     * whether to download a new catalog.
     */
    public int version;
    public List<Lesson> lessons = new ArrayList<>();
    /**
     * Keyed by category id. A later put with the same id replaces the earlier entry, so a JSON
     * slug equal to a fixed id such as "recent" is overwritten by the fixed category.
     */
    public Map<String, Category> categories = new HashMap<>();

    /**
     * Throws JSONException when any required key is missing or has the wrong type; catalogWithData
     * turns that into a null result.
     */
    private Catalog(Context context, JSONObject jObject) throws JSONException {

        version = jObject.getInt("version");
        JSONArray jLessons = jObject.getJSONArray("lessons");
        JSONArray jCategories = jObject.getJSONArray("categories");

        for (int i = 0; i < jLessons.length(); i++) {
            JSONObject jLesson = jLessons.getJSONObject(i);
            Lesson lesson = new Lesson(jLesson);
            lessons.add(lesson);
        }

        for (int i = 0; i < jCategories.length(); i++) {
            JSONObject jCategory = jCategories.getJSONObject(i);
            CatalogCategory category = new CatalogCategory();
            category.id = jCategory.getString("slug");
            category.name = jCategory.getString("title");
            // The cover file name is derived from the slug, e.g. slug "rock" gives "rock.png".
            category.cover = jCategory.getString("slug") + ".png";
            category.subcategories = new ArrayList<>();

            JSONArray jLessonIds = jCategory.getJSONArray("lessons");
            for (int j = 0; j < jLessonIds.length(); j++) {
                String lessonId = jLessonIds.getString(j);
                // Ids are matched case-insensitively. Unknown ids are dropped silently, so a
                // category can hold fewer lessons than it lists.
                Lesson lesson = lessonWithId(lessonId);
                if (lesson != null) {
                    category.mLessons.add(lesson);
                }
            }
            categories.put(category.id, category);
        }

        // Second pass, because a subcategory may name a category that appears later in the array;
        // links resolve only once every category is in the map.
        for (int i = 0; i < jCategories.length(); i++) {
            JSONObject jCategory = jCategories.getJSONObject(i);
            Category category = categoryWithId(jCategory.getString("slug"));
            if (category != null) {

                JSONArray jSubcategoryIds = jCategory.getJSONArray("subcategories");
                for (int j = 0; j < jSubcategoryIds.length(); j++) {
                    // Unknown subcategory ids are skipped.
                    Category subcategory = categoryWithId(jSubcategoryIds.getString(j));
                    if (subcategory != null) {
                        category.subcategories.add(subcategory);
                    }
                }
            }
        }

        //---- CUSTOM CATEGORIES
        //Recently played songs
        RecentlyPlayedCategory recentlyPlayedCategory = new RecentlyPlayedCategory();
        // These categories store no lesson list here; each subclass asks LessonManager for its
        // lessons whenever getLessons is called.
        recentlyPlayedCategory.id = "recent";
        recentlyPlayedCategory.name = context.getString(R.string.recently_played);
        recentlyPlayedCategory.cover = null;
        categories.put(recentlyPlayedCategory.id, recentlyPlayedCategory);

        //All lessons
        AllLessonsCategory allLessonsCategory = new AllLessonsCategory();
        allLessonsCategory.id = "all-lessons";
        allLessonsCategory.name = context.getString(R.string.all_lessons);
        allLessonsCategory.cover = null;
        categories.put(allLessonsCategory.id, allLessonsCategory);

        //Free lessons
        FreeLessonsCategory freeLessonsCategory = new FreeLessonsCategory();
        freeLessonsCategory.id = "free-lessons";
        freeLessonsCategory.name = context.getString(R.string.free_lessons);
        freeLessonsCategory.cover = null;
        categories.put(freeLessonsCategory.id, freeLessonsCategory);

        //Purchased lessons
        PurchasedLessonsCategory purchasedLessonsCategory = new PurchasedLessonsCategory();
        purchasedLessonsCategory.id = "purchased-lessons";
        purchasedLessonsCategory.name = context.getString(R.string.my_purchases);
        purchasedLessonsCategory.cover = null;
        categories.put(purchasedLessonsCategory.id, purchasedLessonsCategory);

        //Latest Released
        LatestLessonsCategory latestLessonsCategory = new LatestLessonsCategory();
        latestLessonsCategory.id = "latest";
        latestLessonsCategory.name = context.getString(R.string.latest_releases);
        latestLessonsCategory.cover = null;
        categories.put(latestLessonsCategory.id, latestLessonsCategory);

        //Beginner
        LevelCategory beginnerCategory = new LevelCategory();
        beginnerCategory.level = Lesson.kLessonLevelBeginner;
        beginnerCategory.id = "level-beginner";
        beginnerCategory.name = context.getString(R.string.Beginner);
        beginnerCategory.cover = null;
        categories.put(beginnerCategory.id, beginnerCategory);

        //Easy
        LevelCategory easyCategory = new LevelCategory();
        easyCategory.level = Lesson.kLessonLevelEasy;
        easyCategory.id = "level-easy";
        easyCategory.name = context.getString(R.string.Easy);
        easyCategory.cover = null;
        categories.put(easyCategory.id, easyCategory);

        //Medium
        LevelCategory mediumCategory = new LevelCategory();
        mediumCategory.level = Lesson.kLessonLevelMedium;
        mediumCategory.id = "level-medium";
        mediumCategory.name = context.getString(R.string.Medium);
        mediumCategory.cover = null;
        categories.put(mediumCategory.id, mediumCategory);

        //Hard
        LevelCategory hardCategory = new LevelCategory();
        hardCategory.level = Lesson.kLessonLevelHard;
        hardCategory.id = "level-hard";
        hardCategory.name = context.getString(R.string.Hard);
        hardCategory.cover = null;
        categories.put(hardCategory.id, hardCategory);

        //By level subcategory
        CatalogCategory byLevelCategory = new CatalogCategory();
        byLevelCategory.id = "level";
        byLevelCategory.name = context.getString(R.string.by_level);
        byLevelCategory.cover = null;
        byLevelCategory.subcategories.add(beginnerCategory);
        byLevelCategory.subcategories.add(easyCategory);
        byLevelCategory.subcategories.add(mediumCategory);
        byLevelCategory.subcategories.add(hardCategory);
        byLevelCategory.cover = null;
        categories.put(byLevelCategory.id, byLevelCategory);
    }

    /**
     * Gives null if catalog.json cannot be read from the assets or fails to parse; the exception
     * is only printed.
     */
    public static Catalog loadCatalogFromAssets(final Context context) {

        Catalog catalog = null;

        try {
            String jsonData = Helper.readFileFromAssets(context, "catalog.json");
            catalog = catalogWithData(context, jsonData);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return catalog;
    }

    /**
     * Gives null when the local file is missing, empty, unreadable or not valid catalog JSON.
     */
    public static Catalog loadCatalogFromStorage(Context context) {

        Catalog catalog = null;
        LessonManager lessonManager = LessonManager.instance(context);
        File localCatalog = lessonManager.localFileForCatalog(context);

        if (localCatalog.exists()) {
            try {
                String jsonData = Helper.readFile(context, localCatalog);
                if (!jsonData.isEmpty()) {
                    catalog = catalogWithData(context, jsonData);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return catalog;
    }

    /**
     * Any JSONException, even one from a single malformed lesson, discards the whole catalog
     * rather than one entry.
     */
    public static Catalog catalogWithData(final Context context, String jsonData) {

        Catalog catalog = null;

        JSONObject json;
        try {
            json = new JSONObject(jsonData);
            catalog = new Catalog(context, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return catalog;
    }

    /**
     * Linear, case-insensitive scan that returns the first match, or null when none matches.
     */
    public Lesson lessonWithId(String lessonId) {
        for (Lesson lesson : lessons) {
            if (lesson.lessonId.equalsIgnoreCase(lessonId)) {
                return lesson;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive map lookup, unlike lessonWithId; null for unknown ids.
     */
    public Category categoryWithId(String id) {
        return categories.get(id);
    }

}
