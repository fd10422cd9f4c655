package com.evsabex.ismartandroid2.adapter;

/**
 * One voice line as the camera screen builds it from what was heard.
 */
public class VoiceItemAdapter {
	private final String text;
	private final boolean isLeft;
	private final boolean isOk;

	public VoiceItemAdapter(String text, boolean isLeft, boolean isOk) {
		this.text = text;
		this.isLeft = isLeft;
		this.isOk = isOk;
	}
}
