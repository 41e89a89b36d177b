/*
 * Registers a new cloud account from a phone number or user name and password or, when started
 * with the "login_only" extra, checks an existing one against the userverify endpoint. In phone
 * mode registration also needs an SMS code and a dash cam IMEI scanned through a capture screen;
 * the scan starts a serial lookup and a data-card query. Each request goes through HttpHelper, and
 * its callback moves UI work onto the UI thread. Success stores the last user, fills the CloudAuth
 * session and tells LoginActivity through a static weak reference. A RegisterHandler runs message
 * 1, the 60-second resend countdown, and message 2, which closes the screen and enters car
 * control.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.cloud.BondListListener;
import com.car.cloud.CloudData;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.util.AccountMode;
import com.car.control.util.HttpHelper;
import com.car.control.util.HttpHelper.HttpCallback;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends BaseActivity {
    private static final String TAG = "Car_UserRegister";
    /**
     * Set false in onCreate and set true only by message 2, so it stays false when the screen
     * closes by back, by failure or by the non-account-mode success path.
     */
    public static boolean registerFinished = true;

    private EditText phoneEdit;         // 手机号
    private EditText passwordEdit;      // 密码
    private EditText confirmPasswordEdit; // 确认密码
    private Button registerButton;      // 注册/登录按钮
    private ProgressDialog progressDialog;
    private Toast toast;
    /**
     * Read once in onCreate from the "login_only" extra. It picks the title, button text,
     * confirm-field visibility and whether the request goes to userverify or useradd.
     */
    private boolean loginOnly = false;

    /**
     * These three views are looked up only for phone-mode registration and stay null otherwise.
     * Message 1 touches sendCodeButton, so it is sent only in that mode.
     */
    private TextView imeiText;
    private EditText deviceCodeEdit;
    private Button sendCodeButton;

    private LinearLayout agreementLayout;

    /**
     * Registered in onCreate and removed in onDestroy. Any non-empty bond list goes through the
     * handler as message 2, which closes the screen and enters car control.
     */
    private BondListListener bondListener = new BondListListener() {
        @Override
        public void onDeviceBondList(ArrayList<CloudData.DeviceInfo> list) {
            Log.i(TAG, "onDeviceBondlist,list = " + list);
            if (list.size() > 0) {
                handler.sendEmptyMessage(2);
            }
        }
    };

    /**
     * Cancelling the previous toast makes a new validation message replace the old one instead of
     * queueing behind it.
     */
    private void showToastRes(int resId) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
        toast.show();
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView field, int actionId, KeyEvent event) {
            if (field == confirmPasswordEdit || (loginOnly && field == passwordEdit)) {
                // Enter or Done submits only from the last visible field: the confirm field, or the
                // password field when login-only hides the confirm field.
                if ((null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The click runs the same validation and request as a tap; returning true
                    // consumes the key so the IME does not also act on it.
                    registerButton.performClick();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Checks run in a fixed order: empty phone or password, colon in the phone, phone-mode scan
     * and code, agreement box, then confirm password. The first one that fails shows a toast and
     * returns before any request is sent.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = phoneEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
            if (phone.isEmpty() || password.isEmpty()) {
                showToastRes(R.string.register_hint_empty);
                if (phone.isEmpty()) {
                    phoneEdit.requestFocus();
                } else {
                    passwordEdit.requestFocus();
                }
                return;
            }

            // The user id built below puts a colon after its prefix, so a colon inside the typed
            // value is refused here.
            if (phone.contains(":")) {
                showToastRes(R.string.register_hit_phone);
                phoneEdit.requestFocus();
                return;
            }

            // Stay empty outside phone-mode registration; only verifyAndRegister uses them.
            String deviceCode = "";
            String imei = "";
            if (AccountMode.isPhoneMode(UserRegisterActivity.this) && !loginOnly) {
                imei = imeiText.getText().toString().trim();
                deviceCode = deviceCodeEdit.getText().toString().trim();
                // Text still containing "IMEI" counts as not scanned. A scan with no serial looked
                // up (not an IMEI, or the lookup failed) leaves no dash cam to bind.
                if (imei.contains("IMEI") || deviceSn.isEmpty()
                        || deviceCode.isEmpty()) {
                    showToastRes(R.string.register_hint_empty);
                    return;
                }
            }

            // The agreement row is made visible only in phone mode, so only that mode requires the
            // box to be ticked.
            if (agreementLayout.getVisibility() == View.VISIBLE) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.rbAgreement);
                if (!checkBox.isChecked()) {
                    showToastRes(R.string.user_protocol);
                    return;
                }
            }

            // For example, "12345" becomes "PH:12345" in phone mode and "UN:12345" otherwise. The
            // same id is stored in the session on success.
            String userId;
            if (AccountMode.isPhoneMode(UserRegisterActivity.this)) {
                userId = "PH:" + phone;
            } else {
                userId = "UN:" + phone;
            }

            String url;
            // The confirm check applies only to registration and runs after the device and
            // agreement checks.
            if (!loginOnly) {
                String confirmPassword = confirmPasswordEdit.getText().toString().trim();
                if (confirmPassword.isEmpty()) {
                    showToastRes(R.string.password_empty);
                    confirmPasswordEdit.requestFocus();
                    return;
                }
                if (!confirmPassword.equals(password)) {
                    showToastRes(R.string.password_is_not_same);
                    return;
                }
                if (AccountMode.isPhoneMode(UserRegisterActivity.this)) {
                    // The useradd template is passed still unformatted. verifyAndRegister fills it
                    // only after the SMS code check returns ret 0, and the progress dialog is
                    // shown there.
                    verifyAndRegister("https://api.service.example/carcloud/useradd?userid=%s&nickname=%s&password=%s&sign=%s", userId, phone, password, deviceCode, imei);
                    return;
                } else {
                    // Id and nickname are URL-encoded. The password is sent only as nativeGetHash
                    // output, and the sign is the hash of the user id.
                    url = String.format("https://api.service.example/carcloud/useradd?userid=%s&nickname=%s&password=%s&sign=%s", encodeQueryValue(userId), encodeQueryValue(phone), WebSocketUtil.getInstance().nativeGetHash(password), WebSocketUtil.getInstance().nativeGetHash(userId));
                }
            } else {
                url = String.format("https://api.service.example/carcloud/userverify?userid=%s&password=%s&sign=%s", encodeQueryValue(userId), WebSocketUtil.getInstance().nativeGetHash(password), WebSocketUtil.getInstance().nativeGetHash(userId));
            }

            HttpHelper.getInstance().get(url, new HttpCallback() {
                @Override
                public void onHttpResponse(final String result) {
                    // the request URL carries the password hash, so it is not logged
                    Log.i(TAG, "result = " + result);
                    progressDialog.dismiss();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null or non-JSON reply throws here and lands in the catch,
                                // which shows the parse-failure toast.
                                JSONObject jso = new JSONObject(result);
                                // A reply without "ret" reads as -1 and counts as a failure.
                                int ret = jso.optInt("ret", -1);
                                if (ret != 0) {
                                    if (loginOnly) {
                                        showToastRes(R.string.login_failed);
                                    } else {
                                        showToastRes(R.string.register_failed);
                                    }
                                    return;
                                }
                                // The stored "last_user" prefills the phone field the next time
                                // the screen opens in login-only mode.
                                SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("last_user", phone);
                                editor.apply();

                                // The session is cleared before it is refilled, so no field from
                                // an earlier user survives. The password is stored blank.
                                CloudAuth.UserSessionEditor usession = CloudAuth.getUserSession();
                                usession.clear();
                                usession.password = "";
                                usession.nickname = phone;
                                usession.userId = userId;
                                usession.headImageUrl = "http://dl.service.example/head_img.png";
                                usession.save();

                                // The screen closes before LoginActivity is told. In account mode
                                // (where LoginActivity does not enter), message 2 hands off to car control.
                                finish();
                                if (loginActivityRef != null) {
                                    LoginActivity act = loginActivityRef.get();
                                    if (act != null) {
                                        act.onWXLoginSuccess();
                                        // Outside account mode the screen only finishes here, and
                                        // registerFinished stays false.
                                        if (AccountMode.isActive(UserRegisterActivity.this)) {
                                            handler.sendEmptyMessage(2);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "exception: " + e);
                                showToastRes(R.string.json_parse_failed);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            progressDialog.show();
        }
    };

    /**
     * scanResult holds the last scanned text. deviceSn holds the serial from the IMEI lookup; the
     * submit check and the bond request both read it, and it stays empty until a lookup returns
     * one.
     */
    private String scanResult = "";
    private String deviceSn = "";

    /**
     * Created on the thread that builds the activity, so its messages run on that thread's looper.
     */
    private Handler handler = new RegisterHandler(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the scanner opened from the IMEI field. Other results, and canceled
        // scans, are ignored.
        if (requestCode == 1
                && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (null != extras) {
                scanResult = extras.getString("result");
                Log.i(TAG, "onActivityResult: scanResult=" + scanResult);
                if (null != imeiText) {
                    imeiText.setText(scanResult);
                }

                // Only a 15-character result starts the lookups. A shorter code is just shown in
                // the field.
                if (scanResult.length() == 15) {
                    // Cleared first, so submitting fails the serial check until the lookup reply
                    // brings a serial.
                    deviceSn = "";
                    String url = "https://api.service.example/datacard/device?imei=" + encodeQueryValue(scanResult);
                    Log.d(TAG, "onActivityResult: url=" + url);

                    HttpHelper.getInstance().get(url, new HttpCallback() {
                        @Override
                        public void onHttpResponse(String result) {
                            Log.i(TAG, "result = " + result);
                            if (result == null) {
                                return;
                            }
                            try {
                                JSONObject resultJO = new JSONObject(result);
                                // optString gives "" when "sn" is missing. A parse error leaves
                                // the "" set before the request, so either case falls into the
                                // not-found branch.
                                deviceSn = resultJO.optString("sn");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (deviceSn.isEmpty()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                showToastRes(R.string.sn_not_found);
                                // Replacing the text with the not-found message keeps the field
                                // from showing an IMEI that has no serial.
                                imeiText.setText(getString(R.string.sn_not_found));
                                    }
                                });
                            }
                        }
                    });

                    // When DataCardManager has no instance, no data-card query is made. The task
                    // is the HTTP callback, and it gets the scanned IMEI, this activity and the
                    // current phone text.
                    if (DataCardManager.instance() != null) {
                        String phone = phoneEdit.getText().toString().trim();
                        DataCardManager.DataCardQueryTask task = DataCardManager.instance().new DataCardQueryTask(scanResult, this, phone);
                        url = "https://api.service.example/datacard/query?imei=" + encodeQueryValue(scanResult);
                        Log.d(TAG, "onActivityResult: check data card url=" + url);
                        HttpHelper.getInstance().get(url, task);
                        showToast("正在查询记录仪流量卡状态，请稍等...");
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The up button in onOptionsItemSelected also goes through here.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_register);

        Intent intent = getIntent();
        if (intent != null) {
            // Read before any view setup because loginOnly decides the title, field visibility and
            // button text below.
            loginOnly = intent.getBooleanExtra("login_only", false);
        }

        //行动条
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this, loginOnly ? getString(R.string.btLogin) : getString(R.string.register), getString(R.string.cloud_alert_title));
        }

        phoneEdit = (EditText) findViewById(R.id.telnum);

        phoneEdit.setOnEditorActionListener(editorActionListener);
        // With select-all on focus, the requestFocus calls in validation highlight the whole bad
        // entry so retyping replaces it.
        phoneEdit.setSelectAllOnFocus(true);

        passwordEdit = (EditText) findViewById(R.id.password);
        passwordEdit.setOnEditorActionListener(editorActionListener);
        passwordEdit.setSelectAllOnFocus(true);

        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password);
        confirmPasswordEdit.setOnEditorActionListener(editorActionListener);
        confirmPasswordEdit.setSelectAllOnFocus(true);

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setClickable(true);
        registerButton.setOnClickListener(registerClickListener);

        if (loginOnly) {
            // Login-only hides the confirm field, so the password field gets the Done action and
            // the editor listener submits from it.
            passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            confirmPasswordEdit.setVisibility(View.GONE);
            registerButton.setText(R.string.btLogin);
        }

        // Created once here. Each request shows it, and onResume, onDestroy and message 2 dismiss
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.register_running));

        if (loginOnly) {
            SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
            // Written only after a successful login or registration.
            String last_user = sp.getString("last_user", "");
            if (!last_user.isEmpty()) {
                phoneEdit.setText(last_user);
            }
        }

        if (AccountMode.isPhoneMode(UserRegisterActivity.this) && !loginOnly) {
            findViewById(R.id.device_code_layout).setVisibility(View.VISIBLE);
            deviceCodeEdit = (EditText) findViewById(R.id.device_code);
            imeiText = (TextView) findViewById(R.id.imeiText);

            // The scanner opens only when the trimmed phone has exactly 11 characters; "12345",
            // for example, gets a toast instead.
            imeiText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = phoneEdit.getText().toString().trim();
                    if (phone.length() != 11) {
                        showToast("手机号错误，请重新输入手机号");
                        return;
                    }
                    Intent intent = new Intent(UserRegisterActivity.this, MipcaActivityCapture.class);
                    startActivityForResult(intent, 1);
                }
            });
            sendCodeButton = (Button) findViewById(R.id.sendCodeButton);
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // lastCodeSentTime is static, so a new instance of this screen resumed within
                    // 60 seconds continues the countdown through onResume.
                    lastCodeSentTime = System.currentTimeMillis();
                    handler.sendEmptyMessage(1);

                    final String phone = phoneEdit.getText().toString().trim();
                    if (phone.isEmpty()) {
                        showToastRes(R.string.register_hint_empty);
                        return;
                    }

                    // This request carries no code and its reply is only logged. verifyAndRegister
                    // later sends the same mobile and sign with the typed code.
                    final String url = String.format(Locale.getDefault(), "https://api8.service.example/carcloud/verifycode?mobile=%s&sign=%s", encodeQueryValue(phone), WebSocketUtil.getInstance().nativeGetHash(phone));
                    HttpHelper.getInstance().get(url, new HttpCallback() {
                        @Override
                        public void onHttpResponse(String result) {
                            Log.i(TAG, url + ", result = " + result);
                        }
                    });
                }
            });

        }

        agreementLayout = (LinearLayout) findViewById(R.id.layoutAgreement);
        TextView textView = (TextView) findViewById(R.id.policyFirm);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRegisterActivity.this, UserPolicyActivity.class);
                intent.putExtra("from", 1);
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.userProtocol);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRegisterActivity.this, UserPolicyActivity.class);
                intent.putExtra("url", "http://www.service.example/appstore/user_agreement_cn.html");
                intent.putExtra("from", 1);
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            }
        });

        // Only phone mode shows the agreement row, which enables the checkbox test in the register
        // listener.
        if (AccountMode.isPhoneMode(UserRegisterActivity.this)) {
            agreementLayout.setVisibility(View.VISIBLE);
        }

        WebSocketUtil.getInstance().addListener(bondListener);

        // Marks the screen as open; message 2 sets it back to true.
        registerFinished = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still showing before the window goes away, and stops bond updates from
        // reaching this instance.
        progressDialog.dismiss();
        WebSocketUtil.getInstance().removeListener(bondListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Home acts as back. Every item returns true, so none is passed on.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a dialog left showing, for example when returning from another screen. Message 1
        // then redraws the countdown; with lastCodeSentTime still 0 the elapsed time is far past
        // 60 s and the button is enabled.
        progressDialog.dismiss();
        if (AccountMode.isPhoneMode(UserRegisterActivity.this) && !loginOnly) {
            handler.sendEmptyMessage(1);
        }
    }

    private void showToast(String s) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * UTF-8 support is required on every Java platform, so the catch does not fire in practice.
     * For example "PH:12 3" encodes to "PH%3A12+3".
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes two chained requests: first it checks the SMS code, and only on ret 0 it formats and
     * sends the useradd template. The progress dialog stays up until a failure or message 2 closes
     * it.
     */
    private void verifyAndRegister(final String url, final String userId, final String mobile, String password, String code, final String imei) {
        // The code is URL-encoded like the mobile; the sign is the hash of the mobile, as in the
        // send-code request.
        final String verifyUrl = String.format(Locale.getDefault(), "https://api8.service.example/carcloud/verifycode?mobile=%s&sign=%s&code=%s", encodeQueryValue(mobile), WebSocketUtil.getInstance().nativeGetHash(mobile), encodeQueryValue(code));

        HttpHelper.getInstance().get(verifyUrl, new HttpCallback() {
            @Override
            public void onHttpResponse(final String verifyResult) {
                Log.i(TAG, verifyUrl + ", result = " + verifyResult);
                try {
                    JSONObject jso = new JSONObject(verifyResult);
                    int ret = jso.optInt("ret", -1);
                    // A missing "ret" also reads as -1 and shows the invalid-code toast.
                    if (ret != 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        progressDialog.dismiss();
                        showToastRes(R.string.invalid_verifycode);
                            }
                        });
                        return;
                    }

                    // The template's four %s are filled in order with the encoded user id, the
                    // encoded mobile, the password hash and the user id hash, so the template must
                    // keep that order.
                    final String registerUrl = String.format(url, encodeQueryValue(userId), encodeQueryValue(mobile), WebSocketUtil.getInstance().nativeGetHash(password), WebSocketUtil.getInstance().nativeGetHash(userId));
                    HttpHelper.getInstance().get(registerUrl, new HttpCallback() {
                        @Override
                        public void onHttpResponse(final String registerResult) {
                            // the request URL carries the password hash, so it is not logged
                            Log.i(TAG, "result = " + registerResult);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jso = new JSONObject(registerResult);
                                        int ret = jso.optInt("ret", -1);
                                        if (ret != 0) {
                                            progressDialog.dismiss();
                                            if (loginOnly) {
                                                showToastRes(R.string.login_failed);
                                            } else {
                                                showToastRes(R.string.register_failed);
                                            }
                                            return;
                                        }
                                        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        // The same preference key as the direct path, so a later
                                        // login-only screen prefills this mobile.
                                        editor.putString("last_user", mobile);
                                        editor.apply();

                                        CloudAuth.UserSessionEditor usession = CloudAuth.getUserSession();
                                        usession.clear();
                                        usession.password = "";
                                        usession.nickname = mobile;
                                        usession.userId = userId;
                                        usession.headImageUrl = "http://dl.service.example/head_img.png";
                                        usession.save();

                                        // Unlike the direct path, LoginActivity is told on every
                                        // success here, with no account-mode check.
                                        if (loginActivityRef != null) {
                                            LoginActivity act = loginActivityRef.get();
                                            if (act != null) {
                                                act.onWXLoginSuccess();
                                            }
                                        }
                                        // Two seconds after success a bind request goes out for
                                        // the scanned serial, and message 2 is queued 10 seconds
                                        // later as a fallback. The screen closes about 12000 ms
                                        // after success, or sooner if the bond listener reports a
                                        // device and sends message 2.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //返回
                                                handler.sendEmptyMessageDelayed(2, 10000);

                                                WebSocketUtil.getInstance().requestBond(deviceSn, "", new WebSocketUtil.ReplyCallback() {
                                                    @Override
                                                    public void onReply(int percent, JSONObject jso, final byte[] bytes) {
                                                        // The reply is only logged; closing depends on
                                                        // message 2.
                                                        if (null != jso) {
                                                            Log.d(TAG, "cloudReply: jso=" + jso.toString());
                                                            jso.optInt("ret", -1);
                                                        }
                                                    }
                                                });
                                            }
                                        }, 2000);
                                    } catch (Exception e) {
                                        Log.e(TAG, "exception: " + e);
                                        progressDialog.dismiss();
                                        showToastRes(R.string.json_parse_failed);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing or unreadable code check reply ends the wait with its message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            showToastRes(R.string.json_parse_failed);
                        }
                    });
                }
            }
        });
        // Shown once the verify request is issued, and kept up through both requests.
        progressDialog.show();
    }

    /**
     * Null until setLoginActivity is called. The weak reference lets LoginActivity be collected,
     * so each use checks get() for null.
     */
    private static WeakReference<LoginActivity> loginActivityRef;
    public static void setLoginActivity(LoginActivity activity) {
        loginActivityRef = new WeakReference<>(activity);
    }

    /**
     * Static, so the countdown base outlives a single instance of this screen.
     */
    private static long lastCodeSentTime = 0L;

    public void handleRegisterMessage(Message msg) {
        // Messages 1 and 2 run only on this handler's looper, so the views they touch are used on
        // the thread that created them.
        switch (msg.what) {
            case 1:
                long current = System.currentTimeMillis();
                // Integer seconds since the last send: 15.7 s gives 15, so the button shows 45;
                // 59.9 s gives 59 and shows 1.
                long duration = current - lastCodeSentTime;
                duration /= 1000;
                if (duration < 60) {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setText("获取验证码（" + (60 - duration) + ")");
                    // Removing pending ticks first keeps a single chain running when onResume and
                    // the send button both start one.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("获取验证码");
                }
                break;
            case 2:
                // Removing queued 2s keeps the 10-second fallback from running again after the
                // bond listener has already closed the screen.
                handler.removeMessages(2);
                progressDialog.dismiss();
                finish();
                registerFinished = true;
                if (loginActivityRef != null) {
                    LoginActivity act = loginActivityRef.get();
                    if (act != null) act.enterCarControl();
                }
                break;
            default:
        }
    }

    /**
     * A static class with a weak reference, so delayed messages do not hold the activity. A
     * message that arrives after it is collected is dropped.
     */
    static final class RegisterHandler extends Handler {
        private final WeakReference<UserRegisterActivity> activityRef;

        public RegisterHandler(UserRegisterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserRegisterActivity activity = activityRef.get();
            if (activity != null) activity.handleRegisterMessage(msg);
        }
    }
}
