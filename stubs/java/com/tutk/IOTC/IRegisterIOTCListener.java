package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * Stand-in for the camera SDK's listener interface (the SDK can't be had here): the six callbacks
 * through which a Camera reports session and channel states, frames and IOCtrl replies.
 */
public interface IRegisterIOTCListener {

	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

	void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmInfoBuf, byte[] frameInfo, boolean isIframe, int codecId);

	void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);

	void receiveSessionInfo(Camera camera, int resultCode);

	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
