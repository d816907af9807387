// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.connection.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client thread: connects, hands the streams to its processor, reads
 * commands until the processor stops or the connection is lost, then retries.
 */
public class GenericConnection implements Runnable, IGenericServer {

	public interface ICommandProcessor {
		void connected(Socket socket, DataInputStream dis, DataOutputStream dos);

		boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException;

		void disconnected(Socket socket);
	}

	private static final int RETRY_DELAY = 1000;

	private final String host;
	private final int port;
	private ICommandProcessor processor;
	private volatile Thread thread;
	private volatile boolean closed = false;
	private volatile Socket socket;

	public GenericConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setProcessor(ICommandProcessor processor) {
		this.processor = processor;
	}

	public synchronized void start() {
		if (closed || isStarted()) return;
		thread = new Thread(this, "GenericConnection " + host + ":" + port);
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isStarted() {
		return thread != null && thread.isAlive() && !closed;
	}

	public void destroyConnection() {
		closed = true;
		closeSocket();
	}

	private void closeSocket() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public void run() {
		while (!closed) {
			boolean wasConnected = false;
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), RETRY_DELAY);
				socket.setTcpNoDelay(true);
				wasConnected = true;
				// end of stream ends the connection instead of reading -1 forever
				InputStream in = new FilterInputStream(socket.getInputStream()) {
					@Override
					public int read() throws IOException {
						int c = super.read();
						if (c < 0) throw new EOFException("Connection closed by peer");
						return c;
					}
				};
				DataInputStream dis = new DataInputStream(in);
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				processor.connected(socket, dis, dos);
				while (!closed && processor.readAndProcessCommand(socket, dis, dos)) {
					// keep reading
				}
			} catch (IOException e) {
				if (!closed) System.out.println("Connection to " + host + ":" + port + ": " + e.getMessage());
			}
			closeSocket();
			if (wasConnected && !closed) {
				processor.disconnected(socket);
			}
			if (!closed) {
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
