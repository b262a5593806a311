/*
 * Lays out the chord diagrams of a track in centered rows and reports the height they need.
 * setTrack stores the track and caches whether any chord has isUseDragram set. buildChordsList
 * then rebuilds every child from that track, gives each ChordDiagramView an absolute frame, and
 * returns the height. onMeasure and onLayout only read those frames back, so buildChordsList must
 * run before a measure pass for new chords to show. Every child must be a ChordDiagramView, or the
 * casts in those two methods fail.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.privilio.playguitarhits.PlayerActivity;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.Track;

import java.util.ArrayList;
import java.util.List;

public class ChordDiagramsLayout extends IOSLinearLayout
{
    /**
     * Gap value passed as both of the first two arguments of the diagram size calculation and to
     * each diagram view; setInterspace keeps it non-negative.
     */
    private float interspace = 12.0f;
    private Track track;
    private Context context;
    /**
     * Cached result of oneChordAtLeast(), computed only in setTrack, so it does not follow later
     * changes to the track's chord list.
     */
    private boolean oneChordAtLeast = false;
    /**
     * Only used to size the diagrams in buildChordsList, so changing it has no effect until that
     * method runs again.
     */
    private int stringCount = 6;

    public ChordDiagramsLayout(Context context) {
        super(context);

        this.context = context;
    }

    public ChordDiagramsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public void setInterspace(float interspace) {
        this.interspace = Math.abs(interspace);
    }

    public boolean isOneChordAtLeast() {
        return oneChordAtLeast;
    }

    public void setStringCount(int stringCount) {
        this.stringCount = stringCount;
    }

    /**
     * Scans the chord list and stops at the first chord with isUseDragram set; it returns false
     * for a null track or when no chord has it set.
     */
    private boolean oneChordAtLeast() {
        if(track == null) return false;

        boolean exists = false;

        for(Chord chord: track.getChordCollection()) {
            if(chord.isUseDragram()) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Is called when this layout must layout its children. Calls the child's layout method.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for(int i = 0; i < count; i++)
        {
            ChordDiagramView childView = (ChordDiagramView)getChildAt(i);

            RectF childFrame = childView.getFrame();

            childView.layout((int) childFrame.left, (int) childFrame.top, (int) childFrame.right, (int) childFrame.bottom);
        }
    }

    /**
     * Is called during view measurement to have this layout measure its children. Calls the child's
     * measure method.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is taken from the spec whatever its mode, so the layout fills what the parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;

        int count = getChildCount();

        for(int i = 0; i < count; i++) {
            ChordDiagramView childView = (ChordDiagramView)getChildAt(i);

            RectF childFrame = childView.getFrame();

            // Height is the lowest child bottom, so it includes the 12 pixel top margin set in
            // buildChordsList; with no children it is 0.
            height = (int) Math.max(height, childFrame.bottom);

            // Each child is measured exactly to its frame size, truncated to whole pixels.
            measureChild(childView,
                    MeasureSpec.makeMeasureSpec((int) childFrame.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) childFrame.height(), MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width, height);
    }

    public int buildChordsList(int viewWidth)
    {
        if(track == null)
            return 0;

        // Old diagrams are removed even when the count below turns out to be zero, so a track
        // without diagram chords leaves the layout empty.
        removeAllViews();

        List<Chord> chordCollection = track.getChordCollection();

        int numberOfChords = 0;

        for(Chord chordModel: chordCollection) {
            if(chordModel.isUseDragram()) {
                numberOfChords++;
            }
        }

        if(numberOfChords == 0)
            return 0;

        // The padding only narrows the width used to count diagrams per row; the placement below
        // centers each row on the full viewWidth.
        float horizontalPadding = (PlayerActivity.deviceIsInPhoneMode())? 12: 36;
        float selfWitdh = viewWidth - (2 * horizontalPadding);

        PointF chordSize = ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(interspace, interspace, stringCount, true, false);

        // If viewWidth is narrower than one diagram this is kept at 1, so each row holds a single
        // diagram.
        int maxChordsPerLine = Math.max(1, (int) Math.floor(selfWitdh / chordSize.x));

        int numberOfLines = (int) Math.ceil((float)numberOfChords / (float)maxChordsPerLine);

        // Example: 11 chords at 5 per row give 3 rows with 1 in the last; 1 is below 5/2 = 2, so 4
        // per row is tried, giving rows of 4, 4 and 3, and the loop stops. The last row always
        // holds at least one chord, so a decrement only happens from 4 or more and this loop never
        // takes the count below 3.
        while(true) {
            // If the last row would be less than half full, distribute the chords on each row more evenly
            if(numberOfChords - (numberOfLines - 1) * maxChordsPerLine < Math.ceil(maxChordsPerLine / 2)) {
                maxChordsPerLine--;

                numberOfLines = (int) Math.ceil((float) numberOfChords / (float) maxChordsPerLine);

            } else {
                break;
            }
        }


        // Indexed by row: the index of the last diagram in each row and the row's total width,
        // filled in as each row closes.
        int[] lastChordIndexForLine = new int[numberOfLines];
        float[] lineLength = new float[numberOfLines];


        List<ChordDiagramView> chordViews = new ArrayList<ChordDiagramView>();

        float chordFrameOffsetX = 0.0f;
        int lineIndex = 0;

        for(int chordIndex = 0; chordIndex < chordCollection.size(); chordIndex++)
        {
            Chord chordModel = (Chord) chordCollection.get(chordIndex);

            if(!chordModel.isUseDragram()) {
                continue;
            }

            int chordViewIndex = chordViews.size();

            // Every maxChordsPerLine diagrams the current row is closed and x restarts at 0; with
            // 3 per row, index 3 closes row 0, which holds indexes 0 to 2.
            if(chordViewIndex > 0 && chordViewIndex % maxChordsPerLine == 0) {

                lastChordIndexForLine[lineIndex] = chordViewIndex - 1;

                lineLength[lineIndex] = chordFrameOffsetX;

                lineIndex++;
                chordFrameOffsetX = 0.0f;
            }

            ChordDiagramView chordView = new ChordDiagramView(context);

            chordView.setInterspace(interspace);

            chordView.setChord(chordModel);

            // Each row is chordSize.y tall and rows start 12 pixels down; the x set here is
            // provisional and is replaced when the row is centered.
            RectF chordFrame = new RectF(chordFrameOffsetX, (chordSize.y * lineIndex) + 12.0f, chordFrameOffsetX + chordSize.x, ((chordSize.y * lineIndex) + 12.0f) + chordSize.y);
            chordView.setFrame(chordFrame);
            chordView.setEnabled(false);

            chordViews.add(chordView);

            chordFrameOffsetX += chordSize.x;
        }

        // The last row is closed here because the loop only closes a row when the next one starts.
        lastChordIndexForLine[lineIndex] = chordViews.size() - 1;
        lineLength[lineIndex] = chordFrameOffsetX;

        int currentChordViewIndex = 0;

        for(int lineCounter = 0; lineCounter < numberOfLines; lineCounter++) {
            // Centers the row on viewWidth; for example, viewWidth 800 and a row 300 wide start at
            // 250.
            float startX = (viewWidth / 2) - ((lineLength[lineCounter]) / 2);

            for(int i = currentChordViewIndex; i <= lastChordIndexForLine[lineCounter]; i++) {
                ChordDiagramView chordView = chordViews.get(i);

                RectF chordFrame = chordView.getFrame();

                float chordWidth = chordFrame.width();
                // The frame object is changed in place, keeping its width and vertical position.
                chordFrame.left = startX;
                chordFrame.right = startX + chordWidth;
                startX += chordFrame.width();

                chordView.setFrame(chordFrame);

                addView(chordView);
            }

            currentChordViewIndex = lastChordIndexForLine[lineCounter] + 1;
        }

        chordViews.clear();

        // Height of all rows plus the 12 pixel top margin, which matches the bottom of the last
        // frame.
        return (int)((float)numberOfLines * chordSize.y) + 12;
    }

    public void setTrack(Track aTrack) {
        track = aTrack;

        oneChordAtLeast = oneChordAtLeast();
    }
}
