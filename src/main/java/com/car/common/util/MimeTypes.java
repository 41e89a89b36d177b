package com.car.common.util;

/**
 * The share types of the phone album: 0 any file, 1 photos, 2 videos.
 */
public class MimeTypes {
	private static final String[] TYPES = {"*/*", "image/*", "video/*"};

	public static String get(int kind) {
		return TYPES[kind];
	}
}
