package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the speech cloud SDK's synthesizer (outside code; no speech engine runs here):
 * startSpeaking logs the text it would say and is speaking for a while after, until done or
 * stopSpeaking.
 */
public class SpeechSynthesizer {
	private static final String TAG = "SpeechSynthesizer";

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable done = () -> speaking = false;
	private boolean speaking;

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		if (initListener != null) {
			synthesizer.main.post(() -> initListener.onInit(0));
		}
		return synthesizer;
	}

	public boolean setParameter(String key, String value) {
		return true;
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		Log.i(TAG, "speaking: " + text);
		speaking = true;
		main.removeCallbacks(done);
		main.postDelayed(done, 80L * text.length());
		return 0;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void stopSpeaking() {
		main.removeCallbacks(done);
		speaking = false;
	}

	public boolean destroy() {
		stopSpeaking();
		return true;
	}
}
