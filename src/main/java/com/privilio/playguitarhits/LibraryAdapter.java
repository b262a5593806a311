/*
 * Builds the rows of a guitar lesson library and shows them in a RecyclerView. Some rows are also
 * adapters for their own nested horizontal list. setFilter is the one place that rebuilds mRows:
 * it reads the category on top of mCategoryStack (or every lesson when the stack is empty),
 * applies the text filter and sort order, then lays out rows for the library type. Each Row keeps
 * only a type and an identifier and looks up its lesson or category in LessonManager whenever it
 * is bound, counted or tapped. Taps either report to mListener or push a category, and
 * pushCategory and popCategory rebuild the rows with an empty filter before notifying the
 * listener.
 */
package com.privilio.playguitarhits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ViewHolder> {

    /**
     * Rebuilt from scratch by every setFilter call. A row's index here is the adapter position
     * used by getItemViewType, onBindViewHolder and ViewHolder.onClick.
     */
    public List<Row> mRows = new ArrayList<>();
    /**
     * Library kinds passed to the constructor and read only by setFilter; any value other than
     * search or favorites gets the home layout.
     */
    public static final int LIBRARY_TYPE_HOME = 0;
    public static final int LIBRARY_TYPE_FAVORITES = 1;
    public static final int LIBRARY_TYPE_SEARCH = 2;
    /**
     * Navigation path through categories. The top entry decides which lessons and subcategories
     * setFilter shows, and an empty stack means the library root.
     */
    private Stack<Category> mCategoryStack = new Stack<>();
    /**
     * Must be assigned before pushCategory or popCategory runs, since both call it with no null
     * check; ViewHolder.onClick skips dispatch while it is null.
     */
    public LibraryAdapterListener mListener;

    public Context mContext;
    /**
     * Lower-cased filter text, or an empty string when there is none; after any setFilter call it
     * is never null, so refresh can replay it.
     */
    private String mFilter;
    private int mLibraryType;

    /**
     * Values stored in Row.type by the constructors that take an explicit type; getItemViewType
     * maps them to a VIEW_TYPE_* layout. Row(Category) and Row(Lesson) store VIEW_TYPE_* numbers,
     * which getItemViewType reads through this same table.
     */
    public static final int LIBRARY_ROW_LESSON = 0;
    public static final int LIBRARY_ROW_RESTORE_PURCHASES = 1;
    public static final int LIBRARY_ROW_CATEGORY_WITH_LESSONS_HORIZONTAL = 2;
    public static final int LIBRARY_ROW_CATEGORY_WITH_CATEGORIES_HORIZONTAL = 3;
    public static final int LIBRARY_ROW_SUBSCRIPTION_BANNER = 4;
    public static final int LIBRARY_ROW_CAROUSEL = 5;
    public static final int LIBRARY_ROW_BUBBLES = 6;
    public static final int LIBRARY_ROW_LEVELS = 7;

    /**
     * Layout kinds returned by getItemViewType and switched on in onCreateViewHolder.
     * onBindViewHolder compares Row.type against these numbers.
     */
    public static final int VIEW_TYPE_LESSON = 0;
    public static final int VIEW_TYPE_SUBSCRIPTION_BANNER = 1;
    public static final int VIEW_TYPE_CATEGORY_HORIZONTAL_SCROLL = 2;
    public static final int VIEW_TYPE_BUBBLES = 3;
    public static final int VIEW_TYPE_LEVELS = 4;
    public static final int VIEW_TYPE_CAROUSEL = 5;
    public static final int VIEW_TYPE_REDEEM = 6;

    public LibraryAdapter(Context context, int type) {
        this.mLibraryType = type;
        this.mContext = context;

        // Builds the first set of rows at once; a null filter leaves mFilter as an empty string.
        this.setFilter(null);
    }

    //
    // Category Stack
    //

    public boolean hasCategoryOnStack() {
        return !this.mCategoryStack.isEmpty();
    }

    public void pushCategory(Category category) {
        this.mCategoryStack.push(category);

        // Clearing the filter rebuilds mRows for the new top category, so the rows are current
        // before the listener hears of the push.
        this.setFilter("");

        this.mListener.onCategoryPushed(category);
    }

    public void popCategory() {
        // Popping an empty stack is skipped, but the rows are still rebuilt and the listener still
        // notified.
        if (!this.mCategoryStack.isEmpty()) {
            this.mCategoryStack.pop();
        }

        this.setFilter("");

        this.mListener.onCategoryPopped();
    }

    //
    // Lessons Library
    //

    public void refresh() {
        // Replays the stored filter so that state setFilter reads (favorites, subscription, recent
        // and purchased lessons) is picked up again without changing the filter.
        this.setFilter(this.mFilter);
    }

    /**
     * Sorts the list in place by the order from Preferences.lessonSortOrder. All title and artist
     * comparisons ignore case, and an order outside 0 to 3 falls back to title.
     */
    private void sortLessonArray(List<Lesson> lessons) {
        // 0 - lesson name
        // 1 - artist + lesson name
        // 2 - level + lesson name
        // 3 - acoustic/electric + lesson name

        Category category = null;
        if (this.mCategoryStack.size() > 0) {
            category = this.mCategoryStack.peek();
        }

        // Recent and latest categories keep the order their lessons arrive in, so sorting is
        // skipped for them.
        if (category != null && (category.id.equals("recent") || category.id.equals("latest"))) {
            return;
        }

        final int sortingOrder = Preferences.lessonSortOrder(this.mContext);

        Collections.sort(lessons, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson p0, Lesson p1) {
                if (sortingOrder == 0) {
                    return p0.title.compareToIgnoreCase(p1.title);
                }
                else if (sortingOrder == 1) {
                    // Artist first, with title breaking ties: two lessons by artist "b" titled "x"
                    // and "a" sort as "a", "x", and both come after any lesson by artist "a".
                    int result = p0.artist.compareToIgnoreCase(p1.artist);
                    if (result == 0) {
                        result = p0.title.compareToIgnoreCase(p1.title);
                    }
                    return result;
                }
                else if (sortingOrder == 2) {
                    // Lower level number comes first: a level 0 lesson precedes a level 2 lesson
                    // whatever the titles. Equal levels fall back to title.
                    if (p0.level == p1.level) {
                        return p0.title.compareToIgnoreCase(p1.title);
                    }
                    else {
                        return p0.level < p1.level ? -1 : 1;
                    }
                }
                else if (sortingOrder == 3) {
                    // Acoustic maps to 0 and electric to 1, so acoustic lessons come first.
                    int p0Order = p0.acoustic ? 0 : 1;
                    int p1Order = p1.acoustic ? 0 : 1;
                    if (p0Order == p1Order) {
                        return p0.title.compareToIgnoreCase(p1.title);
                    }
                    else {
                        return p0Order < p1Order ? -1 : 1;
                    }
                }
                else {
                    return p0.title.compareToIgnoreCase(p1.title);
                }
            }
        });
    }

    /**
     * Rebuilds mRows from the stack top, the filter and the library type, then redraws the whole
     * list. The lesson list built here feeds the search and home layouts only; favorites reads its
     * own list.
     */
    public void setFilter(String filter) {
        this.mRows.clear();

        Category category = null;
        if (this.mCategoryStack.size() > 0) {
            category = this.mCategoryStack.peek();
        }

        // An empty stack means every lesson from LessonManager; otherwise the lessons of the top
        // category.
        List<Lesson> lessons = (category != null) ? category.getLessons(this.mContext) : LessonManager.instance(this.mContext).allLessons();

        //
        // Filter if applicable
        //

        if (filter != null && !filter.isEmpty()) {
            // Case-insensitive substring match on title or artist: filter "Rock" is stored as
            // "rock" and keeps a lesson whose artist contains "ROCK".
            this.mFilter = filter.toLowerCase();

            List<Lesson> filteredLessons = new ArrayList<>();
            for (Lesson lesson : lessons) {
                if (lesson.title.toLowerCase().contains(this.mFilter) || lesson.artist.toLowerCase().contains(this.mFilter)) {
                    filteredLessons.add(lesson);
                }
            }
            lessons = filteredLessons;
        }
        else {
            // Null and empty filters are both stored as empty, so the later checks treat them
            // alike.
            this.mFilter = "";
        }

        // Sort lessons by the preferred order
        this.sortLessonArray(lessons);

        //
        // Categories
        //

        if (this.mLibraryType == LibraryAdapter.LIBRARY_TYPE_SEARCH) {
            // Add Lessons
            for (Lesson lesson : lessons) {
                // Search shows one lesson row per filtered and sorted lesson and nothing else.
                this.mRows.add(new Row(lesson));
            }
        }
        else if (this.mLibraryType == LibraryAdapter.LIBRARY_TYPE_FAVORITES) {
            // Add Lessons
            for (Lesson lesson : LessonManager.instance(this.mContext).favoriteLessons(this.mContext)) {
                // Favorites ignore the filter, the stack and the sort order: rows follow
                // favoriteLessons as it returns them.
                this.mRows.add(new Row(lesson));
            }
        }
        else {
            // Fixed sections, only at the home root with no filter. Example for a non-subscriber
            // with recent lessons and no purchases: carousel, banner, levels, recent, latest,
            // genres, free, all, then the restore-purchases row added at the end, nine rows in
            // all.
            if ((this.mFilter == null || this.mFilter.length() == 0) && this.mCategoryStack.isEmpty()) {
                LessonManager lessonManager = LessonManager.instance(this.mContext);

                this.mRows.add(new Row(lessonManager.categoryWithId("news"), LIBRARY_ROW_CAROUSEL));

                // The banner is left out for store subscribers and coupon subscribers alike.
                if (!StoreManager.instance(this.mContext).isValidSubscriber() && !StoreManager.instance(this.mContext).isValidCouponSubscriber()) {
                    this.mRows.add(new Row(LIBRARY_ROW_SUBSCRIPTION_BANNER));
                }

                this.mRows.add(new Row(lessonManager.categoryWithId("level"), LIBRARY_ROW_LEVELS));

                // Recent and purchased sections are added only when they have content.
                if (!Preferences.recentlyPlayedLessonIds(this.mContext).isEmpty()) {
                    this.mRows.add(new Row(lessonManager.categoryWithId("recent")));
                }

                this.mRows.add(new Row(lessonManager.categoryWithId("latest")));

                if (!lessonManager.purchasedLessons(this.mContext).isEmpty()) {
                    this.mRows.add(new Row(lessonManager.categoryWithId("purchased-lessons")));
                }

                this.mRows.add(new Row(lessonManager.categoryWithId("genres"), LIBRARY_ROW_BUBBLES));
                this.mRows.add(new Row(lessonManager.categoryWithId("free-lessons")));
                this.mRows.add(new Row(lessonManager.categoryWithId("all-lessons")));
            }

            // Add Categories
            if (category != null) {
                // Inside a category, each subcategory gets its own row, placed before the lessons.
                for (Category subcategory : category.subcategories) {
                    this.mRows.add(new Row(subcategory));
                }
            }

            // Lesson rows appear only inside a category or while filtering, so the home root lists
            // sections rather than every lesson.
            if (!this.mCategoryStack.isEmpty() || (this.mFilter != null && this.mFilter.length() > 0)) {
                // Add Lessons
                for (Lesson lesson : lessons) {
                    this.mRows.add(new Row(lesson));
                }
            }

            if ((this.mFilter == null || this.mFilter.length() == 0) && this.mCategoryStack.isEmpty()) {
                // At the root the restore-purchases row always comes last.
                this.mRows.add(new Row(LIBRARY_ROW_RESTORE_PURCHASES));
            }
        }

        // A full refresh, since the row list was replaced rather than edited.
        this.notifyDataSetChanged();
    }

    //
    // Auto Layout
    //

    class Row extends RecyclerView.Adapter<Row.CellViewHolder> {
        /**
         * Holds either a LIBRARY_ROW_* value (explicit-type constructors) or a VIEW_TYPE_* value
         * (category and lesson constructors). The outer adapter reads it against both tables. The
         * Row object is also the nested adapter for category, news carousel and genre rows.
         */
        public int type = VIEW_TYPE_LESSON;
        /**
         * Lesson id or category id, looked up through LessonManager on each use; null for banner
         * and restore rows.
         */
        public String identifier;

        public Row(int type) {
            this.type = type;
        }

        public Row(Category category) {
            this.identifier = category.id;

            // A category with subcategories gets type 3 and one without gets type 2.
            // getItemViewType sends both to the horizontal-scroll layout, and getItemCount decides
            // whether the nested list shows subcategories or lessons.
            if (!category.subcategories.isEmpty()) {
                this.type = VIEW_TYPE_BUBBLES;
            }
            else {
                this.type = VIEW_TYPE_CATEGORY_HORIZONTAL_SCROLL;
            }
        }

        public Row(Category category, int type) {
            this.identifier = category.id;
            this.type = type;
        }

        public Row(Lesson lesson) {
            this.type = VIEW_TYPE_LESSON;
            this.identifier = lesson.lessonId;
        }

        public Lesson lesson() {
            // Looks up by identifier on every call; the row never holds the Lesson or Category
            // object itself.
            return LessonManager.instance(mContext).lessonWithId(this.identifier);
        }

        public Category category() {
            return LessonManager.instance(mContext).categoryWithId(this.identifier);
        }

        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Picks the cell layout from this row's type, not from viewType. Type 6 (the genres
            // row) gets genre cells, type 7 level cells, type 5 carousel cells, and every other
            // row the plain catalog cell.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (this.type == VIEW_TYPE_REDEEM) {
                return new CellViewHolder(inflater.inflate(R.layout.catalog_cell_genre_view, parent, false));
            }
            else if (this.type == LIBRARY_ROW_LEVELS) {
                return new CellViewHolder(inflater.inflate(R.layout.catalog_cell_level_view, parent, false));
            }
            else if (this.type == VIEW_TYPE_CAROUSEL) {
                return new CellViewHolder(inflater.inflate(R.layout.catalog_cell_carousel_view, parent, false));
            }
            else {
                return new CellViewHolder(inflater.inflate(R.layout.catalog_cell_view, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(CellViewHolder cellViewHolder, int position) {
            // Every branch indexes the category's subcategories or lessons by position, the same
            // list getItemCount counted.
            Category category = this.category();

            if (this.type == VIEW_TYPE_REDEEM || this.type == LIBRARY_ROW_LEVELS) {
                Category subcategory = category.subcategories.get(position);

                // Title
                cellViewHolder.titleTextView.setText(subcategory.name);

                // Picks
                if (this.type == LIBRARY_ROW_LEVELS && cellViewHolder.pickViews != null) {
                    // Level cell picks: position 0 shows one empty pick, 1 one filled pick, 2 two
                    // picks, 3 three. Positions above 3 leave the icons as they were.
                    if (position == 0) {
                        cellViewHolder.pickViews[0].setVisibility(View.VISIBLE);
                        cellViewHolder.pickViews[0].setImageResource(R.drawable.ic_pick_empty);

                        cellViewHolder.pickViews[1].setVisibility(View.GONE);
                        cellViewHolder.pickViews[2].setVisibility(View.GONE);
                    }
                    else if (position == 1) {
                        cellViewHolder.pickViews[0].setVisibility(View.VISIBLE);
                        cellViewHolder.pickViews[0].setImageResource(R.drawable.ic_pick);

                        cellViewHolder.pickViews[1].setVisibility(View.GONE);
                        cellViewHolder.pickViews[2].setVisibility(View.GONE);
                    }
                    else if (position == 2) {
                        cellViewHolder.pickViews[0].setVisibility(View.VISIBLE);
                        cellViewHolder.pickViews[0].setImageResource(R.drawable.ic_pick);

                        cellViewHolder.pickViews[1].setVisibility(View.VISIBLE);
                        cellViewHolder.pickViews[2].setVisibility(View.GONE);
                    }
                    else if (position == 3) {
                        cellViewHolder.pickViews[0].setVisibility(View.VISIBLE);
                        cellViewHolder.pickViews[0].setImageResource(R.drawable.ic_pick);

                        cellViewHolder.pickViews[1].setVisibility(View.VISIBLE);
                        cellViewHolder.pickViews[2].setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (this.type == VIEW_TYPE_CAROUSEL) {
                Category subcategory = category.subcategories.get(position);
                // Carousel cells show only a cover; a subcategory with no cover gets no image
                // load.
                if (subcategory.cover != null) {
                    String remoteCoverURL = LessonManager.instance(mContext).remoteCoverURL(subcategory.cover);
                    Picasso.get().load(remoteCoverURL).placeholder(R.drawable.cover).resize(512, 512).into(cellViewHolder.coverImageView);
                }

            }
            else {
                // Subcategories show as titled cells with the artist line hidden but still taking
                // space. Otherwise the category's lessons are listed with title, artist and a
                // smaller 256-pixel cover.
                if (category.subcategories.size() > 0) {
                    Category subcategory = category.subcategories.get(position);

                    cellViewHolder.titleTextView.setText(subcategory.name);

                    cellViewHolder.artistTextView.setVisibility(View.INVISIBLE);

                    if (subcategory.cover != null) {
                        String remoteCoverURL = LessonManager.instance(mContext).remoteCoverURL(subcategory.cover);
                        Picasso.get().load(remoteCoverURL).placeholder(R.drawable.cover).resize(512, 512).into(cellViewHolder.coverImageView);
                    }
                }
                else {
                    Lesson lesson = (Lesson) category.getLessons(mContext).get(position);
                    cellViewHolder.titleTextView.setText(lesson.title);
                    cellViewHolder.artistTextView.setText(lesson.artist);
                    cellViewHolder.artistTextView.setVisibility(View.VISIBLE);

                    String coverUrl = LessonManager.instance(mContext).coverURLForLesson(lesson);
                    Picasso.get().load(coverUrl).placeholder(R.drawable.cover).resize(256, 256).into(cellViewHolder.coverImageView);
                }
            }
        }

        @Override
        public int getItemCount() {
            Category category = this.category();
            // Same rule as binding and clicks: subcategories when there are any, else lessons, so
            // one category's nested list never mixes both.
            if (!category.subcategories.isEmpty()) {
                return category.subcategories.size();
            }
            else {
                return category.getLessons(mContext).size();
            }
        }

        /**
         * Views of one nested cell. pickViews stays null unless the layout has all three pick
         * images, which onBindViewHolder checks before using it.
         */
        public class CellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView coverImageView;
            public TextView titleTextView;
            public TextView artistTextView;
            public ImageView[] pickViews;


            public CellViewHolder(View view) {
                super(view);

                this.coverImageView = view.findViewById(R.id.lesson_cover);
                this.titleTextView = view.findViewById(R.id.lesson_title);
                this.artistTextView = view.findViewById(R.id.lesson_artist);

                ImageView pickImageView1 = view.findViewById(R.id.pick_1);
                ImageView pickImageView2 = view.findViewById(R.id.pick_2);
                ImageView pickImageView3 = view.findViewById(R.id.pick_3);

                if (pickImageView1 != null && pickImageView2 != null && pickImageView3 != null) {
                    this.pickViews = new ImageView[]{pickImageView1, pickImageView2, pickImageView3};
                }

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position indexes the same subcategory or lesson list that getItemCount used.
                int index = getAdapterPosition();

                Category category = Row.this.category();
                if (category.subcategories.size() > 0) {
                    Category subcategory = category.subcategories.get(index);

                    // Pushing rebuilds the outer rows for this subcategory and then notifies the
                    // listener.
                    pushCategory(subcategory);
                }
                else {
                    // Lesson clicked
                    Lesson lesson = (Lesson) category.getLessons(mContext).get(index);
                    mListener.onLessonClicked(lesson);
                }
            }
        }
    }

    //
    // Interface
    //

    public interface LibraryAdapterListener {
        /**
         * Callbacks for taps the adapter does not handle itself; the category callbacks fire after
         * mRows has been rebuilt.
         */
        void onLessonClicked(final Lesson lesson);
        void onCategoryPushed(final Category category);
        void onCategoryPopped();
        void onSubscribeClicked();
        void onRedeemClicked();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        parent.getWidth();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Each view type inflates its own row layout; unknown types fall back to the lesson row.
        switch (viewType) {
            case VIEW_TYPE_CATEGORY_HORIZONTAL_SCROLL: {
                View view = inflater.inflate(R.layout.catalog_category_row_view, parent, false);
                return new ViewHolder(view);
            }
            case VIEW_TYPE_LESSON: {
                View view = inflater.inflate(R.layout.catalog_row_view, parent, false);
                return new ViewHolder(view);
            }
            case VIEW_TYPE_BUBBLES: {
                View view = inflater.inflate(R.layout.catalog_category_bubbles_row_view, parent, false);
                return new ViewHolder(view);
            }
            case VIEW_TYPE_SUBSCRIPTION_BANNER: {
                View view = inflater.inflate(R.layout.catalog_subscription_banner_row_view, parent, false);
                return new ViewHolder(view);
            }
            case VIEW_TYPE_LEVELS: {
                View view = inflater.inflate(R.layout.catalog_level_row_view, parent, false);
                return new ViewHolder(view);
            }
            case VIEW_TYPE_CAROUSEL: {
                View view = inflater.inflate(R.layout.catalog_carousel_row_view, parent, false);
                return new ViewHolder(view);

            }
            case VIEW_TYPE_REDEEM: {
                View view = inflater.inflate(R.layout.catalog_redeem_row_view, parent, false);
                return new ViewHolder(view);
            }
            default:
                View view = inflater.inflate(R.layout.catalog_row_view, parent, false);
                return new ViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Maps Row.type through the LIBRARY_ROW_* table. For example restore-purchases rows (1)
        // get the redeem layout and the genres row (6) the bubbles layout; unmatched values get
        // the lesson layout.
        switch (this.mRows.get(position).type) {
            case LIBRARY_ROW_LESSON:
                return VIEW_TYPE_LESSON;
            case LIBRARY_ROW_RESTORE_PURCHASES:
                return VIEW_TYPE_REDEEM;
            case LIBRARY_ROW_CATEGORY_WITH_LESSONS_HORIZONTAL:
                return VIEW_TYPE_CATEGORY_HORIZONTAL_SCROLL;
            case LIBRARY_ROW_CATEGORY_WITH_CATEGORIES_HORIZONTAL:
                return VIEW_TYPE_CATEGORY_HORIZONTAL_SCROLL;
            case LIBRARY_ROW_BUBBLES:
                return VIEW_TYPE_BUBBLES;
            case LIBRARY_ROW_SUBSCRIPTION_BANNER:
                return VIEW_TYPE_SUBSCRIPTION_BANNER;
            case LIBRARY_ROW_LEVELS:
                return VIEW_TYPE_LEVELS;
            case LIBRARY_ROW_CAROUSEL:
                return VIEW_TYPE_CAROUSEL;
        }

        return VIEW_TYPE_LESSON;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Row row = this.mRows.get(position);

        // Compares against VIEW_TYPE_* numbers. Lesson rows fill every field of the lesson layout,
        // looking up the lesson again by id.
        if (row.type == VIEW_TYPE_LESSON) {

            Lesson lesson = row.lesson();
            viewHolder.titleTextView.setText(lesson.title);
            viewHolder.artistTextView.setText(lesson.artist);

            String coverUrl = LessonManager.instance(mContext).coverURLForLesson(lesson);
            Picasso.get().load(coverUrl).placeholder(R.drawable.cover).resize(256, 256).into(viewHolder.coverImageView);

            // Level
            switch (lesson.level) {
                case 0:
                    viewHolder.levelImageView.setImageResource(R.mipmap.ic_easy);
                    viewHolder.levelTextView.setText(R.string.Beginner);
                    break;
                case 1:
                    viewHolder.levelImageView.setImageResource(R.mipmap.ic_easy);
                    viewHolder.levelTextView.setText(R.string.Easy);
                    break;
                case 2:
                    viewHolder.levelImageView.setImageResource(R.mipmap.ic_medium);
                    viewHolder.levelTextView.setText(R.string.Medium);
                    break;
                case 3:
                    viewHolder.levelImageView.setImageResource(R.mipmap.ic_hard);
                    viewHolder.levelTextView.setText(R.string.Hard);
                    break;
            }

            // Guitar type
            if (lesson.lessonType.equalsIgnoreCase("Rythmique")) {
                viewHolder.guitarTypeTextView.setText(R.string.Rythmique);
            }
            else if (lesson.lessonType.equalsIgnoreCase("Solo")) {
                viewHolder.guitarTypeTextView.setText(R.string.Solo);
            }
            else if (lesson.lessonType.equalsIgnoreCase("Rythmique + Solo")) {
                viewHolder.guitarTypeTextView.setText(R.string.Rythmique_Solo);
            }

            if (lesson.acoustic) {
                viewHolder.guitarTypeImageView.setImageResource(R.mipmap.ic_acoustic);
            }
            else {
                viewHolder.guitarTypeImageView.setImageResource(R.mipmap.ic_electric);
            }

            // Status
            boolean canAccess = false;
            // A lesson is open if it is free, the user has a store or coupon subscription, or the
            // lesson was bought. Open lessons show a check when fully downloaded and a download
            // icon otherwise; the rest show a lock.
            boolean isSubscriber = StoreManager.instance(mContext).isValidSubscriber() || StoreManager.instance(mContext).isValidCouponSubscriber();
            boolean isLessonPurchased = StoreManager.instance(mContext).isLessonPurchased(mContext, lesson.lessonId);
            if (lesson.free || isSubscriber || isLessonPurchased) {
                canAccess = true;
            }

            if (canAccess) {
                boolean isDownloaded = LessonManager.instance(mContext).isLessonFullyDownloaded(mContext, lesson.lessonId);
                viewHolder.lessonStatusImageView.setImageResource(isDownloaded ? R.mipmap.ic_check : R.mipmap.ic_download);
            }
            else {
                viewHolder.lessonStatusImageView.setImageResource(R.mipmap.ic_lock);
            }
        }
        else if (row.type == VIEW_TYPE_BUBBLES) {
            // Type 3 rows, categories with subcategories: a nested horizontal list plus a button
            // that opens the category.
            final Category category = row.category();

            LinearLayoutManager layoutManager = new LinearLayoutManager(this.mContext, RecyclerView.HORIZONTAL, false);
            viewHolder.recyclerView.setLayoutManager(layoutManager);
            // The Row itself is the nested adapter, so its onCreateViewHolder, count and binding
            // drive the inner list.
            viewHolder.recyclerView.setAdapter(row);

            viewHolder.categoryButton.setText(category.name);
            viewHolder.categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCategory(category);
                }
            });
        }
        else if (row.type == VIEW_TYPE_CATEGORY_HORIZONTAL_SCROLL) {
            final Category category = row.category();

            LinearLayoutManager layoutManager = new LinearLayoutManager(this.mContext, RecyclerView.HORIZONTAL, false);
            viewHolder.recyclerView.setLayoutManager(layoutManager);
            viewHolder.recyclerView.setAdapter(row);

            viewHolder.categoryButton.setText(category.name);
            viewHolder.categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCategory(category);
                }
            });
        }
        else if (row.type == VIEW_TYPE_REDEEM || row.type == VIEW_TYPE_CAROUSEL) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.mContext, RecyclerView.HORIZONTAL, false);
            viewHolder.recyclerView.setLayoutManager(layoutManager);
            viewHolder.recyclerView.setAdapter(row);
        }
        else if (row.type == LIBRARY_ROW_LEVELS) {
            // Fills the four badges with levels 0 to 3. badges is set only when the layout has
            // badge_level_0, which the levels row layout provides.
            for (int i = 0; i < 4; i++) {
                this.setupCellLevel(i, viewHolder.badges[i]);
            }
        }
    }

    /**
     * Fills one level badge from the category for that level and makes a tap open it. The pick
     * icons follow the same 0 to 3 pattern as the level cells in Row.
     */
    void setupCellLevel(int index, LinearLayout layout) {
        final Category subcategory = LessonManager.instance(this.mContext).categoryWithLevel(index);

        TextView textView = (TextView)layout.findViewById(R.id.lesson_title);
        ImageView pick1ImageView = (ImageView)layout.findViewById(R.id.pick_1);
        ImageView pick2ImageView = (ImageView)layout.findViewById(R.id.pick_2);
        ImageView pick3ImageView = (ImageView)layout.findViewById(R.id.pick_3);
        ImageView[] pickImageViews = new ImageView[]{pick1ImageView, pick2ImageView, pick3ImageView};

        textView.setText(subcategory.name);
        if (index == 0) {
            pickImageViews[0].setVisibility(View.VISIBLE);
            pickImageViews[0].setImageResource(R.drawable.ic_pick_empty);

            pickImageViews[1].setVisibility(View.GONE);
            pickImageViews[2].setVisibility(View.GONE);
        }
        else if (index == 1) {
            pickImageViews[0].setVisibility(View.VISIBLE);
            pickImageViews[0].setImageResource(R.drawable.ic_pick);

            pickImageViews[1].setVisibility(View.GONE);
            pickImageViews[2].setVisibility(View.GONE);
        }
        else if (index == 2) {
            pickImageViews[0].setVisibility(View.VISIBLE);
            pickImageViews[0].setImageResource(R.drawable.ic_pick);

            pickImageViews[1].setVisibility(View.VISIBLE);
            pickImageViews[2].setVisibility(View.GONE);
        }
        else if (index == 3) {
            pickImageViews[0].setVisibility(View.VISIBLE);
            pickImageViews[0].setImageResource(R.drawable.ic_pick);

            pickImageViews[1].setVisibility(View.VISIBLE);
            pickImageViews[2].setVisibility(View.VISIBLE);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushCategory(subcategory);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.mRows.size();
    }

    /**
     * Caches every view id that any outer row layout may contain. Ids missing from the inflated
     * layout stay null, so each bind branch touches only the fields its layout has.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView coverImageView;
        public TextView titleTextView;
        public TextView artistTextView;
        public ImageView guitarTypeImageView;
        public TextView guitarTypeTextView;
        public ImageView levelImageView;
        public TextView levelTextView;
        public ImageView lessonStatusImageView;

        public RecyclerView recyclerView;
        public Button categoryButton;

        LinearLayout[] badges;

        public ViewHolder(View view) {
            super(view);

            this.coverImageView = view.findViewById(R.id.lesson_cover);
            this.titleTextView = view.findViewById(R.id.lesson_title);
            this.artistTextView = view.findViewById(R.id.lesson_artist);
            this.guitarTypeImageView = view.findViewById(R.id.image_guitar_type);
            this.guitarTypeTextView = view.findViewById(R.id.text_guitar_type);
            this.levelImageView = view.findViewById(R.id.image_level);
            this.levelTextView = view.findViewById(R.id.text_level);
            this.lessonStatusImageView = view.findViewById(R.id.image_status);

            this.recyclerView = view.findViewById(R.id.lessons_recycler_view);
            this.categoryButton = view.findViewById(R.id.button_category);

            LinearLayout badgeLevel0View = view.findViewById(R.id.badge_level_0);
            LinearLayout badgeLevel1View = view.findViewById(R.id.badge_level_1);
            LinearLayout badgeLevel2View = view.findViewById(R.id.badge_level_2);
            LinearLayout badgeLevel3View = view.findViewById(R.id.badge_level_3);

            // Only badge_level_0 is checked; badges stays null for layouts without it.
            if (badgeLevel0View != null) {
                this.badges = new LinearLayout[]{badgeLevel0View, badgeLevel1View, badgeLevel2View, badgeLevel3View};
            }

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int index = getAdapterPosition();
            // Skips taps while the row has no position, for example during a rebuild, and while no
            // listener is set.
            if (index == RecyclerView.NO_POSITION || mListener == null) {
                return;
            }

            Row row = LibraryAdapter.this.mRows.get(index);
            // Only lesson, banner and restore-purchases rows react to a whole-row tap; category
            // rows open through their button or nested cells.
            if (row.type == LIBRARY_ROW_LESSON) {
                mListener.onLessonClicked(row.lesson());
            }
            else if (row.type == LIBRARY_ROW_SUBSCRIPTION_BANNER) {
                mListener.onSubscribeClicked();
            }
            else if (row.type == LIBRARY_ROW_RESTORE_PURCHASES) {
                mListener.onRedeemClicked();
            }
        }
    }
}
