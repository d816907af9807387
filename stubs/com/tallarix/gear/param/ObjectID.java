// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

/** A parameter's name; OIDUtils hands out one instance per name. */
public final class ObjectID {
	private final String name;

	ObjectID(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
