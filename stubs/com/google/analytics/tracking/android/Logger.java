/*
 * Stand-in for the Google Analytics v3 service: its logger, writing to the Android log at the
 * level set.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	private LogLevel mLevel = LogLevel.WARNING;

	public void setLogLevel(LogLevel level) {
		mLevel = level;
	}

	void info(String msg) {
		if (mLevel.compareTo(LogLevel.INFO) <= 0) {
			Log.i("GAV3", msg);
		}
	}
}
