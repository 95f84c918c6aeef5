/*
 * Stand-in for the Google Analytics v3 service: a tracker that keeps its fields and the hits sent
 * while the app has not opted out. Nothing leaves the device.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics mAnalytics;
	private final Map<String, String> mFields = new HashMap<String, String>();
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		mAnalytics = analytics;
		mFields.put(Fields.TRACKING_ID, trackingId);
	}

	public void set(String key, String value) {
		mFields.put(key, value);
	}

	/** Keeps the hit with the tracker's fields under it, unless the app opted out. */
	public void send(Map<String, String> params) {
		if (mAnalytics.getAppOptOut()) {
			return;
		}
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		mHits.add(hit);
		mAnalytics.getLogger().info("hit " + hit);
	}

	public List<Map<String, String>> getHits() {
		return mHits;
	}
}
