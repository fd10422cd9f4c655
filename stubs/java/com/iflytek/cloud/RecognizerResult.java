package com.iflytek.cloud;

/**
 * Stand-in for the speech cloud SDK (outside code; no speech engine runs here): one recognition result as JSON, {"ws":[{"cw":[{"w":word}]}, ...]}.
 */
public class RecognizerResult {
	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
