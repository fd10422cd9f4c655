/*
 * Declares the operations a camera backend must provide: session setup and teardown, live video,
 * two-way audio, pan and tilt, recording and motion settings, Wi-Fi, time, password and event
 * search. Every method except getCamera returns void. In CameraTOTK, answers come back
 * asynchronously through the CameraCallBackInterface passed to setCallBackInterface.
 */
package com.evsabex.ismartandroid2.camera;

import android.app.Activity;

import com.ipcamer.demo.WifiBean;
import com.tutk.IOTC.Camera;

import java.util.Calendar;

public abstract class AbstractCamera {
	
	public abstract Camera getCamera();
	public abstract void initCameraParams(Activity activity);
	public abstract void startCameraVideo(String deviceAdd, int defaultVideoQuality);
	/**
	 * In CameraTOTK, an open session is closed before connecting again, and live video is started
	 * as part of the call.
	 */
	public abstract void connectCamera(String deviceAdd, String deviceUID, String devicePassword);
	public abstract void freeCamera(String deviceAdd);
	public abstract void setCallBackInterface(CameraCallBackInterface cameraInterface);
	public abstract void setControDirection(int direction);
	public abstract void pauseCamera();
	public abstract void freeRegisterIOTCListener();
	public abstract void setVdioFlip(int direction);
	public abstract void startListening();
	public abstract void startSpeaking();
	public abstract void stopListening();
	public abstract void stopSpeaking();
	public abstract void setRecoringMode(int model);
	public abstract void getCameraSystemParams();
	public abstract void formateSDCard();
	public abstract void setCameraRecordingModel(int recordingModel);
	public abstract void setCameraEventSensitive(int alertSensitive);
	public abstract void getCameraEventAlertSetting();
	public abstract void getCameraRecoringSetting();
	public abstract void scanWIFI();
	public abstract void rebootCamera(String deviceAdd);
	public abstract void setWIFI(WifiBean wifiBean, String wifiPass);
	public abstract void setCameraVideoQuality(int videoQuality);
	public abstract void getCurrentWIFI();
	public abstract void getTime(String deviceAdd);
	public abstract void setCameraPassword(String deviceAdd,String deviceUID, String devicePassword, String newPassword);
	public abstract void setTime(String deviceAdd, int year, int month, int day, String hour);
	/**
	 * In CameraTOTK, the search window runs from startCalendar up to the current time.
	 */
	public abstract void searchEventVideoList(Calendar startCalendar);
}
