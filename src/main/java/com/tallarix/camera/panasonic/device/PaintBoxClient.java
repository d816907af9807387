/*
 * Keeps one TCP link to the PaintBox panel and turns its byte stream into three-byte messages for
 * a PaintBoxPassThrough. connect drops any earlier link, opens a socket and starts a daemon reader
 * thread that runs this object's run method. The reader skips every byte until it sees the paint
 * command type byte, then reads the two bytes after it and hands all three on. The volatile socket
 * field is shared by the caller's thread, the reader and isConnected. When the stream ends or
 * fails, the reader closes the socket, so isConnected turns false.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.gear.device.GearFrame;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to the PaintBox shading panel.  Each 3-byte message
 * (B0 SUBTYPE VALUE) read from it is handed to the pass-through.
 */
public class PaintBoxClient implements Runnable {

	// shading OIDs in subtype order 0x50..0x57
	public static final String[] _shadingOids = {
		ProtocolParamAdapter.OID_PAINT_SHADING_IRIS_R,
		ProtocolParamAdapter.OID_PAINT_SHADING_MASTERBLACK_R,
		ProtocolParamAdapter.OID_PAINT_SHADING_REDGAIN_R,
		ProtocolParamAdapter.OID_PAINT_SHADING_GREENGAIN_R,
		ProtocolParamAdapter.OID_PAINT_SHADING_BLUEGAIN_R,
		ProtocolParamAdapter.OID_PAINT_SHADING_REDPED_R,
		ProtocolParamAdapter.OID_PAINT_SHADING_GREENPED_R,
		ProtocolParamAdapter.OID_PAINT_SHADING_BLUEPED_R,
	};

	/**
	 * Milliseconds, as Socket.connect takes them.
	 */
	private static final int CONNECT_TIMEOUT = 2000;

	private GearFrame frame;
	private PaintBoxPassThrough passThrough;
	/**
	 * Volatile because connect and disconnect write it on one thread while the reader and
	 * isConnected read it on others.
	 */
	private volatile Socket socket;

	public PaintBoxClient(GearFrame frame, PaintBoxPassThrough passThrough) {
		this.frame = frame;
		this.passThrough = passThrough;
	}

	public void connect(String address, int port) {
		// Closing the old socket makes its reader's blocked read fail, so that thread ends and at
		// most one link is kept.
		disconnect();
		try {
			Socket s = new Socket();
			// On a refused connection, a timeout or an unknown host, the field stays null from
			// disconnect and no reader starts; the error is only printed, so callers must check
			// isConnected.
			s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
			// Assigned before the thread starts so the reader finds this socket in the field.
			socket = s;
			Thread reader = new Thread(this, "PaintBox Client");
			// A daemon thread, so an open link does not keep the JVM running.
			reader.setDaemon(true);
			reader.start();
		} catch (IOException excp) {
			System.out.println("PaintBox connect to {" + address + ":" + port + "} failed: " + excp.getMessage());
		}
	}

	public boolean isConnected() {
		// Read once into a local because another thread may null the field between the three
		// checks.
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	public void disconnect() {
		Socket s = socket;
		// Cleared before closing, so isConnected reports false at once.
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException excp) {
				excp.printStackTrace();
			}
		}
	}

	public void run() {
		Socket s = socket;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			int read;
			// read returns 0..255 and -1 only at end of stream, which ends the loop.
			while ((read = in.read()) >= 0) {
				// The cast lets a value from read (0..255) match a byte constant above 0x7F, which
				// Java stores as negative.
				if ((byte)read != ProtocolParamAdapter.BYTE_PAINT_CMD_TYPE)
					continue;
				// The array holds type, subtype and value in that order; if the stream ends after
				// the type byte, readByte throws EOFException and the catch below takes it.
				passThrough.messageReceived(new byte[] {(byte)read, in.readByte(), in.readByte()});
			}
		} catch (IOException excp) {
			System.out.println("PaintBox connection: " + excp.getMessage());
		}
		// The socket is closed on both a clean end of stream and an error.
		try {
			s.close(); // isConnected() reports the loss
		} catch (IOException excp) {
			excp.printStackTrace();
		}
		System.out.println("PaintBox disconnected");
	}
}
