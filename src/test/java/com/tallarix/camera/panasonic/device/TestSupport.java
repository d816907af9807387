/*
 * Static helpers shared by the tests: build TCP or HTTP connection settings, read a param's first
 * value by OID, make an edit the way the host does, and wait for a condition. await polls every 20
 * ms and fails after about 5 seconds. awaitInitialised is the usual start of a test: it waits
 * until a camera slot reports configstatus 2 and initprogress 100.
 */
package com.tallarix.camera.panasonic.device;

import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Shared steps of the tests: camera settings, param access as the host does it, waiting
class TestSupport {

	static ConnectionSettings tcp(int port) {
		return settings("127.0.0.1", port, false);
	}

	static ConnectionSettings http(int port) {
		return settings("127.0.0.1", port, true);
	}

	static ConnectionSettings settings(String address, int port, boolean http) {
		// ConnectionSettings gets every value as a string, under the keys address, port and
		// ishttpconn.
		Map<String, String> s = new HashMap<String, String>();
		s.put("address", address);
		s.put("port", Integer.toString(port));
		s.put("ishttpconn", Boolean.toString(http));
		return new ConnectionSettings(s);
	}

	static Param<?> param(Device d, String oid) {
		return d.getParam(OIDUtils.getFrom(oid));
	}

	static Object value(Device d, String oid) {
		// Only element 0 of the param's value is read.
		return param(d, oid).getValue(0);
	}

	static int intValue(Device d, String oid) {
		// Works for numeric params only; a string value throws ClassCastException.
		return ((Number)value(d, oid)).intValue();
	}

	// a user's edit, forwarded as the host does
	static void set(Device d, String oid, Object newValue) throws Exception {
		Param<?> p = param(d, oid);
		// toSimpleArray turns the text or object into the param's array form before
		// requestParamChange, as the host's edits arrive.
		d.requestParamChange(p, p.toSimpleArray(newValue));
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 5000 ms; the condition is tested again after each 20 ms sleep, and the
		// test fails only once the deadline has passed with the condition still false.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static PanasonicCameraDevice awaitInitialised(PanasonicCameraFrame frame, int slot) throws InterruptedException {
		PanasonicCameraDevice cam = (PanasonicCameraDevice)frame.getDevices().get(slot);
		// Both are needed: configstatus can be 2 while initprogress is still below 100.
		await("configstatus 2", () -> intValue(cam, "params.setup.configstatus") == 2
				&& intValue(cam, "params.setup.initprogress") == 100);
		return cam;
	}
}
