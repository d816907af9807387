// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

public interface DeviceListener2 {
	void statusChanged(Device device);

	void deviceChanged(Device device);

	void deviceClosed(Device device);

	void propertyUpdated(String propertyName, Object oldValue, Object newValue);
}
