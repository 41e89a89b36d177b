/*
 * Lists the system messages loaded from the signed-in account's storage, with each row showing the
 * content and its time. Opening the screen also deletes the stored system notifications and drops
 * them from AlarmMonitor's notice map. Without a storage the list stays empty and the empty view
 * shows.
 */
package com.car.control.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The system messages the cloud sent the signed-in account, newest first. Opening it marks them read.
 */
public class SystemMessageActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.system_message));

		// Starts empty so the adapter still gets a list when there is no account storage.
		ArrayList<CloudMessage> messages = new ArrayList<CloudMessage>();
		CloudStorage storage = AccountManager.getStorage();
		if (storage != null) {
			messages = storage.loadMessages(null, -1, 100, "system");
			// Clears both the stored notifications of this type and the in-memory notices that
			// AlarmMonitor keeps, so neither still reports them as unread.
			storage.deleteNotificationsByType(AlarmMonitor.NOTICE_SYSTEM);
			AlarmMonitor.getInstance().getNotices().remove(AlarmMonitor.NOTICE_SYSTEM);
		}
		// Locale.US keeps the digits ASCII whatever the device language. One formatter is shared
		// by all rows.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		ListView list = (ListView) findViewById(R.id.system_message_list);
		list.setEmptyView(findViewById(R.id.system_message_empty));
		// text1 is given as the field id so that ArrayAdapter can bind inside the two-line layout.
		// getView then replaces that text with the message content.
		list.setAdapter(new ArrayAdapter<CloudMessage>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
				messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView reuses convertView and fills text1 with the item's toString, which
				// the next lines overwrite.
				View row = super.getView(position, convertView, parent);
				CloudMessage msg = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(msg.content);
				((TextView) row.findViewById(android.R.id.text2)).setText(df.format(new Date(msg.time * 1000)));
				return row;
			}
		});
	}
}
