/*
 * Stand-in for iFlytek MSC's SpeechUtility (com.iflytek.cloud, not served): the SDK's process-wide setup.
 * There is no iFlytek service app ("语音+") on this machine.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private static SpeechUtility sUtility;

	public static SpeechUtility createUtility(Context context, String params) {
		sUtility = new SpeechUtility();
		return sUtility;
	}

	public static SpeechUtility getUtility() {
		return sUtility;
	}

	public boolean checkServiceInstalled() {
		return false;
	}
}
