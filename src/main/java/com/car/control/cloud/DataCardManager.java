package com.car.control.cloud;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.car.control.R;
import com.car.control.util.HttpHelper;

import org.json.JSONObject;

/**
 * The dash cams' data cards (SIM cards sold with the service).
 */
public class DataCardManager {
	private static final String TAG = "CarSvc_DataCardManager";
	private static final DataCardManager instance = new DataCardManager();

	public static DataCardManager instance() {
		return instance;
	}

	/**
	 * Answers a datacard/query for a dash cam's IMEI: {"ret":0,"active":0|1}; ret other than 0 means the
	 * card is not one of ours. Tells the user what the card's state is.
	 */
	public class DataCardQueryTask implements HttpHelper.HttpCallback {
		private final String imei;
		private final Activity activity;
		private final String phone;

		public DataCardQueryTask(String imei, Activity activity, String phone) {
			this.imei = imei;
			this.activity = activity;
			this.phone = phone;
		}

		@Override
		public void onHttpResponse(String result) {
			Log.i(TAG, "query " + imei + " for " + phone + ": " + result);
			int text = R.string.datacard_query_failed;
			try {
				JSONObject json = new JSONObject(result);
				if (json.optInt("ret", -1) == 0) {
					text = json.optInt("active") == 1 ? R.string.datacard_active : R.string.datacard_inactive;
				} else {
					text = R.string.datacard_not_ours;
				}
			} catch (Exception e) {
				Log.w(TAG, "bad answer: " + e);
			}
			final int message = text;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
