package com.car.cloud;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track files already downloaded, by key (serial + day), kept in memory up to maxBytes; the least
 * recently used go first.
 */
public class TrackCache {
	private static TrackCache instance;

	private final int maxBytes;
	private int size;
	private final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>(16, 0.75f, true);

	private TrackCache(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	public static void init(Context context, int maxBytes) {
		instance = new TrackCache(maxBytes);
	}

	public static TrackCache getInstance() {
		return instance;
	}

	public synchronized byte[] get(String key) {
		return entries.get(key);
	}

	public synchronized void put(String key, byte[] data) {
		byte[] old = entries.remove(key);
		if (old != null) {
			size -= old.length;
		}
		if (data == null || data.length > maxBytes) {
			return;
		}
		entries.put(key, data);
		size += data.length;
		Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator();
		while (size > maxBytes) {
			size -= it.next().getValue().length;
			it.remove();
		}
	}
}
