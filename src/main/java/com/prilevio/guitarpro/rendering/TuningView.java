/*
 * Renders the note names of a list of MIDI pitches as black text, either side by side in one row
 * or stacked in a column with the last entry at the top. The pitches, spacing and orientation live
 * in fields, and each setter stores its value and calls invalidate so drawRect repaints. Both the
 * font size and the measured size derive from interSpace, through font() and idealBound(), and
 * onMeasure uses idealBound only when the inherited frame is empty.
 */
package com.prilevio.guitarpro.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.privilio.playguitarhits.PlayerActivity;
import com.prilevio.guitarpro.views.IOSView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TuningView extends IOSView {

    /**
     * MIDI pitch numbers, one per string, drawn in list order in a row and in reverse order in a
     * column.
     */
    private List<Integer> tuning = new ArrayList<>();
    /**
     * Line pitch in pixels once initVars has converted the starting 10 dp; it sets both the line
     * spacing and the text size.
     */
    private float interSpace = 10f;
    private boolean horizontal = false;

    /**
     * Indexed by pitch modulo 12, so index 0 is C.
     */
    private static final String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#",
            "G", "G#", "A", "A#", "B"};

    // ------------------------------------------------
    // Constructors
    // ------------------------------------------------

    public TuningView(Context context) {
        super(context);
        initVars();
    }

    public TuningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVars();
    }

    public TuningView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVars();
    }

    // ------------------------------------------------
    // Getters
    // ------------------------------------------------

    public List<Integer> getTuning() {
        return tuning;
    }

    public float getInterSpace() {
        return interSpace;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    // ------------------------------------------------
    // Other Methods
    // ------------------------------------------------

    private String noteName(int midiNote) {
        // For example 40 % 12 = 4 gives "E" and 59 % 12 = 11 gives "B"; a negative pitch leaves a
        // negative remainder, which the check below turns into an empty name.
        int index = midiNote % 12;

        if (index < 0 || index >= noteNames.length)
            return "";
        return noteNames[index];
    }

    public Paint font() {
        // A column shrinks the text to 80% of the line pitch so that stacked lines don't touch; at
        // interSpace 20 the size is 16.
        float size = interSpace;
        if (!horizontal)
            size *= 0.8f;

        Paint font = new Paint();
        font.setAntiAlias(true);
        font.setTextSize(size);

        return font;
    }

    public Rect idealBound() {
        Paint font = font();
        float width = 0;
        float height = font.getTextSize();

        if (horizontal) {
            // A row is as wide as all the names added together, with no gap between them, and one
            // text line high.
            for (int note : tuning) {
                String name = noteName(note);
                width += font.measureText(name);
            }
        } else {
            for (int note : tuning) {
                String name = noteName(note);
                width = Math.max(width, font.measureText(name));
            }

            // A column gets one pitch of height per string plus half a pitch of margin, truncated
            // to whole pixels; six strings at interSpace 20 give 120 + 10 = 130.
            float contentHeight = tuning.size() * interSpace;
            contentHeight += (int) (0.5 * interSpace);
            height = contentHeight;
        }

        // Both orientations get a quarter pitch of extra width before width and height are
        // truncated to whole pixels.
        float contentWidth = interSpace / 4;
        int w = (int) (width + contentWidth);
        int h = (int) height;
        return new Rect(0, 0, w, h);
    }

    // ------------------------------------------------
    // Mutateurs
    // ------------------------------------------------

    public void setTuning(List<Integer> tuning) {
        // The list is kept by reference, not copied.
        this.tuning = tuning;
        invalidate();
    }

    public void setInterSpace(float interSpace) {
        this.interSpace = interSpace;
        invalidate();
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        invalidate();
    }

    private void initVars() {
        // Ajustement density pour interSpace
        PlayerActivity activity = PlayerActivity.getInstance();
        // Reads the metrics of the default display through PlayerActivity's window so the starting
        // 10 dp spacing can be converted into pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                interSpace,
                metrics
        );
        this.interSpace = px;

        // In a layout-editor preview, a six-string sample tuning and a raw spacing of 20 replace
        // the converted values.
        if (isInEditMode()) {
            tuning = Arrays.asList(40, 45, 50, 55, 59, 64);
            interSpace = 20;
            horizontal = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-empty frame from the parent class means a size is already set, so standard
        // measuring applies; otherwise the view asks for exactly its idealBound size.
        if (!frame.isEmpty()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            Rect bound = idealBound();
            setMeasuredDimension(bound.width(), bound.height());
        }
    }

    @Override
    protected void drawRect(Canvas canvas) {
        int w = 1;
        for (int midi : tuning) {
            w = Math.max(w, noteName(midi).length());
        }

        Paint font = font();
        font.setColor(Color.BLACK);

        float x = 0;
        float y;
        // In a row the baseline sits one text size down; a column starts one pitch down and moves
        // down by interSpace per line.
        if (horizontal)
            y = font.getTextSize();
        else
            y = interSpace;

        for (int i = 0; i < tuning.size(); i++) {
            // En vertical, on parcourt les cordes en sens inverse
            int index;
            // A column walks the list backwards, so the last pitch is on top; the sample tuning
            // reads E, B, G, D, A, E from the top.
            if (horizontal)
                index = i;
            else index = tuning.size() - 1 - i;

            // on dessine les Strings
            int note = tuning.get(index);
            String name = noteName(note);
            // Every line in a column starts 2 pixels from the left edge.
            if (!horizontal)
                x = 2;

            canvas.drawText(name, x, y, font);
            // In a row each name starts where the previous one ended, because x advances by its
            // measured width.
            if (horizontal)
                x += font.measureText(name);
            else y += interSpace;
        }
    }

}
