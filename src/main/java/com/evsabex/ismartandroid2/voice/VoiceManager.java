/*
 * Turns recognized text into VoiceResultListener callbacks. A phrase made of an action, the scene
 * word and a name asks the listener to confirm saving that action to the scene. A phrase equal to
 * a saved scene's name replays that scene's room actions. Scenes are re-read from SceneManager on
 * every call, and the listener must be set before either public method runs.
 */
package com.evsabex.ismartandroid2.voice;

import android.content.Context;

import com.evsabex.ismartandroid2.R;
import com.guogee.ismartandroid2.manager.SceneManager;
import com.guogee.ismartandroid2.model.Room;
import com.guogee.ismartandroid2.model.Scene;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Understands voice commands: "<room action> <scene word> <name>" asks to save the room action to
 * that scene, and a saved scene's name runs it.
 */
public class VoiceManager {
	private final Context context;
	private VoiceResultListener listener;

	public VoiceManager(Context context) {
		this.context = context;
	}

	public void setVoiceResultListener(VoiceResultListener listener) {
		this.listener = listener;
	}

	/** Hands the saved scene names to uploadWord as the recognizer's user-word lexicon. */
	public void getDataAndUploadWords() {
		JSONArray words = new JSONArray();
		for (Scene scene : SceneManager.getInstance(context).getScenes()) {
			words.put(scene.getName());
		}
		try {
			JSONObject lexicon = new JSONObject().put("name", "default").put("words", words);
			listener.uploadWord(new JSONObject().put("userword", new JSONArray().put(lexicon)).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void voiceMsg(String text) {
		// Punctuation, full-width marks included, becomes spaces and runs of spaces collapse, so
		// "kitchen lights on scene movie." becomes "kitchen lights on scene movie".
		String words = text.replaceAll("[\\p{Punct}，。？！]", " ").trim().replaceAll("\\s+", " ");
		// The lazy first group stops at the first scene word, which is matched case-insensitively;
		// \b keeps a longer word that starts with it from counting.
		Matcher m = Pattern.compile("(.+?) " + Pattern.quote(context.getString(R.string.scene)) + "\\b ?(.*)",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(words);
		// A phrase that ends in the scene word leaves the name empty, so it falls through to the
		// whole-phrase lookup below.
		if (m.matches() && !m.group(2).isEmpty()) {
			Scene scene = find(m.group(2));
			listener.matchResult(text);
			listener.showTipDialog(m.group(1), scene == null ? m.group(2) : scene.getName(),
					Collections.singletonList(new Room(m.group(1))), scene != null);
			return;
		}
		Scene scene = find(words);
		if (scene == null) {
			listener.matchResult(text);
			listener.postExcuteResult(null);
			return;
		}
		listener.matchResult(scene.getName());
		for (Room room : scene.getRooms()) {
			listener.excuteDeviceResult(room.getName());
		}
		listener.postExcuteResult(new String[] { "voiceSceneAction", scene.getName() });
	}

	private Scene find(String name) {
		for (Scene scene : SceneManager.getInstance(context).getScenes()) {
			if (scene.getName().equalsIgnoreCase(name)) {
				return scene;
			}
		}
		return null;
	}
}
