package com.car.control;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.car.common.util.MimeTypes;
import com.car.control.browser.PhoneShareView;
import com.car.control.jni.MediaDirScanner;

import java.io.File;
import java.util.ArrayList;

/**
 * The phone album: the photos and videos MediaDirScanner finds on the phone's storage. In select mode
 * the checked files can be shared through a PhoneShareView.
 */
public class PhoneFilesView extends IPagerView implements MediaDirScanner.Callback {
	private final ListView listView;
	private final ArrayAdapter<String> adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PhoneShareView shareView;
	private PhoneFilesView curPhoneFilesView;
	private boolean selectMode;
	private int scanId;

	public PhoneFilesView(Context context) {
		this(context, null);
	}

	public PhoneFilesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.phone_files_view, this);
		listView = (ListView) findViewById(R.id.phone_files_list);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice);
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.phone_files_empty));
	}

	/** Starts a scan of the phone's storage; what it finds replaces the list. */
	public void loadFiles() {
		adapter.clear();
		scanId = MediaDirScanner.startMediaDirScanReq(this);
	}

	/** The album page shows this view through setVisibility: it is loaded when shown. */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			loadFiles();
		}
	}

	@Override
	public void onNewMediaFile(final String name, final int reqSeqId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (reqSeqId == scanId) {
					adapter.add(name);
				}
			}
		});
	}

	@Override
	public void onNewMediaFolder() {
	}

	@Override
	public void onScanStart() {
	}

	@Override
	public void onScanFinished() {
	}

	public void setShareView(PhoneShareView shareView) {
		this.shareView = shareView;
		shareView.setPhoneFilesView(this);
	}

	public void setCurPhoneFilesView(PhoneFilesView view) {
		curPhoneFilesView = view;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		listView.clearChoices();
		listView.setChoiceMode(selectMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		adapter.notifyDataSetChanged();
	}

	public void hideShareView() {
		curPhoneFilesView = null;
		if (shareView != null) {
			shareView.setVisibility(View.INVISIBLE);
		}
	}

	/** Hands the checked files to the share view and shows it; false when none is checked. */
	private boolean showShareView() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		boolean photos = false, videos = false;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (listView.isItemChecked(i)) {
				String path = adapter.getItem(i);
				uris.add(Uri.fromFile(new File(path)));
				String lower = path.toLowerCase();
				if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
					photos = true;
				} else {
					videos = true;
				}
			}
		}
		if (uris.isEmpty()) {
			return false;
		}
		shareView.setShareData(MimeTypes.get(photos == videos ? 0 : photos ? 1 : 2), uris);
		curPhoneFilesView = this;
		shareView.setVisibility(View.VISIBLE);
		return true;
	}

	/** Back closes the share view, then select mode; false when there is neither. */
	public boolean handleBack() {
		if (curPhoneFilesView != null) {
			hideShareView();
			return true;
		}
		if (selectMode) {
			setSelectMode(false);
			return true;
		}
		return false;
	}

	@Override
	public boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
		menuInflater.inflate(R.menu.phone_files, menu);
		return true;
	}

	/** Share first turns select mode on; pressed again, it shares the checked files. */
	@Override
	public boolean optionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.phone_files_shared) {
			return false;
		}
		if (!selectMode || !showShareView()) {
			setSelectMode(true);
		}
		return true;
	}
}
