/*
 * Stand-in for the analytics service's hit builder (an outside service that is not rebuilt here).
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder b = new MapBuilder();
		b.mMap.put("category", category);
		b.mMap.put("action", action);
		b.mMap.put("label", label);
		b.mMap.put("value", value == null ? null : String.valueOf(value));
		return b;
	}

	public Map<String, String> build() {
		return mMap;
	}
}
