/*
 * Exercises CameraTOTK without any activity: each command is issued directly, and the IOCtrl
 * messages it produced are read back as hex through CameraAppTest.sent. await polls for the
 * connection and for frames. Expected payloads are written as little-endian hex, and padded builds
 * the fixed-width text fields. A last test checks that MyCamera reports the UID of its latest
 * connect.
 */
package com.evsabex.ismartandroid2;

import static com.evsabex.ismartandroid2.CameraAppTest.await;
import static com.evsabex.ismartandroid2.CameraAppTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsabex.ismartandroid2.camera.CameraTOTK;
import com.fenletro.app.zxing.camera.MyCamera;
import com.ipcamer.demo.WifiBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;

/** Every CameraTOTK command reaches the stand-in camera as its IOCtrl message. */
@RunWith(RobolectricTestRunner.class)
public class CameraTOTKTest {
	private static final String ZERO8 = "0000000000000000";

	private static String padded(String text, int length) {
		// Writes each byte of the text, in the platform default charset, as two hex digits, then
		// adds zero bytes up to length. For example, padded("old", 32) is 6f6c64 followed by 29
		// zero bytes, 64 characters in all. Longer text is not cut.
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes()) {
			hex.append(String.format("%02x", b));
		}
		while (hex.length() < length * 2) {
			hex.append("00");
		}
		return hex.toString();
	}

	private static long frames() {
		// Counts the "iSmart" lines that mention receiveFrameData and end in null; these lines are
		// how this class tells that frames are arriving.
		return ShadowLog.getLogsForTag("iSmart").stream().filter(l -> l.msg.contains("receiveFrameData") && l.msg.endsWith("null")).count();
	}

	@Test
	public void sessionCommandsConnectPauseResumeFreeAndRelease() throws Exception {
		final CameraTOTK camera = new CameraTOTK();
		camera.connectCamera("UID-2", "admin", "888888");
		// Connecting must send one message each of types 808, 816, 810 and 928, as checked below.
		await(() -> camera.getCamera().isSessionConnected() && frames() > 0);
		assertEquals("UID-2", camera.getCamera().getUID());
		for (int type : new int[] { 808, 816, 810, 928 }) {
			assertEquals(1, sent(type).size());
		}
		camera.pauseCamera();
		// The first sleep lets frames already in flight be logged; after that, the count must stay
		// unchanged for 500 ms while the camera is paused.
		Thread.sleep(300);
		long paused = frames();
		Thread.sleep(500);
		assertEquals(paused, frames());
		// startCameraVideo on channel 0 must bring frames back after the pause.
		camera.startCameraVideo("UID-2", 0);
		await(() -> frames() > paused);
		camera.freeCamera("UID-2");
		assertFalse(camera.getCamera().isSessionConnected());
		camera.freeRegisterIOTCListener();
		// After the IOTC listener is released and the log is cleared, a new connection must log no
		// "resultCode" line.
		ShadowLog.clear();
		camera.connectCamera("UID-2", "admin", "888888");
		await(() -> camera.getCamera().isSessionConnected());
		Thread.sleep(300);
		assertTrue(ShadowLog.getLogsForTag("iSmart").stream().noneMatch(l -> l.msg.startsWith("resultCode")));
	}

	@Test
	public void settingsCommandsSendTheBytesOfTheirArguments() {
		CameraTOTK camera = new CameraTOTK();
		camera.getCameraSystemParams();
		for (int type : new int[] { 802, 882, 866 }) {
			assertEquals(List.of(ZERO8), sent(type));
		}
		camera.formateSDCard();
		assertEquals(List.of(ZERO8), sent(896));
		// Mode 9 yields an all-zero payload, while 2 and 3 appear in the fifth byte;
		// setRecoringMode sends the same message type, 784.
		camera.setCameraRecordingModel(2);
		camera.setCameraRecordingModel(9);
		camera.setRecoringMode(3);
		assertEquals(List.of("0000000002000000", ZERO8, "0000000003000000"), sent(784));
		camera.setCameraEventSensitive(-1);
		camera.setCameraEventSensitive(3);
		// Three sensitivity calls produce only two messages, the first with 4b in its fifth byte.
		camera.setCameraEventSensitive(7);
		assertEquals(List.of("000000004b000000", ZERO8), sent(804));
		camera.getCameraEventAlertSetting();
		assertEquals(List.of(ZERO8), sent(806));
		camera.getCameraRecoringSetting();
		assertEquals(List.of(ZERO8), sent(786));
		camera.scanWIFI();
		camera.getCurrentWIFI();
		assertEquals(List.of("00000000", "00000000"), sent(832));
		camera.rebootCamera("UID-2");
		assertEquals(List.of("1008000000000000"), sent(8191));
		camera.setCameraVideoQuality(300);
		// The expected 2c is the low byte of 300 (0x12c).
		assertEquals(List.of("000000002c000000"), sent(800));
		camera.getTime("UID-2");
		assertEquals(List.of("000000000000000000000000"), sent(928));
		camera.setCameraPassword("UID-2", "UID-2", "old", "new");
		// The old password and then the new one, each padded to a 32-byte field.
		assertEquals(List.of(padded("old", 32) + padded("new", 32)), sent(818));
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(0x0102030405L);
		// 0x0102030405 ms follows four zero bytes as the eight little-endian bytes 05 04 03 02 01
		// 00 00 00, and the whole message is 24 bytes, or 48 hex characters.
		camera.searchEventVideoList(start);
		assertTrue(sent(792).get(0).startsWith("00000000" + "0504030201000000"));
		assertEquals(48, sent(792).get(0).length());
	}

	@Test
	public void setWifiSendsKey1OrTheWpaKeyWithTheMappedEncryption() {
		CameraTOTK camera = new CameraTOTK();
		// The first call has a non-empty key1 and expects it in the 64-byte key field, while the
		// second (key1 empty) and third (key1 null) expect the WPA key. The SSID fills 32 bytes,
		// and the last four bytes vary with the bean's numbers.
		camera.setWIFI(new WifiBean("home", 1, 255, "wep-key", "wpa-key"), "typed");
		camera.setWIFI(new WifiBean("home", 1, 6, "", "wpa-key"), "typed");
		camera.setWIFI(new WifiBean("home", 2, 1, null, "wpa-key"), "typed");
		List<String> sent = sent(834);
		assertEquals(padded("home", 32) + padded("wep-key", 64) + "01000000", sent.get(0));
		assertEquals(padded("home", 32) + padded("wpa-key", 64) + "01040000", sent.get(1));
		assertTrue(sent.get(2).endsWith(padded("wpa-key", 64) + "02020000"));
	}

	@Test
	public void myCameraKeepsTheUidItConnectedWith() {
		MyCamera camera = new MyCamera("door", "UID-A", "admin", "888888");
		// Each connect overload replaces the UID given to the constructor.
		camera.connect("UID-B");
		assertEquals("UID-B", camera.getUID());
		camera.connect("UID-C", "localhost");
		assertEquals("UID-C", camera.getUID());
	}
}
