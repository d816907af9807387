// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device.monitor;

/** Watches one device for the monitor pool. */
public class DeviceMonitor {
	private final IMonitoredDevice device;

	public DeviceMonitor(IMonitoredDevice device) {
		this.device = device;
	}

	void tick() {
		device.tickOnline();
		device.serviceDevice();
	}
}
