/*
 * Lets the user send a pickup link for the account's default device through one of four share
 * channels, or cancel back to the hosting cloud view. Each send button reads the default device
 * from AccountManager's storage and refuses the request when no device serial is found or the
 * device flags mark it unsupported. Otherwise it asks WebSocketUtil for a pickup token. When the
 * reply carries ret 0, the token is appended to a fixed pickup page address and handed to the
 * share method tied to that button. The menu adds a device picker entry, and setCarCloudView must
 * be called before cancel is used.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.wxapi.WXManager;

import org.json.JSONObject;

public class PickUpView extends BaseCloudView {
	/**
	 * Hosting view that cancel returns to; it is set only through setCarCloudView and never by the
	 * constructors.
	 */
	private CarCloudView cloudView;

	public PickUpView(Context context) {
		super(context);
		initButtons();
	}

    public PickUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons();
    }

    public PickUpView(Context context, AttributeSet attrs, 
    		int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initButtons();
    }

	/**
	 * Inflates the layout into this view and wires five buttons. Every constructor calls it, so
	 * all creation paths get the same handlers. The four send handlers differ only in the share
	 * method they call at the end.
	 */
	private void initButtons() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pickup_fragment, this);

		findViewById(R.id.weixin_send).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						CloudStorage storage = AccountManager.getStorage();
						// Stays empty unless a default device exists, so a missing storage and a
						// missing device both end at the no-device toast below.
						String deviceId = "";
						if (storage != null) {
							CloudData.DeviceInfo device = storage.getDefaultDevice();
							if (device != null) {
								deviceId = device.sn;
								// When bit value 2 is set in the device flags, the request is
								// refused before any network call is made.
								if((device.flags & 2) != 0){
									Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}

						if (deviceId.equals("")) {
							Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
							// The reply arrives later through the callback; the percent and
							// payload arguments are ignored and only the JSON body is read.
							WebSocketUtil.getInstance().requestPickup(deviceId,
									new WebSocketUtil.ReplyCallback() {
										@Override
										public void onReply(int percent,
												JSONObject json, byte[] payload) {
											if (json != null) {
												// A reply without ret reads as -1 and so counts as
												// failure; a missing token reads as an empty string.
												int ret = json.optInt("ret", -1);
												String token = json.optString("token");
												Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
												// Only ret 0 leads to sharing; any other value is
												// just logged, with no toast to the user.
												if(ret == 0){
													shareByWechat("http://web.cloud-host.example/pickup.html?token=" + token);
												}
											}
										}
									});
						}
					}
				});
		
		// Same flow as the button above, ending in shareByQq.
		findViewById(R.id.qq_friend_send).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						CloudStorage storage = AccountManager.getStorage();
						String deviceId = "";
						if (storage != null) {
							CloudData.DeviceInfo device = storage.getDefaultDevice();
							if (device != null) {
								deviceId = device.sn;
								if((device.flags & 2) != 0){
									Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}

						if (deviceId.equals("")) {
							Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
							WebSocketUtil.getInstance().requestPickup(deviceId,
									new WebSocketUtil.ReplyCallback() {
										@Override
										public void onReply(int percent,
												JSONObject json, byte[] payload) {
											if (json != null){
												int ret = json.optInt("ret", -1);
												String token = json.optString("token");
												Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
												if(ret == 0){
													shareByQq("http://web.cloud-host.example/pickup.html?token=" + token);
												}
											}
										}
									});
						}
					}
				});

		
		// Same flow again, ending in shareBySms.
		findViewById(R.id.short_msg_send).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						CloudStorage storage = AccountManager.getStorage();
						String deviceId = "";
						if (storage != null) {
							CloudData.DeviceInfo device = storage.getDefaultDevice();
							if (device != null) {
								deviceId = device.sn;
								if((device.flags & 2) != 0){
									Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}

						if (deviceId.equals("")) {
							Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
							WebSocketUtil.getInstance().requestPickup(deviceId,
									new WebSocketUtil.ReplyCallback() {
										@Override
										public void onReply(int percent,
												JSONObject json, byte[] payload) {
											if (json != null){
												int ret = json.optInt("ret", -1);
												String token = json.optString("token");
												Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
												if(ret == 0){
													shareBySms("http://web.cloud-host.example/pickup.html?token=" + token);
												}
											}
										}
									});	
						}
					}
				});
		
		// Same flow again, ending in shareByOther, which lets the user pick any app that accepts
		// plain text.
		findViewById(R.id.other_send).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						CloudStorage storage = AccountManager.getStorage();
						String deviceId = "";
						if (storage != null) {
							CloudData.DeviceInfo device = storage.getDefaultDevice();
							if (device != null) {
								deviceId = device.sn;
								if((device.flags & 2) != 0){
									Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}

						if (deviceId.equals("")) {
							Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
							WebSocketUtil.getInstance().requestPickup(deviceId,
									new WebSocketUtil.ReplyCallback() {
										@Override
										public void onReply(int percent,
												JSONObject json, byte[] payload) {
											if (json != null){
												int ret = json.optInt("ret", -1);
												String token = json.optString("token");
												Log.i("CarSvc_PickUpView", "onPickupToken:ret=" + ret);
												if(ret == 0){
													shareByOther("http://web.cloud-host.example/pickup.html?token=" + token);
												}
											}
										}
									});	
						}
					}
				});
		
		findViewById(R.id.cancel_send).setOnClickListener( new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Hides itself before handing control back. cloudView must have been set through
				// setCarCloudView, because it is dereferenced here.
				PickUpView.this.setVisibility(View.GONE);
				cloudView.onBackPressed();
			}
		});
	}
	
	/**
	 * Builds a web-page share from the localized title and description, using the launcher icon as
	 * the thumbnail, and passes it to WXManager with both boolean flags set to false.
	 */
	private void shareByWechat(String url){
		String title = this.getContext().getString(R.string.tip_pickup_title);
		String desc = this.getContext().getString(R.string.tip_pickup_wechat_description);		
		Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);

		WXManager.getInstance().shareWebPage(false, url, title, desc, thumb, false);
	}
	
	private void shareBySms(String url){
		// The link is appended directly to the localized description, so the message body ends
		// with the URL.
		String desc = this.getContext().getString(R.string.tip_pickup_qq_sms_description)  + url;
    	
	    Uri smsToUri = Uri.parse("smsto:");  
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
	    sendIntent.putExtra("sms_body", desc);  
	    // setType alone would drop the smsto: address.
	    sendIntent.setDataAndType(smsToUri, "vnd.android-dir/mms-sms");
	    // If no app can handle the intent, startActivity throws. The exception is caught and only
	    // its stack trace is printed, so the tap does nothing visible.
	    try {
	    	this.getContext().startActivity(sendIntent);
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void shareByQq(String url){
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_TEXT, this.getContext().getString(R.string.tip_pickup_qq_sms_description)  + url); 
	    intent.setType("text/plain");
	    
	    try{
	    	// Targets one specific package and activity by name, so the intent resolves only when
	    	// that app is installed; otherwise the exception below is caught and printed.
	    	intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
	    	this.getContext().startActivity(intent);
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void shareByOther(String url){
		Intent intent=new Intent(Intent.ACTION_SEND);  
		intent.setType("text/plain");  
		String title = this.getContext().getString(R.string.tip_pickup_title);
		// Unlike the other channels, only the bare link goes into the text, and the title is sent
		// as the subject.
		intent.putExtra(Intent.EXTRA_TEXT, url);  
	    if (title != null) {  
	        intent.putExtra(Intent.EXTRA_SUBJECT, title);  
	    }  
	    try {
	    	// Wrapping the intent in a chooser shows the app list every time instead of going to a
	    	// default handler.
	    	this.getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.tip_pickup_title)));
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean inflateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.pickup_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Returns true only for the device picker entry, so any other item is reported as not
		// handled.
		if (id == R.id.pickup_device) {
			DevicePicker.show(getContext(), 0, null);
			return true;
		}

		return false;
	}
	
	public void setCarCloudView(CarCloudView view){
		this.cloudView = view;
	}
	
	@Override
	public void setVisibility(int visibility){
		// Skips the super call when the visibility is unchanged, so repeated calls with the same
		// value do no work.
		if(this.getVisibility() != visibility){
			super.setVisibility(visibility);
		}
	}
}
