/*
 * Contract for the display a recognition session drives: prepareUI opens or updates it for a
 * request, the on and show methods feed it speech state, volume, text, tips, errors and
 * suggestions, and setCallback registers where user actions go.
 */
package com.car.control.iflytek;

import android.content.Context;

import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.car.common.voice.SuggestionItem;

import java.util.List;

public interface VoiceUI {
	public void dismissUI();

	public Context getUIContext();
	
	public boolean isPhoneCallIncoming();

	public void onEngineError(String error);
	
	public void onEngineStopped();
	
	public void onGetPoiError(PoiResult error);
	public void onGetPoiDetailError(PoiDetailResult error);
	public void onGetGeoError(GeoCodeResult error);
	
	public void onRecognizeString(String text);

	public void onRecognizeError(String error);
	
	public void showUnknownAction();
	
	public void showUnSpeech();
	
	public void onNaviLocation(String location);
	
	public void onTipString(String tip);
	
	public void onShowCommandTip();

	public void onShowPhoneCallIncoming(String info);

	public void onSpeech(boolean speech);

	public void onSuggestionResult(List<SuggestionItem> result);

	public void onVolumeUpdate(int volume);

	/**
	 * In VoiceDialog, returns whether this call opened the UI; a non-null suggestion is a
	 * comma-separated list of choices.
	 */
	public boolean prepareUI(int recType, String suggestion);

	public void setCallback(VoiceUICallback cb);

	public void setPhoneCallIncoming(boolean incoming);

	public void setProcess(boolean busy);
	
	public void onClear();
}
