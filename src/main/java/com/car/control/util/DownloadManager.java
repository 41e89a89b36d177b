package com.car.control.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches files over HTTP, one at a time in the order they were added, on its own thread. A task's
 * listener hears on that thread when it starts, how far it got and whether it succeeded; the file is
 * written beside its place and moved there when complete.
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";

	public interface DownloadListener {
		void onDownloadStart(DownloadTask task);

		void onDownloadProgress(DownloadTask task, int progress);

		void onDownloadEnd(DownloadTask task, boolean succeed);
	}

	private static DownloadManager instance;
	private final List<DownloadTask> tasks = new ArrayList<>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public void addTask(final DownloadTask task) {
		synchronized (tasks) {
			tasks.add(task);
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (!task.cancelled) {
					boolean ok = download(task);
					if (!task.cancelled && task.listener != null) {
						task.listener.onDownloadEnd(task, ok);
					}
				}
				synchronized (tasks) {
					tasks.remove(task);
				}
			}
		});
	}

	/** The waiting or running task of this name, or null. */
	public DownloadTask findTask(String name) {
		synchronized (tasks) {
			for (DownloadTask t : tasks) {
				if (t.getTag().equals(name)) {
					return t;
				}
			}
		}
		return null;
	}

	/** The task is dropped; a running one stops and reports nothing more. */
	public void removeTask(DownloadTask task) {
		task.cancelled = true;
		synchronized (tasks) {
			tasks.remove(task);
		}
	}

	private boolean download(DownloadTask task) {
		if (task.listener != null) {
			task.listener.onDownloadStart(task);
		}
		File file = new File(task.getPath());
		File part = new File(file.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, task.getUrl() + ": HTTP " + conn.getResponseCode());
				return false;
			}
			long total = conn.getContentLength();
			long done = 0;
			int reported = -1;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[16 * 1024];
				for (int n; (n = in.read(buf)) > 0;) {
					if (task.cancelled) {
						return false;
					}
					out.write(buf, 0, n);
					done += n;
					int progress = total > 0 ? (int) (done * 100 / total) : 0;
					if (progress != reported && task.listener != null) {
						reported = progress;
						task.listener.onDownloadProgress(task, progress);
					}
				}
			}
			return (total < 0 || done == total) && part.renameTo(file);
		} catch (Exception e) {
			Log.w(TAG, task.getUrl() + ": " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			part.delete();
		}
	}
}
