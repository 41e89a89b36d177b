package com.car.cloud;

import android.os.Handler;

import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts each WebSocketUtil event to the registered callbacks on the main handler, as the one CloudCallback
 * method that carries it.
 */
public class CloudEventDispatcher {
	private interface Event {
		void deliver(CloudCallback callback);
	}

	private final Handler handler;
	private final List<CloudCallback> listeners = new CopyOnWriteArrayList<>();

	public CloudEventDispatcher(Handler handler) {
		this.handler = handler;
	}

	public void addListener(CloudCallback l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeListener(CloudCallback l) {
		listeners.remove(l);
	}

	private void post(final Event event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (CloudCallback l : listeners) {
					event.deliver(l);
				}
			}
		});
	}

	public void onSocketState(int state) {
		post(l -> l.onSocketState(state));
	}

	public void onLogout() {
		post(l -> l.onLogout());
	}

	public void onLogin(CloudData.LoginResponse response) {
		post(l -> l.onLogin(response));
	}

	public void onMessage(CloudData.CloudMessage msg) {
		post(l -> l.onCloudMessage(msg));
	}

	public void onDeviceOnline(String sn, int online) {
		post(l -> l.onDeviceOnline(sn, online));
	}

	public void onGpsHistory(String day, int ret) {
		post(l -> l.onGpsHistory(day, ret));
	}

	public void onDeviceList(ArrayList<CloudData.DeviceInfo> devices) {
		post(l -> l.onDeviceList(devices));
	}

	public void onGpsData(String sn, GpsPoint point) {
		post(l -> l.onGpsPoint(sn, point));
	}

	public void onUserList(ArrayList<CloudData.UserInfo> users) {
		post(l -> l.onUserInfoList(users));
	}

	public void onBondRequest(CloudData.UserInfo user) {
		post(l -> l.onBondRequest(user));
	}

	public void onUserOnline(String uid, boolean online) {
		post(l -> l.onUserOnline(uid, online));
	}

	public void onPickup(double lng, double lat, String name) {
		post(l -> l.onPickup(lat, lng, name));
	}

	public void onAppointment(double lng, double lat, String name) {
		post(l -> l.onAppointment(lat, lng, name));
	}

	public void onGpsIndex(int index) {
		post(l -> l.onGpsIndex(index));
	}

	public void onTakePicture(String uid, long relayId) {
		post(l -> l.onTakePicture(uid, relayId));
	}

	public void onVideoRecord(String uid, long relayId) {
		post(l -> l.onVideoRecord(uid, relayId));
	}

	public void onNotice(String text) {
		post(l -> l.onNotice(text));
	}

	public void onRelayCommand(String command) {
		post(l -> l.onRelayCommand(command));
	}

	public void onCameraChange(String json) {
		post(l -> l.onCameraChange(json));
	}
}
