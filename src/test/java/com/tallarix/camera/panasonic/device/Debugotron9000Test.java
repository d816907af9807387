/*
 * Runs Debugotron9000.main in this JVM with System.in and System.out swapped, feeding it typed
 * lines and checking the printed text. One AK-UB300 CameraStandIn serves every test. Two argument
 * forms are used: an address and a TCP port, or address:httpport with -1 as the port. Every typed
 * script ends with zz. The last test starts a separate JVM to check the usage text for a wrong
 * argument count.
 */
package com.tallarix.camera.panasonic.device;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CameraStandIn;

// Debugotron9000 against the camera stand-in, over TCP and HTTP
class Debugotron9000Test {
	private static CameraStandIn camera;

	@BeforeAll
	static void start() throws Exception {
		camera = new CameraStandIn("AK-UB300", 0, 0);
	}

	@AfterAll
	static void stop() {
		camera.close();
	}

	// runs main with the typed lines, returns what it printed
	private static String run(String typed, String... args) {
		// The real streams are saved and put back in finally, even if main throws; otherwise later
		// tests would print into this buffer.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		// Autoflush, so each println reaches the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Debugotron9000.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void tcpPromptPrintsTheReplies() {
		// Commands are typed in lower case; the echoed reply is upper case, with 7f shown as 7F.
		String out = run("osa:30:7f\nqsa:30\nzz\n", "127.0.0.1", Integer.toString(camera.getTcpPort()));
		assertTrue(out.contains("!!ACK!!"), out);
		assertTrue(out.contains("<-{OSA:30:7F}"), out);
	}

	@Test
	void httpPromptPrintsTheReplies() {
		String out = run("qid\nzz\n", "127.0.0.1:" + camera.getHttpPort(), "-1");
		assertTrue(out.contains("<-{OID:AK-UB300}"), out);
	}

	@Test
	void rangeFindsTheAcceptedBoundsOrPrintsItsUsage() {
		// range osa:31 0 3 must report the bounds 0 and 3; a non-numeric bound prints the usage
		// instead.
		String out = run("range osa:31 0 3\nrange osa:31 zz 3\nzz\n", "127.0.0.1:" + camera.getHttpPort(), "-1");
		assertTrue(out.contains("Low: 0") && out.contains("High: 3"), out);
		assertTrue(out.contains("--Usage: range"), out);
	}

	@Test
	void unreachableCameraPrintsNoReplyAndTheRangeGoesOn() throws Exception {
		int port;
		// A free port where nothing listens: the query prints <-{null} and range still prints its
		// original bounds.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String out = run("qid\nrange osa:31 0 1\nzz\n", "127.0.0.1:" + port, "-1");
		assertTrue(out.contains("<-{null}") && out.contains("Orig range: 0 -> 1"), out);
	}

	@Test
	void testListWritesItsDebugFile() throws Exception {
		// A fourth argument "test" runs the built-in command list, with empty input.
		String out = run("", "127.0.0.1", Integer.toString(camera.getTcpPort()), "test");
		assertTrue(out.contains("<-{OSG:4A:0}"), out);
		// The debug file is looked up in the working directory by its name prefix; exactly one
		// must exist, and it is deleted after the check so a rerun again finds one.
		File[] written = new File(".").listFiles((dir, name) -> name.startsWith("c:\\Projects\\PanasonicUB300\\debug\\debug_"));
		assertEquals(1, written.length);
		try {
			String debug = Files.readString(written[0].toPath());
			assertTrue(debug.startsWith("TEST COMMANDS") && debug.contains("--> QSG:5A"), debug);
		} finally {
			written[0].delete();
		}
	}

	@Test
	void wrongArgumentCountPrintsTheUsage() throws Exception {
		// Its own JVM with errors merged into output catches the usage text on either stream; the
		// classes must be compiled under target/classes relative to the working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				Debugotron9000.class.getName(), "127.0.0.1").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertTrue(out.contains("Usage: dbg <addr> <port> [<do test list>]"), out);
	}
}
