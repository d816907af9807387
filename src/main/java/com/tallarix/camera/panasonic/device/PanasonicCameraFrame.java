package com.tallarix.camera.panasonic.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.GearFrame;

/**
 * The driver's frame: the server device in slot 0 and one camera device
 * per camera's connection settings in slots 1..n.
 */
public class PanasonicCameraFrame extends GearFrame {

	public PanasonicCameraFrame(String id, ConnectionSettings... cameraSettings) {
		super(id);
		// The server device is added first so it takes slot 0; settings[i] becomes slot i + 1, so
		// settings[0] is slot 1.
		addDevice(new PanasonicCameraServerDevice(this));
		for (int i = 0; i < cameraSettings.length; i++) {
			// the camera device adds itself to the frame
			new PanasonicCameraDevice(i + 1, this, cameraSettings[i]);
		}
	}
}
