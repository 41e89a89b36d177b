package com.media.tool;

/**
 * One encoded frame and its timestamp in milliseconds. mKeyFrame is set only by the three-argument
 * constructor.
 */
final class AudioFrame {
    byte[] mData = null;
    int mTimestamp = 0;
    boolean mKeyFrame = false;

    AudioFrame(byte[] data, int timestamp) {
        mData = data;
        mTimestamp = timestamp;
    }

    AudioFrame(byte[] data, int timestamp, boolean isKeyFrame) {
        mData = data;
        mTimestamp = timestamp;
        mKeyFrame = isKeyFrame;
    }
}
