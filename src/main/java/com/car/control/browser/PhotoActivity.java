/*
 * Fills the screen with one decoded photo on black, scaled to fit; the folder and file name come
 * from the intent extras, and the file name also becomes the action bar title.
 */
package com.car.control.browser;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.car.control.BaseActivity;

import java.io.File;

/**
 * Shows one photo: the file key_photo_current in the folder key_photo_path.
 */
public class PhotoActivity extends BaseActivity {
	private ImageView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photoView = new ImageView(this);
		photoView.setBackgroundColor(Color.BLACK);
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(photoView);
		String current = getIntent().getStringExtra("key_photo_current");
		File file = new File(getIntent().getStringExtra("key_photo_path"), current);
		// decodeFile returns null for a missing or unreadable file, which leaves the view blank.
		photoView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		BaseActivity.setActionBarMidtitleAndUpIndicator(this, current);
	}
}
