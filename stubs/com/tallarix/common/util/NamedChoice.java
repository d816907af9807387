// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.util;

public class NamedChoice {
	private final int value;
	private final String name;

	public NamedChoice(int value, String name) {
		this.value = value;
		this.name = name;
	}
}
