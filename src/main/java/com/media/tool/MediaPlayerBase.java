package com.media.tool;

/**
 * What a media player reports to its listeners (see GLMediaPlayer).
 */
public interface MediaPlayerBase {

	interface Callback {
		/** start is true while data is awaited, with the percent buffered so far. */
		void onBuffering(boolean start, int percent);

		void onPrepared();

		void onCompletion();

		void onSeekComplete();

		/** what 20: obj is a 16-byte GPS record (TrackPointParser), arg1 its time in the stream (ms). */
		void onInfo(int what, int arg1, int arg2, Object obj);
	}
}
