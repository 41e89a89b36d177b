package com.car.control;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.car.cloud.WebSocketUtil;

/**
 * The app: what runs once at start, and what waits until the user agreed to the protocol.
 */
public class CarControlApplication extends Application {
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		WebSocketUtil.init(this, 2);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SP_KEY_AGREE_PROTOCOL", false)) {
			onProtocolAgreed();
		}
	}

	/** Work on the phone's storage starts only once the user has agreed to the protocol. */
	public static void onProtocolAgreed() {
		AssetCopier.init(appContext);
	}
}
