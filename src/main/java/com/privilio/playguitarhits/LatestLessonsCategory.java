/*
 * A category that asks the shared lesson manager for its latest lessons on every call, passing the
 * context along.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.util.List;

public class LatestLessonsCategory extends Category {

    public List<Lesson> getLessons(Context context) {
        return LessonManager.instance(context).latestLessons(context);
    }
}
