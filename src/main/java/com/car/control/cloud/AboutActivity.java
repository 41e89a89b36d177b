/*
 * Shows the installed package's versionName under the about title.
 */
package com.car.control.cloud;

import android.os.Bundle;
import android.widget.TextView;

import com.car.control.BaseActivity;
import com.car.control.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.setting_about));
		// Stays empty if the package lookup fails, so the version line still shows, only without a
		// number.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
	}
}
