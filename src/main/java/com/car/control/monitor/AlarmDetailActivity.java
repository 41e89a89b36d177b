/*
 * Shows one stored alarm message from a car device: the sender's display name, the alarm type, the
 * time, a map pin with a reverse-geocoded address, and up to three captures labelled front, rear
 * and inside. loadAlarmFromIntent reads the message from cloud storage, resets every capture slot
 * to a "downloading" state and asks AlarmMsgManager to fetch the media. Results arrive through
 * onPhotoUrls, onVideoUrls, the download callbacks and the thumbnail cache callback; all of them
 * write the shared path fields and update the views. Failed downloads are retried through the
 * handler until a per-camera attempt count reaches three. Downloaded local paths are written back
 * into the stored message so later visits can use them.
 */
package com.car.control.monitor;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.common.ThumbnailCache;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.AccountManager;
import com.car.control.cloud.AlarmMonitor;
import com.car.control.cloud.MapTrackView;
import com.car.control.util.DownloadManager;
import com.car.control.util.DownloadTask;
import com.media.tool.GpsPoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that acts as its own geocoder, thumbnail, media-URL and download listener, so all these
 * callbacks share the path fields and attempt counters declared below.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AlarmDetailActivity extends BaseActivity implements
        OnGetGeoCoderResultListener, ThumbnailCache.ThumbnailListener,
        AlarmMsgManager.PhotoUrlsCallback, AlarmMsgManager.VideoUrlsCallback, DownloadManager.DownloadListener {

    private TextView deviceView;

    private TextView titleView;

    private TextView timeView;

    private ImageView frontCaptureView;

    private ImageView rearCaptureView;

    private ImageView insideCaptureView;

    private ImageView frontVideoIcon;

    private ImageView rearVideoIcon;

    private ImageView insideVideoIcon;

    private TextView frontTipsView;

    private TextView rearTipsView;

    private TextView insideTipsView;

    private LinearLayout frontCaptureWrapper;

    private LinearLayout rearCaptureWrapper;

    private LinearLayout insideCaptureWrapper;

    /**
     * Each of the six path fields holds null, a remote URL starting with "http", a local file
     * path, or the marker "no_mapping_key", which marks that slot as given up after repeated
     * download failures.
     */
    private String frontPhotoPath;

    private String rearPhotoPath;

    private String insidePhotoPath;

    private String frontVideoPath;

    private String rearVideoPath;

    private String insideVideoPath;

    private MapTrackView mapView;

    private GeoCoder geoCoder;

    /**
     * The message currently shown; onDownloadEnd rewrites its JSON content with local file paths
     * and saves it back through CloudStorage.
     */
    private CloudData.CloudMessage alarmRecord;

    /**
     * Download attempts per camera, counted in onDownloadStart from the task tag prefix. A
     * camera's photo and video share one counter, and loadAlarmFromIntent resets all three to
     * zero.
     */
    private int frontDownloadCount = 0;
    private int rearDownloadCount = 0;
    private int insideDownloadCount = 0;

    /**
     * Created on the thread that builds the activity, which is the main thread, so download
     * callbacks can post here to touch views. Codes 256, 257 and 259 carry a progress percentage
     * in arg1 for the front, rear and inside slots; 258 carries a DownloadTask to queue again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 256: {
                    //正在下载前面文件
                    frontTipsView.setText(getString(R.string.alarm_capture_downloading) + " " + msg.arg1 + "%");
                    break;
                }
                case 257: {
                    //正在下载后面文件
                    rearTipsView.setText(getString(R.string.alarm_capture_downloading) + " " + msg.arg1 + "%");
                    break;
                }
                case 259: {
                    //正在下载内部文件
                    insideTipsView.setText(getString(R.string.alarm_capture_downloading) + " " + msg.arg1 + "%");
                    break;
                }
                // Reached only through the delayed retry that onDownloadEnd posts; the task is a
                // copy of the failed one.
                case 258: {
                    //下载失败，重新加入下载队列
                    DownloadTask task = (DownloadTask) msg.obj;
                    DownloadManager.getInstance().addTask(task);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Loads one alarm by row id and resets the screen for it. It runs from onCreate and again from
     * onNewIntent, so every piece of per-alarm state must be cleared here before new media is
     * fetched.
     */
    private void loadAlarmFromIntent(Intent intent) {
        // A missing extra defaults to -1, and any negative id leaves the screen untouched.
        long rowId = intent.getLongExtra("key_msg_id", -1);
        if (rowId >= 0) {
            // Without a WebSocketUtil instance the activity closes instead of showing anything.
            if (WebSocketUtil.getInstance() == null) {
                finish();
            } else {
                CloudStorage storage = AccountManager.getStorage();
                // A null storage is treated the same as a missing row: the error is logged and the
                // views keep their previous contents.
                CloudData.CloudMessage msg = (storage != null) ? storage.loadMessage(rowId) : null;
                if (msg == null) {
                    Log.e("AlarmDetailActivity", "Msg of rowId:" + rowId
                            + " is null");
                } else {
                    AlarmMonitor.getInstance().markRead(msg);

                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    // The default preferences map a sender id to a user-chosen name; an empty or
                    // missing name falls back to the raw sender id.
                    String name = pref.getString(msg.from, null);
                    if (name != null && name.length() > 0) {
                        deviceView.setText(name);
                    } else {
                        deviceView.setText(msg.from);
                    }

                    // The message time is in seconds and is multiplied by 1000 because Date takes
                    // milliseconds; the long literal keeps the product from overflowing int.
                    Date date = new Date(msg.time * 1000L);
                    timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .format(date));
                    try {
                        JSONObject jobj = new JSONObject(msg.content);
                        if (jobj.has("alarmType")) {
                            int alarmType = jobj.getInt("alarmType");
                            // Types 0, 1, 4 and 5 get fixed localized titles. Any other type uses
                            // the message's "text" field, which optString returns as an empty
                            // string when it is absent.
                            String alarmText = (alarmType == 0) ? AlarmDetailActivity.this.getResources().getString(R.string.start_alarm)
                                    : (alarmType == 1) ? AlarmDetailActivity.this.getResources().getString(R.string.shake_alarm)
                                    : (alarmType == 4) ? AlarmDetailActivity.this.getResources().getString(R.string.image_alarm)
                                    : (alarmType == 5) ? AlarmDetailActivity.this.getResources().getString(R.string.video_alarm) : jobj.optString("text");
                            titleView.setText(alarmText);
                        } else {
                            String title = jobj.optString("text");
                            if (title != null) {
                                titleView.setText(title);
                            }
                        }

                        // Coordinates are stored as integers in millionths of a degree, so
                        // 31230416 becomes 31.230416. getInt throws when "lat" or "lng" is
                        // missing; the catch below then skips the map pin and geocoding, but the
                        // media reset after the try still runs.
                        double latitude = jobj.getInt("lat") / 1E6;
                        double longitude = jobj.getInt("lng") / 1E6;
                        // optInt yields 0 when "coordtype" is missing.
                        int coordinateType = jobj.optInt("coordtype");

                        LatLng location = new LatLng(latitude, longitude);
                        // Only the geocoder query uses the converted point. KIND_NONE values are
                        // converted from raw GPS and KIND_TWO values from the COMMON type; any
                        // other kind is passed through unchanged.
                        if (coordinateType == GpsPoint.KIND_NONE) {
                            CoordinateConverter converter = new CoordinateConverter();
                            converter.from(CoordinateConverter.CoordType.GPS);
                            converter.coord(location);
                            location = converter.convert();
                        } else if (coordinateType == GpsPoint.KIND_TWO) {
                            CoordinateConverter converter = new CoordinateConverter();
                            converter.from(CoordinateConverter.CoordType.COMMON);
                            converter.coord(location);
                            location = converter.convert();
                        }

                        // The map gets the unconverted coordinates with the coordinate type in
                        // kind.
                        GpsPoint gps = new GpsPoint();
                        gps.latitude = latitude;
                        gps.longitude = longitude;
                        gps.kind = coordinateType;
                        mapView.showPoint(gps, true);

                        // Get address
                        geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                                .location(location));
                    } catch (Exception e) {
                        // Log.e rejects a null message, so an exception without a message would
                        // throw again from here.
                        Log.e("AlarmDetailActivity", e.getMessage());
                        e.printStackTrace();
                    }
                    // This reset must come before fetchAlarmMedia, because the fetch callbacks
                    // write these same fields. Without it, a second alarm opened through
                    // onNewIntent would inherit the first alarm's paths, attempt counts and
                    // thumbnails.
                    frontDownloadCount = rearDownloadCount = insideDownloadCount = 0;
                    frontPhotoPath = rearPhotoPath = insidePhotoPath = null;
                    frontVideoPath = rearVideoPath = insideVideoPath = null;
                    // Every slot starts visible with only its "downloading" tip shown. Wrappers
                    // are hidden later, only when a slot turns out to have no media.
                    frontCaptureWrapper.setVisibility(View.VISIBLE);
                    rearCaptureWrapper.setVisibility(View.VISIBLE);
                    insideCaptureWrapper.setVisibility(View.VISIBLE);
                    frontVideoIcon.setVisibility(View.GONE);
                    rearVideoIcon.setVisibility(View.GONE);
                    insideVideoIcon.setVisibility(View.GONE);
                    frontCaptureView.setVisibility(View.GONE);
                    frontTipsView.setVisibility(View.VISIBLE);
                    frontTipsView.setText(R.string.alarm_capture_downloading);
                    rearCaptureView.setVisibility(View.GONE);
                    rearTipsView.setVisibility(View.VISIBLE);
                    rearTipsView.setText(R.string.alarm_capture_downloading);
                    insideCaptureView.setVisibility(View.GONE);
                    insideTipsView.setVisibility(View.VISIBLE);
                    insideTipsView.setText(R.string.alarm_capture_downloading);

                    // Set before the fetch so that onDownloadEnd always has the record it
                    // rewrites.
                    alarmRecord = msg;
                    // init is called before getInstance on every load, including the reload from
                    // onNewIntent.
                    AlarmMsgManager.init();
                    // The activity is passed for each callback role the manager accepts, which
                    // routes photo URLs, video URLs and download events back into the methods
                    // below.
                    AlarmMsgManager.getInstance().fetchAlarmMedia(msg, this, this, this);
                }
            }
        }
    }

    /**
     * Splits a local path at its last slash: "/sdcard/alarm/Fa.jpg" gives the folder
     * "/sdcard/alarm" and the name "Fa.jpg". PhotoActivity receives them as separate extras.
     */
    private void openPhotoViewer(String photoPath) {
        if (photoPath != null) {
            int index = photoPath.lastIndexOf("/");
            String current = photoPath.substring(index + 1);
            String parent = photoPath.substring(0, index);
            Intent intent = new Intent(AlarmDetailActivity.this, PhotoActivity.class);
            intent.putExtra("key_photo_path", parent);
            intent.putExtra("key_photo_current", current);
            // A failed launch is only printed, so a tap that cannot be handled leaves the user on
            // this screen.
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The action bar's own title is set to the "back" string next to the up indicator, while the
     * real title is shown centered in a separate custom TextView.
     */
    private void setupActionBar(String title, int rid) {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true); // Enable logo button back
        // setHomeAsUpIndicator exists only from API 18, so older devices keep the default up
        // arrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(rid);  // Set up indicator
        }

        actionBar.setTitle(R.string.back);

        actionBar.setDisplayShowTitleEnabled(true); // Show title
        actionBar.setDisplayShowHomeEnabled(false); // Hide logo


        TextView view = new TextView(this);
        view.setText(title);
        view.setTextColor(0xffffffff);
        // getDimension returns pixels, so the size unit is given as COMPLEX_UNIT_PX to avoid
        // scaling the value a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
        android.app.ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        actionBar.setCustomView(view, params);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void openVideoPlayer(String videoPath) {
        if (videoPath != null) {
            File mediaFile = new File(videoPath);
            Intent intent = new Intent(AlarmDetailActivity.this, VideoActivity.class);
            intent.setDataAndType(Uri.fromFile(mediaFile), "video/*");
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts every attempt for a camera, including the first. With the limit of three in
     * onDownloadEnd, a camera gets at most three tries before it is marked "no_mapping_key".
     */
    @Override
    public void onDownloadStart(DownloadTask task) {
        Log.i("AlarmDetailActivity", "onDownloadStart");
        if (task.getTag() != null) {
            if (task.getTag().startsWith("F")) {
                frontDownloadCount++;
            }
            if (task.getTag().startsWith("B")) {
                rearDownloadCount++;
            }
            if (task.getTag().startsWith("I")) {
                insideDownloadCount++;
            }

        }
    }

    /**
     * Download progress may be reported off the main thread, so each value is sent to the handler
     * rather than written to the tip views directly.
     */
    @Override
    public void onDownloadProgress(DownloadTask task, int progress) {
        Log.i("AlarmDetailActivity", "onDownloadProgress:" + task.getTag() + " progress = " + progress);
        if (task.getTag().startsWith("F")) {
            Message msg = new Message();
            msg.what = 256;
            msg.arg1 = progress;
            handler.sendMessage(msg);

        }
        if (task.getTag().startsWith("B")) {
            Message msg = new Message();
            msg.what = 257;
            msg.arg1 = progress;
            handler.sendMessage(msg);

        }
        if (task.getTag().startsWith("I")) {
            Message msg = new Message();
            msg.what = 259;
            msg.arg1 = progress;
            handler.sendMessage(msg);

        }
    }

    /**
     * On success the finished local file replaces that slot's path while the other two slots keep
     * their current values. The file's local path is then written into the message JSON and saved.
     * The suffix picks the video keys (videourl, videourlrear, videourlinside) or the photo keys
     * (imgurl, imgurlrear, imgurlinside).
     */
    @Override
    public void onDownloadEnd(DownloadTask task, boolean succeed) {
        Log.i("AlarmDetailActivity", "onDownloadEnd:succeed = " + succeed);
        if (succeed) {
            if (task.getTag() != null) {
                if (task.getPath().endsWith(".mp4")) {
                    JSONObject json = null;
                    if (task.getTag().startsWith("F")) {
                        // Replays the video callback with the local path, which now fails the
                        // "http" check, so the thumbnail cache is queried for the downloaded file.
                        onVideoUrls(task.getPath(), rearVideoPath, insideVideoPath);
                        try {
                            // The JSON is parsed again from alarmRecord.content each time, so
                            // earlier successful downloads stay in the saved content.
                            json = new JSONObject(alarmRecord.content);
                            json.put("videourl", task.getPath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        alarmRecord.content = content;
                        CloudStorage storage = AccountManager.getStorage();
                        if (storage != null) {
                            // Saving the content lets a later load of this message find local
                            // paths instead of remote URLs.
                            storage.setMessageContent(alarmRecord.id, content);
                        }
                    }
                    if (task.getTag().startsWith("B")) {
                        onVideoUrls(frontVideoPath, task.getPath(), insideVideoPath);
                        try {
                            json = new JSONObject(alarmRecord.content);
                            json.put("videourlrear", task.getPath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        alarmRecord.content = content;
                        CloudStorage storage = AccountManager.getStorage();
                        if (storage != null) {
                            storage.setMessageContent(alarmRecord.id, content);
                        }
                    }
                    if (task.getTag().startsWith("I")) {
                        onVideoUrls(frontVideoPath, rearVideoPath, task.getPath());
                        try {
                            json = new JSONObject(alarmRecord.content);
                            json.put("videourlinside", task.getPath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        alarmRecord.content = content;
                        CloudStorage storage = AccountManager.getStorage();
                        if (storage != null) {
                            storage.setMessageContent(alarmRecord.id, content);
                        }
                    }
                } else if (task.getPath().endsWith(".jpg")) {
                    JSONObject json = null;
                    if (task.getTag().startsWith("F")) {
                        // Same flow as the video branch above, using the photo callback and the
                        // photo keys.
                        onPhotoUrls(task.getPath(), rearPhotoPath, insidePhotoPath);
                        try {
                            json = new JSONObject(alarmRecord.content);
                            json.put("imgurl", task.getPath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        alarmRecord.content = content;
                        CloudStorage storage = AccountManager.getStorage();
                        if (storage != null) {
                            storage.setMessageContent(alarmRecord.id, content);
                        }
                    }
                    if (task.getTag().startsWith("B")) {
                        onPhotoUrls(frontPhotoPath, task.getPath(), insidePhotoPath);
                        try {
                            json = new JSONObject(alarmRecord.content);
                            json.put("imgurlrear", task.getPath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        alarmRecord.content = content;
                        CloudStorage storage = AccountManager.getStorage();
                        if (storage != null) {
                            storage.setMessageContent(alarmRecord.id, content);
                        }
                    }
                    if (task.getTag().startsWith("I")) {
                        onPhotoUrls(frontPhotoPath, rearPhotoPath, task.getPath());
                        try {
                            json = new JSONObject(alarmRecord.content);
                            json.put("imgurlinside", task.getPath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        alarmRecord.content = content;
                        CloudStorage storage = AccountManager.getStorage();
                        if (storage != null) {
                            storage.setMessageContent(alarmRecord.id, content);
                        }
                    }
                }

            }
        } else if (task.getTag() != null) {
            //下载失败，按照失败次数处理
            if (task.getPath().endsWith(".mp4")) {
                if (task.getTag().startsWith("F")) {
                    // Reaching three attempts gives up: the slot gets the "no_mapping_key" marker,
                    // and onVideoUrls then shows "no capture" and hides the wrapper. The example
                    // for three attempts is fail at 1, retry; fail at 2, retry; fail at 3, stop.
                    if (frontDownloadCount >= 3) {

                        onVideoUrls("no_mapping_key", rearVideoPath, insideVideoPath);

                    } else {
                        // A copy of the task is queued, not the finished one itself, and it is
                        // sent back to DownloadManager one second later through the handler's code
                        // 258. These pending retries are dropped in onDestroy.
                        Message msg = handler.obtainMessage(258, task.copy());
                        handler.sendMessageDelayed(msg, 1000);   //1s后重新下载一次
                    }
                }

                if (task.getTag().startsWith("B")) {
                    if (rearDownloadCount >= 3) {

                        onVideoUrls(frontVideoPath, "no_mapping_key", insideVideoPath);

                    } else {
                        Message msg = handler.obtainMessage(258, task.copy());
                        handler.sendMessageDelayed(msg, 1000);   //1s后重新下载一次
                    }
                }

                if (task.getTag().startsWith("I")) {
                    if (insideDownloadCount >= 3) {

                        onVideoUrls(frontVideoPath, rearVideoPath, "no_mapping_key");

                    } else {
                        Message msg = handler.obtainMessage(258, task.copy());
                        handler.sendMessageDelayed(msg, 1000);   //1s后重新下载一次
                    }
                }
            } else if (task.getPath().endsWith(".jpg")) {
                // The photo branch follows the same limit of three and the same one-second retry.
                // It shares the camera's counter with that camera's video, so failures of both
                // kinds add up toward the same limit.
                if (task.getTag().startsWith("F")) {
                    if (frontDownloadCount >= 3) {

                        onPhotoUrls("no_mapping_key", rearPhotoPath, insidePhotoPath);

                    } else {
                        Message msg = handler.obtainMessage(258, task.copy());
                        handler.sendMessageDelayed(msg, 1000);   //1s后重新下载一次
                    }
                }

                if (task.getTag().startsWith("B")) {
                    if (rearDownloadCount >= 3) {

                        onPhotoUrls(frontPhotoPath, "no_mapping_key", insidePhotoPath);

                    } else {
                        Message msg = handler.obtainMessage(258, task.copy());
                        handler.sendMessageDelayed(msg, 1000);   //1s后重新下载一次
                    }
                }

                if (task.getTag().startsWith("I")) {
                    if (insideDownloadCount >= 3) {

                        onPhotoUrls(frontPhotoPath, rearPhotoPath, "no_mapping_key");

                    } else {
                        Message msg = handler.obtainMessage(258, task.copy());
                        handler.sendMessageDelayed(msg, 1000);   //1s后重新下载一次
                    }
                }
            }
        }
    }

    /**
     * Called by ThumbnailCache when a thumbnail is ready. Only frame index 3 is handled, which is
     * the index this class passes to getBitmap. Only URLs equal to one of the six current paths
     * are accepted, so results for an alarm shown earlier are ignored.
     */
    @Override
    public void onThumbnailCacheDone(String url, String key, int frmIndex, Bitmap bitmap) {
        Log.i("AlarmDetailActivity", "onThumbnailCacheDone:url = " + url + " ,key= " + key + " ,type = " + frmIndex + " ,bitmap = " + bitmap);
        if (frmIndex != 3) {
            return;
        }
        if ((frontPhotoPath != null && frontPhotoPath.equals(url))
                || (rearPhotoPath != null && rearPhotoPath.equals(url))
                || (insidePhotoPath != null && insidePhotoPath.equals(url))
                || (frontVideoPath != null && frontVideoPath.equals(url))
                || (rearVideoPath != null && rearVideoPath.equals(url))
                || (insideVideoPath != null && insideVideoPath.equals(url))) {
            if (bitmap != null) {
                // The camera letter is read 22 characters from the end of the URL. For a name
                // ending in "Fxxxxxxxxxxxxxxxxx.mp4", that is 'F' followed by 17 characters and
                // ".mp4", which makes 21. A URL shorter than 22 characters would make substring
                // throw.
                if (url.substring(url.length() - 22, url.length() - 21).equals("F")) {
                    frontTipsView.setVisibility(View.GONE);
                    frontCaptureView.setVisibility(View.VISIBLE);
                    frontCaptureView.setImageBitmap(bitmap);
                    // The play badge is shown only for video thumbnails, so a tap is known to open
                    // the player.
                    if (url.endsWith("mp4")) {
                        frontVideoIcon.setVisibility(View.VISIBLE);
                    }
                }
                if (url.substring(url.length() - 22, url.length() - 21).equals("B")) {
                    rearTipsView.setVisibility(View.GONE);
                    rearCaptureView.setVisibility(View.VISIBLE);
                    rearCaptureView.setImageBitmap(bitmap);
                    if (url.endsWith("mp4")) {
                        rearVideoIcon.setVisibility(View.VISIBLE);
                    }
                }
                if (url.substring(url.length() - 22, url.length() - 21).equals("I")) {
                    insideTipsView.setVisibility(View.GONE);
                    insideCaptureView.setVisibility(View.VISIBLE);
                    insideCaptureView.setImageBitmap(bitmap);
                    if (url.endsWith("mp4")) {
                        insideVideoIcon.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (url.substring(url.length() - 22, url.length() - 21).equals("F")) {
                    frontTipsView.setText(R.string.alarm_capture_none);
                    frontCaptureWrapper.setVisibility(View.GONE);
                }
                if (url.substring(url.length() - 22, url.length() - 21).equals("B")) {
                    rearTipsView.setText(R.string.alarm_capture_none);
                    rearCaptureWrapper.setVisibility(View.GONE);
                }
                if (url.substring(url.length() - 22, url.length() - 21).equals("I")) {
                    insideTipsView.setText(R.string.alarm_capture_none);
                    insideCaptureWrapper.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Takes exactly three paths in the order front, rear, inside and stores them before updating
     * the views on the UI thread. The Runnable reads the fields when it runs, not when it was
     * posted, so a later call made before it runs wins.
     */
    @Override
    public void onVideoUrls(String... filePaths) {
        Log.i("AlarmDetailActivity", "filePathNotifyVideo");
        frontVideoPath = filePaths[0];
        rearVideoPath = filePaths[1];
        insideVideoPath = filePaths[2];

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty entry hides that camera's whole wrapper, whatever onPhotoUrls
                // may have shown in it.
                if (frontVideoPath == null || frontVideoPath.length() == 0) {
                    frontTipsView.setText(R.string.alarm_capture_none);
                    frontCaptureWrapper.setVisibility(View.GONE);
                } else if (frontVideoPath.equals("no_mapping_key")) {
                    frontTipsView.setText(R.string.alarm_capture_none);
                    frontCaptureWrapper.setVisibility(View.GONE);

                } else if (!frontVideoPath.startsWith("http")) {
                    String path = frontVideoPath;
                    Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(path,
                            path, 3);
                    if (bitmap != null) {
                        frontCaptureView.setVisibility(View.VISIBLE);
                        frontCaptureView.setImageBitmap(bitmap);
                        frontTipsView.setVisibility(View.GONE);
                        frontVideoIcon.setVisibility(View.VISIBLE);
                    }
                }
                if (rearVideoPath == null || rearVideoPath.length() == 0) {
                    rearTipsView.setText(R.string.alarm_capture_none);
                    rearCaptureWrapper.setVisibility(View.GONE);

                } else if (rearVideoPath.equals("no_mapping_key")) {
                    rearTipsView.setText(R.string.alarm_capture_none);
                    rearCaptureWrapper.setVisibility(View.GONE);

                } else if (!rearVideoPath.startsWith("http")) {
                    String path = rearVideoPath;
                    Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(path,
                            path, 3);
                    if (bitmap != null) {
                        rearCaptureView.setVisibility(View.VISIBLE);
                        rearCaptureView.setImageBitmap(bitmap);
                        rearTipsView.setVisibility(View.GONE);
                        rearVideoIcon.setVisibility(View.VISIBLE);
                    }
                }
                if (insideVideoPath == null || insideVideoPath.length() == 0) {
                    insideTipsView.setText(R.string.alarm_capture_none);
                    insideCaptureWrapper.setVisibility(View.GONE);

                } else if (insideVideoPath.equals("no_mapping_key")) {
                    insideTipsView.setText(R.string.alarm_capture_none);
                    insideCaptureWrapper.setVisibility(View.GONE);

                } else if (!insideVideoPath.startsWith("http")) {
                    String path = insideVideoPath;
                    Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(path,
                            path, 3);
                    if (bitmap != null) {
                        insideCaptureView.setVisibility(View.VISIBLE);
                        insideCaptureView.setImageBitmap(bitmap);
                        insideTipsView.setVisibility(View.GONE);
                        insideVideoIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Works like onVideoUrls for photos, with the same order, markers and read-at-run-time
     * behavior.
     */
    @Override
    public void onPhotoUrls(String... filePaths) {
        Log.i("AlarmDetailActivity", "filePathNotifyPhoto");
        frontPhotoPath = filePaths[0];
        rearPhotoPath = filePaths[1];
        insidePhotoPath = filePaths[2];

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decoding options prepared here; thumbnails themselves come from ThumbnailCache.
                opt.inSampleSize = 4;
                if (frontPhotoPath == null || frontPhotoPath.length() == 0) {
                    frontTipsView.setText(R.string.alarm_capture_none);
                    frontCaptureWrapper.setVisibility(View.GONE);
                } else if (frontPhotoPath.equals("no_mapping_key")) {
                    frontTipsView.setText(R.string.alarm_capture_none);
                    frontCaptureWrapper.setVisibility(View.GONE);

                } else if (!frontPhotoPath.startsWith("http")) {
                    // A local photo clears the play badge first, so a slot that last showed a
                    // video thumbnail no longer looks playable.
                    frontVideoIcon.setVisibility(View.GONE);
                    String path = frontPhotoPath;
                    Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(path,
                            path, 3);
                    if (bitmap != null) {
                        frontCaptureView.setVisibility(View.VISIBLE);
                        frontCaptureView.setImageBitmap(bitmap);
                        frontTipsView.setVisibility(View.GONE);
                    }
                }
                if (rearPhotoPath == null || rearPhotoPath.length() == 0) {
                    rearTipsView.setText(R.string.alarm_capture_none);
                    rearCaptureWrapper.setVisibility(View.GONE);

                } else if (rearPhotoPath.equals("no_mapping_key")) {
                    rearTipsView.setText(R.string.alarm_capture_none);
                    rearCaptureWrapper.setVisibility(View.GONE);

                } else if (!rearPhotoPath.startsWith("http")) {
                    rearVideoIcon.setVisibility(View.GONE);
                    String path = rearPhotoPath;

                    Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(
                            path, path, 3);
                    if (bitmap != null) {
                        rearCaptureView.setVisibility(View.VISIBLE);
                        rearCaptureView.setImageBitmap(bitmap);
                        rearTipsView.setVisibility(View.GONE);
                    }
                }
                if (insidePhotoPath == null || insidePhotoPath.length() == 0) {
                    insideTipsView.setText(R.string.alarm_capture_none);
                    insideCaptureWrapper.setVisibility(View.GONE);

                } else if (insidePhotoPath.equals("no_mapping_key")) {
                    insideTipsView.setText(R.string.alarm_capture_none);
                    insideCaptureWrapper.setVisibility(View.GONE);

                } else if (!insidePhotoPath.startsWith("http")) {
                    insideVideoIcon.setVisibility(View.GONE);
                    String path = insidePhotoPath;

                    Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(
                            path, path, 3);
                    if (bitmap != null) {
                        insideCaptureView.setVisibility(View.VISIBLE);
                        insideCaptureView.setImageBitmap(bitmap);
                        insideTipsView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Setup order matters. Views and the map must exist before loadAlarmFromIntent writes to them,
     * and the geocoder listener is set before the reverse-geocode request that load sends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setupActionBar(getTitle().toString(), R.drawable.back);
        }

        deviceView = (TextView) findViewById(R.id.alarm_device);
        titleView = (TextView) findViewById(R.id.alarm_title);
        timeView = (TextView) findViewById(R.id.alarm_time);
        frontCaptureView = (ImageView) findViewById(R.id.front_capture);
        rearCaptureView = (ImageView) findViewById(R.id.rear_capture);
        insideCaptureView = (ImageView) findViewById(R.id.inside_capture);
        frontVideoIcon = (ImageView) findViewById(R.id.item_type_video_front);
        insideVideoIcon = (ImageView) findViewById(R.id.item_type_video_inside);
        rearVideoIcon = (ImageView) findViewById(R.id.item_type_video_rear);
        insideVideoIcon = (ImageView) findViewById(R.id.item_type_video_inside);
        frontTipsView = (TextView) findViewById(R.id.front_tips);
        rearTipsView = (TextView) findViewById(R.id.rear_tips);
        insideTipsView = (TextView) findViewById(R.id.inside_tips);

        frontCaptureWrapper = (LinearLayout) findViewById(R.id.front_capture_wrapper);
        rearCaptureWrapper = (LinearLayout) findViewById(R.id.rear_capture_wrapper);
        insideCaptureWrapper = (LinearLayout) findViewById(R.id.inside_capture_wrapper);

        // The map view is created in code and attached to the bmapView container. It receives the
        // activity's lifecycle calls here, in onPause/onResume and in onDestroy.
        mapView = MapTrackView.create(this);
        mapView.onCreate(savedInstanceState);
        ((RelativeLayout) findViewById(R.id.bmapView)).addView(mapView);
        mapView.setShowCarInfo(false);

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            loadAlarmFromIntent(intent);
        }

        // Registered after the first load, so the thumbnail callbacks work only from this point
        // on.
        ThumbnailCache.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the shared cache from calling back into a destroyed activity and
        // keeping it alive.
        ThumbnailCache.getInstance().removeListener(this);
        // Drops the queued map pause and download retries, which must not run on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // The geocoder and map view are released last, after the queued handler work that could
        // still touch the map has been removed.
        geoCoder.destroy();
        mapView.onDestroy();
    }

    /**
     * Opens the front capture. Only a path ending in ".jpg" opens the photo viewer and only one
     * ending in ".mp4" opens the player, so remote-only slots and "no_mapping_key" slots usually
     * do nothing on tap.
     */
    public void onFrontCaptureClick(View view) {
        if ((frontPhotoPath != null) && (frontPhotoPath.endsWith(".jpg"))) {
            openPhotoViewer(frontPhotoPath);
        }
        if (frontVideoPath != null && frontVideoPath.endsWith(".mp4")) {
            openVideoPlayer(frontVideoPath);
        }
    }

    /**
     * Forward geocoding is never requested, so this callback has nothing to do.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    /**
     * Handles the answer to the request sent in loadAlarmFromIntent. Any error shows a short
     * toast. On success the first POI name is chosen, falling back to the plain address, and the
     * result is only logged.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if ((result == null)
                || (result.error != SearchResult.ERRORNO.NO_ERROR)) {
            Toast.makeText(this, R.string.address_error, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        String title = (result.getPoiList() != null && result.getPoiList().size() > 0
                && result.getPoiList().get(0) != null) ? result.getPoiList().get(0).name
                : result.getAddress();
        Log.d("AlarmDetailActivity", "address:" + result.getAddress() + ", title:" + title);

    }

    /**
     * Same rules as the front click handler, for the inside camera.
     */
    public void onInsideCaptureClick(View view) {
        if ((insidePhotoPath != null) && (insidePhotoPath.endsWith(".jpg"))) {
            openPhotoViewer(insidePhotoPath);
        }
        if (insideVideoPath != null && insideVideoPath.endsWith(".mp4")) {
            openVideoPlayer(insideVideoPath);
        }
    }

    /**
     * A new alarm opened while this activity already exists reuses it; loadAlarmFromIntent clears
     * the previous alarm's state before showing the new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("AlarmDetailActivity", "onNewIntent()");
        loadAlarmFromIntent(intent);
    }


    /**
     * The up button acts like Back. Every item is reported as handled, including any that are not
     * the home item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * The map pause runs half a second later through the handler. onDestroy removes it if the
     * activity is destroyed first.
     */
    @Override
    protected void onPause() {
        super.onPause();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.onPause();
                mapView.setLocationEnabled(false);
            }
        }, 500L);
    }

    /**
     * Same rules as the front click handler, for the rear camera.
     */
    public void onRearCaptureClick(View view) {
        if ((rearPhotoPath != null) && (rearPhotoPath.endsWith(".jpg"))) {
            openPhotoViewer(rearPhotoPath);
        }
        if (rearVideoPath != null && rearVideoPath.endsWith(".mp4")) {
            openVideoPlayer(rearVideoPath);
        }
    }

    /**
     * Mirrors onPause: the map resumes and location is turned on half a second after the activity
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.onResume();
                mapView.setLocationEnabled(true);
            }
        }, 500L);
    }
}
