// Stand-in for the host framework that loads this driver: only what the driver calls.
// Only reached with sharing on, which the driver keeps off: it keeps the shared
// devices by slot and serves nothing.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonShareServer {
	private final Map<Integer, Device> shared = new ConcurrentHashMap<Integer, Device>();
	private int port;
	private boolean running = false;

	public JsonShareServer(int port) {
		this.port = port;
	}

	public Device getSharedDevice(int slot) {
		return shared.get(slot);
	}

	public void shareDevice(int slot, Device device) {
		shared.put(slot, device);
	}

	public void unshareDevice(int slot) {
		shared.remove(slot);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() throws IOException {
		running = true;
	}

	public void close() {
		running = false;
		shared.clear();
	}
}
