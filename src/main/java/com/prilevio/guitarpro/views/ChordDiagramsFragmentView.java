/*
 * Shows the chords of a track that have diagrams as a horizontal strip of small diagrams, with one
 * large diagram and a degrees view of the selected chord above it, and plays the selected chord as
 * a short strum. setTrack must run first: it stores the track, records whether any chord has a
 * diagram and builds a one-beat score for playback. onMeasure sizes the upper area and the
 * separator. onLayout then rebuilds the strip, selects the chord nearest the playback cursor and
 * places every view. A tap goes through chordDiagramViewOnClick and updateDiagramViewDisplayed,
 * which share diagramViewSelected, and then through initAndPlayChord, which fills the shared
 * beatPlayed and restarts the conductor.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilio.playguitarhits.MainActivity;
import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.exporters.GPXExporter;
import com.prilevio.guitarpro.player.ScoreRenderer;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Chord;
import com.prilevio.guitarpro.scorestructure.MasterBar;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Score;
import com.prilevio.guitarpro.scorestructure.Track;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class ChordDiagramsFragmentView extends RelativeLayout implements ChordDiagramView.OnChordDiagramViewOnClickListener {

	/**
	 * These margins start in dp and are static, so every instance shares them. initMetricVars
	 * overwrites them with pixel values whenever a view is built while a PlayerActivity instance
	 * exists.
	 */
	static int margin_y=6;
	static int margin_x= PlayerActivity.deviceIsInPhoneMode() ? 12 : 36;
	static int chord_name_height=42;

	private Context context=null;
	private PlayerActivity player;
	private ChordDegreesView degreesView;
	private ChordDiagramsScrollView scrollView;
	private ChordDiagramView diagramViewDisplayed;
	private IOSLinearLayout contentView,contentScrollView;
	private IOSLinearLayout separatorView;
	private ChordDiagramView diagramViewSelected;
	private TextView infoView;
	private Track track;
	private float interspace=12f;
	private boolean oneChordAtLeast=false;
	private int stringCount=6;
	private boolean touchEnabled=true;


	private Score score ;
	private Beat beatPlayed ;
	private Conductor conductor ;

	/**
	 * Posted with a delay from onLayout, so the scroll runs after the strip's children have been
	 * given their new positions.
	 */
	private Runnable runnable=new Runnable() {
		@Override
		public void run() {
			scrollToSelectedDiagram();
		}
	};

	private Timer infoTimer;
	private final Handler handler = new Handler();


	public ChordDiagramsFragmentView(Context context) {
		super(context);
		this.context = context;
		this.player = PlayerActivity.getInstance();

		initMetricVars();
	}

	public ChordDiagramsFragmentView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		this.player = PlayerActivity.getInstance();

		initMetricVars();
	}

	/**
	 * Converts the dp margins to pixels for the current display. For example, at density 2 on a
	 * phone margin_x becomes 24, margin_y 12 and chord_name_height 84. With no player the static
	 * values stay as they were.
	 */
	private void initMetricVars() {
		if (player==null) return; 

		DisplayMetrics metrics = new DisplayMetrics();        
		player.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		margin_x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PlayerActivity.deviceIsInPhoneMode() ? 12 : 36, metrics);
		margin_y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		chord_name_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, metrics);        
	}        

	/**
	 * Negative values are stored as positive, so a spacing of -12 becomes 12.
	 */
	public void setInterspace(float interspace) {
		this.interspace = Math.abs(interspace);	
	}
	public boolean isOneChordAtLeast() {
		return oneChordAtLeast;
	}
	public void setStringCount(int stringCount) {
		this.stringCount = stringCount;
	}
	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	/**
	 * The two child views created here exist only after inflation; later methods check them for
	 * null or depend on this having run. The large diagram has sound enabled, so tapping it
	 * replays its chord.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		contentView=(IOSLinearLayout) findViewById(R.id.chord_diagram_content);
		scrollView=(ChordDiagramsScrollView) findViewById(R.id.chord_diagram_scroll);
		scrollView.setSmoothScrollingEnabled(true);
		contentScrollView=(IOSLinearLayout) findViewById(R.id.chord_diagram_scrollContent);
		contentScrollView.setEnabled(false);
		separatorView=(IOSLinearLayout) findViewById(R.id.chord_diagram_separator);

		degreesView=new ChordDegreesView(context);
		contentView.addView(degreesView);

		diagramViewDisplayed=new ChordDiagramView(context);
		diagramViewDisplayed.setConsiderMargin(false);
		diagramViewDisplayed.setDrawNote(true);
		diagramViewDisplayed.setAnimationEnabled(true);
		diagramViewDisplayed.setSoundEnabled(true);
		diagramViewDisplayed.setDelayEnabled(false);
		diagramViewDisplayed.setListener(this);
		contentView.addView(diagramViewDisplayed);
	}

	/**
	 * Returns true as soon as one chord in the track's collection uses a diagram. It returns false
	 * for a null track or an empty collection.
	 */
	private boolean oneChordAtLeast() {
		if (track==null)
			return false;
		boolean oneDiagram=false;
		for (Chord chord : track.getChordCollection()) {
			if (chord.isUseDragram()) {
				oneDiagram=true;
				break;
			}
		}
		return oneDiagram;
	}

	/**
	 * Scrolls by the smallest amount that makes the selected diagram fully visible, padded by
	 * margin_x on each side. For example, with scrollX 0, width 300, frame 280–380 and margin 24,
	 * the padded range 256–404 overflows on the right, so the view scrolls to 404−300=104.
	 */
	private void scrollToSelectedDiagram() {
		if (scrollView==null || diagramViewSelected==null)
			return;

		RectF visibleRect=new RectF(scrollView.getScrollX(),0,scrollView.getScrollX()+scrollView.getWidth(),scrollView.getHeight());
		RectF diagramRect= new RectF(diagramViewSelected.frame);
		diagramRect.left-=margin_x;
		diagramRect.right+=margin_x;
		if (!visibleRect.contains(diagramRect)) {
			if (visibleRect.left>diagramRect.left) {
				scrollView.smoothScrollTo((int)diagramRect.left, 0);
			} else {
				scrollView.smoothScrollTo((int)diagramRect.right-scrollView.getWidth(), 0);
			}
		}
	}

	/**
	 * Does nothing unless the bounds changed and the track has at least one diagram chord. The
	 * strip must be rebuilt before the nearest chord is selected, because the selection searches
	 * the strip's children. Placement reads the contentView frame that onMeasure set.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!changed || !oneChordAtLeast)
			return;

		buildChordsList(l+r);
		selectedNearestChordOnPlayback();
		placeChordDiagramView();
		placeChordDegreesView();	

		RectF r1=contentView.frame;
		RectF r2=contentScrollView.frame;		
		RectF r3=separatorView.frame;
		contentView.layout((int)r1.left, (int)r1.top, (int)r1.right, (int)r1.bottom);
		// The scroll view fills the space from the bottom of the upper area down to the bottom
		// edge of this layout.
		scrollView.layout((int)r1.left, (int)r1.height(), (int)r1.right, b);
		contentScrollView.layout((int)r2.left, (int)r2.top, (int)r2.right, (int)r2.bottom);
		separatorView.layout((int)r3.left, (int)r3.top, (int)r3.right, (int)r3.bottom);
		r1=degreesView.frame;
		r2=diagramViewDisplayed.frame;
		degreesView.layout((int)r1.left, (int)r1.top, (int)r1.right, (int)r1.bottom);
		diagramViewDisplayed.layout((int)r2.left, (int)r2.top, (int)r2.right, (int)r2.bottom);

		int k=contentScrollView.getChildCount();
		for (int i=0; i<k; i++){
			ChordDiagramView view=(ChordDiagramView) contentScrollView.getChildAt(i);
			RectF rf=view.getFrame();
			view.layout((int)rf.left, (int)rf.top, (int)rf.right, (int)rf.bottom);
		}

		// Scrolls to the selection only after 100 ms, once the layout just done has taken effect.
		handler.postDelayed(runnable, 100);		
	}

	/**
	 * On a large tablet the view is forced square, using the smaller side. The strip keeps the
	 * height of one small diagram plus two vertical margins, and the upper area gets the rest. For
	 * example, height 600, diagram height 200 and margin_y 12 give an upper area of 376 and a
	 * 2-pixel separator from 376 to 378.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width=MeasureSpec.getSize(widthMeasureSpec);		
		int height=MeasureSpec.getSize(heightMeasureSpec);	
		if (PlayerActivity.deviceIsInTabletMode() && MainActivity.isALargeScreen()) {
			width=Math.min(width, height);
			height=width;
		}

		PointF size=ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(interspace,interspace,stringCount,false,true);
		float dy=height-(size.y+margin_y*2);

		RectF r1=contentView.getFrame();
		r1.set(0,0,width,dy);
		contentView.setFrame(r1);

		RectF r3=separatorView.getFrame();
		r3.set(0,dy,width,2+dy);
		separatorView.setFrame(r3);

		int k=contentScrollView.getChildCount();
		for (int i=0; i<k; i++){
			ChordDiagramView view=(ChordDiagramView) contentScrollView.getChildAt(i);
			int measuredWidth = MeasureSpec.makeMeasureSpec((int)size.x, MeasureSpec.EXACTLY);
			int measuredHeight = MeasureSpec.makeMeasureSpec((int)size.y, MeasureSpec.EXACTLY);
			measureChild(view, measuredWidth, measuredHeight);
		}

		setMeasuredDimension(width,height);	
	}

	/**
	 * Replaces any earlier info label and cancels its timer before adding a new gray "Tap to play"
	 * label to the upper area.
	 */
	public void buildInfoView() {
		if (contentView==null)
			return;

		if (infoView!=null) {
			contentView.removeView(infoView);
			infoView=null;			
		}
		if (infoTimer!=null) {
			infoTimer.cancel();
			infoTimer=null;
		}

		//initialise infoView
		infoView=new TextView(context);
		infoView.setTextSize(15);
		infoView.setBackgroundColor(Color.GRAY);
		infoView.setText("Tap to play");
		contentView.addView(infoView);		
	}

	/**
	 * Rebuilds the strip from scratch and returns how many chords use a diagram, or 0 when the
	 * track or the strip container is missing. The diagrams touch each other, with half a margin
	 * at each end.
	 */
	public int buildChordsList(int scrollViewContentMaxWidth) {
		if (track==null || contentScrollView==null) 
			return 0;

		//remove all sub view
		contentScrollView.removeAllViews();

		//add a diagram for each chord
		List<Chord> chords=track.getChordCollection();
		int		k = 0;	
		for (Chord chord: chords) {
			if (chord.isUseDragram()) k++;
		}

		//create diagrams	
		PointF size=ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(interspace,interspace,stringCount,false,true);	

		int i=0;
		int k_view=chords.size();
		int contentWidth=0;
		int x=margin_x/2;	

		for (i=0; i<k_view;i++) {
			Chord chord=chords.get(i);
			if (chord.isUseDragram()) {		
				ChordDiagramView view=new ChordDiagramView(context);
				view.setListener(this);
				view.setInterspace(interspace);
				view.setChord(chord);
				view.setConsiderMargin(false);
				view.setConsiderPadding(true);
				RectF f=new RectF(x,margin_y,x+size.x,size.y+margin_y);
				view.setFrame(f);
				view.setEnabled(touchEnabled);
				contentScrollView.addView(view);
				x+=size.x;
			}
		}	

		contentWidth=x+margin_x/2;

		int scrollX=0;
		x=0;
		// When everything fits, the diagrams are centred as a group and scrollX holds their
		// combined width. For example, with margin 24 and three diagrams 100 wide, contentWidth is
		// 324. With a maximum of 1000 they are placed at 350, 450 and 550.
		if (contentWidth<=scrollViewContentMaxWidth) {
			// center the diagrams when they all fit
			scrollX=contentWidth-margin_x;
			contentWidth=scrollViewContentMaxWidth;
			int childCount=contentScrollView.getChildCount();
			for (i=0; i<childCount;i++) {
				ChordDiagramView view=(ChordDiagramView) contentScrollView.getChildAt(i);
				int ox=scrollViewContentMaxWidth/2-scrollX/2+x;
				RectF f=view.getFrame();
				f.left=ox;
				f.right=ox+size.x;
				view.setFrame(f);
				x+=size.x;
			}	
		}

		// The content spans at least the full available width, so the scroll view has nothing to
		// scroll when all diagrams fit.
		RectF f=new RectF(0,0,contentWidth,size.y+2*margin_y);		
		contentScrollView.setFrame(f);

		return k;
	}

	/**
	 * Sizes the large diagram from the upper area. Tablets use 75% of the width and the full name
	 * height. Phones in portrait use 75% of the width, and phones in landscape use the full area
	 * with half the name height. The spacing is fitted to the narrower side of that box, then the
	 * real diagram size is recomputed and centred horizontally and within the available height.
	 */
	private void placeChordDiagramView() {
		if (track==null || diagramViewDisplayed==null)
			return;			

		int stringCount=track.stringCount();
		boolean isTablet=MainActivity.isALargeScreen();
		int orientation = ChordDiagramsFragmentView.this.getResources().getConfiguration().orientation;
		boolean portrait=orientation==Configuration.ORIENTATION_PORTRAIT;
		float nameHeight,dx,interspace;
		PointF size;

		if (isTablet) {
			nameHeight=chord_name_height;
			dx=contentView.frame.width()*0.75f;
			size=new PointF(dx,contentView.frame.height()-margin_y*2);
		} else {
			size=new PointF(contentView.frame.width(),contentView.frame.height());
			if (portrait) {
				nameHeight=chord_name_height;
				size.x*=0.75f;
			} else {
				nameHeight=chord_name_height/2;	
			}
		}
		if (size.x<size.y) {
			interspace=ChordDiagramView.interSpaceWithDiagramWidthAndStringCount(size.x,stringCount,nameHeight,false);	
		} else {
			interspace=ChordDiagramView.interSpaceWithDiagramHeightAndStringCount(size.y,stringCount,nameHeight,false,false);	
		}
		float availableHeight=size.y;
		size=ChordDiagramView.diagramSizeWithInterspaceNameHeightAndStringCount(interspace,nameHeight,stringCount,false,false);

		dx=size.x;			
		float dy=size.y;		
		float ox=contentView.frame.width()/2f-dx/2f;
		float oy=availableHeight/2f-dy/2f;

		RectF f=new RectF(ox,oy,ox+dx,oy+dy);
		diagramViewDisplayed.setFrame(f);
		diagramViewDisplayed.setInterspace(interspace);
		diagramViewDisplayed.setNameHeight(nameHeight);
		diagramViewDisplayed.requestLayout();
	}

	/**
	 * Tablets always use the vertical arrangement. Vertically, the degrees view's bottom lines up
	 * with the large diagram's bottom. Horizontally, it is centred in the upper area with a
	 * doubled left margin. Its current width and height are kept.
	 */
	private void placeChordDegreesView() {
		if (degreesView==null || diagramViewDisplayed==null )
			return;	

		boolean isTablet=MainActivity.isALargeScreen();
		int orientation = ChordDiagramsFragmentView.this.getResources().getConfiguration().orientation;
		boolean vertical=orientation==Configuration.ORIENTATION_PORTRAIT;
		if (isTablet) vertical=true;
		degreesView.setOnVertical(vertical);			
		RectF frame=degreesView.frame;
		float dy=frame.height();
		float dx=frame.width();


		float oy=0;
		if (vertical) {
			frame.left=ChordDegreesView.DEGREEVIEW_X_MARGIN;
			oy=diagramViewDisplayed.frame.bottom-dy;
		} else {
			frame.left=ChordDegreesView.DEGREEVIEW_X_MARGIN*2;
			oy=this.contentView.frame.height()/2f-dy/2f;
		}
		frame.top=oy;
		frame.right=frame.left+dx;
		frame.bottom=frame.top+dy;
		degreesView.frame=frame;		
	}

	/**
	 * Finds the diagram chord closest in time to the playback cursor, falling back to the last bar
	 * when the cursor has no bar index. For every staff and voices 0 to 3, it takes the beat whose
	 * sounding time equals the cursor tick, if there is one. It then walks backwards and forwards,
	 * adding beat durations, until a beat carries a diagram chord.
	 */
	private void selectedNearestChordOnPlayback() {
		if (player==null)
			return;
		ScoreRenderer scoreRenderer=player.getScoreRenderer();
		if (scoreRenderer==null)
			return;
		int barIndex=scoreRenderer.barIndexOfCursorPosition();
		if (barIndex<0) barIndex=(player.getScore().barCount()-1);
		int nearestTick=scoreRenderer.nearestSoundingTickOfCursorInBar(barIndex);

		Beat currentBeat=null,previousBeat=null,nextBeat=null;
		Chord chord=null;

		// The starting bound is 1048575 ticks, so a chord at or beyond that distance is never
		// chosen.
		int minDistance=(1<<20)-1;
		for (int i=0; i<track.getStaffCount(); i++) {
			Bar bar=track.getBarAtIndexAndStaffIndex(barIndex,i);
			for (int j=0; j<4; j++) {
				Voice voice=bar.getVoiceAtIndex(j);
				if (voice==null)
					continue;
				currentBeat=null;
				for (Beat beat : voice.getBeats()) {
					int t=beat.getSoundingTime();
					if (t>=nearestTick) {
						if (t==nearestTick) currentBeat=beat;
						break;
					}
				}

				previousBeat=currentBeat;
				int previousDistance=0;
				while (previousBeat!=null) {
					// The current beat's own duration counts in both directions. For example,
					// 480-tick beats with chords on the neighbours on both sides give 960 each
					// way, and the tie goes to the previous chord.
					previousDistance+=previousBeat.getSoundingDuration();
					if (previousBeat.getChordId()!=null && previousBeat.chord().isUseDragram()) break;
					previousBeat=previousBeat.previousBeat();
				}

				nextBeat=currentBeat;
				int nextDistance=0;
				while (nextBeat!=null) {
					nextDistance+=nextBeat.getSoundingDuration();
					if (nextBeat.getChordId()!=null && nextBeat.chord().isUseDragram()) break;
					nextBeat=nextBeat.nextBeat();
				}

				if (previousBeat!=null && nextBeat!=null) {
					if (minDistance>Math.min(nextDistance,previousDistance)) {
						minDistance=Math.min(nextDistance,previousDistance);
						if (nextDistance<previousDistance) {
							chord=nextBeat.chord();
						} else {
							chord=previousBeat.chord();
						}
					}
				} else if (previousBeat!=null) {
					if (minDistance>previousDistance) {
						minDistance=previousDistance;
						chord=previousBeat.chord();
					}
				} else if (nextBeat!=null) {
					if (minDistance>nextDistance) {
						minDistance=nextDistance;
						chord=nextBeat.chord();
					}
				}

			}
		}

		// Matches the chosen chord against the strip's chords with compare. With no chord found it
		// takes the first diagram, and updateDiagramViewDisplayed ignores a null view, which
		// happens when the strip is empty.
		ChordDiagramView view=null;
		if (chord!=null) {
			int k=contentScrollView.getChildCount();
			for (int i=0; i<k; i++) {
				ChordDiagramView current=(ChordDiagramView)contentScrollView.getChildAt(i);
				if (chord.compare(current.getChord())) {
					view=current;
					break;
				}
			}
		} else {
			view=(ChordDiagramView) contentScrollView.getChildAt(0);
		}

		updateDiagramViewDisplayed(view);
		placeChordDiagramView();
		placeChordDegreesView();
	}

	/**
	 * Builds a one-track, one-bar, one-beat score at tempo 96, using the track's soundbank and a
	 * tuning looked up from the instrument type. It returns early when no tuning entry exists,
	 * leaving beatPlayed as it was. Each token of the tuning string must parse as an integer, or
	 * Integer.valueOf throws.
	 */
	public void initScoreAndAudio() {
		if (track == null) return;

		String tuningString;
		String instrument = track.getInstrType();
		if (instrument.contains("gtr") || instrument.contains("bass"))
			instrument = instrument.substring(2, instrument.length());
		if (instrument.equals("vla") || instrument.equals("ctbass") || instrument.equals("vln") || instrument.equals("cello"))
			instrument = instrument.concat("4");
		else if (instrument.equals("mndln8"))
			instrument = "mndln4";

		List<Hashtable<String, String>> tuningTable = (List<Hashtable<String, String>>) GPXExporter.getTuningFromString().get(instrument);
		if (tuningTable == null || tuningTable.size()==0) 
			return;

		Hashtable<String, String> t = tuningTable.get(0);
		tuningString = t.get("tuning");

		Score score=new Score();   	
		Track newTrack1=new Track();
		Bar bar=new Bar();
		MasterBar masterBar=new MasterBar();
		Voice voice=new Voice();	
		Beat beat=new Beat();

		score.addTrack(newTrack1);
		score.setTempo(96);
		newTrack1.setStaffCount(1);
		newTrack1.setStringed(true);
		newTrack1.setSoundbank(track.getSoundbank());
		String [] tunings1 = tuningString.split(" ");
		List<String> tunings1List = Arrays.asList(tunings1);

		List<Integer> tuningsList = new ArrayList<Integer>();

		for (String str: tunings1List) {
			tuningsList.add(Integer.valueOf(str));
		}
		newTrack1.setTuning(tuningsList);


		score.addMasterBar(masterBar);
		newTrack1.addBarAtStaffIndex(bar,0);
		bar.setVoiceAtIndex(voice,0);

		voice.addBeat(beat);
		beatPlayed=voice.getBeatAtIndex(0);

		// The beat is strummed downwards, and the strum length scales with the string count
		// against six strings. For example, four strings with a theoretical duration of 960 ticks
		// give (960/2)×(4/6)=320 ticks.
		beatPlayed.setBrush(true);
		beatPlayed.setBrushIsUp(false);
		float ratio = tunings1.length / 6f;
		float brushTick =(beatPlayed.theoricTickDuration()/2)*ratio;
		beatPlayed.setBrushDurationInTicks((int)brushTick);

		this.score=score;
		score.computeBeatsTime();
	}

	/**
	 * Does nothing until initScoreAndAudio has produced a beat. The conductor is created on the
	 * first call and kept for later ones. Each fret entry is a map whose "fret" and "string"
	 * values are parsed as integers.
	 */
	public void initAndPlayChord(Chord chord) {    	
		if (beatPlayed==null || chord==null)
			return;

		if (conductor==null) {
			conductor=new Conductor(0);
			conductor.setScore(this.score);
			conductor.setPlayWhileEditing(true);			
		}

		// The single reusable beat is emptied first, so it holds only this chord's notes.
		synchronized (beatPlayed) {
			beatPlayed.removeAllNote();
			int cnt = chord.getFrets().size();
			for (int i=0; i<cnt; i++) {
				int fret = Integer.parseInt((String) ((Map) chord.getFrets().get(i)).get("fret"));
				int string = Integer.parseInt((String) ((Map) chord.getFrets().get(i)).get("string"));
				if (string >= 0) { // negative strings are not played
					Note note = new Note();
					note.setFret(fret);
					note.setString(string);
					beatPlayed.addNote(note);
				}
			}

			// Pausing, then seeking to bar 0 before playing, restarts the strum from its start on
			// every tap, even one made during playback.
			if (conductor.isPlaying()) {
				conductor.pause();
			}
			conductor.seekToBar(0);
			conductor.play();    
		}
	}

	/**
	 * Setting the track rebuilds the playback score as well, and the large diagram receives the
	 * track only if inflation has already created it.
	 */
	public void setTrack(Track track) {
		this.track = track;
		oneChordAtLeast=oneChordAtLeast();
		initScoreAndAudio();
		if (diagramViewDisplayed!=null) {
			diagramViewDisplayed.setTrack(this.track);    		
		}
	}

	/**
	 * Dropping the reference means the next chord played creates a new conductor.
	 */
	public void releaseConductor() {
		if (conductor==null) return;
		this.conductor.pause();
		this.conductor=null;		
	}

	/**
	 * Tapping a strip diagram that is not already selected removes the old highlight and shows the
	 * tapped chord in the large view. Tapping the large diagram leaves the selection unchanged. If
	 * the tapped view has sound enabled, the main player's audio is paused before the chord plays.
	 */
	@Override
	public void chordDiagramViewOnClick(ChordDiagramView chordDiagramView) {
		if (chordDiagramView==null)
			return;
		if (diagramViewSelected!=chordDiagramView && chordDiagramView!=diagramViewDisplayed) {
			if (diagramViewSelected!=null) {
				diagramViewSelected.setColorEnabled(false);
				diagramViewSelected.invalidate();
			}
			updateDiagramViewDisplayed(chordDiagramView);
		}

		if (chordDiagramView.isSoundEnabled()) {
			if (player!=null && player.isPlaying()) {
				player.pauseAudio();
			}    		
			this.initAndPlayChord(chordDiagramView.getChord());
		}
	}

	/**
	 * Small diagrams ignore touches while the strip is scrolling, so a drag is not taken as a tap.
	 * The large diagram always accepts touches.
	 */
	@Override
	public boolean chordDiagramTouchIsEnabled(ChordDiagramView view) {
		if (view==diagramViewDisplayed) return true;
		if (scrollView==null) return true;
		return !scrollView.isScrolling();
	}

	/**
	 * Returning true delays the children's pressed state, as Android recommends for containers
	 * that can scroll.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return true;
	}

	/**
	 * The large diagram is placed again only when the chord switches between having degrees and
	 * having none. For example, 3 to 0 or 0 to 2 triggers it, but 3 to 4 does not. The starting
	 * value of -1 means the first chord never triggers it.
	 */
	private void updateDiagramViewDisplayed(ChordDiagramView chordDiagramView) {
		if (chordDiagramView==null)
			return;
		diagramViewSelected=chordDiagramView;
		diagramViewSelected.setColorEnabled(true);
		diagramViewSelected.invalidate();
		scrollToSelectedDiagram();

		diagramViewDisplayed.setChord(diagramViewSelected.getChord());
		diagramViewDisplayed.invalidate();

		int currentDegreeCount=-1;
		if (degreesView.getChord()!=null) {
			currentDegreeCount=degreesView.getChord().degreeCount();
		}
		Chord chord=diagramViewDisplayed.getChord();
		degreesView.setChord(chord);
		if ((currentDegreeCount>0 && chord.degreeCount()==0) || (currentDegreeCount==0 && chord.degreeCount()>0)) {
			placeChordDiagramView();
		}
		degreesView.invalidate();
	}

}
