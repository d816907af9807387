/*
 * Starts two cameras (AK-UB300 in slot 1, AW-HE130 in slot 2) and a PaintBoxStandIn, then checks
 * the server device in slot 0: its camera list, its PaintBox link and the routing of shading
 * messages to one camera. start sets the panel's address and port before connstatus, then waits
 * until the panel sees one client. State is shared by all tests: the pass-through slot and the
 * gains moved by one test stay set. The last test uses its own frame and a PaintBoxClient made
 * directly.
 */
package com.tallarix.camera.panasonic.device;

import static com.tallarix.camera.panasonic.device.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.gear.device.Device;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CameraStandIn;
import standin.PaintBoxStandIn;

// The server's camera list, PaintBox link and shading pass-through, two cameras
class ServerDeviceTest {
	private static CameraStandIn ub300;
	private static CameraStandIn he130;
	private static PaintBoxStandIn paintBox;
	private static PanasonicCameraFrame frame;
	private static PanasonicCameraServerDevice server;
	private static PanasonicCameraDevice cam1;
	private static PanasonicCameraDevice cam2;

	@BeforeAll
	static void start() throws Exception {
		ub300 = new CameraStandIn("AK-UB300", 0, 0);
		he130 = new CameraStandIn("AW-HE130", 0, 0);
		paintBox = new PaintBoxStandIn(0);
		frame = new PanasonicCameraFrame("f", tcp(ub300.getTcpPort()), tcp(he130.getTcpPort()));
		server = (PanasonicCameraServerDevice)frame.getDevices().get(0);
		cam1 = awaitInitialised(frame, 1);
		cam2 = awaitInitialised(frame, 2);
		set(server, "paint.paintbox.ipaddress", "127.0.0.1");
		set(server, "paint.paintbox.ipport", Integer.toString(paintBox.getPort()));
		set(server, "paint.paintbox.connstatus", "1");
		await("PaintBox client", () -> paintBox.clientCount() == 1);
	}

	@AfterAll
	static void stop() throws Exception {
		for (Device d : frame.getDevices()) d.close();
		ub300.close();
		he130.close();
		paintBox.close();
	}

	@Test
	void serverListsTheInitialisedCamerasToEachCamera() throws Exception {
		// The list holds only initialised cameras, in slot order, with ids "/n" and the device
		// names; each camera holds an equal list.
		Object[] list = param(server, "params.camslots").getValue();
		assertEquals(2, list.length);
		assertEquals("/1", ((Map<?, ?>)list[0]).get("id"));
		assertEquals("/2", ((Map<?, ?>)list[1]).get("id"));
		assertEquals(cam2.getDeviceName(), ((Map<?, ?>)list[1]).get("name"));
		assertArrayEquals(list, param(cam1, "params.camslots").getValue());
		// camupdate toggles between 0 and 1 on each rebuild: 1 - 0 = 1, 1 - 1 = 0.
		int update = intValue(server, "params.camupdate");
		server.rebuildDeviceList();
		assertEquals(1 - update, intValue(server, "params.camupdate"));

		set(server, "params.server_port", "9000");
		// The port set just before must survive refreshAll.
		server.refreshAll();
		assertEquals(9000, intValue(server, "params.server_port"));

		// A frame with no cameras still lists one entry, with an empty id.
		PanasonicCameraFrame empty = new PanasonicCameraFrame("e");
		Object[] none = param(empty.getDevices().get(0), "params.camslots").getValue();
		assertEquals(1, none.length);
		assertEquals("", ((Map<?, ?>)none[0]).get("id"));
	}

	@Test
	void paintBoxShadingMovesTheParamOfThePassThroughCamera() throws Exception {
		set(cam2, "paint.shading.connstatus", "1");
		await("pass-through slot 2", () -> intValue(server, "params.pass_through_slot") == 2);
		int other = intValue(cam1, "paintbox.whitebalance.gain.r");
		// Subtype 0x52 is the third in _shadingOids, the red gain; values are added, 0 + 5 = 5,
		// and 5 + 0x7F would pass 127 so it is clamped to 127.
		paintBox.send(0x52, 0x05);
		await("red gain +5", () -> intValue(cam2, "paintbox.whitebalance.gain.r") == 5);
		paintBox.send(0x52, 0x7F);
		await("red gain clamped", () -> intValue(cam2, "paintbox.whitebalance.gain.r") == 127);
		// Only the pass-through camera moves; camera 1's gain is unchanged.
		assertEquals(other, intValue(cam1, "paintbox.whitebalance.gain.r"));

		set(server, "paint.paintbox.connstatus", "1");
		assertEquals(1, intValue(cam2, "paint.shading.connstatus.server"));
		set(server, "params.camslots.active", "1");
		paintBox.send(0x55, 0x03);
		await("red ped of camera 1", () -> intValue(cam1, "paintbox.black.r") == 3);

		set(cam2, "paint.shading.connstatus", "0");
		// With no pass-through slot the message is dropped; the sleep gives a wrong delivery time
		// to show.
		await("no pass-through", () -> intValue(server, "params.pass_through_slot") == 0);
		paintBox.send(0x52, 0x01);
		Thread.sleep(200);
		assertEquals(127, intValue(cam2, "paintbox.whitebalance.gain.r"));
	}

	@Test
	void unreachablePaintBoxLeavesConnstatusOff() throws Exception {
		PanasonicCameraFrame other = new PanasonicCameraFrame("o");
		Device s = other.getDevices().get(0);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		set(s, "paint.paintbox.ipaddress", "127.0.0.1");
		set(s, "paint.paintbox.ipport", Integer.toString(port));
		set(s, "paint.paintbox.connstatus", "1");
		// Checked with no wait: the failed connect leaves connstatus 0 when set returns.
		assertEquals(0, intValue(s, "paint.paintbox.connstatus"));

		// a panel that closes the link is seen as gone
		PaintBoxStandIn panel = new PaintBoxStandIn(0);
		// connect returns only after the socket is open, so isConnected is true at once; when the
		// panel closes, the reader sees end of stream and closes the socket.
		PaintBoxClient client = new PaintBoxClient(other, new PaintBoxPassThrough(other));
		client.connect("127.0.0.1", panel.getPort());
		assertTrue(client.isConnected());
		panel.close();
		await("link lost", () -> !client.isConnected());
	}
}
