/*
 * Drives the cloud tab page of the main pager. It shows the sign-in state of the cloud account,
 * lists the bonded devices with an online count, and opens full-screen sub-pages taken from the
 * pager. bindViews must run once after construction, before any lifecycle or menu call, because it
 * fills nearly every view field, starts and binds CarCloudService, and registers with
 * AlarmMonitor. Service events reach CloudEventHandler, which routes device-list, online and login
 * changes through handler. deviceItems, bondedDevices and onlineStatus are therefore only touched
 * on the handler's thread. currentView records the open sub-page, which gets the first chance at
 * back presses and menu events.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudStorage;
import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudData.CloudNotice;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudData.LoginResponse;
import com.car.control.CarAssistMainView;
import com.car.control.CarControlActivity;
import com.car.control.IPagerView;
import com.car.control.cloud.LoginActivity;
import com.car.control.R;
import com.car.control.monitor.MonitorView;
import com.car.control.util.AutoRefreshHelper;
import com.car.control.util.HttpHelper;
import com.car.control.wxapi.WXLoginHepler;
import com.media.tool.GpsPoint;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Also receives the WeChat login result through onWXLoginSuccess, which only queues a login-view
 * refresh.
 */
@SuppressLint("NewApi")
public class CarCloudView extends IPagerView implements WXLoginHepler.WXLoginListener {
	/**
	 * Sent by onWXLoginSuccess, which removes any pending copy first, so a burst of successes
	 * leads to a single refreshLoginViews.
	 */
	private static final int MSG_REFRESH_LOGIN_STATUS = 1;
	
	/**
	 * Appends one bonded device; msg.obj must be a DeviceInfo. Unlike the full-list rebuild below,
	 * it neither reads online state nor updates the online count.
	 */
	private static final int MSG_BOND_DEVICE_APPEND = 4;
	/**
	 * Replaces the whole bonded list; msg.obj must be an ArrayList of DeviceInfo. Senders remove
	 * pending copies first, so only the newest list is applied.
	 */
	private static final int MSG_DEVICE_BONDLIST = 5;
	
	/**
	 * Serial number to the last online value from onDeviceOnline; 1 counts as online. A serial
	 * with no entry is shown as 0. The map is cleared when the connection drops.
	 */
	private HashMap<String, Integer> onlineStatus = new HashMap<String, Integer>();
	
    /**
     * Null until onServiceConnected and again after a disconnect, so refreshLoginViews checks it
     * before use.
     */
    private CarCloudService carCloudService;
    
	private View contentView;
	
	private View noLoginView;
	private View weixinLoginView;
	private View loggedInView;
	private ImageView headImage;
	private TextView userNameView;
	private TextView loginStatusView;
	private View logoutButton;
	private TextView deviceCountView;
	
	/**
	 * The sub-page now shown over this page, or null when the page itself is visible.
	 */
	private BaseCloudView currentView;
	private DeviceView deviceView;
	private MonitorView monitorView;
	private SettingView settingView;
	private PickUpView pickUpView;
	private GoodsWebView goodsWebView;
	private DriverScoreView driverScoreView;
	private TrackView trackView;
	private MessageView messageView;
	private ImageView monitorNotifyRed;
	private ImageView chatNotifyRed;
	private AppointmentView appointmentView;
	
	private AutoRefreshHelper helper;
	private WXLoginHepler wxLoginHelper;
	private ProgressDialog progressDialog;
	
	
	private WifiManager wifiManager;

	/**
	 * Handed to deviceView in bindViews, so this same list object must be cleared and refilled in
	 * place and never reassigned, or the device page would keep showing a stale list.
	 */
	private List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
	/**
	 * Holds the list object last received with MSG_DEVICE_BONDLIST itself, so appends go into that
	 * list.
	 */
	private ArrayList<DeviceInfo> bondedDevices = new ArrayList<DeviceInfo>();
	/**
	 * Cloud connection state set by updateOnlineState; refreshLoginViews reads it to pick the
	 * online or offline status text.
	 */
	private boolean loggedIn = false;
	/**
	 * True while this tab is the selected page; onActivityPause keeps it so that resume can
	 * activate again.
	 */
	private boolean activated = false;
	/**
	 * A single instance, so the object registered with the service is the same one unregistered in
	 * onDestroy.
	 */
	private final CloudEventHandler cloudCallback = new CloudEventHandler();
	
    /**
     * Created without a Looper in a field initializer, so it runs on the thread that constructs
     * this view. Every change to the device lists and the online map goes through it.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
	    @Override
		public void handleMessage(android.os.Message msg)
	    {
	    	switch(msg.what) {
	    		case MSG_REFRESH_LOGIN_STATUS:
	    			Log.i("CarSvc_CarCloudView", "MSG_REFRESH_LOGIN_STATUS");
	    			refreshLoginViews();
	    			break;
	    		// A nickname saved under the serial number in the default preferences replaces the
	    		// shown name; an empty string means none is saved.
	    		case MSG_BOND_DEVICE_APPEND: {
	    			DeviceInfo info = (DeviceInfo) msg.obj;
	    			bondedDevices.add(info);
	    			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getContext());
	    			DeviceItem item = new DeviceItem(null, info.sn);
	    			String nickName = spf.getString(info.sn, "");
	    			if (!nickName.equals("")) {
	    				item.setNickName(nickName);
	    			}
	    	        deviceItems.add(item);
	    	        deviceView.refreshDeviceList();
	    			break;
	    		}
	    		// Rebuilds every item from the new list. For example, with onlineStatus {A:1, B:0}
	    		// and bonded A, B, C: A is shown online, B and C as 0, and the count reads 1.
	    		case MSG_DEVICE_BONDLIST: {
	    			bondedDevices = (ArrayList<DeviceInfo>) msg.obj;
	    			deviceItems.clear();
	    			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getContext());
		    		int online = 0;
		    		for (DeviceInfo info : bondedDevices) {
		    			DeviceItem item = new DeviceItem(null, info.sn);
		    			String nickName = spf.getString(info.sn, "");
		    			if (!nickName.equals("")) {
		    				item.setNickName(nickName);
		    			}
		    			// A missing entry becomes 0, so a device never reported by onDeviceOnline
		    			// counts as offline.
		    			Integer intValue = onlineStatus.get(info.sn);
		    			if(intValue == null) {
		    				intValue = 0;
		    			}
		    			if(intValue == 1) {
		    				++online;
		    			}
		    			item.setOnline(intValue);
		    			deviceItems.add(item);
		    		}
		    		deviceView.refreshDeviceList();
		    		// The count string is a format resource that takes the number of items whose
		    		// value is exactly 1.
		    		deviceCountView.setText(String.format(getContext().getString(R.string.setting_cloud_number_online), online));
		    		break;
	    		}
	    	}
	    }
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection(){
        // Registers cloudCallback, tells the service whether the cloud account is signed in, and
        // switches the page to online only if the service is already authorized.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
        	// Only a service bound in this process hands out a CarCloudService.LocalBinder; without
        	// one the page stays off line.
        	if (!(binder instanceof CarCloudService.LocalBinder)) {
        		return;
        	}
        	carCloudService =
        			((CarCloudService.LocalBinder)binder).getService();
        	if (carCloudService != null) {
        		carCloudService.registerListener(cloudCallback);
        	}
	    	// The same signed-in test that refreshLoginViews uses, so service and page agree on
	    	// WeChat login before the first refresh.
	    	AccountManager.CloudAccount account = AccountManager.getCloudAccount();
	    	boolean weixinLogin = account.isLoggedIn();
        	carCloudService.setWeixinLogin(weixinLogin);
        	// The page starts off line. Marking it off line here would also forget the device states
        	// just handed over while a login is still under way.
        	if (carCloudService.isAuthorized()) {
        		updateOnlineState(true);
        	}
        }
        // Dropping the reference makes refreshLoginViews and onDestroy skip the service until it
        // binds again.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
        	carCloudService = null;
        }
    };

	/**
	 * AlarmMonitor notifications are posted to handler, so the red dots and menu are updated on
	 * the view's thread. Each override still runs the adapter's own behaviour first.
	 */
	private AlarmMonitor.CloudMessageListener cloudListener = new AlarmMonitor.CloudMessageListener() {
		@Override
		public void onMonitorNotifyChanged() {
			super.onMonitorNotifyChanged();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshMonitorNotify();
				}
			});
		}
		
		@Override
		public void onChatNotifyChanged() {
			super.onChatNotifyChanged();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshChatNotify();
				}
			});
		}
		
		@Override
		public void onOptionsChanged() {
			// Invalidating the menu makes onCreateOptionsMenu run again, which re-checks the
			// system notices for the menu hint.
			super.onOptionsChanged();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					((Activity)getContext()).invalidateOptionsMenu();
				}
			});
		}
	};

	/**
	 * All three constructors only inflate the layout; the sub-pages, listeners and service binding
	 * are wired later in bindViews.
	 */
	public CarCloudView(Context context) {
		super(context);

		initView();
	}

	public CarCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public CarCloudView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView();
	}

	/**
	 * Shows a back arrow and a centred white custom title with resId. resIcon becomes the up
	 * indicator only on API 18 and later. onBackPressed undoes this by disabling the custom view.
	 */
	private void configureActionBar(int resId, int resIcon) {
		ActionBar actionBar = ((Activity) getContext()).getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			actionBar.setHomeAsUpIndicator(resIcon);
		}

		actionBar.setTitle(R.string.tab_cloud);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		TextView titleView = new TextView(getContext());
		titleView.setText(resId);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.title_size));
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(titleView, layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Posted so service callbacks on any thread can call it. Going online only changes the status
	 * text. Going offline also clears onlineStatus and queues a rebuild from the current
	 * bondedDevices, so every device shows 0 and the count reads 0.
	 */
	private void updateOnlineState(final boolean online) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loggedIn = online;
		    	AccountManager.CloudAccount account = AccountManager.getCloudAccount();
		        String userNameStr = account.nickname;
				if (loggedIn) {
					userNameView.setText(userNameStr);
            		loginStatusView.setText(getContext().getString(R.string.login_online));        
				} else {
					userNameView.setText(userNameStr);
            		loginStatusView.setText(getContext().getString(R.string.login_offline));
            		onlineStatus.clear();
            		// A rebuild already pending is dropped and replaced by this one, which uses
            		// bondedDevices as it is at this moment.
            		handler.removeMessages(MSG_DEVICE_BONDLIST);
            		Message msg = handler.obtainMessage(MSG_DEVICE_BONDLIST, bondedDevices);
			        handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * Passing this view as the parent attaches the inflated layout to it. Only the two notify dots
	 * are looked up here; every other view is looked up in bindViews.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contentView = inflater.inflate(R.layout.car_cloud_view, this);
		
		monitorNotifyRed = (ImageView)(contentView.findViewById(R.id.monitor_notify_red));
		chatNotifyRed = (ImageView)(contentView.findViewById(R.id.chat_notify_red));
	}

	/**
	 * Needs bindViews to have run, since it uses the login views, messageView and the entry
	 * buttons. It sets the signed-in or signed-out layout, then the visibility of the feature
	 * entries from the account limits and the default device's flags.
	 */
	private void refreshLoginViews() {
    	AccountManager.CloudAccount account = AccountManager.getCloudAccount();
    	boolean weixinLogin = account.isLoggedIn();
    	// Signed in: the nickname, status text, message union id and head image are all taken from
    	// the same account object.
    	if (weixinLogin != false) {
    		if (carCloudService != null) {
    			carCloudService.setWeixinLogin(true);
    		}
			noLoginView.setVisibility(View.GONE);
			loggedInView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
        	String userNameStr = account.nickname;
			if (loggedIn) {
				userNameView.setText(userNameStr);
        		loginStatusView.setText(getContext().getString(R.string.login_online));        
			} else {
				userNameView.setText(userNameStr);
        		loginStatusView.setText(getContext().getString(R.string.login_offline));
			}
			
			headImage.setImageResource(R.drawable.head_img);
			messageView.setUnionid(account.loginKey);
            // https head-image URLs load through Picasso and all others through Glide. Both pass
            // the URL through HttpHelper.serverUrl, scale the image to 200x200 and fall back to
            // the default head image.
            if (account.headImgUrl.startsWith("https:")) {
		    	Picasso.with(getContext())
					    	.load(HttpHelper.serverUrl(account.headImgUrl))
					    	.resize(200, 200)
					    	.error(R.drawable.head_img)
					    	.placeholder(R.drawable.head_img)
					        .into(headImage);
            } else {
            	Glide.with(getContext()).load(HttpHelper.serverUrl(account.headImgUrl))
            					  .placeholder(R.drawable.head_img)
            					  .error(R.drawable.head_img)
            					  .override(200, 200)
            					  .into(headImage);
            }
        } else {
    		// Signed out: the service is told so, and the message page gets an empty union id.
    		if (carCloudService != null) {
    			carCloudService.setWeixinLogin(false);
    		}
    		messageView.setUnionid("");
        	noLoginView.setVisibility(View.VISIBLE);
        	loggedInView.setVisibility(View.GONE);
        	logoutButton.setVisibility(View.GONE);
        }

    	// restricted is 1 when the account service is disabled or limited. That hides the pickup,
    	// appointment, score and data-card entries.
    	int restricted = account.isServiceDisabled() || account.isServiceLimited() ? 1 : 0;
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getContext());
		CloudStorage storage = AccountManager.getStorage();
        DeviceInfo primaryDevice = storage != null ? storage.getDefaultDevice() : null;
        // 0x2 marks a headless device; the last known value is kept for when no device is available
        boolean isHeadless;
        if (primaryDevice != null) {
        	isHeadless = (primaryDevice.flags & 2) > 0;
        	SharedPreferences.Editor editor = spf.edit();
        	editor.putBoolean("last_is_headless", isHeadless);
        	editor.commit();
        } else {
        	isHeadless = spf.getBoolean("last_is_headless", false);
        }
		findViewById(R.id.pickup).setVisibility((restricted == 0 && isHeadless == false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.navi_appointment).setVisibility((restricted == 0 && isHeadless == false) ? View.VISIBLE : View.GONE);
		// Shown only when restricted is 0 and the device is not headless. The 0x10 check at the end
		// replaces this result, unless the method returns early because there are no bonded
		// devices.
		findViewById(R.id.drive_score).setVisibility((restricted == 0 && isHeadless == false) ? View.VISIBLE : View.GONE);
		
		// Starts from the answer cached by the last lookup, so the data-card entry has a state
		// before the network reply arrives.
		boolean isOurSimcard = spf.getBoolean("last_is_our_sim_card", false);
		findViewById(R.id.datacard_manager).setVisibility(isOurSimcard && restricted == 0 ? View.VISIBLE : View.GONE);
		
		// The lookup needs at least one bonded device. An empty or missing list returns at once.
		if (restricted == 0 && storage != null) {
			final ArrayList<DeviceInfo> deviceArray =  storage.getDevices();
			if(deviceArray == null || deviceArray.size() == 0) {
				return;
			}
			
			String url = "https://api.drivecloud.example/datacard/oursimcard?sn=";
			// Builds a comma-separated serial list and then cuts the last comma. For example,
			// devices A1 and B2 give a URL ending in "?sn=A1,B2".
			for (DeviceInfo info : deviceArray) {
				url += info.sn + ",";
			}
			url = url.substring(0, url.length() - 1);
			Log.i("CarSvc_CarCloudView", "url = " + url);
			// The reply is posted to handler before touching views. ret 0 shows the entry; any
			// other value, including a missing ret read as -1, hides it. That result becomes the
			// new cached answer. A reply that does not parse changes neither the entry nor the
			// cache.
			HttpHelper.getInstance().get(url, new HttpHelper.HttpCallback(){

				@Override
                public void onHttpResponse(final String result) {
					Log.i("CarSvc_CarCloudView", "result = " + result);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								JSONObject json = new JSONObject(result);
								int ret = json.optInt("ret", -1);
								if (ret == 0) {
									findViewById(R.id.datacard_manager).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.datacard_manager).setVisibility(View.GONE);
								}
								
								SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getContext());
								SharedPreferences.Editor edit = spf.edit();
								edit.putBoolean("last_is_our_sim_card", ret == 0);
								edit.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
                }
				
			});
		}
		
		// 0x10 enables the driving score
		if(primaryDevice != null && (primaryDevice.flags & 0x10) != 0) {
			// Runs after the lookup is only queued, so the driving-score entry depends only on the
			// 0x10 bit of the default device, whatever restricted or isHeadless said.
			findViewById(R.id.drive_score).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.drive_score).setVisibility(View.GONE);
		}
	}

	/**
	 * Runs from the posts in cloudListener, so it reads the notice map on the view's thread.
	 */
	private void refreshMonitorNotify() {
		// The monitor dot is shown only while the monitor notice list has entries.
		List<CloudNotice> monitor = AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_MONITOR);
		if(monitor != null && monitor.size() > 0) {
			monitorNotifyRed.setVisibility(View.VISIBLE);
		} else {
			monitorNotifyRed.setVisibility(View.GONE);
		}
	}
	
	private void refreshChatNotify() {
		// The chat dot is shown only while the chat notice list has entries.
		List<CloudNotice> chat = AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_CHAT);
		if(chat != null && chat.size() > 0) {
			chatNotifyRed.setVisibility(View.VISIBLE);
		} else {
			chatNotifyRed.setVisibility(View.GONE);
		}
	}
	
	@Override
	public String getTitle() {
		return getContext().getString(R.string.tab_cloud);
	}

	/**
	 * Each time the tab is selected, the login views and entry visibility are rebuilt. The cloud
	 * tutorial overlay appears while the key_cloud_cling preference is true, which is also its
	 * default.
	 */
	@Override
	public void onActivate(){
		Log.i("CarSvc_CarCloudView", "onActivate()");
		activated = true;
		this.refreshLoginViews();
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean cling = spf.getBoolean("key_cloud_cling", true);
		if(cling) {
			((CarControlActivity)getContext()).showCling(R.id.cloud_cling, null, false, 0);
		}
	}

	/**
	 * Only request code 1 is handled; a cancelled scan or any other code does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // QR code scan
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				Log.i("CarSvc_CarCloudView", bundle.getString("result"));
				String result = bundle.getString("result");

				// 扫描结果一般为 <下载地址>?sn=1234&online=0
				if (result.startsWith("http")) {
					if (result.indexOf("online=") != -1
							&& result.substring(result.indexOf("online=")+"online=".length()).equals("0")) {
						Log.w("CarSvc_CarCloudView", "please check your device network !!!");
						AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
						dlg.setTitle(R.string.device_offline_title);
						dlg.setMessage(R.string.device_offline);
						dlg.setPositiveButton(R.string.ok, null);
						dlg.create().show();
					} else if (result.indexOf("?sn=") != -1 && result.indexOf("&online") != -1) {
						String sn = result.substring(result.indexOf("?sn=")+"?sn=".length(), result.indexOf("&"));
						deviceView.setScanResult(sn);
						
					} else if (result.indexOf("?sn=") != -1 && result.indexOf("&online") == -1) {
						String sn = result.substring(result.indexOf("?sn=")+"?sn=".length());
						deviceView.setScanResult(sn);						
					} else {
						Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_nodevice),
								Toast.LENGTH_SHORT).show();
					}
					return;
				}
				
				// A result that does not start with "http" is passed on whole as the serial
				// number.
				deviceView.setScanResult(result);
			}

			break;
		}
	}

	@Override
	public void onDeactivate() {
		Log.i("CarSvc_CarCloudView", "onDeactivate()");
		this.activated = false;
	}

	/**
	 * Every map and web sub-page is paused, whether or not it is the one shown.
	 */
	@Override
	public void onActivityPause() {
		Log.i("CarSvc_CarCloudView", "onActivityPause()");
		
		trackView.pauseMap();
		monitorView.onPauseView();
		appointmentView.onPause();
		goodsWebView.onPause();
		
		if (activated) {
			onDeactivate();
			// Deactivating on pause and then restoring the flag means onActivityResume still sees
			// the tab as active and runs onActivate again.
			this.activated = true;
		}
	}

	/**
	 * Resumes the same sub-pages that onActivityPause paused, and closes the WeChat progress
	 * dialog if it is still up.
	 */
	@Override
	public void onActivityResume() {
		Log.i("CarSvc_CarCloudView", "onAcitvityResume()");
		
		progressDialog.dismiss();
		trackView.resume();
		monitorView.onResumeView();
		appointmentView.onResume();
		goodsWebView.onResume();
		
		if (activated) {
			onActivate();
		}
	}

	@Override
	public void onActivityStart() {
		Log.i("CarSvc_CarCloudView", "onActivityStart()");	
	}
	
	@Override
	public void onActivityStop() {
		Log.i("CarSvc_CarCloudView", "onActivityStop()");
	}

	/**
	 * Undoes the registrations made in bindViews and onServiceConnected. unbindService relies on
	 * bindViews having bound the connection.
	 */
	@Override
	public void onDestroy() {
		if (this.carCloudService != null) {
			this.carCloudService.unregisterListener(cloudCallback);
		}
        getContext().unbindService(serviceConnection);
        AlarmMonitor.getInstance().removeListener(cloudListener);
        monitorView.removeStateListener();
        trackView.onDetached();
        monitorView.onDetached();
        appointmentView.onDetached();
        messageView.unregisterListener();
    }

	/**
	 * Passes the state bundle to both map sub-pages.
	 */
	@Override
	public void onSaveState(Bundle state) {
		trackView.restoreMapState(state);
		monitorView.restoreMapState(state);
	}

	/**
	 * Returns true when this page used the press. If the open sub-page handles back itself, it
	 * stays open. Otherwise it is hidden and the action bar goes back to the plain tab title. With
	 * no sub-page open it returns false, leaving the press to the caller.
	 */
	@Override
	public boolean onBackPressed() {
		Log.i("CarSvc_CarCloudView", "onBackPressed");
		// Refreshes the login views on every back press, so any change made on a sub-page shows
		// once the page is visible again.
		this.refreshLoginViews();
		if (helper != null) {
			helper.cancel();
		}
		if (currentView != null) {
			if (!currentView.onBackPressed()) {
				currentView.setVisibility(View.INVISIBLE);
				currentView = null;
			} else {
				return true;
			}

			((Activity) getContext()).invalidateOptionsMenu();

			ActionBar actionBar = ((Activity) getContext()).getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setTitle(R.string.tab_cloud);
			actionBar.setDisplayShowCustomEnabled(false);

			return true;
		}

		return false;
	}
	

	/**
	 * Wires the page to the sub-pages in the pager and must be called once before the page is
	 * used. Tapping the WeChat sign-in entry runs the same path as the logout button.
	 */
	public void bindViews(CarAssistMainView viewPager) {
		wxLoginHelper = new WXLoginHepler(this.getContext(), this);
		
		noLoginView = findViewById(R.id.no_login);
		weixinLoginView = findViewById(R.id.login_weixi);
		weixinLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logoutButton.performClick();
			}
		});
		
		loggedInView = findViewById(R.id.logined);
		headImage = (ImageView)(findViewById(R.id.head_img));
		userNameView = (TextView)(findViewById(R.id.user_name));
		loginStatusView = (TextView)(findViewById(R.id.login_status));
		
		// Each sub-page gets the pager's root view; the device page also gets the shared
		// deviceItems list.
		View rootView = viewPager.findViewById(R.id.root_pager_view);
		deviceView = (DeviceView) viewPager.findViewById(R.id.device_view);
		deviceView.setDeviceItemList(deviceItems);
		deviceView.setRootCloudView(rootView);
		monitorView = (MonitorView) viewPager.findViewById(R.id.monitor_view);
		monitorView.setRootCloudView(rootView);
		settingView = (SettingView) viewPager.findViewById(R.id.navi_view);
		settingView.setRootCloudView(rootView);
		pickUpView = (PickUpView) viewPager.findViewById(R.id.pickup_view);
		pickUpView.setRootCloudView(rootView);
		pickUpView.setCarCloudView(this);
		driverScoreView = (DriverScoreView) viewPager.findViewById(R.id.driver_score_view);
		driverScoreView.setRootCloudView(rootView);
		goodsWebView = (GoodsWebView) viewPager.findViewById(R.id.goods_web_view);
		goodsWebView.setRootCloudView(rootView);
		trackView = (TrackView) viewPager.findViewById(R.id.track_view);
		trackView.setRootCloudView(rootView);
		messageView = (MessageView) viewPager.findViewById(R.id.message_view);
		messageView.setRootCloudView(rootView);
		appointmentView = (AppointmentView) viewPager.findViewById(R.id.appointment_view);
		appointmentView.setRootCloudView(rootView);
		
		deviceCountView = (TextView) findViewById(R.id.device_count);

		// Every entry below follows the same steps: set the action bar, record the sub-page in
		// currentView, show it, and invalidate the menu so that sub-page's menu replaces this
		// page's.
		findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureActionBar(R.string.device_fragment, R.drawable.back);

				currentView = deviceView;
				deviceView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
			}
		});

		findViewById(R.id.monitor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureActionBar(R.string.monitor_fragment, R.drawable.back);

				currentView = monitorView;
				monitorView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
				
				NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(100);
			}
		});

		findViewById(R.id.track).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureActionBar(R.string.track_fragment, R.drawable.back);

				currentView = trackView;
				trackView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
			}
		});
		
		// Checks the current default device again at tap time, because the entry's visibility may
		// rest on the cached headless value. With no storage nothing happens; with no device, or a
		// headless one, a "not supported" toast appears.
		findViewById(R.id.pickup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudStorage storage = AccountManager.getStorage();
				if (storage == null) {
					return;
				}
		        DeviceInfo primaryDevice = storage.getDefaultDevice();
		        if (!(primaryDevice != null && (primaryDevice.flags & 2) == 0)) {
	                Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
	                return;
		        }
				configureActionBar(R.string.pickup_fragment, R.drawable.back);

				currentView = pickUpView;
				pickUpView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
			}
		});
		
		findViewById(R.id.drive_score).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureActionBar(R.string.driver_score_fragment, R.drawable.back);

				currentView = driverScoreView;
				driverScoreView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
			}
		});
		
		findViewById(R.id.datacard_manager).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureActionBar(R.string.datacard_fragment, R.drawable.back);

				currentView = goodsWebView;
				goodsWebView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
				
			}
		});

		findViewById(R.id.navi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureActionBar(R.string.setting_fragment, R.drawable.back);

				currentView = settingView;
				settingView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
			}
		});
		
		findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureActionBar(R.string.message_fragment, R.drawable.back);

				currentView = messageView;
				messageView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
			}
		});
		
		// Same device check as the pickup entry before the appointment page opens.
		findViewById(R.id.navi_appointment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudStorage storage = AccountManager.getStorage();
				if (storage == null) {
					return;
				}
		        DeviceInfo primaryDevice = storage.getDefaultDevice();
		        if (!(primaryDevice != null && (primaryDevice.flags & 2) == 0)) {
	                Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
	                return;
		        }
				configureActionBar(R.string.appointment_fragment, R.drawable.back);

				currentView = appointmentView;
				appointmentView.setVisibility(View.VISIBLE);
				((Activity) getContext()).invalidateOptionsMenu();
			}
		});
		
		// Clears the cached nickname and head image URL, signs the account out and shows the
		// signed-out layout, then opens LoginActivity and broadcasts the finish action that closes
		// this screen.
		logoutButton = findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudStorage storage = AccountManager.getStorage();
				if (storage != null) {
					storage.putMisc("login_nickname", "");
					storage.putMisc("login_headimgurl", "");
				}
				AccountManager.getCloudAccount().logout();
                refreshLoginViews();
                
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getContext().sendBroadcast(new Intent("action_finish_carcontrol"));
			}
		});
		
		// The service is not bound yet, so this first refresh skips setWeixinLogin;
		// onServiceConnected sends that state itself.
		refreshLoginViews();
		
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getContext().getString(R.string.msg_cloud_open_wechat));
		
		// The service is started as well as bound, so it is not tied only to this binding. The
		// binding delivers the LocalBinder that onServiceConnected needs.
		Intent intent = new Intent(getContext(), CarCloudService.class);
        getContext().startService(intent);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        wifiManager = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
		AlarmMonitor.getInstance().addListener(cloudListener);
		
		// Shows the stored bonded list at once. Each device shows 0 until onDeviceOnline reports
		// otherwise.
		CloudStorage storage = AccountManager.getStorage();
		if (storage != null) {
			ArrayList<DeviceInfo> bondlist =  storage.getDevices();
			
			handler.removeMessages(MSG_DEVICE_BONDLIST);
			Message msg = handler.obtainMessage(MSG_DEVICE_BONDLIST, bondlist);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The open sub-page supplies the menu when it returns true; otherwise this page's menu is
	 * inflated. It always returns true, so a menu is always shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		if (currentView == null || !currentView.onCreateOptionsMenu(inflater, menu)) {
			inflater.inflate(R.menu.car_cloud, menu);

			List<CloudNotice> systemNotices = AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_SYSTEM);
			if (systemNotices != null && systemNotices.size() > 0) {
				// The hint is posted so it runs after the menu inflated here is in place. It
				// appears only when the system notices are not empty.
				handler.post(new Runnable() {
					@Override
					public void run() {
						DevicePicker.showMenuHint(getContext(), R.id.car_cloud_notification);
					}
				});
			}
		}

		return true;
	}
	 
	/**
	 * The open sub-page handles an item first. Home acts like back, and the notification item
	 * opens the system message list; any other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentView != null && currentView.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.car_cloud_notification) {
			Intent intent = new Intent(getContext(), SystemMessageActivity.class);
			getContext().startActivity(intent);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Closes the open sub-page without checking whether its own back handling consumed the press,
	 * then opens the data-card page by clicking its entry.
	 */
	public void closeCurrentView() {
		if (currentView != null) {
			currentView.onBackPressed();
			currentView.setVisibility(View.INVISIBLE);
			currentView = null;
		}
		this.findViewById(R.id.datacard_manager).performClick();
	}

	/**
	 * The one listener this page registers with CarCloudService. Login, socket, device-list and
	 * online events are routed through handler; alarms, messages and GPS points go straight to the
	 * sub-pages on the calling thread.
	 */
	private final class CloudEventHandler extends CloudCallbackAdapter {
		/**
		 * Raised when the same account signs in elsewhere. Both buttons clear the cached profile,
		 * sign out, open LoginActivity and close this screen; only "relogin" asks LoginActivity to
		 * sign in again automatically.
		 */
		@Override
		public void onLogout() {
			Log.i("CarSvc_CarCloudView", "onLogout for duplicated Login");
		
			AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
			dlg.setTitle(R.string.quit_title);
			dlg.setMessage(R.string.msg_cloud_duplicate_login);
			dlg.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					CloudStorage storage = AccountManager.getStorage();
					if (storage != null) {
						storage.putMisc("login_nickname", "");
						storage.putMisc("login_headimgurl", "");
					}
					AccountManager.getCloudAccount().logout();
					refreshLoginViews();

					Intent intent = new Intent(getContext(), LoginActivity.class);
					intent.putExtra("auto_login", true);
					getContext().startActivity(intent);
					// The launcher opens a new main screen once signed in: this one closes.
					getContext().sendBroadcast(new Intent("action_finish_carcontrol"));
				}
				
			});
			dlg.setNeutralButton(R.string.logout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					CloudStorage storage = AccountManager.getStorage();
					if (storage != null) {
						storage.putMisc("login_nickname", "");
						storage.putMisc("login_headimgurl", "");
					}
					AccountManager.getCloudAccount().logout();
                    refreshLoginViews();

					Intent intent = new Intent(getContext(), LoginActivity.class);
					getContext().startActivity(intent);
					getContext().sendBroadcast(new Intent("action_finish_carcontrol"));
				}
				
			});
			dlg.create().show();
		}

		/**
		 * A nonzero status marks the page offline. Status 0 changes nothing, because onLogin
		 * reports when the page goes online.
		 */
		@Override
		public void onSocketState(final int status) {
			Log.i("CarSvc_CarCloudView", "onWebSocketStatus:status = " + status);
			if (status != 0) {
	    		updateOnlineState(false);
			}
		}
		
		/**
		 * Response code 0 means online; any other code means offline.
		 */
		@Override
		public void onLogin(LoginResponse info) {
			Log.i("CarSvc_CarCloudView", "onLonginStatus:info = " + info);
			if (info.code == 0) {
	    		updateOnlineState(true);
			} else {
	    		updateOnlineState(false);
			}
		}
		
		/**
		 * Messages of type "alarm" go to the monitor page and "text" to the message page; other
		 * types are only logged.
		 */
		@Override
		public void onCloudMessage(CloudMessage msg) {
			Log.i("CarSvc_CarCloudView", "onReceiveMsg: mi = " + msg);
			if (msg.type.equals("alarm") ) {
				monitorView.onAlarmReceived(msg);
			} else if (msg.type.equals("text")) {
				
				messageView.onMessageReceived(msg);
			}
			
		}

	    /**
	     * Stores the value so a later list rebuild keeps it, updates the matching items, then
	     * recounts every item. For example, with A at 1 and B at 0, the event (B, 1) sets B to 1
	     * and the count becomes 2.
	     */
	    @Override
	    public void onDeviceOnline(final String serialNum, final int onLine)
	    {
	    	Log.i("CarSvc_CarCloudView", "serialNum = " + serialNum + ", onLine = " + onLine);
	    	handler.post(new Runnable(){
				@Override
				public void run() {
					onlineStatus.put(serialNum, onLine);
					int online = 0;
					for (DeviceItem deviceItem : deviceItems) {
						if (deviceItem.getSerialNumber().equals(serialNum)) {
							deviceItem.setOnline(onLine);
						}
						if (deviceItem.getOnline() == 1) {
							online ++;
						}
					}
					deviceView.refreshOnlineState();
					deviceCountView.setText(String.format(getContext().getString(R.string.setting_cloud_number_online), online));
				}
	    	});
	    }

	    /**
	     * Forwarded at once to the track page with its serial number.
	     */
	    @Override
	    public void onGpsPoint(String serialNum, GpsPoint curPoint)
	    {
	    	trackView.setCurrentGPSPos(serialNum, curPoint);
	    }

		/**
		 * Any rebuild not yet applied is replaced, so only the newest list from the service is
		 * shown.
		 */
		@Override
		public void onDeviceList(ArrayList<DeviceInfo> list) {
    		Log.i("CarSvc_CarCloudView", "onDeviceBondlist,list = " + list);
    		
			handler.removeMessages(MSG_DEVICE_BONDLIST);
			Message msg = handler.obtainMessage(MSG_DEVICE_BONDLIST, list);
	        handler.sendMessage(msg);
		}

	}

	/**
	 * Only queues a login-view refresh on handler; removing pending copies first merges repeated
	 * calls into one.
	 */
	@Override
	public void onWXLoginSuccess() {
		handler.removeMessages(MSG_REFRESH_LOGIN_STATUS);
		handler.sendEmptyMessage(MSG_REFRESH_LOGIN_STATUS);
	}
	
}
