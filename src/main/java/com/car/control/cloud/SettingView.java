/*
 * Builds the settings screen from a layout and binds each row to a stored preference or an action.
 * Two rows, capture time and capture camera, open single-choice dialogs backed by ChoiceAdapter.
 * Picking a choice updates the row text, moves the adapter's check mark, writes to the default
 * SharedPreferences and closes the dialog. Stored values are read once at construction to set the
 * initial text and selection, so changes made elsewhere are not seen until the view is rebuilt.
 * The other rows start activities, run the upgrade check, reset the hint flags or toggle capture
 * syncing.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.util.UpgradeChecker;

import java.util.ArrayList;
import java.util.List;

public class SettingView extends BaseCloudView {

	public SettingView(Context context) {
		super(context);
		initViews();
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public SettingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
	
	/**
	 * Suffix added to every time choice. It is replaced by the localized seconds string before any
	 * choice is built, and stripped back out when a choice is saved.
	 */
	private String timeUnit = "S";
	
	private TextView captureTimeValue;
	private TextView captureTimeTip;
	private ChoiceAdapter captureTimeAdapter;
	/**
	 * Each dialog and its adapter are created once in initViews and reused on every tap of their
	 * row.
	 */
	private Dialog captureTimeDialog;
	
	private TextView camValue;
	private TextView camTip;
	private ChoiceAdapter camAdapter;
	private Dialog camDialog;
	
	private Handler handler = new Handler();

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.setting_fragment, this);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Must be set before the choice strings below, because each choice and the lookup of the
		// stored value use this suffix.
		timeUnit = getContext().getString(R.string.second);
		
		captureTimeValue = (TextView)findViewById(R.id.capture_time_value);
		captureTimeTip = (TextView)findViewById(R.id.capture_time_tip);
		
		ListView timeListView = new ListView(getContext());
		List<String> timeValues = new ArrayList<String>();
		timeValues.add("10" + timeUnit);
		timeValues.add("15" + timeUnit);
		timeValues.add("20" + timeUnit);
		
		// The preference holds only the number, as a string, and defaults to 10 when unset.
		String time = sp.getString("key_capture_time", "10");
		captureTimeValue.setText(time + timeUnit);
		// The tip receives 5 and the chosen time minus 5. The default of 10 gives 5 and 5; 20
		// gives 5 and 15. A stored value that is not an integer makes parseInt throw here.
		captureTimeTip.setText(getContext().getString(R.string.capture_time_tip, 5, Integer.parseInt(time) - 5));
		
		// The adapter checks the row whose text equals the stored value plus the suffix, so a
		// stored value other than 10, 15 or 20 leaves no row checked.
		captureTimeAdapter = new ChoiceAdapter(timeValues, getContext(), time + timeUnit);
		timeListView.setAdapter(captureTimeAdapter);
		timeListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String timeValue = (String) captureTimeAdapter.getItem(position);
				// Strips the suffix to recover the number that gets stored; for example, the 15
				// row stores "15".
				String timeStr = timeValue.replaceAll(timeUnit, "");
				captureTimeValue.setText(timeValue);
				captureTimeTip.setText(getContext().getString(R.string.capture_time_tip, 5, Integer.parseInt(timeStr) - 5));
				captureTimeAdapter.setSelected(timeValue);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());		
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("key_capture_time", timeStr);
				// commit writes synchronously, so the value is saved before the dialog closes.
				editor.commit();
				
				captureTimeDialog.dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.capture_time);
		builder.setView(timeListView);
		captureTimeDialog = builder.create();
		
		findViewById(R.id.capture_time).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				captureTimeDialog.show();	
			}
		});
		
		
		camValue = (TextView)findViewById(R.id.capture_cam_value);
		camTip = (TextView)findViewById(R.id.capture_cam_tip);
		
		ListView camListView = new ListView(getContext());
		List<String> camValues = new ArrayList<String>();
		camValues.add(getResources().getString(R.string.capture_cam_all));
		camValues.add(getResources().getString(R.string.capture_cam_front));
		camValues.add(getResources().getString(R.string.capture_cam_back));	
		camValues.add(getResources().getString(R.string.capture_cam_inside));		
		
		// camid is stored as a bit value, and 0 stands for all cameras.
		int cam = sp.getInt("camid", 0);
		int captext = R.string.capture_cam_all;
		// Bits are tested in the order 1, 2, 4, and the first set bit picks the label. A stored 3
		// shows front, 4 shows inside, and 0 falls through to all.
		if((cam & 1) != 0){
			captext = R.string.capture_cam_front;
		} else if((cam & 2) != 0){
			captext = R.string.capture_cam_back;
		} else if((cam & 4) != 0){
			captext = R.string.capture_cam_inside;
		}
		
		camValue.setText(captext);
		
		// Selection is matched by label text, so the check mark goes to the row whose label is
		// shown.
		camAdapter = new ChoiceAdapter(camValues, getContext(), getResources().getString(captext));
		camListView.setAdapter(camAdapter);
		camListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String camValue = (String) camAdapter.getItem(position);

				SettingView.this.camValue.setText(camValue);
				camAdapter.setSelected(camValue);
				
				int camId = 0;
				// Maps list position to bit value: 0 to 0, 1 to 1, 2 to 2 and 3 to 4. This matches
				// the order of camValues and the bit tests used when the value is read back.
				if(position == 0){
					camId = 0;
				} else if(position == 1){
					camId = 1;
				} else if(position == 2){
					camId = 2;
				} else if(position == 3){
					camId = 4;
				}
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());		
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("camid", camId);
				editor.commit();
				
				camDialog.dismiss();
			}
		});
		
		AlertDialog.Builder camBuilder = new AlertDialog.Builder(getContext());
		camBuilder.setTitle(R.string.capture_cam);
		camBuilder.setView(camListView);
		camDialog = camBuilder.create();
		
		findViewById(R.id.capture_cam).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				camDialog.show();
			}
		});
		
		
		// Sets all four hint flags back to true so each hint shows again. It then leaves this
		// screen and shows the cloud hint at once. Both casts require the view's context to be a
		// CarControlActivity.
		findViewById(R.id.tip_again).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());		
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("key_preview_cling", true);
				editor.putBoolean("key_car_cling", true);
				editor.putBoolean("key_phone_cling", true);
				editor.putBoolean("key_cloud_cling", true);
				editor.commit();
				
				((CarControlActivity) SettingView.this.getContext()).onBackPressed();
				((CarControlActivity) SettingView.this.getContext()).showCling(R.id.cloud_cling, null, false, 0);
			}
		});
		
		findViewById(R.id.check_upgrade).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows a waiting toast, then starts UpgradeChecker's check with both flags set to
				// true.
				Toast.makeText(getContext(), R.string.wait_for_check_version, Toast.LENGTH_SHORT).show();
				UpgradeChecker.getInstance().checkUpgrade(true, true);
			}
		});
		
		findViewById(R.id.faqs).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FAQsActivity.class);
				getContext().startActivity(intent);
			}
		});
		
		
		findViewById(R.id.setting_camera_suggest).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The suggestion screen opens only for a logged-in cloud account; otherwise a
				// toast asks the user to log in.
				if(AccountManager.getCloudAccount().isLoggedIn()){
					Intent intent = new Intent(getContext(), SuggestActivity.class);
					getContext().startActivity(intent);
				} else {
					Toast.makeText(getContext(), getContext().getString(R.string.setting_suggest_need_login), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Switch switchButton = (Switch)findViewById(R.id.switch_sync_capture);
		// Capture syncing defaults to on when never set, and each toggle writes the new state
		// immediately.
		switchButton.setChecked(sp.getBoolean("key_sync_capture", true));
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());		
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("key_sync_capture", isChecked);
				editor.commit();
			}
		});
		
		findViewById(R.id.setting_about).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AboutActivity.class);
				getContext().startActivity(intent);
			}
		});
	}

	@Override
	public boolean inflateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.setting_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		return false;
	}
	
	@Override
	public boolean allowsBackPress(){
		// Answers false to BaseCloudView's back-press query for this view.
		return false;
	}
	
	@Override
	public void setVisibility(int visibility){
		// Calls super only when the value actually changes, so setting the current visibility
		// again is a no-op.
		if(this.getVisibility() != visibility){
			super.setVisibility(visibility);
		}
	}
	
	private Runnable backRunnable = new Runnable() {
		@Override
		public void run() {
			((CarControlActivity)getContext()).onBackPressed();
		}		
	};
	
	
	/**
	 * Single-choice list adapter over a fixed list of strings. The selected entry is tracked by
	 * its text, not its position, so duplicate strings would all show as checked.
	 */
	class ChoiceAdapter extends BaseAdapter {
		private List<String> choices;
		
		private String selected;
		
		private Context context;

		private LayoutInflater inflater;
		
		/**
		 * notifyDataSetChanged makes the visible rows redraw, so the check mark moves to the new
		 * choice.
		 */
		public void setSelected(String choice){
			selected = choice;
			notifyDataSetChanged();
		}

		ChoiceAdapter(List<String> choices, Context context, String selected) {
			super();
			this.choices = choices;
			this.context = context;
			this.selected = selected;

			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {

			return choices.size();
		}

		@Override
		public Object getItem(int position) {

			return choices.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			String str = choices.get(position);
			
			View rowView = convertView;
			// Reuses a recycled row when the list supplies one and inflates a new row only when it
			// does not.
			if (rowView != null) {} else {
				rowView = inflater.inflate(R.layout.setting_item, null);
			}
			
			// The holder in the row's tag caches the child views, so findViewById runs once per
			// inflated row.
			ViewHolder holder = (ViewHolder) rowView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.titleView = (TextView) rowView.findViewById(R.id.setting_name);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.setting_checkbox);
				
				rowView.setTag(holder);
			}
			holder.titleView.setText(str);
			// Every bind sets the check state, so a recycled row never keeps the mark from its
			// previous position.
			holder.checkBox.setChecked(str.equals(selected));
			
			return rowView;
		}		
	}
	
	/**
	 * Child-view cache that ChoiceAdapter.getView stores in each row's tag.
	 */
	private class ViewHolder {
        TextView titleView;
        CheckBox checkBox;
	}
}
