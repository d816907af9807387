/*
 * Takes an initialised AK-UB300 over TCP through missed heartbeats, a user-driven close and
 * reopen, and a lost camera that comes back on the same port. Each test builds its own
 * CameraStandIn and frame, and tearDown closes both. Re-initialisation is detected by a value
 * preset on the camera that init has to read back.
 */
package com.tallarix.camera.panasonic.device;

import static com.tallarix.camera.panasonic.device.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.CameraStandIn;

// Heartbeat, disconnect and reconnect of an AK-UB300 over TCP
class ConnectionTest {
	private CameraStandIn camera;
	private PanasonicCameraFrame frame;

	@AfterEach
	void tearDown() {
		for (Device d : frame.getDevices()) d.close();
		camera.close();
	}

	@Test
	void missedHeartbeatsMarkTheCameraAndTheNextReplyReinitialisesIt() throws Exception {
		camera = new CameraStandIn("AK-UB300", 0, 0);
		frame = new PanasonicCameraFrame("f", tcp(camera.getTcpPort()));
		PanasonicCameraDevice cam = awaitInitialised(frame, 1);
		CommandSender cs = cam.getCommandSender();
		// Four missed heartbeats are counted synchronously; right after them configstatus is 4 and
		// initprogress 0, with no wait.
		for (int i = 0; i < 4; i++) {
			cs.incrementHeartbeat();
		}
		assertEquals(4, intValue(cam, "params.setup.configstatus"));
		assertEquals(0, intValue(cam, "params.setup.initprogress"));

		// 0x0C is preset, then one heartbeat is sent; its answer must start a full re-init that
		// reads 0x0C and reaches configstatus 2 and progress 100.
		camera.handle("OSA:39:0C");
		// getCameraMessageForParam returns an array; only its first message is used as the
		// heartbeat.
		cs.sendHeartbeat(ProtocolParamAdapter.getInstance(cs.getModel(), cam)
				.getCameraMessageForParam(OIDUtils.getFrom("params.autoiris.on"))[0]);
		await("re-initialised", () -> intValue(cam, "params.detail.level.minus") == 0x0C
				&& intValue(cam, "params.setup.configstatus") == 2 && intValue(cam, "params.setup.initprogress") == 100);
	}

	@Test
	void connstatusClosesAndReopensAndALostCameraIsReconnected() throws Exception {
		camera = new CameraStandIn("AK-UB300", 0, 0);
		int port = camera.getTcpPort();
		frame = new PanasonicCameraFrame("f", tcp(port));
		PanasonicCameraDevice cam = awaitInitialised(frame, 1);

		set(cam, "params.setup.connstatus", "0");
		// Executors names its default pool threads "pool-...", so this waits until no such thread
		// is left in the JVM.
		await("heartbeat thread ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("pool-")));
		// Closing resets configstatus, initprogress and the model string.
		assertEquals(0, intValue(cam, "params.setup.configstatus"));
		assertEquals(0, intValue(cam, "params.setup.initprogress"));
		assertEquals("", value(cam, "params.setup.model"));
		set(cam, "params.setup.connstatus", "1");
		awaitInitialised(frame, 1);
		assertEquals("AK-UB300", value(cam, "params.setup.model"));

		// The camera goes away; a new CameraStandIn on the same port with 0x03 preset must be
		// found again with no further edit.
		camera.close();
		await("lost", () -> intValue(cam, "params.setup.connstatus") == 0);
		camera = new CameraStandIn("AK-UB300", port, 0);
		camera.handle("OSA:3B:03");
		await("back", () -> intValue(cam, "params.setup.connstatus") == 1 && intValue(cam, "paintbox.detail.source") == 3);
	}
}
