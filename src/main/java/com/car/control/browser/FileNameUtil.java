package com.car.control.browser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the time the dash cam writes into its file names (livestream-20181212093005.mp4,
 * 2018_1212_093005_F.ts, VID_20181212_093005.mp4).
 */
public class FileNameUtil {
	private static final Pattern TIME = Pattern.compile("(\\d{4})_?(\\d{2})_?(\\d{2})_?(\\d{2})(\\d{2})(\\d{2})");

	/** The time in a file name as "yyyy-MM-dd HH:mm", or null when it holds none. */
	public static String parseTime(String fileName) {
		Matcher m = TIME.matcher(fileName);
		if (!m.find()) {
			return null;
		}
		SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		in.setLenient(false);
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(in.parse(
					m.group(1) + m.group(2) + m.group(3) + m.group(4) + m.group(5) + m.group(6)));
		} catch (ParseException e) {
			return null;
		}
	}
}
