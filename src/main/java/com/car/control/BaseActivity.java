package com.car.control;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;

/**
 * The app's screens: an action bar with the screen's title and an up arrow, which closes the screen.
 */
public class BaseActivity extends Activity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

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
