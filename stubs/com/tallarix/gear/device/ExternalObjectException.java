// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

@SuppressWarnings("serial")
public class ExternalObjectException extends Exception {
	public ExternalObjectException(String message) {
		super(message);
	}
}
