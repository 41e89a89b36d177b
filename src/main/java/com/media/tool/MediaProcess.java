/*
 * Drives a native convert or thumbnail job, chosen by the constructor argument, and relays its
 * callbacks to a listener on the main thread. The native side calls nativeCallback, which reads
 * the listener under the object's lock and turns thumbnail pixels into a Bitmap. It then posts a
 * CallbackTask to a Handler bound to the main looper, so onCallback runs on the main thread even
 * when the native call comes from another thread.
 */
package com.media.tool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MediaProcess {

	public interface ProcessListener {
		public void onCallback(int msgType, int arg1, Bitmap bitmap);
	}
	
	static {
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("MediaToolJNI");
		} catch (Throwable e) {
			Log.e(MediaProcess.TAG, "can't load JNI library:" + e.toString());
		}
	}

	private long mMediaProcess = 0;
	private ProcessListener mListener = null;
	private Handler mUIHandler = null;
	
	// process
	public static final int CONVERT = 1;
	public static final int THUMBNAIL = 2;

	// msg type from native.
	public static final int MSG_CONVERT_PROGRESS = 1;
	public static final int MSG_THUMBNAIL = 2;
	
	private static final String TAG = "MT_MediaProcess";
	
	public MediaProcess(int process_type) {
		mUIHandler = new Handler(Looper.getMainLooper());

		// create native instance
		create(process_type);
	}
	
	public native void create(int process_type);
		
	public native void destroy();
	
	public native int setInputFile(String inputFileName);
	
	public native int setOutResolution(int width, int height);
	
	// restrict the time duration of output
	public native int setOutClip(int startTime, int endTime);
	
	public native int setOutFile(String outputFileName);
	
	public native int setOutAudio(boolean copy_audio, String output_format, int sampleRate, int bitRate);
	
	public native int setThumbnailInfo(int width, int height);
	
	public native int start();
	
	public native int stop();
	
    public native int writeInput(byte[] data, int offset, int size);
    
	public void setListener(ProcessListener listener) {
		synchronized (this) {
			mListener = listener;
		}
	}
	
	// callback from C code, msg_type is MSG_CONVERT_PROGRESS or MSG_THUMBNAIL
	private void nativeCallback(int msg_type, int arg1, int arg2, Object obj) {
		ProcessListener listener = null;
		Bitmap bitmap = null;
		
		synchronized (this) {
			listener = mListener;
		}
				
		if (listener != null) {
			
			if (msg_type == MSG_THUMBNAIL) {
				// arg2 packs the thumbnail size, with width in the low 16 bits and height above
				// them; 0x00F00140 gives width 320 and height 240. obj must be an int[] holding at
				// least width*height ARGB pixels.
				int width = arg2 & 0xffff;
				int height = arg2 >> 16;
				int pixels[] = (int[]) obj;
				try {
					bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
					if (bitmap == null) {
						return;
					}
				} catch (Exception e) {
					// If createBitmap throws, the exception is only logged and the task is still
					// posted, with a null bitmap.
					Log.d(TAG, e.toString());
				}
			}
			
			CallbackTask task = new CallbackTask(listener, msg_type, arg1, bitmap);
			mUIHandler.post(task);
		}
	}
	
	/**
	 * Carries a snapshot of the listener and arguments, so a later setListener does not redirect a
	 * callback that is already posted.
	 */
	private static final class CallbackTask implements Runnable {
		public CallbackTask(ProcessListener listener, int msgType, int arg1, Bitmap bitmap) {
			this.listener = listener;
			this.msgType = msgType;
			this.arg1 = arg1;
			this.bitmap = bitmap;
		}
		
		@Override
		public void run() {
			listener.onCallback(this.msgType, this.arg1, this.bitmap);
		}

		private ProcessListener listener;
		private int msgType;
		private int arg1;
		private Bitmap bitmap;
	}
}
