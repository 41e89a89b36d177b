package com.car.storage;

import android.content.Context;

import com.car.control.CarControlApplication;

/**
 * Preferences that belong to the signed-in forum author ("author_prefs"): when the server gives the
 * account another author id, they start afresh.
 */
public class PrefsManager {
	private static PrefsManager instance;

	public static synchronized PrefsManager getInstance() {
		if (instance == null) {
			instance = new PrefsManager();
		}
		return instance;
	}

	public void onAuthorIdChanged() {
		CarControlApplication.getAppContext().getSharedPreferences("author_prefs", Context.MODE_PRIVATE).edit()
				.clear().apply();
	}
}
