// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

/** The devices of a frame by slot, iterated in slot order. */
public class DeviceTable implements Iterable<Device> {
	private final ConcurrentSkipListMap<Integer, Device> devices = new ConcurrentSkipListMap<Integer, Device>();

	public Device get(int slot) {
		return devices.get(slot);
	}

	void put(Device device) {
		devices.put(device.getSlot(), device);
	}

	public Iterator<Device> iterator() {
		return devices.values().iterator();
	}
}
