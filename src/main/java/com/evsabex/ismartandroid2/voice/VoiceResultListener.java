package com.evsabex.ismartandroid2.voice;

import com.guogee.ismartandroid2.model.Room;

import java.util.List;

/**
 * What VoiceManager reports for a voice command.
 */
public interface VoiceResultListener {

	/** The phrase that was matched. */
	void matchResult(String result);

	/** One room action run for the command. */
	void excuteDeviceResult(String result);

	/** {action type, name} once the command ran, or null when nothing matched. */
	void postExcuteResult(String[] result);

	/** The recognizer's user-word lexicon, as JSON. */
	void uploadWord(String result);

	/** Asks whether to save the room action voiceDesc to the scene sceneName. */
	void showTipDialog(String voiceDesc, String sceneName, List<Room> roomList, boolean isExist);
}
