/*
 * Keeps a WebSocket session with the cloud server open while an account is signed in, logs in over
 * it, and caches what the server reports: authorization, bound devices and their online state.
 * Socket and login callbacks arrive in CloudListenerImpl, which updates flags and schedules
 * reconnects and login retries on a Handler. dispatchMessage runs those queued steps, and
 * setWeixinLogin and onCreate feed the signed-in state through the same queue. Alarm and forum
 * messages from the server become system notifications. Bound clients reach the service through
 * LocalBinder and add their own callbacks with registerListener.
 */
package com.car.control.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudData.LoginResponse;
import com.car.control.R;
import com.car.control.carlife.CarLifeMessageActivity;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.control.util.SysProperties;
import com.car.storage.PrefsManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudService extends Service {
    /**
     * Server address passed to every requestOpen call.
     */
    private final String serverUrl = SysProperties.get("sys.carcloud.server",
            "ws://ws.cloudservice.example:8000");
    /**
     * Binder handed to local clients.
     */
    public class LocalBinder extends Binder {
        public CarCloudService getService() {
            // Return this instance so clients can call public methods
            return CarCloudService.this;
        }
    }

    /**
     * Static with a weak reference, so queued messages, including delayed retries, do not keep a
     * destroyed service reachable; messages that arrive after it is gone are dropped.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<CarCloudService> serviceRef;

        public ServiceHandler(CarCloudService service) {
            serviceRef = new WeakReference<CarCloudService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CarCloudService service = serviceRef.get();
            if (service != null) {
                service.dispatchMessage(msg);
            }
        }
    }

    /**
     * Registered with WebSocketUtil in onCreate; these callbacks drive the reconnect and
     * login-retry cycle.
     */
    final class CloudListenerImpl extends CloudCallbackAdapter {
        @Override
        public void onLogout() {
            Log.i(CARTAG, "onLogout for duplicated Login");
            loggedOutByOther = true;
            loggedIn = false;
        }

        @Override
        public void onSocketState(int status) {
            Log.i(CARTAG, "onWebSocketStatus:status = " + status);
            // Clearing pending login and reopen messages first keeps at most one of each queued
            // after any socket state change.
            handler.removeMessages(MSG_LOGIN);
            handler.removeMessages(MSG_OPEN_WEBSOCKET);
            if (status == 0) {
                // on connected:
                loggedOutByOther = false;
                handler.sendEmptyMessage(MSG_LOGIN);
            } else {
                // not connected:
                authorized = false;
                deviceOnlineMap.clear();
                // Reopens every 5 s until connected, unless the server logged this session out.
                if (!loggedOutByOther) {
                    // try to connect again
                    handler.sendEmptyMessageDelayed(MSG_OPEN_WEBSOCKET, 5000);
                }
            }
        }

        @Override
        public void onLogin(LoginResponse response) {
            handler.removeMessages(MSG_LOGIN);
            // Only code 0 sets authorized; codes 1, 2 and 17 have their own handling, and any
            // other code retries at once.
            if (response.code == 0) {
                authorized = true;
                // Save authorid:
                AccountManager.CloudAccount ca = AccountManager.getCloudAccount();
                // Account fields are saved only when they differ from the response, and an
                // authorId change is also passed to PrefsManager.
                if (ca.service != response.service) {
                    ca.service = response.service;
                    ca.save();
                }
                if (ca.authorId != response.authorId) {
                    ca.authorId = response.authorId;
                    Log.i(CARTAG, "Save authorid:" + response.authorId);
                    ca.save();
                    PrefsManager.getInstance().onAuthorIdChanged();
                }
                CloudStorage cs = AccountManager.getStorage();
                if (null != cs) {
                    cs.putMisc("login_nickname", ca.nickname);
                    cs.putMisc("login_headimgurl", ca.headImgUrl);
                }
            } else if (response.code == 2) {
                authorized = false;
                deviceOnlineMap.clear();
                // clear nickname and headimage and login again:
                CloudStorage cs = AccountManager.getStorage();
                if (null != cs) {
                    cs.putMisc("login_nickname", "");
                    cs.putMisc("login_headimgurl", "");
                }
                handler.sendEmptyMessageDelayed(MSG_LOGIN, 0);
            } else if (response.code == 17) {
                authorized = false;
                deviceOnlineMap.clear();
                // Retries after the server's retryDelay in milliseconds, or after 60 s when it
                // sends 0.
                long delay = response.retryDelay; // milliseconds to delay
                if (delay == 0)
                    delay = 60 * 1000;
                handler.sendEmptyMessageDelayed(MSG_LOGIN, delay);
            } else if (response.code == 1) {
                // Code 1 clears state but schedules no retry, so another login waits for a
                // reconnect or a change in signed-in state.
                authorized = false;
                deviceOnlineMap.clear();
            } else {
                // other failures: login again
                authorized = false;
                deviceOnlineMap.clear();
                handler.sendEmptyMessageDelayed(MSG_LOGIN, 0);
            }
        }

        @Override
        public void onCloudMessage(CloudMessage msg) {
            Log.i(CARTAG, "onReceiveMsg: mi = " + msg);
            // Only alarm and forum types produce notifications; every other type is just logged.
            if (msg.type.equals("alarm")) {
                showAlarmNotification(msg);
            } else if (msg.type.equals("forum")) {
                showForumNotification(msg);
            }
        }

        @Override
        public void onDeviceOnline(String sn, int online) {
            Log.i(CARTAG, "onDeviceStatus = " + sn + ", onLine = " + online);
            // Latest state per serial, kept so registerListener can replay it; cleared whenever
            // the socket drops or a login fails.
            deviceOnlineMap.put(sn, online);
        }

        @Override
        public void onDeviceList(ArrayList<DeviceInfo> list) {
            Log.i(CARTAG, "onDeviceBondlist:deviceList = " + list);
            // The received list object itself is stored and later handed to new listeners.
            deviceList = list;
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
        case MSG_OPEN_WEBSOCKET:
            Log.i(CARTAG, "MSG_OPEN_WEBSOCKET");
            // A delayed reopen queued before sign-out is ignored here.
            if (loggedIn)
                WebSocketUtil.getInstance().requestOpen(serverUrl);
            break;
        case MSG_LOGIN:
            login();
            break;
        case MSG_SET_LOGGEDIN:
            boolean logged_in = (Boolean) msg.obj;
            // Only a change of state opens or closes the socket; a repeated value leads to a new
            // login only when the account's loginKey differs from loginUid.
            if (loggedIn != logged_in) {
                loggedIn = logged_in;
                // Resetting the flag lets reconnects resume after an explicit new sign-in.
                loggedOutByOther = false;
                if (loggedIn) {
                    WebSocketUtil.getInstance().requestOpen(serverUrl);
                } else {
                    WebSocketUtil.getInstance().disconnect();
                }
            } else if (loggedIn && loginUid != null && !loginUid.equals(AccountManager.getCloudAccount().loginKey)) {
                // Another account signed in on an open session: log in again as that one.
                login();
            }
            break;
        }
    }

    private static final int MSG_OPEN_WEBSOCKET = 2;
    private static final int MSG_LOGIN = 3;
    private static final int MSG_SET_LOGGEDIN = 1;
    private static final String CARTAG = "CarSvc_CarCloudService";
    private static final String CHANNEL_ID = "cloud";

    private final IBinder binder = new LocalBinder();
    private boolean loggedIn = false;
    /**
     * True only between a code 0 login response and the next disconnect or failed login.
     */
    private boolean authorized = false;
    private boolean loggedOutByOther = false;
    /** The account the session last logged in as. */
    private String loginUid;
    private ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
    private HashMap<String, Integer> deviceOnlineMap = new HashMap<String, Integer>();
    private final CloudListenerImpl cloudListener = new CloudListenerImpl();
    private final ServiceHandler handler = new ServiceHandler(this);

    private void showAlarmNotification(CloudMessage msg) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            Intent intent = new Intent(this, AlarmDetailActivity.class);
            intent.putExtra("key_msg_id", msg.id);
            // Request code 0 with FLAG_UPDATE_CURRENT, together with notification id 100, means
            // each new alarm replaces the previous one, and its pending intent then carries the
            // newest message id.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            JSONObject jsonObject;
            jsonObject = new JSONObject(msg.content);
            String alarmType = "";
            // Known alarmType codes map to string resources; an unknown code or missing field
            // falls back to the JSON "text" field, which is empty when that is absent too.
            if (jsonObject.has("alarmType")) {
                // 报警类型，0：启动；1：震动；4：拍照；5：录像
                int type = jsonObject.getInt("alarmType");
                if (type == 0) {
                    alarmType = this.getResources().getString(R.string.start_alarm);
                } else if (type == 1) {
                    alarmType = this.getResources().getString(R.string.shake_alarm);
                } else if (type == 4) {
                    alarmType = this.getResources().getString(R.string.image_alarm);
                } else if (type == 5) {
                    alarmType = this.getResources().getString(R.string.video_alarm);
                }
            }
            if (alarmType.length() == 0) {
                alarmType = jsonObject.optString("text");
            }

            // time is given in seconds
            String timeStr = formatTime(jsonObject.optLong("time"));

            // Build notification
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher).setTicker(alarmType).setContentTitle(alarmType)
                    .setContentText(timeStr).setContentIntent(pendingIntent).setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL).build();

            notificationManager.notify(100, notification);
        } catch (JSONException e) {
            // Malformed content is only logged, and no notification is shown.
            e.printStackTrace();
        }
    }

    private void login() {
        AccountManager.CloudAccount ca = AccountManager.getCloudAccount();
        // Recorded before sending, so MSG_SET_LOGGEDIN can tell whether the signed-in account has
        // changed since this login.
        loginUid = ca.loginKey;
        WebSocketUtil.getInstance().sendLogin(ca.loginKey, ca.nickname, ca.headImgUrl, getAppVersion());
    }

    private void showForumNotification(CloudMessage msg) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Build intent for notification content
        Intent intent = new Intent(this, CarLifeMessageActivity.class);
        intent.putExtra("key_msg_id", msg.id);
        // One pending intent per notification, so each keeps its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) msg.notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher).setTicker(msg.message).setContentTitle(msg.subject)
                .setContentText(msg.message).setContentIntent(pendingIntent).setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL).build();

        notificationManager.notify((int) msg.notificationId, notification);
    }

    private String getAppVersion() {
        // Returns an empty string when the package info can't be read.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Takes seconds since the epoch, so 90 becomes 90000 ms, and formats them in the device's
     * default time zone.
     */
    String formatTime(long seconds) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date d = new Date(seconds * 1000);
        return df.format(d);
    }

    /**
     * Replays the cached device list and every known online state to the new listener at once, so
     * it need not wait for the next server push.
     */
    public void registerListener(CloudCallbackAdapter l) {
        WebSocketUtil.getInstance().addListener(l);
        l.onDeviceList(deviceList);
        for (String sn : deviceOnlineMap.keySet()) {
            l.onDeviceOnline(sn, deviceOnlineMap.get(sn));
        }
    }

    /** Tells the service whether an account is signed in: it then opens the session and logs in as it, or closes it. */
    public void setWeixinLogin(boolean loggedin) {
        Log.i(CARTAG, "setLoginWeixin = " + loggedin);
        // Posted rather than handled inline, so it runs in order with the other queued session
        // steps.
        Message msg = handler.obtainMessage(MSG_SET_LOGGEDIN, loggedin);
        handler.sendMessage(msg);
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void unregisterListener(CloudCallbackAdapter l) {
        WebSocketUtil.getInstance().removeListener(l);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(CARTAG, "onCreate");
        // On O and later, notifications posted on CHANNEL_ID need this channel to exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.cloud_notifications),
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
        if (WebSocketUtil.getInstance() != null) {
            WebSocketUtil.getInstance().addListener(cloudListener);
        }
        AccountManager.CloudAccount acc = AccountManager.getCloudAccount();

        // loggedIn starts false, so a signed-in account here opens the socket through
        // MSG_SET_LOGGEDIN.
        Message msg = handler.obtainMessage(MSG_SET_LOGGEDIN, Boolean.valueOf(acc.isLoggedIn()));
        handler.sendMessage(msg);

        CloudStorage cs = AccountManager.getStorage();
        if (null != cs) {
            // Cached devices serve registerListener until the server sends onDeviceList.
            deviceList = cs.getDevices();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A stopped service neither hears the session nor opens it again.
        WebSocketUtil.getInstance().removeListener(cloudListener);
        // Drops pending reconnects and login retries.
        handler.removeCallbacksAndMessages(null);
        WebSocketUtil.getInstance().disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
