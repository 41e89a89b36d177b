package com.car.control.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs on a background thread. The setting sys.carcloud.http (e.g. http://127.0.0.1:8080), when
 * set, takes the place of the scheme and host of every url, keeping its path and query.
 */
public class HttpHelper {
	private static final String TAG = "CarSvc_HttpHelper";
	private static final HttpHelper instance = new HttpHelper();

	public interface HttpCallback {
		/** The body of a 200 answer; null for any other answer or a failure. Called off the UI thread. */
		void onHttpResponse(String result);
	}

	public static HttpHelper getInstance() {
		return instance;
	}

	public void get(final String url, final HttpCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onHttpResponse(request(url));
			}
		}).start();
	}

	private static String request(String url) {
		String base = SysProperties.get("sys.carcloud.http", "");
		if (!base.isEmpty()) {
			int path = url.indexOf('/', url.indexOf("://") + 3);
			url = base + (path < 0 ? "/" : url.substring(path));
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "get failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
