/*
 * Collects a place name, latitude and longitude, packs them into a JSON "appointment" message for
 * the signed-in account's default device and sends it through WebSocketUtil. Each outcome (no
 * device, bad numbers, sent, failed) is reported with a toast. Every constructor inflates the same
 * layout and wires the send button.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;

import org.json.JSONObject;

/**
 * Sends the current device a place to drive to (an "appointment" message: name and position), which
 * the dash cam hands to its navigation.
 */
public class AppointmentView extends BaseCloudView {
	private EditText addrText;
	private EditText latText;
	private EditText lngText;

	public AppointmentView(Context context) {
		super(context);
		initViews();
	}

	public AppointmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public AppointmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.appointment_fragment, this);
		addrText = (EditText) findViewById(R.id.appointment_addr);
		latText = (EditText) findViewById(R.id.appointment_lat);
		lngText = (EditText) findViewById(R.id.appointment_lng);
		findViewById(R.id.appointment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		// Without a signed-in account the storage is null, and that is reported the same way as
		// having no default device.
		CloudStorage storage = AccountManager.getStorage();
		DeviceInfo device = storage != null ? storage.getDefaultDevice() : null;
		if (device == null) {
			Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
			return;
		}
		CloudMessage msg = new CloudMessage();
		// parseDouble throws on empty or non-numeric coordinates such as "" or "31,2", and the
		// catch turns that into the invalid-input toast, so nothing is sent.
		try {
			JSONObject content = new JSONObject();
			content.put("addr", addrText.getText().toString());
			content.put("lat", Double.parseDouble(latText.getText().toString()));
			content.put("lng", Double.parseDouble(lngText.getText().toString()));
			msg.content = content.toString();
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.appointment_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		msg.to = device.sn;
		msg.type = "appointment";
		WebSocketUtil.getInstance().sendMessage(msg, new WebSocketUtil.ReplyCallback() {
			@Override
			public void onReply(int code, JSONObject reply, byte[] data) {
				// Only a reply whose ret is 0 counts as sent; a null reply or a missing ret (read
				// as -1) shows the failure toast.
				boolean sent = reply != null && reply.optInt("ret", -1) == 0;
				Toast.makeText(getContext(), sent ? R.string.appointment_sent : R.string.appointment_failed,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
