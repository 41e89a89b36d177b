/*
 * Links the IFlytekVoice recognizer to a VoiceUI and a RecognizeCallback. startRecognize opens the
 * UI and starts a numbered request. The recognizer reports through mVoiceListener, which updates
 * the UI, plays cue sounds and forwards results to the callback. create must precede any start
 * because it sets the UI and the listener, and destroy releases the recognizer and sounds.
 */
package com.car.control.iflytek;

import android.content.Context;

import com.car.common.RecognizeCallback;

public class VoiceEngineFactory {

	private static final String TAG = "CarSvc_VoiceEngineFactory";

	private final IFlytekVoice mIflyTek = new IFlytekVoice();
	private RecognizeCallback mCallback;
	private int mRecType = -1;
	private String mParam;
	private VoiceUI mVoiceUI;

	/**
	 * Id of the latest request; results carrying any other id are dropped.
	 */
	private int mCurrentReqID = 0;

	private VoiceListener mVoiceListener = new VoiceListener() {

		@Override
		public void onBeginOfSpeech() {
			mVoiceUI.onSpeech(true);
			SoundPlayer.playSound(SoundPlayer.Sound_SpeechStart);
		}

		@Override
		public void onEndOfSpeech() {
			SoundPlayer.playSound(SoundPlayer.Sound_SpeechEnd);
			mVoiceUI.onSpeech(false);
			mVoiceUI.setProcess(true);
		}

		// Returns whether the callback asked to stop; results with an older id return false
		// without reaching the UI text or the callback.
		@Override
		public boolean onResult(int id, int errorCode, String text, boolean last) {
			boolean stop = false;
			mVoiceUI.setProcess(false);
			if (mCallback != null) {
				// results of an older request are ignored
				if (mCurrentReqID != id)
					return false;
				// An error comes as a plain message: it is a tip, not something said.
				if (errorCode == 0)
					mVoiceUI.onRecognizeString(text);
				else
					mVoiceUI.onRecognizeError(text);
				if (last && errorCode == 0)
					SoundPlayer.playSound(SoundPlayer.Sound_SpeechSucess);
				else if (last && errorCode != 0)
					SoundPlayer.playSound(SoundPlayer.Sound_SpeechError);
				stop = mCallback.onRecognizeResult(id, errorCode, text, last);
				if (stop && mCurrentReqID == id) {
					mIflyTek.stop();
				}
			}
			return stop;
		}

		@Override
		public void onVolumeChanged(int volume) {
			mVoiceUI.onVolumeUpdate(volume);
		}
	};

	public interface VoiceListener {
		public void onBeginOfSpeech();

		public void onEndOfSpeech();

		public boolean onResult(int id, int errorCode, String text,
				boolean last);

		public void onVolumeChanged(int volume);
	}

	public void create(Context UIContext,
			VoiceUI ui) {
		mVoiceUI = ui;
		SoundPlayer.create(UIContext);
		mIflyTek.create(UIContext, mVoiceListener);
	}

	public void destroy(){
		mIflyTek.destroy();
		SoundPlayer.destroy();
	}
	
	/**
	 * Delivers a result chosen in the UI as the final successful result of the current request,
	 * stopping the recognizer but keeping the UI; startRecognize must have set mCallback.
	 */
	public void setVoiceUIResult(String text){
		mVoiceUI.onSpeech(false);
		stopRecognizeNoDismissUI();
		mCallback.onRecognizeResult(mCurrentReqID, 0, text, true);
	}
	
	public boolean startRecognize(int recType, String param,
			RecognizeCallback cb){
		if (mVoiceUI.prepareUI(recType, param))
		{
		}
		mCallback = cb;
		mRecType = recType;
		mParam = param;
		// The previous request is stopped before the id moves on, so its late results fail the id
		// check.
		mIflyTek.stop();
		mCurrentReqID++;
		// After Integer.MAX_VALUE the increment wraps negative, so the id restarts at 1 and stays
		// positive.
		if (mCurrentReqID < 0)
			mCurrentReqID = 1;
		mIflyTek.start(mCurrentReqID, recType, param);
		return true;
	}

	public void stopRecognize() {
		mVoiceUI.onSpeech(false);
		mIflyTek.stop();
		mVoiceUI.dismissUI();
	}

	public void stopRecognizeNoDismissUI() {
		mVoiceUI.onSpeech(false);
		mIflyTek.stop();
	}
}
