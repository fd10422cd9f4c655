/*
 * Receives downloaded data as a buffer and its count of valid bytes.
 */
package com.tutk.IOTC;

public interface SingelDownloadListener {

	void getDownload(byte[] buf, int size);
}
