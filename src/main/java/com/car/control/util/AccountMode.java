package com.car.control.util;

import android.content.Context;

/**
 * The product's account mode, from the setting sys.carcloud.accountmode: empty (the default) signs in
 * through WeChat, a guest or a user name; "user" only with user-name accounts; "phone" only with phone
 * accounts, which register with an SMS code and bind their dash cam on the way.
 */
public class AccountMode {
	private static String mode() {
		return SysProperties.get("sys.carcloud.accountmode", "");
	}

	/** Whether an account mode is on: then accounts are the only way in. */
	public static boolean isActive(Context context) {
		return !mode().isEmpty();
	}

	/** Whether accounts are phone numbers (else user names). */
	public static boolean isPhoneMode(Context context) {
		return "phone".equals(mode());
	}
}
