/*
 * Draws a scaled instrument picture, either a guitar neck with four to eight strings or a
 * keyboard, and places round marks on it for the notes of one bar of a track. showBeatsOfTrack
 * splits the bar's beats into those sounding at a given tick and the rest, and stores both lists.
 * replaceFingers turns their notes into screen points inside fixed PointF pools, and onDraw paints
 * them as full or empty marks, skipping points left at OUTSIDE. Positions come from per-skin
 * coordinate tables with phone and tablet variants, scaled into instrumentImageRect. Layout
 * changes rebuild the bitmaps and recompute capo bars and marks; setCapoFret must run before
 * setPartialCapoFret because it clears the partial capo.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.core.Core;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.util.ArrayList;
import java.util.List;

public class Fretboard extends View
{
	/**
	 * Stride of usedFretPositions: a note's slot is string*MAX_FRETS+fret, so frets 0 to 39 each
	 * get their own slot per string.
	 */
	public static final int MAX_FRETS				= 40;
	public static final int MAX_STRINGS	= Core.maxStringNoteCount();
	
	/**
	 * Length of the fingers pool; each distinct string and fret among the sounding beats on a
	 * guitar, or each in-range note on the keyboard, takes the next slot.
	 */
	private static final int MAX_FINGERS	= 20;		// make sure this number is large enough
	/**
	 * Length of the empty pool, filled the same way from the ghost beats of the bar.
	 */
	private static final int MAX_EMPTY		= 200;	// make sure this number is large enough
	
	public enum FretboardType { TYPE_GUITAR, TYPE_DRUMKIT, TYPE_KEYBOARD };
	
	/**
	 * Sentinel coordinate: a point whose x equals it is not drawn, and stringPosition and
	 * fretPosition return it for indices outside their tables.
	 */
	protected static final float OUTSIDE	= -1000.0f;

	private Paint paint = new Paint();
	
	/**
	 * Records which string and fret pairs already got a mark during one guitar placement; it is
	 * cleared at the start of each pass and shared by sounding and ghost beats, so a ghost note on
	 * a position already marked as sounding gets no empty mark.
	 */
	private final boolean usedFretPositions[] = new boolean[MAX_STRINGS*MAX_FRETS];

	/**
	 * Track, bar and tick of the last showBeatsOfTrack call; an unforced call with the same three
	 * values returns early.
	 */
	private Track currentlyShownTrack	= null;
	private int currentlyShownBarIndex	= 1;
	private int currentlyShownSoundingTick= 1;
	
	/*************************************************************************************
	 * Capo
	 **************************************************************************************/

	protected int capoWidth = 6; // in dip, converted to pixels in initVars()
	
	/*************************************************************************************
	 * Fretboard
	 **************************************************************************************/

	private FretboardType type;

	/**
	 * Drawable decoded by createNeededImages; taken from fretboardImageID by string count, or set
	 * to the keyboard drawable.
	 */
	protected int instrumentImageID = R.drawable.electric_6;
	private Bitmap instrumentImage	= null;
	
	/**
	 * Mark bitmaps, scaled by the same factors as the instrument image.
	 */
	protected Bitmap fingerFullImage	= null;
	protected Bitmap fingerEmptyImage	= null;
	
	private RectF capoImage;		// rectangle where whe should draw the capo
	private RectF partialCapoImage;	// same as above for partial capo
	
	/**
	 * Area in view coordinates that all positions are scaled into; onLayout points it at
	 * frameRect, the view's own bounds.
	 */
	protected Rect instrumentImageRect	= new Rect();
	private Rect frameRect				= new Rect();				// instrumentImage drawn here
	/**
	 * onMeasure derives the height from the width with this ratio whenever neither measure spec is
	 * unspecified.
	 */
	public static final float imageRatio= 8.0f;
	protected float fingerMarkSize		= 10;
	
	/**
	 * Size of the phone coordinate space of skinStringPos and skinMiddleFretPos; a table value v
	 * maps to (v+1)*rect width/480 for frets or (v+1)*rect height/60 for strings.
	 */
	private static final int skinWidth	= 480;
	private static final int skinHeight	= 60;

	protected PlayerActivity player	= null;							// used for toggling the player controls

	public void setPlayer(PlayerActivity inPlayer)
	{
		player	= inPlayer;	
	}
	
	/*************************************************************************************
	 * ImageFormat
	 **************************************************************************************/

	/* These arrays should be used as follows: skinStringPos[skin][stringCount][stringIndex].
	 *
	 * Entries for string counts below 4 are unused. */

	protected int[][][] skinStringPos = {{{0,0,0,0},{0,0,0,0},{0,0,0,0},{0,0,0,0},{5,21,38,55},{5,17,30,42,55},
		{4,14,24,34,45,55},{3,12,20,30,39,48,57},{3,10,18,26,33,41,49,57}}
	};

	/**
	 * Tablet counterpart of skinStringPos in a 1024 by 128 space; values grow down the image, so
	 * the last entry is the lowest row on screen.
	 */
	protected int[][][] skinStringPosPad = {{{0,0,0,0},{0,0,0,0},{0,0,0,0},{0,0,0,0},{14,47,81,114},{15,40,65,90,115},
		{14,33,53,74,95,115},{10,28,45,63,82,100,118},{10,25,41,56,71,87,103,118}}
	};
	
	/**
	 * Per-fret x coordinates for fret indices 0 to 26 in the 480-wide phone space; fretPosition
	 * reads only indices 0 to 25.
	 */
	protected int[][] skinMiddleFretPos =
	{{3,14,37,59,81,103,125,145,164,183,202,220,239,258,277,295,312,330,347,365,383,400,418,436,453,470,479}};
	
	/**
	 * Tablet counterpart of skinMiddleFretPos in the 1024-wide space.
	 */
	protected int[][] skinMiddleFretPosPad =
	{{6,31,80,127,174,220,267,311,351,392,432,472,512,553,592,630,667,705,742,780,818,855,892,930,968,1005,1023}};
	
	protected int skinWidthPad		= 1024;
	protected int skinHeightPad	= 128;
	
	/**
	 * Guitar drawable per string count; entries 0 to 3 are unused because counts are clamped to 4
	 * to 8.
	 */
	protected int[] fretboardImageID = // ID of image
	{0, 0, 0, 0, R.drawable.electric_4, R.drawable.electric_5, R.drawable.electric_6,
		R.drawable.electric_7, R.drawable.electric_8};

	/**
	 * First index into every skin table; each table holds a single skin, so only 0 is valid.
	 */
	protected int skin		= 0;
	protected int stringCount	= 0;

	/**
	 * Capo fret, 0 for none, added to every fret before positioning; partialCapo is counted on top
	 * of it, and partialCapoMask has one bit per string.
	 */
	protected int capo			= 0;
	private int partialCapo	= 0;
	private int partialCapoMask	= 0;
	
	private boolean leftHanded	= false;
	/**
	 * When set, setAspectToGuitarWithStringCount shows the keyboard instead and setCapoFret places
	 * no capo.
	 */
	protected boolean forcePianoKeyboard	= false;

	/**
	 * Preallocated mark positions reused on every placement, so drawing allocates nothing; unused
	 * entries hold OUTSIDE.
	 */
	private PointF empty[];
	private PointF fingers[];

	/**
	 * Sounding and ghost beats of the shown bar, replaced only through showBeats and
	 * showGhostBeats.
	 */
	private ArrayList<Beat> beats = null;
	private ArrayList<Beat> ghostBeats=null;
	/**
	 * Arguments of the last showBeatsOfTrack call, replayed by refresh; lastShownTrack also
	 * supplies capo values on layout and the tuning for keyboard placement.
	 */
	private Track lastShownTrack	= null;
	private int lastShownBarIndex;
	private int lastShownSoundingTick;
			
	/*************************************************************************************
	 * Constructor
	 **************************************************************************************/

	public Fretboard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// initVars converts dip sizes, fills the mark pools and selects a six-string guitar before
		// any layout.
		initVars();
	}

	public Fretboard(Context context)
	{
		super(context);
		initVars();
	}

	public void setLastShownTrack(Track track)
	{
		// Lets onLayout and refresh restore aspect and capo from this track.
		lastShownTrack = track;
	}
	
	public void setInstrumentImageRect(Rect rect)
	{
		// Stores the reference, not a copy; onLayout passes frameRect, which it updates in place
		// on each size change.
		instrumentImageRect = rect;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Unspecified sizes take the parent's width; otherwise the height follows the image aspect.

		int width	= MeasureSpec.getSize(widthMeasureSpec);
		int height	= MeasureSpec.getSize(heightMeasureSpec);

		boolean widthUndefined	= (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED);
		boolean heightUndefined	= (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED);

		// With no width constraint the parent's last measured width is used.
		if (widthUndefined)
			if (getParent() instanceof View) width = ((View)getParent()).getMeasuredWidth();

		if (heightUndefined)
		{
			if (getParent() instanceof View)
				height = ((View)getParent()).getMeasuredWidth();
		}
		else if (!widthUndefined)
		{
			// For example a width of 960 px gives a height of 120 px.
			height=(int)(width/imageRatio);	// 8:1 is the aspect of the images we use
		}

		setMeasuredDimension(width, height);
	}
	
	protected void createNeededImages()
	{
		// Before the first layout the rect is empty; clearing the image makes onDraw draw nothing
		// and the position methods return 0.
		if (instrumentImageRect.width() <= 0 || instrumentImageRect.height() <= 0) 
		{
			instrumentImage	= null;
			return;
		}
		
		Resources res	= getResources();

		System.gc();
		
		instrumentImage	= BitmapFactory.decodeResource(res, instrumentImageID);
		
		// The unscaled size is read before scaling so the mark bitmaps can be scaled by the same
		// factors.
		int unscaledW	= instrumentImage.getWidth();
		int unscaledH	= instrumentImage.getHeight();

		// Stretched to exactly fill the rect, so the skin tables scale independently in x and y.
		instrumentImage	= Bitmap.createScaledBitmap(instrumentImage, instrumentImageRect.width(), instrumentImageRect.height(), true);

		if (type == FretboardType.TYPE_GUITAR)
		{
			if (leftHanded)
			{
				// Left-handed guitars mirror the bitmap horizontally; mark and capo x values are
				// mirrored separately with left+right-x-1.
				Matrix flipMatrix	= new Matrix();
				flipMatrix.postScale(-1, 1);
				instrumentImage	= Bitmap.createBitmap(instrumentImage, 0, 0, instrumentImage.getWidth(), instrumentImage.getHeight(), flipMatrix, true);
			}
		}
		
   		// For example a 480 px wide drawable stretched to 960 px gives deltaX 2, doubling the mark
   		// width.
   		computeFingerMarkSize((float)instrumentImageRect.width()/(float)unscaledW, (float)instrumentImageRect.height()/(float)unscaledH);
   		
   		System.gc();
	}
	
	protected void computeFingerMarkSize(float deltaX, float deltaY)
	{
		Resources res		= getResources();
    	fingerFullImage		= BitmapFactory.decodeResource(res, R.drawable.finger_mark);
    	fingerEmptyImage	= BitmapFactory.decodeResource(res, R.drawable.empty_finger_mark);

    	// At a scale of exactly 1 on both axes the decoded bitmaps are kept unscaled.
    	if (deltaX != 1 || deltaY != 1)
    	{
    		fingerFullImage = Bitmap.createScaledBitmap(fingerFullImage, (int)(fingerFullImage.getWidth()*deltaX),
				(int)(fingerFullImage.getWidth()*deltaY), true);
    		fingerEmptyImage = Bitmap.createScaledBitmap(fingerEmptyImage, (int)(fingerEmptyImage.getWidth()*deltaX),
				(int)(fingerEmptyImage.getWidth()*deltaY), true);
    	}
    	
    	// Positions subtract half of this value so each mark is centred on its string and fret
    	// point.
    	fingerMarkSize	= fingerFullImage.getWidth();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (changed)
		{
			// Sizes are relative to the view, so the rect starts at 0,0, matching where onDraw
			// draws the bitmap.
			frameRect.set(0, 0, right-left, bottom-top);
			setInstrumentImageRect(frameRect);
			
			createNeededImages();
			
			if (lastShownTrack != null && lastShownTrack.isStringed())
            {
				// Capo rectangles are in pixels and must be rebuilt for the new size; the full
				// capo goes first because it clears the partial capo.
				setCapoFret(lastShownTrack.getCapo());
				setPartialCapoFret(lastShownTrack.getPartialCapo(), lastShownTrack.getPartialCapoMask());
            }
			// Marks are recomputed against the resized rect from the stored beat lists.
			replaceFingers();
			postInvalidate();
		}
	}
	
	public float stringPosition(int index)
	{
		// No image means no layout yet, so 0 is returned instead of a scaled position.
		if (instrumentImage == null)
			return 0;
		
		// String counts outside 4 to 8 have no table row.
		if (stringCount < 4 || stringCount > 8 || index < 0 || index > 8)
			return OUTSIDE;
	
		float position, imgHeight;
		
		if(PlayerActivity.deviceIsInTabletMode())
		{
			// Example, phone, six strings, index 0: table value 4 plus 1 gives 5, and a rect 120
			// px high at top 0 gives 5*120/60 = 10 px.
			position	= skinStringPosPad[skin][stringCount][index]+1;
			imgHeight	= skinHeightPad;
		}
		else
		{
			position	= skinStringPos[skin][stringCount][index]+1;
			imgHeight	= skinHeight;
		}
			
		return instrumentImageRect.top + position*instrumentImageRect.height()/(float)imgHeight;
	}

	public float fretPosition(int index)
	{
		if (instrumentImage == null)
			return 0;
		
		// Fret indices above 25 have no table entry and return OUTSIDE.
		if (index < 0 || index > 25)
			return OUTSIDE;
		
		float position, imgWidth;
		
		if(PlayerActivity.deviceIsInTabletMode())
		{
			position	= skinMiddleFretPosPad[skin][index]+1;
			imgWidth	= skinWidthPad;
		}
		else
		{
			position	= skinMiddleFretPos[skin][index]+1;
			imgWidth	= skinWidth;
		}
		
		// Example, phone, index 3: 59+1 = 60, and a rect 960 px wide at left 0 gives 60*960/480 =
		// 120 px.
		return instrumentImageRect.left + position*instrumentImageRect.width()/(float)imgWidth;
	}
	
	protected void initVars()
	{
		skin	= 0;
		stringCount = 0;
		leftHanded	= false;
		forcePianoKeyboard = false;

		beats		= null;
		ghostBeats	= null;
		lastShownTrack= null;

		empty	= new PointF[MAX_EMPTY];
		fingers	= new PointF[MAX_FINGERS];
		
		// Without an activity instance getMetrics is not called and the metrics keep the values of
		// a new DisplayMetrics.
		DisplayMetrics displayMetrics	= new DisplayMetrics();
    	PlayerActivity player			= PlayerActivity.getInstance();
    	if (player != null) player.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
    	// DIP values are multiplied by the display density; at density 2 the 10 dip mark becomes
    	// 20 px and the 6 dip capo 12 px.
    	fingerMarkSize	= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		// capoWidth is read in dip and overwritten with pixels, so initVars must run only once per
		// view.
		capoWidth		= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, capoWidth, displayMetrics);
		
		// initialize sets to nonvisible

		for(int i=0; i<MAX_EMPTY; i++) empty[i]	= new PointF(OUTSIDE, OUTSIDE);
		for(int j=0; j<MAX_FINGERS; j++) fingers[j]	= new PointF(OUTSIDE, OUTSIDE);

		capoImage	= null;
		partialCapoImage = null;
		
		// The local player shadows the field; this copies it into the field used by onTouchEvent.
		this.player = player;
		
		// Sets the guitar type and picks the six-string drawable; with the rect still empty no
		// bitmap is decoded yet.
		setAspectToGuitarWithStringCount(6);
	}

	public void refresh()
	{
		// Reapplies aspect and capo for the stored track before rebuilding marks.
		if (lastShownTrack != null)
		{
			if (lastShownTrack.isStringed())
			{
				setAspectToGuitarWithStringCount(lastShownTrack.stringCount());
				setCapoFret(lastShownTrack.getCapo());
				setPartialCapoFret(lastShownTrack.getPartialCapo(), lastShownTrack.getPartialCapoMask());
			}
			else if (lastShownTrack.isPitched())
			{
				setAspectToKeyboard();
			}
			
			// force is false, so nothing is rebuilt when the stored track, bar and tick equal the
			// currently shown ones.
			showBeatsOfTrack(lastShownTrack, lastShownBarIndex, lastShownSoundingTick, false);
		}
	}

	public void showBeatsOfTrack(Track track, int barIndex, int soundingTick, boolean force)
	{
		// If not forced and there were no changes, ignore this method
		if (!force && track == currentlyShownTrack && barIndex == currentlyShownBarIndex && soundingTick == currentlyShownSoundingTick)
			return;

		currentlyShownTrack	= track;
		currentlyShownBarIndex		= barIndex;
		currentlyShownSoundingTick	= soundingTick;
        
        // Fresh lists are built on each call; showBeats and showGhostBeats keep the stored lists
        // only when contents are equal.
        final ArrayList<Beat> mainBeats		= new ArrayList<Beat>();
        final ArrayList<Beat> ghostBeats	= new ArrayList<Beat>();
        
        // Every staff of the bar is scanned with up to four voices each; missing voices are
        // skipped.
        for (int i=0; i<track.getStaffCount(); i++)
        {
        	Bar bar	= track.getBarAtIndexAndStaffIndex(barIndex, i);
        	
        	for (int j=0; j<4; j++)
        	{
        		Voice voice	= bar.getVoiceAtIndex(j);
        		
        		if (voice == null) continue;
        		
        		List<Beat> beats	= voice.getBeats();
            	
                for (Beat beat : beats)
                {
                	// Example: a beat starting at 960 and lasting 480 is sounding for ticks 960 to
                	// 1439; at tick 1440 it becomes a ghost.
                	int beatStartTime	= beat.getSoundingTime();
                	int beatEndTime		= beatStartTime + beat.getSoundingDuration();
                	
                	// if the current tick is in the Beat's interval, then the Beat is being played
                	
                	if (soundingTick >= beatStartTime && soundingTick < beatEndTime)
                		mainBeats.add(beat);
                	else ghostBeats.add(beat);
                }
        	}
        }
        
		lastShownTrack		= track;
		lastShownBarIndex	= barIndex;
		lastShownSoundingTick	= soundingTick;
        
        // Only stringed or pitched tracks place marks; for other tracks the marks from an earlier
        // call stay in the pools.
        if (track.isStringed() || track.isPitched())
        {
        	showBeats(mainBeats);
        	showGhostBeats(ghostBeats);
            replaceFingers();
        }

       postInvalidate();
	}

	public void setAspectToGuitarWithStringCount(int count)
	{
		if (forcePianoKeyboard)
		{
			setAspectToKeyboard();
			return;
		}
		
		// Example: 3 strings becomes 6, and 9 becomes 8.
		if (count < 4) count = 6;
		if (count > 8) count = 8;
		
		// The same guitar and count returns early, keeping the capo and the decoded images.
		if (type == FretboardType.TYPE_GUITAR && stringCount == count)
			return;
		
		stringCount	= count;

		type		= FretboardType.TYPE_GUITAR;
		// A new aspect drops any capo; callers reapply it from the track afterwards.
		capo		= 0;
		partialCapo	= 0;
		partialCapoMask	= 0;
		
		capoImage	= null;
		partialCapoImage = null;
		
		instrumentImageID = fretboardImageID[count];

		createNeededImages();
	}

	public void setCapoFret(int pos)
	{
		capo		= pos;	// 1 means 1st fret is covered
		// A full capo clears the partial capo, so setPartialCapoFret has to be called after this.
		partialCapo	= 0;
		partialCapoMask	= 0;

		if (capoImage != null)
			capoImage.setEmpty();

		if (pos == 0) return;

		if (forcePianoKeyboard) return;

		// The bar spans the image height less 2 px at top and bottom, centred on the capo fret's
		// x.
		int height	= instrumentImageRect.height()-4;

		float x	= fretPosition(pos)-capoWidth/2;
		float y	= 2+instrumentImageRect.top;
		
		if (leftHanded)
			x	= instrumentImageRect.left + instrumentImageRect.right-x-1;

		capoImage	= new RectF(x, y, x+capoWidth, y+height);
	}

	public void setPartialCapoFret(int pos, int mask)
	{
		// A partial capo of 0 keeps the cleared values left by setCapoFret.
		if (pos == 0) return;

		partialCapo		= pos;		// 1 means 1st fret is covered
		partialCapoMask	= mask;		// bit set means capo is on this string... (bit 0 is bottom string, bit 1 is 2nd, etc)

		// now determine start position and height of the partial capo bar.

		int begin	= -1;						// string number when begin found
		int height	= 0;						// height of vertical line
		int y		= 0;						// vertical position of vertical line

		// Scans strings from bit 0 upwards; stringPosition rows run top down, so string c sits at
		// row stringCount-1-c.
		for(int c=0; c < stringCount; c++)
		{
			int flag	= 1 << c;
			
			// Example, six strings, mask 0b000111: the run starts at row 5 and ends when string 3
			// is free, giving top = y of row 3 and height = y of row 5 minus that.
			if ((partialCapoMask & flag) != 0)		// capo was found here?
			{
				if (begin == -1)
				{
					begin	= c;
					// y holds the row of the lowest covered string of the run.
					y		= (int)stringPosition(stringCount-1-c);
				}
			}
			else
			{
				if (begin != -1)
				{
					// Height is the distance from the start row up to the last covered string;
					// y moves to that upper row so the bar spans the run.
					int top	= (int)stringPosition(stringCount-1-(c-1));
					height	= y-top;
					y		= top;
					// With several separate runs, each overwrites y and height, so the bar spans
					// the last run found.
					begin	= -1;
				}
			}
		}

		// A run reaching the top string ends at row 0.
		if (begin != -1)
		{
			int top	= (int)stringPosition(0);
			height	= y-top;
			y		= top;
		}

		// The bar is 8 px wide, starting 4 px left of the partial capo fret, which is counted from
		// the capo.
		float x	= -4+fretPosition(capo+partialCapo);

		if (leftHanded)
			x	= instrumentImageRect.left + instrumentImageRect.right-x-1;

		partialCapoImage = new RectF(x, y, x+8, y+height);
	}

	public void setAspectToKeyboard()
	{
		// Re-selecting the keyboard returns early, keeping the images and capo state.
		if (type == FretboardType.TYPE_KEYBOARD)
			return;

		type			= FretboardType.TYPE_KEYBOARD;
		instrumentImageID	= R.drawable.keyboard;
		
		createNeededImages();

		// Keyboards carry no capo, so all capo state is dropped.
		capoImage	= null;
		partialCapoImage=null;
		capo		= 0;
		partialCapo	= 0;
		partialCapoMask=0;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (instrumentImage == null)
			return;
		
		// The bitmap is drawn at the view origin, matching the rect set in onLayout.
		canvas.drawBitmap(instrumentImage, 0, 0, paint);

		if (capoImage != null)
		{
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			canvas.drawRoundRect(capoImage, 5f, 5f, paint);
		}

		if (partialCapoImage != null)
		{
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			canvas.drawRoundRect(partialCapoImage, 2f, 2f, paint);
		}

		paint.setAntiAlias(false);
		
		// Empty marks are drawn before full ones, so a full mark covers an empty mark at the same
		// spot.
		for(PointF p : empty)
		{
			if (p.x != OUTSIDE)
				canvas.drawBitmap(fingerEmptyImage, p.x, p.y, paint);
		}

		for(PointF p2 : fingers)
		{
			if (p2.x != OUTSIDE)
				canvas.drawBitmap(fingerFullImage, p2.x, p2.y, paint);
		}
	}

	private void replaceFingersOnGuitar()
	{
		int index		= 0;
		int ghostIndex	= 0;

		// for showing multiple notes on same position only once
		for(int i=0; i<MAX_STRINGS*MAX_FRETS; i++) usedFretPositions[i]=false;

		// The pools were already reset by replaceFingers, so no beats means no marks.
		if (beats == null) return;
		
		for(Beat beat : beats)
		{
    		List<Note> notes	= beat.getNotes();

	   		for(Note note : notes)
    		{
	   			
	   			// add partial capo if appropiate
	   			
	   			int fretAdjustment	= capo;
	   			
	   			// Partial capo bits use the note's string index, the same numbering as the mask
	   			// bits.
	   			int flag	= 1 << note.getString();
	   			
	   			if ((partialCapoMask & flag) != 0)
	   			{
	   				// Example with capo 2 and partial capo 3 on this string: fret 0 gets
	   				// adjustment 5, fret 1 gets 2+2 = 4 and lands on fret 5, fret 4 keeps 2 and
	   				// lands on fret 6.
	   				if (note.getFret() == 0) fretAdjustment	+= partialCapo;
	   				else if (note.getFret() < partialCapo)
	   					fretAdjustment	+= partialCapo-note.getFret();
	   			}
    			// sanity check
	   			
	   			int string	= note.getString();
	   			int fret	= note.getFret();
	   			
	   			// These bounds keep string*MAX_FRETS+fret inside usedFretPositions; duplicates are
	   			// detected on the unadjusted fret.
	   			if (string >= 0 && string <= 8 && fret >= 0 && fret <= 39)
	   			{
	   				// Index is string*MAX_FRETS+fret, so each string/fret pair has its own slot
	   				// and repeated notes on the same position get only one mark.
	   				int fretPos	= note.getString()*MAX_FRETS+note.getFret();
	   				if (!(usedFretPositions[fretPos]))
	   				{
    				usedFretPositions[fretPos] = true;

    				float x = fretPosition(note.getFret()+fretAdjustment);
    				float y = stringPosition(stringCount-1-note.getString());

    				if (leftHanded)
    					x	= instrumentImageRect.left + instrumentImageRect.right-x-1;
    				
    				fingers[index].set(x-fingerMarkSize/2, y-fingerMarkSize/2);
    				index++;
	   				}
	   			}
    		}
		}

		// Without ghost beats only the sounding marks remain.
		if (ghostBeats == null) return;
		
		for(Beat beat : ghostBeats)
		{
    		List<Note> notes	= beat.getNotes();

	   		for(Note note : notes)
    		{
	   			
	   			// add partial capo if appropiate
	   			
	   			int fretAdjustment	= capo;
	   			
	   			int flag	= 1 << note.getString();
	   			
	   			if ((partialCapoMask & flag) != 0)
	   			{
	   				if (note.getFret() == 0) fretAdjustment	+= partialCapo;
	   				else if (note.getFret() < partialCapo)
	   					fretAdjustment	+= partialCapo-note.getFret();
	   			}
    			// sanity check
	   			
	   			int string	= note.getString();
	   			int fret	= note.getFret();
	   			
	   			if (string >= 0 && string <= 8 && fret >= 0 && fret <= 39)
	   			{
	   				int fretPos	= note.getString()*MAX_FRETS+note.getFret();
	   				if (!(usedFretPositions[fretPos]))
	   				{
    				usedFretPositions[fretPos] = true;

    				float x = fretPosition(note.getFret()+fretAdjustment);
    				float y = stringPosition(stringCount-1-note.getString());

    				if (leftHanded)
    					x	= instrumentImageRect.left + instrumentImageRect.right-x-1;
    				
    				empty[ghostIndex].set(x-fingerMarkSize/2, y-fingerMarkSize/2);
    				ghostIndex++;
	   				}
	   			}
    		}
		}
	}

	private void replaceFingersOnKeyboard()
	{
		// same as for fretboard, but position marks by octave and tone on the keyboard image
		
		boolean inTablet	= PlayerActivity.deviceIsInTabletMode();
		// The keyboard image holds six octaves, so each octave is one sixth of the skin width, 80
		// units on phone.
		float octaveWidth	= inTablet ? 1024.0f/6.0f : 480.0f/6.0f;
		float skinW			= inTablet ? 1024 : 480, skinH = inTablet ? 128 : 60;
		
		// x and y of each of the 12 tones within the first octave, in skin units; y takes one of
		// two rows.
		float xPositions[]	= { 5.5f, 11, 17.5f, 23, 28.5f, 40, 46, 51, 57.5f, 63, 69, 74 };
		float yPositions[]	= { 45, 22, 45, 22, 45, 45, 22, 45, 22, 45, 22, 45 };

		float xPositionsPad[]= { 11.5f, 23.5f, 37, 49, 60.5f, 85, 98, 109, 122.5f, 134, 147, 158 };
		float yPositionsPad[]= { 100, 40, 100, 40, 100, 100, 40, 100, 40, 100, 40, 100};
		
		xPositions	= inTablet ? xPositionsPad : xPositions;
		yPositions	= inTablet ? yPositionsPad : yPositions;
		
		int index		= 0;
		int ghostIndex	= 0;

		if (beats == null) return;

		for(Beat beat : beats)
		{
    		List<Note> notes	= beat.getNotes();
    		
	   		for(Note note : notes)
    		{
	   			int octave	= note.getOctave();
	   			int tone	= note.getTone();
	   			
	   			// If a Guitar track is selected, adjust the position
	   			
	   			if (lastShownTrack != null && lastShownTrack.isStringed() && lastShownTrack == beat.getParentVoice().getParentBar().getParentTrack())
	   			{
	   				List<Integer> tuning	= lastShownTrack.getTuning();
	   				
	   				int fretAdjustment	= this.capo;
		   			
		   			int flag	= 1 << note.getString();
		   			
		   			if ((partialCapoMask & flag) != 0)
		   			{
		   				if (note.getFret() == 0) fretAdjustment	+= partialCapo;
		   				else if (note.getFret() < partialCapo)
		   					fretAdjustment	+= partialCapo-note.getFret();
		   			}
	            	
		   			// Example: tuning 64, fret 0, no capo gives midi 64, so tone 4 and octave 5.
		   			int midi	= tuning.get(note.getString())+note.getFret()+fretAdjustment;
		   			tone		= midi%12;
		   			octave		= midi/12;
    			}
	   			
	   			// sanity check
	   			
	   			int key	 = tone;
	   			// Octaves 2 to 7 map onto the six octaves of the image; notes outside are not
	   			// placed.
	   			int oct	 = octave-2;
	   			
	   			if (key >= 0 && key < 12 && oct >= 0 && oct < 6)
	   			{
	    			// Continuing the example on phone: oct 3 gives x = 28.5+3*80 = 268.5 and y =
	    			// 45, which a 960 by 120 rect at 0,0 scales to 537 and 90 before centring.
	    			float x = xPositions[key] + oct*octaveWidth;
	    			float y = yPositions[key];

	    			fingers[index].set(x*instrumentImageRect.width()/skinW+instrumentImageRect.left-fingerMarkSize/2,
	    					y*instrumentImageRect.height()/skinH+instrumentImageRect.top-fingerMarkSize/2);
	    			// Unlike the guitar pass, repeated notes are not merged here.
	    			index++;
	   			}
    		}
		}

		if (ghostBeats == null) return;
		
		for(Beat beat : ghostBeats)
		{
    		List<Note> notes	= beat.getNotes();

	   		for(Note note : notes)
    		{
	   			int octave	= note.getOctave();
	   			int tone	= note.getTone();
	   			
	   			// If a Guitar track is selected, adjust the position
	   			
	   			if (lastShownTrack != null && lastShownTrack.isStringed() && lastShownTrack == beat.getParentVoice().getParentBar().getParentTrack())
	   			{
	   				List<Integer> tuning	= lastShownTrack.getTuning();
	   				
	   				int fretAdjustment	= this.capo;
		   			
		   			int flag	= 1 << note.getString();
		   			
		   			if ((partialCapoMask & flag) != 0)
		   			{
		   				if (note.getFret() == 0) fretAdjustment	+= partialCapo;
		   				else if (note.getFret() < partialCapo)
		   					fretAdjustment	+= partialCapo-note.getFret();
		   			}
	            	
		   			int midi	= tuning.get(note.getString())+note.getFret()+fretAdjustment;
		   			tone		= midi%12;
		   			octave		= midi/12;
    			}
	   			
	   			// sanity check
	   			
	   			int key	 = tone;
	   			int oct	 = octave-2;
	   			
	   			if (key >= 0 && key < 12 && oct >= 0 && oct < 6)
	   			{
	    			float x = xPositions[key] + oct*octaveWidth;
	    			float y = yPositions[key];

	    			empty[ghostIndex].set(x*instrumentImageRect.width()/skinW+instrumentImageRect.left-fingerMarkSize/2,
	    					y*instrumentImageRect.height()/skinH+instrumentImageRect.top-fingerMarkSize/2);	
	    			ghostIndex++;
	   			}
    		}
		}
	}
	
	public void replaceFingers()
	{
		// All points go back to OUTSIDE first, so marks from the previous placement disappear.
		for(int i=0; i<MAX_FINGERS; i++)
			fingers[i].set(OUTSIDE, OUTSIDE);
		for(int i=0; i<MAX_EMPTY; i++)
			empty[i].set(OUTSIDE, OUTSIDE);
		
		// A drumkit type places no marks.
		if (type == FretboardType.TYPE_GUITAR)
			replaceFingersOnGuitar();
		if (type == FretboardType.TYPE_KEYBOARD)
			replaceFingersOnKeyboard();
		
		postInvalidate();
	}
	
	public void showBeats(ArrayList<Beat> beats)
	{
		// null is ignored and keeps the stored list.
		if (beats == null)
			return;
		
		if (this.beats == null)
			this.beats = beats;
		else
		{
			// equals compares elements, so an equal new list is dropped and the stored one kept;
			// otherwise the old list is cleared and replaced.
			if (!beats.equals(this.beats))
			{
				this.beats.clear();
				this.beats	= null;
				this.beats	= beats;
			}
		}
	}
	
	public void showGhostBeats(ArrayList<Beat> gb)
	{
		if (gb == null)
			return;
		
		if (ghostBeats == null)
			ghostBeats = gb;
		else
		{
			if (!gb.equals(ghostBeats))
			{
				ghostBeats.clear();
				ghostBeats	= null;
				ghostBeats	= gb;
			}
		}
	}

	public void setLeftHanded(boolean value)
    {
    	leftHanded	= value;
		// Rebuilds the bitmaps so the guitar image is mirrored or restored.
		createNeededImages();
    }

	public void setForcePianoKeyboard(boolean value)
	{
		// Takes effect on the next setAspectToGuitarWithStringCount call.
		forcePianoKeyboard	= value;
	}
	
	public void resetFingers()
	{
		showBeats(null);
		showGhostBeats(null);
		replaceFingers();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Toggle the PlayerControlsView in Phone Mode
		if (PlayerActivity.deviceIsInPhoneMode())
			if (me.getAction() == MotionEvent.ACTION_DOWN)
				player.toggleControls();
		// Every touch event is also reported as a click, and its result tells the framework
		// whether the event was handled.
		return performClick();
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}
}
