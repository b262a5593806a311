/*
 * Models one chord degree as an interval plus an alteration, with a flag that marks it as omitted.
 * The constructors fix the alteration up front. symbol() turns the pair into a short chord-label
 * piece, and compareTo sorts degrees by interval alone.
 */
package com.prilevio.guitarpro.scorestructure;

public class Degree implements Comparable<Degree> {
	public final static int				MAX_DEGREE_COUNT	= 7;
	private GPTypes.Interval			interval;
	private GPTypes.Alteration			alteration;
	private boolean						omitted;

	public Degree(GPTypes.Interval i) {
		interval = i;
		// Second, Third, Sixth and Seventh default to Major, and every other interval, Octave
		// included, defaults to Perfect; so new Degree(Interval.Seventh).symbol() returns "7M",
		// not "7".
		if (interval == GPTypes.Interval.Third || interval == GPTypes.Interval.Seventh || interval == GPTypes.Interval.Second
				|| interval == GPTypes.Interval.Sixth)
			alteration = GPTypes.Alteration.Major;
		else
			alteration = GPTypes.Alteration.Perfect;
		omitted = false;
	}

	public Degree(GPTypes.Interval interval, GPTypes.Alteration Alt) {
		this.interval = interval;
		alteration = Alt;
		omitted = false;
	}

	/**
	 * Only the listed interval and alteration pairs give text: a Seventh maps Minor to "7" and
	 * Major to "7M", and Second and Sixth have only a Major form.
	 */
	public String symbol() {
		switch (interval) {
		case Unison:
			if (alteration == GPTypes.Alteration.Perfect) return "T";
			break;
		case Second:
			if (alteration == GPTypes.Alteration.Major) return "2";
			break;
		case Third:
			if (alteration == GPTypes.Alteration.Minor) return "m3";
			if (alteration == GPTypes.Alteration.Major) return "3";
			break;
		case Fourth:
			if (alteration == GPTypes.Alteration.Perfect) return "4";
			break;
		case Fifth:
			if (alteration == GPTypes.Alteration.Diminished) return "b5";
			if (alteration == GPTypes.Alteration.Augmented) return "#5";
			if (alteration == GPTypes.Alteration.Perfect) return "5";
			break;
		case Sixth:
			if (alteration == GPTypes.Alteration.Major) return "6";
			break;
		case Seventh:
			if (alteration == GPTypes.Alteration.Diminished) return "dim7";
			if (alteration == GPTypes.Alteration.Minor) return "7";
			if (alteration == GPTypes.Alteration.Major) return "7M";
			break;
		case Ninth:
			if (alteration == GPTypes.Alteration.Diminished) return "b9";
			if (alteration == GPTypes.Alteration.Augmented) return "#9";
			if (alteration == GPTypes.Alteration.Perfect) return "9";
			break;
		case Eleventh:
			if (alteration == GPTypes.Alteration.Diminished) return "b11";
			if (alteration == GPTypes.Alteration.Augmented) return "#11";
			if (alteration == GPTypes.Alteration.Perfect) return "11";
			break;
		case Thirteenth:
			if (alteration == GPTypes.Alteration.Diminished) return "b13";
			if (alteration == GPTypes.Alteration.Augmented) return "#13";
			if (alteration == GPTypes.Alteration.Perfect) return "13";
			break;
		}
		// Reached for every unlisted pair, such as Octave with any alteration, a Minor Second or
		// an Augmented Unison, so callers get an empty string, never null.
		return "";

	}
	
	public GPTypes.Interval getInterval() {
		return interval;
	}

	public GPTypes.Alteration getAlteration() {
		return alteration;
	}

	public boolean isOmitted() {
		return omitted;
	}

	public void setInterval(GPTypes.Interval value) {
		interval = value;
	}

	public void setAlteration(GPTypes.Alteration value) {
		alteration = value;
	}

	public void setOmitted(boolean value) {
		omitted = value;
	}

	/**
	 * Subtracts Interval.value(), so Third (2) against Ninth (8) gives -6; alteration and omitted
	 * are ignored, so a Minor and a Major Third compare as 0.
	 */
	@Override
	public int compareTo(Degree degree) {
		GPTypes.Interval otherInterval = degree.getInterval();
		return (interval.value() - otherInterval.value());
	}
}
