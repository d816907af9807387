/*
 * Builds a PanasonicCameraFrame against a CameraStandIn and checks what the camera device learns
 * while it initialises: model, connection status, values preset on the camera and which constraint
 * objects the AK-UB300 and other models get. Values are preset through handle before the frame is
 * built, because the device starts connecting when the frame is constructed, and awaitInitialised
 * then waits for configstatus 2 and initprogress 100. After each test, tearDown closes every
 * device of the frame field and the camera. The last test also covers hosts that do not answer,
 * over TCP and HTTP.
 */
package com.tallarix.camera.panasonic.device;

import static com.tallarix.camera.panasonic.device.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.gear.device.Device;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.CameraStandIn;

// A camera initialised from the frame's start, over TCP and HTTP
class CameraInitTest {
	private CameraStandIn camera;
	private PanasonicCameraFrame frame;

	@AfterEach
	void tearDown() {
		for (Device d : frame.getDevices()) d.close();
		if (camera != null) camera.close();
	}

	@Test
	void ub300OverTcpQueriesItsInitListWithItsOwnConstraints() throws Exception {
		camera = new CameraStandIn("AK-UB300", 0, 0);
		// Preset before the frame exists so the init queries read them; 0x123 comes back at
		// paintbox.black.r.
		camera.handle("OSG:4C:123");
		camera.handle("OSI:34:1194");
		// A single settings object gives one camera device in slot 1.
		frame = new PanasonicCameraFrame("f", tcp(camera.getTcpPort()));
		PanasonicCameraDevice cam = awaitInitialised(frame, 1);

		assertEquals("AK-UB300", value(cam, "params.setup.model"));
		assertEquals(1, intValue(cam, "params.setup.connstatus"));
		assertEquals(0x123, intValue(cam, "paintbox.black.r"));
		assertEquals(6, param(cam, "params.gamma.total.drsoff.float").getType());
		// The value preset through OSI:34 is read back as a float, compared within 0.0001.
		assertEquals(0.45f, (Float)value(cam, "params.gamma.total.drsoff.float"), 0.0001f);
		// assertSame: the device must use the very constraint objects from the UB300 tables, not
		// equal copies.
		assertSame(UB300ProtocolParamAdapter.UB300IntConstraints.get("paintbox.black.r"), param(cam, "paintbox.black.r").getConstraint());
		assertSame(UB300ProtocolParamAdapter.UB300FloatConstraints.get("params.gamma.total.drsoff.float"),
				param(cam, "params.gamma.total.drsoff.float").getConstraint());
		assertEquals(0, param(cam, "params.gamma.drsenable").getAccess());
		assertEquals("OSA:0D:0", camera.handle("QSA:0D"));
		assertTrue(cam.isInitialized());
		// Once camera 1 is initialised, the server device in slot 0 lists it with id "/1".
		Object[] listed = param(frame.getDevices().get(0), "params.camslots").getValue();
		assertEquals("/1", ((Map<?, ?>)listed[0]).get("id"));
	}

	@Test
	void otherModelOverTcpUsesTheBaseInitList() throws Exception {
		camera = new CameraStandIn("AW-HE130", 0, 0);
		// OSA:30:80 is read as hex, 0x80 = 128, and ORP:064 as 0x64 = 100.
		camera.handle("OSA:30:80");
		camera.handle("ORP:064");
		frame = new PanasonicCameraFrame("f", tcp(camera.getTcpPort()));
		PanasonicCameraDevice cam = awaitInitialised(frame, 1);

		assertEquals("AW-HE130", value(cam, "params.setup.model"));
		assertEquals(128, intValue(cam, "paintbox.detail.level"));
		assertEquals(100, intValue(cam, "paintbox.black.r"));
		// A model other than AK-UB300 gets a different constraint object for the same OID.
		assertNotSame(UB300ProtocolParamAdapter.UB300IntConstraints.get("paintbox.black.r"), param(cam, "paintbox.black.r").getConstraint());
	}

	@Test
	void httpCameraInitialisesThroughAwCam() throws Exception {
		camera = new CameraStandIn("AW-HE130", 0, 0);
		// Over HTTP the same preset arrives: 0x40 = 64.
		camera.handle("OSA:30:40");
		frame = new PanasonicCameraFrame("f", http(camera.getHttpPort()));
		PanasonicCameraDevice cam = awaitInitialised(frame, 1);

		assertEquals("AW-HE130", value(cam, "params.setup.model"));
		assertEquals(64, intValue(cam, "paintbox.detail.level"));
		assertEquals(1, intValue(cam, "params.setup.connstatus"));
	}

	@Test
	void cameraWhereNothingListensStaysUnconnected() throws Exception {
		int port;
		// Binding port 0 and closing the socket gives a port where nothing listens when the device
		// connects.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		frame = new PanasonicCameraFrame("f", tcp(port));
		// A fixed wait, since the check is that the status does not change: connstatus stays 0 and
		// configstatus never reaches 2.
		Thread.sleep(1500);
		PanasonicCameraDevice cam = (PanasonicCameraDevice)frame.getDevices().get(1);
		assertEquals(0, intValue(cam, "params.setup.connstatus"));
		assertNotEquals(2, intValue(cam, "params.setup.configstatus"));

		// A host under the reserved .invalid domain cannot resolve, so every HTTP send fails.
		PanasonicCameraFrame unknown = new PanasonicCameraFrame("u", settings("camera.invalid", port, true));
		PanasonicCameraDevice httpCam = (PanasonicCameraDevice)unknown.getDevices().get(1);
		try {
			// The order is checked: init starts (configstatus 1) before the failed send drops
			// connstatus to 0.
			await("init started", () -> intValue(httpCam, "params.setup.configstatus") == 1);
			await("send failed", () -> intValue(httpCam, "params.setup.connstatus") == 0);
		} finally {
			// Closed here because tearDown only closes the devices of the frame field.
			httpCam.close();
		}
	}
}
