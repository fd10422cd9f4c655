/*
 * Tests LargeDownloadManager and SingleDownloadManager against a camera session that connect()
 * opens before each test. Each test writes files into the folder named by the camera.files
 * property, queues one or more requests, starts a download, waits with await until the listener
 * has seen enough, then stops the manager and compares bytes. The shared listener collects
 * everything the managers report: frame bytes go into received, each frame's start and end flags
 * go into flags, and each finished request path goes into finished. Both listener methods are
 * synchronized, so callbacks that arrive at the same time can't interleave their writes.
 */
package com.evsabex.ismartandroid2;

import static com.evsabex.ismartandroid2.CameraAppTest.await;
import static com.evsabex.ismartandroid2.CameraAppTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenletro.app.zxing.camera.MyCamera;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.LargeDownloadListener;
import com.tutk.IOTC.LargeDownloadManager;
import com.tutk.IOTC.SingleDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Files downloaded from the stand-in camera by the two download managers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File files;
	private File store;
	private MyCamera camera;
	private final List<String> finished = new ArrayList<String>();
	private final List<boolean[]> flags = new ArrayList<boolean[]>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	/**
	 * The listener is shared by every test. Each test starts with empty lists because JUnit builds
	 * a new instance of the class for each test.
	 */
	private final LargeDownloadListener listener = new LargeDownloadListener() {
		@Override
		public synchronized void getDownload(byte[] buf, int size, boolean isStart, boolean isEnd) {
			received.write(buf, 0, size);
			flags.add(new boolean[] { isStart, isEnd });
		}

		@Override
		public synchronized void getFinish(String reqPath) {
			finished.add(reqPath);
		}
	};

	@Before
	public void connect() throws Exception {
		files = tmp.newFolder("camera");
		store = tmp.newFolder("store");
		// The camera is expected to read the files it serves from this property, which is why
		// file() writes into the same folder.
		System.setProperty("camera.files", files.getPath());
		// a password of its own: download channels open only with the camera's
		System.setProperty("camera.password", "pw-3");
		camera = new MyCamera("cam", "UID-3", "admin", "pw-3");
		camera.connect("UID-3");
		camera.start(0, "admin", "pw-3");
		await(() -> camera.isSessionConnected());
	}

	/**
	 * Only the password is cleared, so it can't leak into test classes that don't set it.
	 * camera.files is set again by every connect().
	 */
	@After
	public void reset() {
		System.clearProperty("camera.password");
	}

	/**
	 * Seeding Random with the size gives the same content for the same size on every run. mkdirs
	 * is needed for nested names such as "rec/big.mp4".
	 */
	private byte[] file(String name, int size) throws Exception {
		byte[] content = new byte[size];
		new Random(size).nextBytes(content);
		File f = new File(files, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return content;
	}

	/** The 72-byte path header and the content, as the camera sends a file. */
	private static byte[] framed(String path, byte[] content) {
		byte[] all = new byte[72 + content.length];
		// The path is copied by its char count. That equals its byte count only for one-byte
		// characters, as with the ASCII names used here.
		System.arraycopy(path.getBytes(), 0, all, 0, path.length());
		System.arraycopy(content, 0, all, 72, content.length);
		return all;
	}

	/**
	 * Of the four requests, the first names a file the camera doesn't have and the third names a
	 * target folder that is never created. Only the second and fourth should finish, in queue
	 * order.
	 */
	@Test
	public void queuedFilesLandAtTheirStorePathsAndMissingOrUnwritableOnesAreSkipped() throws Exception {
		byte[] big = file("rec/big.mp4", 150000);
		byte[] small = file("snap.jpg", 1000);
		final LargeDownloadManager manager = new LargeDownloadManager(camera, 0);
		manager.mRequestQuene.Enqueue("nope.mp4", store + "/nope.mp4");
		manager.mRequestQuene.Enqueue("rec/big.mp4", store + "/big.mp4");
		manager.mRequestQuene.Enqueue("snap.jpg", store + "/no/snap.jpg");
		manager.mRequestQuene.Enqueue("snap.jpg", store + "/snap.jpg");
		manager.startMultiDownload(listener);
		// a listener that leaves after its first finished file
		manager.startMultiDownload(new LargeDownloadListener() {
			@Override
			public void getDownload(byte[] buf, int size, boolean isStart, boolean isEnd) {
			}

			@Override
			public void getFinish(String reqPath) {
				manager.unregisterLargeDownload(this);
			}
		});
		// Two of the four requests finish, so waiting for a third would hang.
		await(() -> finished.size() == 2);
		manager.stopDownload();
		assertEquals(Arrays.asList("rec/big.mp4", "snap.jpg"), finished);
		assertArrayEquals(big, Files.readAllBytes(new File(store, "big.mp4").toPath()));
		assertArrayEquals(small, Files.readAllBytes(new File(store, "snap.jpg").toPath()));
		// The skipped request must leave no empty file at its target.
		assertFalse(new File(store, "nope.mp4").exists());

		// downloads start again after a stop
		manager.mRequestQuene.Enqueue("snap.jpg", store + "/again.jpg");
		manager.startMultiDownload(listener);
		await(() -> finished.size() == 3);
		manager.stopDownload();
		assertArrayEquals(small, Files.readAllBytes(new File(store, "again.jpg").toPath()));
	}

	@Test
	public void stopDownloadDeletesThePartialFile() throws Exception {
		file("long.mp4", 400000);
		final File target = new File(store, "long.mp4");
		LargeDownloadManager manager = new LargeDownloadManager(camera, 0);
		manager.mRequestQuene.Enqueue("long.mp4", target.getPath());
		manager.startMultiDownload(listener);
		// Stopping as soon as the target has some bytes but before it is complete should leave
		// nothing behind. getFinish should never have been called.
		await(() -> target.length() > 0);
		manager.stopDownload();
		assertFalse(target.exists());
		assertTrue(finished.isEmpty());
	}

	@Test
	public void singleChannelDownloadStreamsFramesToTheListener() throws Exception {
		byte[] clip = file("clip.mp4", 100000);
		// the caller asks for the file itself (purpose 1) and downloads on the channel answered
		camera.sendIOCtrl(0, 0x7F000004, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(0, "clip.mp4", (byte) 1));
		LargeDownloadManager manager = new LargeDownloadManager(camera, 0);
		manager.startDownload(1, listener);
		// The expected size is 72 header bytes plus 100000 content bytes, 100072 in all.
		await(() -> received.size() == 72 + clip.length);
		manager.stopDownload();
		assertArrayEquals(framed("clip.mp4", clip), received.toByteArray());
		// Two frames are expected. The first carries only the start flag and the second only the
		// end flag, as read from frameInfo bytes 12 and 13.
		assertEquals(2, flags.size());
		assertTrue(flags.get(0)[0] && !flags.get(0)[1]);
		assertTrue(!flags.get(1)[0] && flags.get(1)[1]);
	}

	@Test
	public void singleDownloadManagerSendsTheRequestAndHandsOnTheFrames() throws Exception {
		byte[] clip = file("clip.mp4", 100000);
		SingleDownloadManager manager = new SingleDownloadManager(camera, 0);
		// The name goes into both download_list and the request queue before startDownload.
		manager.download_list.add("clip.mp4");
		manager.mRequestQuene.Enqueue("clip.mp4");
		manager.setSingelDownloadListener((buf, size) -> received.write(buf, 0, size));
		manager.startDownload();
		await(() -> received.size() == 72 + clip.length);
		manager.stopDownload();
		assertArrayEquals(framed("clip.mp4", clip), received.toByteArray());
		// The recorded request begins with the little-endian int channel 0 and is followed by the
		// path bytes, the first two fields of SMsgAVIoctrlDownloadReq's layout.
		assertTrue(sent(0x7F000004).get(0).startsWith("00000000" + "636c69702e6d7034"));
	}
}
