/*
 * Adds a 5 Hz sine vibrato to a pitch signal. A start or stop call sets a target amplitude and
 * enters SLOPE, where the amplitude moves toward the target by a fixed step per sample. It then
 * enters SUSTAIN to hold that amplitude, or STOPPED if the target was zero. The phase carries over
 * between calls and is reset only when a call finds the vibrato stopped.
 */
package com.prilevio.guitarpro.rse.instruments.effects;

import com.prilevio.guitarpro.scorestructure.RSEConstants;

public class Vibrato {
	private static final float VIBRATO_SLOPE_SPEED = 0.01f; // amplitude units/sample
	private static final float VIBRATO_FREQ_HZ = 5.0f; // w/2*pi

	private static double phaseIncValue() {
		return (VIBRATO_FREQ_HZ*2*Math.PI/RSEConstants.SAMPLE_RATE);
	}
	
	/**
	 * Phase step in radians per sample, 2*pi*5/SAMPLE_RATE; computePhaseIncValue recomputes it
	 * from the current sample rate.
	 */
	public static double PHASE_INC = phaseIncValue();

	public static void computePhaseIncValue() {
		PHASE_INC = phaseIncValue();
	}

	private enum VibratoState { STOPPED, SLOPE, SUSTAIN };

	private VibratoState state = VibratoState.STOPPED;

	private float currentAmp = 0.0f;
	private float target = 0.0f;
	private float phase = 0.0f; 
	
	public Vibrato() {
	}

	public void startVibrato() {
		target = 0.35f;
		state = VibratoState.SLOPE;
	}

	public void startWideVibrato() {
		target = 0.5f;
		state = VibratoState.SLOPE;
	}

	public void stopVibrato() {
		target = 0.0f;
		state = VibratoState.SLOPE;
	}

	public boolean isStopped() {
		return (state == VibratoState.STOPPED);
	}

	public void fillBufferValuesCount(float[] signal, int count) {
		int index = 0;
		if (state == VibratoState.STOPPED) {
			phase = 0.0f;
			return;
		} else if (state == VibratoState.SLOPE) {
			while (count-- > 0) {
				signal[index++] += currentAmp*Math.sin(phase);
				phase += PHASE_INC;

				// At 0.01 per sample, rising from 0 to 0.35 takes about 35 samples. Once within
				// one step of the target, the amplitude snaps to it and the loop exits, leaving
				// the rest of count to the sustain loop below.
				float e = target - currentAmp;
				if (Math.abs(e) <= VIBRATO_SLOPE_SPEED) {
					currentAmp = target;
					state = currentAmp == 0 ? VibratoState.STOPPED : VibratoState.SUSTAIN;
					break;
				}
				if (e > 0)
					currentAmp += VIBRATO_SLOPE_SPEED;
				else
					currentAmp -= VIBRATO_SLOPE_SPEED;
			}
		}

		// Sustaining vibrato
		while (count-- > 0) {
			signal[index++] += currentAmp*Math.sin(phase);
			phase += PHASE_INC;
		}
	}
}
