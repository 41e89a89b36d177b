package com.car.control.share;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to a forum post: its kind and where it is served.
 */
public class Attachment {
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_IMAGE = 2;

	public int type;
	public String url;

	/**
	 * Returns null for an entry without a url.
	 */
	public static Attachment fromJson(JSONObject json) throws JSONException {
		if (json.optString("url").isEmpty()) {
			return null;
		}
		Attachment a = new Attachment();
		a.type = json.optInt("type");
		a.url = json.getString("url");
		return a;
	}
}
