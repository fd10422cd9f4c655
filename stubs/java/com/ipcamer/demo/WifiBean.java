package com.ipcamer.demo;

/**
 * Stand-in for the camera demo library's Wi-Fi access point bean (outside code that can't be had
 * here): one scanned network, filled through the constructor, with the getters that
 * CameraTOTK.setWIFI reads.
 */
public class WifiBean {
	private final String ssid;
	private final int mode;
	private final int encryp;
	private final String key1;
	private final String wpa_psk;

	public WifiBean(String ssid, int mode, int encryp, String key1, String wpa_psk) {
		this.ssid = ssid;
		this.mode = mode;
		this.encryp = encryp;
		this.key1 = key1;
		this.wpa_psk = wpa_psk;
	}

	public byte[] getSsidByte() {
		return ssid.getBytes();
	}

	public int getMode() {
		return mode;
	}

	public int getEncryp() {
		return encryp;
	}

	public String getKey1() {
		return key1;
	}

	public String getWpa_psk() {
		return wpa_psk;
	}
}
