/*
 * Sends a heartbeat message to the camera at a fixed period on its own scheduler thread, and keeps
 * a counter that callers raise with incrementHeartbeat and reset with clearHeartbeat. Once the
 * counter passes max while beating, incrementHeartbeat returns false. All state is guarded by
 * hbLock.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.gear.param.OIDUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CameraHeartBeat {

	private final Object hbLock = new Object();
	
	private int count;
	private int max;
	private boolean isBeating;
	private int period;
	private CommandSender cs;
 
	/**
	 * Looks up the adapter on every tick and sends only the first message built for autoiris-on;
	 * if no messages come back, that tick sends nothing.
	 */
	private final Runnable sendHeartbeat = new Runnable() {
        public void run() {
			ProtocolParamAdapter ppa = ProtocolParamAdapter.getInstance(cs.getModel(), cs.d);
			PanasonicCameraParamChangeRequest cp[] =
				ppa.getCameraMessageForParam(OIDUtils.getFrom("params.autoiris.on"));
			if (cp != null) {
				cs.sendHeartbeat(cp[0]);
			}
        }
    };

	private ScheduledExecutorService scheduler = null; // one per beat, shut down when it stops
    private ScheduledFuture<?> hbHandle = null;
    
	public CameraHeartBeat(CommandSender cs, int max, int period) {
		this.cs = cs;
		this.isBeating = false;
		this.max = max;
		this.count = 0;
		this.period = period;
	}
	public CameraHeartBeat(CommandSender cs) {
		this(cs, 3, 10); // 10 secs x 3 == 30 s
	}
	
    public void startHeartbeat() {
    	synchronized (hbLock) {
	    	// Repeated starts are no-ops. A new scheduler is made each time because stop shuts the
	    	// old one down, and the first beat comes one period after start.
	    	if (!isBeating) {
	    		this.count = 0;
	    		scheduler = Executors.newScheduledThreadPool(1);
	    		hbHandle = scheduler.scheduleAtFixedRate(
	    				sendHeartbeat, period, period, TimeUnit.SECONDS);
	    		this.isBeating = true;
	    	}
    	}
    }	
    
    public boolean incrementHeartbeat() {
    	boolean retval = true;
    	synchronized (hbLock) {
	    	if (this.isBeating) {
	    		this.count++;
	    		// With the default max of 3, the first three increments return true and the fourth
	    		// returns false unless clearHeartbeat runs in between.
	    		if (this.count > this.max) {
	    			retval = false;
	    		}
	    	}	    		
    	}
    	return retval;
    }
    
    public void clearHeartbeat() {
    	synchronized (hbLock) {
	    	this.count = 0;
    	}
    }
    
    public boolean isStarted() {
    	synchronized (hbLock) {
			return this.isBeating;
    	}
    }
    
    public void stopHeartbeat() {
    	synchronized (hbLock) {
    		if (this.isBeating) {
				// cancel(true) interrupts a beat that is running, and shutdown lets the scheduler
				// thread end.
				hbHandle.cancel(true);
				scheduler.shutdown();
				this.isBeating = false;
    		}
    	}
    }
    
}
