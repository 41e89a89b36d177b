package com.car.common;

/**
 * Receives the results of one voice recognition request (VoiceEngineFactory.startRecognize).
 */
public interface RecognizeCallback {
	/**
	 * errorCode 0 carries the recognised JSON in text, otherwise a plain message. Returning true
	 * stops the engine.
	 */
	public boolean onRecognizeResult(int id, int errorCode, String text, boolean last);
}
