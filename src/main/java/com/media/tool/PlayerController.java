/*
 * Coordinates playback of one media source: a native extractor demuxes the input, and video and
 * audio players render it, with the audio player passed to the video player at construction. Input
 * reaches the extractor from the source URL or through writeBuffer. The extractor calls back
 * onPacket, which routes config data, frames, GPS packets, duration and end-of-file flags to the
 * players and the progress listener. setDataSource creates the extractor, so it must run before
 * startPlayback or seekTo use it; release stops all three parts and drops them. Duration,
 * end-of-file flag and last seek target are kept here to answer position queries.
 */
package com.media.tool;

import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * MediaPlayer main controller 
 */
public class PlayerController implements MediaExtractor.ExtractorListener {

	public interface PlayerListener {
		boolean onEvent(int what, int arg1, int arg2);
	}

	public interface ProgressListener {
		boolean onProgress(PlayerController player, int percent, int original, int errorType);
	}

	public interface FrameSink {
		int onVideoData(ByteBuffer buffer);
		int onGpsData(GpsPoint point);
	}

	private static String logTag = "MT_MediaPlayer";

	private MediaExtractor extractor = null;
	private VideoPlayer videoPlayer = null;
	private AudioPlayer audioPlayer = null;

	private String defaultUrl = "cb://localhost";
	private int duration = 0;
	private int endOfFileFlag = 0;
	/**
	 * Stays -1 until the first seekTo; getCurrentPosition returns it when neither player reports a
	 * position.
	 */
	private int seekPosition = -1;

	private ProgressListener progressListener = null;
	private FrameSink frameSink = null;
	/**
	 * Set to 1 by startLiveStream; from then on writeBuffer routes all input to the extractor.
	 */
	private int started = 0;
	
	public PlayerController(Surface surface) {
		audioPlayer = new AudioPlayer();
		videoPlayer = new VideoPlayer(surface, audioPlayer);
	}

	public int startLiveStream() {
		started = 1;
		return this.audioPlayer.enableLiveStream();
	}

	public int setMuted(int mute) {
		if (this.audioPlayer != null) {
			this.audioPlayer.setMuted(mute);
		}
		
		return 0;
	}
	
	public int setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return 0;
	}

	public int setDataSource(String url) {
		if (url == null) {
			url = this.defaultUrl;
		}

		extractor = new MediaExtractor(url);
		extractor.setListener(this);

		Log.d(logTag, "setDataSource url=" + url);

		final String path = url;
		// read the GPS chunk of a local mp4 file in the background
		if (url.endsWith(".mp4") && (!url.startsWith("http://"))) {
			// Only local paths ending in .mp4 are scanned, on a new thread. Any GPS bytes found go
			// to whatever frame sink is set when the scan ends, through onVideoData.
			Thread t = new Thread() {

				public void run() {
					byte[] gpsData;
					Log.d(logTag, "Current File name = " + path);
					gpsData = readGpsChunk(path);
					if (frameSink != null && gpsData != null) {
						frameSink.onVideoData(ByteBuffer.wrap(gpsData));
					}
				}
			};
			t.start();
		}

		// p2p sources are put into live-stream mode on the audio player, the same call
		// startLiveStream makes.
		if (url.startsWith("p2p://")) {
			this.audioPlayer.enableLiveStream();
		}

		return (0);
	}

	/**
	 * Scans only the first 20 KiB as a chain of chunks, each a 4-byte big-endian size that counts
	 * itself, followed by size-4 bytes. When a chunk's content starts with the 8 bytes "gpsigpsi",
	 * a further 4-byte int is skipped and the rest is returned; for size 116, content is 112 bytes
	 * and 116-16 = 100 GPS bytes. Returns null for a shorter file, a size below 4 or past the
	 * window, a read error, or no match.
	 */
	public static byte[] readGpsChunk(String fileName) {
		FileInputStream input = null;
		byte[] gpsData = null;

		try {
			if (fileName.startsWith("file://")) {
				fileName = fileName.substring(7);
			}

			byte[] buf = new byte[20 * 1024];

			input = new FileInputStream(new File(fileName));
			if (input.read(buf, 0, buf.length) < buf.length) {
				Log.d(logTag, "too little File:");
				return (gpsData);
			}
			ByteBuffer buffer = ByteBuffer.wrap(buf);
			byte[] fourcc = new byte[8];
			byte[] gpsbits = new byte[8];
			gpsbits[0] = 'g';
			gpsbits[1] = 'p';
			gpsbits[2] = 's';
			gpsbits[3] = 'i';
			gpsbits[4] = 'g';
			gpsbits[5] = 'p';
			gpsbits[6] = 's';
			gpsbits[7] = 'i';
			buffer.order(ByteOrder.BIG_ENDIAN);
			while (buffer.remaining() >= 4) {
				int size = buffer.getInt();
				int contentSize = size - 4;
				if (contentSize < 0 || buffer.remaining() < contentSize) {
					return (gpsData);
				}
				byte[] content = new byte[contentSize];
				buffer.get(content);
				// Chunks too short to hold the marker are skipped; their bytes were already
				// consumed by get.
				if (content.length < 8) {
					continue;
				}
				ByteBuffer contentBuffer = ByteBuffer.wrap(content);
				contentBuffer.get(fourcc);

				Log.d(logTag, "fourcc = " + fourcc[0] + fourcc[1] + fourcc[2]
						+ fourcc[3]);
				if (Arrays.equals(fourcc, gpsbits) && contentBuffer.remaining() >= 4) {
					contentBuffer.getInt();
					gpsData = new byte[size - 16];
					contentBuffer.get(gpsData);
					return (gpsData);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		return gpsData;
	}

	/**
	 * Drains the buffer's remaining bytes into a copy. Before startLiveStream, input not starting
	 * with 'G' goes to the video player with timestamp 0 and the method returns -1. Otherwise the
	 * extractor gets it and its result is returned.
	 */
	public int writeBuffer(ByteBuffer buffer) {
		int ret = -1;
		if (buffer != null) {
			int size = buffer.remaining();
			byte[] bytes = new byte[size];
			buffer.get(bytes);

			if ((bytes[0] != 'G') && (started != 1)) {
				if (videoPlayer != null) {
					videoPlayer.feed(bytes, 0);
				}
			} else {
				if (extractor != null) {
					return extractor.writeBuffer(bytes);
				}
			}
		}
		return ret;
	}

	public void setVideoSize(int width, int height) {
		if (videoPlayer != null) {
			videoPlayer.setResolution(width, height);
		}
	}

	@Override
	public void onPacket(int packetType, byte[] data, int timestamp) {
		
		switch (packetType) {
		
		case MediaExtractor.MEDIAEXTRACTOR_AUDIO_CONFIG_DATA:
			Log.d(logTag, "MediaExtractor Audio STATUS_CONFIG coming size :"
					+ data.length);
			if (audioPlayer != null) {
				audioPlayer.configure(data);
			}
			break;

		case MediaExtractor.MEDIAEXTRACTOR_VIDEO_CONFIG_DATA:
			Log.d(logTag, "MediaExtractor Video STATUS_CONFIG coming size :"
					+ data.length);
			if (videoPlayer != null) {
				videoPlayer.setConfigData(data);
			}
			break;

		case MediaExtractor.MEDIAEXTRACTOR_AUDIO_PACKET:
			if (audioPlayer != null) {
				audioPlayer.enqueueFrame(data, timestamp);
			}
			break;

		case MediaExtractor.MEDIAEXTRACTOR_VIDEO_PACKET:
			if (videoPlayer != null) {
				videoPlayer.feed(data, timestamp);
			}
			break;

		case MediaExtractor.MEDIAEXTRACTOR_GPS_PACKET:
			if (videoPlayer != null) {
				videoPlayer.queueLocationPacket(data, timestamp);
			}
			break;

		// The duration is a little-endian int in the first 4 bytes; the listener is told with
		// percent 1000 and the duration as its original value.
		case MediaExtractor.MEDIAEXTRACTOR_META_DURATION: {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			this.duration = buffer.getInt();
			Log.d(logTag, "MediaPlayer mDurationSeconds:" + this.duration);
			if (progressListener != null) {
				progressListener.onProgress(this, 1000, duration, 0);
			}

		}
			break;

		// Only the first byte is kept as the flag, and only a nonzero value ends the audio stream.
		case MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE:

			this.endOfFileFlag = data[0];
			Log.d(logTag, "End of File Reach: " + this.endOfFileFlag);
			if (audioPlayer != null && this.endOfFileFlag != 0) {
				audioPlayer.endOfStream();
			}
			break;

		default:
			Log.e(logTag, "MediaExtractor Error Happen:" + packetType);
			break;
		}
	}

	public void setPlayerListener(PlayerListener listener) {
		audioPlayer.setListener(listener);

	}

	public void setFrameSink(FrameSink frameSink) {
		this.frameSink = frameSink;
		if (videoPlayer != null) {
			videoPlayer.setDataListener(frameSink);
		}

	}

	public void setThrottled(boolean throttled) {
		if (videoPlayer != null) {
			videoPlayer.setThrottled(throttled);
		}
	}

	/**
	 * Starts audio, then video, then the extractor, stopping at the first nonzero result; returns
	 * 0 only when none of the present parts fails.
	 */
	public int startPlayback() {
		int ret = -1;
		if (audioPlayer != null && audioPlayer.startPlayback() != 0) {
			Log.e(logTag, "AudioPlayer Start Failed");
		} else if (videoPlayer != null && videoPlayer.start() != 0) {
			Log.e(logTag, "VideoPlayer Start Failed");
		} else if (extractor != null && extractor.start() != 0) {
			Log.e(logTag, "MediaExtractor Start Failed");
		} else {
			ret = 0;
		}
		return ret;
	}

	public int seekTo(int pos) {

		if (!this.isPlaying()) {
			this.pause();
		}

		this.endOfFileFlag = 0;

		// Keeps the target at least 2 seconds before the end: with a 60000 ms duration, a request
		// for 59500 becomes 58000. Durations under 2000, including an unknown 0, are not clamped.
		int endMarginMs = 2000; // avoid reach file end
		if (this.duration >= endMarginMs) {
			pos = Math.min(pos, this.duration - endMarginMs);
		}
		this.seekPosition = pos;
		this.extractor.seek(pos);

		this.flushBuffers();

		return 0;
	}

	/**
	 * Stops audio, extractor and video in that order, logging failures without stopping early;
	 * each reference is dropped even when its stop fails.
	 */
	public int release() {
		if (audioPlayer != null) {
			if (audioPlayer.stop() != 0) {
				Log.e(logTag, "AudioPlayer stop Failed");
			}
			audioPlayer = null;
		}
		if (extractor != null) {
			if (extractor.stop() != 0) {
				Log.e(logTag, "MediaExtractor stop Failed");
			}
			extractor = null;
		}
		if (videoPlayer != null) {
			if (videoPlayer.stop() != 0) {
				Log.e(logTag, "VideoPlayer stop Failed");
			}
			videoPlayer = null;
		}
		return 0;
	}

	/**
	 * Tries the audio clock first, then the last video timestamp when audio gives -1, then caps
	 * the result at a known duration and falls back to seekPosition if it is still -1. Audio -1,
	 * video 70000 and duration 65000 give 65000.
	 */
	public int getCurrentPosition() {
		int ret = this.audioPlayer.getCurrentPosition();
		if (ret == -1) {
			ret = this.videoPlayer.getLastVideoTime();
		}
		if (this.duration > 0 && ret > this.duration) {
			ret = this.duration;
		}
		ret = (ret == -1) ? this.seekPosition : ret;
		return ret;
	}

	/**
	 * An audio relative position of 0 counts as none, and the video player's elapsed time is used
	 * instead.
	 */
	public int getPlaybackTime() {
		int ret = this.audioPlayer.getRelativePosition();
		if (ret == 0) {
			ret = this.videoPlayer.getPastVideoTime();
		}

		return ret;
	}

	public int pause() {
		if (this.audioPlayer != null) {
			this.audioPlayer.pause();
		}
		if (this.videoPlayer != null) {
			this.videoPlayer.pause();
		}
		return 0;
	}

	public int resume() {
		if (this.audioPlayer != null) {
			this.audioPlayer.resume();
		}
		if (this.videoPlayer != null) {
			this.videoPlayer.resume();
		}
		return 0;
	}

	public void flushBuffers() {
		if (this.extractor != null) {
			this.extractor.flush();
		}

		if (this.audioPlayer != null) {
			this.audioPlayer.flush();
		}

		if (this.videoPlayer != null) {
			this.videoPlayer.flush();
		}
	}

	public boolean isPlaying() {
		boolean ret = false;
		if (this.audioPlayer != null) {
			ret = this.audioPlayer.isPlaying();
		} else if (this.videoPlayer != null) {
			ret = this.videoPlayer.isRunning();
		}

		return ret;
	}

	public int getDuration() {
		return this.duration;
	}

	public int isEndOfFile() {
		return this.endOfFileFlag;
	}

	public int getVideoInfo() {
		return this.videoPlayer.getRenderedFrames();
	}
}
