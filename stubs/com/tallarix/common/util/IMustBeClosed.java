// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.util;

public interface IMustBeClosed {
	void close();
}
