/*
 * Stand-in for iFlytek MSC's SpeechError (com.iflytek.cloud, not served): a failed session, with its description.
 */
package com.iflytek.cloud;

public class SpeechError {

	private final int mCode;
	private final String mDescription;

	public SpeechError(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	/** The description, with the error code after it when withCode is set. */
	public String getPlainDescription(boolean withCode) {
		return withCode ? mDescription + " (" + mCode + ")" : mDescription;
	}
}
