package com.prilevio.guitarpro.scorestructure;

import android.content.Context;
import android.util.Log;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.Preferences;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

/**
 * The Score class is the entry point of the score object model.
 * It contains selected informations from a GP or GPX file like
 * the file name, title, subtitle, artist, album, etc.. It is also
 * a container for most of the score object model:
 * a MasterBar array, where shared informations among tracks in a
 * specific bar is stored, and an array of Track objects, where each
 * track corresponds to an instrument. The score also possesses an array
 * of sections, where each section bears an indexed name, and the bar
 * numbers of the repeat signs (coda, segno, fine, ...).
 * The Score extends Observable so that observers can follow its changes.
 *
 */
public class Score extends Observable implements  Externalizable {

	private static final long serialVersionUID = 4177888939967517266L;

    private boolean fromMSB;
    private boolean printingAllowed;
	private String filename			= null;
    private String title			= null;
    private String subTitle			= null;
    private String artist			= null;
    private String album			= null;
    private String words			= null;
    private String music			= null;
    private String copyright		= null;
    private String tab				= null;
    private String lockPassword		= null;
    private String tempoLabel		= null;
    private String comments			= null;
    private int codaBarNumber		= -1;
    private int doubleCodaBarNumber = -1;
    private int segnoBarNumber		= -1;
    private int segnoSegnoBarNumber = -1;
    private int fineBarNumber		= -1;
    private int daCapoBarNumber		= -1;
    private int daCapoAlCodaBarNumber		= -1;
    private int daCapoAlDoubleCodaBarNumber = -1;
    private int daCapoAlFineBarNumber		= -1;
    private int daSegnoBarNumber			= -1;
    private int daSegnoAlCodaBarNumber		= -1;
    private int daSegnoAlDoubleCodaBarNumber = -1;
    private int daSegnoAlFineBarNumber		= -1;
    private int daSegnoSegnoBarNumber		= -1;
    private int daSegnoSegnoAlCodaBarNumber = -1;
    private int daSegnoSegnoAlDoubleCodaBarNumber = -1;
    private int daSegnoSegnoAlFineBarNumber = -1;
    private int daCodaBarNumber				= -1;
    private int daDoubleCodaBarNumber = -1;

    private int detune = 0;

    public enum TrackRepresentation {
		NOTHING,
		SLASH,
		TABLATURE,
		TABLATURE_AND_SLASH,
		STANDARD,
		TABLATURE_AND_STANDARD
	};

    private TrackRepresentation globalRepresentation = TrackRepresentation.TABLATURE_AND_STANDARD;
    
    private List<Track>      tracks = new ArrayList<Track>();
    
    private List<MasterBar> masterBars = new ArrayList<MasterBar>();

    private List<Section>   sections = new ArrayList<Section>();
     
    private List<Automation>	tempoAutomations = new ArrayList<Automation>();
    
    private List<Automation>	masterVolumeAutomations = new ArrayList<Automation>();

    private boolean anacrusis		= false;
    private boolean editableMode		= false;
    
    /**
     * Externalizable needs a public no-arg constructor, so this also runs on every unarchive. The
     * global representation therefore always comes from the preferences of the running activity,
     * never from the file.
     */
    public Score() {
    	globalRepresentation = Preferences.trackRepresentation(PlayerActivity.getInstance());
    }
    
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public String getMusic() {
		return music;
	}

	public void setMusic(String music) {
		this.music = music;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public void setLockPassword(String lockPassword) {
		this.lockPassword = lockPassword;
	}

	public String getLockPassword() {
		return lockPassword;
	}

	public String getTempoLabel() {
		return tempoLabel;
	}

	public void setTempo(int tempo) {
		// Sets the tempo at bar 0, position 0, with reference 2 (multiplier 1.0). Any automation
		// already at that position is replaced.
		addTempoAutomationOnBarPositionWithValueAndReferenceLinear(0, 0, tempo, 2, true);
	}

	public void setTempoLabel(String tempoLabel) {
		this.tempoLabel = tempoLabel;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getCodaBarNumber() {
		return codaBarNumber;
	}

	public void setCodaBarNumber(int codaBarNumber) {
		this.codaBarNumber = codaBarNumber;
	}

	public int getDoubleCodaBarNumber() {
		return doubleCodaBarNumber;
	}

	public void setDoubleCodaBarNumber(int doubleCodaBarNumber) {
		this.doubleCodaBarNumber = doubleCodaBarNumber;
	}

	public int getSegnoBarNumber() {
		return segnoBarNumber;
	}

	public void setSegnoBarNumber(int segnoBarNumber) {
		this.segnoBarNumber = segnoBarNumber;
	}

	public int getSegnoSegnoBarNumber() {
		return segnoSegnoBarNumber;
	}

	public void setSegnoSegnoBarNumber(int segnoSegnoBarNumber) {
		this.segnoSegnoBarNumber = segnoSegnoBarNumber;
	}

	public int getFineBarNumber() {
		return fineBarNumber;
	}

	public void setFineBarNumber(int fineBarNumber) {
		this.fineBarNumber = fineBarNumber;
	}

	public int getDaCapoBarNumber() {
		return daCapoBarNumber;
	}

	public void setDaCapoBarNumber(int daCapoBarNumber) {
		this.daCapoBarNumber = daCapoBarNumber;
	}

	public int getDaCapoAlCodaBarNumber() {
		return daCapoAlCodaBarNumber;
	}

	public void setDaCapoAlCodaBarNumber(int daCapoAlCodaBarNumber) {
		this.daCapoAlCodaBarNumber = daCapoAlCodaBarNumber;
	}

	public int getDaCapoAlDoubleCodaBarNumber() {
		return daCapoAlDoubleCodaBarNumber;
	}

	public void setDaCapoAlDoubleCodaBarNumber(int daCapoAlDoubleCodaBarNumber) {
		this.daCapoAlDoubleCodaBarNumber = daCapoAlDoubleCodaBarNumber;
	}

	public int getDaCapoAlFineBarNumber() {
		return daCapoAlFineBarNumber;
	}

	public void setDaCapoAlFineBarNumber(int daCapoAlFineBarNumber) {
		this.daCapoAlFineBarNumber = daCapoAlFineBarNumber;
	}

	public int getDaSegnoBarNumber() {
		return daSegnoBarNumber;
	}

	public void setDaSegnoBarNumber(int daSegnoBarNumber) {
		this.daSegnoBarNumber = daSegnoBarNumber;
	}

	public int getDaSegnoAlCodaBarNumber() {
		return daSegnoAlCodaBarNumber;
	}

	public void setDaSegnoAlCodaBarNumber(int daSegnoAlCodaBarNumber) {
		this.daSegnoAlCodaBarNumber = daSegnoAlCodaBarNumber;
	}

	public int getDaSegnoAlDoubleCodaBarNumber() {
		return daSegnoAlDoubleCodaBarNumber;
	}

	public void setDaSegnoAlDoubleCodaBarNumber(int daSegnoAlDoubleCodaBarNumber) {
		this.daSegnoAlDoubleCodaBarNumber = daSegnoAlDoubleCodaBarNumber;
	}

	public int getDaSegnoAlFineBarNumber() {
		return daSegnoAlFineBarNumber;
	}

	public void setDaSegnoAlFineBarNumber(int daSegnoAlFineBarNumber) {
		this.daSegnoAlFineBarNumber = daSegnoAlFineBarNumber;
	}

	public int getDaSegnoSegnoBarNumber() {
		return daSegnoSegnoBarNumber;
	}

	public void setDaSegnoSegnoBarNumber(int daSegnoSegnoBarNumber) {
		this.daSegnoSegnoBarNumber = daSegnoSegnoBarNumber;
	}

	public int getDaSegnoSegnoAlCodaBarNumber() {
		return daSegnoSegnoAlCodaBarNumber;
	}

	public void setDaSegnoSegnoAlCodaBarNumber(int daSegnoSegnoAlCodaBarNumber) {
		this.daSegnoSegnoAlCodaBarNumber = daSegnoSegnoAlCodaBarNumber;
	}

	public int getDaSegnoSegnoAlDoubleCodaBarNumber() {
		return daSegnoSegnoAlDoubleCodaBarNumber;
	}

	public void setDaSegnoSegnoAlDoubleCodaBarNumber(
			int daSegnoSegnoAlDoubleCodaBarNumber) {
		this.daSegnoSegnoAlDoubleCodaBarNumber = daSegnoSegnoAlDoubleCodaBarNumber;
	}

	public int getDaSegnoSegnoAlFineBarNumber() {
		return daSegnoSegnoAlFineBarNumber;
	}

	public void setDaSegnoSegnoAlFineBarNumber(int daSegnoSegnoAlFineBarNumber) {
		this.daSegnoSegnoAlFineBarNumber = daSegnoSegnoAlFineBarNumber;
	}

	public int getDaCodaBarNumber() {
		return daCodaBarNumber;
	}

	public void setDaCodaBarNumber(int daCodaBarNumber) {
		this.daCodaBarNumber = daCodaBarNumber;
	}

	public int getDaDoubleCodaBarNumber() {
		return daDoubleCodaBarNumber;
	}

	public void setDaDoubleCodaBarNumber(int daDoubleCodaBarNumber) {
		this.daDoubleCodaBarNumber = daDoubleCodaBarNumber;
	}

	public int getDetune() {
		return detune;
	}

	public void setDetune(int detune) {
		this.detune = detune;
	}

	public TrackRepresentation getGlobalRepresentation() {
		return globalRepresentation;
	}

	public void setGlobalRepresentation(TrackRepresentation globalRepresentation) {
		this.globalRepresentation = globalRepresentation;
	}

	public void detuneChanged(int detunedTo) {
		detune = detunedTo;
	}

	public List<Automation> getMasterVolumeAutomations() {
		return masterVolumeAutomations;
	}

	public void setMasterVolumeAutomations(List<Automation> masterVolumeAutomations) {
		this.masterVolumeAutomations = masterVolumeAutomations;
	}

	public boolean isAnacrusis() {
		return anacrusis;
	}

	public void setAnacrusis(boolean anacrusis) {
		this.anacrusis = anacrusis;
	}

	public boolean isEditableMode() {
		return editableMode;
	}

	public void setEditableMode(boolean editableMode) {
		this.editableMode = editableMode;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	public List<MasterBar> getMasterBars() {
		return masterBars;
	}

	public List<Section> getSections() {
		return sections;
	}

	public List<Automation> getTempoAutomations() {
		return tempoAutomations;
	}

	public boolean isFromMSB() {
		return fromMSB;
	}

	public boolean isPrintingAllowed() {
		return printingAllowed;
	}

	public void setFromMSB(boolean fromMSB) {
		this.fromMSB = fromMSB;
	}

	public void setPrintingAllowed(boolean printingAllowed) {
		this.printingAllowed = printingAllowed;
	}

	/**
	 * firstTickOffsetOfScore returns the lowest tickOffset of the score
	 * it will be a negative or zero value
	 *
	 * @return the lowest tickOffset found withing the score
	 *
	 */
	public int firstTickOffsetOfScore() {
		// The offset starts at 0, so the result is never positive. Only the first beat of each
		// voice in bar 0 is examined, over four voices per staff.
		if (this.tracks.size() == 0)
			return 0;
		int barCount = this.barCount();
		if (barCount == 0)
			return 0;
		int firstTickOffset = 0;
		for (Track track : tracks) {
			for (int staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
				Bar bar = track.getBarAtIndexAndStaffIndex(0, staffIndex);
				for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
					Voice voice = bar.getVoiceAtIndex(voiceIndex);
					if (voice != null) {
						if (voice.beatCount() != 0) {
							Beat beat = voice.getBeatAtIndex(0);
							if (beat.getSoundingTime() < firstTickOffset)
								firstTickOffset = beat.getSoundingTime();
						}
					}
				}
			}
		}
		return firstTickOffset;
	}

	/**
	 * STANDARD and TABLATURE_AND_STANDARD both include standard notation.
	 */
	public boolean representationContainsStandard() {
		return (this.globalRepresentation == TrackRepresentation.STANDARD || this.globalRepresentation == TrackRepresentation.TABLATURE_AND_STANDARD);
	}


	public boolean representationContainsTablature() {
		// Any representation naming tablature counts, including the combined ones.
		return (this.globalRepresentation == TrackRepresentation.TABLATURE || this.globalRepresentation == TrackRepresentation.TABLATURE_AND_SLASH 
				|| this.globalRepresentation == TrackRepresentation.TABLATURE_AND_STANDARD);
	}


	public boolean representationContainsSlash() {
		return (this.globalRepresentation == TrackRepresentation.SLASH || this.globalRepresentation == TrackRepresentation.TABLATURE_AND_SLASH);
	}

	public int tempo() {
		if (this.tempoAutomations.size() == 0)
			return 120;
		// Returns the first automation in list order, which is the earliest in position. It
		// defaults to 120 when there is none.
		return (int) this.tempoAutomations.get(0).getValue();
	}
	
	/**
	 * This is the convenient method for adding a track to the score.
	 * It sets the parentScore property of the track to self, and the index
	 * to the last position of the actual tracks array.
	 *
	 * @param aTrack the Track object to be added to the score
	 *
	 */
	public void addTrack(Track aTrack) {
		this.tracks.add(aTrack);
		aTrack.setParentScore(this);
		aTrack.setIndex(this.tracks.size()-1);
	}
	
	/* This helper method simply returns a track with a specific index if 
	 * within the valid range. It checks that the requested track is not out of
	 * range, then it fetches the track and returns it, or returns null if the
	 * index is invalid.
	 *
	 * @param index the requested track index.
	 */
	public Track getTrackByIndex(int index) {
		// Out-of-range indexes give null instead of throwing.
		if (index < 0 || index >= this.tracks.size()) 
			return null;
		return this.tracks.get(index);
	}
	
	/**
	 * This is the convenient method for adding a master bar to the score.
	 * It sets the parentScore property to self, get the current count of
	 * the master bars array, which is then fixed as the new index of the master
	 * bar, and links it with the previous master bar.
	 *
	 * @param aMasterBar the MasterBar object to add to the score
	 *
	 */
	public void addMasterBar(MasterBar aMasterBar) {
		// The index is set before the bar is added, so it equals the old size. Bar 0 gets no
		// previous sibling, and each later bar is linked both ways with the current last bar.
		aMasterBar.setParentScore(this);
		aMasterBar.setIndex(this.masterBars.size());
		if (aMasterBar.getIndex() != 0) {
			aMasterBar.setPrevSibiling(this.masterBars.get(this.masterBars.size()-1));
			aMasterBar.getPrevSibiling().setNextSibiling(aMasterBar);
		}
		this.masterBars.add(aMasterBar);
	}

	/**
	 * Fetches an MasterBar object with a given index from the score.
	 * It checks that index is not beyond the end of the master bars array.
	 *
	 * @param index the index queried for the desired master bar
	 *
	 * @return the requested MasterBar object or null if the index is beyond the end
	 *
	 */
	public MasterBar getMasterBarByIndex(int index) {
		// Indexes at or past the end give null.
		if (index >= this.masterBars.size())
			return null;
		return this.masterBars.get(index);
	}

	/**
	 * This convenient method adds an automation to an array of automations keeping
	 * the order of the global position of the automations. An automation found at the
	 * same position is replaced by the given one.
	 *
	 * @param automation the automation to be added into the array
	 * @param automations the array of automations where the given automation is to be added
	 *
	 */
	public static void addAutomationInArray(Automation automation, List<Automation> automations) {
		// The list is kept in position order. The new automation goes before the first existing
		// one whose comparison returns -1, replaces one at the same position, and is otherwise
		// appended.
		int index = 0;
		for (Automation auto : automations) {
			int comparison = auto.comparePositionWith(automation);
			if (comparison == -1) {
				// The method returns right after modifying the list, so the for-each iterator is
				// never advanced over a changed list.
				automations.add(index, automation);
				return;
			}
			if (comparison == 0) {
				automations.set(index, automation);
				return;
			}
			index++;
		}
		// insert a new one
		automations.add(automation);
		return;
	}

	/**
	 * Computes the value of a list of automations for a specific bar and tick position,
	 * interpolating between the surrounding automations when they are linear.
	 *
	 * @param bar the concerned Bar
	 * @param position the tick position within the given bar
	 * @param automations the automations to evaluate
	 *
	 */
	public static float evaluateAutomationValueInBarTickPositionForAutomation(Bar bar, int position, List<Automation> automations) {

		int     barIndex = bar.getIndex();
		// The tick position becomes a fraction of the bar length. For example, tick 480 in a
		// 1920-tick bar gives 0.25.
		float ratioPosition = (float)position / (float) bar.masterBar().lengthInTicks();
		// Limit the ratio in the 0 to 1 range
		if (ratioPosition < 0)   ratioPosition = 0;
		if (ratioPosition > 1)   ratioPosition = 1;

		// we will find the bounds of our interest around the given position
		// so that we can interpolate as needed
		Automation anchorAutoBefore = null;
		Automation anchorAutoAfter = null;

		for (Automation auto : automations) {
			// This relies on the list being sorted by position. anchorAutoBefore keeps updating up
			// to the last automation at or before the target, and the loop stops at the first one
			// after it.
			if ((auto.getBarIndex() < barIndex) || (auto.getBarIndex() == barIndex && auto.getRatioPosition() <= ratioPosition))
				anchorAutoBefore = auto;
			if ((auto.getBarIndex() > barIndex) || (auto.getBarIndex() == barIndex && auto.getRatioPosition() > ratioPosition)) {
				anchorAutoAfter = auto;
				break;
			}
		}

		// With no automation at or before the position, the default of 120 is returned, even when
		// a later automation exists.
		if (anchorAutoBefore == null && anchorAutoAfter == null) // if nothing found
			return 120;
		if (anchorAutoBefore == null && anchorAutoAfter != null) // if at the begining
			return 120;
		if (anchorAutoBefore != null && anchorAutoAfter == null) // if at the end
			return anchorAutoBefore.getValue();

		// we start interpolating the value of our position:
		float globalDistanceStart  = (float)anchorAutoBefore.getBarIndex() + ((float)anchorAutoBefore.getRatioPosition());
		float globalDistanceEnd    = (float)anchorAutoAfter.getBarIndex() + ((float)anchorAutoAfter.getRatioPosition());
		float globalTargetDistance = (float)barIndex + ratioPosition;
		float tempoStart = anchorAutoBefore.getValue();
		float tempoEnd   = anchorAutoAfter.getValue();

		// Equal positions would divide by zero, so the start value is used.
		if (globalDistanceEnd == globalDistanceStart)
			return tempoStart;
		else {
			// Only the linear flag of the earlier anchor decides between interpolating and holding
			// the value as a step.
			if (anchorAutoBefore.isLinear() == false)
				return tempoStart;
			else
				return tempoStart+(tempoEnd-tempoStart)*((float)(globalTargetDistance-globalDistanceStart)/(float)(globalDistanceEnd-globalDistanceStart));
		}
	}

	/**
	 * Same evaluation as evaluateAutomationValueInBarTickPositionForAutomation,
	 * used internally for the tempo and master volume automations.
	 *
	 */
	private static float evaluateAutomationValueInBarTickPositionForAutomations(Bar bar, int position, List<Automation> automations) {

		int     barIndex = bar.getIndex();
		// Same clamping and interpolation as the public evaluator. With no automation before the
		// position, 120 is returned; the master volume caller handles that case itself.
		float ratioPosition = (float)position / (float) bar.masterBar().lengthInTicks();
		// Limit the ratio in the 0 to 1 range
		if (ratioPosition < 0)   ratioPosition = 0;
		if (ratioPosition > 1)   ratioPosition = 1;

		Automation anchorAutoBefore = null;
		Automation anchorAutoAfter = null;

		for (Automation auto : automations) {
			if ((auto.getBarIndex() < barIndex) || (auto.getBarIndex() == barIndex && auto.getRatioPosition() <= ratioPosition))
				anchorAutoBefore = auto;
			if ((auto.getBarIndex() > barIndex) || (auto.getBarIndex() == barIndex && auto.getRatioPosition() > ratioPosition)) {
				anchorAutoAfter = auto;
				break;
			}
		}

		if (anchorAutoBefore == null && anchorAutoAfter == null) // if nothing found
			return 120;
		if (anchorAutoBefore == null && anchorAutoAfter != null) // if at the begining
			return 120;
		if (anchorAutoBefore != null && anchorAutoAfter == null) // if at the end
			return anchorAutoBefore.getValue();

		float globalDistanceStart  = (float)anchorAutoBefore.getBarIndex() + ((float)anchorAutoBefore.getRatioPosition());
		float globalDistanceEnd    = (float)anchorAutoAfter.getBarIndex() + ((float)anchorAutoAfter.getRatioPosition());
		float globalTargetDistance = (float)barIndex + ratioPosition;
		float valueStart = anchorAutoBefore.getValue();
		float valueEnd   = anchorAutoAfter.getValue();

		if (globalDistanceEnd == globalDistanceStart)
			return valueStart;
		else {
			if (anchorAutoBefore.isLinear() == false)
				return valueStart;
			else
				return valueStart+(valueEnd-valueStart)*((float)(globalTargetDistance-globalDistanceStart)/(float)(globalDistanceEnd-globalDistanceStart));
		}
	}

	/**
	 * This method adds a tempo automation in the tempoAutomations array, keeping the order and
	 * avoiding duplicates. An automation bears a bar index, a position within the bar,
	 * a tempo value, a reference that may apply to this tempo (1:4, 1:4D, 3:8, 3:8D, 1:2, 3:2).
	 *
	 */
	public void addTempoAutomationOnBarPositionWithValueAndReferenceLinear(int barIndex, float position, float tempoValue, int reference, boolean linear) {

		// Multipliers are indexed by reference, so slot 0 is never used. A reference outside 1..5
		// falls back to 2, whose multiplier is 1.0. For example, 60 with reference 4 is stored as
		// 120, and 120 with reference 1 is stored as 60.
		float[]  references = {1.0f, 0.5f, 1.0f, 1.5f, 2.0f, 3.0f};
		if (reference < 1 || reference > 5)
			reference = 2;

		// The stored value is the scaled tempo, so tempo() and the evaluators return the scaled
		// number, not the value passed in.
		tempoValue *= references[reference];
		Automation autoToAdd = new Automation();
		autoToAdd.setType(Automation.Type.Tempo);
		autoToAdd.setBarIndex(barIndex);
		autoToAdd.setRatioPosition(position);
		autoToAdd.setValue(tempoValue);
		autoToAdd.setReference(reference);
		autoToAdd.setLinear(linear);
		addAutomationInArray(autoToAdd, tempoAutomations);
	}


	/**
	 * This method adds a master volume automation in the masterVolumeAutomations array, keeping the order and
	 * avoiding duplicates. An automation bears a bar index, a position within the bar,
	 * a volume value and a linear flag
	 *
	 */
	public void addMasterVolumeAutomationOnBarPositionWithValueLinear(int barIndex, float position, float volumeValue, boolean linear) {

		Automation autoToAdd = new Automation();
		autoToAdd.setType(Automation.Type.Volume);
		autoToAdd.setBarIndex(barIndex);
		autoToAdd.setRatioPosition(position);
		autoToAdd.setValue(volumeValue);
		autoToAdd.setLinear(linear);
		addAutomationInArray(autoToAdd, masterVolumeAutomations);
	}

	/**
	 * Evaluates the tempo at a tick position of a bar, using the bar of the
	 * first track. Returns 120 if the score has no track.
	 *
	 * @param barIndex the index of the bar
	 * @param tickPosition the tick position within the bar
	 *
	 */
	public float evaluateTempoInBarTickPosition(int barIndex, int tickPosition) {
		if (this.tracks.size() == 0)
			return 120;
		// The bar of the first track, staff 0, supplies the bar index and the tick length used to
		// turn the tick position into a ratio.
		return evaluateAutomationValueInBarTickPositionForAutomations(tracks.get(0).getBarAtIndexAndStaffIndex(barIndex, 0), tickPosition,  tempoAutomations);
	}

	/**
	 * Evaluates the master volume at a tick position of a bar, using the bar of the
	 * first track. Returns 0.76 if the score has no track.
	 *
	 * @param barIndex the index of the bar
	 * @param tickPosition the tick position within the bar
	 *
	 */
	public float evaluateMasterVolumeInBarTickPosition(int barIndex, int tickPosition) {
		if (this.tracks.size() == 0 || this.masterVolumeAutomations.size() == 0)
			return 0.76f;
		// Unlike the tempo, this returns 0.76 when there are no tracks, and also when no
		// volume automation precedes the position.
		Bar bar = tracks.get(0).getBarAtIndexAndStaffIndex(barIndex, 0);
		Automation firstAuto = masterVolumeAutomations.get(0);
		float ratioPosition = Math.max(0, (float)tickPosition / (float) bar.masterBar().lengthInTicks());
		if (firstAuto.getBarIndex() > bar.getIndex() || (firstAuto.getBarIndex() == bar.getIndex() && firstAuto.getRatioPosition() > ratioPosition))
			return 0.76f;
		return evaluateAutomationValueInBarTickPositionForAutomations(bar, tickPosition, masterVolumeAutomations);
	}

	/**
	 * Adds a section to the sections array, keeping it sorted.
	 * A name of the form "alt - name" is split into the section's altName and name.
	 *
	 * @param aSectionName the name of the section
	 * @param aMarker the marker of the section
	 * @param barIndex the index of the bar where the section starts
	 *
	 */
	public void addSectionNamedWithMarkerAtBarIndex(String aSectionName, String aMarker, int barIndex) {
		Section section = new Section();
		section.setName(aSectionName);
		section.setMarker(aMarker);
		section.setBarIndex(barIndex);
		// A name like "Intro - Verse" becomes altName "Intro" and name "Verse". A name with more
		// than one dash is kept whole.
		if (aSectionName != null && aSectionName.contains("-")) {
			String[] components = aSectionName.split("-");
			if (components.length == 2) {
				section.altName = components[0].trim();
				section.setName(components[1].trim());
			}
		}
			
		this.sections.add(section);
		// The list is re-sorted on every add, which sectionCoveringBarIndex relies on.
		Collections.sort(this.sections);
	}

	/**
	 * Returns the Section object if a section starts at the given barIndex
	 * specified as argument, null if no section starts at this barIndex
	 *
	 * @param the barIndex at which we find the section Mark
	 *
	 * @return a Section starting at the given index, or null if no section starts at the given barIndex.
	 *
	 */
	public Section sectionAtBarIndex(int barIndex) {
		// Returns the first section found at that exact bar, if several share it.
		for (Section section : this.sections) {
			if (section.getBarIndex() == barIndex)
				return section;
		}
		return null;
	}

	/**
	 * Returns the Section object covering the given barIndex. If
	 * no Section is explicitly set for this barIndex, the last section
	 * starting before it will be returned.
	 *
	 * @param barIndex the barIndex covered by a section
	 *
	 * @return a Section covering the given barIndex
	 *
	 */
	public Section sectionCoveringBarIndex(int barIndex) {
		// The loop can stop at the first section starting after barIndex only because the list is
		// sorted. It returns null when barIndex comes before every section.
		Section res = null;
		for (Section section : this.sections) {
			if (section.getBarIndex() > barIndex)
				return res;
			else
				res = section;
		}
		return res;
	}

	/** 
	 * Returns the number of tracks in the score
	 *
	 * @return the number of tracks in this score
	 *
	 */
	public int trackCount() {
		return this.tracks.size();
	}
	
	/** 
	 * Returns the number of master bars in the score
	 *
	 * @return the number of master bars in this score
	 *
	 */
	public int barCount() {
		return this.masterBars.size();
	}
	
	
	/** 
	 * Returns the number of sections in the score
	 *
	 * @return the number of sections in this score
	 *
	 */
	public int sectionCount() {
		return this.sections.size();
	}
	
	
	/**
	 * The order matters. HOPO flags are set from legato slides before the links are computed,
	 * because computeHOPOLookUpLinks reads those flags.
	 */
	public void computeLookUpInformations() {
		// compute time on beats
		this.computeBeatsTime();
		// mark legato slides as HOPO origins and destinations
		this.transformLegatoSlidesIntoHOPOAndSlides();
		// and link the HOPO notes to their origin and destination
		this.computeHOPOLookUpLinks();
		// brush durations are only computed in an editable score session
		if (this.editableMode)
			this.computeBrushDurationForBeats();
	}
	
	/**
	 * This method removes the bar at index from the score, and shifts
	 * the bar indexes of the automations, sections and repeat signs.
	 *
	 * @param barIndex the index of the bar to be removed from the score
	 *
	 */
	public void removeBarAtIndex(int barIndex) {
		// remove the master bar 
		this.masterBars.remove(barIndex);
		// fix indexes and keep siblings updated
		this.fixIndexesAndSiblings();
		// remove the corresponding bars of each track
		for (Track track : this.tracks)
			track.removeBarAtIndex(barIndex);

		// Every bar-indexed item at or after the removed bar moves back by one. An item on the
		// removed bar itself moves to the bar before it.
		for (Automation automation : this.tempoAutomations) {
			if (automation.getBarIndex() >= barIndex)
				automation.setBarIndex(automation.getBarIndex()-1);
		}

		for (Automation automation : this.masterVolumeAutomations) {
			if (automation.getBarIndex() >= barIndex)
				automation.setBarIndex(automation.getBarIndex()-1);
		}

		for (Section section : this.sections) {
			if (section.getBarIndex() >= barIndex)
				section.setBarIndex(section.getBarIndex()-1);
		}

		// Unset marks are -1, so they stay unchanged for any non-negative barIndex.
		if (this.codaBarNumber >= barIndex)
			this.codaBarNumber--;
		if (this.doubleCodaBarNumber >= barIndex)
			this.doubleCodaBarNumber--;
		if (this.segnoBarNumber >= barIndex)
			this.segnoBarNumber--;
		if (this.segnoSegnoBarNumber >= barIndex)
			this.segnoSegnoBarNumber--;
		if (this.fineBarNumber >= barIndex)
			this.fineBarNumber--;
		if (this.daCapoBarNumber >= barIndex)
			this.daCapoBarNumber--;
		if (this.daCapoAlCodaBarNumber >= barIndex)
			this.daCapoAlCodaBarNumber--;
		if (this.daCapoAlDoubleCodaBarNumber >= barIndex)
			this.daCapoAlDoubleCodaBarNumber--;
		if (this.daCapoAlFineBarNumber >= barIndex)
			this.daCapoAlFineBarNumber--;
		if (this.daSegnoBarNumber >= barIndex)
			this.daSegnoBarNumber--;
		if (this.daSegnoAlCodaBarNumber >= barIndex)
			this.daSegnoAlCodaBarNumber--;
		if (this.daSegnoAlDoubleCodaBarNumber >= barIndex)
			this.daSegnoAlDoubleCodaBarNumber--;
		if (this.daSegnoAlFineBarNumber >= barIndex)
			this.daSegnoAlFineBarNumber--;
		if (this.daSegnoSegnoBarNumber >= barIndex)
			this.daSegnoSegnoBarNumber--;
		if (this.daSegnoSegnoAlCodaBarNumber >= barIndex)
			this.daSegnoSegnoAlCodaBarNumber--;
		if (this.daSegnoSegnoAlDoubleCodaBarNumber >= barIndex)
			this.daSegnoSegnoAlDoubleCodaBarNumber--;
		if (this.daSegnoSegnoAlFineBarNumber >= barIndex)
			this.daSegnoSegnoAlFineBarNumber--;
		if (this.daCodaBarNumber >= barIndex)
			this.daCodaBarNumber--;
		if (this.daDoubleCodaBarNumber >= barIndex)
			this.daDoubleCodaBarNumber--;
	}

	/**
	 * This method inserts an empty bar at the index specified as argument
	 *
	 * @param barIndex the index before which the bar is to be inserted.
	 *
	 */
	public void insertEmptyBarAtIndex(int barIndex) {
		// create a master bar 
		MasterBar masterBar = new MasterBar();
		masterBar.setParentScore(this);
		// This index is overwritten by fixIndexesAndSiblings.
		masterBar.setIndex(barIndex); // just in case
		this.masterBars.add(barIndex, masterBar);
		// fix indexes and keep siblings updated
		this.fixIndexesAndSiblings();
		// Add the corresponding bar to each track
		for (Track track : this.tracks) {
			track.insertEmptyBarAtIndex(barIndex);
		}
		// and fix everything that may have to in the Score
		for (Automation automation : this.tempoAutomations) {
			// Items at barIndex and later move forward by one, so the new empty bar is inserted
			// before them.
			if (automation.getBarIndex() >= barIndex)
				automation.setBarIndex(automation.getBarIndex()+1);
		}

		for (Automation automation : this.masterVolumeAutomations) {
			if (automation.getBarIndex() >= barIndex)
				automation.setBarIndex(automation.getBarIndex()+1);
		}

		for (Section section : this.sections) {
			if (section.getBarIndex() >= barIndex)
				section.setBarIndex(section.getBarIndex()+1);
		}

		// An unset mark (-1) is never shifted here for a non-negative barIndex.
		if (this.codaBarNumber >= barIndex)
			this.codaBarNumber++;
		if (this.doubleCodaBarNumber >= barIndex)
			this.doubleCodaBarNumber++;
		if (this.segnoBarNumber >= barIndex)
			this.segnoBarNumber++;
		if (this.segnoSegnoBarNumber >= barIndex)
			this.segnoSegnoBarNumber++;
		if (this.fineBarNumber >= barIndex)
			this.fineBarNumber++;
		if (this.daCapoBarNumber >= barIndex)
			this.daCapoBarNumber++;
		if (this.daCapoAlCodaBarNumber >= barIndex)
			this.daCapoAlCodaBarNumber++;
		if (this.daCapoAlDoubleCodaBarNumber >= barIndex)
			this.daCapoAlDoubleCodaBarNumber++;
		if (this.daCapoAlFineBarNumber >= barIndex)
			this.daCapoAlFineBarNumber++;
		if (this.daSegnoBarNumber >= barIndex)
			this.daSegnoBarNumber++;
		if (this.daSegnoAlCodaBarNumber >= barIndex)
			this.daSegnoAlCodaBarNumber++;
		if (this.daSegnoAlDoubleCodaBarNumber >= barIndex)
			this.daSegnoAlDoubleCodaBarNumber++;
		if (this.daSegnoAlFineBarNumber >= barIndex)
			this.daSegnoAlFineBarNumber++;
		if (this.daSegnoSegnoBarNumber >= barIndex)
			this.daSegnoSegnoBarNumber++;
		if (this.daSegnoSegnoAlCodaBarNumber >= barIndex)
			this.daSegnoSegnoAlCodaBarNumber++;
		if (this.daSegnoSegnoAlDoubleCodaBarNumber >= barIndex)
			this.daSegnoSegnoAlDoubleCodaBarNumber++;
		if (this.daSegnoSegnoAlFineBarNumber >= barIndex)
			this.daSegnoSegnoAlFineBarNumber++;
		if (this.daCodaBarNumber >= barIndex)
			this.daCodaBarNumber++;
		if (this.daDoubleCodaBarNumber >= barIndex)
			this.daDoubleCodaBarNumber++;
	}


	public void computeBeatsTime() {
		for (Track track : this.tracks)
			track.computeBeatsTime();
	}

	
	public void computeBrushDurationForBeats() {
		for (Track track : this.tracks)
			track.computeBrushDurationForBeats();
	}
	
  /**
	* This method inserts a new MasterBar at the index specified as argument. The corresponding Bar objects
	* are not inserted into the tracks by this method.
	*
	* @param masterBar the new bar to insert
	* @param index the index before which we want to insert the bar
	*
	*/
	public void insertMasterBarAtIndex(MasterBar masterBar, int index) {
		// set the parent score as self
		masterBar.setParentScore(this);
		// insert the master bar into the array
		this.masterBars.add(index, masterBar);
		// fix indexes and keep siblings updated
		this.fixIndexesAndSiblings();
	}

	/**
	 * This method removes the MasterBar at the specified index.
	 * The corresponding Bar objects are not removed from the tracks by this method.
	 *
	 * @param index the index of the MasterBar to be removed
	 *
	 */
	public void removeMasterBarAtIndex(int index) {
		// remove the bar at position index
		this.masterBars.remove(index);
		// fix indexes and keep siblings updated
		this.fixIndexesAndSiblings();
	}
	
	/**
	 * Sets the score filename and saves the serialized score to that private file.
	 *
	 * @param destinationFileName the name of the file where we want to save the binary representation of
	 *        the score
	 *
	 */
	public boolean archiveScoreWithFilename(Context context, String destinationFileName) {
		setFilename(destinationFileName);
        return archiveScore(context);
	}

	/**
	 * Saves the serialized score to the private file named by the score filename.
	 *
	 * @return true if the score was written
	 *
	 */
	public boolean archiveScore(Context context) {
		if (context == null)
			return false;
		try
		{
			// MODE_PRIVATE replaces any existing file of that name in the app's private storage.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			// Serialization goes through writeExternal, so only the fields it writes reach the
			// file.
			os.writeObject(this);
	        os.close();
	        return true;
		}
		catch(FileNotFoundException e)
		{
			Log.e("DEBUG", "FileNotFoundException "+e.getMessage()); 
		}
		catch(IOException e)
		{
			Log.e("DEBUG", "IOException "+e.getMessage());
		}
		return false;
	}
	
	/**
	 * Reads a score from the private file of the given name.
	 * Returns null if it cannot be read.
	 *
	 */
	public static Score unarchiveScoreWithFilename(Context context, String filename) {
		// Any failure, including a missing file or a stream from an incompatible class, is logged
		// and gives null.
		if (context == null || filename == null)
			return null;
		
		Score myScore = null;
		try
		{
			FileInputStream fis = context.openFileInput(filename);
			ObjectInputStream os = new ObjectInputStream(fis);
			// Reading invokes the no-arg constructor and then readExternal, which also recomputes
			// the look-up information.
			myScore = (Score)os.readObject();
	        os.close();
		}
		catch(FileNotFoundException e)
		{
			Log.e("DEBUG", "FileNotFoundException "+e.getMessage()); 
		}
		catch(StreamCorruptedException e)
		{
			Log.e("DEBUG", "StreamCorruptedException "+e.getMessage());
		}
		catch(IOException e)
		{
			Log.e("DEBUG", "IOException "+e.getMessage());
		}
		catch (ClassNotFoundException e)
		{
			Log.e("DEBUG", "ClassNotFoundException "+e.getMessage());
		}
		
		return myScore;
	}

	/**
	 * Asks each track to adjust the clef of its bars at the given staff index
	 *
	 * @param staffIndex the index of the staff to be updated
	 *
	 */
	public void adjustBarsClefForTrackAtSaffIndex(int staffIndex) {
		// A null track list is tolerated here, unlike in the other loops.
		if (this.tracks == null)
			return;
		for (Track track : this.tracks) {
			track.adjustBarsClefAtStaffIndex(staffIndex);
		}
	}
	
	/**
	 * This auxiliary method is used by the different update methods for fixing the
	 * indexes of master bars array and keep the sibling neighbors updated
	 *
	 */
	public void fixIndexesAndSiblings() {
		// Rebuilds indexes and both sibling links for every master bar from list order. It runs in
		// linear time on each insert or removal.
		int index = 0;
		for (MasterBar masterBar : this.masterBars) {
			MasterBar prev = null;
			MasterBar next = null;
			if (index > 0)
				prev = this.masterBars.get(index-1);
			if (index < this.masterBars.size()-1)
				next = this.masterBars.get(index+1);
			masterBar.setNextSibiling(next);
			masterBar.setPrevSibiling(prev);
			masterBar.setIndex(index);
			index++;
		}
	}
	
	/**
	 * This method computes the hopoLookUp Links for each HOPO notes on the score
	 *
	 */
	public void computeHOPOLookUpLinks() {

		List<Note> hopoOriginLookUpChain = new ArrayList<Note>();

		int barCount = this.barCount();

		for (Track track : tracks) {
			for (int staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
				for (int barIndex = 0; barIndex < barCount; barIndex++) {
					Bar bar = track.getBarAtIndexAndStaffIndex(barIndex, staffIndex);
					if (bar == null)
						continue;
					for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
						Voice voice = bar.getVoiceAtIndex(voiceIndex);
						if (voice == null)
							continue;
						for (Beat beat : voice.getBeats()) {
							for (Note note : beat.getNotes()) {
								// A note that starts a chain is an origin but not a destination.
								// Its chain is followed through nextHOPONote, and the last note
								// reached becomes the destination of every note in it.
								if (note.isHopoOrigin() && !note.isHopoDestination()) {
									note.setHopoNoteOrigin(note);
									// find the destination
									while (note != null) {
										hopoOriginLookUpChain.add(note);
										note = note.nextHOPONote();
									}
									Note destNote = hopoOriginLookUpChain.get(hopoOriginLookUpChain.size()-1);
									for (Note aNote : hopoOriginLookUpChain)
										aNote.setHopoNoteDestination(destNote);
									// The buffer is reused for each chain, so it must be emptied
									// before the next origin is processed.
									hopoOriginLookUpChain.clear();
								} else if (note.isHopoDestination()) {
									Note previousNote = note.previousHOPONote();
									if (previousNote != null)
										note.setHopoNoteOrigin(previousNote.getHopoNoteOrigin());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * In this private method, legato slides followed by a note on the same string
	 * are marked as HOPO origin, and that next note as HOPO destination
	 *
	 */
	private void transformLegatoSlidesIntoHOPOAndSlides() {
		int barCount = this.barCount();
		for (Track track : tracks) {
			for (int staffIndex = 0; staffIndex < track.getStaffCount(); staffIndex++) {
				for (int barIndex = 0; barIndex < barCount; barIndex++) {
					Bar bar = track.getBarAtIndexAndStaffIndex(barIndex, staffIndex);
					if (bar == null)
						continue;
					for (int voiceIndex = 0; voiceIndex < 4; voiceIndex++) {
						Voice voice = bar.getVoiceAtIndex(voiceIndex);
						if (voice == null)
							continue;
						for (Beat beat : voice.getBeats()) {
							for (Note note : beat.getNotes()) {
								// The slide mask is a bit set, so a legato slide is detected even
								// when combined with other slide types. A legato slide with no
								// following note on the same string is left unmarked.
								if ((note.getSlideMask() & Note.SlideType.LEGATO.value()) != 0) {
									Note nextNote = note.nextNoteSameString();
									if (nextNote != null) {
										note.setHopoOrigin(true);
										nextNote.setHopoDestination(true);
									}
								}
							}
						}
					}
				}
			}
		}
	}

// Interface for Externalizable

	public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
		// Reads in the same order writeExternal writes. Changing either side alone shifts every
		// following field and breaks the casts.
		comments = (String) is.readObject();	
		title = (String) is.readObject();
		artist = (String) is.readObject();
		album = (String) is.readObject();
		filename = (String) is.readObject();
		tracks = (List<Track>) is.readObject();
		masterBars = (List<MasterBar>) is.readObject();
		tempoAutomations = (List<Automation>) is.readObject();
		// The deserialized tracks and master bars are reattached to this instance before indexes,
		// siblings and look-up links are rebuilt. The later steps walk the score through these
		// parents.
		for (Track track : tracks)
			track.setParentScore(this);
		for (MasterBar masterBar : masterBars)
			masterBar.setParentScore(this);
		this.fixIndexesAndSiblings();
		// Beat times and HOPO links are recomputed on every load rather than taken from the
		// stream.
		this.computeLookUpInformations();
	}



	/**
	 * The write order must match readExternal exactly. Only these eight fields are written, so
	 * after reading every other field keeps the value set by the field initializers and the
	 * constructor.
	 */
	public void writeExternal(ObjectOutput os) throws IOException {
		os.writeObject(comments);
		os.writeObject(title);
		os.writeObject(artist);
		os.writeObject(album);
		os.writeObject(filename);
		os.writeObject(tracks);
		os.writeObject(masterBars);
		os.writeObject(tempoAutomations);
	}
	
	/**
	* This method returns the voice reached by the track, bar, staff and voice
	* indexes of the given index.
	*
	* @param index a ScoreModelIndex
	*
	* @return the voice object found at the specified index
	*
	*/
	public Voice findVoiceFromScoreModelIndex(ScoreModelIndex index) {
		if (index == null)
			return null;
		// Only null is checked; the track index is used as given.
		Track track = tracks.get(index.getTrackIndex());
		Bar bar = track.getBarAtIndexAndStaffIndex(index.getBarIndex(), index.getStaffIndex());
		if (bar != null)
			return bar.getVoiceAtIndex(index.getVoiceIndex());
		return null;
	}

	/**
	* This method returns the beat found at the given index.
	*
	* @param index a ScoreModelIndex
	*
	* @return the beat object found at the specified index
	*
	*/
	public Beat findBeatFromScoreModelIndex(ScoreModelIndex index) {
		if (index == null)
			return null;
		Voice voice = this.findVoiceFromScoreModelIndex(index);
		if (voice != null)
			return voice.getBeatAtIndex(index.getBeatIndex());
		return null;
	}
	
	/**
	* This method returns a note from the beat found at the given
	* index, for the string index of the given index. If the note is not found
	* then it returns null.
	*
	* @param index a ScoreModelIndex
	*
	* @return the note object found at the specified index
	*
	*/
	public Note findNoteFromScoreModelIndex(ScoreModelIndex index) {
		if (index == null)
			return null;
		Beat beat = this.findBeatFromScoreModelIndex(index);
		// Returns null when no note sits on the requested string of the beat.
		if (beat != null)
			return beat.noteAtStringIndex(index.getNoteStringIndex());
		return null;
	}
	
 /** The description method lists more detailed information about the
  * piece being described. Tracks and Bars are asked to describe themselves,
  * and the other instance variables are listed by reflection.
  */
	public void description(ObjectOutputStream os) throws IllegalAccessException, IOException {
		StringBuilder string = new StringBuilder();
		
		// Lists every declared field by reflection. The collections are delegated to their
		// elements' own description methods, and serialVersionUID is skipped.
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field fieldWithin : fields) {
			if (fieldWithin.getName().equalsIgnoreCase("serialVersionUID"))
				continue;
			if (fieldWithin.getName().equalsIgnoreCase("masterVolumeAutomations")) {
				for (Automation automation : this.masterVolumeAutomations)
					automation.description(string);
				continue;
			}
			if (fieldWithin.getName().equalsIgnoreCase("tempoAutomations")) {
				for (Automation automation : this.tempoAutomations)
					automation.description(string);
				continue;
			}
			if (fieldWithin.getName().equalsIgnoreCase("tracks")) {
				// Tracks and master bars write straight to the stream, so their output precedes
				// the accumulated string written at the end.
				for (Track track : this.tracks)
					track.description(os);
				continue;
			}
			if (fieldWithin.getName().equalsIgnoreCase("masterBars")) {
				for (MasterBar masterBar : this.masterBars)
					masterBar.description(os);
				continue;
			}
			if (fieldWithin.getName().equalsIgnoreCase("sections")) {
				for (Section section : this.sections)
					section.description(string);
				continue;
			}
			string.append(fieldWithin.getName());
			string.append(", ");
			string.append(fieldWithin.get(this));
			string.append("\n");
		}
		// All the plain fields and the automation and section descriptions go out as a single
		// string object.
		os.writeObject(string.toString());
	}
}
