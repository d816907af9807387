/*
 * Represents one camera slot in a device frame. On first connect it builds its parameter tree from
 * a bundled JSON template, attaches one shared listener to selected parameters, and opens either
 * an HTTP or a generic socket command channel, chosen by the "ishttpconn" setting. Local and
 * remote change requests pass through requestParamChange. It gates them on the initialized flag
 * and params.setup.configstatus, then turns values into camera requests through
 * ProtocolParamAdapter and sends them with the CommandSender. Listener callbacks reach
 * paramChanged, which recomputes access values of dependent controls and drives the init sequence:
 * a reported model continues init, and initprogress reaching 100 marks the device initialized.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.monitor.DeviceMonitor;
import com.tallarix.gear.device.monitor.IMonitoredDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.sharecentre.IRemoteChangeDevice;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public class PanasonicCameraDevice extends Device implements IAlwaysRemovableDevice, IRemoteChangeDevice, IMonitoredDevice {
	/**
	 * Reports false for every OID.
	 */
	public boolean rebuildParameter(ObjectID oid) {
		return false;
	}
	
	/**
	 * Receives raw inbound camera bytes together with this device's slot number; messageReceived
	 * feeds it.
	 */
	public interface ICameraMessageListener {
		public void messageReceived(int slot, byte[] message);
	}
	
	/**
	 * Supplies address, port, ishttpconn and node-name; while it is null, connect() returns
	 * without doing anything.
	 */
	private ConnectionSettings cameraSettings;

	/**
	 * The active command channel. It is null before the first initCamera and after close();
	 * gammaControlChanged, sdiFormatChanged and the params.setup.model handler use it without a
	 * null check.
	 */
	private CommandSender cs;

	/**
	 * Changed only through setDeviceInitialized, which reacts only to transitions.
	 */
	private boolean initialized = false;

	/**
	 * An insertion-ordered set, so a listener added twice is kept once and is notified in
	 * registration order.
	 */
	private Collection<ICameraMessageListener> messageListeners = new LinkedHashSet<ICameraMessageListener>();

	private DeviceMonitor monitor;

	/**
	 * Published through params.ui.version during the first initialization.
	 */
	private static final String PANASONIC_UI_VERSION = "UI.20180312";

	/**
	 * Holds the last list given to updateCamList, which mirrors it into params.camslots.
	 */
	private Collection<Map<String, Object>> camList = null;
	
	/**
	 * Counts connect() calls that got past the null-settings check. A value of 0 means the
	 * template has not been loaded and listeners are not yet attached.
	 */
	private int _initcount;
	
	/**
	 * One listener shared by every watched parameter; paramChanged then dispatches on the OID
	 * string.
	 */
	private ParamListener internalUpdates = new ParamListener() {

		public void paramChanged(Param<?> param) {
			PanasonicCameraDevice.this.paramChanged(param);
		}

	};

	/**
	 * Registers with the frame before connecting. With _initcount at 0, connect runs initCamera's
	 * full first-time setup.
	 */
	public PanasonicCameraDevice(int slotNum, PanasonicCameraFrame frame, ConnectionSettings cameraSettings) {
		super(slotNum, frame);
		frame.addDevice(this);
		_initcount = 0;
		connect(cameraSettings);
	}

	public ConnectionSettings getConnectionSettings() {
		return cameraSettings;
	}

	/**
	 * Replaces the stored settings and reconnects. initCamera discards the old channel, so a
	 * changed address or port takes effect at once.
	 */
	public void connect(ConnectionSettings cameraSettings) {
		this.cameraSettings = cameraSettings;
		connect();
	}

	/**
	 * Starts the monitor, which is idempotent, then initializes. On a reconnect, configstatus is
	 * first set to reinitializing, which gates ordinary changes in requestParamChange and
	 * isValidRemoteParam until init completes again.
	 */
	public void connect() {
		if (cameraSettings == null)
			return;
		startDeviceMonitor();
		if (_initcount == 0) {
			initCamera();
		} else {
			try {
				Param<?> p = getParam(OIDUtils.getFrom("params.setup.configstatus"));
				p.setValue(this, Integer.valueOf(ProtocolParamAdapter.INIT_STATE_REINITIALIZING), Param.UpdateType.SetResponse);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}			
			initCamera();
		}
		// Incremented only after initCamera returns, so the whole of the first initCamera sees 0.
		_initcount++;
	}
	
	/**
	 * Resets initprogress to 0 before asking the channel to reinitialize, so incrementInitProgress
	 * counts up from zero again. Does nothing when there is no channel.
	 */
	public void reinitCamera() {
		if (cs != null) {
			try {
				Param<?> p = getParam(OIDUtils.getFrom("params.setup.initprogress"));
				p.setValue(this, 0, 0, Param.UpdateType.SetResponse);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}			
			cs.reinitialize();
		}
		
	}

	/**
	 * Acts only when the value changes. initCamera and initprogress reaching 100 both pass true,
	 * but doInitDevice runs once per false-to-true transition.
	 */
	void setDeviceInitialized(boolean value) {
		if (value != initialized) {
			initialized = value;
			if (initialized)
				doInitDevice();
			else
				notifyDeviceChanged();
		}
	}

	/**
	 * Skips closed devices and closes any existing channel, so each call leaves one fresh channel.
	 * Template loading, listener wiring and fixed values run only while _initcount is 0. An
	 * exception is printed and stops the remaining steps, but notifyStatusChanged still runs.
	 */
	public void initCamera() {
		if (isClosed())
			return;	
		if (cs != null) {
			cs.close();
			cs = null;
		}		
		try {
			if (_initcount == 0) {
				// Reads the template resource in 1 KB chunks until read returns -1. For example, a
				// 2500-byte file takes reads of 1024, 1024 and 452 bytes.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = PanasonicCameraDevice.class.getResourceAsStream("templates/MyDevice.ogjson");
				byte[] inBytes = new byte[1024];
				int read = is.read(inBytes);
				while(read >= 0) {
					baos.write(inBytes, 0, read);
					read = is.read(inBytes);
				}
				is.close();
				// The text is decoded as UTF-8. Only the envelope's "payload" map goes to
				// JsonDeviceLink, which builds the parameters that the getParam calls below look
				// up.
				Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(new String(baos.toByteArray(), "UTF-8"));			
				Object payload = retMap.get("payload");
				if (payload instanceof Map<?,?>)
					JsonDeviceLink.getDefault().initDevice(this, (Map<?, ?>) payload);
				// An optional node-name setting overrides the parameter at OID 0xFF01 when that
				// parameter is a string. requestParamChange writes edits to it back into the
				// settings.
				if (cameraSettings.hasSetting("node-name")) {
					Param<?> nameOverride = getParam(OIDUtils.getFrom(0xFF01));
					if (nameOverride instanceof ParamString) {
						nameOverride.setValue(this, cameraSettings.getSetting("node-name"), 0, Param.UpdateType.Init);					
					}
				}
										
				// Each watched parameter must exist in the template; a missing one throws, and the
				// catch below ends initialization at that point.
				Param<?> p = getParam(OIDUtils.getFrom("params.autoiris.on"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("params.gamma.drsenable"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("paintbox.gamma.on"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("paintbox.gamma.black.on"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("paint.mode.rec"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("paint.mode.menu"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("paintbox.knee.on"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("params.setup.configstatus"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("params.util.cmdline"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("paintbox.scene.lock"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("paint.menus.lock"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("params.setup.model"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("paintbox.gamma.total.dec"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("paintbox.gamma.total.inc"));
				p.addParamListener(internalUpdates);
	
				p = getParam(OIDUtils.getFrom("paint.display.format"));
				p.addParamListener(internalUpdates);
				
				// The on-screen menu and the bars start at access 0; paramChanged later changes
				// their access according to the menu lock.
				p = getParam(OIDUtils.getFrom("paint.menus.onscreen"));
				p.addParamListener(internalUpdates);
				p.setAccess(0);
	
				p = getParam(OIDUtils.getFrom("paintbox.bars.on"));
				p.setAccess(0);
				p.addParamListener(internalUpdates);
				
				// Already listened to above; here it only gets access 0.
				p = getParam(OIDUtils.getFrom("paint.mode.menu"));
				p.setAccess(0);
	
				// Fixed values are published here. For example, address camA and port 5000 produce
				// the connection string camA:5000.
				p = getParam(OIDUtils.getFrom("params.ui.version"));
				p.setValue(this, PANASONIC_UI_VERSION, Param.UpdateType.Report);
	
				p = getParam(OIDUtils.getFrom("params.setup.initprogress"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("paint.shading.connstatus"));
				p.setAccess(0);
	
				// Starts at access 1; the scene lock handler in paramChanged later copies the lock
				// value into this access.
				p = getParam(OIDUtils.getFrom("paintbox.scene.load_selection"));
				p.setAccess(1);
				
				p = getParam(OIDUtils.getFrom("params.setup.connstr"));
				p.setValue(this, cameraSettings.getSetting("address") + ":" + cameraSettings.getSetting("port"), 0, Param.UpdateType.Report);	
				
				p = getParam(OIDUtils.getFrom("params.setup.slotnum"));
				p.setValue(this, Integer.valueOf(getSlot()), 0, Param.UpdateType.Report);
				
			}
			// cs was cleared above, so a new channel is built on every call. An "ishttpconn" of
			// "true" (any case) selects HTTP and anything else selects the generic connection. A
			// port that does not parse as an integer throws into the catch.
			if (cs == null) {
				if (cameraSettings.hasSetting("ishttpconn") && Boolean.parseBoolean(cameraSettings.getSetting("ishttpconn"))) {
					HttpCommandConnection httpconn = new HttpCommandConnection(cameraSettings.getSetting("address"), Integer.parseInt(cameraSettings.getSetting("port")));
					cs = new HttpCommandSender(this, httpconn);
					httpconn.start();					
				} else {
					GenericConnection connection = new GenericConnection(cameraSettings.getSetting("address"), Integer.parseInt(cameraSettings.getSetting("port")));
					cs = new CommandSender(this, connection);
					connection.start();										
				}
				// Marks the device online and initialized as soon as the channel starts.
				// configstatus and initprogress still gate parameter changes separately until the
				// camera completes init.
				setOnline(true);
				setDeviceInitialized(true);
			}			
			// The connstatus listener and frame registration happen only on the first init, after
			// the channel exists.
			if (_initcount == 0) {
				Param<?> p = getParam(OIDUtils.getFrom("params.setup.connstatus"));
				p.addParamListener(internalUpdates);
				getFrame().addDevice(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when initialization threw.
		notifyStatusChanged();
	}

	/**
	 * Stores the list and publishes it as an array into params.camslots, then toggles
	 * params.camupdate so watchers see a change even if the content is equal. Nothing happens
	 * unless params.camslots is a struct parameter.
	 */
	public void updateCamList(Collection<Map<String, Object>> newList) {
		Param<?> p = getParam(OIDUtils.getFrom("params.camslots"));
		if (p instanceof ParamStruct) {
			ParamStruct camlistparam = (ParamStruct) p;
			try {
				camList = newList;
				camlistparam.setValue(this, camList.toArray(), Param.UpdateType.Report);
				triggerCamUpdate();
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void refreshCamList() {
	}

	/**
	 * Flips params.camupdate: 0 becomes 1, and any other value, such as 1 or 5, becomes 0.
	 */
	private void triggerCamUpdate() {
		Param<?> upd;
		try {
			upd = getParam(OIDUtils.getFrom("params.camupdate"));
			if (upd != null) {
				int curval;
				int newval;
				curval = ((Number) upd.getValue(0)).intValue();
				newval = (curval == 0)?1:0;
				upd.setValue(this, newval, 0, Param.UpdateType.UI);
			}
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps at most one monitor per device and registers it with dmp. stopDevice unregisters it
	 * and clears the field so a later start can create a new one.
	 */
	protected void startDeviceMonitor() {
		if (monitor != null)
			return;
		monitor = new DeviceMonitor(this);
		if (monitor != null)
			dmp.addDevice(monitor);
	}

	// stop device monitor
	protected void stopDevice() {
		if (monitor != null) {
			dmp.removeDevice(monitor);
			monitor = null;
		}
	}

	/**
	 * Normalizes the value with toSimpleArray and forwards only the first element to index 0; for
	 * example, {"abc","x"} becomes index 0 = "abc". Values that are neither strings nor numbers
	 * are not forwarded.
	 */
	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
		newValue = param.toSimpleArray(newValue);
		if (newValue instanceof String[]) {
			String[] nv = (String[])newValue;
			requestParamChange(param, 0, nv[0]);
		} else 
		if (newValue instanceof String) {
			requestParamChange(param, 0, newValue);
		} else if (newValue instanceof Number[]) {
			Number[] nv = (Number[])newValue;
			requestParamChange(param, 0, nv[0]);
		} else if (newValue instanceof Number) {
			requestParamChange(param, 0, newValue);
		}
	}

	/**
	 * Synchronized, so local and remote requests are handled one at a time. A rejection echoes the
	 * current value back as a SetResponse; an accepted change is answered with the new value.
	 */
	public synchronized void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		// A null value or an uninitialized device is rejected, except for connstatus, which must
		// pass so a disconnected camera can be reconnected.
		if (((newValue == null) || !isInitialized()) && !param.getOid().toString().equals("params.setup.connstatus")) {
			param.setValue(this, param.getValue(), Param.UpdateType.SetResponse);
			return;
		}
		Param<?> p;
		p = getParam(OIDUtils.getFrom("params.setup.configstatus"));
		int config = ((Number) p.getValue(0)).intValue();
		// While configstatus is not initialized, or is initializing, only the connection and
		// command-line parameters get through; every other parameter has its value at index echoed
		// back.
		if (isInitializing() || (config != ProtocolParamAdapter.INIT_STATE_INITIALIZED)) {
							switch (param.getOid().toString()) {
							case "params.setup.connstatus":
							case "params.util.cmdline":
							case "params.util.cmdsend":
							case "params.util.cmdresp":
								break;
							default:
								param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
								return;
							}

		}
		// Numbers are mapped by the model-specific adapter into camera requests. All requests are
		// sent first, and if any one is marked rejectChange the parameter reverts to its old
		// value. Without a mapping, a few local-only OIDs are handled by name.
		if (param instanceof ParamNumber) {
			Number iVal = (Number)param.toSimpleObject(newValue);
			// When no channel exists, the adapter is looked up with a null model.
			ProtocolParamAdapter ppa = ProtocolParamAdapter.getInstance((cs == null) ? null : cs.getModel(), this);
			PanasonicCameraParamChangeRequest[] messages = ppa.getCameraMessageForParam(param.getOid(), iVal);
			if (messages != null) {
				boolean reject = false;
				for (PanasonicCameraParamChangeRequest req : messages) {
					cs.sendParamChange(req);
					reject = req.isRejectChange() || reject;
				}
				if (reject)
					param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
				else
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				return;
			}
			switch(param.getOid().toString()) {
			case "paintbox.scene.lock":
			case "params.util.cmdsend":
				param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				break;
			// A value of 1 reconnects; any other value closes the camera link, which resets
			// configstatus and initprogress. The value is stored after either action.
			case "params.setup.connstatus":
				if (((Number)newValue).intValue() == 1)
					connect();
				else
					closeCamera();
				param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				break;
			// Requests for this OID get no SetResponse.
			case "paint.shading.connstatus":
				break;
			case "paint.shading.connstatus.server":
				param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				break;
			}
		}
		// Stays null except for the node-name parameter. Null means the final block sends nothing
		// more.
		Boolean set = null;
		if (param instanceof ParamString) {
			// String values use the default adapter, not the model-specific one chosen for
			// numbers.
			ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
			PanasonicCameraParamChangeRequest[] messages = ppa.getCameraMessageForParam(param.getOid(), newValue.toString());
			if (messages != null) {
				boolean reject = false;
				for (PanasonicCameraParamChangeRequest req : messages) {
					cs.sendParamChange(req);
					reject = req.isRejectChange() || reject;
				}
				if (reject)
					param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
				else
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				return;
			}
			// The node name at OID 0xFF01 is persisted into the settings, so the next first-time
			// initCamera applies it again. It is then confirmed by the block below.
			if (param.getOid().equals(OIDUtils.getFrom(0xFF01))) {
				set = true;
				cameraSettings.setPersistentSetting("node-name", newValue.toString());					
			} else {
				switch(param.getOid().toString()) {
				case "params.util.cmdline":
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
					break;
				case "selector":
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
					break;
				default:
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				}
			}				
		}
		// true answers with the new value; false echoes the previous value at index.
		if (set != null) {
			if (!set) {
				param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
			} else {
				param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
			}
		}
	}

	/**
	 * Remote changes are forwarded only when isValidRemoteParam agrees. false tells the caller the
	 * change was refused, and no SetResponse is sent.
	 */
	public boolean requestRemoteParamChange(String remoteID, Param<?> param, Object newValue) throws ParameterEncodingException {
		if (isValidRemoteParam(param)) {
			requestParamChange(param, newValue);
			return true;
		}
		return false;
	}
	
	public boolean requestRemoteParamChange(String remoteID, Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		if (isValidRemoteParam(param)) {
			requestParamChange(param, index, newValue);
			return true;
		}
		return false;
	}
	
	/**
	 * Applies the same gate as requestParamChange but returns a verdict. connstatus always passes;
	 * anything else needs the initialized flag and configstatus equal to initialized and not
	 * initializing.
	 */
	private boolean isValidRemoteParam(Param<?> param) {
		boolean retval = true;
		if (param.getOid().toString().equals("params.setup.connstatus"))
			return true;
		if (!isInitialized()){
			retval = false;		
		}
		Param<?> p;
		p = getParam(OIDUtils.getFrom("params.setup.configstatus"));
		int config = ((Number) p.getValue(0)).intValue();
		if (isInitializing() || (config != ProtocolParamAdapter.INIT_STATE_INITIALIZED)) {
			retval = false;
		}
		return retval;
	}
	
	public Object getParamValue(String remoteID, Param<?> param, int index) throws ParameterEncodingException {
		return param.getValue(index);
	}

	public Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException {
		return param.getValue();
	}

	/**
	 * Maps fixed ids to bundled resources resolved relative to PanasonicCameraServerDevice: 2 is
	 * the tree definition, 3, 5 and 501 are XML grids, and 500, 243 and 244 are images. Unknown
	 * ids and IOExceptions yield null.
	 */
	public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
		try {
			ExternalObject eo;
			switch(oid) {
			case 2:
				//tree
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
						"xml", PanasonicCameraServerDevice.class.getResource("templates/TreeDefinition.xml"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 3:
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
						"xml", PanasonicCameraServerDevice.class.getResource("templates/MyDeviceUI-Serve.grid"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 5:
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
						"xml", PanasonicCameraServerDevice.class.getResource("templates/MyDeviceUI-Paint.grid"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 500:
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
					"image-data", PanasonicCameraServerDevice.class.getResource("templates/Panasonic_large2.png"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, false);
				return eo;
			case 501:
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
						"xml", PanasonicCameraServerDevice.class.getResource("templates/UB300_tabs.grid"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, false);
				return eo;
			case 243:
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
						"image-data", PanasonicCameraServerDevice.class.getResource("templates/gamma_correction_16.png"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 244:
				eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
						"image-data", PanasonicCameraServerDevice.class.getResource("templates/logo2.png"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, false);
				return eo;
			default:
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Defaults storeInCache to false.
	 */
	public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
		return getExternalObject(oid, false);
	}
	
	/**
	 * Defaults forceRefresh to false.
	 */
	public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
		return getExternalObject(oid, storeInCache, false);
	}

	/**
	 * Re-runs initCamera. Once _initcount is above 0, this only replaces the command channel.
	 */
	public void reboot() throws IOException {
		initCamera();
	}

	public void refreshAll() {
		notifyDeviceChanged();
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * True when configstatus holds initializing or reinitializing. Any failure while reading it is
	 * printed and treated as not initializing.
	 */
	public boolean isInitializing() {
		boolean retval = false;
		Param<?> p = getParam(OIDUtils.getFrom("params.setup.configstatus"));
		try {
			int initstate = ((Number) p.getValue(0)).intValue();
			if ((p != null) && ((initstate == ProtocolParamAdapter.INIT_STATE_INITIALIZING) || (initstate == ProtocolParamAdapter.INIT_STATE_REINITIALIZING))) {
				retval = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Adds INIT_PROGRESS_STEP to initprogress. Once the total reaches 100, configstatus is set to
	 * initialized, and the initprogress listener also marks the device initialized.
	 */
	public void incrementInitProgress() {
		Param<?> p = getParam(OIDUtils.getFrom("params.setup.initprogress"));
		if (p != null) {
			int curval = ((Number) p.getValue(0)).intValue();
			try {
				curval += ProtocolParamAdapter.INIT_PROGRESS_STEP;
				p.setValue(this, Integer.valueOf(curval), 0, Param.UpdateType.SetResponse);
				if (curval >= 100) {
					p = getParam(OIDUtils.getFrom("params.setup.configstatus"));
					p.setValue(this, Integer.valueOf(ProtocolParamAdapter.INIT_STATE_INITIALIZED), 0, Param.UpdateType.SetResponse);
				}
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes only the camera link and keeps cs, so a later initCamera closes it fully and replaces
	 * it. configstatus goes to uninitialized and initprogress to 0, so requests are gated until a
	 * new init finishes.
	 */
	public void closeCamera() {
		if (cs != null) {
			cs.closeCameraConnection();
			try {
				Param<?> p = getParam(OIDUtils.getFrom("params.setup.configstatus"));
				p.setValue(this, Integer.valueOf(ProtocolParamAdapter.INIT_STATE_UNINITIALIZED), 0, Param.UpdateType.SetResponse);	
				p = getParam(OIDUtils.getFrom("params.setup.initprogress"));
				p.setValue(this, Integer.valueOf(0), 0, Param.UpdateType.SetResponse);
				} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fully closes and clears the channel before the base close. After this, initCamera returns
	 * early because isClosed holds.
	 */
	public void close() {
		if (cs != null) {
			cs.close();
			cs = null;
		}
		super.close();
	}

	/**
	 * Dispatches on the OID string. Most branches recompute access values of dependent parameters;
	 * the setup branches advance the init sequence.
	 */
	protected void paramChanged(Param<?> param) {
		int val;
		int access;
		Param<?> p = null;
		String oidstr = param.getOid().toString();
		switch (oidstr) {
			// With auto iris on (1), iris control gets access 0; any other value gives it access
			// 1.
			case "params.autoiris.on":
				access = 1;
				val = ((Number) param.getValue(0)).intValue();
				if (val == 1)
					access = 0;
				p = getParam(OIDUtils.getFrom("paintbox.iris.control"));
				if (p != null)
					p.setAccess(access);
				break;
				
			case "paintbox.detail.on":
				detailControlChanged(((Number)param.getValue(0)).intValue());
				break;

			case "params.gamma.drsenable":
			case "paintbox.gamma.on":
			case "paintbox.gamma.black.on":
			case "paint.mode.rec":
			case "paint.mode.menu":
			case "paintbox.knee.on":
				gammaControlChanged();
				break;

			case "paintbox.gamma.total.dec":
			case "paintbox.gamma.total.inc":
				val = ((Number) param.getValue(0)).intValue();
				break;

			case "params.util.cmdline":
				break;

			// Entering the reinitializing state calls reinitCamera, which resets progress and asks
			// the channel to reinitialize.
			case "params.setup.configstatus":
				
				val = ((Number) param.getValue(0)).intValue();
				if (val == ProtocolParamAdapter.INIT_STATE_REINITIALIZING) {
						reinitCamera();
				}
				break;

			case "params.setup.connstatus":
				break;

			// The scene lock value is copied straight into the access of the load selection.
			case "paintbox.scene.lock":
				Param<?> sfp = getParam(OIDUtils.getFrom("paintbox.scene.load_selection"));
				if (sfp != null)
					sfp.setAccess(((Number)param.getValue(0)).intValue());
				break;

			case "paint.display.format":
				sdiFormatChanged(((Number)param.getValue(0)).intValue());
				break;
				
			// Bars on gives access 1. Bars off gives access 0 only while the menu lock equals
			// MENU_LOCK_ENABLE; otherwise the access is left as it was.
			case "paintbox.bars.on":
				if (((Number)param.getValue(0)).intValue() != 1) {
					Param<?> ml = getParam(OIDUtils.getFrom("paint.menus.lock"));
					Param<?> alt = getParam(OIDUtils.getFrom("paint.menus.onscreen"));
					if ((ml != null) && (alt != null)) {
						if (((Number) ml.getValue(0)).intValue() == ProtocolParamAdapter.MENU_LOCK_ENABLE) {
							param.setAccess(0);
						}
					}
				} else 
					param.setAccess(1);					
				break;

			// Mirrors the bars rule: visible gives access 1, and not visible gives access 0 only
			// under an enabled menu lock.
			case "paint.menus.onscreen":
				if (((Number)param.getValue(0)).intValue() != ProtocolParamAdapter.ONSCREEN_MENU_VISIBLE) 
				{
					Param<?> ml = getParam(OIDUtils.getFrom("paint.menus.lock"));
					Param<?> alt = getParam(OIDUtils.getFrom("paintbox.bars.on"));
					if ((ml != null) && (alt != null)) {
						if (((Number) ml.getValue(0)).intValue() == ProtocolParamAdapter.MENU_LOCK_ENABLE)						
							param.setAccess(0);
					}
				} else 
					param.setAccess(1);					
				break;
				
			// A disabled lock gives both the menu and the bars access 1. Otherwise, whichever of
			// them is currently off gets access 0, and one that is on keeps its access.
			case "paint.menus.lock":
				Param<?> menu = getParam(OIDUtils.getFrom("paint.menus.onscreen"));
				Param<?> bars = getParam(OIDUtils.getFrom("paintbox.bars.on"));
				if (((Number)param.getValue(0)).intValue() == ProtocolParamAdapter.MENU_LOCK_DISABLE) {
					if ((menu != null) && (bars != null)) {
						menu.setAccess(1);	
						bars.setAccess(1);	
					}

				} else {
					if ((menu != null) && (bars != null)) {
						if (((Number) menu.getValue(0)).intValue() != ProtocolParamAdapter.ONSCREEN_MENU_VISIBLE)
							menu.setAccess(0);	
						if (((Number) bars.getValue(0)).intValue() != 1)
							bars.setAccess(0);	
					}
				}
				break;

			// A non-empty model report is handed to the channel, and the init sequence continues
			// for that model.
			case "params.setup.model":
				String model = param.getValue(0).toString();
				if ((model != null) && !model.isEmpty()) {
					cs.setModel(param.getValue(0).toString());
					cs.continueInit();
				}
				break;

			// Reaching 100 marks the device initialized; setDeviceInitialized runs doInitDevice
			// only on the first such transition.
			case "params.setup.initprogress":
				val = ((Number) param.getValue(0)).intValue();
				if (val >= 100) {
					setDeviceInitialized(true);
				}
				break;

		}
	}

	public void detailControlChanged(int enableval) {
		if (enableval != 0)
			enableval = 1;
	}

	/**
	 * Delegates to the adapter for the channel's model, which updates SDI-dependent constraints on
	 * this device.
	 */
	public void sdiFormatChanged(int sdiformat) {
		ProtocolParamAdapter ppa = ProtocolParamAdapter.getInstance(cs.getModel(), this);
		ppa.updateSDIConstraints(sdiformat, this);
	}

	/**
	 * Starts with every flag at 1 except auto knee, then clears flags by rule. Example on a
	 * non-UB300 model: DRS disabled, video menu, gamma and black gamma on, manual knee gives
	 * blkgamma 0, rbknee 0, mknee 0, aknee 0 and gamma 1.
	 */
	public void gammaControlChanged() {
		String model = cs.getModel();
		Param<?> p;
		if (model.equals(ProtocolParamAdapter.PANASONIC_UB300_MODEL)) {
			p = getParam(OIDUtils.getFrom("params.gamma.drsenable"));
			p.setAccess(0); // always disabled
		}
		int rbknee = 1;
		int mknee = 1;
		int aknee = 0;
		int blkgamma = 1;
		int gamma = 1;
		p = getParam(OIDUtils.getFrom("params.gamma.drsenable"));
		Param<?> kneeena = getParam(OIDUtils.getFrom("paintbox.knee.on"));
		Param<?> cinegamma = getParam(OIDUtils.getFrom("paint.mode.rec"));
		Param<?> menu = getParam(OIDUtils.getFrom("paint.mode.menu"));
		Param<?> gammaena = getParam(OIDUtils.getFrom("paintbox.gamma.on"));
		Param<?> blkgammaena = getParam(OIDUtils.getFrom("paintbox.gamma.black.on"));
		int drsval = ((Number) p.getValue(0)).intValue();
		int gammaval = ((Number) gammaena.getValue(0)).intValue();
		int blkgammaval = ((Number) blkgammaena.getValue(0)).intValue();
		int kneesel = ((Number) kneeena.getValue(0)).intValue();
		int menutype = ((Number) menu.getValue(0)).intValue();
		int cinetype = ((Number) cinegamma.getValue(0)).intValue();
		// UB300 is always treated as video menu mode, and its DRS value never changes the flags.
		if (model.equals(ProtocolParamAdapter.PANASONIC_UB300_MODEL))
			menutype = ProtocolParamAdapter.MENU_MODE_VIDEO;
		if ((drsval == ProtocolParamAdapter.GAMMA_DRS_DISABLED) && !model.equals(ProtocolParamAdapter.PANASONIC_UB300_MODEL)) {
			blkgamma = 0;
			if (menutype == ProtocolParamAdapter.MENU_MODE_VIDEO) {
				rbknee = 0;
				mknee = 0;
			}
		}
		// check master black
		if (blkgammaval == ProtocolParamAdapter.GAMMA_DISABLED)
			blkgamma = 0;
		// check knee
		if (kneesel == ProtocolParamAdapter.KNEE_MODE_AUTO)
			aknee = 1;
		// A film menu with film cine gamma, or any knee mode other than manual, gives the manual
		// knee controls access 0.
		if (((menutype == ProtocolParamAdapter.MENU_MODE_FILM) && (cinetype == ProtocolParamAdapter.CINEGAMMA_MODE_FILM)) || (kneesel != ProtocolParamAdapter.KNEE_MODE_MANUAL)) {
			rbknee = 0;
			mknee = 0;
		}
		// check gamma
		if (gammaval == ProtocolParamAdapter.GAMMA_DISABLED) {
			// disable all
			blkgamma = 0;
			gamma = 0;
		}
		p = getParam(OIDUtils.getFrom("paintbox.gamma.m_black"));
		p.setAccess(blkgamma);
		p = getParam(OIDUtils.getFrom("paintbox.gamma.black.r"));
		p.setAccess(blkgamma);
		p = getParam(OIDUtils.getFrom("paintbox.gamma.black.b"));
		p.setAccess(blkgamma);
		p = getParam(OIDUtils.getFrom("paintbox.gamma.total"));
		p.setAccess(gamma);
		p = getParam(OIDUtils.getFrom("paintbox.gamma.r"));
		p.setAccess(gamma);
		p = getParam(OIDUtils.getFrom("paintbox.gamma.b"));
		p.setAccess(gamma);

		p = getParam(OIDUtils.getFrom("paintbox.knee.total"));
		p.setAccess(mknee);
		p = getParam(OIDUtils.getFrom("params.knee.total.film"));
		p.setAccess(mknee);

		p = getParam(OIDUtils.getFrom("paintbox.knee.slope.total"));
		p.setAccess(mknee);
		p = getParam(OIDUtils.getFrom("params.knee.slope.total.film"));
		p.setAccess(mknee);

		p = getParam(OIDUtils.getFrom("paintbox.knee.auto"));
		p.setAccess(aknee);
		p = getParam(OIDUtils.getFrom("params.knee.auto.point"));
		p.setAccess(aknee);

		p = getParam(OIDUtils.getFrom("paintbox.knee.r"));
		p.setAccess(rbknee);
		p = getParam(OIDUtils.getFrom("paintbox.knee.slope.r"));
		p.setAccess(rbknee);
		p = getParam(OIDUtils.getFrom("paintbox.knee.b"));
		p.setAccess(rbknee);
		p = getParam(OIDUtils.getFrom("paintbox.knee.slope.b"));
		p.setAccess(rbknee);

		// Only UB300 ties the gamma total step controls to the gamma flag.
		if (model.equals(ProtocolParamAdapter.PANASONIC_UB300_MODEL)) {
			p = getParam(OIDUtils.getFrom("paintbox.gamma.total.inc"));
			p.setAccess(gamma);
			p = getParam(OIDUtils.getFrom("paintbox.gamma.total.dec"));
			p.setAccess(gamma);
		}
	}

	public void addMessageListener(ICameraMessageListener cl) {
		messageListeners.add(cl);
	}

	public void removeMessageListener(ICameraMessageListener cl) {
		messageListeners.remove(cl);
	}

	public CommandSender getCommandSender() {
		return cs;
	}

	/**
	 * Iterates over an array snapshot, so a listener that adds or removes listeners during
	 * notification does not disturb the loop.
	 */
	public void messageReceived(byte[] inBytes) {
		if (messageListeners.isEmpty() == false) {
			for (Object o : messageListeners.toArray()) {
				((ICameraMessageListener) o).messageReceived(getSlot(), inBytes);
			}
		}
	}

	public void initDevice() {
		refreshCamList();
	}

	public boolean serviceDevice() {
		return false;
	}

	/**
	 * Reports the current online flag unchanged.
	 */
	public boolean tickOnline() {
		return isOnline();
	}

	/**
	 * Ignores the remote id and delegates to createCommand(oid).
	 */
	public Command createCommand(String remoteID, ObjectID oid) {
		return createCommand(oid);
	}

}
