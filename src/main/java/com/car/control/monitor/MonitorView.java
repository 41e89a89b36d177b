/*
 * Shows the cloud monitor screen for the account's default device: a paged list of its alarm
 * messages, a map with its live GPS track, and buttons that ask the device for a photo, a video
 * clip or a live stream. Each handler reads the default device afresh from AccountManager's
 * storage instead of keeping a copy, so it follows whatever device is default at that moment.
 * Cloud callbacks and capture replies reach the screen through uiHandler, whose message codes
 * drive paging, capture errors, progress text and a 10-second tick. GPS subscriptions and
 * listeners are switched on and off by setVisibility and by the onPauseView, onResumeView,
 * onStopView, removeStateListener and onDetached hooks.
 */
package com.car.control.monitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudData;
import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.AccountManager;
import com.car.control.cloud.AlarmMonitor;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.DeviceItem;
import com.car.control.cloud.DevicePicker;
import com.car.control.cloud.MapTrackView;
import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MapTrackView.MapListener so the map's track-change callback can recentre the map on
 * the newest live GPS point this view has collected.
 */
public class MonitorView extends BaseCloudView implements MapTrackView.MapListener{

    private TextView titleView;
    private ListView itemList;
    private RelativeLayout trackContainer;
    /**
     * Null until refreshDeviceState finds a default device with a non-empty serial. Each later run
     * replaces it with a fresh adapter holding the first 15 alarm messages.
     */
    private AlarmMsgAdapter messageAdapter;
    /**
     * Shared by the photo and video buttons. Whichever button is pressed first creates it, and
     * both buttons reset its message each time they show it.
     */
    private ProgressDialog progressDialog;
    private RadioGroup radioGroup;
    /**
     * Created in initViews by MapTrackView.create and placed in trackContainer. Its onCreate,
     * onPause and onResume are passed on from restoreMapState, onPauseView and onResumeView.
     */
    private MapTrackView mapTrack;

    /**
     * Every constructor ends in initViews, so each instance inflates the layout once and registers
     * cloudListener and cloudStateListener once.
     */
    public MonitorView(Context context) {
        super(context);
        initViews();
    }

    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Puts a white, centred TextView holding the given title into the activity's action bar as a
     * custom view and turns on the up arrow. iconId replaces the up indicator only on API 18 and
     * later, where setHomeAsUpIndicator exists. The context must be an Activity that has an action
     * bar.
     */
    private void showTitleBar(String title, int iconId){

        ActionBar actionBar = ((Activity)this.getContext()).getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(iconId);
        }
        actionBar.setTitle(R.string.tab_cloud);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        TextView textView = new TextView(this.getContext());
        textView.setText(title);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
        actionBar.setCustomView(textView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);

    }

    /**
     * Asks the hosting CarControlActivity to invalidate its options menu so that the menu is
     * rebuilt. The cast requires that context type, and the call is skipped below API 14.
     */
    private void refreshOptionsMenu(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((CarControlActivity)getContext()).invalidateOptionsMenu();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the view. Code 100 loads the next page of alarms, 101 closes the capture dialog with
     * an error toast, 103 updates the dialog's progress text, and 104 keeps a 10-second tick
     * alive.
     */
    private Handler uiHandler = new Handler(){

        public void handleMessage(Message msg) {
            switch(msg.what){
            // Paging: the next query starts from the send time of the last loaded item, or -1 when
            // nothing is loaded, and asks for 15 "alarm" messages.
            case 100:
            {
                Log.d("CarSvc_MonitorView", "Trigger more msg");
                if(messageAdapter != null){
                    List<CloudMessage> items = messageAdapter.getItems();
                    if(items != null){
                        long lastMsgTime = -1;
                        if(items.size() > 0){
                            lastMsgTime = items.get(items.size() - 1).time;
                        }

                        CloudStorage storage = AccountManager.getStorage();
                        if(storage != null){
                            String sn = "";
                            DeviceInfo info = storage.getDefaultDevice();
                            if(info != null){
                                sn = info.sn;
                            }

                            // With no default device the break leaves the switch at once, so the
                            // select-mode check below is skipped as well.
                            if(sn.equals("")){
                                break;
                            }
                            // The page is appended to the same list the adapter holds. Each scroll
                            // to the bottom therefore extends the list rather than replacing it.
                            ArrayList<CloudMessage> messageList 
                                = storage.loadMessages(sn, lastMsgTime, 15, "alarm");
                            messageAdapter.getItems().addAll(messageList);
                            messageAdapter.notifyDataSetChanged();
                        }
                        // items is the adapter's own list, so its size here already counts the
                        // page just added. An empty list leaves nothing to select, so select mode
                        // is cleared and the menu is rebuilt.
                        if(items.size() == 0){
                            messageAdapter.checkAll(false);
                            messageAdapter.setSelectMode(false);
                            refreshOptionsMenu();
                        }
                    }

                }
            }
            break;
            case 101:
                // Dropping any other queued 101 before acting means a burst of failures shows one
                // toast, not several.
                this.removeMessages(101);
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(getContext(), 
                        getContext().getResources().getString(R.string.image_capture_error), Toast.LENGTH_LONG).show();
                break;
            case 103:
            {
                // obj carries the label and arg1 the percentage. For example, label L with arg1 40
                // reads "L40%...". The update is ignored once the dialog has closed.
                String msgStr = (String)msg.obj;
                int progress = msg.arg1;
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.setMessage(msgStr + progress + "%...");
                }
            }
            break;
            case 104:
                // reschedule the 10 second tick
                uiHandler.removeMessages(104);
                // No other work happens on this tick. switchDevice starts it, and setVisibility
                // (when hidden) and onStopView remove it.
                uiHandler.sendEmptyMessageDelayed(104, 10000);
            break;

            }
            // Handler's default handleMessage does nothing, so this call adds no behaviour.
            super.handleMessage(msg);
        }
        
    };

    /**
     * Rebuilds the screen for the current default device. It reloads the first 15 alarm messages
     * into a new adapter, shows or hides the live-preview button from bit 0 of info.flags, and
     * writes the device name and online state into the in-view title and the action bar. When
     * storage is null or there is no default device, it returns without changing anything.
     */
    private void refreshDeviceState(){
        CloudStorage storage = AccountManager.getStorage();
        String deviceSn = "";
        if(storage != null){
            DeviceInfo info = storage.getDefaultDevice();
            if(info != null){
                deviceSn = info.sn;
            }else{
                return;
            }
            if(!deviceSn.equals("")){
                ArrayList<CloudMessage> messageList = storage.loadMessages(deviceSn, -1, 15, "alarm");
                messageAdapter = new AlarmMsgAdapter(getContext(), messageList);
                itemList.setAdapter(messageAdapter);
            }
            View livePreview = findViewById(R.id.monitor_live_preview);
            //only show live preview for supported device.
            boolean supportPreview = ((info.flags & 0x1) == 1);
            if(supportPreview){
                livePreview.setVisibility(VISIBLE);
            }else{
                livePreview.setVisibility(GONE);;
            }
            Log.d("CarSvc_MonitorView", "flag="+info.flags);
            // An empty serial keeps the previous adapter and shows the no-device note in both
            // titles.
            if(deviceSn.equals("")){
                titleView.setText(getContext().getString(R.string.monitor_title)
                        +"("+getContext().getString(R.string.tip_pickup_nodevice_found)+")");
                showTitleBar(getResources().getString(R.string.monitor_fragment), 
                        R.drawable.back);
            }else{
                SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The display name is a preference keyed by the serial itself, and it falls back
                // to the serial when the preference is unset.
                String displayName = share.getString(deviceSn, "");
                if(displayName.equals("")){
                    displayName = deviceSn;
                }

                String statusStr;
                // online 0 reads as offline, 1 as online, and any other value as standby.
                // onDeviceOnline uses the same mapping.
                if(info.online == 0){
                    statusStr = getResources().getString(R.string.setting_cloud_offline);
                }else if(info.online == 1){
                    statusStr = getResources().getString(R.string.setting_cloud_online);
                }else{
                    statusStr = getResources().getString(R.string.setting_cloud_standby);
                }
                titleView.setText(getContext().getString(R.string.monitor_title)
                        +"-"+displayName + statusStr);

                showTitleBar(getResources().getString(R.string.monitor_fragment)+statusStr,
                        R.drawable.back);
            }
        }
    }

    /**
     * Moves the live GPS subscription to the current default device. It clears the collected
     * points and unsubscribes lastDeviceSn. If a device exists, it then clears and redraws the
     * map, subscribes to that device, records it in lastDeviceSn and restarts the 10-second tick.
     * With no default device the old subscription is still dropped, and lastDeviceSn keeps the old
     * serial.
     */
    private void switchDevice(){
        trackPoints.clear();
        String deviceSn = "";
        CloudStorage storage = AccountManager.getStorage();
        if(storage != null){
            DeviceInfo info = storage.getDefaultDevice();
            if(info != null){
                deviceSn = info.sn;
            }
        }

        //turnoff last device's heartbeat.
        if(!lastDeviceSn.equals("")){
            // The old feed is dropped even when it belongs to the same device. That device is then
            // subscribed again below, with flag 1 instead of 0.
            WebSocketUtil.getInstance().subscribeGps(lastDeviceSn, 0);
        }

        if(!deviceSn.equals("")){
            mapTrack.clearTrack();
            mapTrack.refreshTrack();
            WebSocketUtil.getInstance().subscribeGps(deviceSn, 1);
            lastDeviceSn = deviceSn;
            // Removing before the delayed send keeps a single pending tick, even when switchDevice
            // runs several times in a row.
            uiHandler.removeMessages(104);
            uiHandler.sendEmptyMessageDelayed(104, 10000);
        }
    }

    /**
     * Registered with WebSocketUtil in initViews and removed in onDetached. onDeviceOnline posts
     * its view work to uiHandler instead of touching views inside the callback.
     */
    CloudCallbackAdapter cloudListener = new CloudCallbackAdapter(){

        // Reacts only when sn matches the default device. With no default device the empty serial
        // is compared instead, which matches only an empty sn. The status comes from the stored
        // DeviceInfo's online field, not from data, and the action bar changes only while this
        // view is visible.
        @Override
        public void onDeviceOnline(final String sn, int data) {
            String deviceSn = "";
            CloudStorage storage = AccountManager.getStorage();
            if(storage != null){
                final DeviceInfo info = storage.getDefaultDevice();
                if((info != null ? info.sn : deviceSn).equals(sn)){
                    uiHandler.post(new Runnable(){
                        public void run(){
                            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String displayName = share.getString(sn, "");
                            if(displayName.equals("")){
                                displayName = sn;
                            }

                            String statusStr;

                            if(info.online == 0){
                                statusStr = getResources().getString(R.string.setting_cloud_offline);
                            }else if(info.online == 1){
                                statusStr = getResources().getString(R.string.setting_cloud_online);
                            }else{
                                statusStr = getResources().getString(R.string.setting_cloud_standby);
                            }
                            titleView.setText(getContext().getString(R.string.monitor_title)
                                    +"-"+displayName+statusStr);

                            if(getVisibility() == VISIBLE){
                                 String title = getResources().getString(R.string.monitor_fragment);
                                 showTitleBar(title+statusStr, R.drawable.back);
                            }
                        }
                    });
                }
            }
        }

        // Points are kept only while this view is visible and only for the default device. Each
        // one is stored in trackPoints, for onTrackChanged, and also drawn on the map.
        @Override
        public void onGpsPoint(String sn, GpsPoint pos) {
            if(getVisibility() == VISIBLE){
                String deviceSn = "";
                CloudStorage storage = AccountManager.getStorage();
                if(storage != null){
                    DeviceInfo info = storage.getDefaultDevice();
                    if(info != null){
                        deviceSn = info.sn;
                    }
                }
                if(deviceSn.equals(sn)){
                    trackPoints.add(pos);
                    mapTrack.addPoint(pos, true, true);
                }
            }
        }

    };

    /**
     * Listens to AlarmMonitor. When its notifications change, it redraws the message list and,
     * unless the user is selecting messages, rebuilds the options menu while this view is visible.
     * Both steps are posted to uiHandler.
     */
    private AlarmMonitor.CloudMessageListener cloudStateListener 
        =   new AlarmMonitor.CloudMessageListener(){
        
        @Override
        public void onMonitorNotifyChanged(){
            super.onMonitorNotifyChanged();
            uiHandler.post(new Runnable(){
                public void run(){
                    if(messageAdapter != null){
                        messageAdapter.notifyDataSetChanged();
                    }
                    if(messageAdapter == null || !messageAdapter.isSelectMode()){
                        if(getVisibility() == VISIBLE){
                            refreshOptionsMenu();
                        }
                    }
                }
            });
        }
    };

    /**
     * Serial whose GPS feed is currently subscribed. It stays empty until switchDevice first finds
     * a device. setVisibility, onPauseView and onResumeView use it to turn that feed off and on.
     */
    private String lastDeviceSn = "";
    /**
     * Live points for the current device that arrived while the view was visible. switchDevice
     * clears it, and onTrackChanged centres on its last entry.
     */
    private List<GpsPoint> trackPoints = new ArrayList<GpsPoint>();

    /**
     * Registers cloudListener with WebSocketUtil and inflates monitor_fragment into this view. It
     * then wires up the list, the three capture buttons, the map and the message/track radio
     * group, and finally registers with AlarmMonitor. Each call inflates the layout and adds both
     * listeners again, so it runs once per instance, from the constructors.
     */
    private void initViews() {

        WebSocketUtil.getInstance().addListener(cloudListener);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.monitor_fragment, this);

        titleView = (TextView)findViewById(R.id.textView2);

        itemList = (ListView) findViewById(R.id.monitor_itemlist);
        // A tap opens the message in AlarmDetailActivity, or toggles its check in select mode.
        // Positions outside the loaded list are ignored.
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> views, View view, int position, long id){
                List<CloudMessage> msgList = messageAdapter.getItems();
                if(msgList != null && msgList.size() > 0 && position < msgList.size()){
                    if(messageAdapter.isSelectMode()){
                        messageAdapter.toggleChecked(position);
                        refreshOptionsMenu();
                    }else{
                        CloudMessage msg = msgList.get(position);
                        Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                        intent.putExtra("key_msg_id", msg.id);
                        getContext().startActivity(intent);
                    }
                }
            }
        });
        // A long press enters select mode with the pressed row checked, or leaves select mode.
        // checkAll(false) runs first in both cases, so no earlier checks survive.
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> views, View view, int position, long id){
                messageAdapter.checkAll(false);
                if(messageAdapter.isSelectMode()){
                    messageAdapter.setSelectMode(false);
                }else{
                    messageAdapter.setSelectMode(true);
                    messageAdapter.setChecked(position, true);
                }
                refreshOptionsMenu();
                return true; //not to hook onItemClick
            }
        });
        itemList.setOnScrollListener(new AbsListView.OnScrollListener(){
           public void onScroll(AbsListView view, int firstVisibleItem,
                   int visibleItemCount, int totalItemCount){
                // Fires when the last row is on screen and at least 15 rows exist, which is a full
                // first page. For example, 15 rows with the first visible at 8 and 7 visible gives
                // 15 >= 15, so a load is queued. onScroll fires repeatedly while scrolling, so
                // removeMessages plus the 500 ms delay collapse those calls into one load.
                if(totalItemCount >= 15 && firstVisibleItem + visibleItemCount >= totalItemCount){
                   uiHandler.removeMessages(100);
                   uiHandler.sendEmptyMessageDelayed(100, 500);
                }
           }
           public void onScrollStateChanged(AbsListView view, int scrollState){
           }
        });
        findViewById(R.id.monitor_itemlist_wrap).setOnClickListener(new OnClickListener(){
            public void onClick(View view){
                return;//mute parent click listener
            }
        });

        // Asks the default device to take a picture and tracks progress in the shared dialog.
        // Pressing again while the dialog is up sends a further request and keeps the same dialog
        // on screen.
        findViewById(R.id.monitor_image).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                String sn = "";
                CloudStorage storage = AccountManager.getStorage();
                if ( storage != null ) {
                	DeviceInfo info = storage.getDefaultDevice();
                	if (info != null) {
                		sn = info.sn;
                	}
                }
                if(sn.equals("")){
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                }else{
                    // The dialog is built once and reused. With setCancelable(false), the back key
                    // cannot close it; only the Cancel button or code can.
                    if(progressDialog == null){ 
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getContext().getString(R.string.fetching_image));
                        progressDialog.setTitle(R.string.capturing);
                        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, 
                                getContext().getString(R.string.cancel), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                dialog.dismiss();
                            }
                        });
                        progressDialog.setCancelable(false);
                    }
                    if(!progressDialog.isShowing()){
                        progressDialog.show();
                        progressDialog.setMessage(getContext().getResources().getString(R.string.fetching_image));
                    }
                    final long reqId = WebSocketUtil.getInstance().takePicture(sn, new WebSocketUtil.ReplyCallback(){

                        @Override
                        public void onReply(final int type, final JSONObject jso, byte[] data) {
                            Log.d("CarSvc_MonitorView", "jso ="+jso);
                            // A null reply is handled as a capture error (code 101).
                            if(jso == null){
                                uiHandler.sendEmptyMessage(101);
                            }else if(jso.optInt("ret") == 7){
                                uiHandler.post(new Runnable(){
                                    public void run(){
                                        progressDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(R.string.device_offline_title);
                                        builder.setMessage(R.string.device_offline);
                                        builder.setPositiveButton(R.string.ok, null);
                                        builder.create().show();
                                    }
                                });
                            }else if(jso.has("prog")){
                                String strCmd = jso.optString("cmd");
                                // Each progress command selects its own label. For example, "upl"
                                // with prog 60 shows the photo upload label followed by "60%...".
                                // Any other command with "prog" counts as an error.
                                if(strCmd.equals("tping")){
                                    int progress = jso.optInt("prog");
                                    Message msg = uiHandler.obtainMessage(103, progress, 0, 
                                            getContext().getResources().getString(R.string.dvr_tping));
                                    uiHandler.handleMessage(msg);
                                }else if(strCmd.equals("upl")) {
                                    int progress = jso.optInt("prog");
                                    Message msg = uiHandler.obtainMessage(103, progress, 0,
                                            getContext().getResources().getString(R.string.dvr_upl_photo));
                                    uiHandler.handleMessage(msg);
                                }else if(strCmd.equals("capd")){
                                    int progress = jso.optInt("prog");
                                    Message msg = uiHandler.obtainMessage(103, progress, 0,
                                            getContext().getResources().getString(R.string.wait_tpmsg));
                                    uiHandler.handleMessage(msg);
                                }else{
                                    uiHandler.sendEmptyMessage(101);
                                }
                            }else{
                                // Any reply without "prog" is final. Removing queued 101s first
                                // means an error toast still waiting is dropped once a final reply
                                // arrives.
                                progressDialog.dismiss();
                                uiHandler.removeMessages(101);
                                if(jso.optInt("ret") == 0 && jso.optString("cmd").equals("tping")){
                                    Toast.makeText(getContext(), 
                                    getContext().getResources().getString(R.string.image_capture_done), Toast.LENGTH_LONG).show();
                                }else{
                                    uiHandler.sendEmptyMessage(101);
                                }
                            }
                        }                       
                    });
                    Log.i("CarSvc_MonitorView", "id = "+reqId);
                    // The dismiss listener is replaced on every press, so it cancels the reply
                    // under reqId+1 for the newest request. This runs whether the dialog closes by
                    // Cancel, by success or by error.
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            WebSocketUtil.getInstance().cancelReply(reqId+1);
                        }
                        
                    });
                }
            }
        });
        
        // Same flow as the photo button, but the request goes through requestRecording, uses the
        // video labels, and recognises "vring" as the command for both progress and final success.
        findViewById(R.id.monitor_video).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                String sn = "";
                CloudStorage storage = AccountManager.getStorage();
                if ( storage != null ) {
                	DeviceInfo info = storage.getDefaultDevice();
                	if (info != null) {
                		sn = info.sn;
                	}
                }
                if(sn.equals("")){
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                }else{
                    if(progressDialog == null){ 
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle(R.string.capturing);
                        progressDialog.setMessage(getContext().getString(R.string.fetching_video));
                        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, 
                                getContext().getString(R.string.cancel), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                dialog.dismiss();
                            }
                        });
                        progressDialog.setCancelable(false);
                    }
                    if(!progressDialog.isShowing()){
                        progressDialog.show();
                        progressDialog.setMessage(getContext().getResources().getString(R.string.fetching_video));
                    }
                    final long reqId = WebSocketUtil.getInstance().requestRecording(sn, new WebSocketUtil.ReplyCallback(){

                        @Override
                        public void onReply(final int type, final JSONObject jso, byte[] data) {
                            Log.d("CarSvc_MonitorView", "jso ="+jso);
                            if(jso == null){
                                uiHandler.sendEmptyMessage(101);
                            }else if(jso.optInt("ret") == 7){
                                uiHandler.post(new Runnable(){
                                    public void run(){
                                        progressDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(R.string.device_offline_title);
                                        builder.setMessage(R.string.device_offline);
                                        builder.setPositiveButton(R.string.ok, null);
                                        builder.create().show();
                                    }
                                });
                            }else if(jso.has("prog")){
                                String strCmd = jso.optString("cmd");
                                // "vring", "upl" and "capd" are the only progress commands
                                // accepted for video. Each one picks its own label, as in the
                                // photo flow.
                                if(strCmd.equals("vring")){
                                    int progress = jso.optInt("prog");
                                    Message msg = uiHandler.obtainMessage(103, progress, 0, 
                                            getContext().getResources().getString(R.string.dvr_vring));
                                    uiHandler.handleMessage(msg);
                                }else if(strCmd.equals("upl")) {
                                    int progress = jso.optInt("prog");
                                    Message msg = uiHandler.obtainMessage(103, progress, 0,
                                            getContext().getResources().getString(R.string.dvr_upl_video));
                                    uiHandler.handleMessage(msg);
                                }else if(strCmd.equals("capd")){
                                    int progress = jso.optInt("prog");
                                    Message msg = uiHandler.obtainMessage(103, progress, 0,
                                            getContext().getResources().getString(R.string.wait_vrmsg));
                                    uiHandler.handleMessage(msg);
                                }else{
                                    uiHandler.sendEmptyMessage(101);
                                }
                            }else{
                                progressDialog.dismiss();
                                uiHandler.removeMessages(101);
                                // Only a final reply with ret 0 whose cmd is "vring" counts as a finished
                                // video. Every other final reply shows the capture error.
                                if(jso.optInt("ret") == 0 && jso.optString("cmd").equals("vring")){
                                    Toast.makeText(getContext(), 
                                            getContext().getResources().getString(R.string.video_capture_done), Toast.LENGTH_LONG).show();
                                }else{
                                    uiHandler.sendEmptyMessage(101);
                                }
                            }
                        }                       
                    });
                    Log.i("CarSvc_MonitorView", "id = "+reqId);
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            WebSocketUtil.getInstance().cancelReply(reqId+1);
                        }
                        
                    });
                }
            }
        });
        
        findViewById(R.id.monitor_live_preview).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                String sn = "";
                CloudStorage storage = AccountManager.getStorage();
                DeviceInfo info = null;
                if ( storage != null ) {
                	info = storage.getDefaultDevice();
                	if (info != null){
                		sn = info.sn;
                	}
                }
                
                if(sn.equals("")){
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, 
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // info is non-null here, because a null info leaves sn empty and the method has
                // already returned.
                int state = info.online;
                if(state == 0){
                    uiHandler.post(new Runnable(){
                        public void run(){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.device_offline_title);
                            builder.setMessage(R.string.device_offline);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.create().show();
                        }
                    });
                }else{
                    Intent intent = new Intent(getContext(), VideoActivity.class);
                    try{
                    	intent.setDataAndType(Uri.parse("p2p://living"), "video/*");
                    	intent.putExtra("key_living", true);
                    	intent.putExtra("key_living_sn", sn);
                    	getContext().startActivity(intent);
                    }catch(Exception e){
                    	e.printStackTrace();
                    }
                }
            }
        });
        
        // The map is created in code, not declared in the layout, and is placed inside
        // trackContainer. This view is set as its listener for track changes.
        trackContainer = (RelativeLayout)findViewById(R.id.monitor_track_container);
        mapTrack = MapTrackView.create(getContext());
        mapTrack.setMapListener(this);
        trackContainer.addView(mapTrack);
        radioGroup = (RadioGroup)findViewById(R.id.monitor_radio_group);
        // Switching tabs animates the two panes in opposite directions and swaps their visibility.
        // Choosing the track tab also redraws the map and drops any message selection, since the
        // list is then hidden.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                case R.id.monitor_message:
                    trackContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), 
                            R.anim.fragment_exit_right));
                    itemList.setAnimation(
                            AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter_right));
                    trackContainer.setVisibility(INVISIBLE);
                    itemList.setVisibility(VISIBLE);
                    break;
                case R.id.monitor_track:
                    trackContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), 
                            R.anim.fragment_enter_left));
                    itemList.setAnimation(
                            AnimationUtils.loadAnimation(getContext(), R.anim.fragment_exit_left));
                    trackContainer.setVisibility(VISIBLE);
                    itemList.setVisibility(INVISIBLE);
                    mapTrack.refreshTrack();
                    if(messageAdapter != null && messageAdapter.isSelectMode()){
                        messageAdapter.checkAll(false);
                        messageAdapter.setSelectMode(false);
                        refreshOptionsMenu();
                    }
                    break;
                default:
                    break;
                }
            }
        });
        
        // This listener is removed only by removeStateListener. cloudListener is removed
        // separately, in onDetached.
        AlarmMonitor.getInstance().addListener(cloudStateListener);
    }


    /**
     * Unregisters the AlarmMonitor listener added in initViews. cloudListener is left registered
     * until onDetached.
     */
    public void removeStateListener(){
        AlarmMonitor.getInstance().removeListener(cloudStateListener);

    }

    /**
     * Passes the saved state to the map's onCreate, the first of the map lifecycle calls this view
     * forwards. onResumeView and onPauseView forward the others.
     */
    public void restoreMapState(Bundle savedInstanceState) {
        mapTrack.onCreate(savedInstanceState);
    }

    /**
     * Acts only when the visibility really changes, so repeated calls with the same value do
     * nothing. Any value other than VISIBLE turns map location off, unsubscribes the last device
     * and stops the 10-second tick.
     */
    @Override
    public void setVisibility(int visibility){
        if(getVisibility() != visibility){
            super.setVisibility(visibility);
            if(visibility == VISIBLE){
                ((NotificationManager)this.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
                // Becoming visible clears notification 100 (onAlarmReceived clears the same id),
                // reloads the device state, moves the GPS subscription through switchDevice and
                // turns map location on.
                refreshDeviceState();
                switchDevice();
                mapTrack.setLocationEnabled(true);
            }else{
                mapTrack.setLocationEnabled(false);

                //turnoff last device's heartbeat.
                if(!lastDeviceSn.equals("")){
                    WebSocketUtil.getInstance().subscribeGps(lastDeviceSn, 0);
                }
                uiHandler.removeMessages(104);
            }
        }

    }

    /**
     * Puts a pushed alarm at the top of the list when it comes from the default device. While the
     * capture dialog is showing, the message's JSON content decides whether it is the capture
     * result: alarmType 0, 1, 4 and 5 map to labels, and otherwise the "text" field is used. A
     * match closes the dialog, clears notification 100 and opens the message in
     * AlarmDetailActivity.
     */
    public void onAlarmReceived(CloudMessage msg){
        String deviceSn = "";
        CloudStorage storage = AccountManager.getStorage();
        if(storage != null){
            DeviceInfo info = storage.getDefaultDevice();
            if(info != null){
                deviceSn = info.sn;
            }
        }
        if(deviceSn.equals(msg.from) && messageAdapter != null){
            messageAdapter.insertItem(0, msg);
            messageAdapter.notifyDataSetChanged();
            
            if(progressDialog != null && progressDialog.isShowing()){
                String tip = "";
                int type = -1;
                // Content that is not JSON, or a non-integer alarmType, leaves type at -1 and tip
                // empty. Nothing below then matches, and the dialog stays up.
                try{
                    JSONObject jso = new JSONObject(msg.content);
                    if(jso.has("alarmType")){
                        type = jso.getInt("alarmType");
                        if(type == 0){
                            tip = getResources().getString(R.string.start_alarm);
                        }else if(type == 1){
                            tip = getResources().getString(R.string.shake_alarm);
                        }else if(type == 4){
                            tip = getResources().getString(R.string.image_alarm);
                        }else if(type == 5){
                            tip = getResources().getString(R.string.video_alarm);
                        }
                    }
                    if(tip.length() == 0){
                        tip = jso.optString("text");
                    }
                }catch(JSONException ex){
                    ex.printStackTrace();
                }
               
                // Types 4 and 5 are the photo and clip alarms a capture ends in, whatever the language.
                if(type == 4 || type == 5 || tip.contains("拍照") || tip.contains("录制") || tip.contains("Detail")){
                    // For example, content {"alarmType":5} gives type 5 and opens the detail
                    // screen. alarmType 1 matches only when its label text contains one of the
                    // three keywords.
                    progressDialog.dismiss();
                    ((NotificationManager)this.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
                    Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                    intent.putExtra("key_msg_id", msg.id);
                    getContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * Ignores the points passed in and recentres on the newest live point in trackPoints, if there
     * is one.
     */
    @Override
    public void onTrackChanged(List<GpsPoint> points) {
        if(trackPoints.size() > 0){
            mapTrack.showPoint(trackPoints.get(trackPoints.size()-1), true);
        }
    }

    /**
     * In select mode, shows the delete menu with a select-all icon that turns into unselect-all
     * once every item is checked. Otherwise shows the monitor menu and, when AlarmMonitor holds
     * notices under entry 1, shows a hint on the device item. The hint is posted, so it runs after
     * this method returns and the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
        if(messageAdapter != null && messageAdapter.isSelectMode()){
            if(messageAdapter != null && messageAdapter.isSelectMode()){
                menuInflater.inflate(R.menu.message_delete, menu);
                MenuItem selectItem = menu.findItem(R.id.message_select);
                if(messageAdapter.isAllChecked()){
                    selectItem.setIcon(R.drawable.unselect_all);
                }else{
                    selectItem.setIcon(R.drawable.select_all);
                }
            }
        }else{
            menuInflater.inflate(R.menu.monitor_menu, menu);                                
            List<CloudData.CloudNotice> deviceList = AlarmMonitor.getInstance().getNotices().get(1);
            if(deviceList != null && deviceList.size() > 0){
                // device notices pending: open the device picker
                uiHandler.post(new Runnable(){
                    public void run(){
                        DevicePicker.showMenuHint(getContext(), R.id.monitor_device);                         
                    }
                });
            }
        }
        return true;
    }
    
    /**
     * Device picking re-runs refreshDeviceState and switchDevice for the new default device.
     * Delete removes the checked messages. Select toggles between all checked and none checked.
     * Any other item returns false and is left unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if(item.getItemId() == R.id.monitor_device){
            DevicePicker.show(getContext(), 1, new DevicePicker.OnDevicePickedListener(){

               @Override
               public void onDevicePicked(DeviceItem item) {
                   refreshDeviceState();//update map track device name and status.
                   switchDevice();
               }                
           });                        
       }else if(item.getItemId() == R.id.message_delete){
           messageAdapter.deleteSelected();
           // Fewer than a full page queues a refill through code 100. For example, deleting 3 of
           // 15 leaves 12, so the next page is requested after 500 ms, starting from the time of
           // the 12th item.
           if(messageAdapter.getItems().size() <= 14){
               uiHandler.removeMessages(100);
               uiHandler.sendEmptyMessageDelayed(100, 500);
           }
       }else if(item.getItemId() == R.id.message_select){
           if(messageAdapter.isAllChecked()){
               messageAdapter.checkAll(false);
           }else{
               messageAdapter.checkAll(true);
           }
           refreshOptionsMenu();
       }else{
           return false;
       }
       return true;
    }

    /**
     * Removes only the WebSocketUtil listener. The AlarmMonitor listener is removed by
     * removeStateListener.
     */
    @Override
    public void onDetached() {
        WebSocketUtil.getInstance().removeListener(cloudListener);
    }

    /**
     * Passes the pause on to the map. When this view is visible, it also turns location off,
     * clears the drawn track and unsubscribes the last device. trackPoints and lastDeviceSn are
     * kept, and onResumeView subscribes lastDeviceSn again.
     */
    public void onPauseView() {
        mapTrack.onPause();
        if(getVisibility() == VISIBLE){
            mapTrack.setLocationEnabled(false);
            mapTrack.clearTrack();
            //turnoff last device's heartbeat.
            if(!lastDeviceSn.equals("")){
                WebSocketUtil.getInstance().subscribeGps(lastDeviceSn, 0);
            }
        }        
    }

    /**
     * Returns true when back was used up by leaving select mode. Returns false when there was no
     * selection to clear.
     */
    @Override
    public boolean onBackPressed() {
        Log.i("CarSvc_MonitorView", "onBackPressed()");
        //exit select mode
        if(messageAdapter != null && messageAdapter.isSelectMode()){
            messageAdapter.checkAll(false);
            messageAdapter.setSelectMode(false);
            refreshOptionsMenu();
            return true;
        }      
        return false;
    }

    /**
     * Resumes the map and, when this view is visible, turns location on and subscribes the last
     * device's GPS again. Unlike switchDevice, it neither redraws the track nor starts the
     * 10-second tick.
     */
    public void onResumeView() {
        mapTrack.onResume();
        if(getVisibility() == VISIBLE){
            mapTrack.setLocationEnabled(true);
            if(!lastDeviceSn.equals("")){
                WebSocketUtil.getInstance().subscribeGps(lastDeviceSn, 1);
            }
        }
    }

    /**
     * Stops only the 10-second tick. The GPS subscription is handled by onPauseView and
     * setVisibility.
     */
    public void onStopView() {
        uiHandler.removeMessages(104);

    }

}
