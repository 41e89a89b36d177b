package com.car.control.cloud;

import android.os.Bundle;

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
}
