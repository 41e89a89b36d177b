package com.media.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player view of the live and file screens: a PlayerController decoding into this view's Surface,
 * and a TsCaptureRecorder for recording.
 *
 * A local path or file:// URL is read by the extractor (duration, seek, end of file). An OSS object
 * ("url:////ep=..//bk=..//file=..//id=..//secret=..", read as ep/bk/file) or an http URL is a stream
 * the device keeps appending to: it is fetched here every 500 ms from where the last read ended, pushed
 * to the player, and handed to the recorder while recording. Callbacks are posted on the main thread.
 */
public class GLMediaPlayer extends SurfaceView {

	private static final String TAG = "GLMediaPlayer";
	public static final int INFO_GPS = 20;
	private static final Pattern OSS_FIELD =
			Pattern.compile("//(ep|bk|file)=(.*?)(?=//(?:ep|bk|file|id|secret)=|$)");

	private interface Event {
		void send(MediaPlayerBase.Callback callback);
	}

	private final List<MediaPlayerBase.Callback> callbacks = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PlayerController player;
	private String streamUrl;
	private Thread streamReader;
	private boolean started;
	private volatile boolean prepared;
	private volatile TsCaptureRecorder recorder;
	private CountDownLatch recordDone;

	public GLMediaPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void registerCallback(MediaPlayerBase.Callback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void unregisterCallback(MediaPlayerBase.Callback callback) {
		callbacks.remove(callback);
	}

	private void post(final Event event) {
		mainHandler.post(() -> {
			for (MediaPlayerBase.Callback callback : callbacks) {
				event.send(callback);
			}
		});
	}

	/** The second argument is not used. */
	public void setDataSource(String url, boolean unused) {
		stop();
		streamUrl = url.startsWith("url://") ? ossUrl(url) : url.startsWith("http") ? url : null;
		player = new PlayerController(getHolder().getSurface()) {
			@Override
			public void onPacket(int type, byte[] data, int ts) {
				super.onPacket(type, data, ts);
				if (!prepared && type > 0) {
					prepared = true;
					post(callback -> callback.onPrepared());
				}
				if (type == MediaExtractor.MEDIAEXTRACTOR_GPS_PACKET) {
					post(callback -> callback.onInfo(INFO_GPS, ts, 0, data));
				} else if (type == MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE) {
					post(callback -> callback.onCompletion());
				}
			}
		};
		player.setPlayerListener((what, arg1, arg2) -> {
			post(callback -> callback.onBuffering(what == 0, what == 0 ? arg1 : 100));
			return true;
		});
		player.setDataSource(streamUrl == null ? url : null);
		if (streamUrl != null) {
			player.startLiveStream();
		}
	}

	private static String ossUrl(String url) {
		String[] field = new String[3];
		Matcher m = OSS_FIELD.matcher(url);
		while (m.find()) {
			field[Arrays.asList("ep", "bk", "file").indexOf(m.group(1))] = m.group(2);
		}
		if (field[0] == null || field[1] == null || field[2] == null) {
			throw new IllegalArgumentException("no OSS object in " + url);
		}
		String endpoint = field[0].contains("://") ? field[0] : "http://" + field[0];
		return endpoint + "/" + field[1] + "/" + field[2];
	}

	public void start() {
		if (player == null) {
			return;
		}
		if (started) {
			player.resume();
			return;
		}
		started = true;
		player.startPlayback();
		if (streamUrl != null) {
			streamReader = new StreamReader(streamUrl, player);
			streamReader.start();
		}
	}

	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	public void stop() {
		if (streamReader != null) {
			streamReader.interrupt();
			try {
				streamReader.join(2000);
			} catch (InterruptedException e) {
			}
			streamReader = null;
		}
		stopRecord();
		if (player != null) {
			player.release();
			player = null;
		}
		started = false;
		prepared = false;
	}

	public void seekTo(int ms) {
		if (player != null) {
			player.seekTo(ms);
			post(callback -> callback.onSeekComplete());
		}
	}

	public int getCurrentPosition() {
		return player == null ? 0 : Math.max(0, player.getCurrentPosition());
	}

	public int getDuration() {
		return player == null ? 0 : player.getDuration();
	}

	public boolean isPlaying() {
		return player != null && started && player.isPlaying();
	}

	public void mute(boolean mute) {
		if (player != null) {
			player.setMuted(mute ? 1 : 0);
		}
	}

	/**
	 * Records the stream being read (an OSS or http source) to path, for the given seconds or, when
	 * seconds is not positive, until stopRecord. The second argument is not used.
	 */
	public int startRecord(String path, int unused, int seconds) {
		stopRecord();
		final CountDownLatch done = new CountDownLatch(1);
		TsCaptureRecorder capture = new TsCaptureRecorder();
		capture.setCallback(new TsCaptureRecorder.CaptureCallback() {
			@Override
			public int onProgress(int remainingMs) {
				return 0;
			}

			@Override
			public int onFinished() {
				done.countDown();
				return 0;
			}
		});
		new File(path + ".ts").delete();
		capture.startCapture(path + ".ts", path, seconds > 0 ? seconds * 1000L : Integer.MAX_VALUE);
		recordDone = done;
		recorder = capture;
		return 0;
	}

	/** Returns once the recording is in its file. */
	public void stopRecord() {
		TsCaptureRecorder capture = recorder;
		if (capture == null) {
			return;
		}
		recorder = null;
		capture.stopCapture();
		try {
			recordDone.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	/** Reads a growing stream from where it left off, in whole 188-byte TS packets. */
	private class StreamReader extends Thread {
		private final String url;
		private final PlayerController target;

		StreamReader(String url, PlayerController target) {
			super("GLMediaPlayer");
			this.url = url;
			this.target = target;
		}

		@Override
		public void run() {
			long offset = 0;
			byte[] chunk = new byte[188 * 64];
			while (!isInterrupted()) {
				try {
					URLConnection connection = new URL(url).openConnection();
					connection.setRequestProperty("Range", "bytes=" + offset + "-");
					InputStream in = connection.getInputStream();
					if (!(connection instanceof HttpURLConnection)
							|| ((HttpURLConnection) connection).getResponseCode() != 206) {
						long left = offset;
						for (long n; left > 0 && (n = in.skip(left)) > 0; ) {
							left -= n;
						}
					}
					int have = 0;
					for (int n; !isInterrupted() && (n = in.read(chunk, have, chunk.length - have)) > 0; ) {
						have += n;
						int whole = have - have % 188;
						if (whole > 0) {
							byte[] packets = Arrays.copyOf(chunk, whole);
							target.writeBuffer(ByteBuffer.wrap(packets));
							TsCaptureRecorder capture = recorder;
							if (capture != null) {
								capture.writeBuffer(ByteBuffer.wrap(packets));
							}
							offset += whole;
							System.arraycopy(chunk, whole, chunk, 0, have - whole);
							have -= whole;
						}
					}
					in.close();
				} catch (IOException e) {
					Log.d(TAG, "no new data: " + e);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
