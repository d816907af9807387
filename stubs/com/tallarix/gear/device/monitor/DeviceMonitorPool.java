// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device.monitor;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Ticks every monitored device once a second. */
public class DeviceMonitorPool {
	private final Set<DeviceMonitor> monitors = new CopyOnWriteArraySet<DeviceMonitor>();
	private ScheduledExecutorService ticker;

	public synchronized void addDevice(DeviceMonitor monitor) {
		monitors.add(monitor);
		if (ticker == null) {
			ticker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "DeviceMonitorPool");
				t.setDaemon(true);
				return t;
			});
			ticker.scheduleAtFixedRate(() -> monitors.forEach(DeviceMonitor::tick), 1, 1, TimeUnit.SECONDS);
		}
	}

	public void removeDevice(DeviceMonitor monitor) {
		monitors.remove(monitor);
	}
}
