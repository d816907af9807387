// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

/** A UI object (view file or image) that a device serves by id. */
public class ExternalObject {
	private final int id;
	private final String type;
	private final byte[] data;
	private boolean showStatus;

	public ExternalObject(int id, String type, byte[] data) {
		this.id = id;
		this.type = type;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
}
