package com.car.control;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app as Robolectric runs it (it picks a "Test" + application class by name): every sound and
 * video the app opens plays as one second of media, as Robolectric's media player needs to be told.
 */
public class TestCarControlApplication extends CarControlApplication {
	@Override
	public void onCreate() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		super.onCreate();
	}
}
