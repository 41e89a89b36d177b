package com.car.control;

import android.app.ActionBar;
import android.app.Activity;

/**
 * The app's screens: an action bar with the screen's title and an up arrow.
 */
public class BaseActivity extends Activity {

	public static void setActionBarMidtitleAndUpIndicator(Activity activity, String title) {
		setActionBarMidtitleAndUpIndicator(activity, title, null);
	}

	public static void setActionBarMidtitleAndUpIndicator(Activity activity, String title, String subtitle) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(title);
		actionBar.setSubtitle(subtitle);
	}
}
