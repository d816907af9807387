// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

public interface GearFrameListener {
	void statusChanged(GearFrame frame, int newState, String message);

	void deviceAdded(GearFrame frame, Device device);

	void deviceRemoved(GearFrame frame, Device device);

	void frameClosed(GearFrame frame, int reason);
}
