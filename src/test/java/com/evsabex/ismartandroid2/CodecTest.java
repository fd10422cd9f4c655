/*
 * Runs the native AAC encoder and MP4 writer on a generated tone and a stored H.264 frame, and
 * checks the temporary output files with ffprobe, which must be found on the PATH. aac feeds the
 * tone through AACEnc, and the MP4 test reuses that AAC stream as its audio track. A failed init,
 * a write after Close and an unwritable path are checked by their return values or by their effect
 * on files.
 */
package com.evsabex.ismartandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** AACEnc and MP4V2 on their native libraries (plain JVM: no Android class is used), read back by ffprobe. */
public class CodecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** ffprobe's lines "codec,..." for each stream of the file, decoding it with -count_frames. */
	private static String probe(File file, String entries) throws Exception {
		// -count_frames makes nb_read_frames a count of decoded frames, and csv=p=0 prints one
		// comma-separated line per stream without a section name. stderr is merged so that ffprobe
		// errors land in the assertion message.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=" + entries,
				"-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the process.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** One second of a 440 Hz tone, 16-bit little-endian mono at 8000 Hz. */
	private static byte[] tone() {
		byte[] pcm = new byte[16000];
		for (int i = 0; i < 8000; i++) {
			// An amplitude of 8000 stays well within the short range; each sample is stored low
			// byte first, so 0x1234 becomes 34 and then 12.
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	private static byte[] aac(byte[] pcm) {
		AACEnc encoder = new AACEnc();
		assertTrue(encoder.init(16000, 1));
		// The output buffer is as large as the input, and the returned size trims it to the bytes
		// actually encoded.
		byte[] out = new byte[16000];
		int size = encoder.Encode(pcm, pcm.length, out);
		encoder.release();
		return Arrays.copyOf(out, size);
	}

	@Test
	public void aacEncEncodesPcmToAdtsFrames() throws Exception {
		File file = tmp.newFile("tone.aac");
		Files.write(file.toPath(), aac(tone()));
		String[] stream = probe(file, "codec_name,sample_rate,channels,nb_read_frames").split(",");
		assertEquals("aac,8000,1", String.join(",", Arrays.copyOf(stream, 3)));
		int frames = Integer.parseInt(stream[3]); // 1024 samples each; the encoder holds back the last
		// 8000 samples make seven whole 1024-sample frames with 832 left over, so at most seven
		// can appear.
		assertTrue(stream[3], frames >= 5 && frames <= 7);

		AACEnc failed = new AACEnc();
		// Three channels are refused, and Encode after the failed init returns -1 rather than
		// throwing.
		assertFalse(failed.init(16000, 3));
		assertEquals(-1, failed.Encode(tone(), 16000, new byte[16000]));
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
			// Three video writes with a 100 ms sleep after each, so at least 200 ms separate the
			// first write from the third.
			mp4.WriteVideo(frame, frame.length, 1);
			Thread.sleep(100);
		}
		mp4.WriteAudio(aac, aac.length, 0);
		// ADTS stores the 13-bit frame length, header included, in the low two bits of byte 3, all
		// of byte 4 and the top three bits of byte 5. With a 7-byte header, bytes 7 up to that
		// length are the first frame's payload.
		int first = ((aac[3] & 3) << 11) | ((aac[4] & 0xFF) << 3) | ((aac[5] & 0xFF) >> 5);
		mp4.WriteAudio(Arrays.copyOfRange(aac, 7, first), first - 7, 1); // a raw frame, without its ADTS header
		assertTrue(mp4.GetVideoTimeStamp() >= 200);
		assertTrue(mp4.GetAudioTimeStamp() >= 640);
		mp4.Close();
		// Three video frames and seven audio frames in total are expected, one line per track.
		assertEquals("h264,64,48,3\naac,7", probe(file, "codec_name,width,height,nb_read_frames"));

		// a write that comes after Close reaches no other recording
		File next = tmp.newFile("next.mp4");
		MP4V2 other = new MP4V2();
		other.Open(next.getPath());
		other.SetVideoTrack(64, 48);
		other.WriteVideo(frame, frame.length, 1);
		// The closed writer's write happens while the other file is open, so any state it still
		// reached would add a second frame there.
		mp4.WriteVideo(frame, frame.length, 1);
		other.Close();
		assertEquals("h264,1", probe(next, "codec_name,nb_read_frames"));

		File missing = new File(tmp.getRoot(), "missing/clip.mp4");
		MP4V2 unwritable = new MP4V2();
		// The parent folder does not exist; every call must still return without throwing, and no
		// file may appear.
		unwritable.Open(missing.getPath());
		unwritable.SetVideoTrack(64, 48);
		unwritable.WriteVideo(frame, frame.length, 1);
		unwritable.WriteAudio(aac, aac.length, 0);
		unwritable.Close();
		assertFalse(missing.exists());
	}
}
