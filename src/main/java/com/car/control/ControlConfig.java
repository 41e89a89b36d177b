package com.car.control;

import android.os.Environment;

/**
 * Where the app keeps its files on the phone's storage.
 */
public class ControlConfig {
	public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CarControl";
	/** Files the app fetches from the cloud, such as an alarm's captures. */
	public static final String DOWNLOAD_DIR = BASE_PATH + "/download";
	/** Pictures the app makes, such as a snapshot of the track map. */
	public static final String IMAGE_DIR = BASE_PATH + "/image";
}
