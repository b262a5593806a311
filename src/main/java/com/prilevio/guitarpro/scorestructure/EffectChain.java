/*
 * Holds one distortion amount, starting at 0, and appends it to a StringBuilder as a
 * "distortionAmount, value" line ending in a newline.
 */
package com.prilevio.guitarpro.scorestructure;

public class EffectChain {
	private int	distortionAmount = 0;

	public int getDistortionAmount() {
		return distortionAmount;
	}

	public void setDistortionAmount(int distortionAmount) {
		this.distortionAmount = distortionAmount;
	}

	public void description(StringBuilder sb) {
		sb.append("distortionAmount, ");
		sb.append(distortionAmount);
		sb.append("\n");
	}
}
