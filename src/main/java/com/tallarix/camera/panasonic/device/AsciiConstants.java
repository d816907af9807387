package com.tallarix.camera.panasonic.device;

// Control characters that frame the camera's serial protocol over TCP
public class AsciiConstants {
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ACK = 0x06;
}
