/*
 * Callbacks a camera implementation uses to hand results back: decoded video bitmaps, connection
 * and toast codes, raw IOCtrl replies with their camera and session channel, and date-time, Wi-Fi,
 * scan and notification values keyed by device id.
 */
package com.evsabex.ismartandroid2.camera;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;

/**
 * What a camera backend reports to its caller: frames, connection codes, IOCtrl replies and
 * parameters.
 */
public interface CameraCallBackInterface {

	void callBackVideoBitmap(Bitmap bitmap);

	void callBackConnectionInfo(int info);

	void showToast(int info);

	void callBackIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data);

	void callBackDatetimeParams(String did, int now, int tz, int ntpEnable, String ntpServer);

	void callBackSetSystemParamsResult(String did, int paramType, int result);

	void callBackPPPPMsgNotifyData(String did, int type, int param);

	/**
	 * Carries the whole Wi-Fi configuration in one call: four WEP keys with their bit widths and
	 * the WPA pre-shared key.
	 */
	void callBackWifiParams(String did, int enable, String ssid, int channel, int mode, int authtype, int encryp, int keyformat,
			int defkey, String key1, String key2, String key3, String key4, int key1_bits, int key2_bits, int key3_bits,
			int key4_bits, String wpa_psk);

	void callBackWifiScanResult(String did, String ssid, String mac, int security, int db0, int db1, int mode, int channel,
			int bEnd, byte[] data);
}
