package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech cloud SDK's recognizer (outside code; nothing can turn sound into words
 * here). What it hears is the system property speech.heard: stopListening answers with those
 * words as the final result, or with an error when it is empty. Callbacks run on the main thread.
 */
public class SpeechRecognizer {
	private static final String TAG = "SpeechRecognizer";
	public static final String HEARD = "speech.heard";

	private final Handler main = new Handler(Looper.getMainLooper());
	private RecognizerListener listener;

	public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (initListener != null) {
			recognizer.main.post(() -> initListener.onInit(0));
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		return true;
	}

	public int startListening(RecognizerListener l) {
		listener = l;
		l.onBeginOfSpeech();
		return 0;
	}

	public void stopListening() {
		final RecognizerListener l = listener;
		listener = null;
		if (l == null) {
			return;
		}
		l.onEndOfSpeech();
		final String heard = System.getProperty(HEARD, "");
		Log.i(TAG, "heard: " + heard);
		main.post(() -> {
			if (heard.trim().isEmpty()) {
				l.onError(new SpeechError(10118, "You did not speak"));
				return;
			}
			JSONArray words = new JSONArray();
			try {
				for (String word : heard.split("(?<=\\s)")) {
					words.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
				}
				l.onResult(new RecognizerResult(new JSONObject().put("ws", words).toString()), true);
			} catch (JSONException e) {
				l.onError(new SpeechError(10109, e.getMessage()));
			}
		});
	}

	/** Takes a user-word lexicon, {"userword":[{"name":...,"words":[...]}]}. */
	public int updateLexicon(String name, String content, LexiconListener l) {
		SpeechError error = null;
		try {
			JSONArray words = new JSONObject(content).getJSONArray("userword");
			Log.i(TAG, "lexicon " + name + ": " + words);
		} catch (JSONException e) {
			error = new SpeechError(10109, "invalid lexicon: " + e.getMessage());
		}
		l.onLexiconUpdated(name, error);
		return 0;
	}

	public void cancel() {
		listener = null;
	}

	public boolean destroy() {
		listener = null;
		return true;
	}
}
