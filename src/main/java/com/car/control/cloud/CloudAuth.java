package com.car.control.cloud;

import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;

import java.util.List;

/**
 * The sign-in session: who signs in to the cloud (saved into AccountManager's account, whose uid the cloud
 * session logs in with), guest mode, and the account's bound devices.
 */
public class CloudAuth {
	/** Set when the user came in as a guest, without an account. */
	public static boolean guestMode = false;

	private static final UserSessionEditor session = new UserSessionEditor();

	/** The session being edited: fill it, then save() signs the account in. */
	public static class UserSessionEditor {
		public String password = "";
		public String nickname = "";
		public String userId = "";
		public String headImageUrl = "";

		public void clear() {
			password = "";
			nickname = "";
			userId = "";
			headImageUrl = "";
		}

		/** Makes userId the signed-in account; the cloud service logs in as it when told (setWeixinLogin). */
		public void save() {
			AccountManager.CloudAccount account = AccountManager.getCloudAccount();
			account.loginKey = userId;
			account.nickname = nickname;
			account.headImgUrl = headImageUrl;
			account.save();
			guestMode = false;
		}
	}

	public static UserSessionEditor getUserSession() {
		return session;
	}

	/** Loads the session from the signed-in account. */
	public static void init() {
		AccountManager.CloudAccount account = AccountManager.getCloudAccount();
		session.clear();
		if (account.isLoggedIn()) {
			session.userId = account.loginKey;
			session.nickname = account.nickname;
			session.headImageUrl = account.headImgUrl;
		}
	}

	/** The signed-in account's bound devices, once the cloud session has received its bond list; else null. */
	public static List<CloudData.DeviceInfo> getBondList() {
		CloudStorage cs = AccountManager.getStorage();
		if (cs == null || cs.getMisc("bondlist_lasttime") == null) {
			return null;
		}
		return cs.getDevices();
	}
}
