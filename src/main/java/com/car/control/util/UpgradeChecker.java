package com.car.control.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.car.control.CarControlApplication;
import com.car.control.R;

import org.json.JSONObject;

/**
 * Asks the cloud service whether a newer version of the app is out, and says what it answered.
 */
public class UpgradeChecker {
	private static UpgradeChecker instance;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized UpgradeChecker getInstance() {
		if (instance == null) {
			instance = new UpgradeChecker();
		}
		return instance;
	}

	/**
	 * notifyNew: say so when a newer version is out; notifyLatest: say so also when this is the latest
	 * one or the check failed.
	 */
	public void checkUpgrade(final boolean notifyNew, final boolean notifyLatest) {
		final Context context = CarControlApplication.getAppContext();
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "https://api.service.example/carcloud/upgrade?ver=" + Uri.encode(version);
		HttpHelper.getInstance().get(url, new HttpHelper.HttpCallback() {
			@Override
			public void onHttpResponse(final String result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						JSONObject json = null;
						try {
							json = new JSONObject(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						String text = null;
						if (json == null || json.optInt("ret", -1) != 0) {
							text = notifyLatest ? context.getString(R.string.check_version_failed) : null;
						} else if (json.optInt("upgrade") == 1) {
							text = notifyNew ? context.getString(R.string.new_version_found, json.optString("version"),
									json.optString("url")) : null;
						} else if (notifyLatest) {
							text = context.getString(R.string.version_is_latest);
						}
						if (text != null) {
							Toast.makeText(context, text, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}
}
