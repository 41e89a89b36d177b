/*
 * Shows a shop page in a WebView and links it to the app's cloud account and payment flow. The
 * page is loaded from a fixed URL whenever the view becomes visible while the default device has a
 * non-empty serial. Script in the page calls the JsBridge to read device and account JSON and to
 * start a payment. The result comes back as a broadcast, which is only received while the view is
 * attached to a window. pay() sets payReq and canRetryPay, and the receiver and handler read them
 * to resend a failed payment once after a one-second delay.
 */
package com.car.control.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudStorage;
import com.car.control.R;
import com.car.control.wxapi.WXManager;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class GoodsWebView extends BaseCloudView {
	private static final String TAG = "CA_GoodsWebView";
	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * Last request sent by pay(). The receiver and the MSG_RETRY_PAY handler reuse it to resend
	 * the same payment.
	 */
	private PayReq payReq;
	private String goodsUrl = "https://web.carassist.cn/goods/datacard.html";
	private PayResultReceiver payResultReceiver = new PayResultReceiver();
	/**
	 * Set to true by each pay() and cleared once a retry is scheduled, so each payment gets at
	 * most one automatic resend.
	 */
	private boolean canRetryPay = true;
	
	private static final int MSG_SHOW_PROGRESS = 101;
	private static final int MSG_HIDE_PROGRESS = 102;
	private static final int MSG_RETRY_PAY = 103;
	
	/**
	 * Created without a looper argument, so it runs on the thread that built the view. Page-load
	 * callbacks and the pay receiver post to it, and the progress bar changes there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == MSG_SHOW_PROGRESS) {
				progressBar.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_HIDE_PROGRESS) {
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MSG_RETRY_PAY) {
				// Resends whatever payReq holds when the delayed message fires.
				WXManager.getInstance().sendPayReq(payReq);
			}
		}
	};
	
	public GoodsWebView(Context context) {
		super(context);
		initViews();
	}

	public GoodsWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GoodsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
	
	private class PayResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "receive action=" + action);
			if (action.equals("action_carassist_pay_resp")) {
				// A missing errCode defaults to -1, which falls into the error branch.
				int errCode = intent.getIntExtra("errCode", -1);
				Log.d(TAG, "PAY_RESP_ERR_CODE=" + errCode);
				String msg;
				if (errCode == 0) {
					msg = "支付成功，页面自动刷新";
					// Calls the page's own refresh() function so it shows the paid state.
					webView.loadUrl("javascript:refresh()"); 
				} else if (errCode == -2) {
					msg = "支付被取消";
				} else {
					String errStr = intent.getStringExtra("errStr");
					Log.i(TAG, "errStr: " + errStr);
					// Formats the error text for the messages below: null becomes empty, and a
					// value like "x" becomes "x, " so it reads cleanly before the next phrase.
					if (errStr == null) {
						errStr = "";
					} else {
						errStr += ", ";
					}
					
					// Only a pay this view sent can be sent again.
					if (canRetryPay && payReq != null) {
						Log.d(TAG, "wxpay retry, prepayId: " + payReq.prepayId);
						Toast.makeText(mContext, "支付遇到问题(" + errCode + ")，" + errStr + "自动重试...", 
								Toast.LENGTH_SHORT).show();
						// The return skips the dialog, so the user sees only a toast while the
						// resend is pending.
						handler.sendEmptyMessageDelayed(MSG_RETRY_PAY, 1000);
						canRetryPay = false;
						return;
					} else {
						msg = "抱歉，支付出错(" + errCode + ")，" + errStr + "请您重新支付!";
					}
				}
				// The dialog is reached only for final outcomes: success, cancel, or an error
				// after the retry has been used.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("微信支付");
				builder.setMessage(msg);
				builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
	}

	public void onPageShown() {

	}

	@Override
	public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(com.car.control.R.menu.driver_score_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		if (item.getItemId() == com.car.control.R.id.driver_score_device) {
			// The listener ignores the picked item and pushes whatever buildCloudInfoJson reads
			// from storage at that moment.
			DevicePicker.show(getContext(), 0, new DevicePicker.OnDevicePickedListener() {
				@Override
				public void onDevicePicked(DeviceItem item) {
					// The JSON is an object literal, so it is a valid argument. If building failed
					// it is an empty string, and the page function is called with no argument.
					webView.loadUrl("javascript:onDeviceInfoChanged(" + buildCloudInfoJson() + ")");
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reloads only while visible and only when the default device has a non-empty serial, the same
	 * test setVisibility uses.
	 */
	public void reloadPage() {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		DeviceInfo device = getDefaultDevice();
		if (device != null) {
			String serial = device.sn;
			if (serial != null && !serial.equals("")) {
				loadGoodsUrl(serial);
			}
		}
	}
	
	private void loadGoodsUrl(String serial) {
		webView.loadUrl(goodsUrl); 
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout with this view as parent, so the progress bar and WebView can then
		// be found as children.
		inflater.inflate(com.car.control.R.layout.webview_fragment, this);
		progressBar = (ProgressBar) findViewById(com.car.control.R.id.progressbar);
		webView = (WebView) findViewById(com.car.control.R.id.webview);
        webView = (WebView) findViewById(com.car.control.R.id.webview);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the listed hosts stay in this WebView, while any other URL is handed to
                // the system as ACTION_VIEW. NEW_TASK is needed because the context need not be an
                // Activity. Returning true stops the WebView loading the URL itself.
                if (isOwnHost(url)) {
                    view.loadUrl(url);
                } else {
                	Uri uri = Uri.parse(url);
                	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	getContext().startActivity(intent);
                }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	super.onPageStarted(view, url, favicon);
            	// Pending messages are cleared first so the newest load state wins over a queued
            	// older one.
            	handler.removeMessages(MSG_SHOW_PROGRESS);
            	handler.removeMessages(MSG_HIDE_PROGRESS);
            	handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                handler.removeMessages(MSG_SHOW_PROGRESS);
                handler.removeMessages(MSG_HIDE_PROGRESS);
                handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            }
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            	// Client certificate requests are declined.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            		request.cancel();
            	}
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
            		SslError error) {
            	// Any certificate error cancels the load.
            	handler.cancel();
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            	Log.i(TAG, "onProgressChanged:newProgress = " + newProgress);
            }
        });
        
        WebSettings webset = webView.getSettings();
        webset.setAllowFileAccess(true);
        webset.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each load fetch fresh content, so prices and order state come from
        // the network.
        webset.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webset.setDatabaseEnabled(false);
        webset.setJavaScriptEnabled(true);
        
        // The page reaches the bridge as window.CarAssist. It gets the application context, so its
        // toasts do not keep an Activity alive.
        webView.addJavascriptInterface(new JsBridge(getContext().getApplicationContext()), "CarAssist");
	}
	
	public class JsBridge {
		private Context context;
		public JsBridge(Context context) {
			this.context = context;
		}
		
	    @JavascriptInterface
	    public void ajax(String url) {
	    	Log.i(TAG, "pay: " + url);
	    }
	    
	    @JavascriptInterface
	    public String getCloudInfo() {
	    	String json = buildCloudInfoJson();
	    	Log.d(TAG, "getDeviceInfo: " + json);
	    	return json;
	    }
	    
	    @JavascriptInterface
	    public void showToast(String str) {
	    	Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public void pay(String payBody) {
	    	Log.i(TAG, "pay: " + payBody);
	    	try {
				JSONObject jsonObj = new JSONObject(payBody);
				PayReq req = new PayReq();
				req.appId = jsonObj.optString("appid");
				req.partnerId = jsonObj.optString("partnerid");
				req.prepayId = jsonObj.optString("prepayid");
				req.nonceStr = jsonObj.optString("noncestr");
				req.timeStamp = jsonObj.optString("timestamp");
				req.packageValue = jsonObj.optString("package");
				req.sign = jsonObj.optString("sign");
				
				// Each new payment gets a fresh single retry, and payReq is replaced before
				// sending so the receiver matches this request.
				canRetryPay = true;
				payReq = req;
				WXManager.getInstance().sendPayReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	// Builds a single JSON object (without array brackets) describing the default device and the signed-in user
	private static String buildCloudInfoJson() {
		// The object is built inside an array, and the first and last characters of the text are
		// removed. '[{"device_serial":"A1"}]' becomes '{"device_serial":"A1"}'. If storage, the
		// device or the account is null, the exception skips result.put and "[]" yields "".
		JSONArray result = new JSONArray();
		try {
			DeviceInfo deviceInfo = AccountManager.getStorage().getDefaultDevice();
			AccountManager.CloudAccount account = AccountManager.getCloudAccount();
			JSONObject obj = new JSONObject();
			obj.put("device_serial", deviceInfo.sn);
			obj.put("device_nickname", deviceInfo.nickname);
			obj.put("user_unionid", account.loginKey);
			obj.put("user_nickname", account.nickname);
			obj.put("user_headimage", account.headImgUrl);
			result.put(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonStr = result.toString();
		return jsonStr.substring(1, jsonStr.length() - 1);
	}
	
	private static boolean isOwnHost(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// URLs with no host, such as mailto: or tel:, return false and so open outside the app.
		if (scheme == null || host == null) {
			return false;
		}
		scheme = scheme.toLowerCase(Locale.US);
		if (!scheme.equals("http") && !scheme.equals("https")) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		// A subdomain matches only through the leading dot, so a host that merely ends in the same
		// letters without a dot is rejected.
		return host.equals("carassist.cn") || host.endsWith(".carassist.cn")
				|| host.equals("tsp189.cn") || host.endsWith(".tsp189.cn");
	}
	
	/**
	 * Returns null when no cloud storage is available, and callers then skip loading.
	 */
	private DeviceInfo getDefaultDevice() {
		CloudStorage cloud = AccountManager.getStorage();
		if (cloud != null) {
			return cloud.getDefaultDevice();
		}
		return null;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Registered on attach and unregistered on detach, so pay results are handled only while
		// the view is in a window. NOT_EXPORTED limits delivery to the app's own broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_carassist_pay_resp");
		getContext().registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(payResultReceiver);
	}

	@Override
	public void setVisibility(int visibility) {
		// Acts only on a real change, so each switch to VISIBLE reloads the page once, after the
		// new visibility is applied.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				DeviceInfo device = getDefaultDevice();
				if (device != null) {
					String serial = device.sn;
					if (serial != null && !serial.equals("")) {
						loadGoodsUrl(serial);
					}
				}
			}
		}
	}
	
}
