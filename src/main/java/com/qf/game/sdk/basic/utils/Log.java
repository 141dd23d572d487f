package com.qf.game.sdk.basic.utils;

public class Log {
	static final String TAG = "GameSdk";

	// String.valueOf turns a null message into "null": android.util.Log throws for a null message.
	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}
