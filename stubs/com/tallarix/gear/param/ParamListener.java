// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

public interface ParamListener {
	void paramChanged(Param<?> param);
}
