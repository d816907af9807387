// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.connection;

import java.util.HashMap;
import java.util.Map;

/** Settings by name; the stand-in keeps persistent ones in memory. */
public class ConnectionSettings {
	private final Map<String, String> settings;

	public ConnectionSettings(Map<String, String> settings) {
		this.settings = new HashMap<String, String>(settings);
	}

	public boolean hasSetting(String name) {
		return settings.containsKey(name);
	}

	public String getSetting(String name) {
		return settings.get(name);
	}

	public void setPersistentSetting(String name, String value) {
		settings.put(name, value);
	}
}
