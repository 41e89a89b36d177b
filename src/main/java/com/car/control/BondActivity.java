/*
 * Shows the devices bound to the cloud account and keeps their online state current. onCreate
 * builds deviceItems from cloud storage, taking each nickname from default preferences keyed by
 * serial number. It then hands the list to DeviceView and registers bondListener with
 * WebSocketUtil, and onDestroy unregisters it. The listener rebuilds the list or updates online
 * flags in place, then asks the view to refresh. onActivityResult turns a scan result for request
 * code 1 into a serial number for the view.
 */
package com.car.control;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.AccountManager;
import com.car.control.cloud.DeviceItem;
import com.car.control.cloud.DeviceView;

import java.util.ArrayList;
import java.util.List;

public class BondActivity extends BaseActivity {

    private static final String TAG = "CarSvc_BondActivity";
    private DeviceView deviceView;
    /**
     * Shared by onCreate and both listener callbacks; it is only cleared and refilled, never
     * reassigned, so the reference given to the view in onCreate stays the same.
     */
    private List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();

    /**
     * Hides the home icon and default title so only a centered white TextView shows, sized from
     * title_size.
     */
    private void setActionBarTitle(String title) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.title_size));
        actionBar.setCustomView(textView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_bond, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item reports handled by returning true, but only bond_skip closes the screen.
        if (id == R.id.bond_skip) {
            finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled, and only on RESULT_OK; the extras are then expected to
        // carry a non-null "result" string.
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                Log.i(TAG, bundle.getString("result"));
                String result = bundle.getString("result");
                // Values starting with "http" are parsed as URLs; any other value is passed
                // through unchanged as the serial number.
                if (result.startsWith("http")) {
                    if (result.indexOf("online=") != -1
                            && result.substring(result.indexOf("online=")
                                    + "online=".length()).equals("0")) {
                        Log.w(TAG, "please check your device network !!!");
                        AlertDialog.Builder builder = new AlertDialog.Builder(BondActivity.this);
                        builder.setTitle(R.string.device_offline_title);
                        builder.setMessage(R.string.device_offline);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.create().show();
                    } else if (result.indexOf("?sn=") != -1
                            && result.indexOf("&online") != -1) {
                        deviceView.setScanResult(result.substring(result.indexOf("?sn=")
                                + "?sn=".length(), result.indexOf("&")));
                    } else if (result.indexOf("?sn=") != -1
                            && result.indexOf("&online") == -1) {
                        deviceView.setScanResult(result.substring(result.indexOf("?sn=")
                                + "?sn=".length()));
                    } else {
                        // A URL without "?sn=" yields no device, so only a short toast is shown.
                        Toast.makeText(BondActivity.this,
                                getString(R.string.setting_bond_device_nodevice),
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    deviceView.setScanResult(result);
                }
            }
            break;
        }
    }

    private CloudCallbackAdapter bondListener = new CloudCallbackAdapter() {

        @Override
        public void onLogout() {
        }

        @Override
        public void onDeviceOnline(String serialNum, int value) {
            Log.i(TAG, "serialNum = " + serialNum + ", onLine = " + value);
            // Every item whose serial matches is updated, duplicates included. The refresh still
            // runs even when nothing matched.
            for (DeviceItem item : deviceItems) {
                if (item.getSerialNumber().equals(serialNum)) {
                    item.setOnline(value);
                }
            }
            deviceView.refreshOnlineState();
        }

        @Override
        public void onDeviceList(ArrayList<DeviceInfo> list) {
            Log.i(TAG, "onDeviceBondlist," + "list = " + list);
            // Cleared first so the list mirrors exactly the devices the server sent, with none
            // left from an earlier list.
            deviceItems.clear();
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(BondActivity.this);
            for (DeviceInfo info : list) {
                DeviceItem item = new DeviceItem(null, info.sn);
                // The nickname is keyed by serial number in the default preferences. An empty
                // string means nothing was saved, so the item's nickname is left unset.
                String nickname = preferences.getString(info.sn, "");
                if (!nickname.equals("")) {
                    item.setNickName(nickname);
                }
                item.setOnline(info.online);
                deviceItems.add(item);
            }
            deviceView.refreshDeviceList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarTitle(getString(R.string.device_fragment));
        }

        deviceView = (DeviceView) findViewById(R.id.bond_device);
        CloudStorage cloudStorage = AccountManager.getStorage();
        // Without cloud storage the list stays empty until onDeviceList fills it.
        if (cloudStorage != null) {
            List<DeviceInfo> list = cloudStorage.getDevices();
            deviceItems.clear();
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(BondActivity.this);
            // Same mapping as onDeviceList, so items built here and from a later server list look
            // alike.
            for (DeviceInfo info : list) {
                DeviceItem item = new DeviceItem(null, info.sn);
                String nickname = preferences.getString(info.sn, "");
                if (!nickname.equals("")) {
                    item.setNickName(nickname);
                }
                item.setOnline(info.online);
                deviceItems.add(item);
            }
        }
        deviceView.setDeviceItemList(deviceItems);

        // Registered only after deviceView is found and given the list, because both callbacks
        // call into deviceView.
        WebSocketUtil.getInstance().addListener(bondListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the destroyed activity no longer receives
        // callbacks or touches its view.
        WebSocketUtil.getInstance().removeListener(bondListener);
    }

}
