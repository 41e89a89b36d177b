package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.car.cloud.CloudStorage;
import com.car.control.CarControlApplication;

/**
 * The signed-in cloud account, kept in the "cloud_account" preferences, and its CloudStorage. One
 * instance per application.
 */
public class AccountManager {
	public static class CloudAccount {
		/** The account's id, the uid the cloud session signs in with; a Facebook account's starts with "FB:". */
		public String loginKey;
		public String nickname;
		public String headImgUrl;
		public long authorId;
		/** What the cloud service offers this account, as its login answer says: 0 all, 1 limited, 2 none. */
		public int service;

		public boolean isLoggedIn() {
			return loginKey != null && !loginKey.isEmpty();
		}

		public boolean isServiceLimited() {
			return service == 1;
		}

		public boolean isServiceDisabled() {
			return service == 2;
		}

		public void save() {
			getInstance().prefs.edit().putString("login_key", loginKey).putString("nickname", nickname)
					.putString("head_img_url", headImgUrl).putLong("author_id", authorId).putInt("service", service)
					.apply();
		}

		/** Forgets the signed-in account. */
		public void logout() {
			loginKey = null;
			nickname = "";
			headImgUrl = "";
			authorId = 0;
			service = 0;
			save();
		}
	}

	private static AccountManager instance;
	private final Context context;
	private final SharedPreferences prefs;
	private final CloudAccount account = new CloudAccount();
	private CloudStorage storage;

	private AccountManager(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("cloud_account", Context.MODE_PRIVATE);
		account.loginKey = prefs.getString("login_key", null);
		account.nickname = prefs.getString("nickname", "");
		account.headImgUrl = prefs.getString("head_img_url", "");
		account.authorId = prefs.getLong("author_id", 0);
		account.service = prefs.getInt("service", 0);
	}

	public static synchronized AccountManager getInstance() {
		Context app = CarControlApplication.getAppContext();
		if (instance == null || instance.context != app) {
			instance = new AccountManager(app);
		}
		return instance;
	}

	/** Facebook and YouTube sharing is offered to an account signed in through Facebook. */
	public boolean isGlobalShareEnabled() {
		return account.isLoggedIn() && account.loginKey.startsWith("FB:");
	}

	public static CloudAccount getCloudAccount() {
		return getInstance().account;
	}

	/**
	 * The signed-in account's store, opened on first use; null when nobody is signed in.
	 */
	public static CloudStorage getStorage() {
		AccountManager am = getInstance();
		synchronized (am) {
			String key = am.account.loginKey;
			if (am.storage != null && !am.storage.getAccount().equals(key)) {
				am.storage.close();
				am.storage = null;
			}
			if (am.storage == null && am.account.isLoggedIn()) {
				am.storage = new CloudStorage(am.context, key);
			}
			return am.storage;
		}
	}
}
