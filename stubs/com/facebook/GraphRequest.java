/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls. It signs in
 * nobody: a user exists only when a test sets one. */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

/** A Graph API request; executeAsync sends nothing and answers nothing. */
public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private Bundle parameters;

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest();
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
	}
}
