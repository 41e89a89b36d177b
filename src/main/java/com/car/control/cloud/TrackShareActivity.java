package com.car.control.cloud;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.car.control.BaseActivity;
import com.car.control.R;

/**
 * Shares a snapshot of the track map (the picture in EXTRA_STREAM): shows it and opens the system
 * chooser for it.
 */
public class TrackShareActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		ImageView image = new ImageView(this);
		image.setImageBitmap(uri == null ? null : BitmapFactory.decodeFile(uri.getPath()));
		setContentView(image);
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.share_track_title));
		if (savedInstanceState == null && uri != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getString(R.string.share_track_title)));
		}
	}
}
