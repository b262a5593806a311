/*
 * Parses one lesson from its catalog JSON into metadata, playable parts, cutscenes and an ordered
 * playlist that mixes parts and cutscenes. Parts are read first, and unnamed ones get generated
 * names. The playlist starts as the parts in order; each titled cutscene is then inserted before
 * the part it names, and part titles are applied last. A missing required key throws JSONException
 * out of the constructor, while an unparsable release date only leaves the date null.
 */
package com.privilio.playguitarhits;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lesson {
    /**
     * Level values as read from the JSON "level" key; medium is used when the key is absent.
     */
    public static final int kLessonLevelBeginner = 0;
    public static final int kLessonLevelEasy = 1;
    public static final int kLessonLevelMedium = 2;
    public static final int kLessonLevelHard = 3;

    public String lessonId;
    public String title;
    public String artist;
    public String cover;
    public Date releaseDate;
    public String techniques;
    public String lessonType;
    public int level;
    public boolean free;
    public boolean acoustic;

    public List<Part> parts = new ArrayList<>();
    public List<Cutscene> cutscenes = new ArrayList<>();

    /**
     * Holds Part and Cutscene objects in play order, so readers must check each item's type.
     */
    public List<Object> playlist = new ArrayList<>();

    /**
     * One-based position of the part; a part not in the list gives 0.
     */
    public int indexOfPart(Part part) {
        return parts.indexOf(part) + 1;
    }

    public Lesson(JSONObject jObject) throws JSONException {
        readDictionary(jObject);
    }

    /**
     * Parses with the default locale and time zone, and throws ParseException when the start of
     * the string does not parse.
     */
    private Date dateWithJsonString(String jsonDate) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.parse(jsonDate);
    }

    private void readDictionary(JSONObject jObject) throws JSONException {
        lessonId = jObject.getString("id");
        title = jObject.getString("title");
        artist = jObject.getString("artist");
        cover = jObject.getString("cover");
        techniques = jObject.getString("techniques");
        free = jObject.getBoolean("free");
        acoustic = jObject.getBoolean("ac");

        int level = kLessonLevelMedium;
        if (jObject.has("level")) {
            level = jObject.getInt("level");
        }
        this.level = level;

        this.lessonType = jObject.getString("type");

        // A bad date is printed and becomes null, while a missing "date" key still throws
        // JSONException.
        try {
            this.releaseDate = this.dateWithJsonString(jObject.getString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
            this.releaseDate = null;
        }

        // Video and non-video parts are counted separately for naming, e.g. unnamed parts video,
        // non-video, video, non-video become "Part 1", "Full Song", "Part 2", "Full Song 2". Parts
        // that already have names still count.
        int fullSongCount = 0;
        int videoPartCount = 0;

        JSONArray jParts = jObject.getJSONArray("parts");
        for (int i = 0; i < jParts.length(); i++) {
            JSONObject jPart = jParts.getJSONObject(i);

            Part part = new Part(jPart);
            if (part.videoAvailable()) {
                videoPartCount++;
                if (part.name == null || part.name.length() == 0) {
                    part.name = String.format("Part %d", videoPartCount);
                }
            } else {
                fullSongCount++;
                if (part.name == null || part.name.length() == 0) {
                    if (fullSongCount == 1) {
                        part.name = "Full Song";
                    } else {
                        part.name = String.format("Full Song %d", fullSongCount);
                    }
                }
            }
            parts.add(part);
        }

        playlist = new ArrayList<>();
        for (Part part: parts) {
            playlist.add(part);
        }

        // Each cutscene starts with only a video file name; its title and position come from
        // cutscene_titles.
        cutscenes = new ArrayList<>();
        JSONArray jCutscenes = jObject.getJSONArray("cutscenes");
        if (jCutscenes != null && jCutscenes.length() > 0) {
            for (int i = 0; i < jCutscenes.length(); i++) {
                JSONObject jCutscene = jCutscenes.getJSONObject(i);
                Cutscene cutscene = new Cutscene();
                cutscene.videoFileName = jCutscene.getString("avideo");
                cutscenes.add(cutscene);
            }
        }

        JSONArray jCutsceneTitles = jObject.getJSONArray("cutscene_titles");
        if (jCutsceneTitles != null && jCutsceneTitles.length() > 0) {
            for (int i = 0; i < jCutsceneTitles.length(); i++) {
                JSONObject jCutsceneTitle = jCutsceneTitles.getJSONObject(i);

                // Both "num" and "before_part" are one-based in the JSON.
                int cutsceneIndex = jCutsceneTitle.getInt("num") - 1;
                Cutscene cutscene = cutscenes.get(cutsceneIndex);
                cutscene.indexInPlaylist = jCutsceneTitle.getInt("before_part") - 1;
                cutscene.title = jCutsceneTitle.getString("title");

                int partIndex = indexOfPartInPlaylistWithPartIndex(cutscene.indexInPlaylist);
                // Inserting at the part's current playlist position puts the cutscene just before
                // it, e.g. parts P1, P2, P3 with before_part 2 give P1, C, P2, P3. The search runs
                // on the current playlist, so earlier insertions are accounted for. Cutscenes
                // without a title entry never enter the playlist.
                playlist.add(partIndex, cutscene);
            }
        }

        JSONArray jPartTitles = jObject.getJSONArray("part_titles");
        if (jPartTitles != null && jPartTitles.length() > 0) {
            for (int i = 0; i < jPartTitles.length(); i++) {
                JSONObject jPartTitle = jPartTitles.getJSONObject(i);
                int partIndex = jPartTitle.getInt("part") - 1;
                String title = jPartTitle.getString("title");
                // Sets the part's title, which is separate from its given or generated name; a
                // part number past the list throws IndexOutOfBoundsException.
                parts.get(partIndex).title = title;
            }
        }
    }

    /**
     * Finds the part by identity, not equals, and returns 0 when it is not found; an out-of-range
     * partIndex throws from parts.get.
     */
    public int indexOfPartInPlaylistWithPartIndex(int partIndex) {
        for (int i = 0; i < playlist.size(); i++) {
            Object item = playlist.get(i);
            if (item instanceof Part && (Part) item == parts.get(partIndex)) {
                return i;
            }
        }
        return 0;
    }
}
