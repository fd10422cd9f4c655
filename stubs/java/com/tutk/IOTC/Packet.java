package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's byte helpers (the SDK can't be had here).
 */
public class Packet {

	public static int byteArrayToInt_Little(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
				| (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
	}
}
