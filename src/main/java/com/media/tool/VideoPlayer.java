/*
 * Decodes an H.264 or MPEG-4 elementary stream into a Surface on its own HandlerThread, and routes
 * location packets tagged "ISPG" to a listener. feed() runs on the caller's thread: it classifies
 * each packet by its start bytes and on the first configuration unit posts a configure message. It
 * then queues each frame as a message, and blocks briefly when too many frames are pending.
 * DecoderHandler creates and starts the MediaCodec, pushes frames into it, polls for output, paces
 * each output frame against audio or a measured frame rate, and tears the codec down on stop. The
 * static activeCodecCount and codecLock keep at most one decoder alive across all players, and
 * stop() waits on them. stateLock guards the pause, flush, throttle and back-pressure state shared
 * by the two threads.
 */
package com.media.tool;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes a raw H.264 or MPEG-4 stream with MediaCodec onto a Surface.
 *
 * Packets are passed in with feed(). The first SPS (or MPEG-4 VOS header)
 * configures the decoder. Packets starting with "ISPG" carry location data
 * and are handed to the data listener instead of the decoder.
 *
 * Frames are queued to DecoderHandler, sent to MediaCodec, and then decoded
 * to the Surface.
 */
class VideoPlayer {

    /* lock guarding activeCodecCount */
    private static final Object codecLock = new Object();
    /* the number of active MediaCodec objects instantiated via MediaCodec.createDecoderByType */
    private static int activeCodecCount;

    /* it is used to print log */
    private String tag = "MT_VideoPlayer";

    /**
     * Decides which decoder the configure message creates, so it has to be set before that message
     * is posted.
     */
    private String mimeType = "video/avc";
    private final String avcMime = "video/avc";
    private final String mpeg4Mime = "video/mp4v-es";

    private Surface surface = null;

    /* only one decoder exists at a time across all players */
    private MediaCodec codec = null;
    /**
     * Filled once the codec is configured, and indexed by the index that dequeueInputBuffer
     * returns.
     */
    private ByteBuffer[] inputBuffers = null;

    private HandlerThread decoderThread = null;
    private DecoderHandler handler = null;
    private AudioPlayer audioPlayer = null;
    private int width = 1920;
    private int height = 1080;

    /**
     * Goes to 1 on the feeding thread once the configure message is posted, and to 2 on the
     * decoder thread after configure runs; frames are dropped in feed() while it is still 0.
     */
    private int configState = 0;// 0:未配置 1:正在配置 2：配置完成
    /**
     * Replaced by the bytes carried in the configure message when the handler configures the
     * codec, and passed as csd-0.
     */
    private byte[] configData = null;

    private final int nalSlice = 1;
    private final int nalIdr   = 5;
    private final int nalSei   = 6;
    private final int nalSps   = 7;

    /* total number of input frames sent to MediaCodec */
    private int inputCount = 0;
    /* total number of output frames returned by MediaCodec */
    private int outputCount = 0;

    /* pacing state */
    private long lastPaceTime = 0;
    /**
     * Presentation time of the last paced output frame, or -1 until one is seen or after a flush.
     */
    private int lastVideoTime = -1;
    /**
     * Timestamp of the first packet fed since creation or the last flush, used by
     * getPastVideoTime().
     */
    private int startVideoTime = -1;
    /**
     * Fixed pacing interval, re-estimated in feed() from the incoming packet rate.
     */
    private long frameDelayMs = 30;
    private long fpsSampleStart = -1;

    /**
     * pendingFlush bits: modeSync is cleared on the feeding side by the next key or config unit,
     * and modeAsync is cleared on the decoder side by the next frame it dequeues.
     */
    private final int modeSync = 1 << 0;
    private final int modeAsync = 1 << 1;

    /* states about lifecycle and frame distribution */
    private int pendingFlush = 0;
    /**
     * Used both as a monitor for the shared counters and flags, and as the wait/notify object for
     * pause and back-pressure.
     */
    private final Object stateLock = new Object();

    private PlayerController.FrameSink dataListener = null;

    /* 0 if playback is in progress, 1 if it's been paused */
    private int paused = 0;
    /**
     * Once set by stop(), a frame that found no free input buffer is not re-queued.
     */
    private int stopping = 0;

    /* incoming video packet rate */
    private int packetCount = 0;

    /* number of output frames released since the last flush */
    private int renderedFrames = 0;
    /* number of packets waiting to be sent to MediaCodec */
    private int pendingInputs = 0;
    /**
     * feed() waits when the pending count reaches this limit; setThrottled() changes it.
     */
    private int maxPendingInputs = 200;

    /**
     * While throttled, zero-timestamp frames are paced at throttleIntervalMs instead of
     * frameDelayMs.
     */
    private boolean throttled = false;
    private int throttleIntervalMs = 100;

    VideoPlayer(Surface surface, AudioPlayer audioPlayer) {
        this.surface = surface;
        this.audioPlayer = audioPlayer;

        // All codec calls happen on this thread, through the handler; the thread quits when the
        // stop message is handled.
        decoderThread = new HandlerThread("VideoPlayer");
        decoderThread.start();
        handler = new DecoderHandler(decoderThread.getLooper());
        Log.d(tag, "VideoPlayer Created sMediaCodecCount = " + activeCodecCount +
                "this = " + this);
    }

    /* paces rendering against the audio position or the measured frame rate */
    private void pace(int presentationTimeMsec) throws InterruptedException {
        // A zero timestamp, which is what the first frame after a flush gets, uses fixed-interval
        // pacing rather than timestamp pacing.
        if (presentationTimeMsec == 0) {
            long interval = frameDelayMs;
            synchronized (stateLock) {
                if (throttled) {
                    interval = throttleIntervalMs;
                }
            }

            // Sleeps only the remainder of the interval since the previous frame; with a 32 ms
            // interval and 10 ms already elapsed, it sleeps 22 ms.
            long diff = interval - (System.currentTimeMillis() - lastPaceTime);
            long sleep = diff > 0 ? Math.min(diff, interval) : 0;
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
            lastPaceTime = System.currentTimeMillis();
        } else {
            // The wait on the audio player is skipped for the first output frame, whose arrival
            // notifies the audio player in the output handler.
            if (outputCount > 1) {
                audioPlayer.awaitDrain();
            }

            // -1 means no audio position is available, so the frames are paced against their own
            // timestamps.
            long audioPos = audioPlayer.getCurrentPosition();
            if (audioPos == -1) {
                if (lastVideoTime == -1) {
                    lastVideoTime = presentationTimeMsec;
                } else {
                    // The gap between timestamps is the sleep, capped at 100 ms.
                    long sleep = Math.min(Math.abs(presentationTimeMsec - lastVideoTime),
                            100);
                    // When wall time since the last frame exceeds the timestamp gap, the excess is
                    // subtracted: with a 40 ms gap and 50 ms elapsed, the sleep becomes 40 - 10 =
                    // 30 ms.
                    if (presentationTimeMsec - lastVideoTime < System.currentTimeMillis() - lastPaceTime) {
                        sleep -= (System.currentTimeMillis() - lastPaceTime -
                                (presentationTimeMsec - lastVideoTime));
                    }
                    lastPaceTime = System.currentTimeMillis();
                    lastVideoTime = presentationTimeMsec;
                    if (sleep > 0) {
                        Thread.sleep(sleep);
                    }
                }
            } else {
                // Video ahead of audio gives a diff of zero or less, and the frame waits for it:
                // audio at 1000 ms and a frame at 1040 ms sleeps 40 ms, capped at 100; a late
                // frame does not wait.
                int diff = (int) (audioPos - presentationTimeMsec);
                if (diff <= 0) {
                    Thread.sleep(Math.min(Math.abs(diff), 100));
                }
                lastVideoTime = presentationTimeMsec;
            }
        }
    }

    private void dispatchLocation(byte[] data) {
        if(dataListener != null){
            // Payloads shorter than 16 bytes are logged and dropped before parsing, and nothing is
            // parsed at all without a listener.
            if (data == null || data.length < 16) {
                Log.d(tag, "Location data too short: " + (data == null ? 0 : data.length));
                return;
            }
            GpsPoint gps = TrackPointParser.parse(data);

            dataListener.onGpsData(gps);
            Log.i(tag, "data = " + gps.toString());
        } else {
            Log.d(tag, "Please set the Location Listener");
        }
    }

    /**
     * Handles MPEG-4 header packets; the packet itself still goes on to be queued as a frame by
     * feed().
     */
    private int queueSequenceHeader(byte[] data, int timestamp) {
        if(configState == 0){
            // The type is set before the configure message is sent: the handler creates the
            // decoder from it.
            mimeType = mpeg4Mime;
            Message msg = handler.obtainMessage(10001,data);
            handler.sendMessage(msg);
            configState = 1;
        }

        // Any MPEG-4 header or I-VOP is treated as a resume point after a flush.
        synchronized (stateLock) {
            if ((pendingFlush & modeSync) != 0) {
                pendingFlush = pendingFlush & ~modeSync;
            }
        }
        return 0;
    }

    /**
     * @return -1 if the unit is configuration data (SPS), 0 otherwise
     */
    private int processNalUnit(byte[] data, int timestamp) {
        // The type comes from the byte right after the four-byte start code.
        int naltype = data[4] & 0x0f;
        // After a flush, units are dropped until an IDR, SPS or SEI arrives; that unit clears the
        // bit and is processed.
        synchronized (stateLock) {
            if ((pendingFlush & modeSync) != 0) {
                if (naltype != nalIdr && naltype != nalSps && naltype != nalSei) {
                    Log.d(tag, "Skip the naltype " + naltype + " after flush");
                    return 0;
                } else {
                    pendingFlush = pendingFlush & ~modeSync;
                }
            }
        }

        // The SPS bytes become csd-0, and the -1 return makes feed() drop the packet instead of
        // queueing it as a frame.
        if(naltype == nalSps){
            Log.d(tag, "H264 Config Data Coming NALType = " + naltype);
            if(configState == 0){
                mimeType = avcMime;
                Message msg = handler.obtainMessage(10001,data);
                handler.sendMessage(msg);
                configState = 1;
            }

            return  -1;
        }

        // An SEI packet may carry an SPS ahead of the picture. This scans for the SPS and, if
        // found, configures from the bytes between its start code and the next IDR or slice start
        // code.
        if(naltype == nalSei && configState == 0){
            int state = 0, spsstart = -1, spsend = -1;
            for (int i = 0; i + 1 < data.length; i++) {
                // state holds the last four bytes seen, so it equals 1 right after a 00 00 00 01
                // start code, whose first byte is at i - 3.
                state = (state << 8) | data[i];
                if (1 == state) {  //找到一个NAL header结尾的标志
                    int nextType = data[i + 1] & 0x0F;
                    if (nalSps == nextType) {
                        // For example, an SPS start code at offset 20 gives i = 23 and spsstart =
                        // 20, and an IDR start code at offset 40 gives spsend = 40, so 20 bytes
                        // are copied.
                        spsstart = i - 3;
                        Log.d(tag, "Find SPS after SEI, Pos = " + (i - 3));
                    }
                    if (nalIdr == nextType || nalSlice == nextType) {
                        Log.d(tag, "Find NAL " + nextType + " after SEI, Pos = " + (i -
                                3));
                        spsend = i - 3;
                        break;
                    }
                }
            }
            Log.d(tag, "spsstart = " + spsstart + " spsend = " + spsend);
            // When no SPS is found, or no picture start code follows it, the decoder stays
            // unconfigured and feed() drops the packet.
            if (spsstart != -1 && spsend > spsstart) {
                byte[] sps = new byte[spsend - spsstart];
                System.arraycopy(data, spsstart, sps, 0, sps.length);

                Message msg = handler.obtainMessage(10001,sps);
                handler.sendMessage(msg);
                configState = 1;
            }

            return 0;
        }

        return 0;
    }

    /**
     * Counts released output frames whether or not they were rendered; flush() resets the count.
     */
    private int countRenderedFrame() {
        synchronized (stateLock) {
            renderedFrames++;
        }
        return 0;
    }

    /**
     * Only posts a message that logs on the decoder thread; the codec is created when the first
     * configuration unit arrives.
     */
    int start() {
        Log.d(tag, "VideoPlayer start sMediaCodecCount = " + activeCodecCount +
                "this = " + this);
        handler.sendEmptyMessage(10000);
        return 0;
    }

    /**
     * Location packets go through the same message queue as frames, so they keep stream order, are
     * held while paused and are discarded by flush().
     */
    int queueLocationPacket(byte[] data, int timestamp) {
        AudioFrame frame = new AudioFrame(data, timestamp, true);
        Message msg = handler.obtainMessage(10002,frame);
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Read when the configure message is handled, so it must be called before the first SPS or VOS
     * is fed to take effect.
     */
    void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
        Log.d(tag, "device report camera resolution " + width + "x" + height);
    }

    void setDataListener(PlayerController.FrameSink dataListener){
        this.dataListener = dataListener;
    }

    void setThrottled(boolean throttled) {
        synchronized (stateLock) {
            this.throttled = throttled;

            if (this.throttled) {
                // With the 100 ms interval this gives a limit of 3000 / 100 = 30 pending packets.
                maxPendingInputs = 3000 / throttleIntervalMs;
            } else {
                maxPendingInputs = 200;
            }
        }
    }

    /**
     * Overwritten by the handler when it configures the codec from the configure message.
     */
    void setConfigData(byte[] data){
        this.configData = data;
    }

    /**
     * Entry point for stream data. Waits briefly if too many packets are pending.
     */
    int feed(byte[] data, int timestamp) {
        // Five bytes are the minimum, because the start code and the byte after it are read below.
        if (data == null || data.length < 5) {
            return 0;
        }
        // A four-byte start code marks H.264; SPS units end here, and other units continue to be
        // queued.
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
            if (processNalUnit(data, timestamp) == -1) {
                return 0;
            }
        } else if (data[0] == 0 && data[1] == 0 && data[2] == 1 &&
                ((data[3] & 0xff) == 176 ||
                        ((data[3] & 0xff) == 182 && (data[4] & 0xc0) == 0))) {
            // A three-byte start code followed by 176 (0xB0, visual object sequence start) or by
            // 182 (0xB6, VOP start) with the top two bits of the next byte zero (an I-VOP) is
            // taken as MPEG-4 configuration or a key frame.
            queueSequenceHeader(data, timestamp);
        } else if (data[0] == 0x49 && data[1] == 0x53 && data[2] == 0x50 && data[3] == 0x47) {
            // The four-byte tag is stripped, and the rest is routed to the location listener
            // instead of the decoder.
            byte[] gpsdata = new byte[data.length - 4];
            System.arraycopy(data, 4, gpsdata, 0, gpsdata.length);
            queueLocationPacket(gpsdata, timestamp);
            return 0;
        } else {
            return 0;
        }

        // Until a configure message has been posted there is no decoder to take the frame, so it
        // is dropped.
        if(configState == 0){
            Log.d(tag, "Raw Stream Error, VOS/SPS should come first, Current Data " + data[0]+ " " + data[1]+ " " + data[2] + " " + data[3]+ " " + data[4]);
            return 0;
        }

        // Back-pressure: at the limit the caller waits once for up to 50 ms, or until the handler
        // consumes an input, and the frame is queued either way.
        synchronized (stateLock) {
            pendingInputs++;
            /* pendingInputs can change */
            if (pendingInputs >= maxPendingInputs) {
                try {
                    stateLock.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The AudioFrame holder is reused for video frames, with the location flag false.
        AudioFrame frame = new AudioFrame(data, timestamp, false);
        Message msg = handler.obtainMessage(10002,frame);
        handler.sendMessage(msg);

        packetCount++;

        // Records the first timestamp since creation or the last flush.
        if (startVideoTime == -1) {
            startVideoTime = timestamp;
        }

        if (fpsSampleStart == -1) {
            fpsSampleStart = System.nanoTime();
        }
        // Every 30 packets the rate is re-estimated: 30 packets in 1.5 s gives 20 fps and a delay
        // of 50 - 1 = 49 ms, while 30 packets in 0.5 s gives 60 fps, which is clamped to 30 and
        // gives 33 - 1 = 32 ms.
        if (packetCount % 30 == 0) {
            double fps = 30 * 1000.0 * 1000 * 1000.0 / (System.nanoTime() -
                    fpsSampleStart);

            if (fps > 30.0) {
                fps = 30.0;
            } else if (fps < 15.0) {
                fps = 15.0;
            }
            frameDelayMs = (long) (1000.0 / fps) - 1;
            fpsSampleStart = System.nanoTime();
        }
        return 0;
    }

    void flush(){
        synchronized (stateLock) {
            // Setting both bits makes the feeding side wait for a key unit, and makes the decoder
            // side zero the next frame's timestamp and skip rendering until both bits are cleared.
            pendingFlush = modeSync | modeAsync;
            renderedFrames = 0;
            pendingInputs = 0;
            lastVideoTime = -1;
            startVideoTime = -1;
            inputCount = 0;
            outputCount = 0;
            packetCount = 0;
        }
        // Drops queued frames, location packets and pending output polls; the next frame queued
        // posts a new output poll.
        handler.removeMessages(10002);
        handler.removeMessages(10003);
    }

    /**
     * The decoder thread notices the change within its 10 ms timed wait, even without the notify.
     */
    void pause(){
        synchronized (stateLock) {
            if (paused == 0) {
                paused = 1;
                stateLock.notify();
            }
        }
    }

    void resume(){
        synchronized (stateLock) {
            if (paused == 1) {
                paused = 0;
                stateLock.notifyAll();
            }
        }
    }

    boolean isRunning(){
        synchronized (stateLock) {
            return paused == 0;
        }
    }

    /**
     * Unpauses so the decoder thread is not stuck in its pause loop, then flushes so queued frames
     * are discarded before the stop message.
     */
    int stop() {
        Log.d(tag, "VideoPlayer stop sMediaCodecCount = " + activeCodecCount +
                "this = " + this);
        synchronized (stateLock) {
            paused = 0;
            stopping = 1;
            stateLock.notifyAll();
        }
        flush();
        handler.sendEmptyMessage(10004);

        /* block until MediaCodec is cleaned up */
        synchronized (codecLock) {
            // Blocks the caller until the decoder thread has released its codec and decremented
            // the shared count.
            while (activeCodecCount > 0) {
                try {
                    codecLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return 0;
    }

    int getLastVideoTime() {
        return lastVideoTime;
    }

    /**
     * Elapsed stream time, from the first fed timestamp to the last paced output timestamp; both
     * are -1 after a flush, until they are set again.
     */
    int getPastVideoTime() {
        Log.d(tag, "getPastVideoTime mLastPacketVideoTime = " + lastVideoTime +
                " mStartVideoTime = " + startVideoTime);
        return lastVideoTime - startVideoTime;
    }

    int getRenderedFrames() {
        synchronized (stateLock) {
            return renderedFrames;
        }
    }

    /**
     * Runs every codec operation on the decoder thread. One message creates and configures the
     * codec, one feeds one frame or location packet, one polls for output and reposts itself every
     * 10 ms, and one stops the codec and quits the thread.
     */
    private class DecoderHandler extends Handler {

        DecoderHandler(Looper l) {
            super(l);
            /* posted, so that it applies to the decoder thread and not to the caller's */
            post(() -> android.os.Process.setThreadPriority(-16));
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 10000:
                    Log.d(tag, "Video Decoder start Finish sMediaCodecCount = " + activeCodecCount +
                            "this = " + this);
                    break;

                // Creates and configures the decoder from the bytes in msg.obj, and ignores the
                // message once the decoder is configured.
                case 10001:
                    Log.d(tag, "MSG_VIDEO_DECODER_CONFIG sMediaCodecCount = " + activeCodecCount +
                            "this = " + this);

                    if(configState == 2){
                        Log.e(tag, "Video Decoder Has been configed");
                        break;
                    }
                    // Waits until no other player holds a decoder, then claims the single slot
                    // before creating one.
                    synchronized (codecLock) {
                        while (activeCodecCount > 0) {
                            try {
                                codecLock.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        activeCodecCount = activeCodecCount + 1;
                    }
                    try{
                        codec = MediaCodec.createDecoderByType(mimeType);
                    }catch(Exception e){
                        Log.e(tag, "createDecoderByType:"+mimeType, e);
                        codec = null;
                    }
                    // On failure the slot is given back and waiters are woken, and configState
                    // stays at 1.
                    if (codec == null) {
                        synchronized (codecLock) {
                            Log.e(tag, "mMediaCodec Create Failed, sMediaCodecCount=" +
                                    activeCodecCount);
                            if (activeCodecCount > 0) {
                                activeCodecCount--;
                            }
                            codecLock.notifyAll();
                        }
                        break;
                    }

                    Log.d(tag, "mMediaCodec Create OK mMimeString = " + mimeType +
                            " mWidth = " + width + " mHeight = " + height);
                    // Width and height come from setResolution(), or default to 1920x1080.
                    MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
                    configData = (byte[])msg.obj;
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(configData));
                    try {
                        codec.configure(format, surface, null, 0);
                        codec.start();
                        inputBuffers = codec.getInputBuffers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(tag, "Video Decoder confige Finish sMediaCodecCount = " + activeCodecCount +
                            "this = " + this);
                    // After this, frames get past the codec null check in the input message.
                    configState = 2;
                    break;

                // Decoding frames need a codec, but location packets are handled without one.
                case 10002:
                    // Location packets go to the listener with or without a decoder.
                    if (codec == null && !((AudioFrame) msg.obj).mLocation) {
                        Log.e(tag, "mMediaCodec not inited");
                        break;
                    }

                    /* implement pause */
                    synchronized (stateLock) {
                        // Pause blocks the decoder thread here, polling every 10 ms, so later
                        // frames also wait behind this one.
                        while (paused == 1) {
                            try {
                                stateLock.wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        AudioFrame frame = (AudioFrame) msg.obj;

                        if (frame.mLocation) {
                            dispatchLocation(frame.mData);
                            break;
                        }

                        synchronized (stateLock) {
                            // The first frame dequeued after a flush gets timestamp 0, so its
                            // output is paced by fixed interval.
                            if ((pendingFlush & modeAsync) != 0) {
                                pendingFlush = pendingFlush & ~modeAsync;

                                /* reset timestamp for the first frame after flush */
                                frame.mTimestamp = 0;
                            }
                        }

                        // Waits up to 5 ms for an input buffer.
                        int inIndex = codec.dequeueInputBuffer(5000);
                        // With no buffer free, the same frame goes back to the front so that the
                        // order is kept; the output poll posted below runs ahead of it and can
                        // free buffers.
                        if (inIndex < 0) {
                            /* retry the same frame first unless stopping */
                            if (stopping != 1) {
                                sendMessageAtFrontOfQueue(
                                        handler.obtainMessage(10002, frame));
                            }
                        } else {
                            // The buffer is rewound before the frame is written, and the frame
                            // must fit its capacity.
                            inputBuffers[inIndex].rewind();
                            inputBuffers[inIndex].put(frame.mData);
                            codec.queueInputBuffer(inIndex, 0, frame.mData.length,
                                    frame.mTimestamp * 1000L, 0);
                            // A consumed frame lowers the pending count and wakes a feed() that is
                            // waiting on the limit.
                            inputCount++;
                            synchronized (stateLock) {
                                pendingInputs--;
                                stateLock.notifyAll();
                            }
                        }

                        /* send message to get output as soon as possible */
                        sendMessageAtFrontOfQueue(
                                obtainMessage(10003));

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;

                // Drains at most one output frame per message, waiting up to 1 ms.
                case 10003:
                    try {
                        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
                        int outIndex = codec.dequeueOutputBuffer(bufInfo, 1000);
                        if (outIndex >= 0) {
                            // The first output frame since creation or the last flush tells the
                            // audio player that video has started.
                            if (outputCount == 0 && audioPlayer != null) {
                                audioPlayer.notifyIfDrained();
                            }

                            outputCount++;

                            // Sleeps on the decoder thread, which also delays every queued input
                            // message.
                            pace((int) (bufInfo.presentationTimeUs / 1000));

                            /* frames are not rendered while a flush is pending */
                            boolean render = pendingFlush == 0;
                            codec.releaseOutputBuffer(outIndex, render);
                            countRenderedFrame();
                        }

                        // Removing duplicates first keeps a single pending poll, which repeats
                        // every 10 ms.
                        removeMessages(10003);
                        sendEmptyMessageDelayed(10003, 10);

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

                // Frees the decoder slot for other players and ends the thread; messages still
                // queued are not handled once the looper quits.
                case 10004:
                    Log.d(tag, "MSG_VIDEO_DECODER_STOP sMediaCodecCount = " + activeCodecCount +
                            "this = " + this);

                    synchronized (stateLock) {
                        if (paused == 1) {
                            paused = 0;
                            stateLock.notifyAll();
                        }
                    }
                    // The count is decremented only if this player created a codec.
                    if(codec != null){
                        try {
                            codec.stop();
                            codec.release();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        synchronized (codecLock) {
                            if (activeCodecCount > 0) {
                                activeCodecCount--;
                            }
                            codecLock.notifyAll();
                        }
                    }
                    decoderThread.quit();
                    Log.d(tag, "Video Decoder stop Finish sMediaCodecCount = " + activeCodecCount +
                            "this = " + this);
                    break;

                default:
                    break;
            }
        }
    }
}
