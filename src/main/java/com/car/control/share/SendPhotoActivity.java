/*
 * Shows the image at the intent's EXTRA_STREAM URI in an ImageView that fills the screen, with the
 * intent's EXTRA_TEXT as the action bar's middle title.
 */
package com.car.control.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.car.control.BaseActivity;

/**
 * Shows the photo shared to CarLife from the phone album.
 */
public class SendPhotoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		// setImageURI decodes the image right away, on the main thread.
		imageView.setImageURI((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		setContentView(imageView);
		setActionBarMidtitleAndUpIndicator(this, getIntent().getStringExtra(Intent.EXTRA_TEXT));
	}
}
