/*
 * Wraps a native demuxer that takes input from a URL or through writeBuffer and hands back config
 * data, metadata, and audio, video and GPS packets one at a time. The native side writes each
 * packet into a shared 1 MiB direct buffer and calls onExtractorMsg with its type, timestamp and
 * size. That method copies the bytes out, rewinds the buffer and passes the copy to the listener.
 */
package com.media.tool;

import android.util.Log;

import java.nio.ByteBuffer;

class MediaExtractor {

	// Error Codes 
	public static final int MEDIAEXTRACTOR_OPEN_ERROR = -1;
	public static final int MEDIAEXTRACTOR_READ_ERROR = -2;
	
	// Status codes
	static final int MEDIAEXTRACTOR_AUDIO_CONFIG_DATA = 100000;
	static final int MEDIAEXTRACTOR_VIDEO_CONFIG_DATA = 100001;
	static final int MEDIAEXTRACTOR_META_DURATION = 100002;
	static final int MEDIAEXTRACTOR_META_END_OF_FILE = 100003;

	interface ExtractorListener {
		void onPacket(int packetType, byte[] data, int timestamp);
	}

	// Media packet codes 
	static final int MEDIAEXTRACTOR_AUDIO_PACKET = 1;
	static final int MEDIAEXTRACTOR_VIDEO_PACKET = 2;
	static final int MEDIAEXTRACTOR_GPS_PACKET = 3;

	private static final int DIRECT_BUFFER_SIZE = 1024 * 1024;
	
	private ByteBuffer mOutputDirectBuffer = null;
	private ExtractorListener mExtractorListener = null;
	
	private long mNativeContext; // accessed by native methods
	private static final String TAG = "MT_MediaExtractor";
	
	static {
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("MediaToolJNI");
		} catch (Throwable e) {
			Log.e(TAG, "can't load libMediaToolJNI.so library:" + e.toString());
		}
	}
    
	/**
	 * Both native libraries must have loaded in the static block, or these native calls fail with
	 * UnsatisfiedLinkError.
	 */
	MediaExtractor(String url) {
		setDataSource(url);
		mOutputDirectBuffer = ByteBuffer.allocateDirect(DIRECT_BUFFER_SIZE);
		nativeSetOutputBuffer(mOutputDirectBuffer, DIRECT_BUFFER_SIZE);
	}
	
	public native int setDataSource(String url);
	public native int start();
	public native int stop();
	public native int seek(int ms);
	public native int flush();
	public native int getDuration();
	
	// write data into the input buffer
	public native int writeBuffer(byte[] data);
	
	// set output buffer
	private native int nativeSetOutputBuffer(Object outputBuffer, int size);
	
	void setListener(ExtractorListener listener) {
		mExtractorListener = listener;
	}
		
	// post event to upper layer 
	public void onExtractorMsg(int eventType, int timestamp, int size) {

		// Reads size bytes from the buffer's current position, then clear() rewinds it to 0 for
		// the next packet. A size above the 1 MiB capacity throws BufferUnderflowException. With
		// no listener set, the buffer is neither read nor cleared.
		if (mExtractorListener != null) {
			byte[] data = new byte[size];
			mOutputDirectBuffer.get(data, 0, size);
			mOutputDirectBuffer.clear();
			
			mExtractorListener.onPacket(eventType, data, timestamp); 
		}
    }
}
