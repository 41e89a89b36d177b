/*
 * A FrameLayout that plays either a recorded video file or a live stream from a remote camera,
 * driven by an Intent stored through setIntent and started by restartPlayback. In live mode it
 * asks the device over WebSocketUtil to start streaming, builds a play URL from the reply, records
 * the stream to a local file while it plays, and pings the device every 10 s. Watchdog messages on
 * one Handler catch a missing reply, buffering with no frames or a frozen position, and end the
 * session. In file mode it drives a seek bar with a 500 ms progress tick and matches playback
 * seconds to GPS points read from a track file. A push-to-talk button records AAC audio, uploads
 * it to object storage and asks the device to play it, while swipes on the video change volume or
 * seek.
 */
package com.car.control.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.car.cloud.BondListListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.AppPaths;
import com.car.control.PermissionRationale;
import com.car.control.PermissionSettingsDialog;
import com.car.control.R;
import com.car.control.cloud.CloudAuth;
import com.car.control.cloud.MapTrackView;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.monitor.VoiceRecordImage;
import com.car.control.util.AppUtils;
import com.car.control.util.TrackDecoder;
import com.car.control.util.PermissionHelper;
import com.media.tool.GLMediaPlayer;
import com.media.tool.MediaPlayerBase;
import com.media.tool.GpsPoint;
import com.media.tool.TrackPointParser;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every timer, retry and watchdog here is a message on handler, which is bound to the Looper of
 * the thread that built the view, so state is only changed on that thread. Background work such as
 * track decoding and voice upload hands its results back through handler.post.
 */
public class LiveVideoFragment extends FrameLayout implements VoiceRecordImage.VoiceRecordStateListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener, TextureView.SurfaceTextureListener,
        MapTrackView.MapListener, MediaPlayerBase.Callback {

    private static final String TAG = "Car_LiveVideoFragment";

    /**
     * Static, so an intent set on one instance is seen by every instance until it is replaced;
     * restartPlayback does nothing while it is null.
     */
    private static Intent pendingIntent = null;
    private com.car.control.monitor.VoiceRecordImage voiceButton;
    RelativeLayout voiceLayout;
    ImageView voiceLevelImage;
    /**
     * Camera selector sent with every preview request. It is compared with the first character of
     * cameraList entries, and formatted with %c to look up the label, and both stop paths put it
     * back to this starting value.
     */
    private int cameraId = 70;
    /**
     * Maps one-letter camera codes to display names; filled once in initViews and read by
     * updateCameraList for the label text.
     */
    private Map<String,String> cameraNames;
    /**
     * Single-letter codes from the latest "cl" string, in the order AppUtils.sortCameras leaves
     * them; switchCamera steps through this order.
     */
    private List<String> cameraList;
    private View shareBar;
    private View normalBar;
    private TextView cameraLabel;
    /**
     * GPS points received inside the live stream through onInfo; cleared when a live session
     * starts and when it stops.
     */
    ArrayList<com.media.tool.GpsPoint> segments = new ArrayList<com.media.tool.GpsPoint>();

    /**
     * 缓冲状态回调
     */
    @Override
    public void onBuffering(boolean start, int percent) {
        // A buffering start is reported only after 5 s, so a stall that ends sooner is cancelled
        // by removeMessages below and never shows the spinner. Example: start at 0 s and end at 3
        // s, and only MSG_BUFFERING_END runs.
        if (start) {
            Message msg = new Message();
            msg.what = MSG_BUFFERING_START;
            msg.arg1 = percent;// arg1 为百分比
            handler.sendMessageDelayed(msg, 5000);
        } else {
            handler.removeMessages(MSG_BUFFERING_START);
            handler.sendEmptyMessage(MSG_BUFFERING_END);
        }
    }

    /**
     * lastPosition holds the position seen at the previous 15 s live check; a successful start
     * sets it to -1, so the first check cannot match a real position.
     */
    long lastCheck;
    long lastPosition = 0;
    /**
     * This key pair goes into the play URL built by buildPlayUrl and into the credential provider
     * used for the voice upload.
     */
    String accessKeyId = "YOUR_ACCESS_KEY_ID";// 此处填写阿里云账号的AK
    String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";// 此处填写阿里云账号的AS
    /**
     * Endpoint, bucket and object name come from the device's reply to the start request ("ep",
     * "bk", "sf"); they stay null until a reply parses.
     */
    String ossEndpoint;
    String ossBucket;
    String ossObjectName;
    MediaRecorder voiceRecorder;
    /**
     * True from the moment the delayed voice start fires until the button is released; it gates
     * the stop branch of onStateChanged and the level polling.
     */
    boolean recordingVoice = false;
    String voiceFilePath = null;
    Toast tipToast;

    /**
     * Codes for handler messages. Every code used in dispatchMessage, including the bare 272
     * (progress tick) and 273 (duration) there, must stay distinct, because one switch handles
     * them all.
     */
    private static final int MSG_BUFFERING_START = 274;
    private static final int MSG_BUFFERING_END = 275;
    private static final int MSG_VIDEO_CLICK = 276;
    private static final int MSG_RECORD_LIMIT = 278;
    private static final int MSG_REMOVE_RECORD = 280;

    private static final int MSG_CHECK_DEVICE_STATUS = 277;
    private static final int MSG_CHECK_PLAY_TIME = 279;
    private static final int MSG_CHECK_PLAY_TIMEOUT = 284;
    private static final int MSG_CHECK_START_VOICE_RECORD = 282;
    private static final int MSG_CHECK_VOICE_LEVEL = 281;
    /**
     * Seven steps, indexed 0 to 6 by the amplitude level computed in MSG_CHECK_VOICE_LEVEL.
     */
    static int[] voiceLevelIcons = new int[]{
        R.drawable.voice_volume_1,
        R.drawable.voice_volume_2,
        R.drawable.voice_volume_3,
        R.drawable.voice_volume_4,
        R.drawable.voice_volume_5,
        R.drawable.voice_volume_6,
        R.drawable.voice_volume_7,
    };

    private View controlPanel;
    private TextView timeText;
    private TextView positionText;
    private SeekBar seekBar;
    private com.media.tool.GLMediaPlayer mediaPlayer;
    private ImageView playPauseButton;
    private ImageView recordButton;
    private ImageView snapshotButton;
    private TextView toastText;
    private TextView loadingText;

    /**
     * Set only when buffering ends in live mode, that is, once frames flow. A tap then stops the
     * session instead of retrying, and the 15 s play timeout is no longer armed.
     */
    private boolean liveStarted = false;
    private ImageView stopButton;
    private Point touchOrigin = new Point();
    private Drawable volumeIcon;
    private Toast centerToast;

    private RelativeLayout videoContainer;
    private ProgressBar loadingProgress;
    private ImageView fullScreenButton;

    private int currentVolume;
    private int maxVolume;
    private AudioManager audioManager;
    private Drawable brightnessIcon;
    private Drawable seekBackIcon;
    private Drawable seekForwardIcon;
    private ImageView onlineIcon;
    private ProgressBar connectProgress;
    private ImageView playOverlay;

    /**
     * Chooses a live stream over file playback. setIntent and handleIntent set it from the
     * "key_living" extra, and nearly every method branches on it.
     */
    private boolean livingMode = false;
    private String displayName = "";
    /**
     * Time of the first point of the loaded track; currentSegment adds whole playback seconds to
     * it to find a point.
     */
    private int baseTime;
    /**
     * Start of the current media in epoch seconds: the connect time from onPrepared for a live
     * stream, or the time parsed from a livestream file name.
     */
    private long startTimestamp = 0;
    /**
     * GPS points of a file, keyed by their time. It is null when no track is loaded, which makes
     * currentSegment return null.
     */
    private Map<Integer, com.media.tool.GpsPoint> segmentMap;
    private boolean fullScreen = false;
    private int savedBottomMargin = 0;
    private CameraPreviewView previewView;

    enum MODE {
        NUL,
        BRIGHTNESS, VOLUMN, SEEK
    }
    LiveVideoFragment.MODE touchMode;

    /**
     * Holds the view only weakly through MessageHandler, so delayed messages still in the queue do
     * not keep a detached view alive.
     */
    private final Handler handler = new MessageHandler(this);

    private String serialNum = null;
    private Context context;
    private boolean recordingVideo = false;
    /**
     * Shared retry budget for the start request: a null reply adds 1 and a 10 s timeout adds 2;
     * startMedia resets it to 0.
     */
    private int retryCount = 0;
    private static final int MSG_CONNECT_FAILED = 283;
    private static final int MSG_REQUEST_START = 285;

    private android.net.Uri mediaUri;
    private TextView audioConfirmText;
    private int playState;
    private String recordFilePath = null;
    private String lastRecordPath = null;
    /**
     * When true, the next stopLiving or stopLivingDelayed keeps the current recording instead of
     * deleting it, then clears the flag.
     */
    private boolean stopPending = false;

    private final com.car.control.util.PermissionHelper permissionHelper = new com.car.control.util.PermissionHelper();

    /**
     * 根据用户权限情况，请求录音权限
     */
    private void requestAudioPermission() {
        // A grant needs no follow-up here. Only a permission denied for good opens the settings
        // dialog; an ordinary denial just ends.
        AndPermission.with(getContext()).runtime()
                .permission(Permission.Group.MICROPHONE)
                .rationale(new PermissionRationale())
                .onGranted(list -> {
                })
                .onDenied(list -> {
                    if (AndPermission.hasAlwaysDeniedPermission(getContext(), list)) {
                        new PermissionSettingsDialog(getContext()).show(list);
                    }
                })
                .start();
    }

    /**
     * 权限管理库申请读写SD卡和录音权限
     */
    private void requestStoragePermissions() {
        //此处定义使用的权限组
        AndPermission.with(getContext()).runtime()
                .permission(Permission.Group.STORAGE, Permission.Group.MICROPHONE)
                .rationale(new PermissionRationale())
                .onGranted(list -> AppPaths.createDirs())
                .onDenied(list -> {
                    // As in requestAudioPermission, a permanent denial opens the settings dialog.
                    // A grant of storage and microphone instead creates the app folders through
                    // AppPaths.createDirs.
                    if (AndPermission.hasAlwaysDeniedPermission(getContext(), list)) {
                        new PermissionSettingsDialog(getContext()).show(list);
                    }
                })
                .start();
    }

    /**
     * 权限管理库申请读写SD卡权限
     */
    private void requestWriteStoragePermission() {
        //此处定义使用的权限组
        AndPermission.with(getContext()).runtime()
                .permission(Permission.Group.STORAGE)
                .rationale(new PermissionRationale())
                .onGranted(list -> AppPaths.createDirs())
                .onDenied(list -> {
                    // Same flow as above for storage alone, used before a snapshot is written.
                    if (AndPermission.hasAlwaysDeniedPermission(getContext(), list)) {
                        new PermissionSettingsDialog(getContext()).show(list);
                    }
                })
                .start();
    }

    /**
     * Set by updateProgress when under 500 ms remain. togglePlayPause then rewinds instead of
     * pausing, and updatePlayButton shows the play icon.
     */
    private int endState = 0;   //0: normal, 1: near end
    /**
     * Focus changes are only logged. The same listener object is passed both when transient focus
     * is requested for a voice recording and when it is abandoned on release.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = focusChange ->
            Log.d(TAG, "onAudioFocusChange:focusChange = " + focusChange);

    /**
     * Runs on each 500 ms tick (message 272) and returns at once after release has cleared the
     * player.
     */
    private void updateProgress() {
        if (mediaPlayer == null) return;
        if (!livingMode) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            // endState becomes 1 only when a known duration has under 500 ms left. Duration 10000
            // with position 9600 leaves 400, so 1; a duration of 0 (unknown) always gives 0.
            if (duration == 0 || duration - currentPosition >= 500) {
                endState = 0;
            } else {
                endState = 1;
            }
            positionText.setText(formatDuration(currentPosition));
            seekBar.setProgress(currentPosition);
            updatePlayButton();
            com.media.tool.GpsPoint segment = currentSegment();
            if (segment != null) {
                offsetSegment(segment);
            }
        } else {
            // A live stream has no seek bar; only the elapsed time is shown, in timeText.
            updatePlayButton();
            timeText.setText(formatDuration(mediaPlayer.getCurrentPosition()));
        }
    }

    private void offsetSegment(com.media.tool.GpsPoint segment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                com.media.tool.GpsPoint newSegment = new com.media.tool.GpsPoint(segment);
                newSegment.time += startTimestamp;
            }
        });
    }

    /**
     * Answer to the start request sent by startLiving. For each answer it either schedules a
     * retry, gives up, or starts playback from the storage location in the reply.
     */
    private final WebSocketUtil.ReplyCallback replyCallback = new WebSocketUtil.ReplyCallback() {

        @Override
        public void onReply(int errcode, JSONObject reply, byte[] data) {
            Log.i(TAG, "get reply, progress=" + errcode +
                    ", count=" + retryCount);
            // Any answer, even a null one, cancels the 10 s timeout armed in startLiving.
            handler.removeMessages(MSG_CONNECT_FAILED);
            if (reply == null) {
                // A null reply retries after 2 s while retryCount is below 5. Starting from 0 with
                // only null replies, that gives five retries, and the sixth null reply stops the
                // page.
                if (retryCount < 5) {
                    handler.removeMessages(MSG_CONNECT_FAILED);
                    handler.removeMessages(MSG_REQUEST_START);
                    handler.sendEmptyMessageDelayed(MSG_REQUEST_START, 2000);
                    retryCount++;
                } else {
                    Toast.makeText(getContext(), R.string.service_unavailable, Toast.LENGTH_LONG).show();
                    exitPage();
                }
                return;
            }

            // A missing or non-integer "ret" leaves result at -1, which takes the failure branch
            // below; "camid" and "cl" are optional.
            int result = -1;
            try {
                result = reply.getInt("ret");
                ossEndpoint = reply.getString("ep");
                ossBucket = reply.getString("bk");
                ossObjectName = reply.getString("sf");
                cameraId = reply.optInt("camid", 0);
                String cl = reply.optString("cl", null);
                if (cl != null) {
                    Log.d(TAG, "mCameraDir = " + cameraId + " cameralist = " + cl);
                    updateCameraList(cl);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Success starts playback, the 10 s keep-alive loop, the 200 s recording limit and
            // camera-list updates. It also clears segments and the watchdog positions left from a
            // previous session.
            if (result == 0) {
                if (loadingProgress.getVisibility() == VISIBLE) {
                    loadingText.setText(R.string.start_stream);
                    loadingText.setVisibility(VISIBLE);
                }
                //开始Living播放
                startPlayer();

                //开始启动定时查询Living状态
                requestDeviceStatus();

                //200秒后提示保存录像并停止直播
                handler.removeMessages(MSG_RECORD_LIMIT);
                // 200000 ms is the 200 s limit; removing the message first leaves one pending
                // limit even when a retry succeeds.
                handler.sendEmptyMessageDelayed(MSG_RECORD_LIMIT, 200000);
                segments.clear();
                // -1 can never equal a real position, so the first MSG_CHECK_PLAY_TIME check
                // records a position instead of reporting a freeze.
                lastCheck = lastPosition = -1;
                // From here, status pushes can update the camera list; both stop paths remove this
                // listener.
                WebSocketUtil.getInstance().addListener(cameraListCallback);
            }
            // result 无效 (a dash cam off line answers 7)
            else {
                Toast.makeText(getContext(),
                        R.string.start_stream_failed, Toast.LENGTH_LONG).show();
                exitPage();
            }
        }
    };

    /**
     * Both branches end with mediaPlayer.start and a new 272 tick; removing 272 first keeps a
     * single tick chain running.
     */
    private void startPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            // Live: any running recording is discarded and the player stopped before it is pointed
            // at the new URL, so each start begins a fresh session.
            if (livingMode) {
                deleteRecordFile();
                stopPlayer();
                mediaPlayer.setDataSource(buildPlayUrl(), false);
            } else {
                // File playback needs a URI from handleIntent. Without one nothing starts, which
                // is what happens when initViews calls this during construction.
                if (mediaUri == null) {
                    return;
                }
                String localPath = mediaUri.toString();
                prepareFile(localPath);
                parseStartTime(localPath);
                mediaPlayer.setDataSource(localPath, false);
            }
            mediaPlayer.start();
            handler.removeMessages(272);
            handler.sendEmptyMessage(272);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while a live recording runs: it stops the player's recorder, deletes the partial
     * file and clears the state, so no file is kept. mediaPlayer must be non-null whenever
     * recordingVideo is true.
     */
    private void deleteRecordFile() {
        if (!recordingVideo) {
            return;
        }
        Log.d(TAG, "delete record file: " + recordFilePath);
        mediaPlayer.stopRecord();
        File recordFile = new File(recordFilePath);
        if (recordFile.exists()) {
            boolean result = recordFile.delete();
            Log.d(TAG, "cancelLivingRecord: recordFile.delete()=" + result);
        }
        recordingVideo = false;
        recordFilePath = null;
    }

    /**
     * Only local .mp4 paths get a track. The file named by GpsPoint.trackPathOf is read and
     * decoded on a worker thread, and the result goes back through handler to onTrackLoaded, so
     * segmentMap is only touched on the handler's thread. A missing or unreadable track is only
     * logged.
     */
    private void prepareFile(String path) {
        if (path.endsWith(".mp4") && !path.startsWith("http://")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        final List<GpsPoint> track = TrackDecoder.decode(java.nio.file.Files.readAllBytes(
                                new File(com.media.tool.GpsPoint.trackPathOf(path)).toPath()), false, true, false);
                        handler.post(() -> onTrackLoaded(track));
                    } catch (IOException e) {
                        Log.d(TAG, "no track: " + e);
                    }
                }
            }.start();
        }
    }

    private void parseStartTime(String localPath) {
        // Reset first, so a file whose name lacks the live-recording prefix has no start time.
        startTimestamp = 0;
        if (localPath.contains("/livestream-")) {
            //文件名格式为 livestream-yyyyMMddHHmmss.mp4
            int fnPos = localPath.lastIndexOf("/livestream-");
            // 12 is the length of "/livestream-". The 14 characters after it must be the
            // yyyyMMddHHmmss stamp that startRecording writes, so a recording made here gets its
            // start time back when it is replayed.
            int timePos = fnPos + 12;
            String timeString = localPath.substring(timePos, timePos + 14);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date startTime = formatter.parse(timeString);
                // Parsed in the default time zone, cut to whole seconds and moved two seconds
                // earlier: a stamp that parses to 1000000 s gives startTimestamp 999998.
                startTimestamp = startTime.getTime();
                startTimestamp /= 1000L;
                startTimestamp -= 2;
                Log.d(TAG, "Current File startTime:" + startTimestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Status pushes registered after a successful start. A "cl" field rebuilds cameraList and the
     * label; other fields are ignored, and bad JSON is only printed.
     */
    private BondListListener cameraListCallback = new BondListListener() {
        @Override
        public void onUpdate(String jsonStatus) {
            try {
                JSONObject status = new JSONObject(jsonStatus);
                String cl = status.optString("cl", null);
                if (cl != null) {
                    Log.d(TAG, "mCameraDir = " + cameraId + " cameralist = " + cl);
                    updateCameraList(cl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * stopLivingDelayed resets cameraId, so the current id is saved and put back before the
     * search. The entry after the match becomes the new camera, wrapping from last to first: with
     * three cameras and a match at index 2, (2+1)%3 picks index 0. With no match, cameraId is
     * unchanged and the same camera restarts.
     */
    private void switchCamera() {
        int currentCameraId = cameraId;
        stopLivingDelayed(currentCameraId);
        cameraId = currentCameraId;
        int cameraCount = cameraList.size();
        for(int i=0;i<cameraCount;i++){
            // Compares the int id with the character code of the entry's letter.
            if (cameraId == cameraList.get(i).charAt(0)) {
                cameraId = cameraList.get((i + 1) % cameraCount).charAt(0);
                break;
            }
        }
        restartPlayback();
    }

    /**
     * Needs setIntent to have run first. Callbacks are registered again because every stop path
     * unregisters them; then the stored intent is parsed and the matching mode started.
     */
    public void restartPlayback() {
        if (pendingIntent == null) return;
        if (previewView != null && "".equals(previewView.getDeviceSn())) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.registerCallback(LiveVideoFragment.this);
        }
        handleIntent(pendingIntent);
        startMedia();
    }

    private void startMedia() {
        if (livingMode) {
            // A new session gets the full retry budget. Retries from timeouts and null replies
            // call startLiving directly and keep counting.
            retryCount = 0;
            startLiving();
        } else {
            // A file plays with its own controls: seek bar, position and play/pause, no live buttons.
            seekBar.setVisibility(VISIBLE);
            positionText.setVisibility(VISIBLE);
            playPauseButton.setVisibility(VISIBLE);
            stopButton.setVisibility(GONE);
            voiceButton.setVisibility(GONE);
            startPlayer();
        }
    }

    private String buildPlayUrl() {
        String effUrl = "url://";
        if (ossObjectName.contains("rtmp://")) {
            effUrl = ossObjectName;
        } else if (!ossEndpoint.isEmpty() && !ossBucket.isEmpty() && !ossObjectName.isEmpty()) {
            CloudAuth.init();
            effUrl = "url://";
            effUrl += "//ep=" + ossEndpoint;
            effUrl += "//bk=" + ossBucket;
            effUrl += "//file=" + ossObjectName;
            effUrl += "//id=" + accessKeyId;
            effUrl += "//secret=" + accessKeySecret;
        }
        // The secret is replaced by *** only in this log line; the returned string keeps it.
        Log.i(TAG, "MediaPlayer url = " + effUrl.replace(accessKeySecret, "***"));
        return effUrl;
    }

    /**
     * Sends the start request and arms a 10 s timeout; replyCallback or MSG_CONNECT_FAILED decides
     * what happens next. Without a serial number or the live permissions, this call returns
     * without sending anything.
     */
    private void startLiving() {
        if (serialNum == null) {
            Log.e(TAG, "mSerialNum is null, error...");
            return;
        }
        if (!permissionHelper.hasPermissions(context, com.car.control.util.PermissionHelper.LIVE_PERMISSIONS)) {
            permissionHelper.requestPermissions((Activity) context, com.car.control.util.PermissionHelper.LIVE_PERMISSIONS, 1);
            return;
        }
        // Live layout while waiting: record, snapshot, play controls and seek bar are hidden, and
        // stop and voice stay disabled until MSG_BUFFERING_END shows that frames are flowing.
        if (livingMode) {
            recordButton.setVisibility(GONE);
            snapshotButton.setVisibility(GONE);
            playOverlay.setVisibility(INVISIBLE);

            playPauseButton.setVisibility(INVISIBLE);
            seekBar.setVisibility(INVISIBLE);
            positionText.setVisibility(INVISIBLE);
            stopButton.setVisibility(VISIBLE);
            stopButton.setEnabled(false);
            if (AppUtils.isVoiceUnsupported(serialNum)) {
                voiceButton.setVisibility(GONE);
            } else {
                voiceButton.setVisibility(VISIBLE);
            }
            voiceButton.setEnabled(false);
            voiceButton.setClickable(false);
            voiceLevelImage.setImageResource(R.drawable.voice_volume_1);
            loadingProgress.setVisibility(VISIBLE);

            requestAudioPermission();
        }
        if (loadingProgress.getVisibility() == VISIBLE) {
            loadingText.setText(R.string.wait_stream);
            loadingText.setVisibility(VISIBLE);
        }
        // The 1 asks the device to start streaming from cameraId; stopLiving sends 0 with the same
        // arguments to stop it.
        WebSocketUtil.getInstance().requestPreview(serialNum, 1, " ", cameraId, replyCallback);
        //10 秒无响应，提示用户发生错误
        handler.sendEmptyMessageDelayed(MSG_CONNECT_FAILED, 10 * 1000);
        Log.d(TAG,
                "Send start Living command to device, and wait..., count="
                        + retryCount + " mCameraDir = " + cameraId);
    }

    /**
     * 播放准备完成，直播时开始录像
     */
    @Override
    public void onPrepared() {
        // The duration goes through message 273, so the handler sets the seek bar maximum and the
        // total-time text. In live mode, recording starts and the connect time becomes
        // startTimestamp, in seconds.
        int duration = mediaPlayer.getDuration();
        Message message = handler.obtainMessage(273,
                duration, 0);
        handler.removeMessages(273);
        handler.sendMessage(message);
        if (livingMode) {
            startRecording();
            startTimestamp = new Date().getTime() / 1000L;
        }
    }

    private void startRecording() {
        // recordingVideo guards against a second prepare opening a second file. The name
        // livestream-<yyyyMMddHHmmss>.mp4 in the live folder is the form parseStartTime reads
        // back.
        if (recordingVideo)
            return;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date startTime = new Date(System.currentTimeMillis());
        recordFilePath = AppUtils.getStoragePath(AppPaths.liveDir) +
                "/livestream-" + formatter.format(startTime) + ".mp4";
        mediaPlayer.startRecord(recordFilePath, 5, -1);
        recordingVideo = true;
        Log.d(TAG, "start record file: " + recordFilePath);
    }

    /**
     * 录音按钮状态变化时显示录音界面和启动、结束录音
     *
     * @param recordState 2 开始，5 完成，6 取消
     */
    @Override
    public void onStateChanged(int recordState) {
        Log.d(TAG, "onRecordState: " + recordState);
        // On press, after the microphone check, recording starts only if the button is still held
        // 500 ms later, and the stream's sound is muted in the meantime.
        if (recordState == VoiceRecordImage.STATE_ENTER_RECORDING) { //start
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                requestAudioPermission();
                return;
            }
            if (recordingVoice) return;
            // A release within 500 ms removes this message below, so a short tap never records and
            // recordingVoice stays false.
            handler.sendEmptyMessageDelayed(MSG_CHECK_START_VOICE_RECORD, 500);
            if (mediaPlayer != null) mediaPlayer.mute(true);
        } else if (recordState == VoiceRecordImage.STATE_SEND_RECORDING || recordState == VoiceRecordImage.STATE_CANCEL_RECORDING) {
            // Release and cancel always unmute, even when no recording started.
            if (mediaPlayer != null) mediaPlayer.mute(false);
            if (handler.hasMessages(MSG_CHECK_START_VOICE_RECORD)) {
                handler.removeMessages(MSG_CHECK_START_VOICE_RECORD);
            }
            if (!recordingVoice) return;
            recordingVoice = false;

            // After a failed start the recorder is already null, so nothing is stopped, but the
            // message below is still sent; MSG_REMOVE_RECORD then finds no file and does nothing.
            if (voiceRecorder != null) {
                audioManager.abandonAudioFocus(focusListener);
                voiceRecorder.stop();
                voiceRecorder.release();
                voiceRecorder = null;
            }
            // State and path travel inside the message, so the handler can choose between delete
            // and upload even after a later press replaces voiceFilePath.
            Message msg = new Message();
            msg.what = MSG_REMOVE_RECORD;
            msg.arg1 = recordState;

            msg.obj = voiceFilePath;
            handler.sendMessage(msg);
            voiceLayout.setVisibility(INVISIBLE);
            handler.removeMessages(MSG_CHECK_VOICE_LEVEL);
        }
    }

    /**
     * Removes the recording last kept by stopRecording; the path is cleared only when the file
     * existed.
     */
    private void deleteLastRecord() {
        if (lastRecordPath != null) {
            File lastRecord = new File(lastRecordPath);
            if (lastRecord.exists()) {
                boolean result = lastRecord.delete();
                Log.d(TAG, "removeRecord: recordFile.delete()=" + result);
                lastRecordPath = null;
            }
        }
    }

    /**
     * Shown after the live session has already stopped with stopPending set, so the file is
     * already kept. OK leaves it, since stopRecording returns at once when nothing records, and
     * Cancel deletes it through deleteLastRecord.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.video_saved);
        builder.setMessage(R.string.keep_record_check);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopRecording();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteLastRecord();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 停止直播录像，保留录像文件
     */
    private void stopRecording() {
        // Ends the live recording but keeps the file, storing its path in lastRecordPath so a
        // dialog's Cancel can still delete it.
        if (!recordingVideo)
            return;
        Log.d(TAG, "stop record file: " + recordFilePath);
        lastRecordPath = recordFilePath;
        mediaPlayer.stopRecord();
        recordingVideo = false;
        recordFilePath = null;
    }

    public void enterFullScreen() {
        // The full-screen switch itself is done by previewView, which must be set through
        // setCameraPreviewView first; only the button icon changes here.
        Log.d(TAG, "fullScreen: ");
        previewView.setWANFullMode(true);
        fullScreenButton.setImageResource(R.drawable.ic_exit_full_screen);
    }

    public void exitFullScreen() {
        Log.d(TAG, "exitFullScreen: ");
        previewView.setWANFullMode(false);
        fullScreenButton.setImageResource(R.drawable.btn_play_full_screen);
    }

    public void release() {
        // Clearing mediaPlayer makes every later path that checks it for null skip the player.
        // stopLiving then cancels the timers and, in live mode, asks the device to stop.
        if (mediaPlayer != null) {
            deleteRecordFile();
            stopPlayer();
            mediaPlayer.unregisterCallback(this);
            mediaPlayer = null;
            segmentMap = null;
        }
        stopLiving();
    }

    private void updatePlayButton() {
        // Shows the pause icon only while playing and not within the last 500 ms. Otherwise the
        // play icon and overlay appear and any loading indicator is hidden. In file mode
        // mediaPlayer must be non-null.
        if (livingMode) return;
        if (mediaPlayer.isPlaying() && endState == 0) {
            playPauseButton.setImageResource(R.drawable.btn_pause_selector);
            playOverlay.setVisibility(GONE);
        } else {
            playPauseButton.setImageResource(R.drawable.btn_play_selector);
            playOverlay.setVisibility(VISIBLE);
            loadingProgress.setVisibility(INVISIBLE);
            loadingText.setVisibility(INVISIBLE);
        }
    }

    private void onVideoClick() {
        // Reached from a touch that never became a swipe.
        if (!fullScreen) {
            /*
             * Handle the single-tap event.
             */
            if (!livingMode) {
                togglePlayPause();
            } else if (liveStarted) {
                // While live frames flow, a tap stops the session but keeps the recording, then
                // asks whether to keep it.
                stopPending = true;
                stopLiving();
                showExitDialog();
            } else {
                // Before frames arrive, or after a stop, a tap starts the session again.
                restartPlayback();
            }
        } else {
            if (controlPanel.getVisibility() == VISIBLE) {
                hideControls();
            } else {
                showControls();
            }
        }
    }

    private String formatDuration(long duration) {
        // Milliseconds to text, with hours only when non-zero: 3725000 ms is 3725 s, shown as
        // 1:02:05, while 65000 ms is shown as 01:05.
        duration /= 1000;
        int secs = (int) (duration % 60);
        int mins = (int) ((duration / 60) % 60);
        int hours = (int) (duration / 3600);
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, mins, secs);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
        }
    }

    private void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // Near the end (endState 1), a tap while playing rewinds to 0 and restarts the
                // tick instead of pausing.
                if (endState == 1) {
                    mediaPlayer.seekTo(0);
                    endState = 0;
                    handler.removeMessages(272);
                    handler.sendEmptyMessage(272);
                } else {
                    mediaPlayer.pause();
                }
            } else {
                mediaPlayer.start();
            }
            updatePlayButton();
        }
    }

    /**
     * Forwards each message to the view's dispatchMessage while the view is still reachable; once
     * it has been collected, messages are dropped.
     */
    static final class MessageHandler extends Handler {
        private final WeakReference<LiveVideoFragment> mView;

        public MessageHandler(LiveVideoFragment view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            LiveVideoFragment view = mView.get();
            if (view != null) {
                view.dispatchMessage(msg);
            }
        }
    }

    /**
     * Handles the messages posted to this view's handler
     */
    public void dispatchMessage(Message msg) {
        // Each timer of this view is a message code handled here. The codes that reschedule
        // themselves (272, MSG_CHECK_DEVICE_STATUS through requestDeviceStatus,
        // MSG_CHECK_PLAY_TIME, MSG_CHECK_VOICE_LEVEL) keep running until something removes them.
        switch (msg.what) {
            case 272:
                updateProgress();
                handler.sendEmptyMessageDelayed(272, 500);
                break;

            case 273:
                // arg1 is the duration in ms from onPrepared; the seek bar uses the same units as
                // getCurrentPosition.
                seekBar.setMax(msg.arg1);
                timeText.setText(formatDuration(msg.arg1));
                break;
            case MSG_BUFFERING_START:
                Log.d(TAG, "handleMessage: MSG_BUFFERING_START");
                // Needs mediaUri to be set. http sources and live sessions show the spinner in
                // different ways, and other local files show nothing.
                if (mediaUri.toString().startsWith("http")) {
                    if (mediaPlayer != null && playState != 1) {
                        loadingProgress.setVisibility(VISIBLE);
                        loadingText.setVisibility(VISIBLE);
                    }
                } else if (livingMode) {
                    int percent = msg.arg1;
                    loadingProgress.setVisibility(VISIBLE);
                    loadingText.setText(getResources().getString(R.string.buffering) + " " + percent + "%");
                    loadingText.setVisibility(VISIBLE);
                    // The 15 s play timeout is armed once, and only before the first frames;
                    // MSG_BUFFERING_END or a new frame removes it.
                    if (!liveStarted &&
                            !handler.hasMessages(MSG_CHECK_PLAY_TIMEOUT)) {
                        //最长15秒，播放超时，表明链路有异常
                        handler.sendEmptyMessageDelayed(MSG_CHECK_PLAY_TIMEOUT, 15000);
                    }
                }
                break;
            case MSG_BUFFERING_END:
                if (mediaUri.toString().startsWith("http")) {
                    loadingProgress.setVisibility(INVISIBLE);
                    loadingText.setVisibility(INVISIBLE);
                } else if (livingMode) {
                    // In live mode the end of buffering marks the session as started, enables stop
                    // and voice, and starts the 15 s frozen-stream check.
                    liveStarted = true;
                    loadingProgress.setVisibility(INVISIBLE);
                    loadingText.setVisibility(INVISIBLE);
                    stopButton.setEnabled(true);
                    voiceButton.setEnabled(true);
                    voiceButton.setClickable(true);
                    handler.removeMessages(MSG_CHECK_PLAY_TIME);
                    handler.sendEmptyMessageDelayed(MSG_CHECK_PLAY_TIME, 15 * 1000);
                    handler.removeMessages(MSG_CHECK_PLAY_TIMEOUT);
                }
                break;

            case MSG_VIDEO_CLICK:
                hideControls();
                break;
            case MSG_CHECK_DEVICE_STATUS:
                requestDeviceStatus();
                break;
            // Fires 200 s after a successful start. The session stops with stopPending set, so the
            // file is kept; OK then changes nothing and Cancel deletes it.
            case MSG_RECORD_LIMIT:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.replace_video_save);
                builder.setMessage(R.string.keep_record_check);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecording();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLastRecord();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                stopPending = true;// 先弹出对话框，再停止
                stopLiving();
                break;
            case MSG_CHECK_PLAY_TIME:
                // Rescheduling first does no harm, because stopLiving below removes the message
                // when the stream has frozen.
                handler.sendEmptyMessageDelayed(MSG_CHECK_PLAY_TIME, 15 * 1000);
                long currentPosition = mediaPlayer.getCurrentPosition();
                // A position equal to the last check, for example 30000 twice, means the stream
                // stopped advancing. stopLiving then runs with stopPending false, so the recording
                // is deleted, and the dialog only reports it.
                if (currentPosition == lastPosition) {
                    Log.d(TAG, "File size in server not changed, stop living now");
                    AlertDialog.Builder movieBuilder = new AlertDialog.Builder(getContext());
                    movieBuilder.setTitle(R.string.media_error);
                    movieBuilder.setMessage(R.string.keep_record_check);
                    movieBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecordFile();
                            onLivingStopped();
                        }
                    });
                    AlertDialog movieDialog = movieBuilder.create();
                    movieDialog.show();
                    stopLiving();
                } else {
                    lastPosition = currentPosition;
                }
                break;
            case MSG_REMOVE_RECORD:
                /**
                 * 取消时删除语音文件，否则上传语音文件
                 */
                int recordState = msg.arg1;
                String recordFile = (String) msg.obj;
                // Cancel deletes the voice file, and any other final state uploads it. Nothing
                // happens when the path is null or the file is gone.
                if (recordFile != null) {
                    final File voiceFile = new File(recordFile);
                    if (voiceFile.exists()) {
                        if (recordState == VoiceRecordImage.STATE_CANCEL_RECORDING) {
                            voiceFile.delete();
                            tipToast.setText(getResources().getString(R.string.record_cancel));
                            tipToast.show();
                            break;
                        }
                        tipToast.setText(getResources().getString(R.string.record_upload));
                        tipToast.show();
                        // The upload runs on a new thread. The file goes to ossBucket at
                        // ossEndpoint under its own name, then requestVoice tells the device where
                        // to fetch it, and its reply picks the success or failure toast.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String bucket = ossBucket;
                                OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
                                OSS oss = new OSSClient(getContext(), ossEndpoint, credentialProvider);
                                String objectName = voiceFile.getName();
                                PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectName, recordFile);
                                try {
                                    oss.putObject(putObjectRequest);
                                    WebSocketUtil.getInstance().requestVoice(
                                            serialNum, ossEndpoint, bucket,
                                            voiceFile.getName(), new WebSocketUtil.ReplyCallback() {
                                                @Override
                                                public void onReply(int progress, JSONObject reply, byte[] result) {
                                                    String text = getResources().getString(R.string.rs_success);
                                                    if (reply == null
                                                            || !reply.has("ret")
                                                            || reply.optInt("ret") != 0) {
                                                        text = getResources().getString(R.string.rs_failed);
                                                    }
                                                    tipToast.setText(text);
                                                    tipToast.show();
                                                }
                                            });
                                    // Returning from inside try still runs finally, so the local
                                    // file is deleted after a successful upload as well as after a
                                    // failed one.
                                    return;
                                } catch (ClientException e) {
                                    e.printStackTrace();
                                } catch (ServiceException e) {
                                    Log.e(TAG, e.getRequestId());
                                    Log.e(TAG, e.getErrorCode());
                                    Log.e(TAG, e.getHostId());
                                    Log.e(TAG, e.getRawMessage());
                                } finally {
                                    voiceFile.delete();
                                }
                                // Reached only when the upload threw; the failure toast is posted
                                // back to the handler's thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tipToast.setText(getResources().getString(R.string.rs_failed));
                                        tipToast.show();
                                    }
                                });
                            }
                        }).start();
                    }
                }
                break;
            case MSG_CHECK_START_VOICE_RECORD:
                // Runs 500 ms after the press, if the button is still held. A 100 ms vibration
                // marks the start, then the recorder, the overlay and level polling start.
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{0, 100}, -1);
                recordingVoice = true;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                Date startTime = new Date(System.currentTimeMillis());
                // File name: myvoice- followed by the device serial and a yyyyMMddHHmmss stamp, in
                // AppPaths.baseDir.
                voiceFilePath = AppPaths.baseDir +
                        "/myvoice-" + Build.SERIAL + formatter.format(startTime) + ".aac";

                startVoiceRecord(voiceFilePath);
                voiceLayout.setVisibility(VISIBLE);
                handler.sendEmptyMessage(MSG_CHECK_VOICE_LEVEL);
                tipToast.setText(getResources().getString(R.string.start_voice_record));
                tipToast.show();
                break;
            case MSG_CHECK_VOICE_LEVEL:
                if (voiceLayout.getVisibility() == VISIBLE && recordingVoice && voiceRecorder != null) {
                    // getMaxAmplitude gives the peak since the last call, up to 32767, scaled to
                    // 0..6: 16384 gives 3.5, so index 3, and 32767 gives 6.99, so index 6.
                    int level = (int) (7 * voiceRecorder.getMaxAmplitude() / 32768f);
                    if (level >= 6)
                        level = 6;
                    else if (level <= 0) {
                        level = 0;
                    }
                    voiceLevelImage.setImageResource(voiceLevelIcons[level]);
                    // Polls every 100 ms and stops once the overlay is hidden, recording has ended
                    // or the recorder is gone.
                    handler.sendEmptyMessageDelayed(MSG_CHECK_VOICE_LEVEL, 100);
                }
                break;
            case MSG_CONNECT_FAILED:
                // Each 10 s timeout costs 2. From 0 the request is retried at counts 0, 2 and 4,
                // and the fourth timeout, at 6, stops the page.
                if (retryCount < 6) {
                    handler.removeMessages(MSG_CONNECT_FAILED);
                    handler.removeMessages(MSG_REQUEST_START);
                    handler.sendEmptyMessageDelayed(MSG_REQUEST_START, 2000);
                    retryCount += 2;
                } else {
                    Toast.makeText(getContext(), R.string.service_unavailable, Toast.LENGTH_LONG).show();
                    exitPage();
                }
                return;
            case MSG_CHECK_PLAY_TIMEOUT:
                // 15 s of buffering with no frame ends the session.
                Toast.makeText(getContext(), R.string.play_timeout, Toast.LENGTH_LONG).show();
                exitPage();
                return;
            case MSG_REQUEST_START:
                // Shared retry path for the null-reply and timeout branches.
                startLiving();
                break;
        }
    }

    private void exitPage() {
        Log.d(TAG, "finish: ");
        // Only stops the live session. The recording is deleted unless stopPending or an earlier
        // stopRecording kept it.
        stopLiving();
    }

    void startVoiceRecord(String tmpVoiceFile) {
        // Stereo AAC in ADTS at 48 kHz and 128 kbit/s. The setters follow the order MediaRecorder
        // requires (source, format, encoder, then parameters and file) before prepare and start.
        voiceRecorder = new MediaRecorder();
        voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        voiceRecorder.setAudioChannels(2);
        voiceRecorder.setAudioSamplingRate(48000);
        voiceRecorder.setAudioEncodingBitRate(128000);
        voiceRecorder.setOutputFile(tmpVoiceFile);

        try {
            voiceRecorder.prepare();
            voiceRecorder.start();
            // Transient focus is taken only after recording has started; onStateChanged gives it
            // back on release.
            audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (RuntimeException e) {
            // start:it is called before prepare(), or it fails ("start failed.", e.g. a busy
            // microphone)
            // prepare: it is called after start() or before setOutputFormat()
            e.printStackTrace();
            stopFailedVoiceRecord(tmpVoiceFile);
        } catch (IOException e) {
            // prepare() fails
            e.printStackTrace();
            stopFailedVoiceRecord(tmpVoiceFile);
        }
    }

    /** Nothing is recording: the release of the button then stops nothing and sends nothing. */
    private void stopFailedVoiceRecord(String tmpVoiceFile) {
        // Releases the recorder and removes the empty output file; the null recorder also ends
        // MSG_CHECK_VOICE_LEVEL polling.
        voiceRecorder.release();
        voiceRecorder = null;
        new File(tmpVoiceFile).delete();
    }

    /**
     * 直播画面停止更新、用户确认后调用
     */
    public void onLivingStopped() {
    }

    public void showControls() {
        // In full screen the panel hides itself 6 s after it is shown, through MSG_VIDEO_CLICK;
        // removing the message first restarts that countdown.
        if (fullScreen) {
            handler.removeMessages(MSG_VIDEO_CLICK);
            handler.sendEmptyMessageDelayed(MSG_VIDEO_CLICK, 6000);
        }
        controlPanel.bringToFront();
        controlPanel.setVisibility(VISIBLE);
    }

    public LiveVideoFragment(Context context) {
        // All three constructors run the same initViews, so setup does not depend on which one
        // inflation uses.
        super(context);
        initViews(context);
    }

    public LiveVideoFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LiveVideoFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates video_surface into this view and wires its listeners. At this point livingMode is
     * false and mediaUri is null, so the start calls near the end change no playback; real starts
     * come from restartPlayback after setIntent.
     */
    private void initViews(final Context context) {
        this.context = context;
        cameraNames = new HashMap<>();
        cameraList = new ArrayList<>(5);
        // Keys are the single letters that updateCameraList splits from a "cl" camera list.
        cameraNames.put("F", context.getString(R.string.front_camera));
        cameraNames.put("B", context.getString(R.string.back_camera));
        cameraNames.put("L", context.getString(R.string.left_camera));
        cameraNames.put("R", context.getString(R.string.right_camera));
        cameraNames.put("I", context.getString(R.string.in_camera));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            inflater.inflate(R.layout.video_surface, this);

        voiceLayout = (RelativeLayout) findViewById(R.id.layout_voice);
        voiceLayout.setVisibility(INVISIBLE);
        connectProgress = (ProgressBar) findViewById(R.id.connect_progress);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        loadingProgress.setVisibility(INVISIBLE);
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setVisibility(INVISIBLE);
        normalBar = findViewById(R.id.bar_normal);
        shareBar = findViewById(R.id.bar_share);
        controlPanel = findViewById(R.id.control_panel);
        timeText = (TextView) findViewById(R.id.time_current);
        positionText = (TextView) findViewById(R.id.time);
        seekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        seekBar.setOnSeekBarChangeListener(this);

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!livingMode) {
                    togglePlayPause();
                }
                // In full screen, any tap on this control restarts the 6 s auto-hide countdown.
                if (fullScreen) {
                    handler.removeMessages(MSG_VIDEO_CLICK);
                    handler.sendEmptyMessageDelayed(MSG_VIDEO_CLICK, 6000);
                }
            }
        });
        playOverlay = (ImageView) findViewById(R.id.play_overlay);
        playOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storage and microphone must both be granted before anything plays; otherwise the
                // permissions are requested and this tap ends.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                    requestStoragePermissions();
                    return;
                }
                if (!livingMode) {
                    togglePlayPause();
                } else {
                    // In live mode the overlay starts a new session.
                    restartPlayback();
                }
            }
        });
        playOverlay.setVisibility(INVISIBLE);

        recordButton = (ImageView) findViewById(R.id.btn_record);
        recordButton.setVisibility(VISIBLE);
        snapshotButton = (ImageView) findViewById(R.id.btn_snapshot);
        snapshotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    requestWriteStoragePermission();
                    return;
                }
                if (previewView != null) {
                    previewView.takeSnapshot();
                }
            }
        });
        stopButton = (ImageView) findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK keeps the recording through stopRecording before exitPage stops the session;
                // nothing records by then, so the stop does not delete it. Cancel only closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.quit);
                builder.setMessage(R.string.keep_record_check);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecording();
                        exitPage();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        voiceButton = (VoiceRecordImage) findViewById(R.id.btn_voice);
        voiceButton.setVoiceRecordStateListener(this);
        voiceLevelImage = (ImageView) findViewById(R.id.level_image);

        mediaPlayer = (com.media.tool.GLMediaPlayer) findViewById(R.id.video_view);
        videoContainer = (RelativeLayout) findViewById(R.id.video_container);

        videoContainer.setOnTouchListener(this);
        fullScreenButton = (ImageView) findViewById(R.id.btn_fullscreen);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(MSG_VIDEO_CLICK);
                // Portrait counts as not full screen, so the current orientation picks the
                // direction.
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    enterFullScreen();
                } else {
                    exitFullScreen();
                }
            }
        });
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullScreenButton.setImageResource(R.drawable.btn_play_full_screen);
        } else {
            fullScreenButton.setImageResource(R.drawable.ic_exit_full_screen);
        }
        if (inflater != null) {
            // Inflated against the player's parent for layout parameters but not attached;
            // showVolumeHint uses it as the view of its toast.
            toastText = (TextView)
                    inflater.inflate(R.layout.layout_toast_text, (ViewGroup) mediaPlayer.getParent(), false);
        }
        brightnessIcon = getResources().getDrawable(R.drawable.ib_toast_brightness);
        volumeIcon = getResources().getDrawable(R.drawable.ic_volume);
        seekBackIcon = getResources().getDrawable(R.drawable.ic_seek_back);
        seekForwardIcon = getResources().getDrawable(R.drawable.ic_seek_forward);

        // All four hint icons get the bounds of brightnessIcon, so they show at one size.
        brightnessIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(),
                brightnessIcon.getIntrinsicHeight());
        volumeIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(),
                brightnessIcon.getIntrinsicHeight());
        seekBackIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(),
                brightnessIcon.getIntrinsicHeight());
        seekForwardIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(),
                brightnessIcon.getIntrinsicHeight());
        audioManager = (android.media.AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Volumes are kept times 100 so swipe steps can be finer than one system step: a
            // maximum of 15 becomes 1500, and each move event changes 1500/45 = 33 units, about a
            // third of a step.
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume *= 100;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            maxVolume *= 100;
        }
        cameraLabel = (TextView) findViewById(R.id.camera_label);
        cameraLabel.setVisibility(GONE);
        cameraLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        if (livingMode) {
            playOverlay.setVisibility(INVISIBLE);

            playPauseButton.setVisibility(INVISIBLE);
            seekBar.setVisibility(INVISIBLE);
            positionText.setVisibility(INVISIBLE);
            stopButton.setVisibility(VISIBLE);
            stopButton.setEnabled(false);

            voiceButton.setEnabled(false);
            voiceButton.setClickable(false);
            voiceLevelImage.setImageResource(R.drawable.voice_volume_1);
            loadingProgress.setVisibility(VISIBLE);

            requestAudioPermission();
        }
        playPauseButton.setVisibility(INVISIBLE);
        seekBar.setVisibility(INVISIBLE);
        positionText.setVisibility(INVISIBLE);
        stopButton.setVisibility(VISIBLE);
        stopButton.setEnabled(false);
        if (AppUtils.isVoiceUnsupported(serialNum)) {
            voiceButton.setVisibility(GONE);
        } else {
            voiceButton.setVisibility(VISIBLE);
        }
        voiceButton.setEnabled(false);
        voiceButton.setClickable(false);
        voiceLevelImage.setImageResource(R.drawable.voice_volume_1);
        if (livingMode) {
            retryCount = 0;
            startLiving();
        } else {
            startPlayer();
        }

        // For http sources the waiting text appears at once, posted so that it runs after
        // construction ends.
        if (mediaUri != null && mediaUri.toString().startsWith("http")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingProgress.setVisibility(VISIBLE);
                    loadingText.setText(R.string.wait_hlsstream);
                    loadingText.setVisibility(VISIBLE);
                }
            });
        }
        // One toast, 100 px below the top, reused for every voice message.
        tipToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        tipToast.setDuration(Toast.LENGTH_SHORT);
        tipToast.setGravity(Gravity.TOP, 0, 100);
        updatePlayButton();
        playOverlay.setVisibility(VISIBLE);
        onlineIcon = (ImageView) findViewById(R.id.device_online);
    }

    public void setCameraPreviewView(CameraPreviewView previewView) {
        // Needed by restartPlayback, snapshots and the full-screen switch.
        this.previewView = previewView;
    }

    public void setIntent(Intent intent) {
        // Only stores the intent and its live flag; nothing starts until restartPlayback.
        pendingIntent = intent;
        if (pendingIntent != null) {
            livingMode = pendingIntent.getBooleanExtra("key_living", false);
        }
    }

    private void handleIntent(Intent intent) {
        mediaUri = intent.getData();
        Log.i(TAG, "handleIntent: mIntentUri = " + mediaUri);
        // A missing URI stops the page at once.
        if (mediaUri == null) {
            exitPage();
            return;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Non-file URIs take their display name and live settings from extras: a parsed
        // key_file_name first, then key_file_time as yyyy-MM-dd HH:mm, then the raw file name. The
        // serial number is set only here, so file playback keeps whatever serial was already set.
        if (mediaUri.getScheme() == null || mediaUri.getScheme().compareTo("file") != 0) {
            String filename = intent.getStringExtra("key_file_name");
            if (filename != null) {
                displayName = FileNameUtil.parseTime(filename);
            }
            if (displayName == null) {
                if (intent.getLongExtra("key_file_time", 0) > 0) {
                    displayName = formatter.format(new Date(intent.getLongExtra("key_file_time", 0)));
                } else if (filename != null) {
                    displayName = filename;
                }
            }
            if (filename != null) {
                if (filename.endsWith(".ts")) {
                    filename = filename.replace(".ts", ".gps");
                } else if (filename.endsWith(".mp4")) {
                    filename = filename.replace(".mp4", ".gps");
                }
                String gpsUrl = "/~cache/";
                gpsUrl += filename;
                Log.i(TAG, "gps url path = " + gpsUrl);
            }
            livingMode = intent.getBooleanExtra("key_living", false);
            serialNum = intent.getStringExtra("key_living_sn");
            return;
        }
        // Local files: the name comes from the file name when FileNameUtil can parse it, otherwise
        // from the file's modification time.
        String filePath = mediaUri.toString().replace("file://", "");
        File osFile = new File(filePath);
        if ((displayName = FileNameUtil.parseTime(osFile.getName())) == null) {
            displayName = formatter.format(new Date(osFile.lastModified()));
        }
    }

    void requestDeviceStatus() {
        // Keep-alive loop: each call pings the device and schedules the next call 10 s later; the
        // stop paths end the loop by removing MSG_CHECK_DEVICE_STATUS.
        WebSocketUtil.getInstance().keepLive(serialNum, null);
        //10秒后再次查询设备状态
        handler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_STATUS, 10000);
    }

    public void hideControls() {
        controlPanel.setVisibility(INVISIBLE);
        handler.removeMessages(MSG_VIDEO_CLICK);
    }

    /**
     * Keeps or deletes the recording by stopPending, sends the stop command (0) in living mode to
     * the camera that streams, then resets camera selection and cancels every live timer and callback.
     */
    public void stopLiving() {
        Log.d(TAG, "stopLiving: --start--");
        cameraLabel.setVisibility(GONE);
        liveStarted = false;
        if (mediaPlayer != null) {
            if (stopPending) {
                stopPending = false;
                stopRecording();
            }else{
                deleteRecordFile();
            }
            stopPlayer();
            mediaPlayer.unregisterCallback(LiveVideoFragment.this);
            if (handler.hasMessages(MSG_BUFFERING_START)) {
                handler.removeMessages(MSG_BUFFERING_START);
                Log.d(TAG, "stopLiving: remove MSG_BUFFERING_START");
            }
            segmentMap = null;
        }
        // The stop request goes out at once, for the camera that was streaming, before cameraId is
        // reset.
        if (livingMode)
            WebSocketUtil.getInstance().requestPreview(serialNum, 0, " ", cameraId, null);
        cameraId = 70;
        handler.removeMessages(MSG_CHECK_DEVICE_STATUS);
        handler.removeMessages(MSG_RECORD_LIMIT);
        handler.removeMessages(MSG_CHECK_PLAY_TIME);
        segments.clear();
        Log.d(TAG, "Send stop Living command to device");
        stopButton.setEnabled(false);
        voiceButton.setEnabled(false);
        voiceButton.setClickable(false);
        loadingProgress.setVisibility(INVISIBLE);
        loadingText.setVisibility(INVISIBLE);
        // Dropping the pending reply callback keeps a late answer to an earlier start from
        // restarting playback after this stop.
        WebSocketUtil.getInstance().removePendingCallback(replyCallback);
        WebSocketUtil.getInstance().removeListener(cameraListCallback);
        handler.removeMessages(MSG_CONNECT_FAILED);
        handler.removeMessages(MSG_CHECK_PLAY_TIMEOUT);
        handler.removeMessages(MSG_REQUEST_START);
        playOverlay.setVisibility(VISIBLE);
        recordButton.setVisibility(VISIBLE);
        snapshotButton.setVisibility(VISIBLE);
    }

    private void showVolumeHint(Drawable icon, String progress) {
        // Builds one centred toast around toastText on first use and reuses it for the volume and
        // seek hints, so rapid moves update the same toast.
        if (centerToast == null) {
            centerToast = new Toast(getContext());
            centerToast.setView(toastText);
            centerToast.setDuration(Toast.LENGTH_SHORT);
            centerToast.setGravity(Gravity.CENTER, 0, 0);
        }
        toastText.setCompoundDrawables(icon, null, null, null);
        toastText.setText(progress);
        centerToast.show();
    }

    private void setShareViewVisibility(int visibility) {
        if (shareBar.getVisibility() == visibility) {
            return;
        }
        if (visibility == VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
            shareBar.setAnimation(animation);
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_top_out);
            normalBar.startAnimation(animation);
            shareBar.setVisibility(VISIBLE);
            normalBar.setVisibility(GONE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out);
            shareBar.setAnimation(animation);
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_top_in);
            normalBar.startAnimation(animation);
            shareBar.setVisibility(GONE);
            normalBar.setVisibility(VISIBLE);
        }
    }

    private void setVideoFullScreenMode(boolean full) {
        fullScreen = full;
        ViewGroup.MarginLayoutParams vlp = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
        if (full) {
            savedBottomMargin = vlp.bottomMargin;
            vlp.bottomMargin = 0;
            controlPanel.setBackgroundColor(getResources().getColor(R.color.black50));
        } else {
            vlp.bottomMargin = savedBottomMargin;
            controlPanel.setBackgroundColor(Color.WHITE);
        }
        videoContainer.setLayoutParams(vlp);
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel: 20 dp at density 3 is 60.5, cut to 60.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first move past 20 dp fixes the mode for the rest of the touch, with horizontal
        // checked first. Vertical swipes on the left half are brightness and on the right half
        // volume. The origin moves after each handled step, so dx and dy are per-event deltas, and
        // returning true consumes every event.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOrigin.x = x;
                touchOrigin.y = y;
                touchMode = MODE.NUL;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - touchOrigin.x;
                int dy = y - touchOrigin.y;
                if (touchMode == MODE.NUL) {
                    if (Math.abs(dx) > dpToPx(20)) {
                        touchMode = MODE.SEEK;
                    } else if (Math.abs(dy) > dpToPx(20)) {
                        if (touchOrigin.x < v.getWidth() / 2) {
                            touchMode = MODE.BRIGHTNESS;
                        } else {
                            touchMode = MODE.VOLUMN;
                        }
                    }
                } else {
                    // Once the mode is set, a move with no change is skipped.
                    if (Math.abs(dx) <= 0 && Math.abs(dy) <= 0) {
                        break;
                    }
                    if (touchMode == MODE.BRIGHTNESS) {

                    } else if (touchMode == MODE.VOLUMN) {
                        int offset = maxVolume / 45;
                        // A downward move, or one with no vertical change, lowers the volume; only
                        // an upward move raises it.
                        if (dy >= 0) {
                            offset = -offset;
                        }
                        currentVolume += offset;
                        if (currentVolume > maxVolume) {
                            currentVolume = maxVolume;
                        } else if (currentVolume < 0) {
                            currentVolume = 0;
                        }
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume / 100, 0);
                        showVolumeHint(volumeIcon, String.valueOf(currentVolume / 100));
                    } else if (!livingMode) {
                        // Seeking works only for files. Each move jumps 1% of the duration, for
                        // example 1200 ms per event for 120000 ms. A result below one step snaps
                        // to 0, and one past the end clamps to the duration.
                        int progress = seekBar.getProgress();
                        int cell = seekBar.getMax() / 100;
                        if (dx > 0) {
                            progress += cell;
                        } else {
                            progress -= cell;
                        }
                        if (progress > seekBar.getMax()) {
                            progress = seekBar.getMax();
                        } else if (progress < cell) {
                            progress = 0;
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.seekTo(progress);
                        }
                        seekBar.setProgress(progress);
                        if (dx > 0) {
                            showVolumeHint(seekForwardIcon, formatDuration(progress));
                        } else {
                            showVolumeHint(seekBackIcon, formatDuration(progress));
                        }
                    }
                    touchOrigin.x = x;
                    touchOrigin.y = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                // A touch that never passed 20 dp counts as a tap.
                if (touchMode == MODE.NUL) {
                    onVideoClick();
                }
                break;
        }
        return true;
    }

    private void stopPlayer() {
        // Any exception from stop is printed and ignored, so callers can stop the player in any
        // state.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek happens when the thumb is released, not during the drag; the tick restarts so
        // the position text catches up.
        int nTargetTime = seekBar.getProgress();
        if (mediaPlayer != null) {
            handler.removeMessages(272);
            handler.sendEmptyMessage(272);
            mediaPlayer.seekTo(nTargetTime);
        }
    }

    @Override
    public void onMapClick() {
    }

    @Override
    public void onMapReady() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrackCleared() {
    }

    @Override
    public void onTrackFinished() {
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onInfo(int what, int arg1, int arg2, Object obj) {
        // GPS data carried inside the live stream is parsed into a point and stored; file playback
        // uses the track file instead.
        if (what == GLMediaPlayer.INFO_GPS && livingMode && obj != null) {
            addSegment(TrackPointParser.parse((byte[]) obj));
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Losing the surface ends playback like release but keeps mediaPlayer for a later
        // restartPlayback. Returning false tells TextureView not to release the SurfaceTexture
        // itself.
        Log.i(TAG, "onSurfaceTextureDestroyed");
        if (mediaPlayer != null) {
            deleteRecordFile();
            stopPlayer();
            mediaPlayer.unregisterCallback(this);
        }
        stopLiving();
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged to width = " + width + " height = " + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Each new frame shows the stream is alive: it cancels the play timeout and any pending
        // buffering notice, and hides the spinner.
        handler.removeMessages(MSG_CHECK_PLAY_TIMEOUT);
        handler.removeMessages(MSG_BUFFERING_START);
        if (loadingProgress.getVisibility() == VISIBLE) {
            loadingProgress.setVisibility(INVISIBLE);
            loadingText.setVisibility(INVISIBLE);
        }
    }

    public void stopLivingDelayed(final int cameraId) {
        // Same teardown as stopLiving, except that cameraId is reset first. The stop request for
        // the old camera is sent 2 s later by a posted runnable, which none of the removeMessages
        // calls here cancel. switchCamera uses this before it starts the next camera.
        Log.d(TAG, "stopLiving: --start--");
        this.cameraId = 70;
        cameraLabel.setVisibility(GONE);
        liveStarted = false;
        if (mediaPlayer != null) {
            if (stopPending) {
                stopPending = false;
                stopRecording();
            }else{
                deleteRecordFile();
            }
            stopPlayer();
            mediaPlayer.unregisterCallback(LiveVideoFragment.this);
            if (handler.hasMessages(MSG_BUFFERING_START)) {
                handler.removeMessages(MSG_BUFFERING_START);
                Log.d(TAG, "stopLiving: remove MSG_BUFFERING_START");
            }
            segmentMap = null;
        }
        if (livingMode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebSocketUtil.getInstance().requestPreview(serialNum, 0, " ", cameraId, null);
                }
            }, 2000);
        }
        handler.removeMessages(MSG_CHECK_DEVICE_STATUS);
        handler.removeMessages(MSG_RECORD_LIMIT);
        handler.removeMessages(MSG_CHECK_PLAY_TIME);
        segments.clear();
        Log.d(TAG, "Send stop Living command to device");
        stopButton.setEnabled(false);
        voiceButton.setEnabled(false);
        voiceButton.setClickable(false);
        loadingProgress.setVisibility(INVISIBLE);
        loadingText.setVisibility(INVISIBLE);
        WebSocketUtil.getInstance().removePendingCallback(replyCallback);
        WebSocketUtil.getInstance().removeListener(cameraListCallback);
        handler.removeMessages(MSG_CONNECT_FAILED);
        handler.removeMessages(MSG_CHECK_PLAY_TIMEOUT);
        handler.removeMessages(MSG_REQUEST_START);
        playOverlay.setVisibility(VISIBLE);
        recordButton.setVisibility(VISIBLE);
        snapshotButton.setVisibility(VISIBLE);
    }

    public int addSegment(com.media.tool.GpsPoint segment) {
        // Invalid points are dropped, returning -1; valid ones are appended to segments, returning
        // 0.
        if (!segment.isValid()) {
            return -1;
        }
        offsetSegment(segment);
        segments.add(segment);
        return 0;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onTrackLoaded(List<com.media.tool.GpsPoint> gpsTrack) {
        // Runs on the handler thread, posted from prepareFile. A null or empty track leaves
        // segmentMap unchanged. Otherwise points are keyed by time, a later point with the same
        // time replacing an earlier one, and the first point's time becomes baseTime.
        if (gpsTrack == null || gpsTrack.size() <= 0) {
            return;
        }
        segmentMap = new HashMap<>();
        com.media.tool.GpsPoint firstSegment = gpsTrack.get(0);
        baseTime = firstSegment.time;
        for (com.media.tool.GpsPoint segment : gpsTrack) {
            segmentMap.put(segment.time, segment);
        }
    }

    private com.media.tool.GpsPoint currentSegment() {
        // Only exact second matches are found: baseTime 1000 and position 12500 ms give key 1012,
        // and a second with no point returns null.
        if (segmentMap == null)
            return null;
        int playtime = mediaPlayer.getCurrentPosition() / 1000;
        int timeStamp = baseTime + playtime;
        return segmentMap.get(timeStamp);
    }

    public void updateConnectionView(boolean connected) {
        // Connected: the offline indicators are cleared, and the overlay shown, only if one of
        // them was showing. Disconnected: the overlay is hidden, and the spinner shows unless the
        // socket closed with CLOSE_SOCKET_T_EXCEPTION, in which case the offline icon shows.
        if (connected) {
            if (onlineIcon.getVisibility() == VISIBLE ||
                    connectProgress.getVisibility() == VISIBLE) {
                onlineIcon.setVisibility(GONE);
                connectProgress.setVisibility(GONE);
                playOverlay.setVisibility(VISIBLE);
                loadingProgress.setVisibility(INVISIBLE);
            }
        } else {
            playOverlay.setVisibility(GONE);
            if (WebSocketUtil.getState()
                    != WebSocketUtil.CLOSE_SOCKET_T_EXCEPTION) {
                connectProgress.setVisibility(VISIBLE);
                onlineIcon.setVisibility(GONE);
            } else {
                connectProgress.setVisibility(GONE);
                onlineIcon.setVisibility(VISIBLE);
            }
        }
    }

    protected void updateCameraList(final String cl) {
        // Each character of cl becomes one entry, so "FB" gives ["F", "B"] before sorting. The
        // label names the current camera by formatting cameraId as a character, and it shows only
        // with more than one camera, when a tap on it can switch.
        cameraList.clear();
        for (int i = 0; i < cl.length(); i++) {
            cameraList.add(cl.substring(i, i + 1));
        }
        AppUtils.sortCameras(cameraList);
        Log.d(TAG, "mCameraLists.size() = " + cameraList.size());
        if (cameraList.size() > 1) {
            cameraLabel.setText(cameraNames.get(String.format("%c",cameraId)));
            cameraLabel.setVisibility(VISIBLE);
        } else {
            cameraLabel.setVisibility(GONE);
        }
    }
}
