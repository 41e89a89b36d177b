/*
 * Lists the signed-in account's forum messages from its CloudStorage, reloads them on each resume
 * and scrolls to the one named by key_msg_id; a tap marks that message read in AlarmMonitor,
 * dropping its unread notice, and redraws the list.
 */
package com.car.control.carlife;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.cloud.AccountManager;
import com.car.control.cloud.AlarmMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The CarLife forum notices of the signed-in account, newest first, opened from the forum notification
 * (key_msg_id: the message it was about). A tapped notice is read.
 */
public class CarLifeMessageActivity extends BaseActivity {
	/**
	 * The adapter reads this same list, so it is refilled in place and never replaced.
	 */
	private final List<CloudMessage> messages = new ArrayList<>();
	private CarLifeMessageAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.carlife_message_empty);
		setContentView(listView);
		addContentView(empty, listView.getLayoutParams());
		listView.setEmptyView(empty);
		adapter = new CarLifeMessageAdapter(this, messages);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AlarmMonitor.getInstance().markRead(messages.get(position));
				adapter.notifyDataSetChanged();
			}
		});
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.carlife_message_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first, so with nobody signed in (null storage) the list shows empty instead of
		// the previous account's messages.
		messages.clear();
		CloudStorage cs = AccountManager.getStorage();
		if (cs != null) {
			messages.addAll(cs.loadMessages(null, -1, -1, "forum"));
		}
		adapter.notifyDataSetChanged();
		long msgId = getIntent().getLongExtra("key_msg_id", -1);
		// With no key_msg_id the target is -1 and no selection is made; the loop does not stop at
		// a match, so the last matching row wins.
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).id == msgId) {
				listView.setSelection(i);
			}
		}
	}
}
