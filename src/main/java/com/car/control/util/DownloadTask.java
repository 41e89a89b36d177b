package com.car.control.util;

import java.io.File;

/**
 * One file to fetch over HTTP into a folder, under its name. A name ending ".tstmp" is a clip still
 * coming: the finished file is named ".mp4". getTag is the name the task was given.
 */
public class DownloadTask {
	private final String name;
	private final String url;
	private final String dir;
	final DownloadManager.DownloadListener listener;
	volatile boolean cancelled;

	public DownloadTask(String name, DownloadManager.DownloadListener listener, String url, String dir) {
		this.name = name;
		this.listener = listener;
		this.url = url;
		this.dir = dir;
	}

	public String getTag() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	/** Where the finished file is. */
	public String getPath() {
		return new File(dir, name.endsWith(".tstmp") ? name.replace(".tstmp", ".mp4") : name).getPath();
	}

	/** A new task for the same file, to try it again. */
	public DownloadTask copy() {
		return new DownloadTask(name, listener, url, dir);
	}
}
