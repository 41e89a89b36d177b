/*
 * Plays one stream of timestamped encoded audio frames. enqueueFrame creates the MediaCodec
 * decoder from the first frame and queues each frame. It also paces the producer, either by
 * blocking it or, for live streams, by changing the playback rate. It reports buffering progress
 * to the listener. A self-reposting message on a HandlerThread pops frames in order, decodes each
 * one and writes the PCM to the AudioTrack that configure built. mLock guards the queue and the
 * 0/1 state flags and is the wait/notify monitor for both threads, so configure must run before
 * frames arrive and startPlayback starts the consumer loop.
 */
package com.media.tool;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one audio stream. Callers push timestamped frames with enqueueFrame, and a dedicated
 * handler thread pops them, decodes them with MediaCodec and writes the PCM to an AudioTrack.
 * Every piece of shared state is guarded by mLock, which is also the wait/notify monitor between
 * producer and consumer.
 */
class AudioPlayer {
    private String mTag = "MT_AudioPlayer";
    private String mMIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private MediaCodec mAudioCodec = null;
    private AudioTrack mAudioTrack = null;
    private HandlerThread mPlayThread = null;
    private PlaybackHandler mPlayHandler = null;
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;
    private final String SOFTWARE_DECODER_PRODUCT = "generic_ac8317";
    /**
     * Last position that getCurrentPosition computed while playing, returned unchanged while
     * paused.
     */
    private int mCurrentPlaybackPosition = -1;
    /**
     * Timestamp of the frame most recently popped for decoding, or -1 before any frame or after
     * flush.
     */
    private int mCurrentMediaPosition = -1;
    /**
     * Wall-clock milliseconds at which mCurrentMediaPosition was set, so that elapsed time can be
     * added to it.
     */
    private long mPositionTimestamp = -1;
    /**
     * Timestamp of the first frame queued since construction or the last flush, which is the
     * origin for getRelativePosition.
     */
    private int mStartPlaybackPosition = -1;
    private final Object mLock = new Object();
    private int mCodecId = 0;
    private int mSampleRate = 16000;
    private int mPlaybackRate = 16000;
    private int mChannel = 1;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private boolean mIsInitAudioCodec = false;
    /**
     * Buffered span in timestamp milliseconds above which a non-live producer blocks and a live
     * stream speeds up.
     */
    private final int DEFAULT_MAX_BUFFER_DURATION = 5 * 1000;
    /**
     * Buffered span needed to leave the buffering state, and below which a live stream returns to
     * normal speed.
     */
    private final int DEFAULT_MIN_BUFFER_DURATION = 1 * 1000;
    private List<AudioFrame> mFrameList = new ArrayList<AudioFrame>();
    private PlayerController.PlayerListener mListener = null;
    /**
     * 1 while buffering and 0 once enough is queued; only the consumer sets it back to 1, when the
     * queue runs dry.
     */
    private int mLastEvent = 1;
    /**
     * This flag and the three below hold 0 or 1 and are read and written under mLock, except
     * enableLiveStream's write.
     */
    private int mPaused = 0;
    private int mStopped = 0;
    private int mFlush = 0;
    private int mLiveStream = 0;

    AudioPlayer() {
        mPlayThread = new HandlerThread("AudioPlayer");
        mPlayThread.start();
        mPlayHandler = new PlaybackHandler(mPlayThread.getLooper());
    }

    private class PlaybackHandler extends Handler {

        PlaybackHandler(Looper looper) {
            super(looper);
            // Posted, so that it runs on the playback thread and not on the caller's.
            post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO));
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 10000: // playback step
                // Reposts itself before doing any work, so one message keeps the loop going; an
                // early return after waiting still leaves the next step queued.
                mPlayHandler.sendEmptyMessage(10000);
                AudioFrame frame;
                synchronized (mLock) {
                    // Polls every 10 ms while paused, and wait releases mLock so that resume and
                    // the producer can still get in.
                    while (mPaused == 1) {
                        try {
                            mLock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mFrameList.isEmpty()) {
                        try {
                            if (mListener != null) {
                                // Sends event 0 with 0 percent on underrun and re-enters
                                // buffering, so playback only restarts after enqueueFrame sees
                                // more than a second buffered or endOfStream is called.
                                mListener.onEvent(0, 0, 0);
                            }
                            mLastEvent = 1; // 1:need buffer
                            if(mStopped == 1){
                                Log.d(mTag, "start wait mStopped = " + mStopped);
                                // Once stopped, an empty queue leaves the step without waiting, so
                                // the thread is not parked on a monitor that nobody will notify
                                // again.
                                break;
                            }
                            Log.d(mTag, "start mLock wait");
                            // The lock is released while waiting. Any notify (enqueue at the
                            // buffer threshold, end of stream, flush, pause, stop) wakes the
                            // thread, and the already-posted step then retries.
                            mLock.wait();
                            Log.d(mTag, "stop mLock wait");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    frame = mFrameList.get(0);
                    // The position is taken when a frame is popped, before decoding, and
                    // getCurrentPosition then adds wall time to it.
                    mCurrentMediaPosition = frame.mTimestamp;

                    mPositionTimestamp = System.currentTimeMillis();

                    mFrameList.remove(0);
                    // Wakes a producer in enqueueFrame's wait loop now that the buffered span has
                    // shrunk.
                    mLock.notify();
                }
                // Decodes outside mLock, so a decode that blocks on the codec never stalls
                // enqueueFrame or the control methods.
                decodeFrame(frame.mData);
                break;
            default:
                break;
            }
        }
    }

    int startPlayback() {
        // Sends the first step message; each step then reposts itself until stop removes the
        // messages and quits the looper.
        mStopped = 0;
        mPlayHandler.sendEmptyMessage(10000);
        return 0;
    }

    /**
     * Looks up AudioTrack.setVolume by reflection and returns its int result, or -1 when the
     * lookup or the call throws.
     */
    private int setTrackVolume(AudioTrack track, float volume) {
        try {
            Method method = Class.forName("android.media.AudioTrack").getMethod("setVolume", float.class);
            if(method != null){
                Object ret = method.invoke(track, volume);
                Log.d(mTag, "setVolume return " + ret);
                return (int) ret;
            }
            else {
                Log.w(mTag, "not found setVolume");
            }
        } catch (Exception e) {
            Log.e(mTag, "failed to call setVolume()");
        }

        return -1;
    }

    int setMuted(int mute) {
        synchronized (mLock) {
            if (mAudioTrack != null) {
                if (mute == 1) {
                    // Muting sets the track volume to 0 and unmuting sets it to 1. With no track
                    // yet, nothing happens and the call still returns 0.
                    setTrackVolume(mAudioTrack, 0);
                }
                else{
                    setTrackVolume(mAudioTrack, 1);
                }
            }
        }
        return 0;
    }

    void setListener(PlayerController.PlayerListener listener) {
        mListener = listener;
    }

    /**
     * Parses comma-separated key:value text such as "codec_id:86018,samplerate:16000,channel:2".
     * Keys match by substring, and a non-numeric value throws NumberFormatException before the
     * track exists.
     */
    void configure(byte[] config) {
        String text = new String(config);
        String[] pairs = text.split(",");
        
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

        for (String pair : pairs) {
            String[] keyValue = pair.split(":");

            if (keyValue[0].contains("codec_id")) {
                mCodecId = Integer.parseInt(keyValue[1]);
            }
            if (keyValue[0].contains("samplerate")) {
                int samplerate =  Integer.parseInt(keyValue[1]);
                // A samplerate of 0 keeps the previous value, which is 16000 by default.
                if(samplerate != 0) {
                    mSampleRate = samplerate;
                }
            }
            if (keyValue[0].contains("channel")) {
                mChannel = Integer.parseInt(keyValue[1]);

                if (mChannel == 2) {
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                } else {
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                }
            }
        }

        Log.d(mTag,
                "Create Audio Track mSampleRate = " + mSampleRate + " mChannel = "
                        + mChannel + " bit = " + mAudioFormat);

        // Twice the platform minimum buffer size, and ten times it for MPEG audio after the
        // multiplication by 5 below.
        int audioBufferSize = AudioTrack.getMinBufferSize(mSampleRate,
                channelConfig, mAudioFormat) * 2;
        if (mCodecId == 86017) { // MPEG audio
            audioBufferSize *= 5;
        }
        synchronized (mLock) {
            // The track is created from the configured rate. For ADTS AAC, initCodec later
            // replaces mSampleRate with the header's rate, and an output-format change resets the
            // track's playback rate from the decoder.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    mSampleRate, channelConfig, mAudioFormat, audioBufferSize,
                    AudioTrack.MODE_STREAM);

            mAudioTrack.play();
        }
        Log.d(mTag, "mAudioTrack = " + mAudioTrack + " audioBufferSize = "
                + audioBufferSize);
    }

    void enqueueFrame(byte[] data, int timestamp) {
        synchronized (mLock) {
            // The first frame creates the decoder. If that fails the frame is dropped, and the
            // next frame tries again.
            if (!mIsInitAudioCodec) {
                if(initCodec(data) == -1) {
                    return;
                }
                mIsInitAudioCodec = true;
            }
            AudioFrame frame = new AudioFrame(data, timestamp);

            // Records the first timestamp since construction or flush as the origin for relative
            // positions.
            if(mStartPlaybackPosition == -1){
                mStartPlaybackPosition = timestamp;
            }
            mFrameList.add(frame);

            if(mLiveStream == 0){
                // Non-live back-pressure blocks the caller while more than 5 s spans the queue,
                // polling every 5 ms. The wait releases mLock so that the consumer can pop frames
                // and reduce the span.
                while (getBufferedDurationMs() > DEFAULT_MAX_BUFFER_DURATION) {
                    try {
                        mLock.wait(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // More than 50 s queued discards everything, including the frame just added, and
                // skips the buffering report.
                if(getBufferedDurationMs() > DEFAULT_MAX_BUFFER_DURATION * 10) {
                    Log.d(mTag, "Living Stream buffer too big " + getBufferedDurationMs() + "ms, drop the buffer");
                    mFrameList.clear();
                    return;
                }
                else if(getBufferedDurationMs() > DEFAULT_MAX_BUFFER_DURATION){
                    // Plays about 5 % fast to drain the backlog, for example 16000 * 21 / 20 =
                    // 16800 Hz.
                    int  tmpSampleRate = mSampleRate * 21 / 20;

                    if(mPlaybackRate != tmpSampleRate) {
                        mPlaybackRate = tmpSampleRate;
                        if (mAudioTrack != null) {
                            mAudioTrack.setPlaybackRate(mPlaybackRate);
                        }
                        Log.d(mTag, "Living Stream buffer a little big " + getBufferedDurationMs() + "ms, set audio samplerate to "
                                + mPlaybackRate);
                    }                   
                }
                else if(getBufferedDurationMs() < DEFAULT_MIN_BUFFER_DURATION){
                    // Below 1 s the rate returns to the stream's own sample rate.
                    if(mPlaybackRate != mSampleRate) {
                        mPlaybackRate = mSampleRate;
                        if (mAudioTrack != null) {
                            mAudioTrack.setPlaybackRate(mPlaybackRate);
                        }
                        Log.d(mTag, "Living Stream buffer " + getBufferedDurationMs() + "ms, set audio samplerate to "
                                + mPlaybackRate);
                    }   
                }
            }

            if (mLastEvent == 1) { // 1:need buffer
                // More than one second queued ends buffering. notifyAll wakes both the consumer
                // waiting on an empty queue and awaitDrain.
                if (getBufferedDurationMs() > DEFAULT_MIN_BUFFER_DURATION) {
                    mLastEvent = 0;
                    mLock.notifyAll(); // awaitDrain waits on mLock too
                    if (mListener != null) {
                        mListener.onEvent(1, 0, 0);
                    }
                } else if (mListener != null) {
                    // Progress is the buffered span as a share of one second, for example 400 ms
                    // gives 40, and the value is capped at 100.
                    int percent = (getBufferedDurationMs() * 100 / DEFAULT_MIN_BUFFER_DURATION);
                    if (percent > 100) {
                        percent = 100;
                    }
                    mListener.onEvent(0, percent, 0);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private int initCodec(byte[] data) {
        byte[] codecSpecificData = null;

        try {
            // Only ADTS-framed AAC is accepted: the stream must start with the 0xFF 0xF1 sync
            // bytes, and the codec config is rebuilt from the header.
            if (mCodecId == 86018) { // AAC
                if (data[0] != (byte) 0xff || data[1] != (byte) 0xf1) {
                    Log.e(mTag, "Only Support ADTS AAC now " + data[0] + " "
                            + data[1]);
                    return -1;
                }
                mMIME = MediaFormat.MIMETYPE_AUDIO_AAC;
                codecSpecificData = new byte[2];

                byte b0;
                byte b1;

                b0 = data[2];
                b1 = data[3];

                // Reads the sampling-frequency index, channel configuration and profile from
                // header bytes 2 and 3. For example, b0 = 0x50 with b1 = 0x80 gives profile 2,
                // index 4 and 2 channels.
                int freqIdx = (b0 >> 2) & 0x0f;
                int chanCfg = (b1 >> 6) & 0x03;
                chanCfg |= (b0 & 0x01) << 2;
                int profile = ((b0 >> 6) & 0x03) + 1;

                // Packs profile, frequency index and channels into the two-byte csd-0. The example
                // above gives 0x12 0x10.
                codecSpecificData[0] = (byte) ((profile << 3 & 0xf8) + (freqIdx >> 1 & 0x07));
                codecSpecificData[1] = (byte) ((freqIdx << 7 & 0x80) + (chanCfg << 3 & 0x78));

                int[] sampleRates = new int[] { 96000, 88200, 64000, 48000, 44100,
                        32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
                // Index 4 maps to 44100 here. Index values from 13 to 15 fall off the table and
                // end in the ArrayIndexOutOfBoundsException handler, which returns -1.
                mSampleRate = sampleRates[freqIdx];

                int[] channels = new int[] { 0, 1, 2 };
                // Only channel configurations 0 to 2 map to a count. Higher values also end in the
                // bounds handler.
                mChannel = channels[chanCfg];
            } else if (mCodecId == 86017) { // MPEG audio
                mMIME = MediaFormat.MIMETYPE_AUDIO_MPEG;
            } else if (mCodecId == 65536) { // raw PCM
                mMIME = MediaFormat.MIMETYPE_AUDIO_RAW;
            } else {
                Log.e(mTag, "Audio Codec ID Error = " + mCodecId);
                return -1;
            }

            // Devices whose Build.PRODUCT contains SOFTWARE_DECODER_PRODUCT get a named software
            // AAC decoder, whatever the MIME type.
            if (Build.PRODUCT.contains(SOFTWARE_DECODER_PRODUCT)) {
                mAudioCodec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
                Log.d(mTag, "Build.Product = " + Build.PRODUCT + " Create Audio MediaCodec by name: OMX.google.aac.decoder");
            } else {
                mAudioCodec = MediaCodec.createDecoderByType(mMIME);
                Log.d(mTag, "Build.Product = " + Build.PRODUCT + " Create Audio MediaCodec by tyoe: " + mMIME);            	
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(mTag, "ArrayIndexOutOfBoundsException:", e);
            return -1;
        } catch (Exception e) {
            Log.e(mTag, "createDecoderByType:" + mMIME + " Failed", e);
            return -1;
        }

        Log.d(mTag, "mCodecId = " + mCodecId + " mSampleRate = " + mSampleRate
                + " mChanel = " + mChannel);

        MediaFormat format = MediaFormat.createAudioFormat(mMIME, mSampleRate, mChannel);
        if (codecSpecificData != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(codecSpecificData));
        }

        try {
            mAudioCodec.configure(format, null, null, 0);
            mAudioCodec.start();

            // The legacy buffer arrays are indexed by the indices that dequeueInputBuffer and
            // dequeueOutputBuffer return in decodeFrame.
            mInputBuffers = mAudioCodec.getInputBuffers();
            mOutputBuffers = mAudioCodec.getOutputBuffers();

        } catch (Exception e) {
            e.printStackTrace();
            // The next frame creates a new codec, so this one is given back.
            mAudioCodec.release();
            return -1;
        }

        Log.d(mTag, "Audio MediaCodec Create OK " + mAudioCodec);

        return 0;
    }

    private void decodeFrame(byte[] data) {
        try {
            AudioTrack track;
            synchronized (mLock) {
                if (mFlush == 1) {
                    // The codec is flushed here on the playback thread, which owns the codec
                    // during decoding, rather than inside flush() on the caller's thread.
                    mAudioCodec.flush();
                    mFlush = 0;
                }
                // stop() may release and clear mAudioTrack while this frame decodes: the copy stays
                // usable (a released track ignores writes).
                track = mAudioTrack;
            }

            // A timeout of -1 blocks until an input buffer is free.
            int inputBufferIndex = mAudioCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                // skip the 7-byte ADTS header
                int offset = 0;
                // Strips the 7-byte ADTS header only when the frame starts with the sync bytes, so
                // MPEG and PCM frames pass through whole.
                if (data[0] == (byte) 0xff && data[1] == (byte) 0xf1) {
                    offset = 7;
                }
								
                mInputBuffers[inputBufferIndex].rewind();
                mInputBuffers[inputBufferIndex].put(data, offset, data.length - offset);

                // Queues the payload with presentation time 0 and no flags. The decoder output is
                // played in queue order.
                mAudioCodec.queueInputBuffer(inputBufferIndex, 0, data.length
                        - offset, 0, 0);

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Waits up to 5000 microseconds, and at most one output buffer is drained for each
                // input frame. Output that is not ready yet is collected on a later call.
                int outputBufferIndex = mAudioCodec.dequeueOutputBuffer(info,
                        5000);
                byte[] pcm;
                if (outputBufferIndex >= 0) {
                    pcm = new byte[info.size];
                    mOutputBuffers[outputBufferIndex].get(pcm);
                    // Resets the output buffer's position and limit before it goes back to the
                    // codec.
                    mOutputBuffers[outputBufferIndex].clear();

                    if (pcm.length > 0 && track != null) {
                        track.write(pcm, 0, pcm.length);
                    }

                    mAudioCodec.releaseOutputBuffer(outputBufferIndex, false);

                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Refreshes the array and drops this attempt. Any output still pending is
                    // collected on the next frame's dequeue.
                    mOutputBuffers = mAudioCodec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mAudioCodec.getOutputFormat();
                    Log.d(mTag, "Output format has changed to " + newFormat);
                    if (track != null) {
                        track.setPlaybackRate(newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    }
                }
            } else {
                Log.d(mTag, "failed to dequeueInputBuffer buffer");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (BufferOverflowException e) {
            e.printStackTrace();
        }
    }

    /**
     * Span from the oldest to the newest queued timestamp. For example, frames at 1000 and 4000
     * give 3000, and an empty queue gives 0.
     */
    private int getBufferedDurationMs() {
        int current = 0;
        synchronized (mLock) {
            if (mFrameList.size() != 0) {
                current = mFrameList.get(0).mTimestamp;
                current =
                        mFrameList.get(mFrameList.size() - 1).mTimestamp
                                - current;
            }
        }

        return current;
    }

    void flush() {
        synchronized (mLock) {
            // Empties the queue and wakes a waiting thread. mFlush makes the next decode flush the
            // codec, and the -1 values make getCurrentPosition return -1 until a frame is popped.
            mFrameList.clear();
            mLock.notify();
            mFlush = 1;
            mCurrentMediaPosition = -1;
            mStartPlaybackPosition = -1;
        }
    }

    void pause() {
        synchronized (mLock) {
            // Both pause and resume notify only when the state changes. Repeated calls do nothing.
            if (mPaused == 0) {
                mPaused = 1;
                mLock.notify();
            }
        }
    }

    void resume() {
        synchronized (mLock) {
            if (mPaused == 1) {
                mPaused = 0;
                mLock.notify();
            }
        }
    }

    boolean isPlaying() {
        synchronized (mLock) {
            return mPaused == 0;
        }
    }

    /**
     * Adds the wall time since the current frame was popped to its timestamp. For example, a frame
     * at 3000 popped 120 ms ago gives 3120.
     */
    int getCurrentPosition() {
        int current = -1;
        if (mCurrentMediaPosition != -1) {
            if (mPaused == 1) {
                current = mCurrentPlaybackPosition;
            } else {
                current =
                        (int) (mCurrentMediaPosition + (System
                                .currentTimeMillis() - mPositionTimestamp));

                mCurrentPlaybackPosition = current;
            }
        }
        return current;
    }

    int getRelativePosition() {
        Log.d(mTag, "mStartPlaybackPosition = " + mStartPlaybackPosition
                + " mCurrentMediaPosition = " + mCurrentMediaPosition);
        // For example, a start of 1000 and a current position of 4200 give 3200. It is 0 after
        // flush, because both values are then -1.
        return mCurrentMediaPosition - mStartPlaybackPosition;
    }

    int stop() {
        try {
            synchronized (mLock) {
                // Clears pause so that a paused consumer leaves its polling loop, then sets the
                // stop flag so that an empty queue ends the step instead of waiting.
                mPaused = 0;
                mStopped = 1;
                Log.d(mTag, "stop call mStopped = " + mStopped);
                mFrameList.clear();
                mLock.notifyAll(); // awaitDrain and enqueueFrame wait on mLock too
                
                // Removes pending steps and quits the looper, then stops and releases the codec
                // and the track. Any exception is caught and logged, and stop still returns 0.
                mPlayHandler.removeMessages(10000);
                mPlayThread.quit();
                
                if (mAudioCodec != null) {
                    mAudioCodec.stop();
                    mAudioCodec.release();
                }
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    void notifyIfDrained() {
        // Reports event 1 when the queue is empty at the time of the call.
        if (mListener != null && mFrameList.isEmpty()) {
            mListener.onEvent(1, 0, 0);
        }
    }

    /**
     * The stream has ended, so no more frames come to fill the buffer after an underrun: what is
     * queued plays now instead of waiting for DEFAULT_MIN_BUFFER_DURATION.
     */
    void endOfStream() {
        synchronized (mLock) {
            // Only acts while buffering with frames queued, and then does what the one-second
            // threshold in enqueueFrame would do.
            if (mLastEvent == 1 && !mFrameList.isEmpty()) {
                mLastEvent = 0;
                mLock.notifyAll();
                if (mListener != null) {
                    mListener.onEvent(1, 0, 0);
                }
            }
        }
    }

    void awaitDrain() {
        synchronized (mLock) {
            // Returns once buffering has ended, stop was called or the queue is empty, checking
            // every 10 ms. The wait releases mLock.
            while (mLastEvent == 1 && mStopped == 0 && !mFrameList.isEmpty()) {
                try {
                    mLock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    int enableLiveStream() {
        // Only changes how later enqueueFrame calls pace the buffer. It does not take mLock.
        this.mLiveStream = 1;
        return 0;
    }
}
