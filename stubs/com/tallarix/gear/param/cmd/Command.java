// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.ObjectID;

/** A command on a device's param; the driver only hands it on. */
public class Command {
	private final ObjectID oid;

	public Command(ObjectID oid) {
		this.oid = oid;
	}
}
