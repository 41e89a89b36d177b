package com.car.control.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plain HTTP GET on a worker thread. The setting sys.carcloud.http, when set, replaces the scheme and
 * host of every URL (serverUrl, which the image loaders use too).
 */
public class HttpHelper {
	public interface HttpCallback {
		/** Called off the UI thread; result is null when the request failed. */
		void onHttpResponse(String result);
	}

	private static final HttpHelper instance = new HttpHelper();

	public static HttpHelper getInstance() {
		return instance;
	}

	/** The URL as it is fetched: with sys.carcloud.http set, that in place of its scheme and host. */
	public static String serverUrl(String url) {
		String base = SysProperties.get("sys.carcloud.http", "");
		try {
			return base.isEmpty() ? url : base + new URL(url).getFile();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	public void get(final String url, final HttpCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0;) {
							out.write(buf, 0, n);
						}
						in.close();
						result = out.toString("UTF-8");
					}
					conn.disconnect();
				} catch (Exception e) {
				}
				callback.onHttpResponse(result);
			}
		}).start();
	}
}
