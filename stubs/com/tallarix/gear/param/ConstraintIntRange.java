// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

public class ConstraintIntRange extends Constraint {
	private final int minval;
	private final int maxval;
	private final int displayMin;
	private final int displayMax;
	private final int step;

	public ConstraintIntRange(int minval, int maxval, int displayMin, int displayMax, int step) {
		this.minval = minval;
		this.maxval = maxval;
		this.displayMin = displayMin;
		this.displayMax = displayMax;
		this.step = step;
	}

	public Number getMinval() {
		return minval;
	}

	public Number getMaxval() {
		return maxval;
	}
}
