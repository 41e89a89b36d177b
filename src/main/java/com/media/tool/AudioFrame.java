package com.media.tool;

/**
 * One encoded frame and its timestamp in milliseconds. mLocation, which marks a location record, is set
 * only by the three-argument constructor.
 */
final class AudioFrame {
    byte[] mData = null;
    int mTimestamp = 0;
    boolean mLocation = false;

    AudioFrame(byte[] data, int timestamp) {
        mData = data;
        mTimestamp = timestamp;
    }

    AudioFrame(byte[] data, int timestamp, boolean isLocation) {
        mData = data;
        mTimestamp = timestamp;
        mLocation = isLocation;
    }
}
