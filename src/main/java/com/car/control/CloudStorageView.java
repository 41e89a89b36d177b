/*
 * Cloud-storage page that inflates its layout and shows a status line driven by a three-way radio
 * group. Checking the WLAN, cellular or no-connection button writes the matching status string
 * into the text view. Both menu hooks return false, so the page adds no options menu.
 */
package com.car.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

public class CloudStorageView extends IPagerView {
	private TextView cloudStatusText;
    public CloudStorageView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		LayoutInflater inflater=( LayoutInflater) getContext().getSystemService
		      ( Context.LAYOUT_INFLATER_SERVICE );  
		inflater.inflate(R.layout.cloud_storage_layout, this);
		// This is kept as a field because the listener writes to it after setup.
		cloudStatusText=(TextView) findViewById(R.id.cloud_status);
		RadioGroup rg=(RadioGroup) findViewById(R.id.wlan_cellular);
		RadioButton cuButton=(RadioButton) findViewById(R.id.no_connect_cuButton);
		// The button is checked before the listener exists, so the status text keeps its layout
		// value until the user picks another button.
		cuButton.setChecked(true);
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.wifi_btn:
					cloudStatusText.setText(R.string.use_wlan_txt);
					break;
				case R.id.cellular_btn:
					cloudStatusText.setText(R.string.cloud_online);
					break;
				case R.id.no_connect_cuButton:
					cloudStatusText.setText(R.string.cloud_offline);
					break;
				// Any other id leaves the status text unchanged.
				default:
					break;
				}
			}
		});
	}

	public CloudStorageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CloudStorageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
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
