/*
 * Backs a list of cloud alarm messages, each row showing sender, time, event text and an unread
 * marker, with checkboxes in select mode. Selection lives in mChecked, a boolean array indexed
 * like mItems. The mutators keep the two aligned, and the overridden notifyDataSetChanged grows
 * the array whenever the list has become longer. deleteSelected removes checked messages from the
 * monitor, the cloud storage and the list, then clears all selection. The list passed in is stored
 * as is, so insertItem and deleteSelected change the caller's list too.
 */
package com.car.control.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.car.cloud.CloudData;
import com.car.control.R;
import com.car.control.cloud.AccountManager;
import com.car.control.cloud.AlarmMonitor;
import com.car.cloud.CloudStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmMsgAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	/**
	 * One flag per row of mItems; it can be shorter than the list until notifyDataSetChanged runs.
	 */
	private boolean[] mChecked;
	private List<CloudData.CloudMessage> mItems;
	private boolean mSelectMode = false;
	/**
	 * Default preferences, read for per-sender alias names.
	 */
	SharedPreferences mPrefs;
	
	public AlarmMsgAdapter(Context context, List<CloudData.CloudMessage> items){
		mItems = items;
		mChecked = new boolean[items.size()];
		mInflater = LayoutInflater.from(context);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private class ViewHolder{
		CheckBox checkBox;
		TextView devModel;
		TextView alarmTime;
		TextView alarmEvent;
		View redPoint;
	}
	
	/**
	 * msg.time is in seconds; it is multiplied by 1000 to give the milliseconds Date expects, then
	 * formatted in the default time zone.
	 */
	private String formatTime(long unixTime){
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date(unixTime * 1000);
		return sdf.format(d);
	}
	
	public List<CloudData.CloudMessage> getItems(){
		return mItems;
	}
	
	public void toggleChecked(int position) {
		mChecked[position] = !mChecked[position];
		notifyDataSetChanged();
	}

	/**
	 * Shifts checks at and after atPos one slot right and leaves the new slot unchecked: [T,F,T]
	 * with atPos 1 becomes [T,F,F,T]. Appending at the end leaves the new last slot false by
	 * default. No change notice is sent here.
	 */
	public void insertItem(int atPos, CloudData.CloudMessage msg) {
		mItems.add(atPos, msg);
		boolean oldChecked[] = mChecked;
		mChecked = new boolean[mItems.size()];
		for(int i = 0 ; i < oldChecked.length; i++){
			if(i < atPos){
				mChecked[i] = oldChecked[i];
			}else if(i == atPos){
				mChecked[i] = false;
				mChecked[i + 1] = oldChecked[i];
			}else{
				mChecked[i + 1] = oldChecked[i];
			}
		}
	}

	public void setChecked(int position, boolean value) {
		mChecked[position] = value;
		notifyDataSetChanged();
	}

	public void setItems(List<CloudData.CloudMessage> items) {
		mItems = items;
		mChecked = new boolean[mItems.size()];
		notifyDataSetChanged();
	}

	public void setSelectMode(boolean isSelectMode) {
		mSelectMode = isSelectMode;
		notifyDataSetChanged();
	}

	public void deleteSelected() {
		CloudStorage storage = AccountManager.getStorage();
		// Walking from the end means removing index i does not move rows that are still to be
		// visited.
		for (int i = mChecked.length - 1; i >= 0; i--) {
			if (mChecked[i]) {
				CloudData.CloudMessage msg = mItems.get(i);
				AlarmMonitor.getInstance().removeMessage(msg);
				if (null != storage) {
					storage.deleteMessage(msg.id);
				}
				mItems.remove(i);
				mChecked[i] = false;
			}
		}
		// Reallocates mChecked at the new size, clearing all checks, and notifies the list.
		setItems(mItems);
	}

	public void checkAll(boolean isChecked) {
		for(int i = 0 ; i < mChecked.length; i++){
			mChecked[i] = isChecked;
		}
		notifyDataSetChanged();
	}
	
	public boolean isSelectMode(){
	    return mSelectMode;
	}

	/**
	 * An empty list counts as all checked.
	 */
	public boolean isAllChecked() {
		boolean ret = true;
		for(int i = 0 ; i < mChecked.length; i++){
			if(!mChecked[i]){
				ret = false;
				break;
			}
		}
		return ret;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CloudData.CloudMessage msg = mItems.get(position);
		// Rows are recycled: a view is inflated only when none is offered, and its ViewHolder is
		// cached in the tag so findViewById runs once per view.
		if(null == convertView){
			convertView = mInflater.inflate(R.layout.alarm_msg_item, null);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if(null == holder){
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_box);
			holder.devModel = (TextView) convertView.findViewById(R.id.devmodel);
			holder.alarmTime = (TextView) convertView.findViewById(R.id.alarmtime);
			holder.alarmEvent = (TextView) convertView.findViewById(R.id.alarmevent);
			holder.redPoint = convertView.findViewById(R.id.message_redpoint);
			convertView.setTag(holder);
		}
		if(AlarmMonitor.getInstance().isUnread(msg)){
			holder.redPoint.setVisibility(View.VISIBLE);
		}else{
			holder.redPoint.setVisibility(View.GONE);
		}
		// A non-empty alias stored under the sender key replaces the raw sender name.
		String aliasName = mPrefs.getString(msg.from, null);
		if (aliasName != null && aliasName.length() > 0) {
		    holder.devModel.setText(aliasName);
		} else {
		    holder.devModel.setText(msg.from);
		}
		holder.alarmTime.setText(formatTime(msg.time));
		
		try {
			// content is JSON; a missing text field shows an empty string, and content that fails
			// to parse also shows as empty.
			JSONObject jsonObj = new JSONObject(msg.content);
			String alarmEvent = jsonObj.optString("text");
			holder.alarmEvent.setText(alarmEvent);
		} catch (JSONException e) {
			e.printStackTrace();
			holder.alarmEvent.setText("");
		}
		
		if(mSelectMode){
			boolean checked = false;
			// Rows the array does not cover yet show as unchecked.
			if(position < mChecked.length){
				checked = mChecked[position];
			}
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(checked);
		}else{
			holder.checkBox.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// When items were added without resizing, grows the array and keeps existing checks at the
		// same indexes; it never shrinks the array.
		if(mItems.size() > mChecked.length){
			boolean oldChecked[] = mChecked;
			mChecked = new boolean[mItems.size()];
			for(int i = 0 ; i < oldChecked.length; i++){
				if(oldChecked[i]){
					mChecked[i] = true;
				}
			}
		}
		super.notifyDataSetChanged();
	}

}
