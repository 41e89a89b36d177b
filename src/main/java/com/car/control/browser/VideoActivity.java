package com.car.control.browser;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.car.control.AppPaths;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.dvr.CameraPreviewView;

/**
 * Plays a video file (the intent's data), or with key_living the dash cam key_living_sn live, in a
 * LiveVideoFragment: the live view's preview, recording, snapshot, camera switch and talk-back, or a file's
 * play, pause and seek.
 */
public class VideoActivity extends BaseActivity {
	private LiveVideoFragment videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean living = getIntent().getBooleanExtra("key_living", false);
		CameraPreviewView preview = new CameraPreviewView(this,
				living ? getIntent().getStringExtra("key_living_sn") : null);
		videoView = new LiveVideoFragment(this);
		preview.addView(videoView);
		setContentView(preview);
		videoView.setCameraPreviewView(preview);
		videoView.setIntent(getIntent());
		if (getIntent().getData() != null) {
			BaseActivity.setActionBarMidtitleAndUpIndicator(this,
					living ? getString(R.string.live_view) : getIntent().getData().getLastPathSegment());
		}
		AppPaths.createDirs();
		videoView.restartPlayback();
	}

	/** The live view asks for its permissions with request code 1, and starts once they are granted. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		if (requestCode == 1) {
			AppPaths.createDirs();
			videoView.restartPlayback();
		}
	}

	@Override
	protected void onDestroy() {
		videoView.release();
		super.onDestroy();
	}
}
