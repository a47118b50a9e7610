package com.webex.wseclient;

import android.util.Log;

/**
 * The engine client's log: each line goes to android.util.Log under the caller's tag.
 */
public class WseLog {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
