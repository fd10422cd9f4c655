/*
 * Adapts the TUTK IOTC SDK camera (MyCamera) to AbstractCamera. Commands go out as sendIOCtrl
 * calls on AV channel 0, each with a numeric message type and a payload built by AVIOCTRLDEFs.
 * Replies, frames and connection states come back through the IRegisterIOTCListener callbacks
 * registered in the constructor, and are passed on to the CameraCallBackInterface. Callers first
 * use initCameraParams to queue Camera.init on a background thread, then connectCamera, which
 * opens channel 0, sends initial queries and starts live video.
 */
package com.evsabex.ismartandroid2.camera;

import android.app.Activity;
import android.graphics.Bitmap;

import com.fenletro.app.zxing.camera.MyCamera;
import com.guogee.ismartandroid2.utils.GLog;
import com.ipcamer.demo.WifiBean;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CameraTOTK extends AbstractCamera implements
		IRegisterIOTCListener {
	/**
	 * There is one MyCamera for the object's lifetime. The listener callbacks compare against it
	 * to ignore events from other Camera objects.
	 */
	private MyCamera camera = new MyCamera(null, null, null, null);

	/**
	 * Stays null until setCallBackInterface is called. Frames, replies and connection states that
	 * arrive before then are dropped.
	 */
	private CameraCallBackInterface cameraInterface;
	private ExecutorService mSendService;
	private Activity mActivity;

	public CameraTOTK() {
		// Registering here means SDK events reach this object from construction until
		// freeRegisterIOTCListener unregisters it.
		camera.registerIOTCListener(this);
		// A single thread keeps Camera.init off the caller's thread and runs repeated init
		// requests one after another; it ends after a second without requests.
		mSendService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	public MyCamera getCamera() {
		return camera;
	}

	@Override
	public void initCameraParams(Activity activity) {
		this.mActivity = activity;
		GLog.v("initCameraParams");
		// Camera.init is only queued here, so this returns before initialisation has finished.
		this.StartConnectCamara();
	}

	public void StartConnectCamara() {
		GLog.v("StartConnectCamara!!!");
		mSendService.execute(new Runnable() {

			@Override
			public void run() {
				// A failure in Camera.init is logged; the caller learns of it through later
				// connection states.
				try {
					Camera.init();
				} catch (Exception e) {
					GLog.v("Camera.init failed: " + e);
				}

			}

		});
	}

	@Override
	public void connectCamera(String deviceAdd, final String deviceUID,
			final String devicePassword) {
		if (camera != null) {
			GLog.v("connectCamera!!!:" + deviceAdd
					+ "   isSessionConnected:" + camera.isSessionConnected());

			// A live session is stopped and disconnected first, so that connect starts from a
			// fresh state.
			if (camera.isSessionConnected()) {
				this.freeCamera(deviceAdd);
			}

			// The state is read again. If the session still reports connected after freeCamera,
			// connect and the queries are skipped, but startShow below still runs.
			if (!camera.isSessionConnected()) {
				camera.connect(deviceAdd);
				// Opens AV channel 0 with the UID and password. The four requests that follow ask
				// for supported streams, device info, audio output format and time zone, and their
				// replies arrive in receiveIOCtrlData.
				camera.start(0, deviceUID, devicePassword);

				camera.sendIOCtrl(0, 808,
						AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq
								.parseContent());

				camera.sendIOCtrl(0, 816,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

				camera.sendIOCtrl(0, 810,
						AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq
								.parseContent());

				camera.sendIOCtrl(0, 928,
						AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			}

			// Runs whether or not a new connection was made in this call.
			camera.startShow(0, true, true, true);
		}
	}

	@Override
	public void freeCamera(String deviceAdd) {
		GLog.v("freeCamera");
		if (camera != null) {
			// The channel is stopped before the session is disconnected.
			camera.stop(0);
			camera.disconnect();
		}
	}

	@Override
	public void startCameraVideo(String deviceAdd, int videoQuality) {
		GLog.v("startCameraVideo");
		// Does nothing without a session. deviceAdd and videoQuality are not used.
		if (camera.isSessionConnected()) {
			camera.startShow(0, true, true, true);
		}
	}

	@Override
	public void setCallBackInterface(CameraCallBackInterface cameraInterface) {
		this.cameraInterface = cameraInterface;
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		GLog.i("   receiveChannelInfo  resultCode: " + resultCode);
		// Only channel 0 of this object's camera counts, unlike receiveSessionInfo, which has no
		// channel filter.
		if (this.camera != camera || avChannel != 0)
			return;
		callBackConnectingInfo(resultCode);
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		GLog.i("   receiveFrameData  avChannel: " + avChannel + cameraInterface);
		// Every bitmap is forwarded with no camera or channel check.
		if (cameraInterface != null) {
			cameraInterface.callBackVideoBitmap(bmp);
		}
	}

	/**
	 * The raw MediaCodec frame path is ignored, so video reaches the callback only as bitmaps from
	 * receiveFrameData.
	 */
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmInfoBuf, byte[] frameInfo, boolean isIframe,
			int codecId) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long timestamp,
			int bps, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		// The log only flags message type 795. Every message is still forwarded unchanged below.
		GLog.v("receiveIOCtrlData IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP:"
				+ (avIOCtrlMsgType == 795));

		if (cameraInterface != null) {
			cameraInterface.callBackIOCtrlData(camera, sessionChannel,
					avIOCtrlMsgType, data);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		if (this.camera != camera)
			return;

		callBackConnectingInfo(resultCode);
	}

	// Translates the SDK connection state into the app's connection info code
	private void callBackConnectingInfo(int resultCode) {
		GLog.v("resultCode:" + resultCode);

		if (cameraInterface == null) {
			return;
		}

		// SDK states 1 to 8 map to 1, 3, 11, 5, 9, 8, 12 and 2. For example, state 2 is reported
		// as 3, and any value outside 1 to 8 is reported as 10.
		switch (resultCode) {
		case 1:
			cameraInterface.callBackConnectionInfo(1);
			break;
		case 2:
			cameraInterface.callBackConnectionInfo(3);
			break;
		case 3:
			cameraInterface.callBackConnectionInfo(11);
			break;
		case 4:
			cameraInterface.callBackConnectionInfo(5);
			break;
		case 5:
			cameraInterface.callBackConnectionInfo(9);
			break;
		case 6:
			cameraInterface.callBackConnectionInfo(8);
			break;
		case 7:
			cameraInterface.callBackConnectionInfo(12);
			break;
		case 8:
			cameraInterface.callBackConnectionInfo(2);
			break;
		default:
			cameraInterface.callBackConnectionInfo(10);
			break;
		}
	}

	@Override
	public void freeRegisterIOTCListener() {
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void setControDirection(int direction) {
		// Each call starts a new thread, so commands issued in quick succession have no guaranteed
		// send order.
		new ControlThread(direction).start();
	}

	/**
	 * This speed byte goes into every PTZ-format payload, including the one rebootCamera sends.
	 */
	private static final int PTZ_SPEED = 0x08;

	@Override
	public void pauseCamera() {
		GLog.v("pauseCamera");
		// stopShow is only sent while a session is connected.
		if (this.camera != null && camera.isSessionConnected()) {
			camera.stopShow(0);
		}
	}

	private class ControlThread extends Thread {
		public int direction;

		public ControlThread(int direction) {
			this.direction = direction;
		}

		@Override
		public void run() {
			// Directions 0, 1, 2 and 3 send message 4097 with first payload byte 2, 1, 6 and 3
			// respectively. Any other direction sends nothing.
			switch (direction) {
			case 0:
				if (CameraTOTK.this.camera != null) {
					CameraTOTK.this.camera
							.sendIOCtrl(
									0,
									4097,
									AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd
											.parseContent(
													(byte) 2,
													(byte) PTZ_SPEED, (byte) 0,
													(byte) 0, (byte) 0,
													(byte) 0));
				}
				break;
			case 1:
				if (CameraTOTK.this.camera != null) {
					CameraTOTK.this.camera
							.sendIOCtrl(
									0,
									4097,
									AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd
											.parseContent(
													(byte) 1,
													(byte) PTZ_SPEED, (byte) 0,
													(byte) 0, (byte) 0,
													(byte) 0));
				}
				break;
			case 2:
				if (CameraTOTK.this.camera != null) {
					CameraTOTK.this.camera
							.sendIOCtrl(
									0,
									4097,
									AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd
											.parseContent(
													(byte) 6,
													(byte) PTZ_SPEED, (byte) 0,
													(byte) 0, (byte) 0,
													(byte) 0));
				}
				break;
			case 3:
				if (CameraTOTK.this.camera != null) {
					CameraTOTK.this.camera
							.sendIOCtrl(
									0,
									4097,
									AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd
											.parseContent(
													(byte) 3,
													(byte) PTZ_SPEED, (byte) 0,
													(byte) 0, (byte) 0,
													(byte) 0));
				}
				break;
			}
		}

	}

	@Override
	public void setVdioFlip(int direction) {
		// The direction is cast to a byte with no range check.
		camera.sendIOCtrl(
				0,
				880,
				AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(
						0, ((byte) direction)));
	}

	@Override
	public void startListening() {
		GLog.v("startListening");
		// Speaking is stopped before listening starts, and vice versa, so only one audio direction
		// is active at a time.
		camera.stopSpeaking(0);
		camera.startListening(0, true);
	}

	@Override
	public void startSpeaking() {
		GLog.v("startSpeaking");
		camera.stopListening(0);
		camera.startSpeaking(0);
	}

	@Override
	public void stopListening() {
		GLog.v("stopListening");

		camera.stopListening(0);
	}

	@Override
	public void stopSpeaking() {
		GLog.v("stopSpeaking");

		camera.stopSpeaking(0);
	}

	@Override
	public void setRecoringMode(int recordType) {

		int rec_type = 3;
		// Values 0 to 3 pass through unchanged and anything else becomes 0, so the initial 3 is
		// always overwritten.
		switch (recordType) {
		case 0:
			rec_type = 0;
			break;
		case 1:
			rec_type = 1;
			break;
		case 2:
			rec_type = 2;
			break;
		case 3:
			rec_type = 3;
			break;
		default:
			rec_type = 0;
			break;
		}
		if (camera != null) {
			camera.sendIOCtrl(
					0,
					784,
					AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(
							0, rec_type));
		}
	}

	@Override
	public void getCameraSystemParams() {
		// Queries stream control, video mode and environment. The answers arrive through
		// receiveIOCtrlData.
		camera.sendIOCtrl(0,
				802,
				AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq
						.parseContent(0));

		camera.sendIOCtrl(0,
				882,
				AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq
						.parseContent(0));
		camera.sendIOCtrl(0,
				866,
				AVIOCTRLDEFs.SMsgAVIoctrlGetEnvironmentReq
						.parseContent(0));
	}

	@Override
	public void formateSDCard() {
		if (camera != null) {
			camera.sendIOCtrl(
					0,
					896,
					AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq
							.parseContent(0));
		}

	}

	@Override
	public void setCameraRecordingModel(int recording_model) {
		int rec_type = 3;
		// Uses the same mapping and message type 784 as setRecoringMode.
		switch (recording_model) {
		case 0:
			rec_type = 0;
			break;
		case 1:
			rec_type = 1;
			break;
		case 2:
			rec_type = 2;
			break;
		case 3:
			rec_type = 3;
			break;
		default:
			rec_type = 0;
			break;
		}
		if (camera != null) {

			camera.sendIOCtrl(
					0,
					784,
					AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(
							0, rec_type));
		}
	}

	@Override
	public void setCameraEventSensitive(int alertSensitive) {
		int sensitivity = 0;
		// A value of -1 sends nothing. Values 1 to 4 become 25, 50, 75 and 100, so 3 sends 75. Any
		// other value keeps 0 and sends 0.
		switch (alertSensitive) {
		case -1:
			return;
		case 0:
			sensitivity = 0;
			break;
		case 1:
			sensitivity = 25;
			break;
		case 2:
			sensitivity = 50;
			break;
		case 3:
			sensitivity = 75;
			break;
		case 4:
			sensitivity = 100;
			break;
		}
		if (camera != null) {
			camera.sendIOCtrl(
					0,
					804,
					AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(
							0, sensitivity));

		}
	}

	@Override
	public void getCameraEventAlertSetting() {
		if (camera != null) {
			camera.sendIOCtrl(
					0,
					806,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq
							.parseContent(0));
		}
	}

	@Override
	public void getCameraRecoringSetting() {

		if (camera != null) {
			// Sends message type 786 with a GetMotionDetectReq payload built for channel 0.
			camera.sendIOCtrl(
					0,
					786,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq
							.parseContent(0));
		}

	}

	@Override
	public void scanWIFI() {
		if (camera != null) {
			// getCurrentWIFI sends this same request.
			camera.sendIOCtrl(0,
					832,
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());

		}
	}

	@Override
	public void rebootCamera(String deviceAdd) {
		if (camera != null) {
			// Sends message type 8191 with a PTZ-format payload whose first byte is 16. deviceAdd
			// is not used.
			camera.sendIOCtrl(
					0,
					8191,
					AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
							(byte) 16,
							(byte) PTZ_SPEED, (byte) 0, (byte) 0, (byte) 0,
							(byte) 0));

		}
	}

	@Override
	public void setWIFI(WifiBean device, String key) {
		if (camera != null) {
			byte[] password = null;
			// Key1 is used when it is non-empty; otherwise the WPA pre-shared key is used. The key
			// parameter is not read.
			if (device.getKey1() != null && !device.getKey1().equals("")) {
				password = device.getKey1().getBytes();
			} else {
				password = device.getWpa_psk().getBytes();
			}
			int encryp = device.getEncryp();
			// Remaps the bean's encryption code for the request. For example, 255 becomes 0, 0
			// becomes 1 and 2 becomes 8, while 1 and any unlisted code become 2.
			switch (encryp) {
			case 255:
				encryp = 0;
				break;
			case 0:
				encryp = 1;
				break;
			case 2:
				encryp = 8;
				break;
			case 3:
				encryp = 7;
				break;
			case 4:
				encryp = 10;
				break;
			case 5:
				encryp = 9;
				break;
			case 6:
				encryp = 4;
				break;
			case 7:
				encryp = 3;
				break;
			case 8:
				encryp = 6;
				break;
			case 9:
				encryp = 5;
				break;
			default:
				encryp = 2;
				break;
			}
			camera.sendIOCtrl(
					0,
					834,
					AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(
							device.getSsidByte(), password,
							(byte) device.getMode(), (byte) encryp));

		}
	}

	@Override
	public void setCameraVideoQuality(int videoQuality) {

		if (camera != null) {

			// The quality value is cast to a byte with no range check.
			camera.sendIOCtrl(
					0,
					800,
					AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(
							0, (byte) videoQuality));

		}
	}

	@Override
	public void getCurrentWIFI() {

		if (camera != null) {
			camera.sendIOCtrl(0,
					832,
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());

		}
	}

	@Override
	public void getTime(String deviceAdd) {

		if (camera != null) {
			// Sends the same time-zone request that connectCamera sends after connecting.
			camera.sendIOCtrl(0,
					928,
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());

		}

	}

	@Override
	public void setCameraPassword(String deviceAdd, String deviceUID,
			String old_pass, String new_pass) {

		if (camera != null) {
			// deviceAdd and deviceUID are not used; only the old and new passwords go into the
			// payload.
			camera.sendIOCtrl(0,
					818,
					AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(
							old_pass, new_pass));

		}

	}

	@Override
	public void searchEventVideoList(Calendar startCalendar) {
		if (camera != null) {
			// The window runs from startCalendar to the current time, both in epoch milliseconds.
			camera.sendIOCtrl(
					0,
					792,
					AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(
							0,
							startCalendar.getTimeInMillis(),
							System.currentTimeMillis(), (byte) 0, (byte) 0));
		}

	}

	@Override
	public void setTime(String deviceAdd, int hour, int month, int year,
			String timeZone) {

	}

}
