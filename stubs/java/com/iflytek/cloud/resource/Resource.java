package com.iflytek.cloud.resource;

import java.util.Locale;

/**
 * Stand-in for the speech cloud SDK (outside code; no speech engine runs here): the language of the SDK's own texts.
 */
public class Resource {
	private static Locale language = Locale.getDefault();

	public static Locale getLanguage() {
		return language;
	}

	public static void setUILanguage(Locale locale) {
		language = locale;
	}
}
