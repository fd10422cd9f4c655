package com.tutk.IOTC;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the network camera at the far end of one Camera session (no device can be had here).
 * Its settings are system properties: camera.password (default 888888), the password that start and
 * AVAPIs.avClientStart2 check, and camera.files (default camera-files), the folder whose files it
 * serves for download. A download request (0x7F000004) is answered with 0x7F000005 on
 * DOWNLOAD_CHANNEL, or with a negative channel for a path it doesn't have; the ready message
 * (0x7F000002) for that channel then queues the file's frames for AVAPIs.avRecvFrameData2.
 */
class StandInCamera {
	static final int DOWNLOAD_CHANNEL = 1;
	/** Largest frame served, within the callers' 256 KiB buffer. */
	static final int FRAME = 64 * 1024;
	static final int HEADER = 72;

	private static final AtomicInteger sessions = new AtomicInteger();
	/** Sessions by their SID, as avClientStart2 looks them up. */
	static final Map<Integer, StandInCamera> BY_SID = new ConcurrentHashMap<Integer, StandInCamera>();

	final int sid = sessions.incrementAndGet();
	final String password = System.getProperty("camera.password", "888888");
	private final File files = new File(System.getProperty("camera.files", "camera-files"));
	private final Camera client;
	private final Queue<String> answered = new ConcurrentLinkedQueue<String>();
	/** Frames waiting on the download channel: data, start flag, end flag. */
	final Queue<Object[]> frames = new ConcurrentLinkedQueue<Object[]>();
	volatile boolean downloadChannelOpen;

	StandInCamera(Camera client, String uid) {
		this.client = client;
		BY_SID.put(sid, this);
	}

	void close() {
		BY_SID.remove(sid);
	}

	void ioCtrl(int type, byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (type == 0x7F000004) {
			int cameraChannel = in.getInt(0);
			String path = new String(data, 4, HEADER).trim();
			byte purpose = data[4 + HEADER];
			int channel = -1;
			if (new File(files, path).isFile()) {
				answered.add(path);
				downloadChannelOpen = true;
				channel = DOWNLOAD_CHANNEL;
			}
			client.reply(0, 0x7F000005, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(cameraChannel).putInt(channel).put(purpose).array());
		} else if (type == 0x7F000002 && in.getInt(0) == DOWNLOAD_CHANNEL) {
			String path = answered.poll();
			if (path != null) {
				client.later(() -> queueFrames(path));
			}
		}
	}

	/** The first frame starts with the 72-byte path header; the last carries the end flag. */
	private void queueFrames(String path) {
		byte[] content;
		try {
			content = Files.readAllBytes(new File(files, path).toPath());
		} catch (IOException e) {
			return;
		}
		byte[] all = new byte[HEADER + content.length];
		System.arraycopy(path.getBytes(), 0, all, 0, Math.min(HEADER, path.getBytes().length));
		System.arraycopy(content, 0, all, HEADER, content.length);
		for (int at = 0; at < all.length; at += FRAME) {
			int end = Math.min(all.length, at + FRAME);
			frames.add(new Object[] { Arrays.copyOfRange(all, at, end), at == 0, end == all.length });
		}
	}
}
