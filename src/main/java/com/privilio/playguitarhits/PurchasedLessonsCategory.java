/*
 * Category whose lessons are whatever LessonManager reports as purchased, fetched again on each
 * getLessons call.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.util.List;

public class PurchasedLessonsCategory extends Category {
    @Override
    public List<Lesson> getLessons(Context context) {

        return LessonManager.instance(context).purchasedLessons(context);
    }
}
