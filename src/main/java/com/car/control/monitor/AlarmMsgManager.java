/*
 * Fetches the photo or video media referenced by a cloud alarm message. init creates the single
 * instance, and getInstance returns null until init has run. fetchAlarmMedia parses the message
 * content on a new thread and reports the URL set through a callback. It then queues a download
 * into DOWNLOAD_DIR for each URL that starts with http. Downloads go through the shared
 * DownloadManager, keyed by filename.
 */
package com.car.control.monitor;

import android.text.format.DateFormat;
import android.util.Log;

import com.car.cloud.CloudData;
import com.car.control.ControlConfig;
import com.car.control.util.DownloadManager;
import com.car.control.util.DownloadTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmMsgManager {
    
    private static final String TAG = "AlarmMsgManager";
    private static final String DOWNLOAD_DIR = ControlConfig.DOWNLOAD_DIR;
    /**
     * Set only by init.
     */
    private static AlarmMsgManager sInstance;
    
    public static interface PhotoUrlsCallback{
        public void onPhotoUrls(String... urls);
    }

    public static interface VideoUrlsCallback{
        public void onVideoUrls(String... urls);
    }
    
    public static AlarmMsgManager getInstance(){
        return sInstance;
    }

	/**
	 * Any task already queued under the same filename is removed before the new one is added, so
	 * the newest request for a name wins. The names built below have only second resolution, so
	 * two fetches within one second for the same camera produce the same name. Returns the
	 * filename it was given.
	 */
	private String enqueueDownload(String url, String filename,
			DownloadManager.DownloadListener downloadListener) {
		DownloadTask oldTask = DownloadManager.getInstance().findTask(filename);
		if (oldTask != null) {
			DownloadManager.getInstance().removeTask(oldTask);
		}
		DownloadTask newTask = new DownloadTask(filename, downloadListener, url,
				DOWNLOAD_DIR);
		DownloadManager.getInstance().addTask(newTask);
		return filename;
	}
	
	public static void init(){
	    sInstance = new AlarmMsgManager();
	}
	
	/**
	 * Returns at once. Both callbacks and the download queueing run on the new thread, not the
	 * caller's, so callbacks that update views need to post to the UI thread.
	 */
	public void fetchAlarmMedia(final CloudData.CloudMessage alarmMsg, final PhotoUrlsCallback photoUrlsCallback
	        , final VideoUrlsCallback videoUrlsCallback, final DownloadManager.DownloadListener downloadListener){
	    
    	// get all urlpaths just once
    	
    	new Thread(new Runnable() {
			public void run() {
		    	// Marker for a key absent from content; optString returns it instead of throwing.
		    	final String KEYERROR = "no_mapping_key";
		    	try {
		            JSONObject jsonObj = new JSONObject(alarmMsg.content);
		            final String photoFrontKey = "imgurl";
		            final String photoRearKey = "imgurlrear";
		            final String photoInsideKey = "imgurlinside";
		            final String videoFrontKey = "videourl";
		            final String videoRearKey = "videourlrear";
		            final String videoInsideKey = "videourlinside";
		            
		            final String photoFrontUrl = jsonObj.optString(photoFrontKey, KEYERROR);
		            final String photoRearUrl = jsonObj.optString(photoRearKey, KEYERROR);
		            final String photoInsideUrl = jsonObj.optString(photoInsideKey, KEYERROR);
		            final String videoFrontUrl = jsonObj.optString(videoFrontKey, KEYERROR);
		            final String videoRearUrl = jsonObj.optString(videoRearKey, KEYERROR);
		            final String videoInsideUrl = jsonObj.optString(videoInsideKey, KEYERROR);
		            
		            Log.d(TAG, "get photoFront url:" + photoFrontUrl);
		            Log.d(TAG, "get photoRear url:" + photoRearUrl);
		            Log.d(TAG, "get photoInside url:" + photoInsideUrl);
		            Log.d(TAG, "get videoFront url:" + videoFrontUrl);
		            Log.d(TAG, "get videoRear url:" + videoRearUrl);
		            // Photo mode is chosen only when all three video keys are absent. If even one
		            // is present, the message is treated as video, and the photo URLs are neither
		            // reported nor downloaded.
		            if (videoFrontUrl.equals(KEYERROR) && videoRearUrl.equals(KEYERROR) && videoInsideUrl.equals(KEYERROR)) {
		            	// Always three values. Absent ones carry KEYERROR. Told before any download
		            	// starts, so a finished download's local path is never overwritten by its url.
		            	photoUrlsCallback.onPhotoUrls(photoFrontUrl, photoRearUrl, photoInsideUrl);
		            	// Only values starting with http are downloaded, so KEYERROR entries are
		            	// skipped. Photo names come from the Android DateFormat pattern applied to
		            	// the current time, with a .jpg suffix.
		            	if (photoFrontUrl.startsWith("http")) {
			        		String filename = DateFormat.format("Fyyyy_MM_dd_HHmmss", new Date()).toString() + ".jpg";
				    		sInstance.enqueueDownload(photoFrontUrl, filename, downloadListener);
				    	}
				    	
				    	if (photoRearUrl.startsWith("http")) {
			        		String filename = DateFormat.format("Byyyy_MM_dd_HHmmss", new Date()).toString() + ".jpg";
				    		sInstance.enqueueDownload(photoRearUrl, filename, downloadListener);
				    	}
				    	if (photoInsideUrl.startsWith("http")) {
			        		String filename = DateFormat.format("Iyyyy_MM_dd_HHmmss", new Date()).toString() + ".jpg";
				    		sInstance.enqueueDownload(photoInsideUrl, filename, downloadListener);
				    	}

		            } else {
		            	videoUrlsCallback.onVideoUrls(videoFrontUrl, videoRearUrl, videoInsideUrl);
		            	if (videoFrontUrl.startsWith("http")) {
		            		// Video names are a camera letter (F, B or I), then the current time
		            		// to the second formatted with US locale, then .tstmp.
		            		String filename = "F" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date()) 
		            		+ ".tstmp";
		    				sInstance.enqueueDownload(videoFrontUrl, filename, downloadListener);
		    	    	}
		    	    	
		    			if (videoRearUrl.startsWith("http")) {
		    				String filename = "B" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date()) 
		    				+ ".tstmp";
		    				sInstance.enqueueDownload(videoRearUrl, filename, downloadListener);
		    			}
		    			
		    			if (videoInsideUrl.startsWith("http")) {
		    				String filename = "I" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date()) 
		    				+ ".tstmp";
		    				sInstance.enqueueDownload(videoInsideUrl, filename, downloadListener);
		    			}

		            }
		        } catch (JSONException e) {
		            e.printStackTrace();
		            // On a parse failure, both callbacks receive three KEYERROR values.
		            photoUrlsCallback.onPhotoUrls(KEYERROR, KEYERROR, KEYERROR);
		            videoUrlsCallback.onVideoUrls(KEYERROR, KEYERROR, KEYERROR);
		        }
			}
		}).start();
	}

}
