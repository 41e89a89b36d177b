package com.car.control.cloud;

import android.os.Bundle;
import android.webkit.WebView;

import com.car.control.BaseActivity;

/**
 * Shows a policy page: the url it is given, else its title. Extras "url", "title" and "from" (the screen
 * that opened it).
 */
public class UserPolicyActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		setActionBarMidtitleAndUpIndicator(this, title);
		WebView webView = new WebView(this);
		setContentView(webView);
		if (url != null) {
			webView.loadUrl(url);
		} else {
			webView.loadData("<h2>" + title + "</h2>", "text/html; charset=utf-8", "UTF-8");
		}
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
}
