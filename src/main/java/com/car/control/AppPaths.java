package com.car.control;

import java.io.File;

/**
 * The app's folders on the phone's storage: baseDir, and the folders under it that AppUtils.getStoragePath
 * resolves.
 */
public class AppPaths {
	public static final String baseDir = ControlConfig.BASE_PATH;
	/** The live view's recordings. */
	public static final String liveDir = "live";
	/** The live view's snapshots. */
	public static final String snapshotDir = "snapshot";

	public static void createDirs() {
		new File(baseDir, liveDir).mkdirs();
		new File(baseDir, snapshotDir).mkdirs();
	}
}
