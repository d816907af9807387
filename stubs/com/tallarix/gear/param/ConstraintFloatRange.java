// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

public class ConstraintFloatRange extends Constraint {
	private final float minval;
	private final float maxval;
	private final float displayMin;
	private final float displayMax;
	private final float step;

	public ConstraintFloatRange(float minval, float maxval, float displayMin, float displayMax, float step, int precision) {
		this.minval = minval;
		this.maxval = maxval;
		this.displayMin = displayMin;
		this.displayMax = displayMax;
		this.step = step;
		setRealPrecision(precision);
	}
}
