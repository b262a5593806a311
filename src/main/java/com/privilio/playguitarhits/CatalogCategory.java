/*
 * A category backed by a fixed lesson list, which Catalog fills from JSON lesson ids; the context
 * is ignored.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CatalogCategory extends Category {

    public List<Lesson> mLessons = new ArrayList<>();

    public List<Lesson> getLessons(Context context) {
        return mLessons;
    }
}
