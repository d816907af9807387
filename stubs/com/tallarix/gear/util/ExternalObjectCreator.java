// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalObjectCreator {
	private static final ExternalObjectCreator single = new ExternalObjectCreator();

	public static ExternalObjectCreator getDefault() {
		return single;
	}

	/** Reads the resource's bytes into an ExternalObject of the given id and type. */
	public ExternalObject createExternalObject(int id, String type, URL url) throws IOException {
		if (url == null) throw new IOException("No resource for external object " + id);
		try (InputStream in = url.openStream()) {
			return new ExternalObject(id, type, in.readAllBytes());
		}
	}

	public void setShowStatus(ExternalObject eo, boolean showStatus) {
		eo.setShowStatus(showStatus);
	}
}
