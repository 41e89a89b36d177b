package com.car.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small pictures of local photos and clips, made on a thread of their own and kept in memory by key
 * and frame index. A clip of which no frame can be decoded gets a plain dark picture.
 */
public class ThumbnailCache {
	public interface ThumbnailListener {
		/** On the main thread; bitmap is null when the file could not be read. */
		void onThumbnailCacheDone(String url, String key, int frmIndex, Bitmap bitmap);
	}

	private static ThumbnailCache instance;
	private final LruCache<String, Bitmap> cache = new LruCache<>(32);
	private final List<ThumbnailListener> listeners = new CopyOnWriteArrayList<>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized ThumbnailCache getInstance() {
		if (instance == null) {
			instance = new ThumbnailCache();
		}
		return instance;
	}

	public void addListener(ThumbnailListener l) {
		listeners.add(l);
	}

	public void removeListener(ThumbnailListener l) {
		listeners.remove(l);
	}

	/**
	 * The cached picture of the file at url, or null: it is then made and handed to the listeners.
	 */
	public Bitmap getBitmap(final String url, final String key, final int frmIndex) {
		Bitmap b = cache.get(key + "#" + frmIndex);
		if (b != null) {
			return b;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(url);
				if (bitmap != null) {
					cache.put(key + "#" + frmIndex, bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (ThumbnailListener l : listeners) {
							l.onThumbnailCacheDone(url, key, frmIndex, bitmap);
						}
					}
				});
			}
		});
		return null;
	}

	private static Bitmap decode(String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		if (path.endsWith(".jpg") || path.endsWith(".png")) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 4;
			return BitmapFactory.decodeFile(path, opt);
		}
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime();
		} catch (Exception e) {
			// not a clip this phone can decode: the plain picture below
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
		if (frame == null) {
			frame = Bitmap.createBitmap(160, 90, Bitmap.Config.RGB_565);
			frame.eraseColor(Color.DKGRAY);
		}
		return frame;
	}
}
