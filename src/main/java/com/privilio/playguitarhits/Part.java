/*
 * Builds a lesson part from a JSON object by copying its name, score and audio file names and
 * collecting its video and extra-guitar file names into lists, which the query methods then read.
 */
package com.privilio.playguitarhits;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playable part of a lesson. Its files are named "partN..." (N = 1-based part order).
 */
public class Part {
    public String name;
    public String title;
    public String scoreFileName;
    public List<String> videoFileNames = new ArrayList<>();
    public String audioFileName;
    public List<String> extraGuitarFileNames = new ArrayList<>();

    /**
     * Missing keys give empty strings, not null, for name, score and audio, and leave both lists
     * empty; title is not read here and stays null.
     */
    public Part(JSONObject jObject) throws JSONException {
        name = jObject.optString("name", "");
        scoreFileName = jObject.optString("score", "");
        audioFileName = jObject.optString("audio", "");
        readStrings(jObject.optJSONArray("videos"), videoFileNames);
        readStrings(jObject.optJSONArray("xg"), extraGuitarFileNames);
    }

    /**
     * A null array, which optJSONArray gives when the key is absent or not an array, adds nothing;
     * otherwise entries are appended in array order.
     */
    private static void readStrings(JSONArray jArray, List<String> list) throws JSONException {
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                list.add(jArray.getString(i));
            }
        }
    }

    public boolean videoAvailable() {
        return !videoFileNames.isEmpty();
    }

    public boolean audioAvailable() {
        // Because of the constructor's empty-string default, a missing audio key reads as
        // unavailable.
        return audioFileName != null && audioFileName.length() > 0;
    }

    public int extraGuitarCount() {
        return extraGuitarFileNames.size();
    }
}
