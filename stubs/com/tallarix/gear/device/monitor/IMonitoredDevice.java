// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device.monitor;

public interface IMonitoredDevice {
	boolean tickOnline();

	boolean serviceDevice();
}
