package com.tallarix.camera.panasonic.device;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.OIDUtils;

import java.io.IOException;

/**
 * Routes the PaintBox's messages to the camera in the pass-through slot
 * (0: none, messages are dropped).
 */
public class PaintBoxPassThrough {

	private GearFrame frame;
	private volatile int slot = 0;

	public PaintBoxPassThrough(GearFrame frame) {
		this.frame = frame;
	}

	public void passThrough(int slot) throws IOException {
		System.out.println("PaintBox pass-through: slot " + slot);
		this.slot = slot;
	}

	// the active camera was chosen remotely
	public void remotePassThrough(int slot) {
		System.out.println("PaintBox remote pass-through: slot " + slot);
		this.slot = slot;
	}

	// hands a PaintBox message to the camera's sender, which applies it
	public void messageReceived(byte[] message) {
		Device d = frame.getDevices().get(slot);
		if (slot == 0 || !(d instanceof PanasonicCameraDevice)) {
			System.out.println("PaintBox message dropped, no pass-through camera");
			return;
		}
		CommandSender cs = ((PanasonicCameraDevice)d).getCommandSender();
		if (cs != null) {
			cs.sendParamChange(new PanasonicCameraParamChangeRequest(
					OIDUtils.getFrom(ProtocolParamAdapter.OID_PAINTBOX_CONNSTATUS), 0, message, false, false));
		}
	}

	public void close() {
		slot = 0;
	}
}
