/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls. It signs in
 * nobody: a user exists only when a test sets one. */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
