package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

/**
 * A page of the main screen. CarControlActivity calls these on its pages; each has a default body, so a
 * page overrides only what it uses. The short menu names (createOptionsMenu, optionsItemSelected) are
 * reached through the on... ones.
 */
public class IPagerView extends FrameLayout {

	public IPagerView(Context context) {
		super(context);
	}

	public IPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IPagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The action bar title while this page is shown; null leaves the title to the page. */
	public String getTitle() {
		return null;
	}

	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
		return createOptionsMenu(menuInflater, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return optionsItemSelected(item);
	}

	public boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
		return false;
	}

	public boolean optionsItemSelected(MenuItem item) {
		return false;
	}

	/** The page became the current one. */
	public void onActivate() {
	}

	/** Another page became the current one. */
	public void onDeactivate() {
	}

	public void onActivityStart() {
	}

	public void onActivityResume() {
	}

	public void onActivityPause() {
	}

	public void onActivityStop() {
	}

	public void onDestroy() {
	}

	public void onSaveState(Bundle state) {
	}

	/** True when the page used the back press itself. */
	public boolean onBackPressed() {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
