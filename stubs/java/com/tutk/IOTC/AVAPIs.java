package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the camera SDK's AV client calls (the SDK can't be had here): they read the
 * download frames that StandInCamera queues for a session's download channel.
 */
public class AVAPIs {
	public static final int AV_ER_INVALID_ARG = -20000;
	public static final int AV_ER_DATA_NOREADY = -20012;

	private static final Map<Integer, StandInCamera> clients = new ConcurrentHashMap<Integer, StandInCamera>();

	/**
	 * Returns the lowest free index, from 0, for a channel that the session's camera has opened,
	 * with its password and no other client on it; else a negative code.
	 */
	public static synchronized int avClientStart2(int sid, String account, String password, int timeout, int[] servType, int channel, int[] resend) {
		StandInCamera device = StandInCamera.BY_SID.get(sid);
		if (device == null || channel != StandInCamera.DOWNLOAD_CHANNEL || !device.downloadChannelOpen
				|| !device.password.equals(password) || clients.containsValue(device)) {
			return AV_ER_INVALID_ARG;
		}
		int index = 0;
		while (clients.putIfAbsent(index, device) != null) {
			index++;
		}
		servType[0] = 0;
		resend[0] = 0;
		return index;
	}

	public static void avClientStop(int avIndex) {
		clients.remove(avIndex);
	}

	/**
	 * Copies the next waiting frame into buf and returns its size; frameInfo byte 12 is 1 on the
	 * first frame of a file and byte 13 on the last. A negative code while no frame is waiting.
	 */
	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] frameNo, int[] frameSize,
			byte[] frameInfo, int frameInfoSize, int[] frameInfoActual, int[] ioType) {
		StandInCamera device = clients.get(avIndex);
		if (device == null) {
			return AV_ER_INVALID_ARG;
		}
		Object[] frame = device.frames.poll();
		if (frame == null) {
			return AV_ER_DATA_NOREADY;
		}
		byte[] data = (byte[]) frame[0];
		System.arraycopy(data, 0, buf, 0, data.length);
		frameInfo[12] = (byte) ((Boolean) frame[1] ? 1 : 0);
		frameInfo[13] = (byte) ((Boolean) frame[2] ? 1 : 0);
		frameNo[0]++;
		frameSize[0] = data.length;
		frameInfoActual[0] = 16;
		ioType[0] = 0;
		return data.length;
	}
}
