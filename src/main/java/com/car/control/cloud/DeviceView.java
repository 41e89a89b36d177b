package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.control.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices bound to the account with their online state and nicknames. Its scan button starts the
 * QR scanner with request code 1; the host hands the scanned serial back through setScanResult, which
 * asks the cloud to bind it. A tap on a device renames it (the nickname is kept in the default
 * preferences under the serial) or unbinds it. In account mode each device also shows its data-card IMEI.
 */
public class DeviceView extends BaseCloudView {
	private List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
	private boolean accountMode;
	private final DeviceAdapter adapter = new DeviceAdapter();

	public DeviceView(Context context) {
		super(context);
		init();
	}

	public DeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.device_view, this);
		ListView list = (ListView) findViewById(R.id.device_list);
		list.setEmptyView(findViewById(R.id.device_empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editDevice(deviceItems.get(position));
			}
		});
		findViewById(R.id.device_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) mContext).startActivityForResult(new Intent(mContext, MipcaActivityCapture.class), 1);
			}
		});
	}

	/** The list the view shows; its owner changes it in place and calls refreshDeviceList. */
	public void setDeviceItemList(List<DeviceItem> items) {
		deviceItems = items;
		adapter.notifyDataSetChanged();
	}

	public void refreshDeviceList() {
		adapter.notifyDataSetChanged();
	}

	public void refreshOnlineState() {
		adapter.notifyDataSetChanged();
	}

	public void enableAccountMode() {
		accountMode = true;
		adapter.notifyDataSetChanged();
	}

	/** Asks the cloud to bind the scanned serial; the new bond list follows from the session. */
	public void setScanResult(String sn) {
		WebSocketUtil.getInstance().requestBond(sn, "", new WebSocketUtil.ReplyCallback() {
			@Override
			public void onReply(int percent, JSONObject reply, byte[] data) {
				boolean bound = reply != null && reply.optInt("ret", -1) == 0;
				Toast.makeText(mContext, bound ? R.string.bond_device_done : R.string.bond_device_failed,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void editDevice(final DeviceItem item) {
		final EditText name = new EditText(mContext);
		name.setText(item.getNickName());
		new AlertDialog.Builder(mContext).setTitle(item.getSerialNumber()).setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String nickName = name.getText().toString().trim();
						PreferenceManager.getDefaultSharedPreferences(mContext).edit()
								.putString(item.getSerialNumber(), nickName).apply();
						item.setNickName(nickName);
						refreshDeviceList();
					}
				}).setNeutralButton(R.string.device_unbind, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebSocketUtil.getInstance().removeBond(item.getSerialNumber());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return deviceItems.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			DeviceItem item = deviceItems.get(position);
			int online = item.getOnline();
			String state = mContext.getString(online == 1 ? R.string.device_state_online
					: online == 0 ? R.string.device_state_offline : R.string.device_state_standby);
			String id = accountMode ? "IMEI " + item.getImei() : item.getSerialNumber();
			((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getNickName());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(id + "  " + state);
			return convertView;
		}
	}
}
