// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

import com.tallarix.gear.device.monitor.DeviceMonitorPool;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A device in a slot of a GearFrame, holding its params by OID. */
public abstract class Device {
	protected static final DeviceMonitorPool dmp = new DeviceMonitorPool();

	private final int slot;
	private final GearFrame frame;
	private final Map<ObjectID, Param<?>> params = new ConcurrentHashMap<ObjectID, Param<?>>();
	private final List<DeviceListener2> listeners = new CopyOnWriteArrayList<DeviceListener2>();
	private volatile boolean online = false;
	private volatile boolean closed = false;

	protected Device(int slot, GearFrame frame) {
		this.slot = slot;
		this.frame = frame;
	}

	public int getSlot() {
		return slot;
	}

	public GearFrame getFrame() {
		return frame;
	}

	/** @return the param, or null when the device has none of that OID */
	public Param<?> getParam(ObjectID oid) {
		return params.get(oid);
	}

	/** Adds or replaces the param of the same OID. */
	public void addParam(Param<?> param) {
		params.put(param.getOid(), param);
	}

	public String getPrimaryIdentifier() {
		return frame.getPrimaryIdentifier() + "/" + slot;
	}

	/** The node name (param 0xFF01) when it has one, else the class and slot. */
	public String getDeviceName() {
		Param<?> name = getParam(OIDUtils.getFrom(0xFF01));
		if (name != null && !name.getValueAsString().isEmpty()) {
			return name.getValueAsString();
		}
		return getClass().getSimpleName() + " " + slot;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		if (this.online != online) {
			this.online = online;
			notifyStatusChanged();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		stopDevice();
		for (DeviceListener2 l : listeners) {
			l.deviceClosed(this);
		}
	}

	/** Called on close. */
	protected void stopDevice() {
	}

	/** Announces that the device has finished its initialisation. */
	protected void doInitDevice() {
		notifyDeviceChanged();
	}

	public void notifyDeviceChanged() {
		for (DeviceListener2 l : listeners) {
			l.deviceChanged(this);
		}
	}

	public void notifyStatusChanged() {
		for (DeviceListener2 l : listeners) {
			l.statusChanged(this);
		}
	}

	public void addDeviceListener(DeviceListener2 listener) {
		listeners.add(listener);
	}

	public void removeDeviceListener(DeviceListener2 listener) {
		listeners.remove(listener);
	}

	public Command createCommand(ObjectID oid) {
		return new Command(oid);
	}

	public Map<String, Object> savePersistentValues() throws ParameterEncodingException {
		return Collections.emptyMap();
	}

	public void restorePersistentValues(Map<String, Object> values) throws ParameterEncodingException {
	}

	protected void _serverSettingsUpdated() {
	}

	public abstract boolean isInitialized();

	public abstract void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException;

	public abstract void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException;

	public abstract boolean rebuildParameter(ObjectID oid);

	public abstract ExternalObject getExternalObject(int oid) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException;

	public abstract void reboot() throws IOException;

	public abstract void refreshAll();
}
