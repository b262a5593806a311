/*
 * Category whose lessons are the catalog lessons matching its level field, fetched anew on each
 * call.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.util.List;

public class LevelCategory extends Category {

    public int level;

    @Override
    public List<Lesson> getLessons(Context context) {
        return LessonManager.instance(context).lessonsWithLevel(this.level);
    }
}
