/*
 * Acts as the slot-0 server device of a GearFrame. It builds its parameters from a bundled JSON
 * template and keeps "params.camslots" filled with the id and name of every initialized
 * PanasonicCameraDevice in the frame. It handles requests for the PaintBox connection status, the
 * pass-through slot and the active slot by forwarding them to PaintBoxClient, PaintBoxPassThrough
 * or the camera in the pass-through slot. Frame and device listeners share devices through the
 * optional JsonShareServer and call rebuildDeviceList whenever a device is added, removed, changed
 * or renamed.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.sharecentre.IRemoteChangeDevice;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Server device for the Panasonic camera protocol translator.
 * Only parameter changes for the connection to the PaintBox and for
 * controlling the pass through parameters are handled here.  Parameter
 * updates related to a specific camera are made in the instances of
 * PanasonicCameraDevice found in other slots within the GearFrame.
 */
public class PanasonicCameraServerDevice extends Device implements IAlwaysRemovableDevice, IRemoteChangeDevice {
	/**
	 * These OIDs are compared against param.getOid().toString() in switch statements, so they must
	 * stay compile-time String constants to be usable as case labels.
	 */
	public static final String OID_PB_PASSTHROUGH_SLOT_R = "params.pass_through_slot";
	public static final String OID_PB_CONNSTATUS_R = "paint.paintbox.connstatus";
	public static final String OID_ACTIVE_SLOT_R = "params.camslots.active";
	
	/**
	 * initDevice attaches this listener to the PaintBox address, port, connection status and
	 * "params.camslots" parameters, so changes to those reach paramChanged.
	 */
	private ParamListener internalUpdates = new ParamListener() {

		@Override
		public void paramChanged(Param<?> param) {
			PanasonicCameraServerDevice.this.paramChanged(param);
		}
		
	};
	
	/**
	 * Stays null unless _serverSettingsUpdated creates it, so every use in the frame listener and
	 * in close checks for null first.
	 */
	private JsonShareServer shareServer;
	private PaintBoxClient paintBox;
	/**
	 * Built in the constructor before paintBox, because PaintBoxClient is given this pass-through
	 * object.
	 */
	private PaintBoxPassThrough passThrough;
	/**
	 * Holds the devices that dl has been added to; both rebuildDeviceList and dl.deviceClosed
	 * change it, so each access synchronizes on the set itself.
	 */
	private Set<Device> knownDevices = new HashSet<Device>();

	/**
	 * Any change or "DeviceName" property update on a watched device rebuilds the camera list;
	 * closing removes the listener and forgets the device, so a later rebuild can watch it again.
	 */
	private DeviceListener2 dl = new DeviceListener2() {

		@Override
		public void statusChanged(Device device) {
		}

		@Override
		public void deviceChanged(Device device) {
			rebuildDeviceList();
		}

		@Override
		public void deviceClosed(Device device) {
			device.removeDeviceListener(this);
			synchronized (knownDevices) {
				knownDevices.remove(device);				
			}
		}

		@Override
		public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
			if ("DeviceName".equals(propertyName)) {
				rebuildDeviceList();
			}
		}		
	};
	
	/**
	 * @param frame
	 */
	public PanasonicCameraServerDevice(GearFrame frame) {
		// The server always occupies slot 0 of the frame.
		super(0, frame);
		passThrough = new PaintBoxPassThrough(frame);
		paintBox = new PaintBoxClient(frame, passThrough);
		// The template is loaded and the parameters hooked before the frame listener below is
		// registered, so rebuildDeviceList already finds "params.camslots" when a deviceAdded
		// callback arrives.
		initDevice();
		//listen to the frame for devices being added and removed
		frame.addGearFrameListener(new GearFrameListener() {

			@Override
			public void statusChanged(GearFrame frame, int newState,
					String message) {
			}

			@Override
			public void deviceAdded(GearFrame frame, Device device) {
				//see if a share is needed
				if (shareServer != null) {
					Device current = shareServer.getSharedDevice(device.getSlot());
					// A different device already shared in this slot is unshared first, so the new
					// device replaces it rather than clashing with it.
					if (current != null && current != device) {
						//not our device - remove it!
						shareServer.unshareDevice(device.getSlot());
					}
					shareServer.shareDevice(device.getSlot(), device);
				}
				//now need to update the list of known devices
				rebuildDeviceList();
			}

			@Override
			public void deviceRemoved(GearFrame frame, Device device) {
				if (shareServer != null) {
					Device current = shareServer.getSharedDevice(device.getSlot());
					// Unshares only when the removed device is the one actually shared, so a
					// replacement that is already in the slot stays shared.
					if (current == device) {
						shareServer.unshareDevice(device.getSlot());
					}
				}
				//update the list of known devices
				rebuildDeviceList();
			}

			@Override
			public void frameClosed(GearFrame frame, int reason) {

			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.gear.device.Device#close()
	 */
	@Override
	public void close() {
		// The share server is closed and cleared first, then the pass-through, and super.close()
		// runs last.
		if (shareServer != null) {
			shareServer.close();
			shareServer = null;
		}
		passThrough.close();
		super.close();
	}
	
	/**
	 * This call sets up the structures necessary to make the synthetic device
	 */
	public void initDevice() {
		//pick up browse tree and initial param values
		if (isClosed()) return;
		try {
			// The server_on and server_port values are captured before the template reinitializes
			// the parameters, then restored afterwards, so refreshAll keeps them.
			Map<String, Object> savedValues = savePersistentValues();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The resource lookup goes through PanasonicCameraDevice, so "templates/..." resolves
			// against that class's package, which is the same package as this class.
			InputStream is = PanasonicCameraDevice.class.getResourceAsStream("templates/ControlTemplate.ogjson");
			byte[] inBytes = new byte[1024];
			int read = is.read(inBytes);
			// Copies the stream in chunks of up to 1024 bytes until read returns -1 at end of
			// stream.
			while (read >= 0) {
				baos.write(inBytes, 0, read);
				read = is.read(inBytes);
			}
			is.close();
			Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(new String(baos.toByteArray(), "UTF-8"));
			Object payload = retMap.get("payload");
			// Only the "payload" entry of the template is used; if it is not a map, no parameters
			// are defined from it and the steps that follow depend on whatever parameters already
			// exist.
			if (payload instanceof Map<?, ?>) {
				JsonDeviceLink.getDefault().initDevice(this, (Map<String, Object>)payload);
			}
			restorePersistentValues(savedValues);
			//hook important listeners
			Param<?> p = getParam(OIDUtils.getFrom("paint.paintbox.ipaddress"));
			p.addParamListener(internalUpdates);
			p = getParam(OIDUtils.getFrom("paint.paintbox.ipport"));
			p.addParamListener(internalUpdates);
			p = getParam(OIDUtils.getFrom(OID_PB_CONNSTATUS_R));
			p.addParamListener(internalUpdates);
			p = getParam(OIDUtils.getFrom("params.camslots"));
			p.addParamListener(internalUpdates);
			//initialize the device list
			rebuildDeviceList();
			doInitDevice();
		} catch (Exception ex) {
			// Any failure, such as a missing resource or a parameter that getParam does not find,
			// is caught here, and notifyStatusChanged below still runs.
			ex.printStackTrace();
		}		
		this.notifyStatusChanged();
	}
	
	/**
	 * Walks the frame's devices, watches each open device, and collects the id and name of each
	 * initialized PanasonicCameraDevice. It writes that list into "params.camslots", flips
	 * "params.camupdate", then passes the same list to every open camera.
	 */
	public void rebuildDeviceList() {
		//update a list of all of the available devices
		Param<?> p = getParam(OIDUtils.getFrom("params.camslots"));
		if (p instanceof ParamStruct) {
			ParamStruct devices = (ParamStruct)p;
			Collection<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
			// Camera ids are shown relative to the frame: a frame identifier of length 5 and a
			// camera identifier "abcde.03" give the id ".03".
			int frameIDOffset = getFrame().getPrimaryIdentifier().length() ;
			DeviceTable dt = getFrame().getDevices();
			for (Device d : dt) {
				if (d.isClosed()) {
					System.out.println("Dev in slot "+d.getSlot()+" is closed");
					continue;
				}
				synchronized (knownDevices) {
					// add returns true only the first time a device is seen, so dl is attached
					// once per device.
					if (knownDevices.add(d)) {
						d.addDeviceListener(dl);
					}					
				}
				// The listener is attached before this check, so a device that is not yet
				// initialized is still watched but is left out of the list.
				if (!d.isInitialized()) continue;
				if (d instanceof PanasonicCameraDevice) {
					PanasonicCameraDevice cd = (PanasonicCameraDevice)d;
					String primeID = cd.getPrimaryIdentifier().substring(frameIDOffset);
					String name = cd.getDeviceName();
					Map<String, Object> newValue = new HashMap<String, Object>();
					newValue.put("id", primeID);
					newValue.put("name", name);
					values.add(newValue);
				}
			}
			//add something if empty list
			if (values.isEmpty()) {
				Map<String, Object> newValue = new HashMap<String, Object>();
				newValue.put("id", "");
				newValue.put("name", "");
				values.add(newValue);
			}
			try {
				devices.setValue(this, values.toArray(), Param.UpdateType.Report);
				//toggle the camera update parameter
				p = getParam(OIDUtils.getFrom("params.camupdate"));
				if (p != null) {
					// Flips 0 to 1 and any other value to 0 (2 gives 0), so the parameter changes
					// on every rebuild even when the list content is the same.
					int curval = ((Number)p.getValue(0)).intValue();
					int newval = curval == 0 ? 1 : 0;
					((Param<Integer>)p).setValue(this, newval, 0, Param.UpdateType.UI);					
				}
				//now notify the list of cameras (if found) that they need updating
				for (Device d : dt) {
					if (d.isClosed()) continue;
					if (d instanceof PanasonicCameraDevice) {
						PanasonicCameraDevice cd = (PanasonicCameraDevice)d;
						cd.updateCamList(values);
					}
				}
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the first PanasonicCameraDevice whose slot matches, or null when none does.
	 */
	public PanasonicCameraDevice getCameraInSlot(int slotnum) {
		PanasonicCameraDevice cam = null;
		DeviceTable dt = getFrame().getDevices();
		for (Device d : dt) {
			if (d instanceof PanasonicCameraDevice && d.getSlot() == slotnum) {
				cam = (PanasonicCameraDevice)d;
				break;
			}
		}
		return cam;
	}
	
	/**
	 * Each element of an array value is applied as a separate indexed request, element i going to
	 * index i.
	 */
	@Override
	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
		if (newValue instanceof Object[]) {
			Object[] array = (Object[])newValue;
			for (int i=0; i<array.length; i++) {
				requestParamChange(param, i, array[i]);
			}
			return;
		} else if (newValue instanceof String[]) {
			String[] array = (String[])newValue;
			for (int i=0; i<array.length; i++) {
				requestParamChange(param, i, array[i]);
			}
			return;
		} else if (newValue instanceof Number[]) {
			Number[] array = (Number[])newValue;
			for (int i=0; i<array.length; i++) {
				requestParamChange(param, i, array[i]);
			}
			return;
		} else if (newValue instanceof Float[]) {
			Float[] array = (Float[])newValue;
			for (int i=0; i<array.length; i++) {
				requestParamChange(param, i, array[i]);
			}
			return;
		} else if (newValue instanceof Integer[]) {
			Integer[] array = (Integer[])newValue;
			for (int i=0; i<array.length; i++) {
				requestParamChange(param, i, array[i]);
			}
			return;
		} else if (newValue instanceof Double[]) {
			Double[] array = (Double[])newValue;
			for (int i=0; i<array.length; i++) {
				requestParamChange(param, i, array[i]);
			}
			return;
		}		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestParamChange(Param<?> param,
			int index, Object newValue) throws ParameterEncodingException {
		// The cases only add side effects; every request, including an OID not listed here,
		// reaches the setValue call with SetResponse at the end.
		switch (param.getOid().toString()) {
		case OID_PB_CONNSTATUS_R:
			Param<?> conn_slotparam = getParam(OIDUtils.getFrom(OID_PB_PASSTHROUGH_SLOT_R));
			// A pass-through slot of zero or less means no camera is selected, so the status is
			// stored only on this device.
			final int conn_curslot = ((Number)conn_slotparam.getValue(0)).intValue();
			//update the status here, but also notify the existing camera
			if (conn_curslot > 0) {
				final PanasonicCameraDevice cam = getCameraInSlot(conn_curslot);
				if (cam != null) {						
					// The camera receives the same new status on its
					// "paint.shading.connstatus.server" parameter through its own
					// requestParamChange at index 0.
					final Param<Integer> camparam = (Param<Integer>)cam.getParam(OIDUtils.getFrom("paint.shading.connstatus.server"));
					cam.requestParamChange(camparam, 0, newValue);
				}
			}
			break;
		case OID_ACTIVE_SLOT_R:
			conn_slotparam = getParam(OIDUtils.getFrom(OID_PB_PASSTHROUGH_SLOT_R));
			final int remote_curslot = ((Number)conn_slotparam.getValue(0)).intValue();
			//only pass through the active slot when a pass through slot is set
			if (remote_curslot != 0) {
				passThrough.remotePassThrough(((Number)newValue).intValue());
			}
			break;
		case OID_PB_PASSTHROUGH_SLOT_R:
			try {
				// An IOException is only printed, and the parameter is still set below even though
				// the pass-through change failed.
				passThrough.passThrough(((Number)newValue).intValue());
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
		//update the parameter and send the response
		((Param<Object>)param).setValue(this, newValue, index, Param.UpdateType.SetResponse);
	}

	@Override
	public boolean rebuildParameter(ObjectID oid) {
		//not implemented at this time
		return false;
	}
	
	/**
	 * Ids 1, 2, 5 and 245 map to bundled images or XML definitions, all marked to show status; any
	 * other id, or an IOException, returns null. The cache flags are not used.
	 */
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
		URL url = null;
		try {
			switch (oid) {
			case 1:
				url = PanasonicCameraServerDevice.class.getResource("templates/camcorder_16.png");
				ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", url);
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 2:
				url = PanasonicCameraServerDevice.class.getResource("templates/ServerTreeDefinition.xml");				
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", url);
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 5:
				url = PanasonicCameraServerDevice.class.getResource("templates/AllCameras-Serve.grid");				
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", url);
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 245:
				url = PanasonicCameraServerDevice.class.getResource("templates/gamma_correction_16.png");				
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", url);
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public ExternalObject getExternalObject(int oid)
			throws ExternalObjectException {
		// The shorter overloads default both storeInCache and forceRefresh to false.
		return getExternalObject(oid, false);
	}

	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache)
			throws ExternalObjectException {
		return getExternalObject(oid, storeInCache, false);
	}

	@Override
	public void reboot() throws IOException {
		//not implemented at this time
	}

	@Override
	public void refreshAll() {
		// Refreshing reloads the template and restores the saved server values through initDevice.
		initDevice();
	}
	
	@Override
	public boolean isInitialized() {
		// Reported as initialized at all times, unlike the cameras, which rebuildDeviceList checks
		// before listing.
		return true;
	}

	@Override
	protected void _serverSettingsUpdated() {
		int port = 0;
		boolean enabled = false;
		if (!enabled && shareServer != null) {
			//close it
			shareServer.close();
			shareServer = null;
		} else if (enabled) {
			//either start it for the first time, change port or start up non-running device
			//now either open it for the first time
			if (shareServer == null) {
				shareServer = new JsonShareServer(port);
				//share existing devices
				for (Device d : getFrame().getDevices()) {
					shareServer.shareDevice(d.getSlot(), d);
				}
			}
			//port changed
			if (shareServer.getPort() != port) {
				shareServer.setPort(port);
			}
			//need to start up the server?
			if (!shareServer.isRunning()) { 
				try {
					shareServer.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Initiate a connection to the PaintBox server.  This entails using the
	 * current IP address and port parameters to make the connection.
	 */
	protected void paintBoxConnect() {
		// Returns early when there is no client or it is already connected, so a repeated connect
		// request does not open a second connection.
		if (paintBox == null) return;
		if (paintBox.isConnected()) return;
		final Param<?> act = getParam(OIDUtils.getFrom(OID_PB_CONNSTATUS_R));
		final Param<?> ipa = getParam(OIDUtils.getFrom("paint.paintbox.ipaddress"));
		final Param<?> ipp = getParam(OIDUtils.getFrom("paint.paintbox.ipport"));
		String ipaddr = null;
		int ipport = -1;
		int action = -1;
		if (ipa != null && ipp != null && act != null) {
			action = ((Number)act.getValue(0)).intValue();
			ipaddr = ipa.getValueAsString();
			// The port parameter is read as a string and parsed, so a non-numeric value throws
			// NumberFormatException to the caller.
			ipport = Integer.parseInt(ipp.getValueAsString());
			System.out.println("Connecting to {"+ipaddr+":"+ipport+"}");
		}
		if (action != 0) {
			//first, if no IP or port, then make sure state is disconnected
			if (ipa == null || ipp == null) {
				try {
					((Param<Integer>)act).setValue(this, 0, Param.UpdateType.SetResponse);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			}
			//now, try to connect
			paintBox.connect(ipaddr, ipport);
			// When the connection attempt fails, the status parameter is set back to 0 so clients
			// see that the PaintBox is disconnected.
			if (!paintBox.isConnected()) {
				try {
					((Param<Integer>)act).setValue(this, 0, Param.UpdateType.SetResponse);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A stored action of 0 means a disconnect was requested.
			paintBoxDisconnect();
		}
	}

	/**
	 * Initiates a disconnection from the paint box server.
	 */
	protected void paintBoxDisconnect() {
		//disconnect the socket
		if (paintBox != null) {
			paintBox.disconnect();
		}
	}

	/**
	 * @param connstatus
	 */
	protected void updatePaintBoxConnStatus(final int connstatus) {
		Param<?> conn_slotparam = getParam(OIDUtils.getFrom(OID_PB_PASSTHROUGH_SLOT_R));
		final int conn_curslot = ((Number)conn_slotparam.getValue(0)).intValue();
		//look up the device in the pass through slot
		if (conn_curslot > 0) {
			getCameraInSlot(conn_curslot);
		}
	}

	/**
	 * Only index 0 is saved, converted with toSimpleObject under the OID string as key; an OID
	 * with no parameter is left out of the map.
	 */
	protected void saveParamValue(String oid, Map<String, Object> save) throws ParameterEncodingException {
		Param<?> p = getParam(OIDUtils.getFrom(oid));
		if (p != null) {
			@SuppressWarnings("unchecked")
			Param<Object> op = (Param<Object>)p;
			save.put(oid, op.toSimpleObject(op.getValue(0)));
		}
	}
	
	@Override
	public Map<String, Object> savePersistentValues() throws ParameterEncodingException {
		// A LinkedHashMap keeps insertion order, so restorePersistentValues applies server_on
		// before server_port.
		Map<String, Object> save = new LinkedHashMap<String, Object>();
		saveParamValue("params.server_on", save);
		saveParamValue("params.server_port", save);
		return save;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restorePersistentValues(Map<String, Object> objects) throws ParameterEncodingException {
		// Keys whose OID has no parameter on this device are skipped without error.
		for (Map.Entry<String, Object> entry : objects.entrySet()) {
			Param<?> p = getParam(OIDUtils.getFrom(entry.getKey()));
			if (p != null) {
				Param<Object> op = (Param<Object>)p;
				op.setValue(this, op.toSimpleObject(entry.getValue()), Param.UpdateType.Report);
			}
		}
	}

	/**
	 * Called when a parameter is changed in the ShareServer device.  This
	 * can be caused by a parameter listener or via the requestParamChange()
	 * method.
	 * @param param
	 */
	protected void paramChanged(Param<?> param) {
		if (param == null) return;
		// A change to the address or port is only logged; a new connection is made only when the
		// connection status parameter changes to a nonzero value.
		switch (param.getOid().toString()) {
		case "paint.paintbox.ipaddress":
			System.out.println("UPDATED SETTINGS");
			break;
		case "paint.paintbox.ipport":
			System.out.println("UPDATED SETTINGS");
			break;
		case OID_PB_CONNSTATUS_R:
			int action = ((Number)param.getValue(0)).intValue();
			// Any nonzero status value is treated as a connect request; 0 disconnects.
			if (action != 0) {
				paintBoxConnect();
			} else {
				paintBoxDisconnect();
			}
			break;
		case "params.camslots":
			//no action needed
			break;
		case OID_PB_PASSTHROUGH_SLOT_R:
			try {
				passThrough.passThrough(((Number)param.getValue(0)).intValue());
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public boolean requestRemoteParamChange(String remoteID, Param<?> param,
			Object newValue) throws ParameterEncodingException {
		boolean retval = false;
		// Remote clients may change only the connection status and the pass-through slot; any
		// other OID, including the active slot, returns false with no change made.
		switch (param.getOid().toString()) {
		case OID_PB_CONNSTATUS_R:
		case OID_PB_PASSTHROUGH_SLOT_R:
			//just pass it through
			requestParamChange(param, newValue);
			retval = true;
			break;
		}
		return retval;
	}

	@Override
	public boolean requestRemoteParamChange(String remoteID, Param<?> param,
			int index, Object newValue) throws ParameterEncodingException {
		boolean retval = false;
		switch (param.getOid().toString()) {
		case OID_PB_CONNSTATUS_R:
		case OID_PB_PASSTHROUGH_SLOT_R:
			//just pass it through
			requestParamChange(param, index, newValue);
			retval = true;
			break;
		}
		return retval;
	}

	@Override
	public Object getParamValue(String remoteID, Param<?> param, int index)
			throws ParameterEncodingException {
		// The value is read directly from the parameter and remoteID plays no part.
		return param.getValue(index);
	}

	@Override
	public Object[] getParamValue(String remoteID, Param<?> param)
			throws ParameterEncodingException {
		return param.getValue();
	}

	@Override
	public Command createCommand(String remoteID,
			ObjectID oid) {
		// The command is created the same way as for a local request, and remoteID is not used.
		return createCommand(oid);
	}

}
