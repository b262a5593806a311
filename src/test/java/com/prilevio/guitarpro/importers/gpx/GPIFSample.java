/*
 * Holds a GPIF document built as lines joined by line breaks, whose sections point to each other
 * by id. A master bar lists bar ids, a bar lists four voice slots, a voice lists beat ids, and a
 * beat refers to its notes and to a rhythm. note() produces the repeated note element, and
 * startPlayer builds the activity with a lesson id of "none" and part 0.
 */
package com.prilevio.guitarpro.importers.gpx;

import android.content.Intent;

import com.privilio.playguitarhits.PlayerActivity;

import org.robolectric.Robolectric;

/**
 * A small GPIF document (one steel-string guitar track, two bars in 4/4 and 3/4, tempo 90,
 * lyrics) and the player start that initialises the engine (loaders, soundbank definitions).
 */
public class GPIFSample {

	/**
	 * In each Voices list, -1 marks an empty slot, so only the first voice of a bar is used. Bar 0
	 * (4/4) holds two beats with rhythm 0, two halves filling four quarters. Bar 1 (3/4) holds one
	 * beat with rhythm 1, a half with one dot (2 + 1 = 3 quarters), which fills the bar.
	 */
	public static final String GPIF = String.join("\n",
			"<GPIF>",
			"<Score>", "<Title>Opening Song</Title>", "<Artist>The Testers</Artist>", "</Score>",
			"<MasterTrack>", "<Tracks>0</Tracks>", "<Automations>", "<Automation>", "<Type>Tempo</Type>",
			"<Linear>false</Linear>", "<Bar>0</Bar>", "<Position>0</Position>", "<Value>90 2</Value>",
			"</Automation>", "</Automations>", "</MasterTrack>",
			"<Tracks>", "<Track id=\"0\">", "<Name>Lead</Name>", "<Instrument ref=\"s-gtr6\"/>",
			"<Properties>", "<Property name=\"Tuning\">", "<Pitches>40 45 50 55 59 64</Pitches>", "</Property>", "</Properties>",
			"<Lyrics>", "<Line>", "<Text>one two three</Text>", "<Offset>0</Offset>", "</Line>", "</Lyrics>",
			"<RSE>", "<Bank>D-Steel</Bank>", "<ChannelStrip version=\"E56\">",
			"<Parameters>0 0 0 0 0 0 0 0 0 0 0 0 0.8</Parameters>", "</ChannelStrip>", "</RSE>",
			"</Track>", "</Tracks>",
			"<MasterBars>",
			"<MasterBar>", "<Time>4/4</Time>", "<Bars>0</Bars>", "</MasterBar>",
			"<MasterBar>", "<Time>3/4</Time>", "<Bars>1</Bars>", "</MasterBar>",
			"</MasterBars>",
			"<Bars>",
			"<Bar id=\"0\">", "<Voices>0 -1 -1 -1</Voices>", "</Bar>",
			"<Bar id=\"1\">", "<Voices>1 -1 -1 -1</Voices>", "</Bar>",
			"</Bars>",
			"<Voices>",
			"<Voice id=\"0\">", "<Beats>0 1</Beats>", "</Voice>",
			"<Voice id=\"1\">", "<Beats>2</Beats>", "</Voice>",
			"</Voices>",
			"<Beats>",
			"<Beat id=\"0\">", "<Rhythm ref=\"0\"/>", "<Notes>0</Notes>", "</Beat>",
			"<Beat id=\"1\">", "<Rhythm ref=\"0\"/>", "<Notes>1</Notes>", "</Beat>",
			"<Beat id=\"2\">", "<Rhythm ref=\"1\"/>", "<Notes>2</Notes>", "</Beat>",
			"</Beats>",
			"<Notes>",
			note(0, 5, 3), note(1, 4, 2), note(2, 0, 0),
			"</Notes>",
			"<Rhythms>",
			"<Rhythm id=\"0\">", "<NoteValue>Half</NoteValue>", "</Rhythm>",
			"<Rhythm id=\"1\">", "<NoteValue>Half</NoteValue>", "<AugmentationDot count=\"1\"/>", "</Rhythm>",
			"</Rhythms>",
			"</GPIF>");

	/**
	 * The three notes are string 5 fret 3, string 4 fret 2 and string 0 fret 0, each with an id
	 * that matches the Notes entry of its beat.
	 */
	static String note(int id, int string, int fret) {
		return String.join("\n", "<Note id=\"" + id + "\">", "<Properties>",
				"<Property name=\"String\">", "<String>" + string + "</String>", "</Property>",
				"<Property name=\"Fret\">", "<Fret>" + fret + "</Fret>", "</Property>",
				"</Properties>", "</Note>");
	}

	/** Starts the player as the app does; with no lesson it finishes, but stays the instance. */
	public static PlayerActivity startPlayer() {
		return Robolectric.buildActivity(PlayerActivity.class,
				new Intent().putExtra("lesson_id", "none").putExtra("part_id", 0)).create().get();
	}
}
