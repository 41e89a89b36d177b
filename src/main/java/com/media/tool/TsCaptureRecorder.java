/*
 * Records an MPEG transport stream to a temporary file for a set time, then converts it to the
 * final file with a MediaProcess. Public calls only change state under mStateLock and queue
 * messages to a private handler thread. That thread opens the file on message 0, writes each
 * buffer and counts elapsed time from its PCR values on message 1, and on message 2 closes the
 * file, converts it, deletes the temporary copy and notifies the callback. When the counted time
 * runs out, the handler thread stops the capture itself. After message 2 or 3 the looper quits, so
 * later messages to this instance are not handled.
 */
package com.media.tool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TsCaptureRecorder implements MediaProcess.ProcessListener {
	
	public interface CaptureCallback {
		int onProgress(int remainingMs);
		int onFinished();
	}
	
	private String tag = "MT_MediaCapture";
	private String mTmpFileName = null;
	private String mFileName = null;
	private long mLastPcrMs = -1;
	private long mCaptureDuration = 0;
	
	/**
	 * 1 while capturing and 0 otherwise; writeBuffer and processBuffer drop data while it is 0.
	 */
	private int mState	 = 0;
	private final Object mStateLock = new Object();
	
	private CaptureHandler mHandler = null;
	private CaptureCallback mCallback = null;
	private FileOutputStream mFileOutputStream = null;
	private DataOutputStream mDataOutputStream = null;
	private HandlerThread mHandlerThread = new HandlerThread("CaptureThread");
	
	public TsCaptureRecorder() {
		mHandlerThread.start();
		mHandler = new CaptureHandler(mHandlerThread.getLooper());
	}

	public int setCallback(CaptureCallback callback) {
		synchronized (mStateLock) {
			mCallback = callback;
		}
		
		return 0;
	}
	
	public int startCapture(String tmpFileName, String fileName, long captureDuration) {			
		synchronized(mStateLock) {
			
			mState = 1;
			mLastPcrMs = -1;
			mFileName = fileName;
			mTmpFileName = tmpFileName;
			// The time left in ms, counted down by processBuffer; 999 is added to the request, so
			// 5000 starts the count at 5999.
			mCaptureDuration = captureDuration + 999;
			
			Message msg = mHandler.obtainMessage(0);
			mHandler.sendMessage(msg);
			
			return 0;
		}
	}

	/**
	 * The buffer is read later on the handler thread, so the caller must not change or reuse it
	 * after this call. It must also be array-backed, since processBuffer writes from
	 * buffer.array().
	 */
	public int writeBuffer(ByteBuffer buffer) {
		synchronized(mStateLock) {
			if (mState != 1) {
				return 0;
			}
		}
		
		Message msg = mHandler.obtainMessage(1, buffer);
		mHandler.sendMessage(msg);
		
		return 0;
	}
	
	/**
	 * Setting the state to 0 first makes buffers still queued be skipped by processBuffer; message
	 * 2 also removes them from the queue.
	 */
	public int stopCapture() {
		synchronized (mStateLock) {
			mState = 0;
			Message msg = mHandler.obtainMessage(2);
			mHandler.sendMessage(msg);
		}
		
		return 0;
	}
	
	@Override
	public void onCallback(int msgType, int arg1, Bitmap bitmap) {
		Log.d(tag, "MediaProcessCallback msgType " + msgType + " value " + arg1 );
	}
	
    private class CaptureHandler extends Handler {  

        CaptureHandler(Looper looper) {  
        	super(looper);
        }  
      
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case 0:
        		try {
					// Opens the temporary file in append mode, so bytes already in it stay ahead
					// of the new capture.
					mFileOutputStream = new FileOutputStream(mTmpFileName, true);
					mDataOutputStream = new DataOutputStream(
							new BufferedOutputStream(mFileOutputStream, 2048));
					Log.d(tag, "startCapture filename:" + mTmpFileName + " captureDuration=" + mCaptureDuration);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
            	break;

            case 1:
            	ByteBuffer buffer = (ByteBuffer)msg.obj;
            	processBuffer(buffer);
            	break;
            	
            case 2:
            	removeMessages(1);
            	try {
					if (mDataOutputStream != null) {
						mDataOutputStream.close();
					}
					
					if (mFileOutputStream != null) {
						mFileOutputStream.close();
					}	
					
					convertFile(mTmpFileName, mFileName);
					
					// onFinished is called only when a callback is set, and the callback is
					// cleared afterwards so it fires once.
					if (mCallback != null) {
						mCallback.onFinished();
						mCallback = null;
						
						synchronized (mStateLock) {
							mState = 0;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
            	
            	mHandlerThread.quit();
            	break;
            
            case 3:
            	removeMessages(1);
            	try {
					if (mDataOutputStream != null) {
						mDataOutputStream.close();
					}
					
					if (mFileOutputStream != null) {
						mFileOutputStream.close();
					}	
				} catch (IOException e) {
					e.printStackTrace();
				}
            	
            	mHandlerThread.quit();
            	break;
            	
            default:
            	break;
            }
        }  
    }  
    
    private int convertFile(String inputFileName, String outputFileName) {
    	
    	Log.d(tag, "mTmpFileName " + mTmpFileName + " =>");
    	Log.d(tag, "mFileName " + mFileName );
    	
    	MediaProcess mediaProcess = new MediaProcess(MediaProcess.CONVERT);
    	mediaProcess.setInputFile(inputFileName);
    	mediaProcess.setOutFile(outputFileName);
    	mediaProcess.setListener(this);
    	mediaProcess.start();
		mediaProcess.destroy();
		
		new File(inputFileName).delete();
    	
    	return 0;
    }
    	
    /**
     * Writes the whole remaining buffer to the file, then walks it again in 188-byte transport
     * packets from its position. The buffer must therefore start on a packet boundary; a trailing
     * partial packet is written but not parsed.
     */
    private int processBuffer(ByteBuffer buffer) {
    	byte[] packet = new byte[188];
    	
    	synchronized (mStateLock) {
    		if (mState == 0) {
    			return 0;
    		}
		}
   
    	if (mDataOutputStream != null) {
    		try {
    			mDataOutputStream.write(buffer.array(), buffer.position(), buffer.remaining());
    		} catch (IOException e) {
    				e.printStackTrace();
    		}
    	}

		while (buffer.remaining() >= 188) {
			buffer.get(packet);
			// Takes the 13-bit PID from the low 5 bits of byte 1 and all of byte 2. Only PID
			// 0x01e3 is used, and only when byte 3 marks an adaptation field, its length in byte 4
			// is at least 7, and byte 5 sets the PCR flag.
			int pid = (packet[1]<<8) & 0x00001f00;
			pid |= (packet[2]&0x000000ff);
			
			// only packets whose adaptation field carries a PCR
			if (pid != 0x01e3 || (packet[3] & 0x20) == 0 || (packet[4] & 0xff) < 7 || (packet[5] & 0x10) == 0) {
				continue;
			}
			
			// Rebuilds the 33-bit PCR base from bytes 6 to 9 plus the top bit of byte 10, and the
			// 9-bit extension from the low bit of byte 10 plus byte 11. The 27 MHz value
			// base*300+ext divided by 27000 gives ms, so a base of 90000 gives 1000 ms.
			long pcr_base = packet[6] & 0x000000ffL;
			pcr_base <<= 8;
			
			pcr_base += packet[7] & 0x000000ffL;
			pcr_base <<= 8;
			
			pcr_base += packet[8] & 0x000000ffL;
			pcr_base <<= 8;
			
			pcr_base += packet[9] & 0x000000ffL;
			pcr_base <<= 1;
			
			pcr_base += (packet[10] & 0x000000ffL) >> 7;
	        	    			
			long pcr_ext = packet[10] & 0x00000001L;
			pcr_ext <<= 8;
			
			pcr_ext |= packet[11] & 0x000000ffL;
			
	        long pcr = pcr_base * 300 + pcr_ext;
			long pcr_time = pcr / 27000;  // ms
			
			int timeMS = (int)pcr_time;
			
			Log.d(tag, "The First pcr_high " + pcr_base + " pcr_low = " + pcr_ext + " timeMS = " + timeMS);
			
			if (mLastPcrMs == -1 && timeMS != -1) {
				mLastPcrMs = (int)pcr_time;
				Log.d(tag, "The First mLastPcrMs = " + mLastPcrMs);
			}
			
			// Each PCR's advance since the previous one is taken off the time left. The first PCR
			// only sets the reference and takes off 0; PCRs 1000 then 1040 take off 40 ms.
			if (mLastPcrMs != -1) {
				if (timeMS >= mLastPcrMs) {
					mCaptureDuration -= timeMS - mLastPcrMs;
				} else {
					mCaptureDuration -= 500; // timestamp went backwards: count a fixed 500 ms
				}
				
				Log.d(tag, "mLastPcrMs = " + mLastPcrMs + " timeMS = " + timeMS + " mCaptureDuration = " + mCaptureDuration);
				
				mLastPcrMs = timeMS;
				
				// This runs on the handler thread, so stopCapture only queues message 2 behind the
				// current message, and the rest of this buffer is not parsed.
				if (mCaptureDuration <= 0) {
					// close and convert first: onFinished follows once the file is there
					stopCapture();
					break;
				} else {
					if (mCallback != null)
						mCallback.onProgress((int)mCaptureDuration);
				}
			} 
		}
   
    	return 0;
    }
}
