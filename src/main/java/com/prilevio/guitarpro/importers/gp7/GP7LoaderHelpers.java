/*
 * Holds two static lookup tables for code in this package: an ordered list of GP7Instrument
 * entries, each pairing a short id string with a display name and, for some, extra numeric
 * arguments, and a map from GP6Articulation keys (an id string plus two ints) to GP7Articulation
 * values (a piece name and a sound label). Nothing here computes anything; both tables are filled
 * once when the class initializes and are then read directly through the static fields. Many id
 * strings, such as "hihat", "conbon" or "drmkt", occur both as instrument ids in the list and as
 * the string part of articulation keys, so the same string links an instrument entry to its
 * articulation rows.
 */
package com.prilevio.guitarpro.importers.gp7;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Has no methods or instance state, only two static final tables; with no access modifier the
 * class and its fields are visible only inside the gp7 package, so every reader must live there.
 */
class GP7LoaderHelpers {

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so entries keep the order
     * written here and add or remove throw UnsupportedOperationException, while set still works.
     * Entries use four constructor shapes: id and name; id, name and one int; id, name and two
     * ints; and one five-argument entry for "bnj5-d". In the three-argument entries the int
     * matches the digit at the end of the id, e.g. "e-bass5" with 5. Each "-gs" keyboard or harp
     * id passes -1 and 2, while its "-ss" partner uses the two-argument form. Some ids appear more
     * than once with different names, e.g. "taiko" as Taiko Drum then Taiko, so a front-to-back
     * search by id meets the earlier entry first.
     */
    static final List<GP7Instrument> Instruments = Arrays.asList(
            new GP7Instrument("e-gtr6", "Electric Guitar", 6),
            new GP7Instrument("e-gtr7", "Electric Guitar", 7),
            new GP7Instrument("e-gtr8", "Electric Guitar", 8),
            new GP7Instrument("e-gtr12", "Electric Guitar", 12),
            new GP7Instrument("n-gtr6", "Nylon Guitar", 6),
            new GP7Instrument("n-gtr7", "Nylon Guitar", 7),
            new GP7Instrument("n-gtr8", "Nylon Guitar", 8),
            new GP7Instrument("s-gtr6", "Steel Guitar", 6),
            new GP7Instrument("s-gtr7", "Steel Guitar", 7),
            new GP7Instrument("s-gtr8", "Steel Guitar", 8),
            new GP7Instrument("s-gtr12", "Steel Guitar", 12),
            new GP7Instrument("r-gtr6", "Resonator Guitar", 6),
            new GP7Instrument("m-gtr6", "Electric Guitar", 6),
            new GP7Instrument("m-gtr7", "Electric Guitar", 7),
            new GP7Instrument("m-gtr8", "Electric Guitar", 8),
            new GP7Instrument("m-gtr12", "Electric Guitar", 12),
            new GP7Instrument("bnj4", "Banjo", 4),
            new GP7Instrument("bnj5", "Banjo", 5),
            new GP7Instrument("bnj5-d", "Banjo", 5, 1, true),
            new GP7Instrument("bnj6", "Banjo", 6),
            new GP7Instrument("bnj6", "Banjo", 6),
            new GP7Instrument("mndln8", "Mandolin"),
            new GP7Instrument("ukll4", "Ukulele"),
            new GP7Instrument("e-bass4", "Electric Bass", 4),
            new GP7Instrument("e-bass5", "Electric Bass", 5),
            new GP7Instrument("e-bass6", "Electric Bass", 6),
            new GP7Instrument("e-bass7", "Electric Bass", 7),
            new GP7Instrument("a-bass4", "Acoustic Bass", 4),
            new GP7Instrument("a-bass5", "Acoustic Bass", 5),
            new GP7Instrument("a-bass6", "Acoustic Bass", 6),
            new GP7Instrument("a-bass7", "Acoustic Bass", 7),
            new GP7Instrument("f-bass4", "Fretless Bass", 4),
            new GP7Instrument("f-bass5", "Fretless Bass", 5),
            new GP7Instrument("f-bass6", "Fretless Bass", 6),
            new GP7Instrument("f-bass7", "Fretless Bass", 7),
            new GP7Instrument("s-bass4", "Synth Bass", 4),
            new GP7Instrument("s-bass5", "Synth Bass", 5),
            new GP7Instrument("s-bass6", "Synth Bass", 6),
            new GP7Instrument("s-bass7", "Synth Bass", 7),
            new GP7Instrument("m-bass4", "Electric Bass", 4),
            new GP7Instrument("m-bass5", "Electric Bass", 5),
            new GP7Instrument("m-bass6", "Electric Bass", 6),
            new GP7Instrument("m-bass7", "Electric Bass", 7),
            new GP7Instrument("a-piano-gs", "Acoustic Piano", -1, 2),
            new GP7Instrument("a-piano-ss", "Acoustic Piano"),
            new GP7Instrument("e-piano-gs", "Electric Piano", -1, 2),
            new GP7Instrument("e-piano-ss", "Electric Piano"),
            new GP7Instrument("em-organ-gs", "Electric Organ", -1, 2),
            new GP7Instrument("em-organ-ss", "Electric Organ"),
            new GP7Instrument("hrpch-gs", "Harpsichord", -1, 2),
            new GP7Instrument("hrpch-ss", "Harpsichord"),
            new GP7Instrument("snt-pad-gs", "Pad Synthesizer", -1, 2),
            new GP7Instrument("snt-pad-ss", "Pad Synthesizer"),
            new GP7Instrument("snt-lead-gs", "Lead Synthesizer", -1, 2),
            new GP7Instrument("snt-lead-ss", "Lead Synthesizer"),
            new GP7Instrument("snt-brass-gs", "Brass Synthesizer", -1, 2),
            new GP7Instrument("snt-brass-ss", "Brass Synthesizer"),
            new GP7Instrument("snt-key-gs", "Key Synthesizer", -1, 2),
            new GP7Instrument("snt-key-ss", "Key Synthesizer"),
            new GP7Instrument("snt-seq-gs", "Seq Synthesizer", -1, 2),
            new GP7Instrument("snt-seq-ss", "Seq Synthesizer"),
            new GP7Instrument("snt-bass-gs", "Bass Synthesizer", -1, 2),
            new GP7Instrument("snt-bass-ss", "Bass Synthesizer"),
            new GP7Instrument("vln", "Violin"),
            new GP7Instrument("vla", "Viola"),
            new GP7Instrument("cello", "Cello"),
            new GP7Instrument("ctbass", "Contrabass"),
            new GP7Instrument("harp-gs", "Harp", -1, 2),
            new GP7Instrument("harp-ss", "Harp"),
            new GP7Instrument("trmpt-c", "Trumpet"),
            new GP7Instrument("trmpt-c-bass", "Trumpet"),
            new GP7Instrument("trmpt-bb", "Trumpet"),
            new GP7Instrument("trmpt-a", "Trumpet"),
            new GP7Instrument("trmpt-g", "Trumpet"),
            new GP7Instrument("trmpt-f", "Trumpet"),
            new GP7Instrument("trmpt-e", "Trumpet"),
            new GP7Instrument("trmpt-eb", "Trumpet"),
            new GP7Instrument("trmpt-d", "Trumpet"),
            new GP7Instrument("trmpt-flgh", "Trumpet"),
            new GP7Instrument("trmpt-d-bass", "Trumpet"),
            new GP7Instrument("trmpt-eb-bass", "Trumpet"),
            new GP7Instrument("trmbn-bb-treble", "Trombone"),
            new GP7Instrument("trmbn-eb", "Trombone"),
            new GP7Instrument("trmbn-bb", "Trombone"),
            new GP7Instrument("trmbn-eb-bass", "Trombone"),
            new GP7Instrument("trmbn-bb-bass", "Trombone"),
            new GP7Instrument("fr-horn", "French Horn"),
            new GP7Instrument("basstuba-eb", "Tuba"),
            new GP7Instrument("basstuba-bb", "Tuba"),
            new GP7Instrument("oboe", "Oboe"),
            new GP7Instrument("bassn", "Bassoon"),
            new GP7Instrument("ctbassn", "Contrabassoon"),
            new GP7Instrument("en-horn", "English Horn"),
            new GP7Instrument("clrnt-c", "Clarinet"),
            new GP7Instrument("clrnt-bb", "Clarinet"),
            new GP7Instrument("clrnt-a", "Clarinet"),
            new GP7Instrument("clrnt-d", "Clarinet"),
            new GP7Instrument("clrnt-eb", "Clarinet"),
            new GP7Instrument("clrnt-bb-bass", "Clarinet"),
            new GP7Instrument("sax-sop-bb", "Saxophone"),
            new GP7Instrument("sax-alt-eb", "Saxophone"),
            new GP7Instrument("sax-ten-bb", "Saxophone"),
            new GP7Instrument("sax-bar-eb", "Saxophone"),
            new GP7Instrument("sax-bass-eb", "Saxophone"),
            new GP7Instrument("sax-sop-f", "Saxophone"),
            new GP7Instrument("sax-sop-c", "Saxophone"),
            new GP7Instrument("sax-ten-c", "Saxophone"),
            new GP7Instrument("sax-ms-f", "Saxophone"),
            new GP7Instrument("bttlbw", "Bottle Bow"),
            new GP7Instrument("flt-c", "Flute"),
            new GP7Instrument("flt-g", "Flute"),
            new GP7Instrument("bass-flt-c", "Flute"),
            new GP7Instrument("pccl", "Piccolo"),
            new GP7Instrument("rec", "Recorder"),
            new GP7Instrument("harmo", "Harmonica"),
            new GP7Instrument("harmo", "Full Harmonica"),
            new GP7Instrument("pnflt", "Flute"),
            new GP7Instrument("flt-whstl", "Flute"),
            new GP7Instrument("ocrn", "Ocarina"),
            new GP7Instrument("xlphn", "Xylophone"),
            new GP7Instrument("vbrphn", "Vibraphone"),
            new GP7Instrument("clst-gs", "Celesta", -1, 2),
            new GP7Instrument("clst-ss", "Celesta"),
            new GP7Instrument("tmpn", "Timpani"),
            new GP7Instrument("trngl", "Triangle"),
            new GP7Instrument("snr", "Orchestral Snare"),
            new GP7Instrument("grcss", "Grancassa"),
            new GP7Instrument("ptt", "Piatti"),
            new GP7Instrument("tnklbll", "Tinkle Bell"),
            new GP7Instrument("taiko", "Taiko Drum"),
            new GP7Instrument("taiko", "Taiko"),
            new GP7Instrument("mldctm", "Melodic Tom"),
            new GP7Instrument("snthdrm", "Synth Drum"),
            new GP7Instrument("china", "China"),
            new GP7Instrument("crash", "Crash"),
            new GP7Instrument("hihat", "Hi-Hat"),
            new GP7Instrument("pedalhihat", "Hi-Hat"),
            new GP7Instrument("ride", "Ride"),
            new GP7Instrument("splash", "Splash"),
            new GP7Instrument("rvs-cymb", "Reverse Cymbal"),
            new GP7Instrument("snare", "Snare"),
            new GP7Instrument("kick", "Kick Drum"),
            new GP7Instrument("tom", "Tom"),
            new GP7Instrument("cowbell", "Cowbell"),
            new GP7Instrument("bongo", "Bongo"),
            new GP7Instrument("conga", "Conga"),
            new GP7Instrument("surdo", "Surdo"),
            new GP7Instrument("tmbrn", "Tambourine"),
            new GP7Instrument("tmblKit", "Timbale"),
            new GP7Instrument("agogo", "Agogo"),
            new GP7Instrument("bell-tree", "Bell Tree"),
            new GP7Instrument("cbs", "Cabasa"),
            new GP7Instrument("cstnt", "Castanets"),
            new GP7Instrument("clvs", "Claves"),
            new GP7Instrument("guiro", "Guiro"),
            new GP7Instrument("hclap", "Hand Clap"),
            new GP7Instrument("jngl-bell", "Jingle Bell"),
            new GP7Instrument("mrcs", "Maraca"),
            new GP7Instrument("mrcs", "Maracas"),
            new GP7Instrument("2Mrcs", "2 Hands Maracas"),
            new GP7Instrument("shkr", "Shaker"),
            new GP7Instrument("vbrslp", "Vibraslap"),
            new GP7Instrument("whstlKit", "Whistle"),
            new GP7Instrument("wdblckKit", "Woodblock"),
            new GP7Instrument("sprn-s", "Voice"),
            new GP7Instrument("alt-s", "Voice"),
            new GP7Instrument("tnr-s", "Voice"),
            new GP7Instrument("brtn-s", "Voice"),
            new GP7Instrument("bass-s", "Voice"),
            new GP7Instrument("sprn-c", "Choir"),
            new GP7Instrument("alt-c", "Choir"),
            new GP7Instrument("tnr-c", "Choir"),
            new GP7Instrument("brtn-c", "Choir"),
            new GP7Instrument("bass-c", "Choir"),
            new GP7Instrument("bngKit", "Bongos"),
            new GP7Instrument("cngKit", "Congas"),
            new GP7Instrument("agogoKit", "Agogos"),
            new GP7Instrument("agogoKit", "Agogo Kit"),
            new GP7Instrument("tmblKit", "Timbales"),
            new GP7Instrument("wdblckKit", "Woodblocks"),
            new GP7Instrument("cuicaKit", "Cuica"),
            new GP7Instrument("whstlKit", "Whistles"),
            new GP7Instrument("conbon", "Bongos N Congas"),
            new GP7Instrument("sambaKit", "Kit-Samba"),
            new GP7Instrument("africaKit", "Kit-Africa"),
            new GP7Instrument("latinoKit", "Kit-Latino"),
            new GP7Instrument("latinoKit", "Latino-Kit"),
            new GP7Instrument("drmkt", "Drums")
    );

    /**
     * Filled by the double-brace idiom, an anonymous HashMap subclass whose instance initializer
     * calls put for each row while the static field is initialized. The final modifier fixes only
     * the reference; the map itself stays mutable, and since HashMap is not synchronized, any
     * later put from package code needs its own coordination. A lookup returns null for any key
     * not put here, so callers must handle a missing articulation. Which keys count as equal
     * depends on how GP6Articulation defines equality, since the map uses that type's equals and
     * hashCode.
     */
    static final HashMap<GP6Articulation, GP7Articulation> Articulations = new HashMap<GP6Articulation, GP7Articulation>() {
        {
            // Orchestral percussion ids use 0 for the first int, and the second int picks the
            // stroke: triangle 0 is hit and 1 is mute, piatti 0 is hit and 1 is hand. Ids with a
            // single row here, such as snr and grcss, have only the 0,0 entry.
            put(new GP6Articulation("trngl", 0, 0), new GP7Articulation("Triangle", "Triangle (hit)"));
            put(new GP6Articulation("trngl", 0, 1), new GP7Articulation("Triangle", "Triangle (mute)"));
            put(new GP6Articulation("snr", 0, 0), new GP7Articulation("Orchestral Snare", "Snare (hit)"));
            put(new GP6Articulation("grcss", 0, 0), new GP7Articulation("Grancassa", "Grancassa (hit)"));
            put(new GP6Articulation("ptt", 0, 0), new GP7Articulation("Piatti", "Piatti (hit)"));
            put(new GP6Articulation("ptt", 0, 1), new GP7Articulation("Piatti", "Piatti (hand)"));

            // These three ids have no piece of their own in the target names and land on timbale
            // pieces instead; mldctm and snthdrm both give Timbale High with the same label, so a
            // lookup cannot tell them apart afterward.
            put(new GP6Articulation("taiko", 0, 0), new GP7Articulation("Timbale Low", "Timbale low (hit)"));
            put(new GP6Articulation("mldctm", 0, 0), new GP7Articulation("Timbale High", "Timbale high (hit)"));
            put(new GP6Articulation("snthdrm", 0, 0), new GP7Articulation("Timbale High", "Timbale high (hit)"));

            // Drum-kit pieces kept as separate ids; each block here uses 0 as the first int, and
            // the second int selects the variant where there is more than one.
            put(new GP6Articulation("china", 0, 0), new GP7Articulation("China", "China (hit)"));
            put(new GP6Articulation("crash", 0, 0), new GP7Articulation("Crash High", "Crash high (hit)"));
            // The second int runs 0, 1, 2 for closed, half and open, all on the piece named
            // Charley; pedalhihat is a separate id but targets the same Charley piece with its own
            // label.
            put(new GP6Articulation("hihat", 0, 0), new GP7Articulation("Charley", "Hi-Hat (closed)"));
            put(new GP6Articulation("hihat", 0, 1), new GP7Articulation("Charley", "Hi-Hat (half)"));
            put(new GP6Articulation("hihat", 0, 2), new GP7Articulation("Charley", "Hi-Hat (open)"));
            put(new GP6Articulation("pedalhihat", 0, 0), new GP7Articulation("Charley", "Pedal Hi-Hat (hit)"));
            // Ride follows the same three-stroke pattern as hihat: 0 middle, 1 edge, 2 bell, with
            // the piece name unchanged across the three.
            put(new GP6Articulation("ride", 0, 0), new GP7Articulation("Ride", "Ride (middle)"));
            put(new GP6Articulation("ride", 0, 1), new GP7Articulation("Ride", "Ride (edge)"));
            put(new GP6Articulation("ride", 0, 2), new GP7Articulation("Ride", "Ride (bell)"));
            put(new GP6Articulation("splash", 0, 0), new GP7Articulation("Splash", "Splash (hit)"));
            put(new GP6Articulation("rvs-cymb", 0, 0), new GP7Articulation("Reverse Cymbal", "Cymbal (hit)"));
            // Snare strokes run 0 hit, 1 rim shot, 2 side stick; the drmkt rows further down reuse
            // these three labels for their snare piece.
            put(new GP6Articulation("snare", 0, 0), new GP7Articulation("Snare", "Snare (hit)"));
            put(new GP6Articulation("snare", 0, 1), new GP7Articulation("Snare", "Snare (rim shot)"));
            put(new GP6Articulation("snare", 0, 2), new GP7Articulation("Snare", "Snare (side stick)"));
            // kick, tom and cowbell each have a single 0,0 row, and tom and cowbell are mapped to
            // the low variant of their piece, e.g. tom to Tom Low.
            put(new GP6Articulation("kick", 0, 0), new GP7Articulation("Kick Drum", "Kick (hit)"));
            put(new GP6Articulation("tom", 0, 0), new GP7Articulation("Tom Low", "Low Tom (hit)"));
            put(new GP6Articulation("cowbell", 0, 0), new GP7Articulation("Cowbell Low", "Cowbell low (hit)"));

            // A lone bongo maps to Bongo Low, with labels prefixed "Hand" rather than "Bongo"; the
            // second int again picks hit, slap or mute.
            put(new GP6Articulation("bongo", 0, 0), new GP7Articulation("Bongo Low", "Hand (hit)"));
            put(new GP6Articulation("bongo", 0, 1), new GP7Articulation("Bongo Low", "Hand (slap)"));
            put(new GP6Articulation("bongo", 0, 2), new GP7Articulation("Bongo Low", "Hand (mute)"));

            // Same hit, slap, mute layout as bongo, landing on Conga Low.
            put(new GP6Articulation("conga", 0, 0), new GP7Articulation("Conga Low", "Conga low (hit)"));
            put(new GP6Articulation("conga", 0, 1), new GP7Articulation("Conga Low", "Conga low (slap)"));
            put(new GP6Articulation("conga", 0, 2), new GP7Articulation("Conga Low", "Conga low (mute)"));

            // Here the cuica piece is split by the first int instead of the second: cuicaKit 1,0
            // gives open and 0,0 gives mute, while the plain cuica id has only the open sound. The
            // cuicaKit pairs are put again further down with identical values, so a lookup yields
            // the same result whichever put is kept.
            put(new GP6Articulation("cuica", 0, 0), new GP7Articulation("Cuica", "Cuica (open)"));
            put(new GP6Articulation("cuicaKit", 1, 0), new GP7Articulation("Cuica", "Cuica (open)"));
            put(new GP6Articulation("cuicaKit", 0, 0), new GP7Articulation("Cuica", "Cuica (mute)"));

            // Surdo has two strokes: 0 hit and 1 mute.
            put(new GP6Articulation("surdo", 0, 0), new GP7Articulation("Surdo", "Surdo (hit)"));
            put(new GP6Articulation("surdo", 0, 1), new GP7Articulation("Surdo", "Surdo (mute)"));

            // Tambourine uses five second-int values, and 0 and 1 both map to the same hit label,
            // so the source distinction between them does not survive the mapping; 2 is return, 3
            // roll, 4 hand.
            put(new GP6Articulation("tmbrn", 0, 0), new GP7Articulation("Tambourine", "Tambourine (hit)"));
            put(new GP6Articulation("tmbrn", 0, 1), new GP7Articulation("Tambourine", "Tambourine (hit)"));
            put(new GP6Articulation("tmbrn", 0, 2), new GP7Articulation("Tambourine", "Tambourine (return)"));
            put(new GP6Articulation("tmbrn", 0, 3), new GP7Articulation("Tambourine", "Tambourine (roll)"));
            put(new GP6Articulation("tmbrn", 0, 4), new GP7Articulation("Tambourine", "Tambourine (hand)"));

            // Single-row ids map to the low variant of their piece, e.g. agogo 0,0 to Agogo Low.
            put(new GP6Articulation("tmbl", 0, 0), new GP7Articulation("Timbale Low", "Timbale low (hit)"));

            put(new GP6Articulation("agogo", 0, 0), new GP7Articulation("Agogo Low", "Agogo low (hit)"));

            // Shaken instruments share a pattern: second int 0 and 1 both give hit and 2 gives
            // return, as seen for bell-tree, cabasa, maracas and shaker.
            put(new GP6Articulation("bell-tree", 0, 0), new GP7Articulation("Bell Tree", "Bell Tree (hit)"));
            put(new GP6Articulation("bell-tree", 0, 1), new GP7Articulation("Bell Tree", "Bell Tree (hit)"));
            put(new GP6Articulation("bell-tree", 0, 2), new GP7Articulation("Bell Tree", "Bell Tree (return)"));

            put(new GP6Articulation("cbs", 0, 0), new GP7Articulation("Cabasa", "Cabasa (hit)"));
            put(new GP6Articulation("cbs", 0, 1), new GP7Articulation("Cabasa", "Cabasa (hit)"));
            put(new GP6Articulation("cbs", 0, 2), new GP7Articulation("Cabasa", "Cabasa (return)"));

            // Castanets and claves have only the 0,0 hit row.
            put(new GP6Articulation("cstnt", 0, 0), new GP7Articulation("Castanets", "Castanets (hit)"));
            put(new GP6Articulation("clvs", 0, 0), new GP7Articulation("Claves", "Claves (hit)"));

            // Guiro uses the hit, hit, return-style pattern, with the third label written as
            // scrap-return.
            put(new GP6Articulation("guiro", 0, 0), new GP7Articulation("Guiro", "Guiro (hit)"));
            put(new GP6Articulation("guiro", 0, 1), new GP7Articulation("Guiro", "Guiro (hit)"));
            put(new GP6Articulation("guiro", 0, 2), new GP7Articulation("Guiro", "Guiro (scrap-return)"));

            // Hand clap and jingle bell each have one hit row.
            put(new GP6Articulation("hclap", 0, 0), new GP7Articulation("Hand Clap", "Hand Clap (hit)"));
            put(new GP6Articulation("jngl-bell", 0, 0), new GP7Articulation("Jingle Bell", "Jingle Bell (hit)"));

            // All three mrcs strokes map to Left Maraca; only the label changes.
            put(new GP6Articulation("mrcs", 0, 0), new GP7Articulation("Left Maraca", "Left Maraca (hit)"));
            put(new GP6Articulation("mrcs", 0, 1), new GP7Articulation("Left Maraca", "Left Maraca (hit)"));
            put(new GP6Articulation("mrcs", 0, 2), new GP7Articulation("Left Maraca", "Left Maraca (return)"));

            // For 2Mrcs the second int switches hands: 0 and 2 stay on Left Maraca (hit and
            // return) while 1 goes to Right Maraca hit, e.g. 2Mrcs,0,1 gives Right Maraca with
            // label Right Maraca (hit).
            put(new GP6Articulation("2Mrcs", 0, 0), new GP7Articulation("Left Maraca", "Left Maraca (hit)"));
            put(new GP6Articulation("2Mrcs", 0, 1), new GP7Articulation("Right Maraca", "Right Maraca (hit)"));
            put(new GP6Articulation("2Mrcs", 0, 2), new GP7Articulation("Left Maraca", "Left Maraca (return)"));

            // Shaker follows the hit, hit, return pattern on one piece.
            put(new GP6Articulation("shkr", 0, 0), new GP7Articulation("Shaker", "Shaker (hit)"));
            put(new GP6Articulation("shkr", 0, 1), new GP7Articulation("Shaker", "Shaker (hit)"));
            put(new GP6Articulation("shkr", 0, 2), new GP7Articulation("Shaker", "Shaker (return)"));

            // Every vibraslap stroke 0 to 2 gives the identical value, so the stroke index has no
            // effect on the result.
            put(new GP6Articulation("vbrslp", 0, 0), new GP7Articulation("Vibraslap", "Vibraslap (hit)"));
            put(new GP6Articulation("vbrslp", 0, 1), new GP7Articulation("Vibraslap", "Vibraslap (hit)"));
            put(new GP6Articulation("vbrslp", 0, 2), new GP7Articulation("Vibraslap", "Vibraslap (hit)"));

            // Both ids map to the low variant of their piece.
            put(new GP6Articulation("whstl", 0, 0), new GP7Articulation("Whistle Low", "Whistle low (hit)"));
            put(new GP6Articulation("wdblck", 0, 0), new GP7Articulation("Woodblock Low", "Woodblock low (hit)"));

            // Kit ids use the first int to pick a drum and the second to pick a stroke: here 0 is
            // Bongo Low and 1 is Bongo High, each with hit, slap and mute, e.g. bngKit,1,2 gives
            // Bongo High and Hand (mute).
            put(new GP6Articulation("bngKit", 0, 0), new GP7Articulation("Bongo Low", "Hand (hit)"));
            put(new GP6Articulation("bngKit", 0, 1), new GP7Articulation("Bongo Low", "Hand (slap)"));
            put(new GP6Articulation("bngKit", 0, 2), new GP7Articulation("Bongo Low", "Hand (mute)"));
            put(new GP6Articulation("bngKit", 1, 0), new GP7Articulation("Bongo High", "Hand (hit)"));
            put(new GP6Articulation("bngKit", 1, 1), new GP7Articulation("Bongo High", "Hand (slap)"));
            put(new GP6Articulation("bngKit", 1, 2), new GP7Articulation("Bongo High", "Hand (mute)"));

            // Same two-drum layout as bngKit, with 0 for Conga Low and 1 for Conga High, and
            // labels that name the conga.
            put(new GP6Articulation("cngKit", 0, 0), new GP7Articulation("Conga Low", "Conga low (hit)"));
            put(new GP6Articulation("cngKit", 0, 1), new GP7Articulation("Conga Low", "Conga low (slap)"));
            put(new GP6Articulation("cngKit", 0, 2), new GP7Articulation("Conga Low", "Conga low (mute)"));
            put(new GP6Articulation("cngKit", 1, 0), new GP7Articulation("Conga High", "Conga high (hit)"));
            put(new GP6Articulation("cngKit", 1, 1), new GP7Articulation("Conga High", "Conga high (slap)"));
            put(new GP6Articulation("cngKit", 1, 2), new GP7Articulation("Conga High", "Conga high (mute)"));

            // Agogo kit has two pieces, 0 low and 1 high, with only the hit stroke.
            put(new GP6Articulation("agogoKit", 0, 0), new GP7Articulation("Agogo Low", "Agogo low (hit)"));
            put(new GP6Articulation("agogoKit", 1, 0), new GP7Articulation("Agogo High", "Agogo high (hit)"));

            // Timbale kit pieces are 0 low and 1 high; the third put repeats the 0,0 row with the
            // same value, so the looked-up result for that key is unchanged either way.
            put(new GP6Articulation("tmblKit", 0, 0), new GP7Articulation("Timbale Low", "Timbale low (hit)"));
            put(new GP6Articulation("tmblKit", 1, 0), new GP7Articulation("Timbale High", "Timbale high (hit)"));
            put(new GP6Articulation("tmblKit", 0, 0), new GP7Articulation("Timbale Low", "Timbale low (hit)"));

            // Woodblock kit pieces are picked by the first int: 0 low and 1 high.
            put(new GP6Articulation("wdblckKit", 0, 0), new GP7Articulation("Woodblock Low", "Woodblock low (hit)"));
            put(new GP6Articulation("wdblckKit", 1, 0), new GP7Articulation("Woodblock High", "Woodblock high (hit)"));

            // This id keeps the first int at 0 and uses the second int for the piece instead: 0
            // gives Woodblock Low and 1 gives Woodblock High.
            put(new GP6Articulation("wblckKit", 0, 0), new GP7Articulation("Woodblock Low", "Woodblock low (hit)"));
            put(new GP6Articulation("wblckKit", 0, 1), new GP7Articulation("Woodblock High", "Woodblock high (hit)"));

            // Same cuicaKit pairs and values as in the earlier cuica block, 0 mute and 1 open.
            put(new GP6Articulation("cuicaKit", 0, 0), new GP7Articulation("Cuica", "Cuica (mute)"));
            put(new GP6Articulation("cuicaKit", 1, 0), new GP7Articulation("Cuica", "Cuica (open)"));

            // Lookups must use the id string exactly as written in a key; with whstlKit, first int
            // 0 gives Whistle Low and 1 gives Whistle High.
            put(new GP6Articulation("whstlKit", 0, 0), new GP7Articulation("Whistle Low", "Whistle low (hit)"));
            put(new GP6Articulation("whsltKit", 1, 0), new GP7Articulation("Whistle High", "Whistle high (hit)"));
            put(new GP6Articulation("whstlKit", 1, 0), new GP7Articulation("Whistle High", "Whistle high (hit)"));

            // conbon combines four drums through the first int: 0 Bongo Low, 1 Bongo High, 2 Conga
            // Low, 3 Conga High, each with second int 0 hit, 1 slap, 2 mute. For example
            // conbon,2,1 gives Conga Low with label Conga low (slap).
            put(new GP6Articulation("conbon", 0, 0), new GP7Articulation("Bongo Low", "Hand (hit)"));
            put(new GP6Articulation("conbon", 0, 1), new GP7Articulation("Bongo Low", "Hand (slap)"));
            put(new GP6Articulation("conbon", 0, 2), new GP7Articulation("Bongo Low", "Hand (mute)"));
            put(new GP6Articulation("conbon", 1, 0), new GP7Articulation("Bongo High", "Hand (hit)"));
            put(new GP6Articulation("conbon", 1, 1), new GP7Articulation("Bongo High", "Hand (slap)"));
            put(new GP6Articulation("conbon", 1, 2), new GP7Articulation("Bongo High", "Hand (mute)"));
            put(new GP6Articulation("conbon", 2, 0), new GP7Articulation("Conga Low", "Conga low (hit)"));
            put(new GP6Articulation("conbon", 2, 1), new GP7Articulation("Conga Low", "Conga low (slap)"));
            put(new GP6Articulation("conbon", 2, 2), new GP7Articulation("Conga Low", "Conga low (mute)"));
            put(new GP6Articulation("conbon", 3, 0), new GP7Articulation("Conga High", "Conga high (hit)"));
            put(new GP6Articulation("conbon", 3, 1), new GP7Articulation("Conga High", "Conga high (slap)"));
            put(new GP6Articulation("conbon", 3, 2), new GP7Articulation("Conga High", "Conga high (mute)"));

            // Samba kit pieces by first int: 0 ride with three strokes (middle, edge, bell), 1 to
            // 3 cowbells low, medium and high, 4 and 5 woodblocks low and high, 6 and 7 timbales
            // low and high; every piece except the ride has only stroke 0.
            put(new GP6Articulation("sambaKit", 0, 0), new GP7Articulation("Ride", "Ride (middle)"));
            put(new GP6Articulation("sambaKit", 0, 1), new GP7Articulation("Ride", "Ride (edge)"));
            put(new GP6Articulation("sambaKit", 0, 2), new GP7Articulation("Ride", "Ride (bell)"));
            put(new GP6Articulation("sambaKit", 1, 0), new GP7Articulation("Cowbell Low", "Cowbell low (hit)"));
            put(new GP6Articulation("sambaKit", 2, 0), new GP7Articulation("Cowbell Medium", "Cowbell medium (hit)"));
            put(new GP6Articulation("sambaKit", 3, 0), new GP7Articulation("Cowbell High", "Cowbell high (hit)"));
            put(new GP6Articulation("sambaKit", 4, 0), new GP7Articulation("Woodblock Low", "Woodblock low (hit)"));
            put(new GP6Articulation("sambaKit", 5, 0), new GP7Articulation("Woodblock High", "Woodblock high (hit)"));
            put(new GP6Articulation("sambaKit", 6, 0), new GP7Articulation("Timbale Low", "Timbale low (hit)"));
            put(new GP6Articulation("sambaKit", 7, 0), new GP7Articulation("Timbale High", "Timbale high (hit)"));

            // Africa kit: 0 and 1 agogos low and high, 2 guiro with hit, hit, scrap-return, 3 and
            // 4 congas low and high with hit, slap and mute. For example africaKit,4,1 gives Conga
            // High, Conga high (slap).
            put(new GP6Articulation("africaKit", 0, 0), new GP7Articulation("Agogo Low", "Agogo low (hit)"));
            put(new GP6Articulation("africaKit", 1, 0), new GP7Articulation("Agogo High", "Agogo high (hit)"));
            put(new GP6Articulation("africaKit", 2, 0), new GP7Articulation("Guiro", "Guiro (hit)"));
            put(new GP6Articulation("africaKit", 2, 1), new GP7Articulation("Guiro", "Guiro (hit)"));
            put(new GP6Articulation("africaKit", 2, 2), new GP7Articulation("Guiro", "Guiro (scrap-return)"));
            put(new GP6Articulation("africaKit", 3, 0), new GP7Articulation("Conga Low", "Conga low (hit)"));
            put(new GP6Articulation("africaKit", 3, 1), new GP7Articulation("Conga Low", "Conga low (slap)"));
            put(new GP6Articulation("africaKit", 3, 2), new GP7Articulation("Conga Low", "Conga low (mute)"));
            put(new GP6Articulation("africaKit", 4, 0), new GP7Articulation("Conga High", "Conga high (hit)"));
            put(new GP6Articulation("africaKit", 4, 1), new GP7Articulation("Conga High", "Conga high (slap)"));
            put(new GP6Articulation("africaKit", 4, 2), new GP7Articulation("Conga High", "Conga high (mute)"));

            // Latino kit has ten pieces, first int 0 to 9: whistles, surdo, tambourine, cuica,
            // then bongos and congas low and high. The second-int stroke layouts copy those of the
            // matching single-instrument ids above.
            put(new GP6Articulation("latinoKit", 0, 0), new GP7Articulation("Whistle Low", "Whistle low (hit)"));
            put(new GP6Articulation("latinoKit", 1, 0), new GP7Articulation("Whistle High", "Whistle high (hit)"));
            put(new GP6Articulation("latinoKit", 2, 0), new GP7Articulation("Surdo", "Surdo (hit)"));
            put(new GP6Articulation("latinoKit", 2, 1), new GP7Articulation("Surdo", "Surdo (mute)"));
            // Tambourine here repeats the five-stroke layout of tmbrn, with 0 and 1 both mapping
            // to hit.
            put(new GP6Articulation("latinoKit", 3, 0), new GP7Articulation("Tambourine", "Tambourine (hit)"));
            put(new GP6Articulation("latinoKit", 3, 1), new GP7Articulation("Tambourine", "Tambourine (hit)"));
            put(new GP6Articulation("latinoKit", 3, 2), new GP7Articulation("Tambourine", "Tambourine (return)"));
            put(new GP6Articulation("latinoKit", 3, 3), new GP7Articulation("Tambourine", "Tambourine (roll)"));
            put(new GP6Articulation("latinoKit", 3, 4), new GP7Articulation("Tambourine", "Tambourine (hand)"));
            // Unlike the bongo and conga pieces, cuica open and mute sit on separate first-int
            // values, 4 and 5, each with only stroke 0.
            put(new GP6Articulation("latinoKit", 4, 0), new GP7Articulation("Cuica", "Cuica (open)"));
            put(new GP6Articulation("latinoKit", 5, 0), new GP7Articulation("Cuica", "Cuica (mute)"));
            // Pieces 6 to 9 follow the conbon order, bongo low, bongo high, conga low, conga high,
            // shifted up by six; e.g. latinoKit,9,2 gives Conga High, Conga high (mute).
            put(new GP6Articulation("latinoKit", 6, 0), new GP7Articulation("Bongo Low", "Hand (hit)"));
            put(new GP6Articulation("latinoKit", 6, 1), new GP7Articulation("Bongo Low", "Hand (slap)"));
            put(new GP6Articulation("latinoKit", 6, 2), new GP7Articulation("Bongo Low", "Hand (mute)"));
            put(new GP6Articulation("latinoKit", 7, 0), new GP7Articulation("Bongo High", "Hand (hit)"));
            put(new GP6Articulation("latinoKit", 7, 1), new GP7Articulation("Bongo High", "Hand (slap)"));
            put(new GP6Articulation("latinoKit", 7, 2), new GP7Articulation("Bongo High", "Hand (mute)"));
            put(new GP6Articulation("latinoKit", 8, 0), new GP7Articulation("Conga Low", "Conga low (hit)"));
            put(new GP6Articulation("latinoKit", 8, 1), new GP7Articulation("Conga Low", "Conga low (slap)"));
            put(new GP6Articulation("latinoKit", 8, 2), new GP7Articulation("Conga Low", "Conga low (mute)"));
            put(new GP6Articulation("latinoKit", 9, 0), new GP7Articulation("Conga High", "Conga high (hit)"));
            put(new GP6Articulation("latinoKit", 9, 1), new GP7Articulation("Conga High", "Conga high (slap)"));
            put(new GP6Articulation("latinoKit", 9, 2), new GP7Articulation("Conga High", "Conga high (mute)"));

            // The drum kit uses the first int as a piece index from 0 (kick) to 16 (china), and
            // the second int as the stroke where a piece has more than one.
            put(new GP6Articulation("drmkt", 0, 0), new GP7Articulation("Acoustic Kick Drum", "Kick (hit)"));
            put(new GP6Articulation("drmkt", 0, 0), new GP7Articulation("Kick Drum", "Kick (hit)"));

            // Piece 1 is the snare, with strokes 1 and 2 giving rim shot and side stick as in the
            // snare block above.
            put(new GP6Articulation("drmkt", 1, 0), new GP7Articulation("Snare", "Snare (hit)"));
            put(new GP6Articulation("drmkt", 1, 0), new GP7Articulation("Electric Snare", "Snare (hit)"));
            put(new GP6Articulation("drmkt", 1, 1), new GP7Articulation("Snare", "Snare (rim shot)"));
            put(new GP6Articulation("drmkt", 1, 2), new GP7Articulation("Snare", "Snare (side stick)"));

            // Pieces 2 to 4 are the three cowbells in low, medium, high order, matching sambaKit
            // pieces 1 to 3.
            put(new GP6Articulation("drmkt", 2, 0), new GP7Articulation("Cowbell Low", "Cowbell low (hit)"));
            put(new GP6Articulation("drmkt", 3, 0), new GP7Articulation("Cowbell Medium", "Cowbell medium (hit)"));
            put(new GP6Articulation("drmkt", 4, 0), new GP7Articulation("Cowbell High", "Cowbell high (hit)"));

            // Toms run from piece 5, the lowest, up to piece 9, the highest.
            put(new GP6Articulation("drmkt", 5, 0), new GP7Articulation("Tom Very Low", "Very Low Tom (hit)"));
            put(new GP6Articulation("drmkt", 5, 0), new GP7Articulation("Tom Very Low", "Low Floor Tom (hit)"));
            put(new GP6Articulation("drmkt", 5, 0), new GP7Articulation("Very Low Floor Tom", "Low Floor Tom (hit)"));

            // Pieces 6 to 8 are the low, medium and high toms, each with only the hit stroke.
            put(new GP6Articulation("drmkt", 6, 0), new GP7Articulation("Tom Low", "Low Tom (hit)"));
            put(new GP6Articulation("drmkt", 7, 0), new GP7Articulation("Tom Medium", "Mid Tom (hit)"));
            put(new GP6Articulation("drmkt", 8, 0), new GP7Articulation("Tom High", "High Tom (hit)"));
            put(new GP6Articulation("drmkt", 9, 0), new GP7Articulation("Tom Very High", "High Floor Tom (hit)"));

            // Piece 10 is the hi-hat with closed, half and open strokes, and piece 11 is the pedal
            // hi-hat on the same Charley piece, as in the separate hihat and pedalhihat ids.
            put(new GP6Articulation("drmkt", 10, 0), new GP7Articulation("Charley", "Hi-Hat (closed)"));
            put(new GP6Articulation("drmkt", 10, 1), new GP7Articulation("Charley", "Hi-Hat (half)"));
            put(new GP6Articulation("drmkt", 10, 2), new GP7Articulation("Charley", "Hi-Hat (open)"));
            put(new GP6Articulation("drmkt", 11, 0), new GP7Articulation("Charley", "Pedal Hi-Hat (hit)"));

            // Pieces 12 and 13 are medium and high crash; the single crash id above maps to Crash
            // High, the same value as piece 13 here.
            put(new GP6Articulation("drmkt", 12, 0), new GP7Articulation("Crash Medium", "Crash medium (hit)"));
            put(new GP6Articulation("drmkt", 13, 0), new GP7Articulation("Crash High", "Crash high (hit)"));
            put(new GP6Articulation("drmkt", 14, 0), new GP7Articulation("Splash", "Splash (hit)"));

            // Piece 15 is the ride, with the same three strokes and values as the ride id and
            // sambaKit piece 0.
            put(new GP6Articulation("drmkt", 15, 0), new GP7Articulation("Ride", "Ride (middle)"));
            put(new GP6Articulation("drmkt", 15, 1), new GP7Articulation("Ride", "Ride (edge)"));
            put(new GP6Articulation("drmkt", 15, 2), new GP7Articulation("Ride", "Ride (bell)"));

            // China is the last drum-kit piece, so 16 is the largest first int used for drmkt; any
            // higher index has no entry and the lookup returns null.
            put(new GP6Articulation("drmkt", 16, 0), new GP7Articulation("China", "China (hit)"));
        }
    };
}
