// Stand-in for a Panasonic camera (AK-UB300 or another model), which this machine lacks.
// It keeps a value per command key and answers the driver's commands over TCP
// (STX command ETX, answered by ACK then STX reply ETX) and over HTTP
// (GET /cgi-bin/aw_cam?cmd=COMMAND&res=1, answered with the reply as the body).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
	private static final int STX = 0x02, ETX = 0x03, ACK = 0x06;
	// a set (O, D, X) or query (Q): letter, code, then an optional sub-command and value
	private static final Pattern COMMAND = Pattern.compile("([OQDX])([A-Z]{2})(?::([^:]+))?(?::(.*))?");

	private final String model;
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket tcp;
	private final HttpServer http;

	public CameraStandIn(String model, int tcpPort, int httpPort) throws IOException {
		this.model = model;
		tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/cgi-bin/aw_cam", this::serveHttp);
		http.start();
		Thread acceptor = new Thread(this::acceptTcp, "camera stand-in TCP");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** Answers one command: a set stores its value under its key, a query reads it back. */
	public String handle(String command) {
		String reply = "ER1";
		Matcher m = COMMAND.matcher(command);
		if (command.equals("QID")) {
			reply = "OID:" + model;
		} else if (command.equals("OWS") || command.equals("OAS")) {
			reply = command;
		} else if (m.matches() && m.group(1).equals("Q") && m.group(4) == null) {
			String key = "O" + m.group(2) + (m.group(3) == null ? "" : ":" + m.group(3));
			reply = key + ":" + values.getOrDefault(key, "0");
		} else if (m.matches() && !m.group(1).equals("Q") && m.group(3) != null) {
			if (command.startsWith("XSF:")) {
				// a scene load XSF:n counts scenes from 1, its query reply OSF:n-1 from 0
				values.put("OSF", Integer.toString(Integer.parseInt(m.group(3)) - 1));
			} else if (m.group(4) == null) {
				values.put("O" + m.group(2), m.group(3));
			} else {
				values.put("O" + m.group(2) + ":" + m.group(3), m.group(4));
			}
			reply = command;
		}
		System.out.println("camera: " + command + " -> " + reply);
		return reply;
	}

	private void acceptTcp() {
		while (!tcp.isClosed()) {
			try {
				Socket client = tcp.accept();
				clients.add(client);
				Thread t = new Thread(() -> serveTcp(client), "camera stand-in client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serveTcp(Socket client) {
		try (Socket s = client) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream command = null;
			for (int c = in.read(); c >= 0; c = in.read()) {
				if (c == STX) {
					command = new ByteArrayOutputStream();
				} else if (c == ETX && command != null) {
					byte[] reply = handle(command.toString(StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					answer.write(ACK);
					answer.write(STX);
					answer.write(reply);
					answer.write(ETX);
					out.write(answer.toByteArray());
					out.flush();
					command = null;
				} else if (command != null) {
					command.write(c);
				}
			}
		} catch (IOException e) {
			// client gone
		}
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		String command = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String part : query == null ? new String[0] : query.split("&")) {
			if (part.startsWith("cmd=")) {
				command = URLDecoder.decode(part.substring(4), StandardCharsets.UTF_8);
			}
		}
		byte[] body = handle(command).getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void close() {
		http.stop(0);
		try {
			tcp.close();
			for (Socket client : clients) {
				client.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Usage: CameraStandIn MODEL TCP_PORT HTTP_PORT */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("Usage: CameraStandIn <model> <tcp port> <http port>");
			System.exit(1);
		}
		CameraStandIn camera = new CameraStandIn(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("Camera stand-in " + args[0] + ": TCP port " + camera.getTcpPort() + ", HTTP port " + camera.getHttpPort());
		Thread.currentThread().join();
	}
}
