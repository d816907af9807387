package com.tallarix.camera.panasonic.device;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.gear.param.ObjectID;

import java.util.Iterator;

// A queue that contains parameter change requests
public class ParamChangeQueue {
	
	private ExtQueue<PanasonicCameraParamChangeRequest> list = new ExtQueue<PanasonicCameraParamChangeRequest>();

	public int size() { return list.size(); }
	
	public void clear() { list.clear(); }
	
	// returns true if a change request is pending for this object ID
	public boolean isChangePending(ObjectID oid) {
		synchronized (list) {
			for(PanasonicCameraParamChangeRequest item: list) {
				if(item.getOid() == oid) { return true; }
			}	
		}
		return false;
	}
	
	// returns true if a change request is pending for this object ID and index
	public boolean isChangePending(ObjectID oid, int index) {
		synchronized (list) {
			for(PanasonicCameraParamChangeRequest item: list) {
				if(item.getOid() == oid && (item.getIndex() == -1 || item.getIndex() == index)) { return true; }
			}	
		}
		return false;
	}
	
	// if the given request references an object / index for which
	// an updatable request is pending, update the existing request
	// in the queue from it.  Otherwise, simply insert the supplied
	// request into the queue
	public void put(PanasonicCameraParamChangeRequest pv) {
		if(pv != null) {
			ObjectID oid = pv.getOid();
			synchronized(list) {
				if(pv.isUpdateAllowed()) {
					for(PanasonicCameraParamChangeRequest item: list) {
						if(item.isUpdateAllowed()) {
							ObjectID itemID = item.getOid();
							if(itemID != null && itemID.equals(oid) && item.getIndex() == pv.getIndex()) {
								item.updateFrom(pv);
								return;
							}
						}
					}
				}
				list.put(pv);
			}
		}
	}
	
	// waits until a request is available in the queue
	public PanasonicCameraParamChangeRequest get() throws InterruptedException { synchronized(list) { return list.get(); } }
	
	// attempts to obtain the next request within a given timeout
	public PanasonicCameraParamChangeRequest get(int timeout) throws InterruptedException { synchronized(list) { return list.get(timeout); } }
	
	// private implementation of generic blocking queue that exposes the iterator
	@SuppressWarnings("serial")
	class ExtQueue<T> extends BlockingQueueImpl<T> { @Override public Iterator<T> iterator() { return super.iterator(); } }
}
