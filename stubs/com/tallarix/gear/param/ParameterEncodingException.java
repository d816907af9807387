// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

@SuppressWarnings("serial")
public class ParameterEncodingException extends Exception {
	public ParameterEncodingException(String message) {
		super(message);
	}
}
