package com.evsabex.ismartandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tutk.fdk.AACEnc;
import com.tutk.mp4v2.MP4V2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** AACEnc and MP4V2 on their native libraries (plain JVM: no Android class is used). */
public class CodecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One second of a 440 Hz tone, 16-bit little-endian mono at 8000 Hz. */
	private static byte[] tone() {
		byte[] pcm = new byte[16000];
		for (int i = 0; i < 8000; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	private static byte[] aac(byte[] pcm) {
		AACEnc encoder = new AACEnc();
		assertTrue(encoder.init(16000, 1));
		byte[] out = new byte[16000];
		int size = encoder.Encode(pcm, pcm.length, out);
		encoder.release();
		return Arrays.copyOf(out, size);
	}

	@Test
	public void aacEncEncodesPcmToAdtsFrames() {
		byte[] aac = aac(tone());
		int frames = 0;
		for (int at = 0; at < aac.length; frames++) {
			assertEquals(0xFF, aac[at] & 0xFF);
			assertEquals(0xF1, aac[at + 1] & 0xFF);
			assertEquals(11, (aac[at + 2] >> 2) & 0xF); // 8000 Hz
			at += ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xFF) << 3) | ((aac[at + 5] & 0xFF) >> 5);
		}
		assertTrue(frames >= 5 && frames <= 7);
		assertEquals(-1, new AACEnc().init(16000, 3) ? 0 : -1);
	}

	@Test
	public void mp4v2WritesVideoAndAudioTracks() throws Exception {
		byte[] frame;
		try (InputStream in = getClass().getResourceAsStream("/frame.h264")) {
			frame = in.readAllBytes();
		}
		byte[] aac = aac(tone());
		File file = tmp.newFile("clip.mp4");
		MP4V2 mp4 = new MP4V2();
		mp4.Open(file.getPath());
		mp4.SetVideoTrack(64, 48);
		mp4.SetAudioTrack(8000, 1);
		for (int i = 0; i < 3; i++) {
			mp4.WriteVideo(frame, frame.length, 1);
			Thread.sleep(100);
		}
		mp4.WriteAudio(aac, aac.length, 0);
		assertTrue(mp4.GetVideoTimeStamp() >= 200);
		assertTrue(mp4.GetAudioTimeStamp() >= 640);
		mp4.Close();
		String boxes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		for (String box : new String[] { "ftyp", "moov", "mdat", "avc1", "avcC", "mp4a", "esds" }) {
			assertTrue(box, boxes.contains(box));
		}
	}
}
