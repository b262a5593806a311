/*
 * Builds the recently played category by resolving the ids stored in Preferences through
 * LessonManager, keeping their stored order.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RecentlyPlayedCategory extends Category {
    @Override
    public List<Lesson> getLessons(Context context) {

        List<String> recentIds = Preferences.recentlyPlayedLessonIds(context);

        List<Lesson> recentLessons = new ArrayList<Lesson>();
        for (String recentId : recentIds) {
            Lesson lesson = LessonManager.instance(context).lessonWithId(recentId);
            // Ids with no matching lesson are dropped, so the result can be shorter than the
            // stored list.
            if (lesson != null) {
                recentLessons.add(lesson);
            }
        }

        return recentLessons;
    }
}
