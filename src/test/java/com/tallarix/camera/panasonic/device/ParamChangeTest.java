/*
 * Shares one initialised AK-UB300 device, whose settings carry node-name "CamA", across all tests.
 * User edits go through set, and their arrival is checked by querying the camera through handle
 * inside await. The tests cover number and string edits, edits refused while the device is not
 * configured, a white balance mode the camera rejects, the raw command line, and node-name
 * persistence.
 */
package com.tallarix.camera.panasonic.device;

import static com.tallarix.camera.panasonic.device.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CameraStandIn;

// An initialised AK-UB300 over TCP: user edits become commands on the wire
class ParamChangeTest {
	private static CameraStandIn camera;
	private static ConnectionSettings settings;
	private static PanasonicCameraFrame frame;
	private static PanasonicCameraDevice cam;

	@BeforeAll
	static void start() throws Exception {
		camera = new CameraStandIn("AK-UB300", 0, 0);
		settings = tcp(camera.getTcpPort());
		// Set before the frame is built, so the device finds it when it starts.
		settings.setPersistentSetting("node-name", "CamA");
		frame = new PanasonicCameraFrame("f", settings);
		cam = awaitInitialised(frame, 1);
	}

	@AfterAll
	static void stop() {
		for (Device d : frame.getDevices()) d.close();
		camera.close();
	}

	@Test
	void numberAndStringEditsReachTheCamera() throws Exception {
		set(cam, "paintbox.detail.level", "128");
		set(cam, "paintbox.black.r", "100");
		set(cam, "paint.shutter.selection", "1/100");
		set(cam, "paint.menus.right", "1");
		// Each edit must reach the camera in its wire form: 128 as 80 hex, 100 as 064, the shutter
		// string as typed.
		await("the camera's values", () -> camera.handle("QSA:30").equals("OSA:30:80")
				&& camera.handle("QSG:4C").equals("OSG:4C:064") && camera.handle("QSH").equals("OSH:1/100")
				&& camera.handle("QRT").equals("ORT:1"));
		assertEquals(128, intValue(cam, "paintbox.detail.level"));
		assertEquals(100, intValue(cam, "paintbox.black.r"));
		assertEquals("1/100", value(cam, "paint.shutter.selection"));
	}

	@Test
	void editWhileNotConfiguredIsRefused() throws Exception {
		Param<?> status = param(cam, "params.setup.configstatus");
		// Report puts configstatus at 1 to imitate a device that is not configured; finally sets
		// it back to 2, or every later test on this shared device would be refused.
		status.setValue(cam, 1, Param.UpdateType.Report);
		try {
			set(cam, "paintbox.detail.level", "99");
			// The remote path must also refuse it and return false.
			assertFalse(cam.requestRemoteParamChange("remote", param(cam, "paintbox.detail.level"), 0, 99));
			// A fixed wait, since the check is that nothing arrives; 99 would reach the camera as
			// 63 hex.
			Thread.sleep(200);
			assertNotEquals(99, intValue(cam, "paintbox.detail.level"));
			assertNotEquals("OSA:30:63", camera.handle("QSA:30"));
		} finally {
			status.setValue(cam, 2, Param.UpdateType.Report);
		}
	}

	@Test
	void whiteBalanceModeOutsideTheMenuRangeIsRejected() throws Exception {
		set(cam, "paintbox.whitebalance.mode", "2");
		await("mode 2", () -> camera.handle("QAW").equals("OAW:2"));
		set(cam, "paintbox.whitebalance.mode", "5");
		// Sent straight to the command sender, past the device; the param and the camera must
		// still both hold 2.
		cam.getCommandSender().sendMultiParamChange(ProtocolParamAdapter.getInstance("AK-UB300", cam)
				.getCameraMessageForParam(OIDUtils.getFrom("paintbox.whitebalance.mode"), 5));
		Thread.sleep(200);
		assertEquals(2, intValue(cam, "paintbox.whitebalance.mode"));
		assertEquals("OAW:2", camera.handle("QAW"));
	}

	@Test
	void rawCommandLineIsSentAndAnswered() throws Exception {
		// Preset so the raw query QSA:31 gets a known answer, which must land in cmdresp.
		camera.handle("OSA:31:2A");
		set(cam, "params.util.cmdline", "QSA:31");
		set(cam, "params.util.cmdsend", "1");
		await("the reply", () -> "OSA:31:2A".equals(value(cam, "params.util.cmdresp")));
	}

	@Test
	void nodeNameFillsItsParamAndPersistsItsChange() throws Exception {
		// The OID is written in hex form; it starts with the node-name from the settings.
		assertEquals("CamA", value(cam, "0xFF01"));
		set(cam, "0xFF01", "CamB");
		assertEquals("CamB", value(cam, "0xFF01"));
		// The edit is also written back into the same ConnectionSettings object.
		assertEquals("CamB", settings.getSetting("node-name"));
	}
}
