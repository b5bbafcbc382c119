/*
 * Maps animation progress v to 1 − e^(−v/decay)·cos(frequency·v). The result is 0 at v = 0 and
 * swings around 1, settling faster as decay shrinks.
 */
package com.galnonia.scarystories.helpers;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {

	private double decay = 1;
	private double frequency = 10;

	public ElasticInterpolator(double decay, double frequency) {
		this.decay = decay;
		this.frequency = frequency;
	}

	@Override
	public float getInterpolation(float v) {
		return (float) (1 + -1 * Math.pow(Math.E, -v / decay)
				* Math.cos(frequency * v));
	}

}
