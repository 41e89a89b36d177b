/*
 * Album pager page that inflates a layout holding a phone-files panel and a cloud-storage panel
 * and lets a radio group switch between them. Each of the three constructors runs the same setup,
 * which checks the cloud button and then attaches the listener. Checking a button slides the other
 * panel out and the chosen one in, making the chosen panel visible and the other invisible. The
 * menu hooks return false, so the page adds no options menu.
 */
package com.car.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

public class AlbumView extends IPagerView {
	private CloudStorageView cloudStorageView=null;
	private PhoneFilesView phoneFilesView=null;
	
    public AlbumView(Context context) {
		super(context);
		initView(context);
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.pager_header_ablum);
	}

	private void initView(Context context) {
		LayoutInflater inflater=( LayoutInflater) getContext().getSystemService
		      ( Context.LAYOUT_INFLATER_SERVICE );  
		inflater.inflate(R.layout.view_album_main, this);
		
		phoneFilesView =(PhoneFilesView) findViewById(R.id.view_phonefiles);
		cloudStorageView=(CloudStorageView) findViewById(R.id.view_cloudstorage);
		RadioGroup rg=(RadioGroup) findViewById(R.id.cloud_or_phone);
		RadioButton cloud_album_btn=(RadioButton) findViewById(R.id.cloud_album);
		// The button is checked before the listener is attached, so this first check triggers no
		// slide or visibility change and the panels start as the layout sets them.
		cloud_album_btn.setChecked(true);
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.cloud_album:
					// The animations are attached before the visibility changes, so both the
					// leaving panel and the arriving panel animate.
					phoneFilesView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out));
					cloudStorageView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in));
					phoneFilesView.setVisibility(View.INVISIBLE);
					cloudStorageView.setVisibility(View.VISIBLE);
					break;
				case R.id.phone_album:
					cloudStorageView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out));
					phoneFilesView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in));
					phoneFilesView.setVisibility(View.VISIBLE);
					cloudStorageView.setVisibility(View.INVISIBLE);
					break;
				}
			}
		});
	}

	public AlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AlbumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@Override
	public boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
		return false;
	}

	@Override
	public boolean optionsItemSelected(MenuItem item) {
		return false;
	}
}
