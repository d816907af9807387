// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A frame of devices, one per slot. */
public class GearFrame {
	private final String id;
	private final DeviceTable devices = new DeviceTable();
	private final List<GearFrameListener> listeners = new CopyOnWriteArrayList<GearFrameListener>();

	public GearFrame(String id) {
		this.id = id;
	}

	public String getPrimaryIdentifier() {
		return id;
	}

	public DeviceTable getDevices() {
		return devices;
	}

	/** Puts the device in its slot (again, when it is there already) and tells the listeners. */
	public void addDevice(Device device) {
		devices.put(device);
		for (GearFrameListener l : listeners) {
			l.deviceAdded(this, device);
		}
	}

	public void addGearFrameListener(GearFrameListener listener) {
		listeners.add(listener);
	}
}
