/*
 * Activity whose whole content is a phone files view on a white background. The files are loaded
 * on creation, and menu creation and item handling are delegated to that view. A share overlay is
 * created on the first share selection and laid over the content. Back goes to the files view
 * first, and the activity finishes only when the view does not handle it.
 */
package com.car.control.browser;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.car.control.BaseActivity;
import com.car.control.PhoneFilesView;
import com.car.control.R;

public class PhoneFileActivity extends BaseActivity {
	PhoneFilesView phoneFilesView=null;
	PhoneShareView shareView=null;
	@Override
	public void onBackPressed() {
		// When the view handles back, the title is restored and any share overlay is hidden.
		if(phoneFilesView.handleBack()){
			BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.title_phone_album));
			if(shareView!=null){
				shareView.setVisibility(View.INVISIBLE);
			}
		}else {
			finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phoneFilesView=new PhoneFilesView(this);
		setContentView(phoneFilesView);
		phoneFilesView.setBackgroundColor(Color.WHITE);
		phoneFilesView.loadFiles();
		BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.title_phone_album));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return phoneFilesView.createOptionsMenu(this.getMenuInflater(), menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			// The up button follows the same path as the back key.
			onBackPressed();
			return true;
		}else if(item.getItemId()==R.id.phone_files_shared&&shareView==null){
			shareView=new PhoneShareView(this);
			FrameLayout fLayout=(FrameLayout) findViewById(android.R.id.content);
			FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(  
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.MATCH_PARENT);  
			// The overlay is added full size over the content frame, so it covers the files view,
			// and it starts invisible.
			fLayout.addView(shareView, params);
			phoneFilesView.setShareView(shareView);
			shareView.setVisibility(View.INVISIBLE);
		}
		return phoneFilesView.optionsItemSelected(item);
	}
}
