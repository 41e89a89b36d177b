package com.car.control.iflytek;

import com.iflytek.cloud.SpeechUtility;

/**
 * Checks for the offline speech resource that the iFlytek service app provides.
 */
public class FucUtil {

	/**
	 * Empty when the resource is there, otherwise what is missing.
	 */
	public static String checkLocalResource() {
		SpeechUtility utility = SpeechUtility.getUtility();
		if (utility == null || !utility.checkServiceInstalled())
			return "iFlytek service app not installed";
		return "";
	}
}
