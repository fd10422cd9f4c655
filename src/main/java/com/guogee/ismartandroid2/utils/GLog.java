/*
 * Wraps android.util.Log at the verbose and info levels, using the tag "iSmart" when none is
 * given.
 */
package com.guogee.ismartandroid2.utils;

import android.util.Log;

public class GLog {
	private static final String TAG = "iSmart";

	public static void v(String msg) {
		v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
