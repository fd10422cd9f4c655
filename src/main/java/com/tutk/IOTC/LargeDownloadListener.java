package com.tutk.IOTC;

public interface LargeDownloadListener {

	/** One frame of a single-channel download; buf is reused after this returns. */
	void getDownload(byte[] buf, int size, boolean isStart, boolean isEnd);

	/** A queued file has landed at its store path. */
	void getFinish(String reqPath);
}
