/*
 * Most nested requests build their bytes with three private helpers: buffer gives a zero-filled
 * little-endian ByteBuffer, ints writes each value as four bytes, and text cuts or zero-pads a
 * byte array with Arrays.copyOf. Because allocate zero-fills, bytes left unwritten after the last
 * put become the padding; SetVideoModeReq, for example, writes 5 of its 8 bytes, and the rest stay
 * 0.
 */
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the camera SDK's IOCtrl message definitions (the SDK can't be had here). Each
 * parseContent packs its arguments into the bytes sent, in this stand-in's own plain layout:
 * ints and longs little-endian, bytes as they are, texts zero-padded to a fixed length.
 */
public class AVIOCTRLDEFs {

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] ints(int... values) {
		ByteBuffer b = buffer(values.length * 4);
		for (int v : values) {
			b.putInt(v);
		}
		return b.array();
	}

	private static byte[] text(byte[] value, int length) {
		return Arrays.copyOf(value, length);
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	public static class SMsgAVIoctrlTimeZone {
		public static byte[] parseContent() {
			return new byte[12];
		}
	}

	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlPtzCmd {
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
			return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
		}
	}

	public static class SMsgAVIoctrlSetVideoModeReq {
		public static byte[] parseContent(int channel, byte mode) {
			return buffer(8).putInt(channel).put(mode).array();
		}
	}

	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public static byte[] parseContent(int channel, byte quality) {
			return buffer(8).putInt(channel).put(quality).array();
		}
	}

	public static class SMsgAVIoctrlGetVideoModeReq {
		public static byte[] parseContent(int channel) {
			return ints(channel, 0);
		}
	}

	public static class SMsgAVIoctrlGetStreamCtrlReq {
		public static byte[] parseContent(int channel) {
			return ints(channel, 0);
		}
	}

	public static class SMsgAVIoctrlGetEnvironmentReq {
		public static byte[] parseContent(int channel) {
			return ints(channel, 0);
		}
	}

	public static class SMsgAVIoctrlGetMotionDetectReq {
		public static byte[] parseContent(int channel) {
			return ints(channel, 0);
		}
	}

	public static class SMsgAVIoctrlFormatExtStorageReq {
		public static byte[] parseContent(int storage) {
			return ints(storage, 0);
		}
	}

	public static class SMsgAVIoctrlSetClientRecvReadyReq {
		public static byte[] parseContent(int channel) {
			return ints(channel);
		}
	}

	public static class SMsgAVIoctrlSetRecordReq {
		public static byte[] parseContent(int channel, int recordType) {
			return ints(channel, recordType);
		}
	}

	public static class SMsgAVIoctrlSetMotionDetectReq {
		public static byte[] parseContent(int channel, int sensitivity) {
			return ints(channel, sensitivity);
		}
	}

	/** ssid 32 bytes, password 64 bytes, mode, encryption type, 2 bytes padding. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			return buffer(100).put(text(ssid, 32)).put(text(password, 64)).put(mode).put(enctype).array();
		}
	}

	/** old and new password, 32 bytes each. */
	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPassword, String newPassword) {
			return buffer(64).put(text(oldPassword.getBytes(), 32)).put(text(newPassword.getBytes(), 32)).array();
		}
	}

	/** channel, start and end in epoch milliseconds, event, status, 2 bytes padding. */
	public static class SMsgAVIoctrlListEventReq {
		public static byte[] parseConent(int channel, long startTime, long endTime, byte event, byte status) {
			return buffer(24).putInt(channel).putLong(startTime).putLong(endTime).put(event).put(status).array();
		}
	}

	/** channel, path 72 bytes, purpose, 3 bytes padding. */
	public static class SMsgAVIoctrlDownloadReq {
		public static byte[] parseContent(int channel, String path, byte purpose) {
			return buffer(80).putInt(channel).put(text(path.getBytes(), 72)).put(purpose).array();
		}
	}
}
