package com.evsabex.ismartandroid2.adapter;

/**
 * One line of the voice conversation: its text, which side it stands on and whether it succeeded.
 */
public class VoiceCmdData {
	private final String result;
	private boolean isLeft;
	private boolean isOk;

	public VoiceCmdData(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public void setIsLeft(boolean isLeft) {
		this.isLeft = isLeft;
	}

	public void setIsOk(boolean isOk) {
		this.isOk = isOk;
	}
}
