/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls, under the
 * obfuscated names it calls them by. It signs in nobody: a user exists only when a test sets one. */
package com.facebook.login;

import android.app.Activity;

import java.util.Collection;

/** a(activity, permissions) is logInWithReadPermissions: no Facebook here, so no sign-in starts; a() is logOut. */
public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void a(Activity activity, Collection<String> permissions) {
	}

	public void a() {
		com.facebook.Profile.setCurrentProfile(null);
	}
}
