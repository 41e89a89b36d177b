package com.car.cloud;

import org.json.JSONObject;

/**
 * Which track a gpslist reply (or TrackCache) handed over: the device and the day.
 */
public class TrackInfo {
	public String sn;
	/** yyyy-MM-dd */
	public String day;

	/** null for a failed reply (ret other than 0) or one that names no day. */
	public static TrackInfo fromJson(JSONObject json) {
		if (json.optInt("ret", 0) != 0 || json.optString("day").isEmpty()) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		info.sn = json.optString("sn");
		info.day = json.optString("day");
		return info;
	}
}
