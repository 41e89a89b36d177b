/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls. It signs in
 * nobody: a user exists only when a test sets one. */
package com.facebook.login;

import android.app.Activity;

import java.util.Collection;

/** No Facebook here, so logInWithReadPermissions starts no sign-in; logOut forgets the current profile. */
public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
	}

	public void logOut() {
		com.facebook.Profile.setCurrentProfile(null);
	}
}
