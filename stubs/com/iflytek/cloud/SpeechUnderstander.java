/*
 * Stand-in for iFlytek MSC's SpeechUnderstander (com.iflytek.cloud, not served): the engine that records speech and
 * has the iFlytek cloud understand it. There is no microphone or iFlytek cloud here, so it recognises nothing: a
 * session stays open until it is stopped, unless a test plays the speaker and the cloud with hear() or fail().
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUnderstander {

	private static SpeechUnderstander sUnderstander;

	private final Map<String, String> mParams = new HashMap<String, String>();
	private SpeechUnderstanderListener mListener;

	/** Ready at once: the listener hears onInit(0) before this returns. */
	public static SpeechUnderstander createUnderstander(Context context, InitListener listener) {
		sUnderstander = new SpeechUnderstander();
		if (listener != null)
			listener.onInit(0);
		return sUnderstander;
	}

	/** The engine created last, or null. */
	public static SpeechUnderstander getUnderstander() {
		return sUnderstander;
	}

	/** A null value removes the key; "params" with null clears them all. */
	public boolean setParameter(String key, String value) {
		if (value == null) {
			if ("params".equals(key))
				mParams.clear();
			mParams.remove(key);
		} else {
			mParams.put(key, value);
		}
		return true;
	}

	public String getParameter(String key) {
		return mParams.get(key);
	}

	/** Opens a session; 0 is success. */
	public int startUnderstanding(SpeechUnderstanderListener listener) {
		mListener = listener;
		return 0;
	}

	public void stopUnderstanding() {
		mListener = null;
	}

	public void cancel() {
		mListener = null;
	}

	public boolean destroy() {
		mListener = null;
		if (sUnderstander == this)
			sUnderstander = null;
		return true;
	}

	/**
	 * Plays one utterance into the open session: speech begins at the given volume, ends, and the cloud answers
	 * with result (understanding JSON). Returns false when no session is open.
	 */
	public boolean hear(int volume, String result) {
		SpeechUnderstanderListener listener = mListener;
		if (listener == null)
			return false;
		listener.onBeginOfSpeech();
		listener.onVolumeChanged(volume, new byte[0]);
		listener.onEndOfSpeech();
		listener.onResult(new UnderstanderResult(result));
		return true;
	}

	/** Ends the open session with an error. Returns false when no session is open. */
	public boolean fail(int code, String description) {
		SpeechUnderstanderListener listener = mListener;
		if (listener == null)
			return false;
		listener.onError(new SpeechError(code, description));
		return true;
	}
}
