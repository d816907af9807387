// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

public abstract class Constraint {
	private int realPrecision = 0;

	public int getRealPrecision() {
		return realPrecision;
	}

	public void setRealPrecision(int realPrecision) {
		this.realPrecision = realPrecision;
	}
}
