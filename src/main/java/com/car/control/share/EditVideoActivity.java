/*
 * Plays the video at the intent's EXTRA_STREAM URI in a VideoView that fills the screen, starting
 * at once, with the intent's EXTRA_TEXT as the action bar's middle title.
 */
package com.car.control.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.car.control.BaseActivity;

/**
 * Plays the video shared to CarLife from the phone album.
 */
public class EditVideoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		// The view is built in code and made the whole content, so no layout resource is used.
		setContentView(videoView);
		videoView.setVideoURI((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		videoView.start();
		setActionBarMidtitleAndUpIndicator(this, getIntent().getStringExtra(Intent.EXTRA_TEXT));
	}
}
