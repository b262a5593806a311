/*
 * Builds and lays out one track of a score as a grid of bar renderer views, and turns touches and
 * playback position into bar and tick positions. buildScoreView hands work to the UI thread, where
 * buildScoreView_mainThread creates one renderer per bar and per shown notation kind for each
 * staff. It links each renderer to its neighbours, makes sizes match across layers, and places
 * everything through placeBarRenderersForOrientation before building the cursor, tuning and capo
 * views. graphicLayer is the shared state: each non-empty slot holds one renderer per bar, so a
 * given bar index across all slots forms one vertical column. On phones the bars sit on one
 * scrolling line, and on tablets or in preview they wrap into systems. Touches go through the
 * GestureDetector into callbacks that either seek the Conductor or forward a scrolled point to the
 * listener.
 */
package com.prilevio.guitarpro.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.privilio.playguitarhits.MainActivity;
import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.rendering.Accolade;
import com.prilevio.guitarpro.rendering.BarRenderer;
import com.prilevio.guitarpro.rendering.CapoView;
import com.prilevio.guitarpro.rendering.CursorView;
import com.prilevio.guitarpro.rendering.HeaderView;
import com.prilevio.guitarpro.rendering.MetricsHelper;
import com.prilevio.guitarpro.rendering.StdBar;
import com.prilevio.guitarpro.rendering.Stylesheet;
import com.prilevio.guitarpro.rendering.TabBar;
import com.prilevio.guitarpro.rendering.TuningView;
import com.prilevio.guitarpro.rendering.UpperBand;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;
import com.prilevio.guitarpro.views.ChordDiagramsLayout;

import java.util.ArrayList;

/**
 * Acts both as the layout engine for the bar renderers and as the gesture listener for them, so
 * its layout results (renderer frames) are what its hit-testing methods search.
 */
public class ScoreRenderer implements BarRendererManagement,
		GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	
	/**
	 * One layer of the grid, indexed by bar: position i holds the renderer for bar i once the
	 * score is built.
	 */
	public class BarRendererList extends ArrayList<BarRenderer> {
		
		private static final long serialVersionUID = 1L;
		
	}
	
	/**
	 * Callbacks from the score area, implemented by PlayerActivity (see initListeners); points
	 * passed in are in scrolled content coordinates unless stated otherwise.
	 */
	public static interface OnScoreViewTapListener {
		
		/**
		 * Called with no arguments by handleTapTouch before the tap itself is processed.
		 */
		void onHandleTapTouchAtPoint(Object... args);
		
		/**
		 * barIndex is -1 when the long press fell outside every bar frame.
		 */
		void onHandleLongTapTouchAtPoint(PointF point, int barIndex);
		
		void onHandleDoubleTapTouchAtPoint(PointF point, int barIndex);
		
		void onHandleSingleTapTouchConfirmed(PointF point);
		
		void onScrollViewDidBeginDragging();
		
		/**
		 * Fed from onScrollChanged with the bar and sounding tick found under the cursor after a
		 * scroll.
		 */
		void onScrollHasChanged(int barIndex, int soundingTick);
		
		void onScrollViewDidEndDragging();
		
		void onScoreNavigationBarDidEndDragging();
		
		/**
		 * Its return value becomes the result of onFling, which only asks it on phones.
		 */
		boolean onOnFlingHappened(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY);
		
		/**
		 * Only ever called with ACTION_DOWN, from onTouchEvent.
		 */
		public void onTouchEvent(int action);
		
	}
	
	/**
	 * Notified at the end of buildScoreView_mainThread, including runs where no track or score
	 * view was found.
	 */
	public static interface OnFinishBuildScoreViewListener {
		
		void onFinishBuildScoreView();
		
	}
	
	public static final int FLING_MIN_VELOCITY = 600;
	
	public static final int FLING_X_MAX_DISTANCE = 50;
	
	public static final int FLING_Y_MIN_DISTANCE = 90;
	
	/**
	 * Fixed size of graphicLayer; every layer loop in this class walks all six slots and skips the
	 * empty ones.
	 */
	public static final int MAX_LAYERS = 6;
	
	/**
	 * Quiet period, in milliseconds, that restartScrollHandler waits after the last scroll before
	 * reporting the end of dragging.
	 */
	private static final long ENDSCROLL_DELAY = 200;
	
	/**
	 * Width of the left and right strips of the phone view where a tap seeks bars instead of
	 * toggling controls. It is static, so computeMetricsVars overwrites it with 60 dp in pixels
	 * for every instance.
	 */
	private static int NAVIGATION_TAP_WIDTH = 50;
	
	/**
	 * Default in pixels, replaced by the 30 dp pixel value in computeMetricsVars when an activity
	 * exists.
	 */
	private float mCursorWidth = 30;
	
	/**
	 * Horizontal distance from the left of the visible area to the playback cursor: 33 dp on
	 * tablets and 100 dp on phones after computeMetricsVars.
	 */
	protected float mCursorOffset = 100;
	
	/**
	 * Applied with opposite signs in the cursor point and the scroll target, so the point tested
	 * under the cursor is 5 dp right of mCursorOffset.
	 */
	private float mCursorFakeOffset = -5;
	
	/**
	 * Height scrolled above the content on tablets (the proxy scrolls to minus this value after
	 * building).
	 */
	protected float mTabletHeaderOffset = 90;
	
	/**
	 * Height given to the tablet header frame in placeBarRendererForTabletForOrientationInRect.
	 */
	private float mHeaderHeight = 100;
	
	/**
	 * Blank space added at the top of every wrapped system.
	 */
	private float mInterSystemMargin = 10;

	/**
	 * X coordinate where the first bar starts; computeMetricsVars sets it equal to mCursorOffset.
	 */
	protected float firstBarOffset;
	
	/**
	 * Set to PlayerActivity by initListeners; cleared by releaseVars.
	 */
	protected OnFinishBuildScoreViewListener buildScoreViewListener;

	protected OnScoreViewTapListener scoreViewTapListener;
	
	/**
	 * Scrolling container whose scroll offsets convert view touches into content coordinates.
	 */
	protected FrameLayout proxy;

	protected Context context;
	
	/**
	 * Selects the wrapped tablet layout and the tablet variants of the cursor, tuning and capo
	 * views.
	 */
	protected boolean isTablet;
	
	/**
	 * Right margin kept free at the end of each wrapped system.
	 */
	protected float lastBarOffset;

	/**
	 * Line spacing for the tuning and capo views, converted from 13 dp.
	 */
	protected int tuningInterSpace = 13;

	/** Number of layers used in score view: staff count times the number of notation kinds shown. */
	protected int layerCount = 0;
	
	/** Layers containing the score drawing. */
	protected BarRendererList[] graphicLayer = new BarRendererList[MAX_LAYERS];

	/** Accolades added to scoreView for each system. */
	protected ArrayList<Accolade> accolades = new ArrayList<Accolade>();
	
	/** The represented score of scoreView */
	protected Score score = null;

	/** The score view layout holding and aligning bar renderers. */
	protected ScoreViewLayout scoreView = null;

	/** The main layer used to do computation with. */
	protected int mainLayerIndex = -1;
	
	/** Track index that flattened representation is actually built for. Default to zero. */
	protected int trackIndex = 0;

	/** Indicates if tab composition were found by scoreView. */
	protected boolean hasTablature;

	/** Indicates if slash composition were found by scoreView. */
	protected boolean hasSlash;

	/** Indicates if standard composition were found by scoreView. */
	protected boolean hasStdNotation;

	/** Indicates if the score contains UpperBand (ie section names & tripletFeel information). */
	protected boolean hasUpperBand;

	/** The cursor view used */
	protected CursorView cursor = null;

	/** The header view used in tablet mode */
	protected HeaderView header = null;
	
	/** The tuning view used */
	protected TuningView tuning = null;
	
	/** The capo view used */
	protected CapoView capo = null;

	/** The added chord diagrams for chords of the score. */
	protected ChordDiagramsLayout chordDiagramsLayout = null;
	
	/** Indicates if cursor view is forced to be refreshed after loop. */
	private boolean forceCursorRefresh = false;
	
	/** The Conductor used to keep track of playback state. */
	protected Conductor conductor;
	
	/**
	 * Receives every event that survives the move filter in onTouchEvent.
	 */
	private GestureDetector scoreGestureDetector = null;
	
	/** Current score compression factor. */
	protected int partitionSize;
	
	/** Indicates if diagrams in score allowed. */
	private boolean diagramsInScore;

	/** Indicates if diagrams are drawn in score. */
	private boolean drawDiagramsInScore;
	
	/**
	 * Set by the first large move in onTouchEvent and consumed by onScrollChanged to report the
	 * start of a drag once.
	 */
	private boolean isFirstMovedEvent = false;
	
	/**
	 * Touch-down position used to measure how far a move has travelled; cleared after the first
	 * large move so later moves are not filtered.
	 */
	private PointF previousMovedPoint;
	
	/**
	 * When set, layout uses askedPreviewRect and no cursor is built or refreshed.
	 */
	protected volatile boolean isForPreview = false;
	
	/**
	 * loading guards buildScoreView_mainThread against re-entry; loaded gates touch handling and
	 * scroll reporting.
	 */
	protected volatile boolean loading = false;
	protected volatile boolean loaded = false;

	/**
	 * Cached score.barCount(), refreshed during the build and by the tablet layout.
	 */
	protected int barCount;

	protected boolean doubleTapOccured = false;

	/**
	 * Bounds used for the wrapped layout in preview mode; without it
	 * placeBarRenderersForOrientation lays out nothing.
	 */
	private RectF askedPreviewRect;

	/**
	 * Created with the constructing thread's Looper, so the end-of-drag runnable runs on that
	 * thread.
	 */
	private Handler scrollHandler = new Handler();

	private Runnable scrollRunnable = new Runnable() {
		public void run() {
			scrollViewDidEndDragging();
		}
	};

	/**
	 * Set by the bar-seeking helpers and cleared at the start of handleTapAtPoint; while set,
	 * controls are not toggled and long and double taps are ignored.
	 */
	private boolean tapedNearBounds = false;
	private int contentViewHeight;
	
	/**
	 * Pixels per dp; 1 until computeMetricsVars runs with an activity.
	 */
	protected float mPixelDensity = 1;
	
	/**
	 * ScoreRenderer constructor.
	 * 
	 * @param context The application context.
	 * @param proxyView The proxy view to render the score in.
	 */

	public ScoreRenderer(Context context, Object proxyView) {
		// All setup is in initVars so subclasses can override it.
		super();
		this.initVars(context, proxyView);
	}

	/**
	 * Handles the tap on finger up without waiting for double-tap confirmation; returning false
	 * leaves the event unconsumed.
	 */
	public boolean onSingleTapUp(MotionEvent event) {
		this.handleTapTouch(event);
		return false;
	}
	
	public void onLongPress(MotionEvent event) {
		this.handleLongTapTouch(event);
	}
	
	/**
	 * Flings are only forwarded on phones; tablets report them as unhandled.
	 */
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		
		if (this.isTablet)
			return false;
		
		if (this.scoreViewTapListener != null)
			return this.scoreViewTapListener.onOnFlingHappened(event1, event2, velocityX, velocityY);
		
		return false;
	}
	

	public FrameLayout getProxy() {
	
		return this.proxy;
	
	}
	
	public boolean isTablet() {
		return isTablet;
	}

	public float getPixelDensity() {
		return mPixelDensity;
	}

	public void setPixelDensity(float pixelDensity) {
		this.mPixelDensity = pixelDensity;
	}

	public float getTabletHeaderOffset() {
		return mTabletHeaderOffset;
	}

	public float getCursorOffset() {
		return mCursorOffset;
	}

	/**
	 * proxyView must be a FrameLayout or the cast throws. The score view found here through the
	 * activity is replaced later by the one found inside the proxy during the build.
	 */
	protected void initVars(Context context, Object proxyView) {
		
		this.context = context;

		this.proxy = (FrameLayout)proxyView;
		
		PlayerActivity playerActivity = PlayerActivity.getInstance();

		isForPreview = false;

		if (playerActivity != null) {
			
			this.scoreView = (ScoreViewLayout) playerActivity.findViewById(R.id.scoreViewLayout);
			
			this.isTablet = PlayerActivity.deviceIsInTabletMode();

		}

		// The detector calls back into this object, which implements both gesture listener
		// interfaces.
		this.scoreGestureDetector = new GestureDetector(context, this);

		this.scoreGestureDetector.setIsLongpressEnabled(true);
		
		// Partition size 1 selects the normal zoom of 1 in
		// computeBarRendererZoomFromPartitionSize.
		this.partitionSize = 1;
		
		this.diagramsInScore = false;
		
		this.drawDiagramsInScore = false;
		
		// Runs last because the cursor offset it computes depends on isTablet.
		this.computeMetricsVars();

	}
	
	
	/**
	 * Converts the layout constants from dp to pixels using the activity display; without an
	 * activity it returns early and the field defaults stay in place.
	 */
	protected void computeMetricsVars() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		
		if (playerActivity == null) return;
		
		playerActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// For example, at a density of 2.0 this gives 2, the cursor width becomes 60 and the phone
		// cursor offset becomes 200.
		mPixelDensity = this.applyMetricToValue(1, metrics);
		
		mCursorWidth = this.applyMetricToValue(30, metrics);
		
		mCursorOffset = this.applyMetricToValue(this.isTablet ? 33 : 100, metrics);
		
		mCursorFakeOffset = this.applyMetricToValue(-5, metrics);
		
		mTabletHeaderOffset = this.applyMetricToValue(90, metrics);
		
		mHeaderHeight = this.applyMetricToValue(100, metrics);
		
		mInterSystemMargin = this.applyMetricToValue(10, metrics);
		
		// Writes the shared static, so the last instance to run this sets the strip width for all.
		ScoreRenderer.NAVIGATION_TAP_WIDTH = this.applyMetricToValue(60, metrics);
		
		// Ties the start of the first bar to the cursor position, so scrolling to 0 puts bar 0
		// under the cursor.
		this.firstBarOffset = mCursorOffset;
		
		this.lastBarOffset = this.applyMetricToValue(33, metrics);
		
		this.tuningInterSpace = this.applyMetricToValue(13, metrics);
		
	}
	
	
	/**
	 * The int cast truncates toward zero: 13 dp at density 1.5 is 19.5 pixels and becomes 19.
	 */
	private int applyMetricToValue(float value, DisplayMetrics metrics) {
		
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);

	}

	
	/**
	 * Looks up partitionSize in a three-entry table (0 gives 0.8, 1 gives 1, 2 gives 1.4) and
	 * multiplies by the pixel density; partitionSize 2 at density 2 gives 2.8. The table is
	 * indexed with partitionSize directly, so it must be 0, 1 or 2. The phone and tablet tables
	 * hold the same values.
	 */
	public float computeBarRendererZoomFromPartitionSize() {

		float zoom = 1;
		
		float zoomSmall = .8f;
		float zoomNormal = 1;
		float zoomUltraBig = 1.4f;
		
		float[] phoneZoomTable;
		float[] tabletZoomTable;

		phoneZoomTable = new float[] { 
				zoomSmall, 
				zoomNormal, 
				zoomUltraBig 
		};
		
		tabletZoomTable = new float[] { 
				zoomSmall, 
				zoomNormal, 
				zoomUltraBig 
		};
		
		float tableID = Math.max((float)this.partitionSize, 0);
		tableID = Math.min(tableID, 2);
		
		boolean isInPhoneMode = (PlayerActivity.getInstance() != null && PlayerActivity.deviceIsInPhoneMode());
		
		if (isInPhoneMode) {
			zoom = phoneZoomTable[this.partitionSize] * this.mPixelDensity;
		} else {
			zoom = tabletZoomTable[this.partitionSize] * this.mPixelDensity;
		}
		
		return zoom;

	}

	
	/**
	 * Drops the listener references; the build and tap paths must not run afterwards without
	 * initListeners running again.
	 */
	public void releaseVars() {
		
		this.buildScoreViewListener = null;
		
		this.scoreViewTapListener = null;
		
	}
	

	public ScoreViewLayout getScoreView() {
		
		return scoreView;
		
	}
	

	public void setIsForPreview(boolean isForPreview) {

		this.isForPreview = isForPreview;

	}

	
	public CursorView getCursor() {
		
		return cursor;
	}

	
	public ChordDiagramsLayout getChordDiagramsView() {
		
		return chordDiagramsLayout;
		
	}

	
	public HeaderView getHeader() {
		
		return header;
		
	}

	
	public TuningView getTuning() {
		
		return tuning;
		
	}
	
	
	public CapoView getCapo() {
		
		return capo;
		
	}
	
	
	public int getTrackIndex() {
		
		return this.trackIndex;
		
	}
	
	
	public void setTrackIndex(int trackIndex) {
		
		this.trackIndex = trackIndex;
		
	}

	
	public int getPartitionSize() {
		
		return this.partitionSize;
		
	}
	
	
	public void setPartitionSize(int partitionSize) {
		
		this.partitionSize = partitionSize;
		
	}
	
	
	/**
	 * Bounds for the wrapped layout when isForPreview is set.
	 */
	public void setAskedPreviewRect(RectF rect) {
		
		this.askedPreviewRect = rect;
		
	}
	
	
	public int getMainLayerIndex() {
		
		return mainLayerIndex;
		
	}
	

	public void setMainLayerIndex(int mainLayerIndex) {
		
		this.mainLayerIndex = mainLayerIndex;
		
	}

	
	public boolean hasStdNotation() {
		
		return this.hasStdNotation;
		
	}
	
	
	public boolean hasTablature() {
		
		return this.hasTablature;
		
	}
	
	
	public boolean isDiagramsInScore() {
		
		return this.diagramsInScore;
		
	}
	
	
	public boolean isDrawDiagramsInScore() {
		
		return this.drawDiagramsInScore;
		
	}
	
	
	public float firstBarOffset() {
		
		return firstBarOffset;
	}
	
	
	protected float lastBarOffset() {
		
		return lastBarOffset;
		
	}
	
	
	/**
	 * Turns off the first-bar-of-system flag on renderers from barStartIndex onward in each
	 * non-empty layer. Passing true skips bar 0 so it keeps its flag, as on the single phone line;
	 * the tablet layout passes false and sets the flag again on each system's first bar. Each slot
	 * must be non-null and each non-empty layer must hold score.barCount() renderers.
	 */
	private void cleanKeySettingsForBarRenderersExceptFirst(boolean relegateKeySignatureOnNonFirstBar) {

		int layerIndex;

		int barStartIndex = 0;
		
		for (layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
			
			if (graphicLayer[layerIndex].size() == 0) continue;
			
			barStartIndex = (relegateKeySignatureOnNonFirstBar ? 1 : 0);
			
			for (int i=barStartIndex; i<score.barCount(); i++) {
				
				graphicLayer[layerIndex].get(i).considerCleForFirstBarOnSystem(false);
				
			}
			
		}
		
	}
	
	
	/**
	 * Lays all bars out on one horizontal line: it picks a zoom, shrinks it until the stacked
	 * layers fit the view height, centres the stack vertically, and places the bars left to right
	 * with matching widths per column. It returns the content width and the stack height.
	 */
	private PointF placeBarRendererForPhoneForOrientation(int orientation) {
		
		if (this.scoreView == null) return new PointF();
		
		int layerIndex;
		
		RectF rect;
		
		int[] lineCount = new int[ScoreRenderer.MAX_LAYERS];
		
		float requestedZoom;

		// Measured height, so the view must already have been measured for the fit to be
		// meaningful.
		float screenHeight = this.scoreView.getMeasuredHeight();
		
		requestedZoom = this.computeBarRendererZoomFromPartitionSize();

		BarRenderer barRenderer;
		
		// Quantizes to a multiple of 1/16 before the first measurement.
		requestedZoom = adjustRatio(requestedZoom);

		// Keeps 10 pixels of the height unused.
		screenHeight -= 10;

		// A capo set on a fret takes vertical space above the bars, but only in editable mode.
		if (score.isEditableMode()) {
		
			if (capo != null && capo.getCapoFret() > 0) {
				
				screenHeight -= capo.getHeight();
				
			}
			
		}

		// The horizontal tuning strip on phones shares the same vertical space as the bars.
		if (!this.isTablet && tuning != null) {

			if (tuning.isHorizontal())

				screenHeight -= tuning.getHeight();

		}

		// Every renderer takes the zoom before the heights are measured, because the ideal sizes
		// depend on it.
		for (layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS; layerIndex++) {

			BarRendererList list = graphicLayer[layerIndex];

			if (list != null) {

				for (BarRenderer barRenderer1 : list) {
				
					barRenderer1.setZoom(requestedZoom);
					
				}

			}

		}
		
		// Matching heights within each layer and widths within each column makes the first
		// renderer of each layer stand for the whole layer below.
		this.sameHeightForBarOfSameLayer();
		
		this.sameWidthForBarOfSameMasterBar();
		
		this.sameAccidentalWidthOfSameMasterBar();
		
		// Total height is the sum, over layers, of the tallest renderer in that layer.
		float totalHeight = 0;
		
		for (layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
			
			BarRendererList list = graphicLayer[layerIndex];
			
			int maxHeight = 0;
			
			if (list != null) {
				
				for (BarRenderer barRenderer1 : list) {
				
					int idealHeight = barRenderer1.getIdealHeight();
					
					if (idealHeight > maxHeight)
						
						maxHeight = idealHeight;
					
				}
				
				totalHeight += maxHeight;
				
			}
			
		}
		
		int q = 0;
		
		// At most three shrink passes, because quantizing and non-linear heights can leave the
		// stack slightly too tall after one pass.
		int maxIterations = 3;
		
		// Shrink the zoom until all layers fit in the screen height
		while (q++ < maxIterations && (totalHeight > (screenHeight - 5))) {

			// Scales the zoom by the ratio of target to current height: with 390 available and 500
			// used, zoom 1 becomes 0.78, which adjustRatio truncates to 0.75.
			requestedZoom *= (screenHeight - 10) / (float)totalHeight;

			requestedZoom = adjustRatio(requestedZoom);

			for (layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS; layerIndex++) {

				BarRendererList list = graphicLayer[layerIndex];

				if (list == null) continue;

				for (BarRenderer barRenderer1 : list) {

					barRenderer1.setZoom(requestedZoom);
					
				}

			}
			
			this.sameHeightForBarOfSameLayer();
			
			this.sameWidthForBarOfSameMasterBar();
			
			this.sameAccidentalWidthOfSameMasterBar();
			
			totalHeight = 0;
			
			for (layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
				
				BarRendererList list = graphicLayer[layerIndex];
				
				int maxHeight = 0;
				
				if (list != null) {
					
					for (BarRenderer barRenderer1 : list) {
					
						int idealHeight = barRenderer1.getIdealHeight();
						
						if (idealHeight > maxHeight)
							
							maxHeight = idealHeight;
						
					}
					
					totalHeight += maxHeight;
					
				}
				
			}

		}

		// originY collects the stacked height; lineCount records each non-empty layer's top offset
		// within the stack.
		int originY = 0;
		
		int lastLayerIndex = -1;
		
		int firstLayerIndex = -1; // omitted in case of one score view : just upper band

		for (layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {

			BarRendererList rendererList = graphicLayer[layerIndex];
			
			if (rendererList == null) continue;
			
			if (rendererList.size() == 0) continue;

			lineCount[layerIndex] = originY;
			
			barRenderer = rendererList.get(0);

			originY += barRenderer.getIdealHeight();

			// Upper bands are left out of the first and last staff layers, so the accolade spans
			// only notation layers.
			if (!(barRenderer instanceof UpperBand)) {
				
				if (firstLayerIndex == -1)
				
					firstLayerIndex = layerIndex;
				
				lastLayerIndex = layerIndex;
				
			}

		}
		
		float originY2 = originY;

		float x;

		int MAGIC_PADDING = 10;
		
		RectF accoladeFrame;

		float idealWidth;

		// Centres the stack vertically: screenHeight 390 and a stack of 300 give (390 + 10 - 300)
		// / 2 = 50.
		int startY = (int) ((screenHeight + MAGIC_PADDING - originY2) / 2.0f);

		// Passing true keeps bar 0's clef, since the whole phone line is a single system.
		this.cleanKeySettingsForBarRenderersExceptFirst(true);
		
		int barIndex;
		
		// The layout can run again, so the earlier accolades are removed before one new accolade
		// is added.
		for (Accolade accolade : this.accolades)
			
			scoreView.removeView(accolade);
		
		this.accolades.clear();
		
		if (score != null) {
			
			// Needs at least one non-upper-band layer; the build always enables at least standard
			// notation, so firstLayerIndex is set after a build.
			BarRenderer sourceBarRenderer = graphicLayer[firstLayerIndex].get(0);
			
			BarRenderer destBarRenderer = graphicLayer[lastLayerIndex].get(0);
			
			float accoladeFirstLine = lineCount[firstLayerIndex] + sourceBarRenderer.getFirstLineOffset();
			
			int accoladeBottom = (int) (lineCount[lastLayerIndex] + destBarRenderer.getLastLineOffset() + startY);
			
			int accoladeMarginLeft = 10;
			
			// The accolade sits 10 pixels left of the first bar start and is 20 pixels wide.
			float accoladeLeft = firstBarOffset() - accoladeMarginLeft;

			float accoladeWidth = 20;

			accoladeFrame = new RectF(accoladeLeft, (int) (accoladeFirstLine + startY), accoladeLeft + accoladeWidth, accoladeBottom + 1);
			
			Accolade accolade = new Accolade(context);
			accolade.setFrame(accoladeFrame);
			
			// A single-staff track gets a straight accolade rather than a brace.
			accolade.setLinear(this.score.getTrackByIndex(this.trackIndex).getStaffCount() == 1);
			
			this.accolades.add(accolade);
			
			this.scoreView.addView(accolade);

		}

		x = firstBarOffset();

		// Each column takes the widest renderer of that bar across layers, so all layers of a bar
		// share the same left and right edges.
		for (barIndex = 0; barIndex < barCount; barIndex++) {
			
			idealWidth = 0;

			for (layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {

				if (graphicLayer[layerIndex] == null) continue;
				
				if (graphicLayer[layerIndex].size() == 0) continue;

				barRenderer = graphicLayer[layerIndex].get(barIndex);
				
				idealWidth = Math.max(idealWidth, barRenderer.getIdealWidth());

			}

			for (layerIndex = 0; layerIndex < ScoreRenderer.MAX_LAYERS; layerIndex++) {
				
				if (graphicLayer[layerIndex] == null) continue;
				
				if (graphicLayer[layerIndex].size() == 0) continue;

				barRenderer = graphicLayer[layerIndex].get(barIndex);

				rect = new RectF(x, lineCount[layerIndex] + startY, x
						+ idealWidth, lineCount[layerIndex] + startY
						+ barRenderer.getIdealHeight());

				// Only the final bar ends a system here, because the phone line never wraps.
				barRenderer.setLastBarOfSystem(barIndex == (barCount - 1));
				barRenderer.setFrame(rect);

			}
			
			x += idealWidth;

		}
		
		// The returned width runs past the last bar by the score view height minus the cursor
		// offset.
		return new PointF(x + this.scoreView.getHeight() - mCursorOffset, originY2);

	}
	
	
	/**
	 * Uses the full measured size of the score view as the layout bounds.
	 */
	private PointF placeBarRendererForTabletForOrientation(int orientation) {

		return this.placeBarRendererForTabletForOrientationInRect(orientation, new RectF(0, 0, this.scoreView.getMeasuredWidth(), this.scoreView.getMeasuredHeight()));

	}

	
	/**
	 * Wraps the bars into systems: header at the top, then the chord diagrams, then systems
	 * stacked down the page. Each system takes bars greedily until the next does not fit the
	 * usable width, then zooms so that they fill it, while the final system keeps zoom 1. It
	 * returns the bounds width and the total height.
	 */
	public PointF placeBarRendererForTabletForOrientationInRect(int orientation, RectF boundsRect) {

		float height = mHeaderHeight;

		if (header != null)
			header.setFrame(new RectF(0, 0, boundsRect.width(), height));

		// The layer used for width measurement is layer 0 unless it is empty, in which case it is
		// layer 1.
		int startChannel = graphicLayer[0].size() == 0 ? 1 : 0;

		if (startChannel == ScoreRenderer.MAX_LAYERS) return new PointF(0, 0);

		BarRendererList rendererList = graphicLayer[startChannel];

		// Systems start below the header and chord diagram frames when those views exist.
		float originY = (header != null ? header.getFrame().height() : 0)
				+ (chordDiagramsLayout != null ? chordDiagramsLayout.getFrame().height() : 0);

		int[] lineCount = new int[ScoreRenderer.MAX_LAYERS];

		// Height of one system, starting with the inter-system margin
		int systemHeight = (int)(mInterSystemMargin);

		// For example, a 10-pixel margin, a 40-pixel upper band and a 120-pixel staff give
		// lineCount[0] = 10, lineCount[1] = 50 and a system height of 170.
		int barIndex;
		int layerIndex;

		BarRenderer barRenderer;

		int lastLayerIndex = -1;
		
		int firstLayerIndex = -1; // omitted in case of one score view : just upper band

		// Every graphicLayer slot must be non-null here, because size() is called without a null
		// check.
		for (layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {

			BarRendererList layerList = graphicLayer[layerIndex];
			
			if (layerList.size() == 0) continue;
			
			lineCount[layerIndex] = systemHeight;

			barRenderer = layerList.get(0);
			
			systemHeight += barRenderer.getIdealHeight();

			if (!(barRenderer instanceof UpperBand)) {
				
				if (firstLayerIndex == -1)
				
					firstLayerIndex = layerIndex;
				
				lastLayerIndex = layerIndex;
				
			}

		}

		// Clears the clef flag on every bar; the system loop turns it back on for the first bar of
		// each system.
		this.cleanKeySettingsForBarRenderersExceptFirst(false);

		this.sameWidthForBarOfSameMasterBar();
		
		this.sameAccidentalWidthOfSameMasterBar();

		for (Accolade accolade : this.accolades)
			
			scoreView.removeView(accolade);
		
		this.accolades.clear();
		
		// The accolade's vertical span is measured once on bar 0 and reused for every system,
		// shifted by that system's originY.
		BarRenderer sourceBarRenderer = graphicLayer[firstLayerIndex].get(0);
		
		BarRenderer destBarRenderer = graphicLayer[lastLayerIndex].get(0);
		
		int idealTop = (int) (lineCount[firstLayerIndex] + sourceBarRenderer.getFirstLineOffset());
		
		int idealBottom = (int) (lineCount[lastLayerIndex] + destBarRenderer.getLastLineOffset());
		
		int accoladeMarginLeft = 10;
		
		int accoladeLeft = (int) (firstBarOffset() - accoladeMarginLeft);
		
		int accoladeWidth = 20;

		// Layout bar renderers
		
		barCount = score.barCount();
		
		int barRendererIndexOfSystem;

		float idealWidth;

		float requestedZoom;

		float x;
		
		// One pass per system; the inner placement loop moves barIndex to the first bar of the
		// next system.
		for (barIndex = 0; barIndex < barCount; barIndex = barRendererIndexOfSystem) {
			
			for (layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS; layerIndex++) {

				if (graphicLayer[layerIndex].size() == 0) continue;

				barRenderer = graphicLayer[layerIndex].get(barIndex);
				
				// The first bar of every system shows the clef, which can change its ideal width
				// before it is measured below.
				barRenderer.considerCleForFirstBarOnSystem(true);
				
			}

			idealWidth = rendererList.get(barIndex).getIdealWidth();

			// A system always holds at least its first bar, even when that bar is wider than the
			// usable width.
			barRendererIndexOfSystem = barIndex + 1;

			RectF accoladeFrame = new RectF(accoladeLeft, idealTop + originY, accoladeLeft + accoladeWidth, idealBottom + originY);
			
			Accolade accolade = new Accolade(context);
			accolade.setFrame(accoladeFrame);
			
			accolade.setLinear(this.score.getTrackByIndex(this.trackIndex).getStaffCount() == 1);
			
			this.accolades.add(accolade);
			
			accolade.invalidate();
			
			this.scoreView.addView(accolade);

			// Bars are added while they fit in bounds width minus both offsets. The second bar of
			// a double simile always stays with its first. With 700 usable and bars of 300, 250
			// and 200, the sum reaches 550, then 750 is too wide, so the system holds two bars.
			for (; barRendererIndexOfSystem < barCount; barRendererIndexOfSystem++) { // Fill system

				BarRenderer barRenderer1 = rendererList.get(barRendererIndexOfSystem);
				
				if (barRenderer1.getIdealWidth() + idealWidth > ((boundsRect.width()) - (firstBarOffset() + lastBarOffset())) 
						&& !(barRenderer1.getBar().getSimile() == 2 && 
								barRenderer1.getBar().isSecondSimileOfDouble())) break;
				
				idealWidth += barRenderer1.getIdealWidth();

			}

			// Avoids dividing by zero when every bar in the system has zero width.
			if (idealWidth == 0) idealWidth++;

			// Stretches the system to the usable width: 700 / 550 is about 1.27, which adjustRatio
			// truncates to 1.25.
			requestedZoom = adjustRatio(((boundsRect.width()) - (firstBarOffset() + lastBarOffset())) / idealWidth);

			x = firstBarOffset();
			
			// The last system is not stretched, so a short final line keeps its natural width.
			if (barRendererIndexOfSystem == barCount) requestedZoom = adjustRatio(1);

			for (; barIndex < barRendererIndexOfSystem; barIndex++) {

				// Uses the widest renderer of this bar across layers so that all layers share one
				// width.
				float barRendererWidth = 0;

				for (layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
					
					if (graphicLayer[layerIndex].size() == 0) continue;
					
					barRendererWidth = Math.max(barRendererWidth, graphicLayer[layerIndex].get(barIndex).getIdealWidth());
					
				}

				for (layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
					
					if (graphicLayer[layerIndex].size() == 0) continue;

					barRenderer = graphicLayer[layerIndex].get(barIndex);

					barRenderer.setLastBarOfSystem(barIndex == (barRendererIndexOfSystem - 1));

					// Flooring keeps the tops on whole pixels, matching the floored widths.
					float top = (float)Math.floor(lineCount[layerIndex] + originY);

					RectF rect0 = new RectF(x, top, (float)Math.floor(barRendererWidth * requestedZoom) + x, barRenderer.getIdealHeight() + top);
					
					// Last bar of a system is stretched to the right bound
					if (barIndex != barCount - 1 && (barIndex == barRendererIndexOfSystem - 1)) {

						rect0.right = boundsRect.width() - this.lastBarOffset();

					} else if ((barIndex == barRendererIndexOfSystem - 1) 
							&& (barRenderer.getIdealWidth() + this.lastBarOffset()) 
							> ((boundsRect.width() - rect0.left))) {
						
						// The score's final bar is snapped to the right bound only when its width
						// plus the right margin would not fit in the space left.
						rect0.right = boundsRect.width() - this.lastBarOffset();

					}

					barRenderer.setFrame(rect0);

				}
				
				// Increment by floor function of bar renderer width to avoid drifting from absolute computation
				
				x = (float)(x + Math.floor(rendererList.get(barIndex).getIdealWidth() * requestedZoom));

			}

			// The next system begins one full system height lower, margin included.
			originY += systemHeight;
						
		}

		// In editable mode the column widths are matched again after the clef flags changed.
		if (score.isEditableMode()) {
			
			this.sameWidthForBarOfSameMasterBar();
			
		}
		
		return new PointF(boundsRect.width(), originY);
	
	}

	
	/**
	 * For each bar, finds the widest ideal width among the non-empty layers and gives it to all of
	 * them, so widths 120 and 95 both become 120. It reads the barCount field, which must be
	 * current.
	 */
	private void sameWidthForBarOfSameMasterBar() {
		
		for (int barIndex=0; barIndex<barCount; barIndex++) {
			
			BarRenderer barRenderer1;
			
			int idealWidth = 0;
			
			for (int layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) { 
				
				if (graphicLayer[layerIndex] == null) continue;
				
				if (graphicLayer[layerIndex].size() == 0) continue;
				
				barRenderer1 = graphicLayer[layerIndex].get(barIndex);
				
				if (barRenderer1.getIdealWidth() > idealWidth)
					
					idealWidth = barRenderer1.getIdealWidth();
				
			}
			
			for (int layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) { 
				
				if (graphicLayer[layerIndex] == null) continue;
				
				if (graphicLayer[layerIndex].size() == 0) continue;
				
				graphicLayer[layerIndex].get(barIndex).setIdealWidth(idealWidth);
				
			}
			
		}
		
	}
	
	
	/**
	 * Aligns the first staff line of every renderer in a layer. Each renderer spans from
	 * -firstLineOffset to that value plus its height; the layer takes the highest top and the
	 * lowest bottom. For example, renderer A with offset 20 and height 100 spans -20 to 80, and
	 * renderer B with offset 35 and height 90 spans -35 to 55, so both get offset 35 and height
	 * 115. The span always includes 0 because both extremes start at 0.
	 */
	private void sameHeightForBarOfSameLayer () {
		
		int idealHeight;
		
		int originY;
		
		for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
			
			if (graphicLayer[layerIndex] == null) continue;
			
			if (graphicLayer[layerIndex].size() == 0) continue;
			
			idealHeight = 0;
			
			originY = 0;
			
			for (BarRenderer barRenderer : graphicLayer[layerIndex]) {
				
				int barHeight0 = (int) -barRenderer.getFirstLineOffset();
				
				int barHeight1 = barHeight0 + barRenderer.getIdealHeight();
				
				if (barHeight0 < originY)
					
					originY = barHeight0;
				
				if (barHeight1 > idealHeight)
					
					idealHeight = barHeight1;
				
			}
			
			idealHeight -= originY;
			
			for (BarRenderer barRenderer : graphicLayer[layerIndex]) {
				
				barRenderer.setFirstLineOffset(-originY);
				
				barRenderer.setIdealHeight(idealHeight);
				
			}
			
		}
		
	}
	
	
	/**
	 * For each bar, gives every layer the largest accidental width found in that column, so notes
	 * after the key signature line up. It uses score.barCount() and needs every slot non-null.
	 */
	private void sameAccidentalWidthOfSameMasterBar () {
		
		int barCount = score.barCount();
		
		BarRenderer barRenderer;
		
		for (int barIndex=0; barIndex<barCount; barIndex++) {
			
			float accidentalWidth = 0;
			
			for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
				
				if (graphicLayer[layerIndex].size() == 0) continue;
				
				barRenderer = graphicLayer[layerIndex].get(barIndex);
				
				if (barRenderer.getAccidentalWidth() > accidentalWidth)
					
					accidentalWidth = barRenderer.getAccidentalWidth();
				
			}
			
			for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
				
				if (graphicLayer[layerIndex].size() == 0) continue;
				
				graphicLayer[layerIndex].get(barIndex).setAccidentalWidth(accidentalWidth);
				
			}
			
		}
		
	}

	
	/**
	 * The actual build has to add views, so it is posted to the UI thread. Without an activity
	 * nothing happens and the finish listener is not called.
	 */
	public void buildScoreView(final Score score, final int trackIndex) {
		
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		
		if (playerActivity != null) {

			playerActivity.runOnUiThread(new Runnable() {
				public void run() {
					buildScoreView_mainThread(score, trackIndex);
				}
			});

		}

	}

	
	public int getLayerCount() {

		return layerCount;
		
	}

	
	/**
	 * Returns null for a bar index out of range; layerIndex itself must be between 0 and 5, and
	 * the slot must already exist.
	 */
	public BarRenderer getBarRenderer(int barIndex, int layerIndex) {

		if ((graphicLayer[layerIndex].size() <= barIndex) 
				|| (barIndex < 0)) return null;

		return graphicLayer[layerIndex].get(barIndex);
		
	}

	
	/**
	 * Falls back to layer 0 while no main layer has been chosen.
	 */
	public BarRenderer getBarRendererOnMainLayer(int barIndex) {

		int mainLayerIndex = this.mainLayerIndex;

		if (mainLayerIndex == -1)
			
			mainLayerIndex = 0;

		if ((graphicLayer[mainLayerIndex].size() <= barIndex) 
				|| (barIndex < 0)) return null;

		return graphicLayer[mainLayerIndex].get(barIndex);
		
	}

	
	/**
	 * Returns the 0-based index of the bar whose renderer is nearest to the given point.
	 * 
	 * @param point A point coordinate.
	 * @return A 0-based index.
	 */
	public int nearestBarIndexOfPoint(PointF point) {
		
		// When the point misses every bar: a point right of the last bar's frame maps to that
		// bar's index, and any other miss maps to bar 0.
		int barIndex = barIndexOfPoint(point);

		if (barIndex < 0) {

			BarRenderer barRenderer = getBarRendererOnMainLayer(barCount - 1);

			if (barRenderer != null && point.x > barRenderer.getFrame().right) {

				barIndex = barRenderer.getBar().getIndex();

			} else {

				barIndex = 0;

			}

		}

		return barIndex;
		
	}
	

	/**
	 * Only standard notation layers are candidates, and the distance is measured to the vertical
	 * centre of each frame. The search starts with point.y as the best distance, so the result
	 * stays 0 unless some centre is closer than that. barIndex must exist in every non-empty
	 * layer.
	 */
	public int getTheClosestLayerStaffOfPoint(PointF point, int barIndex) {
		
		int layerIndex;
		
		float diff = point.y;
		
		BarRenderer barRenderer;
		
		int closestLayerIndexOfStaff = 0;
		
		for (layerIndex = 0; layerIndex< ScoreRenderer.MAX_LAYERS; layerIndex++) {
			
			if (graphicLayer[layerIndex].size() == 0) continue;
			
			barRenderer = graphicLayer[layerIndex].get(barIndex);
			
			if (!(barRenderer instanceof StdBar)) continue;
			
			float diff2 = Math.abs(barRenderer.getFrame().top + barRenderer.getFrame().height() / 2f - point.y);
			
			if (diff > diff2) {
				
				diff = diff2;
				
				closestLayerIndexOfStaff = layerIndex;
				
			}
			
		}
		
		return closestLayerIndexOfStaff;
		
	}
	
	
	/**
	 * A tablature renderer counts as main only when tablature is the only notation shown. Any
	 * other renderer, upper bands included, counts as main whenever standard or slash notation is
	 * present.
	 */
	public boolean isBarRendererOnMainLayer(BarRenderer rendererToCheck) {

		if (rendererToCheck instanceof TabBar) {

			if (hasTablature && !hasStdNotation && !hasSlash) {

				return true;
			}

			return false;
			
		}

		if (hasStdNotation || hasSlash)
			
			return true;

		return false;

	}
	

	public float getMaxInterspaceFromRendererLayers() {

		// With the upper band at layer 0, layer 1 is the first notation layer of the first staff.
		// Layer 2 is read instead when both tablature and standard notation are shown.
		int index = hasTablature && hasStdNotation ? 2 : 1;

		return graphicLayer[index].get(0).getInterSpace();

	}

	
	public void refreshBarsRenderersForMultipleSelection (int startBarIndex0, int startBarIndex1, int endBarIndex1, int endBarIndex0) {
		
		// We refresh the bar renderers of barIndexes left to border to refresh
		// selection highlighting
		
		int layerIndex;
		// Boundary bars are always redrawn. A bar strictly between the two starts or strictly
		// between the two ends is redrawn when it lies in exactly one of those gaps. With starts 2
		// and 5 and ends 8 and 10, bars 3, 4 and 9 are redrawn and bars 6 and 7 are not.
		int barIndex;
		boolean isFirstSelection;
		boolean isLastSelection;
		
		if (startBarIndex0 != -1 && startBarIndex1 != -1) {
		
			// Both branches begin at layer 1, so layer 0 is never redrawn here.
			for (layerIndex=1;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
			
				BarRendererList rendererList = graphicLayer[layerIndex];
			
				if (rendererList.size() == 0) continue;
			
				for (BarRenderer barRenderer : rendererList) {
			
					barIndex = barRenderer.getBar().getIndex();
			
					if (barIndex == startBarIndex0 
							|| barIndex == startBarIndex1
							|| barIndex == endBarIndex1
							|| barIndex == endBarIndex0) {
						
						barRenderer.setNeedsDisplay();
						continue;
						
					}
					
					isFirstSelection = (barIndex > startBarIndex0)
							&& (barIndex < startBarIndex1);
			
					isLastSelection = (barIndex > endBarIndex1)
							&& (barIndex < endBarIndex0);
			
					// Only bars whose selection state changed need a refresh
					if (isFirstSelection != isLastSelection) {
					
						barRenderer.setNeedsDisplay();
						
					}
			
				}
			
			}
			
		} else {
			
			// With no previous selection start, every renderer from layer 1 onward is redrawn.
			for (layerIndex=1;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
			
				BarRendererList rendererList = graphicLayer[layerIndex];
			
				if (rendererList.size() == 0) continue;
			
				for (BarRenderer barRenderer : rendererList) {
			
					barRenderer.setNeedsDisplay();
										
				}
			
			}
			
		}
		
	}
	
	
	/**
	 * For a track with several staves, this is the frame height of the bar's main-layer renderer.
	 * For a single staff, it is the sum of the bar's frame heights across all layers except upper
	 * bands. Frames must already be placed.
	 */
	public float computeSystemHeightForBarIndex(int barIndex) {
		
		BarRenderer barRenderer1;
		
		int staffCount = this.score.getTrackByIndex(trackIndex).getStaffCount();
		
		float idealHeight = 0;
		
		if (staffCount > 1) {
			
			barRenderer1 = this.getBarRendererOnMainLayer(barIndex);
				
			if (barRenderer1 != null) {
			
				idealHeight = barRenderer1.getFrame().height();
					
			}
			
		} else {
			
			for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {
			
				if (graphicLayer[layerIndex].size() == 0) continue;
			
				barRenderer1 = graphicLayer[layerIndex].get(barIndex);
					
				if ((barRenderer1 instanceof UpperBand)) continue;
				
				if (barRenderer1 == null) continue;
			
				idealHeight += barRenderer1.getFrame().height();
			
			}
			
		}
		
		return idealHeight;
		
	}

	
	public ScoreViewLayout getBarRenderers() {

		return scoreView;

	}
	
	
	protected ScoreViewLayout initScoreViewLayout() {

		// Looked up inside the proxy, so the proxy layout must contain the score view.
		return (ScoreViewLayout)this.proxy.findViewById(R.id.scoreViewLayout);

	}
	

	/**
	 * The activity serves as both listeners; without an activity the previous listeners are kept.
	 */
	protected void initListeners() {

		PlayerActivity playerActivity = PlayerActivity.getInstance();

		if (playerActivity != null) {

			this.buildScoreViewListener = playerActivity;

			this.scoreViewTapListener = playerActivity;

		} 

	}
	

	protected int currentOrientation() {
		
		int orientation = 0;
		
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		
		if (playerActivity != null) {

			orientation = playerActivity.getResources().getConfiguration().orientation;

		}
			
		// Stays 0 without an activity, which is Configuration.ORIENTATION_UNDEFINED and so never
		// equals portrait.
		return orientation;
		
	}

	
	/**
	 * Must run on the UI thread because it adds and removes views. Calls made while loading is set
	 * are dropped. loaded is set and the finish listener is called even when the score view or the
	 * track is missing.
	 */
	public void buildScoreView_mainThread(Score sc, int trackIndex) {
			
			int layerIndex;

			if (loading) {
				
				Log.d("DEBUG", "Already loading a score");
				
				return;
				
			}
			
			this.loading = true;

			// The track is read before the null check at the Score level, so sc must not be null.
			Track track = sc.getTrackByIndex(trackIndex);
			
			this.score = sc;
			
			// The conductor is fetched on each build, so cursor and scroll methods follow the
			// activity's current one.
			if (PlayerActivity.getInstance() != null)
			
				this.conductor = PlayerActivity.getInstance().getConductor();
			
			BarRendererList channel;
			
			this.scoreView = this.initScoreViewLayout();
			
			this.initListeners();
			
			if (this.scoreView != null && track != null) {
				
				this.scoreView.setScoreRenderer(this);
				
				// Clears every previous renderer, accolade and overlay view. The cursor reference
				// is then dropped so that buildCursorView looks it up or creates it again.
				this.scoreView.removeAllViews();
				
				this.cursor = null;

				// Create the header view & the chord diagrams view

				if (isTablet) {

					// Tablets add the header and chord diagram strip to the score view itself,
					// which is why the wrapped layout offsets systems by their frames.
					this.header = new HeaderView(this.context);
					
					this.header.setScore(sc);
					
					this.scoreView.addView(header);
					
					this.chordDiagramsLayout = new ChordDiagramsLayout(this.context);
					
					this.chordDiagramsLayout.setTrack(track);

					// Set interspace for main ratio

					float ratios[] = new float[] {
							0.9f,
							1,
							1.1f
					};

					float mainFactor = 12;

					// The partition size also scales the chord diagram spacing: 0.9 × 12 = 10.8,
					// then 12, then 13.2; partitionSize must be 0, 1 or 2 here too.
					float interspace = ratios[partitionSize] * mainFactor;

					chordDiagramsLayout.setInterspace(interspace);

					chordDiagramsLayout.setStringCount(track.stringCount());

					this.scoreView.addView(this.chordDiagramsLayout);

				}

				if (this.accolades != null) {
					
					this.accolades.clear();
					
				}

				// The upper band is always created, so layer 0 of each staff is always an
				// UpperBand.
				this.hasUpperBand = true;
				
				// A preview of an editable score shows tablature alone.
				if (this.isForPreview && this.score.isEditableMode()) {
					
					this.hasTablature = true;
					this.hasSlash = false;
					this.hasStdNotation = false;
					
				} else {
				
					this.hasTablature = this.score.representationContainsTablature() && track.isStringed();
					this.hasSlash = this.score.representationContainsSlash() && track.isStringed();
					this.hasStdNotation = this.score.representationContainsStandard();
					
				}
				
				// When no notation kind was detected, standard notation is forced on, which
				// guarantees at least one staff layer for the accolade and cursor code.
				if (!this.hasTablature && !this.hasSlash && !this.hasStdNotation)
					
					this.hasStdNotation = true;

				// Drawing diagrams in the score also needs diagramsInScore, which initVars sets to
				// false and which updateForDiagramInScoreWithOrientation sets to false again.
				boolean forceDrawDiagramInScore = (this.currentOrientation() == Configuration.ORIENTATION_PORTRAIT 
						|| !( this.hasTablature && this.hasStdNotation)
						|| MainActivity.isALargeScreen())
						|| this.isTablet;

				if (this.diagramsInScore && forceDrawDiagramInScore) {

					this.drawDiagramsInScore = true;
					
				} else {

					this.drawDiagramsInScore = false;
					
				}
				
				UpperBand.prepare();
				
				// For example, two staves with the upper band, standard and tablature give 2 × 3 =
				// 6 layers.
				this.layerCount = track.getStaffCount() * ((this.hasUpperBand ? 1 : 0) + (this.hasTablature ? 1 : 0) + (this.hasSlash ? 1 : 0) + (this.hasStdNotation ? 1 : 0));
				
				// instantiate the multidimensional array for bars renderers
				
				for (layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) { 

					// All six slots get a fresh list even when fewer layers are used, so the many
					// loops that call size() without a null check stay valid.
					channel = new BarRendererList();
				
					graphicLayer[layerIndex] = channel;
					
				}

				Bar bar;
				MasterBar masterBar;
				MasterBar previousMasterBar1;
				boolean showBarTimeSignature;
				boolean considerTimeSignature;
				boolean drawTripletFeel;
				boolean considerAccidental;

				int barIndex;

				int staffIndex = 0;

				int localLayerIndex;
				
				barCount = this.score.barCount();
				
				float requestedZoom = this.computeBarRendererZoomFromPartitionSize();
				
				// Bars form the outer loop and staves the inner one. localLayerIndex restarts for
				// each bar and grows in the order upper band, standard, slash, tablature per
				// staff. With two staves showing standard and tablature, layers 0 to 5 are: upper
				// staff 0, standard staff 0, tab staff 0, upper staff 1, standard staff 1, tab
				// staff 1.
				for (barIndex=0;barIndex<barCount;barIndex++) {

					localLayerIndex = 0;

					for (staffIndex=0; staffIndex<track.getStaffCount();staffIndex++) {

						masterBar = sc.getMasterBarByIndex(barIndex);
						
						previousMasterBar1 = masterBar.getPrevSibiling();
						
						bar = track.getBarAtIndexAndStaffIndex(barIndex, staffIndex);
						
						// Bar 0 both shows and considers the time signature. Later bars consider
						// it only when the numerator or denominator differs from the previous
						// master bar.
						if (barIndex == 0) {

							showBarTimeSignature = true;
							considerTimeSignature = true;

						} else {

							if (previousMasterBar1 != null && (masterBar.getSigNumerator() != previousMasterBar1.getSigNumerator() || 
									masterBar.getSigDenominator() != previousMasterBar1.getSigDenominator()) ) {

								showBarTimeSignature = false;
								considerTimeSignature = true;
								
							} else {
								
								showBarTimeSignature = false;
								considerTimeSignature = false;
								
							}

						}

						// The triplet feel is drawn on bar 0 when it has one, and on any bar whose
						// feel differs from the previous master bar.
						drawTripletFeel = (barIndex == 0 && masterBar.getTripletFeel() != MasterBar.TripletFeel.NO_TRIPLET_FEEL) 
								|| (previousMasterBar1 != null && masterBar.getTripletFeel() != previousMasterBar1.getTripletFeel());
						
						// Accidentals are considered when the sharp count changes from the
						// previous master bar, or on bar 0 when it has a non-zero sharp count. Two
						// sharps followed by two sharps gives false.
						considerAccidental = (previousMasterBar1 != null && bar.masterBar().getSharpCount() != previousMasterBar1.getSharpCount()) ||  barIndex == 0 && bar.masterBar().getSharpCount() != 0;
						

						if (hasUpperBand) {

							UpperBand upperBand = new UpperBand(this.context, Stylesheet.bandNotationSpacing());

							upperBand.setZoom(requestedZoom);

							upperBand.setScoreRenderer(this);

							upperBand.setBelongToFirstStaff(staffIndex == 0);

							upperBand.setDrawSection(staffIndex == 0);

							// Bar numbers start at 0 for a score with an anacrusis and at 1
							// otherwise.
							upperBand.setDrawnBarIndex(barIndex + (this.score.isAnacrusis() ? 0 : 1));

							upperBand.setDrawCle(showBarTimeSignature);
							
							upperBand.setConsiderCle(showBarTimeSignature);

							upperBand.setConsiderSignature(considerTimeSignature);

							upperBand.setConsiderAccidental(considerAccidental);

							upperBand.setDrawTripletFeel(drawTripletFeel);

							upperBand.setLastBar(barIndex == (barCount - 1));

							// Renderers of the same layer are linked both ways to the renderer of
							// the previous bar, using the fixed layer order described above.
							if (barIndex > 0) {

								BarRenderer previousRenderer = graphicLayer[localLayerIndex].get(barIndex - 1);

								upperBand.setPreviousBarRenderer(previousRenderer);

								previousRenderer.setNextBarRenderer(upperBand);

							}

							upperBand.setBar(bar);

							upperBand.setStaffIndexAssociated(staffIndex);

							graphicLayer[localLayerIndex].add(upperBand);

							scoreView.addView(upperBand);
							
							localLayerIndex++;

						}

						if (hasStdNotation) {
							
							StdBar stdBar = new StdBar(this.context, Stylesheet.standardNotationSpacing(!this.isTablet));
							
							stdBar.setZoom(requestedZoom);
							
							stdBar.setScoreRenderer(this);

							stdBar.setDrawSignature(considerTimeSignature);

							stdBar.setDrawBarNumber(true);

							stdBar.setDrawnBarIndex(barIndex + (this.score.isAnacrusis() ? 0 : 1));

							stdBar.setDrawCle(showBarTimeSignature);
							
							stdBar.setConsiderCle(showBarTimeSignature);

							stdBar.setConsiderSignature(considerTimeSignature);
							
							stdBar.setLastBar(barIndex == (barCount - 1));

							// Drumkit tracks never receive the accidental flags on the standard
							// staff.
							if (!track.isDrumkit()) {
							
								stdBar.setConsiderAccidental(considerAccidental);

								stdBar.setDrawAccidental(considerAccidental);

							}
							
							if (barIndex > 0) {

								BarRenderer previousRenderer = graphicLayer[localLayerIndex].get(barIndex - 1);

								stdBar.setPreviousBarRenderer(previousRenderer);

								previousRenderer.setNextBarRenderer(stdBar); 

							}

							stdBar.setBar(bar);

							stdBar.setStaffIndexAssociated(staffIndex);

							graphicLayer[localLayerIndex].add(stdBar);

							scoreView.addView(stdBar);
							
							localLayerIndex++;

						}
						
						if (hasSlash) {
							
							StdBar stdBar = new StdBar(this.context, Stylesheet.standardNotationSpacing(!this.isTablet));
							
							stdBar.setZoom(requestedZoom);
							
							stdBar.setScoreRenderer(this);

							// The slash staff draws the time signature only when it is the only
							// notation besides the upper band.
							stdBar.setDrawSignature(!hasStdNotation && !hasTablature && considerTimeSignature);

							stdBar.setDrawBarNumber(true);

							stdBar.setDrawnBarIndex(barIndex + (this.score.isAnacrusis() ? 0 : 1));

							stdBar.setDrawCle(showBarTimeSignature);
							
							stdBar.setConsiderCle(showBarTimeSignature);

							stdBar.setConsiderSignature(considerTimeSignature);

							stdBar.setStaffIndexAssociated(staffIndex);

							stdBar.setBar(bar);

							stdBar.setLastBar(barIndex == (barCount - 1));

							stdBar.setSlashMode(true);

							stdBar.setConsiderAccidental(considerAccidental);

							if (barIndex > 0) {

								BarRenderer previousRenderer = graphicLayer[localLayerIndex].get(barIndex - 1);

								stdBar.setPreviousBarRenderer(previousRenderer);

								previousRenderer.setNextBarRenderer(stdBar); 

							}

							graphicLayer[localLayerIndex].add(stdBar);

							scoreView.addView(stdBar);

							localLayerIndex++;

						}

						if (hasTablature) {
							
							TabBar tabBar = new TabBar(this.context, Stylesheet.tablatureNotationSpacing(!this.isTablet));

							tabBar.setZoom(requestedZoom);
							
							tabBar.setScoreRenderer(this);

							// Without standard or slash notation, the tablature carries the rhythm
							// band, the time signature and the bar numbers.
							tabBar.setShowRhythmicBand(!hasStdNotation && !hasSlash);

							tabBar.setDrawSignature(!hasStdNotation && considerTimeSignature);

							tabBar.setDrawBarNumber(!hasStdNotation);

							tabBar.setDrawnBarIndex(barIndex + (this.score.isAnacrusis() ? 0 : 1));

							tabBar.setDrawCle(showBarTimeSignature);
							
							tabBar.setConsiderCle(showBarTimeSignature);

							tabBar.setConsiderSignature(considerTimeSignature);

							tabBar.setConsiderAccidental(considerAccidental);

							tabBar.setLastBar(barIndex == (barCount - 1));

							if (barIndex > 0) {

								BarRenderer previousRenderer = graphicLayer[localLayerIndex].get(barIndex - 1);

								tabBar.setPreviousBarRenderer(previousRenderer);

								previousRenderer.setNextBarRenderer(tabBar); 

							}
							
							tabBar.setBar(bar);

							tabBar.setStaffIndexAssociated(staffIndex);

							graphicLayer[localLayerIndex].add(tabBar);

							scoreView.addView(tabBar);

							localLayerIndex++;

						}

					}

				}
				
				UpperBand.finish();
				
				// Layer 0 becomes the main layer unless one was set before the build.
				if (this.mainLayerIndex == -1) this.mainLayerIndex = 0;

				// Sizes are matched before placement so that the placement code can measure each
				// layer by its first renderer.
				this.sameHeightForBarOfSameLayer();

				this.sameWidthForBarOfSameMasterBar();

				this.sameAccidentalWidthOfSameMasterBar();

				placeBarRenderersForOrientation(0);
				
				if (proxy != null) {
				
					if (this.isTablet) {

						// Tablets scroll up so the header sits above the top edge; phones scroll
						// to firstBarOffset - mCursorOffset, which is 0 after computeMetricsVars.
						proxy.scrollTo(0, (int)-mTabletHeaderOffset);
						
					} else
					
						proxy.scrollTo((int)(this.firstBarOffset() - this.mCursorOffset), 0);

				}

				// The tuning view is built before the capo view because the capo is placed
				// relative to the tuning frame and is skipped without it.
				this.buildCursorView();
				this.buildTuningView();
				this.buildCapoView();
				
				// Places the cursor at the conductor's position without animation.
				this.refreshCursorAnimated(false, false);

			}
			
			this.loaded = true;
			
			this.loading = false;
			
			if (this.buildScoreViewListener != null)
				
				this.buildScoreViewListener.onFinishBuildScoreView();
			
	}
	
	
	/**
	 * Events are ignored until the score is loaded. On a move, the distance is measured along the
	 * scroll axis (y on tablets, x on phones), and moves of 10 pixels or less are dropped before
	 * reaching the detector. Down at x = 100 then a move to 106 is dropped; a move to 115 goes
	 * through.
	 */
	public boolean onTouchEvent (MotionEvent event) {
		
		float eventMovedDistance;
		
		// Disable touch events if the score is not loaded
		
		if (!this.loaded) return false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			if (this.scoreViewTapListener != null)
				
				this.scoreViewTapListener.onTouchEvent(event.getAction());
			
			// Later moves are measured from this down position.
			this.previousMovedPoint = new PointF(event.getX(), event.getY());
			
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			// A drag that never passed the threshold does not carry its begin signal into the next
			// gesture.
			this.isFirstMovedEvent = false;
			
		}
		
		boolean inhibeFirstGestureDetectorCall = false;
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			if (this.previousMovedPoint != null) {

				if (this.isTablet) {
					
					eventMovedDistance = Math.abs(this.previousMovedPoint.y - event.getY());
					
				} else {
					
					eventMovedDistance = Math.abs(this.previousMovedPoint.x - event.getX());
					
				}

				// Small moves are not passed to the gesture detector
				if (!(eventMovedDistance > 10)) return false;

				// The first move past the threshold marks the start of a drag for onScrollChanged.
				// Clearing the stored point lets every later move of the gesture through
				// unfiltered.
				inhibeFirstGestureDetectorCall = true;
				
			}
			
			if (!this.isFirstMovedEvent && inhibeFirstGestureDetectorCall) {
				
				this.isFirstMovedEvent = true;
				
				this.previousMovedPoint = null;
				
			}
			
		}
		
		return this.scoreGestureDetector.onTouchEvent(event);

	}

	
	/**
	 * For each non-empty layer, finds the first and last visible bar and adds back to the score
	 * view every invisible renderer between them. With no visible bar, both indexes stay 0 and
	 * nothing is added.
	 */
	public void updateVisibleBarRendererAddingBetweenRenderers() {
		
		int layerIndex;
		int i;
		
		int startIndex;
		int endIndex;
		boolean isVisible;
		boolean discoveredFirstVisibleFromLeft;
		
		for (layerIndex=0;layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) { // Add hidden bar renderers to the scoreView
			
			BarRendererList rendererList = graphicLayer[layerIndex];
			
			if (rendererList.size() == 0) continue;

			discoveredFirstVisibleFromLeft  = false;

			startIndex = 0;
			endIndex = 0;
			
			for (i=0;i<barCount;i++) { 
				
				isVisible = rendererList.get(i).getVisibility() == BarRenderer.VISIBLE;
				
				if (!discoveredFirstVisibleFromLeft && isVisible) {
					
					discoveredFirstVisibleFromLeft = true;
					startIndex = i;
					
				}
				
				if (discoveredFirstVisibleFromLeft && isVisible) {
					
					endIndex = i;
					
				}
				
			}
			
			for (i=startIndex;i<endIndex;i++) {

				BarRenderer barRenderer = rendererList.get(i);
				
				if (barRenderer.getVisibility() == BarRenderer.INVISIBLE) {
					
					this.scoreView.addView(barRenderer);
					
				}
				
			}
			
		}
		
	}
	
	
	public void updateVisibleBarRendererAllowingAddAndAllowingRemove(boolean allowAddingBarRenderer, boolean allowRemoveBarRendererFromScoreView, RectF visibleRect) {
		
	}
	
	
	public void updateVisibleBarRendererAllowingAddAndALlowingRemove(boolean allowAddingBarRenderer, boolean allowRemoveBarRendererFromScoreView) {
		
		// The visible rectangle is the proxy's scroll offset plus its size: scrollX 300 and width
		// 800 give left 300 and right 1100.
		RectF newVisibleRect = new RectF();
		
		newVisibleRect.set(proxy.getScrollX(), proxy.getScrollY(),
				proxy.getScrollX() + proxy.getWidth(), proxy.getScrollY() + proxy.getHeight());
		
		this.updateVisibleBarRendererAllowingAddAndAllowingRemove(allowAddingBarRenderer, allowRemoveBarRendererFromScoreView, newVisibleRect);
		
	}
	
	
	public void updateVisibleBarRendererForVisibleRect(RectF visibleRect) {
		
		this.updateVisibleBarRendererAllowingAddAndAllowingRemove(true, true, visibleRect);
		
	}
	
	
	public void updateVisibleBarRenderer() {
		
		this.updateVisibleBarRendererAllowingAddAndALlowingRemove(true, true);
		
	}

	
	/**
	 * Picks the layout: preview uses askedPreviewRect (and returns null without one), tablets wrap
	 * to the view bounds, and phones use the single line.
	 */
	public PointF placeBarRenderersForOrientation(int orientation) {
		PointF outPoint = null;
		
		if (isForPreview) {
			
			if (this.askedPreviewRect != null)
				
				outPoint = this.placeBarRendererForTabletForOrientationInRect(orientation, this.askedPreviewRect);

		} else if (this.isTablet) {
			
			outPoint = this.placeBarRendererForTabletForOrientation(orientation);
			
		} else {
			
			outPoint = this.placeBarRendererForPhoneForOrientation(orientation);
			
		}
		
		return outPoint;
		
	}

	
	// Truncates the ratio to a multiple of 1/16
	private float adjustRatio(float ratio) {
		
		// Truncates toward zero in steps of 1/16: 1.27 × 16 = 20.32, which becomes 20 and gives
		// 1.25.
		float y = (int)(ratio * 16) / 16f;
		
		return y;

	}

	
	/**
	 * Left edge of the bar on the main layer; returns 0 before a main layer exists or for a bar
	 * index past the end.
	 */
	@Override
	public float absolutePositionOfBar(int barIndex) {

		if (mainLayerIndex == -1) return 0;

		BarRendererList rendererList = graphicLayer[mainLayerIndex];

		if (rendererList.size() <= barIndex) return 0;

		BarRenderer barRenderer = rendererList.get(barIndex);

		return barRenderer.getFrame().left;

	}
	
	
	/**
	 * Adds the x of the given drawing tick to the bar's left edge, using the first of the four
	 * voices that is not empty (voice 0 if all are). While playing, the x is interpolated toward
	 * the next bar when the playlist's next bar is the following one and this bar does not end a
	 * system. For example, bar 4 with playlist next 5 interpolates, while a jump back to 0 does
	 * not.
	 */
	public float absolutePositionOfBar(int barIndex, int tick, boolean delayed) {
		
		int voiceIndex = 0;
		
		if (mainLayerIndex == -1) return 0;

		BarRendererList rendererList = graphicLayer[mainLayerIndex];
		
		if (rendererList.size() <= barIndex) return 0;
		
		BarRenderer barRenderer = rendererList.get(barIndex);
		
		boolean interpolateNextBar = false;
		
		for (voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
			
			if (!barRenderer.getBar().isVoiceEmpty(voiceIndex)) break;
			
		}
		
		if (voiceIndex == 4) voiceIndex = 0;
		
		if (conductor != null && conductor.isPlaying()) {
			
			int barIndex1 = delayed ? 
					conductor.nextDelayedBarInPlaylist() 
					: conductor.nextBarInPlaylist();
			
			interpolateNextBar = (!barRenderer.isLastBarOfSystem() && barIndex == (barIndex1 - 1));
			
			// No interpolation from the bar that ends a custom loop, since playback jumps back
			// from there.
			if (conductor.hasCustomLoop()) {
				
				if (barIndex == conductor.getLoopEnd())
					
					interpolateNextBar = false;
				
			}
			
		}
		
		float positionForContinuousAnimation = barRenderer.getFrame().left 
				+ barRenderer.computeXCoordinateOfDrawingTickOfVoiceInterpolatingToNextBar(tick, voiceIndex, interpolateNextBar);
		
		return positionForContinuousAnimation;
		
	}
	
	
	/**
	 * Union of the bar's frames across every layer that has this bar, starting from the first
	 * non-empty frame. A null renderer makes the result null.
	 */
	@Override
	public RectF absoluteRectOfBar(int barIndex) {
		
		RectF mainRect = null;
		
		for (int layerIndex=0; layerIndex<MAX_LAYERS; layerIndex++) {
			
			BarRendererList list = graphicLayer[layerIndex];
			
			if (list == null) continue;
			
			if (list.size() <= barIndex) continue;
			
			BarRenderer renderer = list.get(barIndex);
			
			if (renderer == null) return null;
			
			if (mainRect == null || mainRect.isEmpty()) {
			
				mainRect = renderer.getFrame();
				
			} else {
				
				mainRect.union(renderer.getFrame());
				
			}
			
		}
		
		return mainRect;

	}

	
	/**
	 * Hit-tests every renderer frame in layer order with half-open bounds and returns the bar
	 * index of the first hit, or -1 for no hit.
	 */
	@Override
	public int barIndexOfPoint(PointF point) {

		int layerIndex = 0;
		
		BarRenderer barRenderer;

		for (layerIndex=0; layerIndex<MAX_LAYERS; layerIndex++) {
			
			for (BarRenderer barRenderer1 : graphicLayer[layerIndex]) {

				barRenderer = barRenderer1;

				RectF frame = barRenderer.getFrame();

				if (point.y >= frame.top 
						&& point.y < frame.top + frame.height()
						&& point.x >= frame.left 
						&& point.x < frame.left + frame.width()) {

					return barRenderer.getBar().getIndex();

				}

			}

		}

		return -1;
	}
	
	
	/**
	 * Like barIndexOfPoint but ignores y; on the phone line every layer shares the same columns,
	 * so the first hit gives the column.
	 */
	public int barIndexAtXCoordinate(float abscissa) {

		int layerIndex = 0;
		
		BarRenderer barRenderer;

		for (layerIndex=0; layerIndex<MAX_LAYERS; layerIndex++) {
			
			for (BarRenderer barRenderer1 : graphicLayer[layerIndex]) {

				barRenderer = barRenderer1;

				RectF frame = barRenderer.getFrame();

				if (abscissa >= frame.left 
						&& abscissa < frame.left + frame.width()) {

					return barRenderer.getBar().getIndex();

				}

			}

		}

		return -1;
		
	}

	
	/**
	 * Given a point inside a bar, computes the nearest successive tick inside the barIndex given.
	 * The succession of ticks found continues from first voice to fourth (starting from 0)
	 * 
	 * @param point The point that is inside the bar.
	 * @param barIndex The 0-based index of the bar.
	 * @return A sounding tick.
	 */
	@Override
	public int nearestSoundingTickOfPointInBar(PointF point, int barIndex) {
		
		// Compares the point's x, relative to the bar's left edge, with the drawn x of every beat
		// in the four voices of the main-layer bar, keeping the closest (ties keep the earlier
		// beat). Beats at 10 and 60 with x = 40 give distances 30 and 20, so the second wins.
		// barIndex must be in range.
		int minimumDistance, currentDistance;

		int layerIndex = mainLayerIndex;
		
		Beat beat, beat2 = null;

		if (layerIndex == -1) return 0;

		BarRendererList rendererList = graphicLayer[layerIndex];
		
		BarRenderer barRenderer = rendererList.get(barIndex);
		
		Bar bar = barRenderer.getBar();

		minimumDistance = 0;
		currentDistance = 0;

		int x = (int)(point.x - barRenderer.getFrame().left);
		
		for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
			
			Voice voice = bar.getVoiceAtIndex(voiceIndex);
			if (voice == null) continue;
			
			for (Beat beat1 : voice.getBeats()) {
				
				beat = beat1;
				
				int beatX0 = (int)barRenderer.computeXCoordinateOfDrawingTickOfVoice(beat.getDrawingTime(), voiceIndex);
				
				currentDistance = beatX0 > x 
						? beatX0 - x 
						: x - beatX0;
				
				if (beat2 == null || currentDistance < minimumDistance) {

					beat2 = beat;

					minimumDistance = currentDistance;
					
				}
				
			}
			
		}

		return beat2 != null ? beat2.getSoundingTime() : 0;
		
	}
	
	
	public int barIndexOfCursorPosition() {
		
		PointF point;
		
		// Tablets probe the cursor's horizontal centre. Phones probe scrollX + mCursorOffset + 5
		// dp: at density 1 and scrollX 400, that is x = 505 at half the cursor height.
		if (cursor == null) return 0;
		
		if (this.isTablet) {
			point = new PointF(cursor.getLeft() + mCursorWidth / 2, cursor.getTop());
		} else {
			point = new PointF(proxy.getScrollX() + mCursorOffset - mCursorFakeOffset, cursor.getHeight() / 2);
		}
		
		return barIndexOfPoint(point);
		
	}
	
	
	public PointF getCursorPosition() {
		
		// Gives the same point that barIndexOfCursorPosition tests.
		if (cursor == null) return new PointF(0, 0);
		
		if (this.isTablet) {
			return new PointF(cursor.getLeft() + mCursorWidth / 2, cursor.getTop());
		} else {
			return new PointF(proxy.getScrollX() + mCursorOffset - mCursorFakeOffset, cursor.getHeight() / 2);
		}
	}
	
	
	public int nearestSoundingTickOfCursorInBar(int barIndex) {
		
		PointF point;
		
		if (cursor == null) return 0;
		
		if (this.isTablet) {
			point = new PointF(cursor.getLeft() + mCursorWidth / 2, cursor.getTop());
		} else {
			// This point uses the cursor top instead of half its height, which has no effect since
			// the tick search only reads x.
			point = new PointF(proxy.getScrollX() + mCursorOffset - mCursorFakeOffset, cursor.getTop());
		}
		
		return nearestSoundingTickOfPointInBar(point, barIndex);

	}
	

	/**
	 * Taps outside every bar are ignored; otherwise playback seeks to the nearest beat's tick and
	 * the cursor moves with animation.
	 */
	@Override
	public void putCursorAtPoint(PointF point) {
		
		if (conductor == null) return;
		
		int barIndex = barIndexOfPoint(point);
		
		// Avoid empty space tapping
		
		if (barIndex < 0) return;
		
		int soundingTick = nearestSoundingTickOfPointInBar(point, barIndex);
		
		conductor.seekToBarTick(barIndex, soundingTick);
		
		this.refreshCursorAnimated(true, false);
		
	}
	

	/**
	 * Tablets create their own capo view, while phones take it from the activity layout, so the
	 * phone path needs an activity. Nothing is placed without a score, a tuning view, a stringed
	 * track, or a full or partial capo. The frame is 400 pixels wide and 1.1 line spacings tall:
	 * with spacing 13 it is 14.3 tall, and the phone spacing becomes 10.
	 */
	public void buildCapoView() {
		
		BarRendererList rendererList;
		
		BarRenderer barRenderer;
		
		TabBar tabBar = null;
		

		if (isTablet) {

			if (this.capo == null)

				this.capo = new CapoView(this.context);
			
		} else {

			this.capo = (CapoView)PlayerActivity.getInstance().findViewById(R.id.capoView);

			if (capo == null) return;

		} 
		
		if (this.score == null) return;
		if (this.tuning == null) return;
		
		Track track = this.score.getTrackByIndex(trackIndex);
				
		if (!track.isStringed()) return;
		
		if (track.getCapo() == 0 && track.getPartialCapoMask() == 0) return;
		
		// Only the first renderer of each layer is checked, which is enough because each layer
		// holds one kind of renderer.
		for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS;layerIndex++) {

			rendererList = graphicLayer[layerIndex];

			if (rendererList.size() == 0) continue;

			barRenderer = rendererList.get(0);

			if (barRenderer instanceof TabBar) {

				tabBar = (TabBar)barRenderer;

				break;

			}

		}
		
		float interSpace = this.tuningInterSpace;
		
		float scale = 1.1f;
		
		float interSpace0 = this.tuningInterSpace * scale;
		
		float x0, y0;
		
		// Tablets place the capo 24 pixels in from the left, one line spacing above the bottom of
		// the header plus chord strip. Phones place it 6 pixels right of the tuning view at the
		// same top.
		if (isTablet && tabBar != null) {

			x0 = 24;
			y0 = this.header.getFrame().height() 
					+ this.chordDiagramsLayout.getFrame().height() - interSpace;

		} else if (!isTablet) {

			x0 = tuning.getFrame().left + tuning.getFrame().width() + 6;
			y0 = tuning.getFrame().top;
			
			interSpace -= 3f;

		} else {

			x0 = this.tuning.getFrame().left + this.tuning.getFrame().width() + 6;
			y0 = this.header.getFrame().height() 
					+ this.chordDiagramsLayout.getFrame().height() - interSpace;

		}

		this.capo.setFrame(new RectF(x0, y0, x0 + 400, y0 + interSpace0));

		this.capo.setInterSpace(interSpace);

		this.capo.setStringCount(track.stringCount());

		this.capo.setCapoFret(track.getCapo());
		this.capo.setPartialCapoMask(track.getPartialCapoMask());
		
		this.capo.setPartialCapoFret(track.getPartialCapo());

		// Added once; later calls only ask for a new layout.
		if (this.capo.getParent() == null && scoreView != null)
			
			this.scoreView.addView(this.capo);
		
		else
		
			this.capo.requestLayout();

	}

	
	/**
	 * Returns the first renderer of the first layer whose renderer is a tablature bar, or null
	 * when no tablature is shown.
	 */
	private TabBar findFirstTabBar() {
		
		BarRendererList list;
		BarRenderer barRenderer;
		
		for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS; layerIndex++) {
			
			list = graphicLayer[layerIndex];
			
			if (list.size() == 0) continue;
			
			barRenderer = list.get(0);
			
			if (barRenderer instanceof TabBar) 
				
				return (TabBar)barRenderer;
			
		}
		
		return null;
		
	}
	
	
	/**
	 * Sizes a vertical tuning column from the first tablature bar's line spacing and top line,
	 * then moves it just left of that bar using the tuning view's ideal width. The first frame
	 * spans half a spacing above the top line to (strings + 1) spacings below: spacing 10, 6
	 * strings and line y 100 give 95 to 170. It returns without adding the view when there is no
	 * tablature.
	 */
	@Override
	public void buildVerticalTuningView() {
		
		if (tuning == null) {
			
			tuning = new TuningView(context);
		
		}
		
		tuning.setFrame(new RectF(0, 0, 0, 0));
		
		tuning.setHorizontal(false);
		
		if (this.score != null) {
		
			Track track = this.score.getTrackByIndex(trackIndex);
			
			if (track != null && track.isStringed()) {
				
				TabBar tabBar = this.findFirstTabBar();
				
				if (tabBar == null)
					
					return;
				
				float width = MetricsHelper.dotToPixel(2);
				float interSpace = tabBar.getInterSpace();
				float x = (float)Math.floor(tabBar.getFrame().left - width);
				float y = (float)Math.floor(tabBar.getFrame().top + tabBar.getFirstLineOffset());
				
				tuning.setFrame(new RectF(x, y - interSpace / 2f, x + width, y + (track.stringCount() + 1) * interSpace));
				
				tuning.setTuning(track.getTuning());
				
				tuning.setInterSpace(interSpace);
				
				RectF newFrame = tuning.getFrame();
				
				float idealWidth = tuning.idealBound().width();
				
				// Place the tuning just left of the first tab bar
				float left = tabBar.getFrame().left - idealWidth - width / 2;
				
				// Keeps the vertical extent from the first frame and replaces only the horizontal
				// placement.
				tuning.setFrame(new RectF(left, newFrame.top, idealWidth + left, newFrame.bottom));

			}
			
		}
		
		if (this.tuning.getParent() == null && this.scoreView != null)
			
			this.scoreView.addView(this.tuning);
		
	}
	
	
	/**
	 * Tablets create the view and place it 24 pixels in, one spacing above the bottom of the
	 * header plus chord strip. Phones use the activity layout view near the proxy's bottom: height
	 * 600, top 0 and spacing 13 give y = 583.1. A track that is not stringed leaves the view
	 * invisible.
	 */
	@Override
	public void buildHorizontalTuningView() {
		
		float x = 0;
		float y = 0;
		
		if (isTablet) {

			if (this.tuning == null) {

				this.tuning = new TuningView(context);
			}

		} else {

			this.tuning = (TuningView)PlayerActivity.getInstance().findViewById(R.id.tuningView);

		} 

		if (this.tuning != null) {

			this.tuning.setFrame(new RectF(0, 0, 0, 0));
			
			this.tuning.setHorizontal(true);
			
			this.tuning.setVisibility(View.VISIBLE);
			
			if (this.score != null) {

				Track track = this.score.getTrackByIndex(trackIndex);
				
				if (track != null && track.isStringed()) {
					
					float interSpace;
					
					if (isTablet) {

						interSpace = this.tuningInterSpace;

						x = 24;
						y = this.header.getFrame().bottom
								+ this.chordDiagramsLayout.getFrame().height()
								- interSpace;

					} else {

						interSpace = this.tuningInterSpace;

						x = 5;
						y = proxy.getMeasuredHeight() + proxy.getTop() - 1.3f * interSpace;

					}

					this.tuning.setInterSpace(interSpace);
					
					this.tuning.setTuning(track.getTuning());
					
					Rect rect = this.tuning.idealBound();
					
					// The frame takes the tuning view's ideal bound from its own origin at x, y.
					this.tuning.setFrame(new RectF(x, y, x + this.tuning.idealBound().right, y + rect.bottom));
					
				} else {

					this.tuning.setVisibility(View.INVISIBLE);
					
				}

			}
			
			if (this.tuning.getParent() == null && this.scoreView != null)
				
				this.scoreView.addView(this.tuning);
			
			this.tuning.requestLayout();
		}
		
	}
	
	
	/**
	 * Both device kinds build the horizontal tuning view.
	 */
	@Override
	public void buildTuningView() {
		
		this.buildTuningViewForPhone();
		
	}
	

	private void buildTuningViewForPhone() {
		
		this.buildHorizontalTuningView();
		
	}

	
	/**
	 * Makes the chord diagram strip visible and empties its frame, so the tablet layout reserves
	 * no height for it. It returns 0 on every path.
	 */
	public float updateForDiagramListAtBeginning() {

		if (chordDiagramsLayout == null) {

			return 0;

		}
		
		PlayerActivity activity = PlayerActivity.getInstance();
		
		if (activity == null) {
			
			return 0;
			
		}
		
		float headerHeight = 0;
		
		chordDiagramsLayout.setVisibility(View.VISIBLE);
		
		chordDiagramsLayout.isOneChordAtLeast();

		chordDiagramsLayout.getFrame().setEmpty();
		
		return headerHeight;

	}


	/**
	 * Turns off diagrams in the score and sets each upper band's own bar on it again, declaring
	 * each one, between UpperBand.prepare and UpperBand.finish. The orientation is not read.
	 */
	public void updateForDiagramInScoreWithOrientation(int orientation) {
	
		if (PlayerActivity.getInstance() == null) {
			
			return;
			
		}
		
		this.diagramsInScore = false;
		this.drawDiagramsInScore = false;

		UpperBand.prepare();

		for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS; layerIndex++) {

			BarRendererList rendererList = graphicLayer[layerIndex];

			for (BarRenderer barRenderer : rendererList) {

				if (barRenderer instanceof UpperBand) {

					UpperBand upperBand = (UpperBand)barRenderer;

					UpperBand.declareHandledUpperBand(upperBand);

					upperBand.setBar(upperBand.getBar());
				}
			}
		}

		UpperBand.finish();
	}
	

	/**
	 * Scrolls the proxy so that the beat sits 20 pixels from the left edge when it lies left of
	 * that margin or within 100 pixels of the right edge. With scrollX 0 and width 800, a beat at
	 * 750 passes 700 and scrolls to 730. A null beat uses the left edge of the bar on the main
	 * layer.
	 */
	public void ensureBeatIsVisible(Beat beat, int barIndex) {
		
		float beatPosition;
		int beatPositionInt;
		
		if (beat == null) {
			
			if (this.mainLayerIndex >= 0) {

				beatPosition = graphicLayer[mainLayerIndex].get(barIndex).getFrame().left;
				
			} else {
				
				beatPosition = 0;
				
			}
			
			beatPositionInt = (int) beatPosition;
			
		} else {
			
			beatPosition = this.computeAbsoluteBeatX(beat);
			
			beatPositionInt = (int) beatPosition;
			
		}
		
		int scrollViewX = proxy.getScrollX();
		int scrollViewWidth = proxy.getWidth();
		
		if ((beatPositionInt < (scrollViewX + (int)20))
				|| (beatPositionInt >= (scrollViewX + scrollViewWidth - (int)100))) {

			beatPositionInt -= (int)20;

			proxy.scrollTo(beatPositionInt, 0);

		}

	}
	
	
	/**
	 * Beat x within its bar's main-layer renderer plus that renderer's left edge; returns 0 for a
	 * null beat or an unset main layer.
	 */
	public float computeAbsoluteBeatX(Beat beat) {
		
		if (beat == null || mainLayerIndex == -1) return 0;
		
		int barIndex = beat.getParentVoice().getParentBar().getIndex();
		
		BarRenderer currentBarRenderer = graphicLayer[mainLayerIndex].get(barIndex);
		
		float x = currentBarRenderer.computeXCoordinateOfBeat(beat);
		
		x += currentBarRenderer.getFrame().left;
		
		return x;
		
	}
	
	
	/**
	 * Takes the conductor's bar and tick (delayed or current), clamps the tick to the bar's first
	 * tick, and converts it to an x position. It returns that x minus mCursorOffset plus the fake
	 * offset: position 1000 with offsets 100 and -5 gives 895, which the cursor probe maps back to
	 * 895 + 100 + 5 = 1000.
	 */
	public int computeScrollXAccordingToPlayPosition(boolean delayed) {
	
		if (conductor == null || mainLayerIndex == -1) return 0;
		
		int barIndex;
		int soundingTick;
	
		if (delayed) {

			barIndex = conductor.getDelayedBarIndex();
			soundingTick = conductor.getDelayedInBarPositionSoundingTick();

		} else {

			barIndex = conductor.getCurrentBarIndex();
			soundingTick = conductor.getCurrentInBarPositionSoundingTick();

		}
		
		BarRenderer mainBarRenderer = graphicLayer[mainLayerIndex].get(barIndex);

		Bar bar = mainBarRenderer.getBar();

		int minTick = 0;
		
		int barFirstTick = getFirstTickOfBar(bar);
		
		minTick = Math.max(barFirstTick, soundingTick);
		
		int drawingTick = bar.soundingTickToDrawingTick(minTick);
		
		float absolutePosition = absolutePositionOfBar(barIndex, drawingTick, delayed);
		
		return (int)(absolutePosition - mCursorOffset + mCursorFakeOffset);
		
	}
	
	
	/**
	 * Minimum of 0 and the first sounding time of every non-empty voice; the result is 0 unless
	 * one of those first beats has a negative sounding time.
	 */
	private int getFirstTickOfBar(Bar bar) {
		
		int minTick = 0;
		
		Beat beat;
		
		for (int voiceIndex=0; voiceIndex<4; voiceIndex++) {

			if (bar.isVoiceEmpty(voiceIndex)) continue;

			Voice voice = bar.getVoiceAtIndex(voiceIndex);
			
			if (voice == null) continue;

			beat = voice.getBeats().get(0);

			minTick = Math.min(minTick, beat.getSoundingTime());
			
		}
		
		return minTick;
		
	}

	
	/**
	 * The bar's left edge cancels out, so the cursor's x is the tick's absolute position minus
	 * half the cursor width. The cursor keeps its size and moves to the top of the bar on layer 0.
	 */
	public void updateCursorPostionOnTablet(Bar bar, int soundingTick) {
		
		if (!isTablet) return;
		
		CursorView cursor = this.cursor;
		
		RectF cursorRect;
		
		if (cursor == null) return;
		
		cursorRect = cursor.getFrame();
		
		int drawingTick = bar.soundingTickToDrawingTick(soundingTick);
		
		BarRenderer barRenderer1 = graphicLayer[0].get(bar.getIndex());
		
		RectF barRect = barRenderer1.getFrame();

		float absolutePosition = absolutePositionOfBar(bar.getIndex(), drawingTick, false);
		
		float x = barRect.left - mCursorWidth / 2 + absolutePosition - barRenderer1.getFrame().left;

		cursorRect = new RectF(x, barRect.top, x + cursorRect.width(), barRect.top + cursorRect.height());
		
		cursor.setFrame(cursorRect);
		
		cursor.requestLayout();

	}
	
	
	/**
	 * Skipped in preview, before a score or conductor exists, and during the count-down unless a
	 * loop forced it; the force flag is used once. The fretboard is refreshed with the clamped
	 * tick once loaded, which needs the activity. Only phones scroll, smoothly when animated is
	 * set.
	 */
	public void refreshCursorAnimated(boolean animated, boolean delayed) {
		
		if (isForPreview || score == null) return;
		
		if (conductor == null || this.mainLayerIndex == -1)
			
			return;
		
		if (!this.forceCursorRefresh && conductor.isCountingDown()) {
			
			return;
			
		}
		
		// Cleared before the checks below, so one forced refresh covers only this call.
		forceCursorRefresh = false;
		
		if (this.mainLayerIndex < 0 || this.mainLayerIndex >= graphicLayer.length) {
			
			return;
			
		}
		
		int newX;
		
		if (this.isTablet) {
			
			newX = 0;
			
		} else
		
			newX = computeScrollXAccordingToPlayPosition(delayed);
			
		int oldX = proxy.getScrollX();
		
		int barIndex;
		int tick;
		
		if (delayed) {

			barIndex = conductor.getDelayedBarIndex();
			tick = conductor.getDelayedInBarPositionSoundingTick();

		} else {

			barIndex = conductor.getCurrentBarIndex();
			tick = conductor.getCurrentInBarPositionSoundingTick();

		}

		Bar bar = graphicLayer[this.mainLayerIndex].get(barIndex).getBar();

		tick = Math.max(this.getFirstTickOfBar(bar), tick);
		
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		
		if (loaded)
			
			playerActivity.refreshFretBoardWithBeatInBarIndexAndTick(barIndex, tick);

		
		if (!isTablet && oldX != newX) {
			
			playerActivity.getPhoneProxy().setSmoothScrollingEnabled(animated);

			if (animated) {

				playerActivity.getPhoneProxy().smoothScrollTo(newX, 0);

			} else {

				proxy.scrollTo(newX, 0);

			}
			
		}

	}
	
	
	/**
	 * Phones take the cursor from the activity layout, while tablets create it and add it to the
	 * score view. A new cursor starts hidden. On tablets the frame is centred on the cursor offset
	 * and as tall as one system's stacked layers: width 30 and offset 33 give x = 18.
	 */
	protected void buildCursorView() {
		
		if (PlayerActivity.getInstance() == null) return;

		if (this.scoreView == null || this.isForPreview) return;
		
		float height = 0;

		// Build cursor view
		if (cursor == null) {
			
			if (!isTablet){
				
				cursor = (CursorView)PlayerActivity.getInstance().findViewById(R.id.cursorView);
				
				if (cursor == null) return;

				cursor.setShowCursorAnchor(true);
				
			} else {
				
				cursor = new CursorView(PlayerActivity.getInstance().getApplicationContext());
				
				cursor.setShowCursorAnchor(true);
				
				scoreView.addView(cursor);
				
			}
			
			this.hideCursor();
			
		}
		
		float width = mCursorWidth;
		
		int x = (int)(mCursorOffset - width / 2);
		
		if (isTablet) {
		
			for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS; layerIndex++) {

				BarRendererList list = graphicLayer[layerIndex];

				if (list == null || list.size() == 0) continue;

				BarRenderer barRenderer = list.get(0);

				height += barRenderer.getIdealHeight();

			}

			RectF rect = new RectF(x, 0, x + width, height);
			
			cursor.setFrame(rect);

		}

	}

	
	// Show cursor view
	public void showCursor() {
		
		// Safe to call before the cursor exists; it does nothing then.
		if (cursor != null) {
			
			cursor.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	
	// Hide cursor view
	public void hideCursor() {
		
		if (cursor != null) {
			
			cursor.setVisibility(View.INVISIBLE);
			
		}
		
	}
	
	
	/**
	 * Returns the latest beat whose sounding time is at or before the tick, across every staff and
	 * all four voices, or null. The inner break relies on beats in a voice being ordered by
	 * sounding time; among equal times the first one found is kept.
	 */
	public Beat getNearestBeat(int barIndex, int soundingTick) {
		
		int staffIndex, voiceIndex;
		
		Bar bar;
		
		Beat nearestBeat = null;
		
		Track track = score.getTrackByIndex(this.getTrackIndex());
		
		for (staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
		
			bar = track.getBarAtIndexAndStaffIndex(barIndex, staffIndex);
			
			if (bar == null) continue;
			
			for (voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
			 
				Voice voice = bar.getVoiceAtIndex(voiceIndex);
				
				if (voice == null) continue;
				
				for (Beat beat : voice.getBeats()) {
					
					int beatTime = beat.getSoundingTime();
					
					if (beatTime > soundingTick) break;
					
					if (nearestBeat == null) {
						
						nearestBeat = beat;
						
					} else if (beatTime > nearestBeat.getSoundingTime()) {
						
						nearestBeat = beat;
						
					}
				}
				
			}
			
		}
		
		return nearestBeat;
		
	}
	
	
	/**
	 * Runs only when loaded and not in preview. It reports the drag start once, finds the bar and
	 * tick under the cursor, and highlights the nearest beat while playing (none while a selection
	 * is shown). The listener must be a PlayerActivity because it is cast to one.
	 */
	public void onScrollChanged() {

		if (!this.loaded || this.isForPreview) return;

		int barIndex;
		int soundingTick;

		Beat nearestBeat = null;
		
		if (isFirstMovedEvent) {
			
			this.scrollViewDidBeginDragging();
			
			isFirstMovedEvent = false;
			
		}

		barIndex = barIndexOfCursorPosition();

		// An empty area under the cursor is treated as bar 0.
		if (barIndex < 0)
			barIndex = 0;

		soundingTick = nearestSoundingTickOfCursorInBar(barIndex);
		
		if (!((PlayerActivity)this.scoreViewTapListener).isSelectionDisplayed()) {
			
			nearestBeat = this.getNearestBeat(barIndex, soundingTick);
		
		}
		
		if (((PlayerActivity)this.scoreViewTapListener).isPlaying())
			BarRenderer.setHighlightedBeat(nearestBeat, barIndex);
		
		this.scoreViewTapListener.onScrollHasChanged(barIndex, soundingTick);
		
	}
	
	
	/**
	 * Debounces the end of a drag: each call cancels the pending report and posts it again, so it
	 * fires 200 milliseconds after the last call.
	 */
	public void restartScrollHandler() {

		this.stopScrollHandler();

		scrollHandler.postDelayed(scrollRunnable, ENDSCROLL_DELAY);

	}
	
	
	public void stopScrollHandler() {
		
		if (scrollHandler != null)
			
			scrollHandler.removeCallbacks(scrollRunnable); 
		
	}
	

	public void scrollViewDidBeginDragging() {
		
		this.scoreViewTapListener.onScrollViewDidBeginDragging();

	}
	
	
	public void scrollViewDidEndDragging() {

		if (this.scoreViewTapListener != null)
			
			this.scoreViewTapListener.onScrollViewDidEndDragging();
		
	}
	

	public void scoreNavigationBarDidEndDragging() {
		
		if (this.scoreViewTapListener != null)
			
			this.scoreViewTapListener.onScoreNavigationBarDidEndDragging();
		
	}


	public void refresh() {
		
		this.refreshCursorAnimated(true, false);
		
	}


	/**
	 * Forces the next refresh through even during a count-down, so the cursor jumps back with the
	 * loop.
	 */
	public void loopOccuredConductor(Conductor conductor) {
		
		this.forceCursorRefresh = true;
		
		this.refreshCursorAnimated(true, false);
		
	}
	
	
	/**
	 * A negative x uses the bar under the cursor; otherwise the bar under that x. backup steps one
	 * bar back, then bars not in the playlist are skipped leftward (bar 5 out of the playlist and
	 * bar 4 in gives bar 4). tapedNearBounds is set even when no bar is found.
	 */
	private void seekToBeginOfBarOrToPreviousFromPoint(PointF point, boolean backup) {
		
		int barIndex;
		
		if (point.x < 0)
			
			barIndex = barIndexOfCursorPosition();
		
		else
		
			barIndex = barIndexAtXCoordinate(point.x);
		
		if (backup) barIndex--;
	
		while (barIndex >= 0 && !conductor.barIsInPlaylist(barIndex))
			
				barIndex--;
			
		if (barIndex >= 0) {
			
			conductor.seekToBar(barIndex);
			
			this.refreshCursorAnimated(false, false);
			
		}
		
		tapedNearBounds = true;
		
	}
	
	
	/**
	 * Walks right from the bar after the cursor to the first bar in the playlist, then seeks
	 * there; past the last bar nothing is sought.
	 */
	private void seekToNextBar() {
		
		int barIndex;
	
		barIndex = barIndexOfCursorPosition() + 1;
		
		while (barIndex < score.barCount() && !conductor.barIsInPlaylist(barIndex))
			
			barIndex++;
		
		if (barIndex < score.barCount()) {
			
			conductor.seekToBar(barIndex);
			
			this.refreshCursorAnimated(false, false);
			
		}
		
		tapedNearBounds = true;
		
	}
	
	
	/*
	 * Handles a tap at a point of the score.
	 * - phone: seeks to previous/next bar near the bounds, otherwise toggles the controls
	 * - tablet: seeks to the tapped bar and tick, kept inside the selection
	 */
	protected void handleTapAtPoint(PointF point) {

		// Tablets seek to the tapped bar and tick. Phones seek only from the edge strips and
		// otherwise toggle the controls.
		boolean startAgain = false;
		PlayerSelectionManagement playerSelection;
		
		// Reset on every tap so that only a tap on an edge strip suppresses the control toggle and
		// the long and double tap handlers.
		tapedNearBounds = false;
		
		PlayerActivity playerActivity = PlayerActivity.getInstance();

		if (playerActivity == null) return;

		if (conductor == null) return;
		
		if (this.isTablet) {
			
			int barIndex;
			int soundingTick;
			
			barIndex = barIndexOfPoint(point);
			
			if (barIndex < 0) return;

			soundingTick = nearestSoundingTickOfPointInBar(point, barIndex);

			if (playerActivity.isSelectionDisplayed()) {

				// You should start playing first
				
				if (!conductor.isPlaying()) return;
				
				// With a selection shown, a tap outside the selected bars seeks to the selection
				// start. A tap inside has its tick clamped to the start beat in the first bar and
				// to the end beat in the last bar.
				playerSelection = playerActivity.getSelector();

				Beat startSelectionMainVoiceBeat = playerSelection.loopBeatBeginOnMainVoice();
				Beat endSelectionMainVoiceBeat = playerSelection.loopBeatEndOnMainVoice();
				
				int soundingTick1, soundingTick2;
				
				if (startSelectionMainVoiceBeat != null && endSelectionMainVoiceBeat != null) {
				
					soundingTick1 = startSelectionMainVoiceBeat.getSoundingTime();

					if (barIndex < playerSelection.getBarIndexAtBegin() || barIndex > playerSelection.getBarIndexAtEnding()) {
						
						barIndex = playerSelection.getBarIndexAtBegin();
						soundingTick = soundingTick1;
						
					} else {
						
						soundingTick2 = endSelectionMainVoiceBeat.getSoundingTime();
						
						// Keep the sounding tick inside the selection bounds
						
						if (barIndex == playerSelection.getBarIndexAtBegin()
								&& soundingTick1 > soundingTick)
							
							soundingTick = soundingTick1;
						
						// For example, with a selection ending at tick 960 in its last bar, a tap
						// nearest tick 1440 in that bar is moved back to 960.
						if (barIndex == playerSelection.getBarIndexAtEnding()
								&& soundingTick2 < soundingTick)
							
							soundingTick = soundingTick2;
						
					}
					
				}
				
			}
			
			conductor.seekToBarTick(barIndex, soundingTick);
			this.refreshCursorAnimated(true, false);
			
		} else {

			if (!playerActivity.isPlaying() && !playerActivity.isSelectionDisplayed()) {
				
				// Edge strips apply only when neither playing nor showing a selection. With a
				// 60-pixel strip, a tap at screen x 40 seeks back; in an 800-pixel view, a tap at
				// 750 seeks forward.
				if (point.x - proxy.getScrollX() < ScoreRenderer.NAVIGATION_TAP_WIDTH) {
					
					this.seekToBeginOfBarOrToPreviousFromPoint(point, false);
					
					startAgain = true;
					
				} 

				if (!startAgain) {
					
					float scoreViewDisplayWidth = proxy.getWidth();
					
					if (point.x - proxy.getScrollX() 
							>= (scoreViewDisplayWidth - ScoreRenderer.NAVIGATION_TAP_WIDTH)) {

						this.seekToNextBar();
						
					}
					
				}
				
			}
			
			if (!tapedNearBounds)
			
				playerActivity.toggleControls();
			
		}
		
	}
	
	
	/**
	 * Long-press coordinates are relative to the view, so the scroll offsets are added before
	 * hit-testing; barIndex may be -1.
	 */
	protected void handleLongTapAtPoint(PointF point) {

		if (tapedNearBounds) return;
		
		int barIndex;
		
		PointF scrolledPoint = new PointF(point.x + proxy.getScrollX(), point.y + proxy.getScrollY());
		
		barIndex = barIndexOfPoint(scrolledPoint);
		
		scoreViewTapListener.onHandleLongTapTouchAtPoint(scrolledPoint, barIndex);
			
	}
	
	
	/**
	 * The listener must be set, because it is called without a null check. The tap point is
	 * converted to content coordinates with the proxy scroll offsets.
	 */
	protected void handleTapTouch(MotionEvent event) {

		this.scoreViewTapListener.onHandleTapTouchAtPoint();

		this.handleTapAtPoint(new PointF(proxy.getScrollX() + event.getX(), proxy.getScrollY() + event.getY()));

	}
	
	
	private void handleLongTapTouch(MotionEvent event) {
		
		this.handleLongTapAtPoint(new PointF(event.getX(), event.getY()));
		
	}


	/**
	 * Requests a redraw of every renderer; every slot must be non-null.
	 */
	public void invalidateBarRenderers() {
		
		for (int layerIndex=0; layerIndex<ScoreRenderer.MAX_LAYERS; layerIndex++) {
			
			for (BarRenderer barRenderer : graphicLayer[layerIndex]) {
				
				barRenderer.invalidate();
				
			}
			
		}
		
	}


	public boolean isLoaded() {
		
		return loaded;
		
	}


	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}


	public boolean isLoading() {
		return loading;
	}


	public void setLoading(boolean loading) {
		this.loading = loading;
	}


	public Score getScore() {
		
		return score;
		
	}


	/**
	 * Claiming the down event lets the detector follow the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}


	/**
	 * Scroll distances are not consumed here.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) { }


	/**
	 * Only flags the double tap; the handling waits for its ACTION_UP in onDoubleTapEvent.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		doubleTapOccured = true;
		return false;
	}


	/**
	 * On the finger-up of the second tap, the listener gets the scrolled point and bar index,
	 * unless the first tap seeked from an edge strip.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {

			if (tapedNearBounds) return true;
			
			PointF point;
			int barIndex;
			
			point = new PointF(event.getX() + proxy.getScrollX(), event.getY() + proxy.getScrollY());
			
			barIndex = barIndexOfPoint(point);
			
			scoreViewTapListener.onHandleDoubleTapTouchAtPoint(point, barIndex);
			
			doubleTapOccured = false;

		}

		return true;

	}


	/**
	 * Passes raw view coordinates, unlike the other tap paths, which add the scroll offsets.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {

		if (scoreViewTapListener != null)

			scoreViewTapListener.onHandleSingleTapTouchConfirmed(new PointF(event.getX(), event.getY()));

		return true;
	}
	

}
