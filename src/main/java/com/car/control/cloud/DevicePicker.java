package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;
import com.car.control.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud views' device menu: a list of the bound devices, the current one checked; the picked one
 * becomes the current device (CloudStorage's default device).
 */
public class DevicePicker {
	public interface OnDevicePickedListener {
		void onDevicePicked(DeviceItem item);
	}

	/**
	 * Shows the picker. mode is an AlarmMonitor notice type (1 monitor, 2 chat; 0 none): devices with
	 * unread notices of that type are marked. The listener, if any, is told after the switch.
	 */
	public static void show(Context context, int mode, final OnDevicePickedListener listener) {
		final CloudStorage storage = AccountManager.getStorage();
		final List<CloudData.DeviceInfo> devices = storage == null ? new ArrayList<CloudData.DeviceInfo>()
				: storage.getDevices();
		if (devices.isEmpty()) {
			Toast.makeText(context, R.string.setting_bond_device_nodevice, Toast.LENGTH_SHORT).show();
			return;
		}
		List<CloudData.CloudNotice> notices = AlarmMonitor.getInstance().getNotices().get(mode);
		CloudData.DeviceInfo current = storage.getDefaultDevice();
		final List<DeviceItem> items = new ArrayList<DeviceItem>();
		String[] entries = new String[devices.size()];
		for (int i = 0; i < entries.length; i++) {
			CloudData.DeviceInfo info = devices.get(i);
			DeviceItem item = new DeviceItem(PreferenceManager.getDefaultSharedPreferences(context)
					.getString(info.sn, ""), info.sn);
			item.setOnline(info.online);
			items.add(item);
			int unread = 0;
			for (int n = 0; notices != null && n < notices.size(); n++) {
				if (info.sn.equals(notices.get(n).sn)) {
					unread++;
				}
			}
			entries[i] = (current != null && info.sn.equals(current.sn) ? "\u2713 " : "") + item.getNickName()
					+ (unread > 0 ? context.getString(R.string.device_picker_unread, unread) : "");
		}
		showList(context, context.getString(R.string.device_picker_title), entries,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						storage.setDefaultDevice(devices.get(position));
						if (listener != null) {
							listener.onDevicePicked(items.get(position));
						}
					}
				});
	}

	/** A list dialog; a tap closes it and goes to the listener. */
	public static void showList(Context context, String title, String[] entries,
			final AdapterView.OnItemClickListener listener) {
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, entries));
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(list).show();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
	}

	/** Makes the action-bar menu item blink, to show that it has something new. */
	public static void showMenuHint(Context context, int menuItemId) {
		View item = ((Activity) context).findViewById(menuItemId);
		if (item != null) {
			Animation blink = new AlphaAnimation(1f, 0.2f);
			blink.setDuration(400);
			blink.setRepeatMode(Animation.REVERSE);
			blink.setRepeatCount(5);
			item.startAnimation(blink);
		}
	}
}
