/*
 * A category that asks the shared lesson manager for its free lessons on every call.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.util.List;

public class FreeLessonsCategory extends Category {

    public List<Lesson> getLessons(Context context) {
        return LessonManager.instance(context).freeLessons();
    }
}
