package com.car.control.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a refresh again and again at a fixed interval on the main thread until it is cancelled.
 */
public class AutoRefreshHelper {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable repeat;

	public AutoRefreshHelper(final Runnable refresh, final long intervalMs) {
		repeat = new Runnable() {
			@Override
			public void run() {
				refresh.run();
				handler.postDelayed(this, intervalMs);
			}
		};
		handler.postDelayed(repeat, intervalMs);
	}

	public void cancel() {
		handler.removeCallbacks(repeat);
	}
}
