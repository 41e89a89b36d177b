package com.car.control.util;

import com.car.control.AppPaths;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AppUtils {
	/** The dash cam's cameras in the order they are offered: front, back, left, right, inside. */
	private static final String CAMERA_ORDER = "FBLRI";

	/** Talk-back needs a dash cam to talk to: none without a serial. */
	public static boolean isVoiceUnsupported(String sn) {
		return sn == null || sn.isEmpty();
	}

	/** The folder dir under the app's base folder, made if missing. */
	public static String getStoragePath(String dir) {
		File folder = new File(AppPaths.baseDir, dir);
		folder.mkdirs();
		return folder.getPath();
	}

	/** Puts one-letter camera codes in CAMERA_ORDER; unknown codes go last. */
	public static void sortCameras(List<String> cameras) {
		Collections.sort(cameras, (a, b) -> Integer.compare(rank(a), rank(b)));
	}

	private static int rank(String camera) {
		int i = CAMERA_ORDER.indexOf(camera);
		return i < 0 ? CAMERA_ORDER.length() : i;
	}
}
