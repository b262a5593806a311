/*
 * Audio and timing constants; SAMPLE_RATE is the only non-final field, so code can change it at
 * runtime, and it starts at HIGHT_SAMPLE_RATE.
 */
package com.prilevio.guitarpro.scorestructure;

public class RSEConstants {
	
	public static final int HIGHT_SAMPLE_RATE = 44100;
	
	public static final int LOW_SAMPLE_RATE = 44100;
	
	public static final int MIN_BUFFER_SIZE = 1486;
	public static final int MAX_BUFFER_SIZE = 24576;

	public static final int QUARTER_TICK = 480;
	
	public static int SAMPLE_RATE = HIGHT_SAMPLE_RATE;
	
	public static final int MAX_MAPPING = 240;
	
	public static final int INTERP_LENGTH = 64;
	
}
