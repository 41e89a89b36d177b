package com.car.common.voice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds what was said in an iFlytek result: the "text" of an understanding result (or of a
 * choice made in the voice dialog), or the words of a dictation result ("ws" → "cw" → "w").
 */
public class TextParser {

	public static class Result {
		public String text;
	}

	/**
	 * A text that is no JSON object (an engine's error message) is the result as it is; a JSON
	 * object with neither form says nothing ("").
	 */
	public static Result parse(String json) {
		Result result = new Result();
		result.text = json;
		if (json == null)
			return result;
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			return result;
		}
		if (obj.has("text")) {
			result.text = obj.optString("text");
			return result;
		}
		StringBuilder words = new StringBuilder();
		JSONArray ws = obj.optJSONArray("ws");
		for (int i = 0; ws != null && i < ws.length(); i++) {
			JSONObject w = ws.optJSONObject(i);
			JSONArray cw = w == null ? null : w.optJSONArray("cw");
			// The first candidate of each word is the likeliest one.
			JSONObject first = cw == null ? null : cw.optJSONObject(0);
			if (first != null)
				words.append(first.optString("w"));
		}
		result.text = words.toString();
		return result;
	}
}
