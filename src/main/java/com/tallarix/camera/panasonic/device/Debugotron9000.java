/*
 * Command-line tool that sends camera commands and prints the replies. It uses a raw socket with
 * STX/ETX framing when a port is given, or HTTP GET to the aw_cam CGI when the port is -1. In HTTP
 * mode, sendURLCommand performs the request and stores the reply reader in `in`, and
 * readBytesFromURL drains it and clears it, so every read must follow a send. main either runs the
 * fixed test list into a log file or reads commands at a prompt, where RANGE probes a range of
 * values and ZZ quits.
 */
package com.tallarix.camera.panasonic.device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Debugotron9000 {
	private Socket socket;
	private DataOutputStream out = null;
	private BufferedReader in = null;
	private Object ackLock = new Object();
	
	private URL url;
	private String host;
	private int port;
	/**
	 * Only the host goes into the URL, with no port, and the command text is inserted as is.
	 */
	private static final String urlFormat = "http://%s/cgi-bin/aw_cam?cmd=%s&res=1";
	/**
	 * Captures the quoted text after "200 OK"; testCommands uses it to pull the payload out of a
	 * reply.
	 */
	private static final Pattern responsePattern = Pattern.compile("200 OK \"([^\"]+)\"");

	// Pairs of command and description; some queries are repeated on purpose.
	private static final String[] testcommands = {
		"QSG:4A", " Master Black",
		"OUS:1", " Menu On",
        "OUS:0", " Menu Off",
        "DUS:1", " Menu On (orig)",
        "DUS:0", " Menu Off (orig)",
        
        //Menu
        "QUS", " Query menu status",
        
        //Gains
        "QGS", " Camera Gain Level (should be working)",
        
        //Scene Files
        "QSF", " Scene files - alt is 'OSF' instead of XSF",
        
        //DRS
        "QSA:0D", " DRS Enable",
        
        //Gamma
        "QSA:0A", " Gamma Enable",
        "QSA:0B", " Black Gamma Enable",
        "QSI:34", " Master Gamma",
        "OSI:37", " Master Gamma (Inc+)???",
        "QSI:34", " confirm MG again",
        "OSI:38", " Master Gamma (Dec-)???",
        "QSI:34", " confirm MG again",
        "QSI:35", " Red Gamma",
        "QSI:36", " Blue Gamma",
        "QSA:07", " Master Black Gamma",
        "QSA:08", " Red Black Gamma",
        "QSA:09", " Blue Black Gamma",

        //Knee
        "QSA:22", " Red Knee",
        "QSA:23", " Blue Knee",
        "QSA:24", " Knee total slope (master knee?)",
        "QSA:25", " Red Knee Slope (Video - maybe?)",
        "QSA:10", " Red Knee Slope (Film - maybe?)",
        "QSA:26", " Red Knee Slope (old command, above 2 replace it)",
        "QSA:27", " Blue Knee Slope",
        "QSA:28", " Auto Knee Point",
        "QSA:29", " Auto Knee Level",
        "QSA:2D", " Knee Switch/enable",
        
        //Shutter
        "QSG:59", " Shutter ena (on/off)",
        "QSG:5A", " Shutter mode shutter/synchro"
        };
	
	/**
	 * The doubled %% survives the first format: cmd "QSA" with 2 digits gives "QSA:%02x", so value
	 * 13 is sent as "QSA:0d" in lowercase hex.
	 */
	private static final String formatformat = "%s:%%0%dx";
	
	/**
	 * Connects at once; if the connection fails, it prints the trace and ends the JVM with status
	 * 0.
	 */
	public Debugotron9000(String host, int port) {
		this.host = host;
		this.port = port;
		
		try {
        	socket = new Socket(this.host, this.port);
        	out = new DataOutputStream(socket.getOutputStream());
            in = new BufferedReader(
            	new InputStreamReader(socket.getInputStream()));
        }
		catch (IOException e) {
        	e.printStackTrace();
            System.exit(0);
        }
	}
	/**
	 * No socket is opened here; port -1 routes sendCommand and readCommandResponse through HTTP.
	 */
	public Debugotron9000(String address) {
		host = address;
		port = -1;  // if no 'port' given, set to -1 and use HTTP
	}
	/**
	 * Returns an empty string and sends nothing.
	 */
	public String sendWait(String toSend) {
		String response = new String();
		
	
		return(response);
	}
	
	public void sendBytesToWire(byte[] bytes) throws IOException {
				
		try {
                        
            // Each command is framed as STX, payload, ETX, then flushed so it goes out at once.
            out.write(AsciiConstants.STX);
            out.write(bytes);
			out.write(AsciiConstants.ETX);
			out.flush();  
			
        } 
		catch (IOException e) {
        	e.printStackTrace();
        	throw e;
        }
	}
	
	/**
	 * Discards bytes until STX, printing any ACK or other stray byte, then collects bytes until
	 * ETX. For STX 'O' 'K' ETX it returns "OK". It returns null on EOF or if STX never arrived.
	 */
	public byte[] readBytesFromWire() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean started = false;
		
		while (socket.isConnected()) {
			int read = in.read();
			if (read < 0) return(null); // EOF
			
			if (!started) {
				if (read == AsciiConstants.STX) {
					started = true;
					continue;
				}
				if (read == AsciiConstants.ACK) {
					System.out.println("!!ACK!!");
					continue;
				}
				System.out.println("WHAT?" + read);
				continue;
			}
			if (read == AsciiConstants.ETX) {
				break;
			}
			baos.write(read);
		}
		if (started) {
			byte[] inBytes = baos.toByteArray();
			return inBytes;
		}
		return(null);
	}
	
	public void sendCommand(byte[] command) throws IOException {
		if (port == -1) {
			// A port with value of -1 means we are using the HTTP (URL) method
			sendURLCommand(new String(command));
		}
		else {
			sendBytesToWire(command);
		}
	}

	public byte[] readCommandResponse() throws IOException {
		byte[] retval = null;
		
		if (port == -1) {
			// A port with value of -1 means we are using the HTTP (URL) method
			retval = readBytesFromURL();
		}
		else {
			retval = readBytesFromWire();
		}
		return (retval);
	}

	public void sendURLCommand(String command) {
		String url = String.format(urlFormat, this.host, command);

		try {
			in = new BufferedReader(
				new InputStreamReader(new URL(url).openStream()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the response from the last http command sent
	 * @return
	 * The response or NULL on error
	 */
	public byte[] readBytesFromURL() {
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
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			in = null;
		}
		return bytes;
	}
	
	/**
	 * Expects "range <cmd> <low hex> <high hex> [digits]". It scans up from low for the first
	 * value whose reply does not start with "ER", then down from high, and prints each bound it
	 * finds.
	 */
	public void handleRangeCmd(String line) {
		String[] args = line.split(" ");
		int numdigits = 2;
		int low = -1;
		int high = -1;
		
		if (args.length < 4 || args.length > 5) {
			System.out.println("--Usage: range <cmd> <low (hex)> <high (hex)> [# of digits (dec)]");
			return;
		}
		try {
			low = Integer.parseInt(args[2], 16);
			high = Integer.parseInt(args[3], 16);
			if (args.length >= 5) {
				numdigits = Integer.parseInt(args[4]);
			}
			// Swaps without a temporary: low 0x20 (32) and high 0x10 (16) become high 48, then low
			// 16, then high 32.
			if (low > high) {
				high = high + low;
				low = high - low;
				high = high - low;
			}
			
		} catch (NumberFormatException e) {
			System.out.println("--Usage: range <cmd> <low (hex)> <high (hex)> [# of digits (dec)]");
			return;
		}
		String formatstr = String.format(formatformat, args[1], numdigits);
		System.out.println(String.format("--Low: %d, High: %d", low, high));

		try {
			String retstr;
			byte[] response;
			int lowFound = low;
			int highFound = high;

			// A null reply, from EOF or a failed request, counts the same as an "ER" reply and the
			// scan goes on.
			for (int i=low; i <= high; i++) {
				sendCommand(String.format(formatstr, i).getBytes());
				response = readCommandResponse();
				retstr = (response == null) ? null : new String(response);
				if (retstr != null && ! retstr.startsWith("ER")) {
					System.out.println("Low: "+i);
					lowFound = i;
					break;
				}
			}
			
			for (int i=high; i >= low; i--) {
				sendCommand(String.format(formatstr, i).getBytes());
				response = readCommandResponse();
				retstr = (response == null) ? null : new String(response);
				if (retstr != null && ! retstr.startsWith("ER")) {
					System.out.println("High: "+i);
					highFound = i;
					break;
				}
			}
			// Prints the requested bounds in decimal after the two scans.
			System.out.println(String.format("Orig range: %d -> %d", low, high));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Writes a log named with a minute-resolution timestamp, replacing any file of the same name.
	 * For each entry it records the description, the command, the wrapped reply and any quoted
	 * payload.
	 */
	public void testCommands() throws IOException {
		BufferedWriter out = null;  // File
		
		try {
			// Create file 
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			String ds = sdf.format(new Date(System.currentTimeMillis()));
		    FileWriter fstream = new FileWriter(
		    		String.format("c:\\Projects\\PanasonicUB300\\debug\\debug_%s.txt", ds), false);
		    out= new BufferedWriter(fstream);
			out.write("TEST COMMANDS\n==== ========\n");

			String retstr;
			byte[] response;
			Matcher m = null;
			
			// Steps by 2 because the array alternates command, then description.
			for (int i=0; i < testcommands.length; i+=2) {
				sendCommand(testcommands[i].getBytes());
				out.write("-----\n"+testcommands[i+1]+"\n--> "+testcommands[i]+"\n");
				
				response = readCommandResponse();
				// A missing reply is written as "<-{null}".
				retstr = "<-{" + ((response == null) ? null : new String(response)) +"}";
				System.out.println(retstr);
				out.write(retstr + "\n");
				
				// The pattern is not anchored, so it still finds the payload inside the wrapped
				// text.
				m = responsePattern.matcher(retstr);
				if (m.find()) {
					retstr = m.group(1);
					System.out.println("Match: [" +retstr + "]");
					out.write("Match: [" +retstr + "]\n");
				}
			}
		} catch (IOException e) {
			System.err.println("Error: " + e.getMessage());
		} finally {
			// The writer is closed even after a write error, which is caught above and printed to
			// stderr.
			if (out != null) {
				out.close();
			}
		}
	}
	
	public static void main(String[] args) {
		String cmd = null;
		Debugotron9000 dbg = null;

		for (int i=0; i<args.length; i++) {
			System.out.println("ARG["+i+"]:"+args[i]);
		}
		
		// Needs an address and a port; any third argument, whatever its value, selects the test
		// list.
		if (args.length < 2 || args.length > 3) {
			System.out.println("Usage: dbg <addr> <port> [<do test list>]");
			System.exit(0);
		}
		
		int port = Integer.parseInt(args[1]);
		
		if (port != -1) {
			// If have port, assume we want to use the 'socket' method
			dbg = new Debugotron9000(args[0],Integer.parseInt(args[1]));
		}
		else {
			dbg = new Debugotron9000(args[0]);
		}
		
		if (args.length == 3) {
			try {
				dbg.testCommands();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("Prompt> ");
			try {
				
				// Each line is upper-cased before the check, so "zz" also exits; end of input ends
				// the loop too.
				while ((cmd = br.readLine()) != null && !(cmd = cmd.toUpperCase()).equals("ZZ")) {
					String[] cmdargs = cmd.split(" ");
					
					// Only RANGE is special and gets the whole upper-cased line; anything else is
					// sent raw and exactly one reply is read back.
					switch (cmdargs[0]) {
					case "RANGE":
						dbg.handleRangeCmd(cmd);
						break;
					default:
						dbg.sendCommand(cmd.toUpperCase().getBytes());
						byte[] response = dbg.readCommandResponse();
						System.out.println("<-{" + ((response == null) ? null : new String(response)) +"}");
						break;
					}
					System.out.print("Prompt> ");
					
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
