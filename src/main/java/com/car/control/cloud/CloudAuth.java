package com.car.control.cloud;

import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;

import java.util.List;

/**
 * The signed-in user's cloud session.
 */
public class CloudAuth {
	/** The devices bound to the account; null before the session has the bond list. */
	public static List<CloudData.DeviceInfo> getBondList() {
		CloudStorage storage = AccountManager.getStorage();
		return storage == null || storage.getMisc("bondlist_lasttime") == null ? null : storage.getDevices();
	}
}
