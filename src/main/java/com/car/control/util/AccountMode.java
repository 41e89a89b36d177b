package com.car.control.util;

import android.content.Context;

/**
 * Account mode: the app signs in with a phone account whose dash cam has a data card.
 */
public class AccountMode {
	public static boolean isActive(Context context) {
		return !SysProperties.get("sys.carcloud.accountmode", "").isEmpty();
	}
}
