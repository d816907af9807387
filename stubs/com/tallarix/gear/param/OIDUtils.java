// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

import java.util.concurrent.ConcurrentHashMap;

public class OIDUtils {
	private static final ConcurrentHashMap<String, ObjectID> oids = new ConcurrentHashMap<String, ObjectID>();

	public static ObjectID getFrom(String name) {
		return oids.computeIfAbsent(name, ObjectID::new);
	}

	/** Numeric OIDs take the form 0xFF01. */
	public static ObjectID getFrom(int oid) {
		return getFrom(String.format("0x%04X", oid));
	}
}
