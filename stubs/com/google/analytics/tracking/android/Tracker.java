/*
 * Stand-in for the analytics service's tracker (an outside service that is not rebuilt here).
 * It sends nothing; it writes each hit to the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.d("Tracker", mTrackingId + " " + params);
	}
}
