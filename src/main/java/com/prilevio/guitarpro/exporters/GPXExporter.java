/*
 * Loads bundled XML resources through the current PlayerActivity and turns them into lookup tables
 * for instrument MIDI programs, instrument types and tunings, and maps instrument names to raw
 * resource IDs. getContentFromXML parses a raw resource into a DOM and serializes it back to text.
 * The three table readers pass that text to XMLNode.parseString and walk the children, pairing
 * each "key" element with the value element that follows it. The instance fields hold a GPIF
 * version, set by the constructor and tested by isGP7Format, alongside score lists and position
 * counters.
 */
package com.prilevio.guitarpro.exporters;

import android.app.Activity;
import android.util.Log;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.importers.gpx.XMLNode;
import com.prilevio.guitarpro.scorestructure.Bar;
import com.prilevio.guitarpro.scorestructure.Beat;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.Voice;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Class to create a Guitar Pro GPX file.
 *
 */
public class GPXExporter {
    List <Bar>          bars;
    List <Beat>         beats;
    List <Note>         notes;
    List <Voice>        voices;
    
    /**
     * Defaults to 6 but is always replaced by the constructor argument.
     */
    int gpifVersion = 6;
    
    String              originalName = null;
    String              filename = null;
    StringBuilder       content = new StringBuilder();
    boolean             emptyScore = false;
    
    int                 currentBeatIndex = 0;
    int                 currentNoteIndex = 0;
    int                 voiceIndex = 0;

    public GPXExporter(int gpifVersion) {
        this.gpifVersion = gpifVersion;
    }
    
    /**
     * Get the soundfile for the given instrument
     *
     * @param instrumentName name of the type of instrument which need a soundfont.
     * @return integer id of the soundfile.
     */
    private static int getPreSetID(String instrumentName) {
        // The -1 is never returned, because every branch assigns a resource ID and unknown names
        // fall back to the steel guitar resource; a null name throws NullPointerException from
        // equals.
        int preSet = -1;

        if (instrumentName.equals("12StringsACGuitar"))     preSet = R.raw.twelve_strings_ac_guitar;
        else if (instrumentName.equals("AcousticBass"))     preSet = R.raw.acoustic_bass;
        else if (instrumentName.equals("Banjo"))            preSet = R.raw.banjo;
        else if (instrumentName.equals("Cello"))            preSet = R.raw.cello;
        else if (instrumentName.equals("Contrabass"))       preSet = R.raw.contrabass;

        else if (instrumentName.equals("CleanElGuitar"))    preSet = R.raw.clean_el_guitar;
        else if (instrumentName.equals("DistortionGuitar")) preSet = R.raw.distortion_guitar;
        else if (instrumentName.equals("OverdriveGuitar"))  preSet = R.raw.overdrive_guitar;
        else if (instrumentName.equals("JazzGuitar"))       preSet = R.raw.jazz_guitar;
        else if (instrumentName.equals("NylonGuitar"))      preSet = R.raw.nylon_guitar;
        else if (instrumentName.equals("SteelGuitar"))      preSet = R.raw.steel_guitar;

        else if (instrumentName.equals("ElectricBassFinger"))  preSet = R.raw.electric_bass_finger;
        else if (instrumentName.equals("ElectricBassPick"))    preSet = R.raw.electric_bass_pick;
        else if (instrumentName.equals("SlapBass"))            preSet = R.raw.slap_bass;
        else if (instrumentName.equals("SynthBass"))           preSet = R.raw.synth_bass;
        else if (instrumentName.equals("FretlessBass"))        preSet = R.raw.fretless_bass;

        else if (instrumentName.equals("Mandolin"))         preSet = R.raw.mandolin;
        else if (instrumentName.equals("Viola"))            preSet = R.raw.viola;
        else if (instrumentName.equals("Violin"))           preSet = R.raw.violin;
        else if (instrumentName.equals("Ukulele"))          preSet = R.raw.ukulele;
        else preSet = R.raw.steel_guitar;


        return preSet;
    }

    private boolean isGP7Format() {
        // Only an exact 7 counts as the newer format; 6 and any other value give false.
        return gpifVersion == 7;
    }

    /**
     * Method to get the content of an xml resource file
     * @param xmlId The identifier of the xml file in the raw resource directory.
     * @param removeHeadData Flag indicating whether or not redundant header data is to be removed.
     * @return the content of the xml file as a <String>, "" without a current activity, null on error
     */
    public static String getContentFromXML(int xmlId, boolean removeHeadData) {

        try {
            Activity current = PlayerActivity.getInstance();
            
            // Without an activity there are no resources to open, so an empty string is returned
            // before any parsing starts.
            if ( current == null ) {
                return "";
            }

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            InputStream inputStream = current.getResources().openRawResource(xmlId);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream);
            StringWriter writer = new StringWriter();
            // The identity transform serializes the parsed DOM back to text, so the result is the
            // parser's normalized form of the resource rather than its raw bytes.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            String content = writer.toString();
            // Stripping the declaration and the Root wrapper leaves bare child elements, ready to
            // be spliced into a larger document; each is removed only where the serialized text
            // matches these exact strings.
            if (removeHeadData == true) {
                content = content.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
                content = content.replace("<Root>", "");
                content = content.replace("</Root>", "");
            }
            return content;
        } catch (FactoryConfigurationError factoryConfigurationError) {
            Log.d("DEBUG","Unable to get a document builder factory: " + factoryConfigurationError.getMessage());
        } catch (ParserConfigurationException e) {
            Log.d("DEBUG","Parser was unable to be configured: " + e.getMessage());
        } catch (SAXException e) {
            Log.d("DEBUG","Parsing error: " + e.getMessage());
        } catch (IOException e) {
            Log.d("DEBUG","I/O error: " + e);
        } catch (TransformerConfigurationException e) {
            Log.d("DEBUG",e.getMessage());
        } catch (TransformerFactoryConfigurationError e) {
            Log.d("DEBUG", e.getMessage());
        } catch (TransformerException e) {
            Log.d("DEBUG",e.getMessage());
        }
        // Reached only after one of the caught errors has been logged, so callers must handle null
        // separately from the empty string.
        return null;
    }

    /**
     * Read the xml file of preset instruments and put their midi programs into a hashtable.
     * @return midiProgramm as a <Hashtable>
     */
    public static Hashtable<String, String[]> getGeneralMIDIFromString(){
        XMLNode r = XMLNode.parseString(getContentFromXML(R.raw.general_midi, false));
        Hashtable<String, String[]> midiProgram = new Hashtable<String, String[]>();
        // Holds the text of the most recent "key" child and is used as the key for the next
        // "array" child.
        String key = null;

        for (XMLNode g : r.getChildren()) {
            if ( g.getName().equals("key") ) {
                key = g.getContent();
            }
            if ( g.getName().equals("array") ) {
                // Only the first two children of the array are stored; an array with fewer
                // children throws IndexOutOfBoundsException, and an array before any key throws
                // NullPointerException because Hashtable rejects null keys. For example, key
                // "Banjo" followed by an array holding "a" and "b" stores "Banjo" → {"a", "b"}.
                midiProgram.put(key, new String[]{g.getChildren().get(0).getContent(), g.getChildren().get(1).getContent()});
            }
        }
        return midiProgram;
    }

    /**
     * Method to read the xml file instrument types.
     * @return a <List<Hashtable<String, String>>>
     */
    public static List<Hashtable<String, String>> getInstrumentTypesFromString() {

        XMLNode r = XMLNode.parseString(getContentFromXML(R.raw.instruments_type, false));

        List<Hashtable<String, String>> instTypes = new ArrayList<Hashtable<String, String>>();

        for (XMLNode g : r.getChildren()) {
            if ( g.getName().equals("dict") ) {
                // Each dict gets its own table and its own key tracking, so keys never carry over
                // from one dict to the next.
                Hashtable<String, String> properties = new Hashtable<String, String>();
                String key = null;

                for (XMLNode p : g.getChildren() ) {
                    if ( p.getName().equals("key") ) {
                        key = p.getContent();
                    }
                    if ( p.getName().equals("string") ) {
                        // A repeated key inside the same dict overwrites the earlier value.
                        properties.put(key,p.getContent());
                    }
                }
                // Dicts are appended in document order, so list positions follow the resource
                // file.
                instTypes.add(properties);
            }
        }
        return instTypes;
    }

    /**
     * Read xml instrument tunings and put all datas into a hashtable.
     * @return the tunings as a Hashtable<String, List<Hashtable< String, String >>>
     */
    public static Hashtable<String, List<Hashtable< String, String >>> getTuningFromString(){

        XMLNode r = XMLNode.parseString(getContentFromXML(R.raw.tunings, false));
        Hashtable<String, List<Hashtable< String, String >>> tuning = new Hashtable<String, List<Hashtable< String, String >>>();
        String key = null;

        for (XMLNode g : r.getChildren()) {
            if ( g.getName().equals("key") ) {
                key = g.getContent();
            }
            if ( g.getName().equals("array") ) {
                // Each dict inside the array becomes one table in this list, read with the same
                // key-then-string pairing as getInstrumentTypesFromString.
                List<Hashtable< String, String >> t = new ArrayList<Hashtable< String, String >>();

                for (XMLNode h : g.getChildren()) {
                    if ( h.getName().equals("dict") ) {
                        Hashtable<String, String> tuneProp = new Hashtable<String, String>();
                        String tuneKey = null;

                        for (XMLNode j : h.getChildren()) {
                            if ( j.getName().equals("key") ) {
                                tuneKey = j.getContent();
                            }
                            if ( j.getName().equals("string") ) {
                                tuneProp.put(tuneKey,j.getContent());
                            }
                        }
                        t.add(tuneProp);
                    }
                }

                // The list is filed under the last key seen before this array; a later array under
                // the same key replaces it.
                tuning.put(key,t);
            }
        }
        return tuning;
    }

}
