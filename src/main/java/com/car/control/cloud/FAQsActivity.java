package com.car.control.cloud;

import android.os.Bundle;
import android.view.MenuItem;

import com.car.control.BaseActivity;
import com.car.control.R;

/**
 * Questions often asked about the app and the dash cam, with their answers.
 */
public class FAQsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqs);
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.setting_faqs));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
