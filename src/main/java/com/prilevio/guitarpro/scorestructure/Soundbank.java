/*
 * Loads sample mappings from an XML description and turns a note into a ready-to-play
 * SamplePlayer. readBanksFromXML builds one Soundbank per mapping element: parseMapping reads its
 * attributes, and parseSample turns each sample element into a SampleMapping appended to the list.
 * At playback, the first mapping that matches the note supplies the player, with its pitch and
 * amplitude adjusted for the note. retainSoundbank and releaseSoundbank keep a reference count so
 * that samples are cached on first use and purged after the last release.
 */
package com.prilevio.guitarpro.scorestructure;

import android.util.Log;

import com.prilevio.guitarpro.rse.SamplePlayer;
import com.prilevio.guitarpro.rse.soundbank.MappingConstraint;
import com.prilevio.guitarpro.rse.soundbank.MappingExpr;
import com.prilevio.guitarpro.rse.soundbank.SampleMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Une Soundbank consiste en plusieurs mappings.
 *
 * Dans un mapping, l'association se fait entre un Sample et une clause
 * (range de notes ou constraints).
 *
 */
public class Soundbank {
	
	/**
	 * Static, so one switch covers every Soundbank. When false, preloadSamples and purgeSamples do
	 * nothing.
	 */
	private static boolean ENABLE_PRELOADING_SAMPLE = true;
	private boolean drumkit = false;
	private String name = null;
	private String friendlyName = null;
	private int midiInstr = 0;

	/**
	 * Kept in the order the sample elements appear in the XML. Lookups return the first match, so
	 * an earlier sample wins over a later one that overlaps it.
	 */
	private List<SampleMapping> mapping = new ArrayList<SampleMapping>();
	
	private int retainCount = 0;
	
	/**
	 * Only the retain that finds a count of zero or less loads the samples. Example: retain,
	 * retain, release leaves the count at 1 with samples cached; one more release purges them.
	 */
	public void retainSoundbank(){
		if(retainCount <= 0){
			retainCount = 0;
			preloadSamples();
		}
		retainCount++;
	}
	
	/**
	 * A release with no matching retain clamps the count back to 0 and purges again instead of
	 * going negative.
	 */
	public void releaseSoundbank(){
		retainCount--;
		if( retainCount <= 0){
			retainCount = 0;
			purgeSamples();
		}
	}
	
	
	public void purgeSamples(){
		if(ENABLE_PRELOADING_SAMPLE)
			for( SampleMapping sm : mapping ){
				sm.purgeCachedSample();
			}
	}
	
	public void preloadSamples(){
		if(ENABLE_PRELOADING_SAMPLE)
			for( SampleMapping sm : mapping ){
				sm.cacheSample();
			}
	}
	
	/**
	 * Shifts the matched sample by midiPitch minus its natural pitch, plus finetune. Example:
	 * natural pitch 48, midiPitch 52 and finetune 0.5 shift it up 4.5 semitones. Its amplitude is
	 * scaled by the mapping amplitude times the note's effect volume.
	 */
	public SamplePlayer samplePlayerForNotePlayerAtMidiPitch( Note n, int midiPitch ){

		SamplePlayer p;
		float amp;
		//calcule le volume selon la dynamique et les effets de la note
		amp = volumeForEffectsOnNote(n);

		for( SampleMapping sm : mapping ){
			if(sm.mappingDidMatchNoteForMidiPitch(n, midiPitch)){
				p = SamplePlayer.samplePlayerWithPlayer(sm.getSamplePlayer());
				p.adjustFreqBySemitones(midiPitch - sm.getNaturalPitch()+ sm.getFinetune());
				p.adjustAmplitude(sm.getAmplitude()*amp);				
				p.setHopoPosition(sm.getHopoPosition());
				return p;
			}
		}


		/*
		 * Si on a pas trouvé de mapping
		 * et que la note ou le beat est muet, on réessaie sans le mute
		 */
		if( !n.isMute() && !n.getParentBeat().isMute()){
			return null;
		}else{

			// The flags are saved first and restored after the retry because the lookup changes
			// the note and beat themselves, and other code would otherwise see them unmuted.
			boolean prevMuteValue = n.isMute();
			boolean prevMuteBeatValue = n.getParentBeat().isMute();
			n.setMute(false);
			n.getParentBeat().setMute(false);

			p = samplePlayerForNotePlayerAtMidiPitch( n, midiPitch);


			n.setMute(prevMuteValue);
			n.getParentBeat().setMute(prevMuteBeatValue);
			return p;
		}
	}

	/**
	 * Unlike the pitch-based lookup, it applies only the finetune shift, sets no hopo position and
	 * has no muted-note retry. It returns null when nothing matches.
	 */
	public SamplePlayer samplePlayerForNote( Note n ){

		SamplePlayer p;
		float amp;
		amp = volumeForEffectsOnNote(n);

		for( SampleMapping sm : mapping ){
			if(sm.mappingDidMatchNote(n)){
				p = SamplePlayer.samplePlayerWithPlayer(sm.getSamplePlayer());
				p.adjustFreqBySemitones(sm.getFinetune());
				p.adjustAmplitude(sm.getAmplitude()*amp);
				return p;
			}
		}
		return null;
	}


	/**
	 * The factors multiply together. Example: a beat dynamic of 1.0 on a note that is both ghost
	 * and accent gives 1.0 × 0.65 × 1.4 = 0.91.
	 */
	private float volumeForEffectsOnNote( Note n ){
		float amp;

		amp = n.getParentBeat().dynamicAmplitude();


		if(n.isGhost()){
			amp *= 0.65f;	// Diminue le volume
		}

		if(n.isAccent()){
			amp *= 1.4f; // + volume
		}

		if(n.isHeavyAccent()){
			amp *= 1.8f; // +++ volume
		}

		return amp;
	}

	/**
	 * retourne une liste de banks en décodant le fichier xml passé en paramètres
	 *   	
	 * @param inputXML flux des donnes du xml
	 */
	public static List<Soundbank> readBanksFromXML(InputStream inputXML){

		// Parse, configuration and I/O errors are only printed. The caller then gets the banks
		// built so far, or an empty list, never an exception from these.
		List<Soundbank> sbBanks = new ArrayList<Soundbank>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document dom;


		try {
			// get a new instance of builder (we need a builder to build a DOM)
			DocumentBuilder db = dbf.newDocumentBuilder();

			// parse the content of the given input stream (file) as an XML document and return a new DOM Document object
			dom = db.parse(inputXML);

			// get the children of this DOM document
			NodeList children = dom.getChildNodes();

			Node n;

			// cycle through the children
			for (int i = 0; i < children.getLength(); i++) {
				n = children.item(i);

				// Only direct children of the document are checked, so "mappings" must be the root
				// element. Names are matched case-insensitively.
				if (n.getNodeName().equalsIgnoreCase("mappings")) {

					NodeList nList = n.getChildNodes();

					for (int j = 0; j < nList.getLength(); j++){
						Node nn = nList.item(j);
						if( nn.getNodeName().equalsIgnoreCase("mapping") ){
							Soundbank sb = new Soundbank();
							sb.parseMapping(nn);
							sbBanks.add(sb);
						}
					}
				}
			}
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return sbBanks;
	}




	/**
	 * The name attribute is required: without it getNamedItem returns null and this throws.
	 * drumkit is set here, before the samples are parsed, because parseSample uses it to choose
	 * how each mapping is built.
	 */
	private void parseMapping(Node n){

		this.name = n.getAttributes().getNamedItem("name").getTextContent();

		if( n.getAttributes().getNamedItem("drumkit") != null )
			this.drumkit = n.getAttributes().getNamedItem("drumkit").getTextContent().equalsIgnoreCase("yes");
		else
			this.drumkit = false;

		if( n.getAttributes().getNamedItem("friendlyName") != null )
			this.friendlyName = n.getAttributes().getNamedItem("friendlyName").getTextContent();

		if( n.getAttributes().getNamedItem("midiInstr") != null )
			this.midiInstr = Integer.valueOf( n.getAttributes().getNamedItem("midiInstr").getTextContent());

		NodeList children = n.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node nn = children.item(i);
			if( nn.getNodeName().equalsIgnoreCase("sample") ){
				parseSample(nn);
			}
		}
	}

	private void parseSample(Node nn){
		int naturalPitch;
		boolean mute;
		float ampli;
		int hopoPos;
		float finetune;
		int element, variation;
		int loopBegin, loopEnd, noteFrom, noteTo;
		String fileName;

		// filename is required in the same way as the mapping name.
		fileName 	= nn.getAttributes().getNamedItem("filename").getTextContent();

		Node loopBeginNode 	= nn.getAttributes().getNamedItem("loopBegin");
		Node loopEndNode	= nn.getAttributes().getNamedItem("loopEnd");
		
		// -1 marks a loop point as absent, so the mapping keeps its own loop setting at the end.
		if( loopBeginNode != null )
			loopBegin = Integer.valueOf( loopBeginNode.getTextContent() );
		else
			loopBegin = -1;
		
		if( loopEndNode != null )
			loopEnd = Integer.valueOf( loopEndNode.getTextContent() );
		else
			loopEnd = -1;
		

		/* valeur par défaut */
		naturalPitch = 48;
		mute = false;
		ampli = 1.0f;
		hopoPos = 0;
		finetune = 0;
		noteFrom = 0;
		noteTo = 127;
		element=0;
		variation=0;
		MappingExpr expr = null;


		NodeList children = nn.getChildNodes();


		for (int i = 0; i < children.getLength(); i++) {
			Node nnn = children.item(i);
			if( nnn.getNodeName().equalsIgnoreCase("naturalPitch") ){
				naturalPitch = Integer.valueOf(nnn.getTextContent());
			}else if( nnn.getNodeName().equalsIgnoreCase("mute") ){ 		// optionnel/0 default
				// The element's presence alone sets mute; its text is ignored.
				mute = true;
			}else if( nnn.getNodeName().equalsIgnoreCase("amplitude") ){ 	// optionnel/1 default
				ampli = Float.valueOf( nnn.getTextContent());
			}else if( nnn.getNodeName().equalsIgnoreCase("hopo") ){ 		// optionnel/0 default
				hopoPos = Integer.valueOf( nnn.getTextContent() );
			}else if( nnn.getNodeName().equalsIgnoreCase("finetune") ){ 	// optionnel/0 default
				finetune = Float.valueOf( nnn.getTextContent() );
			}else if( nnn.getNodeName().equalsIgnoreCase("element") ){
				element = Integer.valueOf(nnn.getTextContent() );
			}else if( nnn.getNodeName().equalsIgnoreCase("variation") ){
				variation = Integer.valueOf(nnn.getTextContent() );
			}else if( nnn.getNodeName().equalsIgnoreCase("keyRange") ){
				// Expects two numbers separated by one space, such as "40 52". Any other count
				// logs an error and drops the whole sample, with no mapping added.
				String [] range = nnn.getTextContent().split(" ");

				if( range.length != 2 ){
					Log.e("SoundBanks", "Bad range " + nnn.getTextContent() +" for sample " +fileName);				
					return;
				}
				noteFrom = Integer.valueOf(range[0]);
				noteTo = Integer.valueOf(range[1]);		

			}else if( nnn.getNodeName().equalsIgnoreCase("constraints") ){

				String tmp = null;
				if( nnn.getAttributes().getNamedItem("mode") != null )
					tmp = nnn.getAttributes().getNamedItem("mode").getTextContent();

				// A missing or empty mode means AND. An unknown mode skips this constraints
				// element but keeps the rest of the sample.
				MappingExpr.ConstraintMode mode = MappingExpr.ConstraintMode.AND;

				if(tmp == null || tmp.length() == 0 ){
					mode = MappingExpr.ConstraintMode.AND;
				}else if(tmp.equalsIgnoreCase("And")){
					mode = MappingExpr.ConstraintMode.AND;
				}else if( tmp.equalsIgnoreCase("Or")){
					mode = MappingExpr.ConstraintMode.OR;
				}else{
					Log.e("SoundBanks", "Unknown constraint mode " + tmp +" for sample " +fileName);
					continue;
				}

				// Every constraints and allowedStrings element in a sample feeds one expression.
				// The first mode wins; a later conflicting mode only logs a warning.
				if( expr == null )
					expr = new MappingExpr(mode);
				else{
					if( expr.getMode() != mode )
						Log.w("SoundBanks", "Warning, incompatibles constraints mode for sample " +fileName);
				}

				NodeList cs = nnn.getChildNodes();

				for (int j = 0; j < cs.getLength(); j++) {
					Node    ca = cs.item(j);
					MappingConstraint mc = parseConstraint(ca);
					if( mc != null )
						expr.addConstraint(mc);
					else
						Log.e("SoundBanks", "Badly formated constraint for sample " +fileName);
				}

			}else if( nnn.getNodeName().equalsIgnoreCase("allowedStrings")){
				// Each number becomes a "string" constraint in an OR expression. For example, "1
				// 2" adds two constraints, so the sample matches either string.
				String []ss = nnn.getTextContent().split(" "); 
				for( String s : ss ){
					if( expr == null )
						expr = new MappingExpr(MappingExpr.ConstraintMode.OR);
					else if( expr.getMode() != MappingExpr.ConstraintMode.OR)
						Log.w("SoundBanks", "Warning, incompatibles constraints mode for sample " +fileName);
					expr.addConstraint(new MappingConstraint("string", Integer.valueOf(s)));
				}

			}




		}

		// Drumkit samples are keyed by element and variation; other samples by natural pitch and
		// key range, with the defaults 48 and 0–127 when those are absent.
		if( drumkit ){
			addSampleFileOfElementAndVariationAndConstraints(fileName, element,  variation,  expr);
		}else{		
			addSampleFileOfPitchForMidiFromToAndConstraints( fileName, naturalPitch, noteFrom, noteTo, expr);
		}

		// finetune, amplitude,mute et hopo
		SampleMapping sm = mapping.get(mapping.size()-1);
		sm.setFinetune(finetune);
		sm.setAmplitude(ampli);
		sm.setMute(mute);
		sm.setHopoPosition(hopoPos);
		if( loopBegin != -1) sm.setLoopBegin(loopBegin);
		if( loopEnd != -1) sm.setLoopEnd(loopEnd);
	}

	private void addSampleFileOfPitchForMidiFromToAndConstraints( String inFileName, int inNaturalPitch, int inMidiFrom, int inMidiTo, MappingExpr inConstraints){
		SampleMapping sm = new SampleMapping(inFileName,inNaturalPitch, inMidiFrom, inMidiTo, inConstraints);
		mapping.add(sm);
	}

	private void addSampleFileOfElementAndVariationAndConstraints( String inFileName, int inElement, int inVariation, MappingExpr inConstraints){
		SampleMapping sm = new SampleMapping(inFileName,inElement, inVariation, inConstraints);
		mapping.add(sm);
	}




	private MappingConstraint parseConstraint(Node nnnn){
		return null;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public int getMidiInstr() {
		return midiInstr;
	}

	public void setMidiInstr(int midiInstr) {
		this.midiInstr = midiInstr;
	}

	public boolean isDrumkit() {
		return this.drumkit;
	}

	public String getName() {
		return name;
	}


	public void description(StringBuilder sb) {
		sb.append("soundbank, "+ getName()+ "\n");
	}

	/**
	 * Changing the flag between a retain and its release can leave cached samples unpurged, since
	 * purgeSamples checks the same flag.
	 */
	public static void enablePreloadingSample() {
		Soundbank.ENABLE_PRELOADING_SAMPLE = true;
	}
	
	public static void disablePreloasingSample() {
		Soundbank.ENABLE_PRELOADING_SAMPLE = false;
	}

}
