/*
 * Shows the driving score page of one device in a WebView. Each time the view turns visible it
 * loads the page for the default device of the signed-in storage, if there is a storage and a
 * default device. The menu item opens DevicePicker, which makes the picked device the default and
 * then reloads the page for that device's serial. No state is kept beyond the WebView itself.
 */
package com.car.control.cloud;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudStorage;
import com.car.control.R;

/**
 * The driving score page of the current device (one whose flags have 0x10); the menu picks another device.
 */
public class DriverScoreView extends BaseCloudView {
	private WebView webView;

	public DriverScoreView(Context context) {
		super(context);
		initViews();
	}

	public DriverScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public DriverScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.webview_fragment, this);
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps links opened from the page inside this WebView instead of
		// handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
	}

	private void loadScore(String sn) {
		// The serial is URI-encoded so that characters such as '&' or spaces cannot break the
		// query string.
		webView.loadUrl("http://web.carassist.cn/score/index.html?sn=" + Uri.encode(sn));
	}

	@Override
	public void setVisibility(int visibility) {
		// Loads only on a change to VISIBLE, so a repeated VISIBLE or a hide does not reload the
		// page.
		if (getVisibility() != visibility && visibility == View.VISIBLE) {
			CloudStorage storage = AccountManager.getStorage();
			DeviceInfo device = storage != null ? storage.getDefaultDevice() : null;
			if (device != null) {
				loadScore(device.sn);
			}
		}
		super.setVisibility(visibility);
	}

	@Override
	public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.driver_score_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		// Returns false for other items so that the host can handle them.
		if (item.getItemId() != R.id.driver_score_device) {
			return false;
		}
		// Mode 0 marks no unread notices. DevicePicker has already switched the default device
		// when the listener runs, so the next time the view turns visible it loads the same
		// serial.
		DevicePicker.show(getContext(), 0, new DevicePicker.OnDevicePickedListener() {
			@Override
			public void onDevicePicked(DeviceItem item) {
				loadScore(item.getSerialNumber());
			}
		});
		return true;
	}
}
