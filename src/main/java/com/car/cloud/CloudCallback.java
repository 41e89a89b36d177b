package com.car.cloud;

import com.media.tool.GpsPoint;

import java.util.ArrayList;

/**
 * The events of the cloud session, as CloudEventDispatcher delivers them on the main thread; the comment
 * names the event each method carries. Extend CloudCallbackAdapter to take only some of them.
 */
public interface CloudCallback {
	void onStart(); // logged out: the account signed in elsewhere
	void onLocation(double latitude, double longitude, String address); // pick-up asked (device side)
	void onCode(int code); // socket state: 0 open, 1 closed, 2 failed
	void onLogin(CloudData.LoginResponse response);
	void onCloudMessage(CloudData.CloudMessage message); // a message pushed by the server
	void onUserInfo(CloudData.UserInfo userInfo); // a user asks to bind (device side)
	void onMessage(String message); // a notice's text
	void onIntValue(String key, int value); // device key's online state
	void onLongValue(String key, long value); // photo asked by user key, relay id (device side)
	void onGpsPoint(String key, GpsPoint gpsPoint); // live position of device key
	void onBoolValue(String key, boolean value); // user key on line (device side)
	void onUserInfoList(ArrayList<CloudData.UserInfo> clients); // bound users (device side)
	void onLocationUpdate(double latitude, double longitude, String address); // appointment (device side)
	void onStatus(int status); // GPS index (device side)
	void onError(String errorMessage); // the device changed camera (JSON)
	void onIntStatus(String key, int status); // track history of day key: its result
	void onLongStatus(String key, long status); // clip asked by user key, relay id (device side)
	void onDeviceList(ArrayList<CloudData.DeviceInfo> devices); // bound devices
	void onDone(String key); // a relay command for the device ("relay{json}")
}
