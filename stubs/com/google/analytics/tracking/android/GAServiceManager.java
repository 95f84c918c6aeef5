/*
 * Stand-in for the Google Analytics v3 service: the dispatcher. There is nothing to dispatch to,
 * so it only keeps the period it is given.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager sInstance = new GAServiceManager();
	private int mDispatchPeriod;

	public static GAServiceManager getInstance() {
		return sInstance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		mDispatchPeriod = seconds;
	}
}
