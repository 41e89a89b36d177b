package com.car.control.util;

/**
 * Reads a setting by its system-property name. An app cannot read Android's system properties, so the
 * value comes from the Java system property of that name (set by tests and the start command), else the
 * default.
 */
public class SysProperties {
	public static String get(String key, String def) {
		return System.getProperty(key, def);
	}
}
