/*
 * Shows the sign-in screen and moves a signed-in user into the main control screen. The Facebook
 * callback, the WeChat helper and a hidden five-tap guest sequence each finish a successful
 * sign-in by calling onWXLoginSuccess. That calls loginAndEnterApp, whose worker thread tells the
 * bound CarCloudService whether the user counts as logged in. Unless account mode is active, it
 * then starts CarControlActivity, finishes this screen and opens BondActivity when the bond list
 * is empty. onCreate starts and binds the service, builds the exit dialog, and shows an agreement
 * dialog until its preference flag is stored; onDestroy unbinds the service.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudData;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;
import com.car.control.R;
import com.car.control.util.AccountMode;
import com.car.control.wxapi.WXLoginHepler;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements WXLoginHepler.WXLoginListener {
	private static final String TAG = "Car_LoginActivity";
	private CallbackManager callbackManager;
	private ProgressDialog fbProgressDialog;
	private ProgressDialog loginProgressDialog;
	private View fbLoginButton;
	private View guestButton;
	private View wxLoginButton;
	private WXLoginHepler wxLoginHelper;
	private CarCloudService cloudService;
	private Dialog exitDialog;
	private View registerButton, registerTextButton;
	private SharedPreferences prefs;
	/**
	 * Counts guest-button taps since the last guest entry and is reset to 0 when it reaches 5.
	 */
	int guestTapCount = 0;
	/**
	 * Read from the "auto_login" extra in onCreate, where it defaults to false, and used once in
	 * onResume to click the WeChat button.
	 */
	private boolean autoLogin = false;
	/**
	 * Main-thread handler that carries the delayed auto-login click; onDestroy clears it.
	 */
	private Handler handler = new Handler();

	/**
	 * Each successful branch writes the session the same way: password empty, nickname from the
	 * profile, user id prefixed with "FB:", and a 150x150 picture URI.
	 */
	FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {


		@Override
		public void onCancel() {
			Log.d(TAG, "onCancel");
			fbProgressDialog.dismiss();
		}

		@Override
		public void onSuccess(LoginResult loginResult) {
			Log.d(TAG, "onSuccess");
			Profile profile = Profile.getCurrentProfile();
			if (profile != null) {
				// no need to fetch from graph api when there is a profile already
				CloudAuth.UserSessionEditor editor = CloudAuth.getUserSession();
				editor.clear();
				editor.password = "";
				editor.nickname = profile.getName();
				// For example, a profile id of 123 gives the user id "FB:123".
				editor.userId = "FB:" + profile.getId();
				editor.headImageUrl = profile.getProfilePictureUri(150, 150).toString();
				Log.d(TAG, "uid: " + editor.userId);
				editor.save();
				onWXLoginSuccess();
			} else {
				// if there is no profile return here, fetch user info from graph api
				fbProgressDialog.show();

				final AccessToken accessToken = loginResult.getAccessToken();
				Log.d(TAG, "no profile return, accessToken=" + accessToken);
				// The callback builds a Profile only when the reply has both id and name. If the
				// reply object is null, it logs out; if id or name is missing, it only dismisses
				// the dialog.
				GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						if (object != null) {
							Log.d(TAG, "FacebookCallback GraphRequest onCompleted: " + object.toString());

							// create a profile from the returned attributes
							String id = object.optString("id", null);
							String first_name = object.optString("first_name", null);
							String middle_name = object.optString("middle_name", null);
							String last_name = object.optString("last_name", null);
							String name = object.optString("name", null);
							String link = object.optString("link", null);
							// Only id and name are required; the name parts may stay null, and a
							// missing link gives a null Uri.
							if (id != null && name != null) {
								Profile profile = new Profile(id, first_name, middle_name, last_name, name,
									link != null ? Uri.parse(link) : null);
								// Storing the profile means a later login finds it through
								// Profile.getCurrentProfile and takes the branch above.
								Profile.setCurrentProfile(profile);
								CloudAuth.UserSessionEditor editor = CloudAuth.getUserSession();
								editor.clear();
								editor.password = "";
								editor.nickname = profile.getName();
								editor.userId = "FB:" + profile.getId();
								editor.headImageUrl = profile.getProfilePictureUri(150, 150).toString();
								editor.save();
								onWXLoginSuccess();
								return;
							}
						} else {
							Log.d(TAG, "still failed, response:" + response);
							// something went wrong, need to release previous access token here
							LoginManager.getInstance().logOut();
						}
						// Reached only on failure, because the success path returns before this
						// line; after a success fbProgressDialog is dismissed in onDestroy.
						fbProgressDialog.dismiss();
					}
				});
				// The fields list limits the reply to the keys read with optString above.
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
				request.setParameters(parameters);
				request.executeAsync();
			}
		}

		@Override
		public void onError(FacebookException error) {
			// The message is added in parentheses only when the error and its message are non-null
			// and non-empty; otherwise an empty string is logged.
			Log.d(TAG, "onError: " + (error == null || error.getMessage() == null || error.getMessage().length() <= 0 ?
					"" : "(" + error.getMessage() + ")"));
			fbProgressDialog.dismiss();
			// release previous access token here
			LoginManager.getInstance().logOut();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
		if (callbackManager != null) {
			// Facebook login reports its result through the activity result, so the result is
			// passed on whenever the manager exists.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close the screen directly; it asks for confirmation through the dialog
		// built in onCreate.
		exitDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		prefs = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getAppContext());
		guestButton = findViewById(R.id.guest_button);
		guestButton.setClickable(true);
		guestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guest entry is ignored in account mode. Taps 3 and 4 show the count as a toast,
				// and tap 5 enters the app: taps 1 and 2 are silent, 3 shows "3", 4 shows "4", and
				// 5 logs in, resets the count to 0 and sets guest mode.
				if (AccountMode.isActive(LoginActivity.this)) {
					return;
				}
				guestTapCount++;
				if (guestTapCount >= 3 && guestTapCount < 5) {
					Toast.makeText(LoginActivity.this, "" + guestTapCount, Toast.LENGTH_SHORT).show();
				}
				if (guestTapCount >= 5) {
					onWXLoginSuccess();
					guestTapCount = 0;
					CloudAuth.guestMode = true;
					Toast.makeText(LoginActivity.this, "Guest mode", Toast.LENGTH_SHORT).show();
				}
			}
		});
		fbLoginButton = findViewById(R.id.fb_login_button);
		fbLoginButton.setClickable(true);
		fbLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress dialog is shown and the stored session cleared before the login
				// request, which asks only for the public_profile permission.
				fbProgressDialog.show();
				CloudAuth.getUserSession().clear();
				LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
			}
		});

		GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

		// The Facebook button, its divider and its label are hidden whatever the mode, so this
		// layout gives no way to start that flow.
		fbLoginButton.setVisibility(View.GONE);
		findViewById(R.id.fb_login_divider).setVisibility(View.GONE);
		findViewById(R.id.fb_login_text).setVisibility(View.GONE);

		// fbProgressDialog is used by the Facebook flow and dismissed in onDestroy;
		// loginProgressDialog is shown on a WeChat tap and dismissed in every onResume.
		fbProgressDialog = new ProgressDialog(this);
		fbProgressDialog.setMessage(getString(R.string.login_fb_progress));
		loginProgressDialog = new ProgressDialog(this);
		loginProgressDialog.setMessage(getString(R.string.login_progress));

		wxLoginButton = findViewById(R.id.wx_login_button);
		// The activity is passed as the listener, so the helper reports success through
		// onWXLoginSuccess.
		wxLoginHelper = new WXLoginHepler(this, this);
		wxLoginButton.setClickable(true);
		wxLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginProgressDialog.show();
				wxLoginHelper.loginWX();
			}
		});

		registerButton = findViewById(R.id.register_button);
		registerButton.setClickable(true);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands this activity to UserRegisterActivity and opens it with login_only set to
				// true; the text button below opens it without that extra.
				UserRegisterActivity.setLoginActivity(LoginActivity.this);
				Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
				intent.putExtra("login_only", true);
				startActivity(intent);
			}
		});

		registerTextButton = findViewById(R.id.register_text_button);
		registerTextButton.setClickable(true);
		registerTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserRegisterActivity.setLoginActivity(LoginActivity.this);
				Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
				startActivity(intent);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exit_title);
		builder.setMessage(R.string.exit_message);
		// OK finishes this screen and broadcasts "action_finish_carcontrol" so receivers of that
		// action can close as well; the agreement dialog's disagree button does the same.
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				sendBroadcast(new Intent("action_finish_carcontrol"));
			}
		});
		builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		exitDialog = builder.create();
		// startService keeps the service running after onDestroy unbinds it. Binding fills
		// cloudService asynchronously, so it can still be null when a login completes, and
		// loginAndEnterApp checks for that.
		Intent intent = new Intent(this, CarCloudService.class);
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		autoLogin = getIntent().getBooleanExtra("auto_login", false);

		// Account mode replaces the WeChat, Facebook and login containers with the register-login
		// container, whose two buttons behave like the register buttons above.
		if (AccountMode.isActive(this)) {
			findViewById(R.id.login_container).setVisibility(View.GONE);
			findViewById(R.id.wx_login_button).setVisibility(View.GONE);
			findViewById(R.id.fb_login_button).setVisibility(View.GONE);
			findViewById(R.id.wx_icon_container).setVisibility(View.GONE);
			findViewById(R.id.register_login_container).setVisibility(View.VISIBLE);

			TextView registerLoginButton = (TextView) findViewById(R.id.register_button_login);
			registerLoginButton.setClickable(true);
			registerLoginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserRegisterActivity.setLoginActivity(LoginActivity.this);
					Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
					intent.putExtra("login_only", true);
					startActivity(intent);
				}
			});
			TextView registerLoginTextButton = (TextView) findViewById(R.id.register_text_button_login);
			registerLoginTextButton.setClickable(true);
			registerLoginTextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserRegisterActivity.setLoginActivity(LoginActivity.this);
					Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
					startActivity(intent);
				}
			});
		}

		// show protocol agreement dialog
		if (!prefs.getBoolean("SP_KEY_AGREE_PROTOCOL", false)) {
			showAgreementDialog();
		}
	}



	/**
	 * Builds a dialog that cannot be cancelled, using HTML text with two links routed through
	 * makeLinksClickable. Agree stores SP_KEY_AGREE_PROTOCOL and calls
	 * CarControlApplication.onProtocolAgreed; disagree finishes and broadcasts the finish action.
	 */
	private void showAgreementDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_protocol_agreement, null);
		TextView content = (TextView) dialogView.findViewById(R.id.text_protocol);
		content.setText(Html.fromHtml("\u6839\u636e\u76f8\u5173\u653f\u7b56\u89c4\u5b9a\uff0c\u4f60\u9700\u8981\u5148\u9605\u8bfb\u5e76\u540c\u610f<big><a href=\"http://www.app-vendor.example/appstore/user_agreement_cn.html\">\u7528\u6237\u534f\u8bae</a></big>\u548c<big><a href=\"http://www.app-vendor.example/appstore/privacy_policy_cn.html\">\u9690\u79c1\u653f\u7b56</a></big>\u540e\u624d\u80fd\u5f00\u59cb\u4f7f\u7528\u672c\u8f6f\u4ef6"));
		makeLinksClickable(content);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_protocol).setView(dialogView).setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("SP_KEY_AGREE_PROTOCOL", true).apply();
				CarControlApplication.onProtocolAgreed();
			}
		}).setNegativeButton(R.string.button_disagree, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// exit
				finish();
				sendBroadcast(new Intent("action_finish_carcontrol"));
			}
		}).setCancelable(false).create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending auto-login click so it cannot fire on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		fbProgressDialog.dismiss();
		// Matches the bindService call in onCreate.
		unbindService(serviceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loginProgressDialog.dismiss();
		// The flag is cleared before posting, so only the first resume triggers it; after 1000 ms
		// the WeChat button is clicked and follows the same path as a manual tap.
		if (autoLogin) {
			autoLogin = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					wxLoginButton.performClick();
				}
			}, 1000);
		}
	}

	@Override
	public void onWXLoginSuccess() {
		Log.d(TAG, "onWXLoginSuccess: ");
		loginAndEnterApp(loginProgressDialog);
	}

	/**
	 * Sets cloudService when the binding connects and sets it back to null on disconnect; the cast
	 * expects the service's LocalBinder.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CarCloudService.LocalBinder binder = (CarCloudService.LocalBinder) service;
			cloudService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cloudService = null;
		}
	};

	/**
	 * Runs the same enter sequence as the end of loginAndEnterApp, but on the calling thread. A
	 * null bond list skips the bind screen; only an empty list opens it.
	 */
	public void enterCarControl() {
		Intent startCameraActivity = new Intent(LoginActivity.this, CarControlActivity.class);
		startCameraActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startCameraActivity);
		sendBroadcast(new Intent("action_request_permission"));
		finish();

		List<CloudData.DeviceInfo> deviceList = CloudAuth.getBondList();
		if (deviceList != null && deviceList.size() == 0) {
			Intent bindDeviceIntent = new Intent(LoginActivity.this, BondActivity.class);
			startActivity(bindDeviceIntent);
		}
	}

	/**
	 * For each URLSpan whose URL starts with "http", adds a UrlClickableSpan over the same range
	 * in a copy of the text, then sets that copy. It returns early when there are no spans,
	 * leaving only the movement method set.
	 */
	private void makeLinksClickable(TextView textView) {
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = textView.getText();
		// Only Spannable text, such as the result of Html.fromHtml, carries spans to scan.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) textView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			if (urls.length == 0) {
				return;
			}
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			for (URLSpan span : urls) {
				String url = span.getURL();
				// An index of 0 means the URL begins with "http", which also matches "https"; a
				// "mailto:" link would be skipped.
				if (url.indexOf("http") == 0) {
					style.setSpan(new UrlClickableSpan(this, url), sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			textView.setText(style);
		}
	}

	/**
	 * A click shows the URL in a long toast.
	 */
	public class UrlClickableSpan extends ClickableSpan {
		private String url;
		private Context context;

		public UrlClickableSpan(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			Toast.makeText(context, url, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on a new thread. In account mode the service's flag is set to true; otherwise it
	 * follows the cloud account's logged-in state. Account mode then returns and the user stays on
	 * this screen.
	 */
	public void loginAndEnterApp(final ProgressDialog loginProgressDialog) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (CloudAuth.guestMode) {
					// guest mode
				}

				// When the binding has not connected yet, the service flag is left unset.
				if (cloudService != null) {
					if (AccountMode.isActive(LoginActivity.this)) {
						cloudService.setWeixinLogin(true);
					} else {
						cloudService.setWeixinLogin(AccountManager.getCloudAccount().isLoggedIn());
					}
				}
				if (AccountMode.isActive(LoginActivity.this)) {
					return;
				}
				Intent startCameraActivity = new Intent(LoginActivity.this, CarControlActivity.class);
				startCameraActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startCameraActivity);
				sendBroadcast(new Intent("action_request_permission"));
				finish();

				// As in enterCarControl, only a non-null empty list opens the bind screen.
				List<CloudData.DeviceInfo> deviceList = CloudAuth.getBondList();
				if (deviceList != null && deviceList.size() == 0) {
					Intent bindDeviceIntent = new Intent(LoginActivity.this, BondActivity.class);
					startActivity(bindDeviceIntent);
				}
			}
		}).start();
	}
}
