package com.tutk.Logger;

import android.util.Log;

/**
 * Stand-in for the camera SDK's logger (the SDK is outside code that can't be had here): writes
 * through android.util.Log.
 */
public class Glog {

	public static void I(String tag, String text) {
		Log.i(tag, text);
	}
}
