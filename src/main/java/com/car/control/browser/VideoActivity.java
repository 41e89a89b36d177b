package com.car.control.browser;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.car.control.BaseActivity;

/**
 * Plays the clip whose file the intent's data names, with the usual play, pause and seek controls.
 */
public class VideoActivity extends BaseActivity {
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		if (getIntent().getData() != null) {
			BaseActivity.setActionBarMidtitleAndUpIndicator(this, getIntent().getData().getLastPathSegment());
			videoView.setVideoURI(getIntent().getData());
			videoView.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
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
