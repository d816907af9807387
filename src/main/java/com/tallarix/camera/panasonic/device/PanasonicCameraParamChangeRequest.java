package com.tallarix.camera.panasonic.device;

import com.tallarix.gear.param.ObjectID;

public class PanasonicCameraParamChangeRequest {
	public static final int INDEX_ENTIRE_ARRAY = -1;
	
	private ObjectID oid;
	private int index;
	private byte[] messageBytes;
	private boolean ackRequired;
	private boolean updateAllowed;
	private boolean rejectChange;
	public PanasonicCameraParamChangeRequest(ObjectID oid, int index, byte[] messageBytes, boolean ackRequired, boolean updateAllowed) {
		this(oid, index, messageBytes, ackRequired, updateAllowed, false);
	}
	public PanasonicCameraParamChangeRequest(ObjectID oid, int index, byte[] messageBytes, boolean ackRequired, boolean updateAllowed, boolean rejectChange) {
		this(oid, index, messageBytes, ackRequired, updateAllowed, rejectChange, false);
	}
	public PanasonicCameraParamChangeRequest(ObjectID oid, int index, byte[] messageBytes, boolean ackRequired, boolean updateAllowed, boolean rejectChange, boolean isCumulative) {
		this.oid = oid;
		this.index = index;
		this.messageBytes = messageBytes;
		this.ackRequired = ackRequired;
		this.updateAllowed = updateAllowed;
		this.rejectChange = rejectChange;
	}

	/**
	 * @return the oid
	 */
	public ObjectID getOid() {
		return oid;
	}
	/**
	 * @param oid the oid to set
	 */
	public void setOid(ObjectID oid) {
		this.oid = oid;
	}
	/**
	 * @return the ackRequired
	 */
	public boolean isAckRequired() {
		return ackRequired;
	}
	/**
	 * @param ackRequired the ackRequired to set
	 */
	public void setAckRequired(boolean ackRequired) {
		this.ackRequired = ackRequired;
	}
	/**
	 * @return the updateAllowed
	 */
	public boolean isUpdateAllowed() {
		return updateAllowed;
	}
	/**
	 * @param updateAllowed the updateAllowed to set
	 */
	public void setUpdateAllowed(boolean updateAllowed) {
		this.updateAllowed = updateAllowed;
	}
	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * @return the messageBytes
	 */
	public byte[] getMessageBytes() {
		return messageBytes;
	}
	/**
	 * @param messageBytes the messageBytes to set
	 */
	public void setMessageBytes(byte[] messageBytes) {
		this.messageBytes = messageBytes;
	}
	/**
	 * @return the rejectChange
	 */
	public boolean isRejectChange() {
		return rejectChange;
	}
	/**
	 * @param rejectChange the rejectChange to set
	 */
	public void setRejectChange(boolean rejectChange) {
		this.rejectChange = rejectChange;
	}
	/**
	 * Update a Paramater Change Request parameters from another.  Does not worry
	 * about what param is being changed.
	 * @param req
	 */
	public void updateFrom(PanasonicCameraParamChangeRequest req) {
		oid = req.getOid();
		ackRequired = req.isAckRequired();
		messageBytes = req.getMessageBytes();
		index = req.getIndex();
		updateAllowed = req.isUpdateAllowed();
		rejectChange = req.isRejectChange();
	}
}
