/*
 * Produces a pitch-bend curve one sample at a time. startBend stores three bend values, four
 * offsets and a length in samples, and each fillBufferValuesCount call continues from where the
 * last one stopped, because the sample counter persists between calls. The offsets are fractions
 * of the duration and are compared against current/duration. Their order picks the curve shape:
 * start-middle-hold-final, start-middle-final, or a direct start-to-final ramp. resetBend makes
 * later fill calls do nothing until the next startBend.
 */
package com.prilevio.guitarpro.rse.instruments.effects;

public class Bend {
	
	private boolean bending = false;
	
	public Bend() {

	}
	
	public void resetBend() {
		bending = false;
	}
	
	
	private float start, middle, final_value;
	private float startOffset, middleOffset1, middleOffset2, finalOffset;
	
	private int current, duration;
	
	/**
	 * Resets the sample counter to zero, so calling this during a bend restarts the curve from its
	 * beginning.
	 */
	public void startBend(float start, float middle, float final_value, float startOffset, float middleOffset1, float middleOffset2, float finalOffset,int duration) {
		this.start = start;
		this.middle = middle;
		this.final_value = final_value;
		
		this.startOffset = startOffset;
		this.middleOffset1 = middleOffset1;
		this.middleOffset2 = middleOffset2;
		this.finalOffset = finalOffset;
		
		this.current = 0;
		this.duration = duration;
		this.bending = true;
	}
	
	public boolean isBending() {
		return bending;
	}
	
	/**
	 * Both shaping helpers return alpha unchanged, so every ramp below is linear whichever
	 * direction it goes.
	 */
	private float transFall(float alpha) {
		return alpha;
	}
	
	private float transRaise(float alpha) {
		return alpha;
	}
	
	/**
	 * count is the number of samples written from index 0 of bendBuffer. Inside the duration each
	 * value is added to what the buffer already holds; after it, the final value overwrites it.
	 */
	public void fillBufferValuesCount(float[] bendBuffer, int count) {
		if (!bending)
			return;
		
		float alpha = 0.0f;
		int i = 0; 
		
		while (count-- != 0) {
			float bendValue = 0;
			
			if (current < duration) {
				// Example: duration 100, startOffset 0.1, middleOffset1 0.3. At current 20, alpha
				// is 0.2, which is rescaled below to (0.2-0.1)/(0.3-0.1) = 0.5, halfway from start
				// to middle.
				alpha = ((float)current) / (float)duration;
				
				// Both middle offsets follow the start and middleOffset2 is later, so the middle
				// value is held between middleOffset1 and middleOffset2.
				if (middleOffset1 > startOffset && middleOffset2 > startOffset && middleOffset2 > middleOffset1) {
					if (alpha >= startOffset && alpha < middleOffset1) {
						alpha = (alpha-startOffset)/(middleOffset1-startOffset);
						
						if (middle > start) {
							bendValue = start + transRaise(alpha)*(middle-start);
						} else {
							bendValue = start + transFall(alpha)*(middle-start);
						}
					} else if (alpha >= middleOffset1 && alpha < middleOffset2) {
						// Note that this range would be empty when middleOffset1 > middleOffset2,
						// which the enclosing condition excludes.
						bendValue = middle;
					} else if (alpha >= middleOffset2 && alpha < finalOffset) {
						alpha = (alpha-middleOffset2)/(finalOffset-middleOffset2);
						if (final_value > middle) {
							bendValue = middle + transRaise(alpha)*(final_value-middle);
						} else {
							bendValue = middle + transFall(alpha)*(final_value-middle);
						}
					} else {
						bendValue = final_value;
					}
				} else if (middleOffset1 > startOffset && (middleOffset1 <= middleOffset2 || middleOffset2 <= startOffset)) {
					if (alpha >= startOffset && alpha < middleOffset1) {
						alpha = (alpha-startOffset)/(middleOffset1-startOffset);
						
						if (middle > start) {
							bendValue = start + transRaise(alpha)*(middle-start);
						} else {
							bendValue = start + transFall(alpha)*(middle-start);
						}
					} else if (alpha >= middleOffset1 && alpha < finalOffset) {
						alpha = (alpha-middleOffset1)/(finalOffset-middleOffset1);
						
						if (final_value > middle) {
							bendValue = middle + transRaise(alpha)*(final_value-middle);
						} else {
							bendValue = middle + transFall(alpha)*(final_value-middle);
						}
					} else {
						bendValue = final_value;
					}
				} else if (middleOffset2 > startOffset && (middleOffset2 <= middleOffset1 || middleOffset1 <= startOffset)){
					if (alpha >= startOffset && alpha < finalOffset) {
						alpha = (alpha-startOffset)/(finalOffset-startOffset);
						if (final_value > start) {
							bendValue = start + transRaise(alpha)*(final_value-start);
						} else {
							bendValue = start + transFall(alpha)*(final_value-start);
						}
					} else if (alpha < startOffset) {
						bendValue = start;
					} else {
						bendValue = final_value;
					}
				} else {
					// middleOffset2 <= startOffset && middleOffset1 <= startOffset;
					if (alpha >= startOffset && alpha < finalOffset) {
						alpha = (alpha-startOffset)/(finalOffset-startOffset);
						if (final_value > start) {
							bendValue = start + transRaise(alpha)*(final_value-start);
						} else {
							bendValue = start + transFall(alpha)*(final_value-start);
						}
					} else if (alpha < startOffset) {
						bendValue = start;
					} else {
						bendValue = final_value;
					}
					
				}
				
				bendBuffer[i++] += bendValue;

			} else {
				// With a duration of zero no sample passes the current < duration test, so every
				// written sample is the final value.
				if (i < bendBuffer.length)
					bendBuffer[i++] = final_value;
			}
			
			// current keeps counting past the duration, so later calls stay in the final-value
			// branch.
			current++;
			
		}
	}
}
