package com.car.cloud;

import java.util.ArrayList;

/**
 * The cloud session's events about bound devices, under the names the bond screens use. Register it with
 * WebSocketUtil.addListener; each method does nothing unless overridden.
 */
public abstract class BondListListener extends CloudCallbackAdapter {

	public void onDeviceBondList(ArrayList<CloudData.DeviceInfo> list) {
	}

	public void onOnlineStatusChanged(String sn, int online) {
	}

	public void onConnectionClosed() {
	}

	/** The device changed camera: its camera list as JSON. */
	public void onUpdate(String jsonStatus) {
	}

	@Override
	public void onDeviceList(ArrayList<CloudData.DeviceInfo> devices) {
		onDeviceBondList(devices);
	}

	@Override
	public void onIntValue(String key, int value) {
		onOnlineStatusChanged(key, value);
	}

	@Override
	public void onCode(int code) {
		if (code != 0) {
			onConnectionClosed();
		}
	}

	@Override
	public void onError(String errorMessage) {
		onUpdate(errorMessage);
	}
}
