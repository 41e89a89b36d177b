/*
 * Events a voice UI reports back to its owner.
 */
package com.car.control.iflytek;

public interface VoiceUICallback {
	public void onVoiceUIResult(String result);

	public void onVoiceUIRestartRecognizer();

	public void onVoiceUIDismiss();

	public void onVoiceUIShow();
}
