package com.car.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.car.control.cloud.CarCloudView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: the pages of CarAssistMainView under their tabs. The options menu, back and activity
 * results go to the current page, the activity's life cycle to every page.
 */
public class CarControlActivity extends Activity implements CarAssistMainView.OnPageChangeListener {
	/** The runtime permissions the pages use; those the manifest declares are asked for. */
	private static final List<String> PAGE_PERMISSIONS = Arrays.asList("android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
	private CarAssistMainView mainView;

	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestPagePermissions();
		}
	};

	private void requestPagePermissions() {
		List<String> wanted = new ArrayList<>();
		try {
			String[] declared = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			for (String permission : declared) {
				if (PAGE_PERMISSIONS.contains(permission)
						&& checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					wanted.add(permission);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		if (!wanted.isEmpty()) {
			requestPermissions(wanted.toArray(new String[0]), 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainView = new CarAssistMainView(this);
		setContentView(mainView);
		mainView.setOnPageChangeListener(this);
		((CarCloudView) mainView.findViewById(R.id.cloud_view)).bindViews(mainView);
		mainView.setCurrentPage(0);
		registerReceiver(finishReceiver, new IntentFilter("action_finish_carcontrol"), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(permissionReceiver, new IntentFilter("action_request_permission"), Context.RECEIVER_NOT_EXPORTED);
		// The sign-in sends action_request_permission as it starts this screen, before the receiver above exists.
		if (savedInstanceState == null) {
			requestPagePermissions();
		}
	}

	@Override
	public void onPageChanged(IPagerView from, IPagerView to) {
		if (from != null) {
			from.onDeactivate();
		}
		ActionBar actionBar = getActionBar();
		if (actionBar != null && to.getTitle() != null) {
			actionBar.setTitle(to.getTitle());
		}
		to.onActivate();
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mainView.getCurrentPage().onCreateOptionsMenu(getMenuInflater(), menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mainView.getCurrentPage().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mainView.getCurrentPage().onActivityResult(requestCode, resultCode, data);
	}

	/** A page that does not use back itself leaves the question whether to exit. */
	@Override
	public void onBackPressed() {
		if (mainView.getCurrentPage().onBackPressed()) {
			return;
		}
		new AlertDialog.Builder(this).setMessage(R.string.exit_confirm)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Shows a tip over the screen until it is tapped; the tip's tag names the preference that then
	 * records it as seen.
	 */
	public void showCling(int clingId, int[] position, boolean animate, int delay) {
		final View cling = findViewById(clingId);
		cling.setVisibility(View.VISIBLE);
		cling.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cling.setVisibility(View.GONE);
				PreferenceManager.getDefaultSharedPreferences(CarControlActivity.this).edit()
						.putBoolean((String) cling.getTag(), false).apply();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (IPagerView page : mainView.getPages()) {
			page.onActivityStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (IPagerView page : mainView.getPages()) {
			page.onActivityResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (IPagerView page : mainView.getPages()) {
			page.onActivityPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (IPagerView page : mainView.getPages()) {
			page.onActivityStop();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (IPagerView page : mainView.getPages()) {
			page.onSaveState(outState);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		unregisterReceiver(permissionReceiver);
		for (IPagerView page : mainView.getPages()) {
			page.onDestroy();
		}
		super.onDestroy();
	}
}
