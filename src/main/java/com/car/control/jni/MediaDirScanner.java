/*
 * Runs media-directory scans in a native library on one background TaskThread and reports progress
 * to registered Callback objects. startMediaDirScanReq gathers the storage roots, numbers the
 * request with an increasing sequence id and queues a MediaScanReq. Its execute announces the
 * start, calls nativeScanDir and announces the end. postEventFromNative forwards events to the
 * callbacks, and sReqSequenceId is used to drop folder events and finish notices from requests a
 * newer one has superseded. onDestroy stops the thread and clears the callbacks; a later start
 * creates a new thread.
 */
package com.car.control.jni;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.car.common.task.Task;
import com.car.common.task.TaskThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaDirScanner {
    private static final String TAG = "MediaDirScan";
    private static final boolean DEBUG = false;
    private static TaskThread sScanThread;
    /**
     * Id of the most recently queued request; requests compare their own id against it to tell
     * whether they are still current.
     */
    private static int sReqSequenceId;
    private static ArrayList<User> userList = new ArrayList<User>();
    // Copied on change: the scan thread iterates it while the main thread registers callbacks.
    private static final CopyOnWriteArrayList<Callback> sCallbackList;
    
    static final int DIR_STRING = 1;
    static final int FILE_STRING = 2;
    
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    
    public static interface Callback {
        void onNewMediaFolder();
        void onNewMediaFile(String name, int reqSeqId);
        void onScanStart();
        void onScanFinished();
    }

    static {
        Log.v(TAG, "before  loadLibrary scanner");
        // The library loads on first use of the class, before any native method can run; if
        // loading throws, the class cannot be initialised.
        System.loadLibrary("scanner");
        Log.v(TAG, "loadLibrary ok");
        // Passes 500 * 1024 = 512000 to the native side before any scan is queued.
        nativeSetMinSize(500 * 1024);
        sCallbackList = new CopyOnWriteArrayList<Callback>();
    }
    /**
     * One queued scan over a fixed list of roots, tagged with the sequence id it was created with.
     */
    private static final class MediaScanReq implements Task {
        ArrayList<User> mRoots;
        private int mReqSeqId;
        MediaScanReq(ArrayList<User> roots, int sequenceId) {
            this.mRoots = roots;
            this.mReqSeqId = sequenceId;
            
        }

        @Override
        public void cancel() {
            nativeCancelScanDir(0);
        }

        @Override
        public void execute() {
            try {
                Log.d(TAG,"mReqSeqId:" + mReqSeqId);
                Iterator<Callback> iterator = sCallbackList.iterator();
                while(iterator.hasNext()) {
                    Callback callback = iterator.next();
                    callback.onScanStart();
                }
                // Runs on the scan thread until the native scan returns or throws.
                nativeScanDir(mRoots, mReqSeqId);
            } catch (Exception e) {
                Log.d(TAG, "scanDir error", e);
            } finally {
                // onScanFinished is sent only if no newer request was queued meanwhile. With ids 1
                // and 2 queued, request 1 ending after the counter reached 2 reports nothing, and
                // only request 2's end is announced. Because this runs in finally, a failed scan
                // is still announced.
                if (sReqSequenceId == mReqSeqId) {
                    Iterator<Callback> iterator = sCallbackList.iterator();
                    while(iterator.hasNext()) {
                        Callback callback = iterator.next();
                        callback.onScanFinished();
                    }
                }
            }
        }

    }
    
    /**
     * DIR_STRING events are forwarded only for the current request, while FILE_STRING events go
     * out for any request and carry reqSeqId so callbacks can ignore stale ones. Other msg values
     * and arg1 are not used.
     */
    private static void postEventFromNative(int msg, int arg1, int reqSeqId, String path) {
        if(msg == DIR_STRING) {
            if(reqSeqId == sReqSequenceId){
                Iterator<Callback> iterator = sCallbackList.iterator();
                while(iterator.hasNext()) {
                    Callback callback = iterator.next();
                    callback.onNewMediaFolder();
                }
            }
        } else if(msg == FILE_STRING){
            Iterator<Callback> iterator = sCallbackList.iterator();
            while(iterator.hasNext()) {
                Callback callback = iterator.next();
                callback.onNewMediaFile(path, reqSeqId);
            }
        }
    }

    public static native void nativeSetMinSize(int size);

    public static native void nativeCancelScanDir(int reqSeqId);

    public static native void nativeScanDir(Object roots, int reqSequenceId);

    /**
     * Order matters: cancel queued work, clear the callbacks so nothing more is reported, stop the
     * thread, null it so the next start builds a fresh one, and last ask the native side to cancel
     * the current id.
     */
    public static void onDestroy() {
        if(null != sScanThread){
            sScanThread.cancel();
        }
        sCallbackList.clear();
        if(null != sScanThread){
            sScanThread.quit();
        }
        sScanThread = null;
        nativeCancelScanDir(sReqSequenceId);
    }

    /**
     * Adding the same callback twice has no effect.
     */
    public static void registerCallback(Callback callback) {
        if (!sCallbackList.contains(callback)) {
            sCallbackList.add(callback);
            Log.d(TAG, "sCallbackList add" + callback);
        }
    }

    /**
     * Returns the id of the new request, which callers can match against the reqSeqId passed to
     * onNewMediaFile. The thread is created on first use or after onDestroy.
     */
    public static int startMediaDirScanReq(Callback callback) {
        registerCallback(callback);
        if (null == sScanThread) {
            sScanThread = new TaskThread("MediaDirScanner");
            sScanThread.start();
        }
        Log.d(TAG, "startMediaDirScanReq");
        File file = Environment.getExternalStorageDirectory();
        // A new list each time: a request still queued or scanning keeps reading its own.
        userList = new ArrayList<User>();
        userList.add(new User(file.getAbsolutePath()));
        // SECONDARY_STORAGE may list several roots separated by colons, and each becomes one more
        // entry; an unset or empty variable adds none.
        String secondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(secondaryStorage)) {
        	for (String path : secondaryStorage.split(":")) {
        		userList.add(new User(path));
        	}
        }
        Log.i(TAG, "MediaDirScanner will scan these path:");
        for (User theUser : userList) {
            Log.i(TAG, theUser.getUserName());
        }
        Log.i(TAG, "End scan path");
        // The counter is incremented before the request is built, so the first request gets id 1
        // and the returned value equals the queued one.
        sScanThread.addTask(new MediaScanReq(userList, ++sReqSequenceId));
        return sReqSequenceId;
    }

    public static void unregisterAllCallback() {
        sCallbackList.clear();
    }

    public static void unregisterCallback(Callback callback) {
        sCallbackList.remove(callback);
    }
    
    public static boolean checkFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }
    
    /**
     * Wraps one root path; a list of these is what nativeScanDir receives.
     */
    private static class User {
        private String userName;
        public User(String userName) {
            this.userName = userName;
        }
        public String getUserName() {
            return this.userName;
        }
    }
}
