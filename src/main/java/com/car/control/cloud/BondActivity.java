/*
 * Shows the cloud account's bound devices in a device view and keeps them current from a
 * web-socket listener. Setup fills the shared device list from the cached bond list, taking
 * nicknames from default preferences keyed by serial number. Listener callbacks later rebuild that
 * list or update online states and ask the view to refresh. In account mode the title bar and menu
 * are dropped, the view switches mode, missing IMEIs are fetched over HTTP, and backing out with
 * no bound device shows a dialog. QR scan results that arrive in onActivityResult are reduced to a
 * serial number for the view.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.cloud.BondListListener;
import com.car.cloud.CloudData;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.util.AccountMode;
import com.car.control.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BondActivity extends BaseActivity{
    private static final String TAG = "CarSvc_BondActivity";

    private DeviceView deviceView;
    /**
     * The list is cleared and refilled in place, never reassigned, and the callbacks refresh the
     * view after changing it.
     */
    private List<DeviceItem> devices = new ArrayList<DeviceItem>();
    /**
     * Built once in onCreate and shown only from onBackPressed in account mode.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        if(AccountMode.isActive(this)){
            // This must run before setContentView, because Android requires window features to be
            // requested first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.activity_cloud_bond);
        ActionBar actionBar=getActionBar();
        if (actionBar!=null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_holo_dark));
            setActionBarMidtitleAndUpIndicator(this,getString(R.string.cloud_account));
        }

        deviceView = (DeviceView) findViewById(R.id.device_view);

        // The device view holds the list even when there is no cached bond list yet, so the bond
        // list that arrives later shows.
        List<CloudData.DeviceInfo> bondList = CloudAuth.getBondList();
        if (bondList != null) {
            devices.clear();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            for (CloudData.DeviceInfo device : bondList) {
                DeviceItem deviceItem = new DeviceItem(null, device.sn);
                // An empty or missing preference means no nickname is set.
                String serialName = preferences.getString(device.sn, "");
                if (serialName != null && !serialName.equals("")) {
                    deviceItem.setNickName(serialName);
                }
                deviceItem.setOnline(device.online);
                devices.add(deviceItem);
            }
        }
        deviceView.setDeviceItemList(devices);

        if(AccountMode.isActive(this)){
            deviceView.enableAccountMode();
        }

        // Registered here and removed in onDestroy, so callbacks stop once the activity is gone.
        WebSocketUtil.getInstance().addListener(bondListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        builder.setTitle(R.string.device_error_title) ;
        builder.setMessage(R.string.no_bond_device) ;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss() ;
                // Besides finishing, this broadcasts the finish action to any receiver registered
                // for it.
                finish();
                sendBroadcast(new Intent("action_finish_carcontrol"));
            }
        }) ;
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss() ;
            }
        }) ;
        dialog=builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(AccountMode.isActive(this)){
            return false;
        }
        getMenuInflater().inflate(R.menu.cloud_bond_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebSocketUtil.getInstance().removeListener(bondListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both the bond item and the up button only finish, and every item is reported as handled.
        if (id == R.id.action_bond) {
            finish();
        }
        if(id == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 with RESULT_OK is handled; a missing bundle or result string is
        // logged and ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = intent.getExtras();
            if(null == bundle){
                Log.i(TAG, "onActivityResult: bundle=null");
                return;
            }
            String result = bundle.getString("result");
            if(null == result){
                Log.i(TAG, "onActivityResult: bundle.getString(\"result\")=null");
                return;
            }
            Log.i(TAG, "onActivityResult: "+result);
            if(result.startsWith("http")){//如果为二维码扫描结果
                // The error shows only when everything after the first online= is exactly 0. For
                // example, a result ending in ?sn=ABC&online=0 shows it, but one ending in
                // online=0&x=1 does not.
                if(result.contains("online=") && result.substring(result.indexOf("online=")+7).equals("0")){
                    Log.w(TAG, "please check your device network !!!");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.check_device_net) ;
                    builder.setPositiveButton(R.string.ok, null) ;
                    builder.create().show();
                }else if(result.contains("?sn=") && result.contains("&online")){
                    // Takes the text between ?sn= and the first ampersand, so a result ending in
                    // ?sn=ABC&online=1 gives ABC.
                    deviceView.setScanResult(result.substring(result.indexOf("?sn=")+4, result.indexOf("&")));
                }else if(result.contains("?sn=") && ! result.contains("&online")){
                    // With no online parameter, everything after ?sn= is the serial, so a result
                    // ending in ?sn=ABC gives ABC.
                    deviceView.setScanResult(result.substring(result.indexOf("?sn=")+4));
                }else{//二维码不符合
                    Toast.makeText(this, getString(R.string.qrcode_filter_error), Toast.LENGTH_SHORT).show();
                }
            }else{//其他情况
                // Any result that does not start with http is passed whole as the serial number.
                deviceView.setScanResult(result);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In account mode, leaving with no bound device shows the dialog instead.
        if(AccountMode.isActive(this)){
            List<CloudData.DeviceInfo> bondList = CloudAuth.getBondList();
            // A null cached list and an empty one both count as no bound device.
            if (bondList == null || bondList.size() == 0) {
                dialog.show();
            }else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 绑定设备在线状态数据监听器
     */
    private BondListListener bondListener = new BondListListener() {
        // A closed connection leaves the list and the view as they are.
        @Override
        public void onConnectionClosed() {

        }

        @Override
        public void onOnlineStatusChanged(String serialNum, int onLine) {
            Log.i(TAG, "serialNum = "+serialNum+", onLine = "+onLine);
            // Every item with the matching serial is updated, so duplicates all change, and then
            // the view refreshes once.
            for(DeviceItem deviceItem:devices){
                if(deviceItem.getSerialNumber().equals(serialNum)){
                    deviceItem.setOnline(onLine);
                }
            }
            deviceView.refreshOnlineState();
        }

        @Override
        public void onDeviceBondList(ArrayList<CloudData.DeviceInfo> deviceBondList) {
            Log.i(TAG, "onDeviceBondlist,list = "+deviceBondList);
            // Replaces the whole list with the new bond list and, unlike setup, also copies each
            // IMEI.
            devices.clear();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BondActivity.this);
            for (CloudData.DeviceInfo device : deviceBondList) {
                DeviceItem deviceItem = new DeviceItem(null, device.sn);
                String serialName = preferences.getString(device.sn, "");
                if (serialName != null && !serialName.equals("")) {
                    deviceItem.setNickName(serialName);
                }
                deviceItem.setOnline(device.online);
                deviceItem.setImei(device.imei);
                devices.add(deviceItem);
                // TextUtils.isEmpty treats null and empty alike, so both trigger a fetch, but only
                // in account mode.
                if(AccountMode.isActive(BondActivity.this) && TextUtils.isEmpty(device.imei)){
                    fetchImei(deviceItem);
                }
            }
            deviceView.refreshDeviceList();
        }
    };

    /**
     * Requests the device's IMEI by serial number. On a non-null response it reads the imei field,
     * where optString gives an empty string if the field is absent.
     */
    private void fetchImei(final DeviceItem deviceItem) {
        String url = "https://api.vendor.example/datacard/device?sn="+deviceItem.getSerialNumber();

        HttpHelper.getInstance().get(url, new HttpHelper.HttpCallback() {
            @Override
            public void onHttpResponse(String result) {
                Log.i(TAG, "result = "+result);
                if(result == null){
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String imei = jsonObject.optString("imei");
                    // Looks the item up by serial in the current list instead of using the passed
                    // object, so the IMEI still lands if the list was rebuilt while the request
                    // ran.
                    for(DeviceItem listed : devices){
                        if(listed.getSerialNumber().equals(deviceItem.getSerialNumber())){
                            listed.setImei(imei);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs even when parsing fails, and it posts through the handler so the view
                // refresh happens on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceView.refreshDeviceList();
                    }
                });
            }
        });
    }

    /**
     * Created during activity construction with no looper argument, so it posts to that thread's
     * looper, which is the main one for an activity.
     */
    private Handler handler = new Handler();
}
