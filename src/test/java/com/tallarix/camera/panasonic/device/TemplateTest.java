/*
 * Builds a frame against a port where nothing listens, so the server and camera devices exist with
 * their template params but no camera answers. The first test gathers every OID the code names:
 * the _shadingOids, the OID_ constants of ProtocolParamAdapter found by reflection, the values of
 * the UB300 maps, the keys of the choice constraints and a few fixed names. It then requires each
 * one to be a param of the camera device, and the server names a param of the server device. The
 * second test requires each external object id to give the bytes of its template resource, and
 * unknown ids to give null.
 */
package com.tallarix.camera.panasonic.device;

import static com.tallarix.camera.panasonic.device.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.gear.device.Device;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The templates: every OID the code names exists, the UI objects are served
class TemplateTest {
	private static PanasonicCameraFrame frame;
	private static Device server;
	private static Device cam;

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Binding port 0 and closing the socket leaves a port with no listener.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		frame = new PanasonicCameraFrame("f", tcp(port));
		server = frame.getDevices().get(0);
		cam = frame.getDevices().get(1);
	}

	@AfterAll
	static void stop() {
		for (Device d : frame.getDevices()) d.close();
	}

	@Test
	void everyOidTheCodeNamesIsAParam() throws Exception {
		// Copied into an ArrayList because List.of gives an immutable list and more OIDs are
		// added.
		List<String> oids = new ArrayList<String>(List.of(PaintBoxClient._shadingOids));
		for (Field f : ProtocolParamAdapter.class.getFields()) {
			// Only public static String fields named OID_ count; the OID_SERVER_ ones belong to
			// the server device, and two named constants are left out by the regex.
			if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("OID_") && f.getType() == String.class
					&& !f.getName().startsWith("OID_SERVER_") && !f.getName().matches("OID_0x(105|FF0D)_R")) {
				oids.add((String)f.get(null));
			}
		}
		for (Map<String, ?> map : List.of(UB300ProtocolParamAdapter.OSGOidMap, UB300ProtocolParamAdapter.OSIOidMap,
				UB300ProtocolParamAdapter.OSDOidMap, UB300ProtocolParamAdapter.UB300OSAOidMap)) {
			for (Object oid : map.values()) oids.add((String)oid);
		}
		// The constraint keys are OIDs too, so each must be a param.
		oids.addAll(UB300ProtocolParamAdapter.UB300ChoiceConstraints.keySet());
		oids.addAll(List.of("params.camslots", "params.camupdate", "params.setup.slotnum"));
		for (String oid : oids) {
			assertNotNull(param(cam, oid), oid);
		}
		// Server OIDs are checked against the slot 0 device.
		for (String oid : List.of(PanasonicCameraServerDevice.OID_PB_PASSTHROUGH_SLOT_R, PanasonicCameraServerDevice.OID_PB_CONNSTATUS_R,
				PanasonicCameraServerDevice.OID_ACTIVE_SLOT_R, "params.camslots", "params.camupdate", "paint.paintbox.ipaddress",
				"paint.paintbox.ipport", "params.server_on", "params.server_port")) {
			assertNotNull(param(server, oid), oid);
		}
	}

	@Test
	void uiObjectsAreServedByIdAndUnknownIdsGiveNull() throws Exception {
		String[] camFiles = {"TreeDefinition.xml", "MyDeviceUI-Serve.grid", "MyDeviceUI-Paint.grid", "Panasonic_large2.png",
			"UB300_tabs.grid", "gamma_correction_16.png", "logo2.png"};
		// Parallel arrays: the id at index i must serve the file at index i.
		int[] camIds = {2, 3, 5, 500, 501, 243, 244};
		for (int i = 0; i < camIds.length; i++) {
			assertArrayEquals(resource(camFiles[i]), cam.getExternalObject(camIds[i]).getData(), camFiles[i]);
		}
		String[] serverFiles = {"camcorder_16.png", "ServerTreeDefinition.xml", "AllCameras-Serve.grid", "gamma_correction_16.png"};
		int[] serverIds = {1, 2, 5, 245};
		for (int i = 0; i < serverIds.length; i++) {
			assertArrayEquals(resource(serverFiles[i]), server.getExternalObject(serverIds[i]).getData(), serverFiles[i]);
		}
		// Ids with no object, such as 4 on the camera and 3 on the server, must give null.
		assertNull(cam.getExternalObject(4));
		assertNull(server.getExternalObject(3));
	}

	private static byte[] resource(String name) throws Exception {
		// Resolved relative to the device class's package; a missing file gives null, and
		// readAllBytes then throws NullPointerException, which fails the test.
		try (InputStream in = PanasonicCameraDevice.class.getResourceAsStream("templates/" + name)) {
			return in.readAllBytes();
		}
	}
}
