// Stand-in for the PaintBox shading control panel, which this machine lacks.
// A TCP server: each line typed as "SUBTYPE DELTA" (hex) goes to its clients
// as the 3-byte message B0 SUBTYPE DELTA.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaintBoxStandIn {
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

	public PaintBoxStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					clients.add(server.accept());
					System.out.println("PaintBox: client connected");
				} catch (IOException e) {
					// closed
				}
			}
		}, "PaintBox stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int clientCount() {
		return clients.size();
	}

	/** Sends B0 SUBTYPE DELTA to every client. */
	public void send(int subtype, int delta) {
		byte[] message = {(byte) 0xB0, (byte) subtype, (byte) delta};
		for (Socket client : clients) {
			try {
				client.getOutputStream().write(message);
				client.getOutputStream().flush();
			} catch (IOException e) {
				clients.remove(client);
			}
		}
		System.out.printf("PaintBox: sent B0 %02X %02X to %d client(s)%n", subtype & 0xFF, delta & 0xFF, clients.size());
	}

	public void close() throws IOException {
		server.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	/** Usage: PaintBoxStandIn PORT, then type lines "SUBTYPE DELTA" in hex, e.g. "52 05". */
	public static void main(String[] args) throws IOException {
		PaintBoxStandIn paintBox = new PaintBoxStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("PaintBox stand-in on port " + paintBox.getPort() + "; type SUBTYPE DELTA (hex), e.g. 52 05");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] parts = line.trim().split("\\s+");
			try {
				paintBox.send(Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1], 16));
			} catch (RuntimeException e) {
				System.out.println("Usage: SUBTYPE DELTA (hex), e.g. 52 05 or C0 01");
			}
		}
		paintBox.close();
	}
}
