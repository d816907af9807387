/*
 * Sends each camera command as an HTTP GET and passes the reply to a command processor from a
 * background daemon thread. send() makes the request under commandLock, sets responsePending, and
 * waits. processCommands, on the background thread, wakes up, gives the connection's input stream
 * to the processor, and notifies the waiting sender. The run loop calls processor.connected before
 * it processes, and retries on failure. destroyConnection ends the object for good.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.IGenericServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends commands to the camera over HTTP and hands each response
 * to the command processor from a background thread.
 */
public class HttpCommandConnection implements Runnable, IGenericServer {

	private Logger log = LoggerFactory.getLogger(HttpCommandConnection.class);
	/**
	 * run and processCommands loop only while this field is their own thread, so clearing or
	 * replacing it ends the old thread at its next check.
	 */
	private volatile Thread connectionThread;
	
	private String host;
	private int port = 80;
	
	private DataInputStream is;
	private DataOutputStream os;

	private Socket socket;
	
	private boolean delayRetry = false;
	private GenericConnection.ICommandProcessor processor;
	/**
	 * Once set by destroyConnection, it is never cleared, and start refuses to run.
	 */
	private volatile boolean closed = false;

	private URL url;
	private HttpURLConnection httpConnection;
	
	private Object commandLock = new Object();
	/**
	 * Handshake flag between send and processCommands, read and written only under commandLock.
	 */
	private boolean responsePending = false; // a sent command's response is not read yet
	private static final String commandFormat = "http://%s:%d/cgi-bin/aw_cam?cmd=%s&res=1";
	private static final String pingFormat    = "http://%s:%s";
	private static final Pattern responsePattern = Pattern.compile("200 OK \"([^\"]+)\"");
	
	public HttpCommandConnection(String host, int port) {
		this(host, port, null);
	}

	public HttpCommandConnection(String host, int port, GenericConnection.ICommandProcessor processor) {
		this.host = host;
		this.port = port;
		this.processor = processor;
	}

	public void setProcessor(GenericConnection.ICommandProcessor processor) {
		this.processor = processor;
	}
	
	/**
	 * Does nothing for a null host, or for the same host and port with a live thread; otherwise it
	 * restarts against the new address.
	 */
	public void connectTo(String host, int port) {
		if (host == null) return;
		if (host.equals(this.host) && port == this.port && isStarted()) {
			return;
		}

		this.host = host;
		this.port = port;
		restart();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isStarted() {
		if (connectionThread != null && connectionThread.isAlive() && !closed) {
			return true;
		}
		return false;
	}

	public void start() {
		if (closed) return;
		if (connectionThread != null && connectionThread.isAlive()) return;
		
		connectionThread = new Thread(this);
		connectionThread.setName("HttpCommandConnection Processor Thread");
		// A daemon thread, so it does not keep the JVM running.
		connectionThread.setDaemon(true);
		connectionThread.start();
	}

	protected void openSocket() throws UnknownHostException, IOException {
		socket = null;
		is = null;
		os = null;
	}


	public void restart() {
		stop();
		start();
	}
	
	/**
	 * Does not interrupt the thread; the old thread leaves once its timed wait returns and the
	 * loop check fails, which takes up to about a second.
	 */
	public void stop() {
		connectionThread = null;
		if (socket != null) {
			closeSocket();
		}
	}

	/**
	 * Sends a HEAD to the host root on a separate connection with 1 s timeouts. Any 2xx or 3xx
	 * status counts as reachable, and an IOException counts as not reachable.
	 */
	public boolean isHostReachable() {
		boolean retval = false;
		String url;

		try {
			url = String.format(pingFormat, this.host, this.port);
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(1000);
			connection.setRequestMethod("HEAD");
			int responseCode = connection.getResponseCode();
			retval = (200 <= responseCode && responseCode <= 399);  // "OK"
		} catch (IOException e) {
			retval = false;
		}
		return(retval);
	}

	//TODO: Implement this for HTTP Connections
	public boolean isConnected() {
		if (isStarted() && (socket != null && socket.isConnected())) {
			return true;
		}
		return false;
	}

	public void destroyConnection() {
		if (closed) return;
		closed = true;
		stop();
	}

	/**
	 * Acts only after send has created an HttpURLConnection. It disconnects while ignoring errors,
	 * tells the processor, and clears the socket.
	 */
	protected void closeSocket() {
		if(this.httpConnection != null) {
			try {
				log.info("Closing connection to " + (socket != null ? socket.getRemoteSocketAddress() : getHost()));
				this.httpConnection.disconnect();
			} catch (Exception e) {
				// ignore
			}
			
			processor.disconnected(socket);
	
			this.socket = null;
		}
	}

	protected void httpException(Exception ex) {
	}
	
	/**
	 * Thread start...
	 */
	public void run() {

		while (connectionThread == Thread.currentThread() && !closed) {
			try {
				if(getHost() == null) continue;				
				openSocket();
				delayRetry = false;
				
				// Process commands until connection thread killed.
				processor.connected(null, null, null);
				processCommands();
				
			} catch (Exception ex) {
				closeSocket();
				httpException(ex);
				// The first failure after a good start retries at once; later ones sleep 1 s until
				// openSocket succeeds again and resets the flag.
				if(!delayRetry) {
					delayRetry = true;  // Retry next time immediately
					continue;
				}
				if(connectionThread == Thread.currentThread() && !closed) {
					try { Thread.sleep(1000); } catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * Builds the URL from host, port and command, and connects. A ConnectException, or a connect
	 * taking over 1000 ms, returns false: one that takes 1200 ms fails even though it opened.
	 */
	public boolean send(String command) {
		boolean retval = true;
		int timeout = 1000;
		
		if (getHost() == null) {
			return (false);
		}
		
		try {
			synchronized (commandLock) {
				url = new URL(String.format(commandFormat, this.getHost(), this.getPort(), command));
				this.httpConnection = (HttpURLConnection)url.openConnection();
				this.httpConnection.setRequestMethod("GET");
				this.httpConnection.setReadTimeout(timeout);
	
				long start = System.currentTimeMillis();
				try {
					this.httpConnection.connect();
				}
				catch(ConnectException e) {
					System.out.println("TIMEOUT - HttpCommandConnection.send");
					retval = false;
				}
				long finish = System.currentTimeMillis();
				if (finish - start > 1000) {
					System.out.println("AltTimeout detect...");
					retval = false;
				}
				// Only a successful send marks a reply for the reader, so failed requests are
				// never read.
				responsePending = retval;
				// Wakes the reader, then waits up to the timeout; the wait releases the lock so
				// the reader can take the reply and notify back.
				commandLock.notifyAll();
				// wait until the reader thread has taken the response
				if (retval) commandLock.wait(timeout);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			retval = false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			retval = false;
		} catch (InterruptedException e) {
			// An interrupted wait leaves the result true.
			e.printStackTrace();
		}
		return(retval);
	}
	
	protected void processCommands() throws IOException, InterruptedException {
		
		while (connectionThread == Thread.currentThread()) {
			synchronized (commandLock) {    //Note: May have to relocate if SETs and GETs are at different times...
				try {
					// The timed wait lets the loop recheck connectionThread at least once a second
					// even when nothing is sent.
					if (!responsePending) commandLock.wait(1000);
					if (!responsePending) continue; // no command sent, nothing to read
					responsePending = false;
					// A false result from the processor destroys the connection permanently and
					// ends this loop.
					if (!processor.readAndProcessCommand(null,
					    new DataInputStream(httpConnection.getInputStream()), null)) {
						destroyConnection();
						break;
					}
					// Releases the sender waiting in send once the reply has been handled.
					commandLock.notifyAll();
				} catch (IOException ioe) {
					// Errors about a closed stream are dropped silently; other IOExceptions are
					// printed and the loop carries on.
					if (ioe.getMessage() != null && ioe.getMessage().contains("stream is closed")) {
						// We should NOT be logging errors when the user clicks exit.
					} else {
						ioe.printStackTrace();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void disconnect() {
		if (this.httpConnection != null) {
			this.httpConnection.disconnect();
		}
	}
}
