package com.car.cloud;

import com.media.tool.GpsPoint;

import java.util.ArrayList;

/**
 * The events of the cloud session, as CloudEventDispatcher delivers them on the main thread. Extend
 * CloudCallbackAdapter to take only some of them.
 */
public interface CloudCallback {
	void onLogout(); // the account signed in elsewhere
	void onPickup(double latitude, double longitude, String address); // pick-up asked (device side)
	void onSocketState(int state); // 0 open, 1 closed, 2 failed
	void onLogin(CloudData.LoginResponse response);
	void onCloudMessage(CloudData.CloudMessage message); // a message pushed by the server
	void onBondRequest(CloudData.UserInfo user); // a user asks to bind (device side)
	void onNotice(String text); // a notice's text
	void onDeviceOnline(String sn, int online);
	void onTakePicture(String uid, long relayId); // a photo asked by the user (device side)
	void onGpsPoint(String sn, GpsPoint gpsPoint); // live position of the device
	void onUserOnline(String uid, boolean online); // device side
	void onUserInfoList(ArrayList<CloudData.UserInfo> clients); // bound users (device side)
	void onAppointment(double latitude, double longitude, String address); // device side
	void onGpsIndex(int index); // device side
	void onCameraChange(String json); // the device changed camera
	void onGpsHistory(String day, int ret); // track history of the day: its result
	void onVideoRecord(String uid, long relayId); // a clip asked by the user (device side)
	void onDeviceList(ArrayList<CloudData.DeviceInfo> devices); // bound devices
	void onRelayCommand(String command); // a relay command for the device ("relay{json}")
}
