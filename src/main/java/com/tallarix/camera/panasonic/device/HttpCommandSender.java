/*
 * Adapts the camera command sender to HTTP. It registers itself as the connection's processor, so
 * the connection's background thread calls back into it with each reply stream. Outgoing bytes go
 * through HttpCommandConnection.send, which blocks until the reply is handled or times out. On
 * success during initialization, a final request that matches the last one marks setup as
 * complete. On failure, it closes the connection and reports the connection, and init progress, as
 * zero.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Pattern;

public class HttpCommandSender extends CommandSender {

    protected HttpCommandConnection httpConn;

	private static final String commandFormat = "http://%s/cgi-bin/aw_cam?cmd=%s&res=1";
	private static final Pattern responsePattern = Pattern.compile("200 OK \"([^\"]+)\"");
	
	public HttpCommandSender(PanasonicCameraDevice d, HttpCommandConnection c) {
		super(d);
		httpConn = c;
		// Replaces any processor set on the connection before.
		httpConn.setProcessor(this);
	}

	/**
	 * Callback invoked once the connection is up
	 */
	@Override
	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) {
		// Skips post-connect setup if the thread is not running or this sender is closed.
		if (!httpConn.isStarted() || closed) {
			return;
		}
        initAfterConnect();
	}

	/**
	 * Read the response from the Panasonic following a request.
	 * @param in
	 *  The input stream to read from
	 *  @return
	 *  The response bytes
	 */
	@Override
	public byte[] readBytesFromWire(InputStream in) throws IOException {
		// Reads to EOF so replies spanning lines stay whole, then disconnects even if reading
		// failed. A null stream returns null without disconnecting.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes = null;

		if (in != null) {
			// Read byte by byte up to EOF so that multi-line responses are
			// returned whole (instead of readLine)
			try {
				int read = in.read();
				while (read != -1) {
					baos.write(read);
					read = in.read();
				}
				bytes = baos.toByteArray();
			} finally {
				if(httpConn != null) httpConn.disconnect();
			} 
		}
		return bytes;
	}

	@Override
	public void sendBytesToWire(OutputStream dos, byte[] bytes,
			boolean ackRequired, int timeout) throws IOException {
		// Replies are capped at 255 bytes; 256 or more throws before anything is sent.
		if (bytes.length > 255) {
			throw new IOException("Message too long for protocol");
		}
		if (httpConn == null) {
			throw new IOException("No HTTP connection (null)");
		}
		
		if (httpConn.send(new String(bytes))) {
			// OIDs are compared as strings. A match means the last request sent was the final init
			// request, so init progress goes to 100, status to initialized, and the device gets
			// the current display format.
			if (d.isInitializing() && FINAL_INIT_REQ != null && LAST_PARAM_CHG_REQ != null &&
				FINAL_INIT_REQ.getOid().toString().equals(LAST_PARAM_CHG_REQ.getOid().toString())) {
				try {
					Param<?> p = d.getParam(OIDUtils.getFrom("params.setup.initprogress"));
					p.setValue(d, 100, 0, Param.UpdateType.SetResponse);
					p = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
					p.setValue(d, ProtocolParamAdapter.INIT_STATE_INITIALIZED, 0, Param.UpdateType.SetResponse);
					p = d.getParam(OIDUtils.getFrom("paint.display.format"));
					d.sdiFormatChanged(((Number)p.getValue(0)).intValue());					
				}
				catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// A failed send closes the connection and reports connstatus 0, and also resets init
			// progress to 0 while initializing.
			httpConn.closeSocket();
			Param<?> p = d.getParam(OIDUtils.getFrom("params.setup.connstatus"));
			try {
				p.setValue(d, 0, 0, Param.UpdateType.Report);
			}
			catch (ParameterEncodingException e) {
				e.printStackTrace();
			}			
			if (d.isInitializing()) {
				p = d.getParam(OIDUtils.getFrom("params.setup.initprogress"));
				try {
					p.setValue(d, 0, 0, Param.UpdateType.Report);
				}
				catch (ParameterEncodingException e) {
					e.printStackTrace();
				}			
			}
		}
	}

	/**
	 * Sends and then waits on ackLock for at least 1000 ms. If the wait overran the timeout during
	 * initialization, it resends the last request and makes it the final one.
	 */
	public void old_sendBytesToWire(OutputStream dos, byte[] bytes,
			boolean ackRequired, int timeout) throws IOException {
		if (bytes.length > 255) {
			throw new IOException("Message too long for protocol");
		}

		synchronized (ackLock) {
			try {
				if (httpConn != null) httpConn.send(new String(bytes));
				
				long start = System.currentTimeMillis();
				// A timeout of 500 becomes 1000.
				if (timeout < 1000) {  // minimum hard-wired timeout value.
					timeout = 1000;
				}
				start = System.currentTimeMillis();
				ackLock.wait(timeout);
				
				// if we timed out, resend the last request during initialization
				if ((System.currentTimeMillis() - start) > timeout) {
					System.out.println("**** HttpTIMEOUT! *****");
					System.out.println("last Msg: " + ((LAST_PARAM_CHG_REQ.getOid()).toString()));
					
					if (d.isInitializing()) {
						sendParamChange(LAST_PARAM_CHG_REQ);
						FINAL_INIT_REQ = LAST_PARAM_CHG_REQ;
					}
				}
				else if (d.isInitializing() && FINAL_INIT_REQ != null && LAST_PARAM_CHG_REQ != null &&
					FINAL_INIT_REQ.getOid().toString().equals(LAST_PARAM_CHG_REQ.getOid().toString())) {
					try {
						Param<?> p = d.getParam(OIDUtils.getFrom("params.setup.initprogress"));
						p.setValue(d, 100, 0, Param.UpdateType.SetResponse);
						p = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
						p.setValue(d, 0, 0, Param.UpdateType.SetResponse);
					}
					catch (ParameterEncodingException e) {
						e.printStackTrace();
					}			
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected boolean isConnectionStarted() {
		boolean retval = false;
		// With no connection, it reports not started.
		if (httpConn != null) {
			retval = httpConn.isStarted();
		}
		return (retval);
	}

	@Override
	protected void destroyConnection() {
		if (httpConn != null) {
			httpConn.destroyConnection();
		}
	}
}
