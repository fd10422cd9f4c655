package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for the speech cloud SDK (outside code; no speech engine runs here): the callbacks of one recognition.
 */
public interface RecognizerListener {

	void onBeginOfSpeech();

	void onError(SpeechError error);

	void onEndOfSpeech();

	void onResult(RecognizerResult results, boolean isLast);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onVolumeChanged(int volume, byte[] data);
}
