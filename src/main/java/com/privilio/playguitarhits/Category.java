/*
 * Base for categories, holding id, display name, cover file name and child categories; each
 * subclass decides how its lessons are produced.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class Category {
    public String id;
    public List<Category> subcategories = new ArrayList<>();
    public String name;
    public String cover;

    public abstract List<Lesson> getLessons(Context context);
}
