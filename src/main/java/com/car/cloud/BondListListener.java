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
	public void onDeviceOnline(String sn, int online) {
		onOnlineStatusChanged(sn, online);
	}

	@Override
	public void onSocketState(int state) {
		if (state != 0) {
			onConnectionClosed();
		}
	}

	@Override
	public void onCameraChange(String json) {
		onUpdate(json);
	}
}
