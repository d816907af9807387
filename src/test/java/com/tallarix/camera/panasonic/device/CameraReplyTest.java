/*
 * Shares one initialised AK-UB300 device across all tests of the class, so each test's param
 * changes stay visible to the others. reply pushes a raw reply string into the model's
 * ProtocolParamAdapter as if it had come from the camera, without the socket. The asserts right
 * after reply do not wait, so the update must land before that call returns. Edits made with set
 * go to the camera asynchronously, so their effects are polled with await. The tests cover balance
 * status, scene reload, OSA sub-command mapping, access rules between controls, the menu lock and
 * the SDI format.
 */
package com.tallarix.camera.panasonic.device;

import static com.tallarix.camera.panasonic.device.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.gear.device.Device;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CameraStandIn;

// An initialised AK-UB300 over TCP: camera replies and the camera's own rules
class CameraReplyTest {
	private static CameraStandIn camera;
	private static PanasonicCameraFrame frame;
	private static PanasonicCameraDevice cam;

	@BeforeAll
	static void start() throws Exception {
		camera = new CameraStandIn("AK-UB300", 0, 0);
		frame = new PanasonicCameraFrame("f", tcp(camera.getTcpPort()));
		cam = awaitInitialised(frame, 1);
	}

	@AfterAll
	static void stop() {
		for (Device d : frame.getDevices()) d.close();
		camera.close();
	}

	private static void reply(String message) throws Exception {
		// Each message is decoded by the adapter chosen for the model and applied to cam on the
		// test thread.
		ProtocolParamAdapter.getInstance("AK-UB300", cam).processIncomingMessage(message.getBytes(), cam);
	}

	@Test
	void whiteAndBlackBalanceRepliesSetTheirStatus() throws Exception {
		set(cam, "paint.whitebalance.abb", "1");
		set(cam, "paint.whitebalance.awb", "1");
		// Both balance requests must first come back as OK before the error replies are sent.
		await("OK status", () -> "OK".equals(value(cam, "paint.whitebalance.abb.status"))
				&& "OK".equals(value(cam, "paint.whitebalance.awb.status")));
		// ER3 replies that name OAS and OWS switch the matching statuses to NG.
		reply("ER3:OAS");
		reply("ER3:OWS");
		assertEquals("NG", value(cam, "paint.whitebalance.abb.status"));
		assertEquals("NG", value(cam, "paint.whitebalance.awb.status"));
	}

	@Test
	void sceneLoadReinitialisesTheCamera() throws Exception {
		// 0x11 is preset on the camera, so the re-init that a scene load starts reads it into
		// params.detail.level.plus, and configstatus returns to 2.
		camera.handle("OSA:38:11");
		set(cam, "paintbox.scene.load_selection", "3");
		await("re-initialised values", () -> intValue(cam, "params.detail.level.plus") == 0x11
				&& intValue(cam, "params.setup.configstatus") == 2);
		// The chosen scene survives the re-init.
		assertEquals(3, intValue(cam, "paintbox.scene.load_selection"));
	}

	@Test
	void osaSubCommandsMapToParamsAndUnknownOnesAreIgnored() throws Exception {
		reply("OSA:31:22");
		assertEquals(0x22, intValue(cam, "paint.mode.detail.level.high"));
		// Sub-command 99 has no mapping; the previous 0x22 stays.
		reply("OSA:99:23");
		assertEquals(0x22, intValue(cam, "paint.mode.detail.level.high"));

		// the shutter ratio goes to the film param while the menu mode is film
		reply("OSA:8A:1");
		// With 8A set to 1, 91's value 03 goes to the film preset, and setting 8A back to 0 does
		// not undo it.
		reply("OSA:91:03");
		reply("OSA:8A:0");
		assertEquals(3, intValue(cam, "params.shutter.preset.film"));
	}

	@Test
	void controlsFollowTheGammaKneeIrisAndSceneSwitches() throws Exception {
		set(cam, "paintbox.gamma.on", "1");
		set(cam, "paintbox.knee.on", "1");
		set(cam, "params.autoiris.on", "1");
		set(cam, "paintbox.scene.lock", "1");
		// With the four switches on, each dependent control's access is set one way; the block
		// below sets them off (knee.on uses 2) and expects each access flipped.
		assertEquals(1, param(cam, "paintbox.gamma.total").getAccess());
		assertEquals(0, param(cam, "paintbox.knee.auto").getAccess());
		assertEquals(1, param(cam, "paintbox.knee.r").getAccess());
		assertEquals(0, param(cam, "paintbox.iris.control").getAccess());
		assertEquals(1, param(cam, "paintbox.scene.load_selection").getAccess());

		set(cam, "paintbox.gamma.on", "0");
		set(cam, "paintbox.knee.on", "2");
		set(cam, "params.autoiris.on", "0");
		set(cam, "paintbox.scene.lock", "0");
		// Gamma off also takes drsenable and m_black to access 0, along with total.
		assertEquals(0, param(cam, "params.gamma.drsenable").getAccess());
		assertEquals(0, param(cam, "paintbox.gamma.total").getAccess());
		assertEquals(0, param(cam, "paintbox.gamma.m_black").getAccess());
		assertEquals(1, param(cam, "paintbox.knee.auto").getAccess());
		assertEquals(0, param(cam, "paintbox.knee.r").getAccess());
		assertEquals(1, param(cam, "paintbox.iris.control").getAccess());
		assertEquals(0, param(cam, "paintbox.scene.load_selection").getAccess());
	}

	@Test
	void menuLockHidesTheMenuControlsAndRefusesAMenuEnable() throws Exception {
		set(cam, "paint.menus.lock", "1");
		// The lock reaches the params asynchronously, so its effect is awaited.
		await("lock", () -> param(cam, "paint.menus.onscreen").getAccess() == 0);
		assertEquals(0, param(cam, "paintbox.bars.on").getAccess());
		set(cam, "paint.menus.onscreen", "1");
		await("menu back off", () -> intValue(cam, "paint.menus.onscreen") == 0);
		assertEquals("OUS:0", camera.handle("QUS"));

		set(cam, "paint.menus.lock", "0");
		// After unlocking, the same enable is expected to reach the camera as OUS:1.
		await("unlock", () -> param(cam, "paint.menus.onscreen").getAccess() == 1);
		set(cam, "paint.menus.onscreen", "1");
		await("menu on", () -> camera.handle("QUS").equals("OUS:1"));
		assertEquals(1, intValue(cam, "paint.menus.lock"));
	}

	@Test
	void sdiFormatReplacesTheShutterChoicesAndQueriesThePreset() throws Exception {
		// Preset so the preset query that follows the format change reads 7.
		camera.handle("OSG:5D:07");
		set(cam, "paint.display.format", "2");
		await("preset", () -> intValue(cam, "paintbox.shutter.preset") == 7);
		// Format 2 selects ShutterChoice50; the reply OSA:87:08 sets format 8 and swaps in
		// ShutterChoice25.
		assertSame(UB300ProtocolParamAdapter.ShutterChoice50, param(cam, "paintbox.shutter.preset").getConstraint());
		reply("OSA:87:08");
		assertEquals(8, intValue(cam, "paint.display.format"));
		assertSame(UB300ProtocolParamAdapter.ShutterChoice25, param(cam, "paintbox.shutter.preset").getConstraint());
	}
}
