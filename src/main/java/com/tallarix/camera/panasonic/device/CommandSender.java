/*
 * Queues parameter-change requests for a camera and drains them on one background sender thread,
 * which writes each request to the socket output stored by connected as a frame of STX, payload
 * and ETX. Some request ids are handled locally instead of being sent: they update device
 * parameters, set initialization state or route the server's pass-through slot.
 * readAndProcessCommand reads each incoming frame, hands non-ACK payloads to the protocol adapter,
 * then increments ackCount under ackLock and wakes the sender, which waits on that lock after each
 * write. On connect, initAfterConnect queues the init sequence and starts heartbeats, whose
 * separate queue is drained only when the main queue is empty.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.Param.UpdateType;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.xml.bind.DatatypeConverter;

public class CommandSender implements GenericConnection.ICommandProcessor, IMustBeClosed {

    /**
     * Device whose parameters are read and updated by the local request handlers and the init
     * sequence.
     */
    protected PanasonicCameraDevice d;
    private GenericConnection genericConn;
    /**
     * Single worker thread; startSender posts at most one draining runnable at a time, guarded by
     * inProgress under this object's monitor.
     */
    private QueueThread sender;
    /**
     * True from the moment a drain runnable is posted until its loop ends; read and written under
     * the sender monitor.
     */
    private volatile boolean inProgress;
    protected volatile boolean closed;
    /**
     * Set by connected; readBytesFromWire keeps reading only while this socket reports connected.
     */
    private Socket socket;
    /**
     * Output stream set by connected; until then sendBytesToWire returns without writing anything.
     */
    private DataOutputStream dos;


    private CameraHeartBeat hb;

    /**
     * Main request queue; the sender always takes from it before the heartbeat queue.
     */
    protected ParamChangeQueue pcq;
    
    /**
     * Heartbeat queue; sendHeartbeat only puts into it when it is empty, so it holds at most one
     * request.
     */
    private ParamChangeQueue hbq;

    /**
     * Last request handed to sendMessage; on a second-stage ack timeout during initialization it
     * is queued again.
     */
    protected PanasonicCameraParamChangeRequest LAST_PARAM_CHG_REQ = null;
    
    /**
     * Last init command queued; an acknowledged request with the same oid during initialization
     * marks init as complete.
     */
    protected PanasonicCameraParamChangeRequest FINAL_INIT_REQ = null;
    
    /**
     * Selects the ProtocolParamAdapter instance; stays null until setModel is called.
     */
    protected String cameraModel;
    
    /**
     * Monitor for the write-then-wait handshake between sendBytesToWire and readAndProcessCommand.
     */
    protected Object ackLock;

    private int ackCount; // messages read from the camera, counted under ackLock


    /**
     * setModel notifies waiters on this lock; readCameraStatus holds it while queuing the model
     * query.
     */
    private Object modelLock;
    
    /**
     * Registers this object as the connection's command processor, so the connection calls
     * connected, readAndProcessCommand and disconnected on it.
     */
    public CommandSender(PanasonicCameraDevice d, GenericConnection c) {
        genericConn = null;
        sender = new QueueThread("Panasonic Camera Sender",1, true, 60000);
        pcq = new ParamChangeQueue();
        hbq = new ParamChangeQueue();
        ackLock = new Object();
        inProgress = false;
        closed = false;
        cameraModel = null;
        modelLock = new Object();
        this.d = d;
        genericConn = c;
        c.setProcessor(this);
        
        hb = new CameraHeartBeat(this, 3, 10);
    }

    /**
     * Leaves the connection unset, so the base isConnectionStarted reports false and the sender
     * loop and frame reader exit at once.
     */
    protected CommandSender(PanasonicCameraDevice d) {
        genericConn = null;
        sender = new QueueThread("Panasonic Camera Sender",1, true, 60000);
        pcq = new ParamChangeQueue();
        hbq = new ParamChangeQueue();
        ackLock = new Object();
        inProgress = false;
        closed = false;
        cameraModel = null;
        modelLock = new Object();
        genericConn = null;
        this.d = d;
        hb = new CameraHeartBeat(this, 3, 10);
    }
    
    /**
     * Adds the length and every byte read as unsigned into a short, then takes its one's
     * complement; for length 2 and bytes 0x01,0x02 the sum is 5 and the result is 0xFFFA.
     */
    private short getChecksum(int length, byte[] dataBytes )
    {
        short chkByte = (short)length;
        
        for( byte b: dataBytes )
        {
            chkByte += (b & 0xff);
        }
        
        // 1's complement
        chkByte = (short)~chkByte;
        return chkByte;
    }

    /**
     * Writes the byte as two uppercase hex ASCII characters, padding values below 16 with a
     * leading zero, so 0x0A becomes "0A" and 0xFF becomes "FF".
     */
    private void writeByte( OutputStream dos, byte b ) throws IOException
    {
        int c = (b & 0xff);
        if( c < 16 )
        {
            dos.write( "0".getBytes() );
        }
        dos.write( Integer.toHexString(c).toUpperCase().getBytes() );
    }
    
    /**
     * Callers hold the sender monitor; the monitor is reentrant, so this nested lock is taken
     * again without blocking.
     */
    protected void startSender()
    {
    	synchronized (sender) {
    		if (sender.isWorking() && inProgress) 
    			return;
    		inProgress = true;
    		sender.invokeLater(new Runnable() {
    			
    			public void run() {
    				try {
    					// Drains requests until the connection stops, the object is closed, or
    					// neither queue yields a request.
    					while (isConnectionStarted() && !closed) {
    						PanasonicCameraParamChangeRequest req = null;
    						if (pcq.size() > 0)
    							req = pcq.get(600);
    						else if (hbq.size() > 0)
    							req = hbq.get(600);
    						// A null from get is treated the same as two empty queues and ends the
    						// loop.
    						if (req == null)
    							break;
    						ObjectID oid = req.getOid();
    						if (oid == null) 
    							continue;
    						
    						switch (oid.toString()) {
    						// Sends the raw text of params.util.cmdline as the payload instead of
    						// the request's own bytes.
    						case "params.util.cmdsend":
    							Param<?> cmdparam = d.getParam(OIDUtils.getFrom("params.util.cmdline"));
    							String cmd = cmdparam.getValueAsString();
    							req.setMessageBytes(cmd.getBytes());
    							sendMessage(req);
    							break;
    						case "params.setup.initprogress":
    							try {
    								Param<?> progress = d.getParam(oid);
    								Param<?> status = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
    								// If progress already reads 100 but the status is not yet
    								// initialized, this first queues a status request and then
    								// requeues this request behind it. On its second pass the
    								// status case has applied the initialized value, so the
    								// payload byte is stored.
    								if (((Number)progress.getValue(0)).intValue() == 100 &&
    									((Number)status.getValue(0)).intValue() != ProtocolParamAdapter.INIT_STATE_INITIALIZED) {
    		    						sendParamChange(new PanasonicCameraParamChangeRequest(
    		    								OIDUtils.getFrom("params.setup.configstatus"), 0, 
    		    								new byte[] {ProtocolParamAdapter.INIT_STATE_INITIALIZED}, false, false));
    		    						sendParamChange(req);
    		    						break;
    								}
    								// The payload byte is read unsigned, so 0xC8 is stored as 200
    								// rather than -56.
    								d.getParam(oid).setValue(d, Integer.valueOf(Byte.toUnsignedInt(req.getMessageBytes()[0])), Param.UpdateType.UI);
    							} catch (ParameterEncodingException excp) {
    								excp.printStackTrace();
    							}
    							break;
    						case "params.test.one":
    						case "params.test.two":
    							try {
    								Param<?> tp = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
    								int curval = ((Number)tp.getValue(0)).intValue();
    								// Steps configstatus through 0 to 2 with wraparound: a
    								// negative first byte moves down (0 becomes 2), any other
    								// value moves up (2 becomes 0).
    								if (req.getMessageBytes()[0] < 0) {
    									curval--;
    									if (curval < 0)
    										curval = 2;
    								}
    								else {
    									curval++;
    									if (curval > 2)
    										curval = 0;
    								}
    								tp.setValue(d, Integer.valueOf(curval), Param.UpdateType.UI);
    							} catch (ParameterEncodingException excp) {
    								excp.printStackTrace();
    							}
    							break;
    						case "params.setup.connstatus":
    	    					try {
    	    						d.getParam(oid).setValue(d, Integer.valueOf(Byte.toUnsignedInt(req.getMessageBytes()[0])), Param.UpdateType.UI);
    	    					} catch (ParameterEncodingException excp) {
    	    						excp.printStackTrace();
    	    					}
    	    					break;    							
    						case "params.setup.configstatus":
    	    					try {
    	    						d.getParam(oid).setValue(d, Integer.valueOf(Byte.toUnsignedInt(req.getMessageBytes()[0])), Param.UpdateType.UI);
    	    					} catch (ParameterEncodingException excp) {
    	    						excp.printStackTrace();
    	    					}
    	    					break;    							
    						case "paintbox.bars.on":
    						case "paint.menus.onscreen":
    					    	  if (ProtocolParamAdapter.validateMenuMessage(req, d))
    							    	sendMessage(req);
    					    	  else {
    								try {
    									synchronized (d) { d.getParam(oid).setValue(d, 0, 0, UpdateType.Report); } // after requestParamChange's own value
    								} catch (ParameterEncodingException excp) {
    									excp.printStackTrace();
    								}
    					    	  }
    							break;
    						case "paint.menus.lock":
    					    	ProtocolParamAdapter.updateMenuLock(req, d);
    							break;
    						case "markDeviceInit":
    							// Queued by initAfterConnect, so the flag is set only after the
    							// requests queued ahead of it have been processed.
    							d.setDeviceInitialized(true);
    							break;
    						case "paint.shading.connstatus":
    							// Paint box commands travel through the queue and are handled
    							// locally rather than written to the camera.
    							handlePaintBoxCommands(req.getMessageBytes());
    							break;
    						default:
    							sendMessage(req);
    						} 
    					}
    					synchronized (sender) {
    						inProgress = false;
    						// a request queued while the loop was ending would wait for the next one
    						if ((pcq.size() > 0 || hbq.size() > 0) && isConnectionStarted() && !closed) startSender();
    					}
    				} catch (InterruptedException excp) {
    					excp.printStackTrace();
    				} catch (IOException iof ) {
    					iof.printStackTrace();
    				}
    			}
    		});
    	}            
    }

    public String getModel() {
    	return cameraModel;
    }

    /**
     * Stores the model first, so threads woken on modelLock see the new value.
     */
    public void setModel(String model) {
    	this.cameraModel = model;
    	synchronized(modelLock) {
    		modelLock.notifyAll();
    	}
    }

    /**
     * Queues a heartbeat only when none is pending; each queued heartbeat is counted by
     * incrementHeartbeat and the count is cleared when any frame arrives.
     */
    public void sendHeartbeat(PanasonicCameraParamChangeRequest req) {
    	if(closed) return;
    	synchronized (sender) {
    		if (hbq.size() <= 0) {
    			hbq.put(req);
    			this.incrementHeartbeat();
    			startSender();
    		}
    	}
    }
    
	/**
	 * Queues every request that passes validation and skips rejected ones, then starts the sender
	 * once for the whole batch.
	 */
	public void sendMultiParamChange(PanasonicCameraParamChangeRequest[] reqbuf) {
		if(closed) return;
		for(PanasonicCameraParamChangeRequest req: reqbuf) {
			addParamChangeToQueue(req);
		}
		synchronized (sender) {
			startSender();
		}
	}
	
	/**
	 * Applies the same validation as sendParamChange but does not start the sender; returns false
	 * when the request is rejected.
	 */
	protected boolean addParamChangeToQueue(PanasonicCameraParamChangeRequest req) {
		boolean reject = false;
		String oid = req.getOid().toString();
		switch (oid) {
		case "paintbox.gamma.total.dec":
		case "paintbox.gamma.total.inc":
			break;
		case "paintbox.whitebalance.mode":
			Param<?> p = d.getParam(OIDUtils.getFrom("paint.mode.menu"));
			int menu = ((Number)p.getValue(0)).intValue();
			int newval = 0;
			boolean query = true;
			try {
				// Byte 4 holds the new mode; payloads of four bytes or fewer are queries and are
				// never rejected. The byte is read signed, so 0x80 becomes -128 and falls below
				// any range.
				if (req.getMessageBytes().length > 4) {
					newval = req.getMessageBytes()[4];
					query = false;
				}
			} catch (Exception excp) {
				System.out.println("** msg len: " + req.getMessageBytes().length + ", contents: " + DatatypeConverter.printHexBinary(req.getMessageBytes()));
			}
			if (query == false) {
				// The allowed range depends on the menu mode: one range for video mode, another
				// for every other mode.
				if (menu == ProtocolParamAdapter.MENU_MODE_VIDEO) {
					if(newval < ProtocolParamAdapter.WB_MODE_MIN_VIDEO ||
							newval > ProtocolParamAdapter.WB_MODE_MAX_VIDEO)
						reject = true;
				}
				else 
					if(newval < ProtocolParamAdapter.WB_MODE_MIN_FILM ||
							newval > ProtocolParamAdapter.WB_MODE_MAX_FILM)
						reject = true;
			}
			break;
		default: 
			break;
		}
		if (reject == true) {
			// Rejected requests are flagged on the request itself and never queued.
			req.setRejectChange(true);
			System.out.println("REJECT: oid: {" + oid + "},");
			return false;
		}
		synchronized (sender) {
			System.out.println("PUT: " + new String(req.getMessageBytes()) + ", cursize: " + (pcq.size() + 1));
			pcq.put(req);
		}
        return !reject;
	}
	
    /**
     * Validates, queues and starts the sender; does nothing once closed.
     */
    public void sendParamChange(PanasonicCameraParamChangeRequest req) {
    	if(closed) return;
		boolean reject = false;
		String oid = req.getOid().toString();
		switch (oid) {
		case "paintbox.gamma.total.dec":
		case "paintbox.gamma.total.inc":
			break;
		case "paintbox.whitebalance.mode":
			Param<?> p = d.getParam(OIDUtils.getFrom("paint.mode.menu"));
			int menu = ((Number)p.getValue(0)).intValue();
			int newval = 0;
			boolean query = true;
			try {
				if (req.getMessageBytes().length > 4) {
					newval = req.getMessageBytes()[4];
					query = false;
				}
			} catch (Exception excp) {
				System.out.println("** msg len: " + req.getMessageBytes().length + ", contents: " + DatatypeConverter.printHexBinary(req.getMessageBytes()));
			}
			if (query == false) {
				if (menu == ProtocolParamAdapter.MENU_MODE_VIDEO) {
					if(newval < ProtocolParamAdapter.WB_MODE_MIN_VIDEO ||
							newval > ProtocolParamAdapter.WB_MODE_MAX_VIDEO)
						reject = true;
				}
				else 
					if(newval < ProtocolParamAdapter.WB_MODE_MIN_FILM ||
							newval > ProtocolParamAdapter.WB_MODE_MAX_FILM)
						reject = true;
			}
			break;
		default: 
			break;
		}
		if (reject == true) {
			req.setRejectChange(true);
			System.out.println("REJECT: oid: {" + oid + "},");
			return;
		}
		synchronized (sender) {
			System.out.println("PUT: " + new String(req.getMessageBytes()) + ", cursize: " + (pcq.size() + 1));
			pcq.put(req);
			startSender();
		}
    }

    /**
     * Uses a 2000 ms wait for the second acknowledgement.
     */
    public void sendBytesToWire(OutputStream dos, byte[] bytes, boolean ackRequired) throws IOException {
    	sendBytesToWire(dos, bytes, ackRequired,  2000 );
    }

    /**
     * Payloads longer than 255 bytes throw before anything is written. A null stream returns
     * silently.
     */
    public void sendBytesToWire(OutputStream dos, byte[] bytes, boolean ackRequired, int timeout) throws IOException {
        
    	if(closed) throw new IOException("Closed");
    	
        if(bytes.length > 255) throw new IOException( "Message too long for protocol" );
        
		if (dos == null)
			return;
		synchronized (ackLock) {
			try {
				// ackCount is snapshotted before writing, so replies that arrive during the write
				// still count; wait releases ackLock so the reader thread can increment it.
				int acks = ackCount;
				dos.write(AsciiConstants.STX);
				dos.write(bytes);
						
					dos.write(AsciiConstants.ETX);
					dos.flush();

					// wait for camera to respond back
					long start = System.currentTimeMillis();

					
				    // The first wait lasts at most 1000 ms for any reply; if more than 1000 ms
				    // have passed since the flush, the method returns without the second stage.
				    if (ackCount == acks) ackLock.wait(1000);
				    if (System.currentTimeMillis() - start > 1000) {
				        System.out.println("**** TIMEOUT! *****");
				        return;
				    }

					// With an ack required, it waits for a second frame beyond the snapshot. For
					// example, at ackCount 5 an ACK raises it to 6, and the reply that raises it
					// to 7 ends the wait. Success is judged by elapsed time rather than by the
					// count.
					if( ackRequired ) {
						start = System.currentTimeMillis();
						if (ackCount < acks + 2) ackLock.wait(timeout);
						if (System.currentTimeMillis() - start > timeout) {
							System.out.println("**** TIMEOUT(2)! *****");
							System.out.println("last Msg: " + LAST_PARAM_CHG_REQ.getOid().toString());
							// During initialization, the request that timed out is queued again
							// and becomes the final init request, so init completes only when it
							// is acknowledged.
							if (d.isInitializing()) {
								sendParamChange(LAST_PARAM_CHG_REQ);
								FINAL_INIT_REQ = LAST_PARAM_CHG_REQ;
							}
						} else {
							
							// When the acknowledged request has the oid of the last init command,
							// progress is set to 100 and the status to initialized.
							if (d.isInitializing() && FINAL_INIT_REQ != null && LAST_PARAM_CHG_REQ != null &&
									FINAL_INIT_REQ.getOid().toString().equals(LAST_PARAM_CHG_REQ.getOid().toString())) {
								try {
									Param<?> p = d.getParam(OIDUtils.getFrom("params.setup.initprogress"));
									p.setValue(d, 100, 0, UpdateType.SetResponse);

									p = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
									p.setValue(d, ProtocolParamAdapter.INIT_STATE_INITIALIZED, 0, UpdateType.SetResponse);
								} catch (ParameterEncodingException excp) {
									excp.printStackTrace();
								}
							}
						}
					}
			} catch (InterruptedException | IOException excp) {
				excp.printStackTrace();
			}
		}
    }

    /**
     * Byte 1 selects the action and byte 2 carries its argument; any other byte 1 value is
     * ignored.
     */
    private void handlePaintBoxCommands(byte[] bytes) {
    	switch (bytes[1]) {

    	case ProtocolParamAdapter.BYTE_CONN_ACTION:
    		paintBoxConnect(bytes[2]);
    		break;

    	case ProtocolParamAdapter.BYTE_SHADING_IRIS_UPDATE:
    	case ProtocolParamAdapter.BYTE_SHADING_MASTERBLACK_UPDATE:
    	case ProtocolParamAdapter.BYTE_SHADING_REDGAIN_UPDATE:
    	case ProtocolParamAdapter.BYTE_SHADING_GREENGAIN_UPDATE:
    	case ProtocolParamAdapter.BYTE_SHADING_BLUEGAIN_UPDATE:
    	case ProtocolParamAdapter.BYTE_SHADING_REDPED_UPDATE:
    	case ProtocolParamAdapter.BYTE_SHADING_GREENPED_UPDATE:
    	case ProtocolParamAdapter.BYTE_SHADING_BLUEPED_UPDATE:
    		// Shading codes are laid out consecutively from BYTE_SHADING_BASE, so the difference
    		// indexes the shading oid table.
    		int oidindex = bytes[1] - ProtocolParamAdapter.BYTE_SHADING_BASE;
    		Param<?> param = d.getParam(OIDUtils.getFrom(PaintBoxClient._shadingOids[oidindex]));
    		param.getConstraint();
    		paintShadingUpdate(param, bytes[2]);
    		break;
    	}    	
    }

    /**
     * Maps 0 to disconnect and any other value to connect.
     */
    private void paintBoxConnect(int action) {
    	paintBoxConnect( (action == 0) ? (byte)0x00 : (byte)0x01 );
    }
    	
 	private void paintBoxConnect(byte action ) {
    	// The frame's first device is taken as the server.
    	Device server = d.getFrame().getDevices().get(0);
    	int slotnum = -1;
    	if (server == null || !(server instanceof PanasonicCameraServerDevice)) {
    		// Without a server device, a connect request is answered by queuing a disconnect
    		// command. That command comes back through handlePaintBoxCommands with action 0 and
    		// returns here without further effect.
    		if (action != 0)
    			sendParamChange(new PanasonicCameraParamChangeRequest( 
    						OIDUtils.getFrom("paint.shading.connstatus"), 0, new byte[] {ProtocolParamAdapter.BYTE_PAINT_CMD_TYPE, ProtocolParamAdapter.BYTE_CONN_ACTION, 0}, false, false));
    		return;
    	}
    	PanasonicCameraServerDevice ps = (PanasonicCameraServerDevice)server;
    	
    	// Connecting points the server's pass-through slot at this camera's slot; disconnecting
    	// sets it to 0.
    	if (action != 0) {
    		// Route the pass-through to this camera's slot.
    		slotnum = d.getSlot();
    		try {
    			ps.requestRemoteParamChange(null, server.getParam(OIDUtils.getFrom("params.pass_through_slot")), 0,
    					slotnum);
    		} catch (ParameterEncodingException excp) {
    			excp.printStackTrace();
    		}
    	} else {
    		// Clear the pass-through slot.
    		try {
    			ps.requestRemoteParamChange(null, server.getParam(OIDUtils.getFrom("params.pass_through_slot")), 0,
    					0);
    		} catch (ParameterEncodingException excp) {
    			excp.printStackTrace();
    		}
    	}
	}
    	
	/**
	 * Adds the signed delta to the current value and clamps the result to the range -128 to 127;
	 * 120 plus 10 gives 130, which is stored as 127.
	 */
	private void paintShadingUpdate(Param<?> param, byte update) {
		if (param == null) 
			return;
		int val = Integer.parseInt(param.getValueAsString());
		val += update;
		if( val < -128 )
		    val = -128;
		else if( val > 127 )
		    val = 127;
		try {
			param.setValue(d, Integer.toString(val), UpdateType.UI);
		} catch (ParameterEncodingException excp) {
			excp.printStackTrace();
		}
	}

    /**
     * Records the request before writing, so the timeout path in sendBytesToWire can queue it
     * again.
     */
    private void sendMessage(PanasonicCameraParamChangeRequest req) throws IOException {
    	if(closed) return;
		byte[] bytes = req.getMessageBytes();
		boolean ack = req.isAckRequired();
		LAST_PARAM_CHG_REQ = req;
		int timeout = 1000;
		switch (req.getOid().toString()) {
		case "paint.whitebalance.abb": // fall thru
		case "paint.whitebalance.awb": 
			// White balance abb and awb wait up to 60000 ms for their reply; every other request
			// waits 1000 ms.
			timeout = 60000; // longer timeout for these commands
			break;
		default:
			break;    
		}
		sendBytesToWire(dos, bytes, ack, timeout ); 
	}

	@Override
    public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) {
    	// Ignored when the connection is not started or this object is closed; otherwise the
    	// socket and output are stored before init starts.
    	if (!isConnectionStarted() || closed)
    		return;
		this.socket = socket;
		this.dos = dos;
		initAfterConnect();
	}

	public void continueInit() {
		initAfterConnect();
	}

	/**
	 * Pending requests are discarded first, so only the fresh init sequence runs on a new
	 * connection.
	 */
	protected void initAfterConnect() {
		pcq.clear();
		d.setOnline(true);
		try {
			Param<?> param = d.getParam(OIDUtils.getFrom("params.setup.connstatus"));
			param.setValue(d, Integer.valueOf(1), 0, UpdateType.SetResponse);
			param = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
			param.setValue(d, Integer.valueOf(ProtocolParamAdapter.INIT_STATE_INITIALIZING), 0, UpdateType.SetResponse);
		} catch (ParameterEncodingException excp) {
			excp.printStackTrace();
		}
		
		// The init flag and the status change go through the queue, so they take effect in order
		// with the init commands queued after them.
		sendParamChange( new PanasonicCameraParamChangeRequest( 
				OIDUtils.getFrom("markDeviceInit"), 0, new byte[]{}, false, false ));
		
		sendParamChange( new PanasonicCameraParamChangeRequest( 
				OIDUtils.getFrom("params.setup.configstatus"), 0, new byte[]{ProtocolParamAdapter.INIT_STATE_INITIALIZING}, false, false ));
		
		// When the init commands cannot be queued, progress is reset to 0 (new byte[1] holds zero)
		// and heartbeats are not started.
		if( !readCameraStatus() ) {
			sendParamChange( new PanasonicCameraParamChangeRequest( 
					OIDUtils.getFrom("params.setup.initprogress"), 0, new byte[1], false, false ));
			return;
		}
		// Queued after every init command, so progress reaches 100 only once the sender has worked
		// through them.
		sendParamChange( new PanasonicCameraParamChangeRequest( 
				OIDUtils.getFrom("params.setup.initprogress"), 0, new byte[]{100}, false, false ));
		
		// start heartbeats once the init commands are queued
		hb.startHeartbeat();
	}
	
	/**
	 * If the init commands cannot be queued again, the connection is treated as dropped; otherwise
	 * heartbeats restart.
	 */
	public void reinitialize() {
		hb.stopHeartbeat();

		sendParamChange( new PanasonicCameraParamChangeRequest( 
				OIDUtils.getFrom("params.setup.configstatus"), 0, new byte[]{ProtocolParamAdapter.INIT_STATE_INITIALIZING}, false, false ));

		if( !readCameraStatus() ) 
			disconnected(null);
		else
			hb.startHeartbeat();
	}

	protected boolean readCameraStatus() {

		boolean retval = false;
		ProtocolParamAdapter ppa = ProtocolParamAdapter.getInstance(cameraModel, d);
		PanasonicCameraParamChangeRequest[] req = null;
		Param<?> p = null;
		// With no model known, only the model query is queued and the method returns false, so the
		// caller takes its failure path on this call.
		if (cameraModel == null)
			synchronized(modelLock) {
				p = d.getParam(OIDUtils.getFrom("params.setup.model"));
				if (p != null && (req = ppa.getCameraMessageForParam(p.getOid())) != null) {
					long start = System.currentTimeMillis();
					sendParamChange(req[0]);
					long now = System.currentTimeMillis();
					if (System.currentTimeMillis() - start > 5000) {  	    
						System.out.println("start: " + start + ", now: " + now + ", delta: " + (now - start));
						return false;
					}
					ppa = ProtocolParamAdapter.getInstance(cameraModel, d);
				}
				return retval;
			}

		// With a model set, the first request of each init command is queued, and FINAL_INIT_REQ
		// follows the last one queued. Commands the adapter cannot build are logged and skipped.
		ProtocolParamAdapter.InitCameraCommand[] initoids = ProtocolParamAdapter.getInstance(cameraModel, d).GetInitCommandList();

		int progressStep = 100 / initoids.length;
		byte progress = 0;
		byte[] sendBytes = new byte[1];
		sendBytes[0] = progress;
		PanasonicCameraParamChangeRequest preq = new PanasonicCameraParamChangeRequest(
				OIDUtils.getFrom("params.setup.initprogress"),
				0, sendBytes, false, false, false);
		
		try {
			for (int idx = 0; idx < initoids.length; idx++) {
				req = initoids[idx].GetCommand(ppa);
				if (req != null) {
					sendParamChange(req[0]);
					FINAL_INIT_REQ = req[0];
				}
				else 
					System.out.println("**Missing OID Req: " + initoids[idx]);
			}
			retval = true;
		} catch (Exception ae) { ae.printStackTrace(); }

		return retval;
	}
	
	public boolean queryOIDValue(String oidstring ) {
    	boolean retval = true;
    	return retval;
    }
        
	/**
	 * Reads one frame a byte at a time. Bytes before STX are logged and skipped, except a lone
	 * ACK, which is returned as a one-byte array. After STX, bytes are collected up to ETX, and
	 * neither marker is kept. For input 0x41, STX, 'O', 'K', ETX it logs 65 and returns "OK".
	 */
	public byte[] readBytesFromWire(InputStream dis) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean started = false;
		while (socket.isConnected()) {
			if (!isConnectionStarted())
				break;
			int read = dis.read();
			if (read < 0)
				return null;
			if (!started) {
				if (read == AsciiConstants.STX) {
					started = true;
					continue;
				}
				else if (read == AsciiConstants.ACK) {
					return new byte[] {AsciiConstants.ACK};
				}
				System.out.println("WHAT?" + read);
				continue;
			}
			if (read == AsciiConstants.ETX)
				break;
			baos.write(read);
		}
		// Returns null at end of stream or when the loop stops before any STX.
		if (started) {
			byte[] inBytes = baos.toByteArray();

			return inBytes;
		}
		return null;
	}

	@Override
    public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException {

    	// Returns false only once closed; any other non-IO failure is logged and reading goes on.
    	if(closed)
			return false;

	    try {
			byte[] inBytes = readBytesFromWire(dis);

			if( inBytes != null ) {
				this.clearHeartbeat();
				// A one-byte payload equal to ACK is treated as a bare ACK and not passed to the
				// adapter.
				if( inBytes.length > 1 || (inBytes.length == 1 && inBytes[0] != AsciiConstants.ACK ) ) {
	    			ProtocolParamAdapter.getInstance(cameraModel,d).processIncomingMessage(inBytes, d);
				}
				// the sender goes on once the reply is applied
				synchronized( ackLock ) { ackCount++; ackLock.notifyAll(); }
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe ) {
		    throw ioe;
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		}
		return true;
    }

	public void incrementHeartbeat() {
		// When the heartbeat counter reports failure, the status becomes troubled and progress
		// drops to 0.
		if (!hb.incrementHeartbeat()) {
			try {
        		Param<?> p = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
        		p.setValue(d, ProtocolParamAdapter.INIT_STATE_TROUBLED, UpdateType.SetResponse);
            	p = d.getParam(OIDUtils.getFrom("params.setup.initprogress"));
    			p.setValue(d, Integer.valueOf(0), 0, UpdateType.SetResponse);
    		} catch (ParameterEncodingException excp) {
    			excp.printStackTrace();
    		}
		}
	}

	/**
	 * Any incoming frame resets the counter; a troubled status moves to reinitializing, and other
	 * states are left as they are.
	 */
	public void clearHeartbeat() {
		hb.clearHeartbeat();
    	Param<?> p = d.getParam(OIDUtils.getFrom("params.setup.configstatus"));
    	int curstatus = ((Number) p.getValue(0)).intValue();
    	try {
	    	switch (curstatus) {
	    	case ProtocolParamAdapter.INIT_STATE_TROUBLED:
				p.setValue(d, Integer.valueOf(ProtocolParamAdapter.INIT_STATE_REINITIALIZING), UpdateType.SetResponse);
	    		break;
	    	}
    	} catch (ParameterEncodingException excp) {
    		excp.printStackTrace();
    	}		
	}

	@Override
    public void disconnected(Socket socket) {
        System.out.println("Disconnect: " + this);
		try {
			Param<?> p = d.getParam(OIDUtils.getFrom("params.setup.connstatus"));
			// connstatus is written only when it is not already 0; the socket argument is not
			// used, so reinitialize passes null.
			if (p != null && ((Number)p.getValue(0)).intValue() != 0)
				p.setValue(d, 0, 0, UpdateType.Report);
			p = d.getParam(OIDUtils.getFrom("params.setup.initprogress"));
			if (p != null)
				p.setValue(d, Integer.valueOf(0), 0, UpdateType.Report);
		} catch(ParameterEncodingException excp){ 
			excp.printStackTrace(); 
		}
		hb.stopHeartbeat();
   }

    /**
     * Sets closed before teardown, so queue methods and the sender loop stop accepting and
     * draining requests.
     */
    public void close() {
    	this.closed = true;
    	closeCameraConnection();
    }
    
    protected boolean isConnectionStarted(){
    	boolean retval = false;
    	if (genericConn != null) {
    		retval = genericConn.isStarted();
    	}
    	return retval;
    }

    protected void destroyConnection(){
    	if (genericConn != null) {
    		genericConn.destroyConnection();
    	}
    }

    
    /**
     * Tears down the connection, heartbeat and sender thread and clears the model parameter. The
     * final notifyAll wakes a sender blocked waiting for a reply.
     */
    public void closeCameraConnection() {
    	destroyConnection();
    	hb.stopHeartbeat();
    	try {
    		d.getParam(OIDUtils.getFrom("params.setup.model")).setValue(d, "", 0, UpdateType.Report);
    	} catch(ParameterEncodingException excp){ excp.printStackTrace(); }
    	if (sender != null){
    		sender.close();
    	}
    	synchronized( ackLock ) { ackLock.notifyAll(); }
    }
}
