/*
 * Exercises the Cloud tab of CarControlActivity through Robolectric, signed in against an
 * in-process CloudServer that holds one bonded, online device, CAM. signIn starts the server,
 * saves the account and creates CarCloudService, then registers its binder so the main screen's
 * bind gets that service. openCloud builds the main screen, waits until the session reports the
 * device online and a default device exists, then selects the Cloud tab; every test calls it
 * before touching views. Tests change cam or the account before or after openCloud to steer which
 * entries show. They then act through clicks, dialogs, broadcasts and server pushes, and read
 * results from views, shared preferences, toasts, started intents and the server's recorded
 * requests.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.car.control.CarControlActivity;
import com.car.control.R;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import server.CloudServer;

/**
 * The Cloud tab of the main screen, signed in, against the stub cloud server: its header, entries, red
 * dots and tip, the views it opens (settings, pick-up, data-card shop, appointment), system messages,
 * logout and the sign-in elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class CarCloudViewTest {
	/**
	 * Login key of the account; the server uses it for bonds, pushed messages and recorded
	 * suggestions.
	 */
	static final String ME = "UN:alice";
	static final String CAM = "SN0001";

	CloudServer server = new CloudServer();
	Application app = RuntimeEnvironment.getApplication();
	ServiceController<CarCloudService> service;
	ActivityController<CarControlActivity> controller;
	CarControlActivity activity;
	/**
	 * The server's record of CAM; tests change its flags and IMEI, which the app reads once it
	 * fetches the device.
	 */
	CloudServer.Device cam;

	@Before
	public void signIn() throws Exception {
		System.setProperty("sys.carcloud.server", "ws://127.0.0.1:" + server.start(0));
		System.setProperty("sys.carcloud.http", server.httpUrl());
		cam = server.addDevice(CAM, true);
		cam.imei = "860000000000001";
		server.addBond(ME, CAM);
		AccountManager.CloudAccount account = AccountManager.getCloudAccount();
		account.loginKey = ME;
		account.nickname = "Alice";
		account.headImgUrl = "";
		account.save();
		// The service the cloud page binds: Robolectric hands its binder to the bind.
		service = Robolectric.buildService(CarCloudService.class).create();
		// Without this, Robolectric would have no service to hand the main screen's bindService
		// call, and the Cloud tab would never see the session.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarCloudService.class),
				service.get().onBind(null));
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		server.stop();
		// The http property is cleared here; every test sets the server property again in signIn.
		System.clearProperty("sys.carcloud.http");
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls the condition with SignInTest's helper, since session and server replies arrive on
		// other threads.
		SignInTest.waitFor(condition);
	}

	/** Opens the main screen, waits until the session is on line with the device, then shows the Cloud tab. */
	void openCloud() throws Exception {
		controller = Robolectric.buildActivity(CarControlActivity.class).setup();
		activity = controller.get();
		// The main screen opened asking for its permissions: what it starts next is what counts.
		shadowOf(activity).clearNextStartedActivities();
		// Checks all three, because the entries depend on the default device and the header
		// depends on the login and online counts.
		waitFor(() -> text(R.id.login_status).equals("Online") && text(R.id.device_count).equals("1 online")
				&& AccountManager.getStorage().getDefaultDevice() != null);
		((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(1).performClick();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/** The next activity the main screen starts, once it has. */
	Intent started() throws Exception {
		// Waits first because some starts follow a server reply; peek leaves the intent in place,
		// and get then removes it from the queue.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The first view of this class under root. */
	static <T> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Picks a row of the list the latest dialog shows. */
	static void pickInLatestDialog(int position) {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// The dialog's list is found under its decor view; the position is passed as the row id
		// too, since the click handlers get both.
		list.performItemClick(null, position, position);
	}

	@Test
	public void cloudTabShowsTheAccountTheOnlineCountTheEntriesAndTheTipOnce() throws Exception {
		openCloud();
		assertEquals("Cloud", activity.getActionBar().getTitle());
		assertEquals("Alice", text(R.id.user_name));
		assertTrue(shown(R.id.logined) && shown(R.id.logout_button) && !shown(R.id.no_login));
		// An ordinary dash cam with the service's data card: pick-up and appointment, no driving score.
		waitFor(() -> shown(R.id.datacard_manager));
		assertTrue(prefs().getBoolean("last_is_our_sim_card", false));
		assertTrue(shown(R.id.pickup) && shown(R.id.navi_appointment) && !shown(R.id.drive_score));

		// The tip covers the tab until tapped; the tap hides it and stores false, so switching
		// tabs away and back must not bring it back.
		View cling = view(R.id.cloud_cling);
		assertTrue(cling.getVisibility() == View.VISIBLE);
		cling.performClick();
		assertEquals(View.GONE, cling.getVisibility());
		assertFalse(prefs().getBoolean("key_cloud_cling", true));
		((ViewGroup) view(R.id.tabs)).getChildAt(0).performClick();
		((ViewGroup) view(R.id.tabs)).getChildAt(1).performClick();
		assertEquals(View.GONE, cling.getVisibility());

		// A server push of the offline state lowers the online count shown in the header.
		server.setOnline(CAM, false);
		waitFor(() -> text(R.id.device_count).equals("0 online"));
	}

	@Test
	public void headerLoadsTheHeadImageFromItsAddressThroughTheServerSetting() throws Exception {
		final List<String> asked = new CopyOnWriteArrayList<>();
		// Records each path asked under /head/ and answers with an empty reply, so the test sees
		// which addresses the header fetched.
		server.route("/head/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			CloudServer.reply(ex, null);
		});
		// The head image address names another host, yet the request must land on this server,
		// which shows that the address is rewritten through the http setting.
		AccountManager.getCloudAccount().headImgUrl = "http://dl.service.example/head/alice.png";
		openCloud();
		waitFor(() -> asked.contains("/head/alice.png"));
		// An https address goes to Picasso, through the same setting.
		AccountManager.getCloudAccount().headImgUrl = "https://dl.service.example/head/bob.png";
		((ViewGroup) view(R.id.tabs)).getChildAt(0).performClick();
		((ViewGroup) view(R.id.tabs)).getChildAt(1).performClick();
		waitFor(() -> asked.contains("/head/bob.png"));
	}

	@Test
	public void deviceFlagsServiceStateAndTheDataCardCheckChooseTheEntries() throws Exception {
		// Together with the empty IMEI, these flag bits give the case the comment below describes:
		// driving score only, and no card of the service.
		cam.flags = 0x10 | 0x2;
		cam.imei = "";
		openCloud();
		waitFor(() -> !prefs().getBoolean("last_is_our_sim_card", true));
		// A headless dash cam with a driving score and another data card.
		assertTrue(shown(R.id.drive_score) && !shown(R.id.pickup) && !shown(R.id.navi_appointment)
				&& !shown(R.id.datacard_manager));
		// The hidden pick-up entry still answers a click, with the not-supported toast, and opens
		// no view.
		view(R.id.pickup).performClick();
		assertEquals(app.getString(R.string.notsupported), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(R.id.pickup_view));

		cam.flags = 0;
		// Setting service to 1 and clearing the flags must still hide all three entries once the
		// tab is shown again.
		AccountManager.getCloudAccount().service = 1;
		((ViewGroup) view(R.id.tabs)).getChildAt(0).performClick();
		((ViewGroup) view(R.id.tabs)).getChildAt(1).performClick();
		// A limited service offers none of them.
		assertTrue(!shown(R.id.pickup) && !shown(R.id.navi_appointment) && !shown(R.id.datacard_manager));
	}

	@Test
	public void unreadAlarmsAndChatShowRedDots() throws Exception {
		openCloud();
		assertFalse(shown(R.id.monitor_notify_red) || shown(R.id.chat_notify_red));
		// An alarm pushed from the device lights the monitor dot, and a text message lights the
		// chat dot; each arrives asynchronously.
		server.pushMessage(CAM, ME, "alarm", "{\"alarmType\":1,\"time\":1700000000}");
		waitFor(() -> shown(R.id.monitor_notify_red));
		server.pushMessage(CAM, ME, "text", "hello");
		waitFor(() -> shown(R.id.chat_notify_red));
	}

	@Test
	public void eachEntryOpensItsViewAndBackClosesIt() throws Exception {
		// Flag 0x10 alone shows the driving-score entry while keeping pick-up and appointment, so
		// all nine entries below can be clicked.
		cam.flags = 0x10;
		openCloud();
		// Each pair is an entry and the view it must open; back must close that view before the
		// next entry is tried.
		int[][] entries = { { R.id.device, R.id.device_view }, { R.id.monitor, R.id.monitor_view },
				{ R.id.track, R.id.track_view }, { R.id.message, R.id.message_view }, { R.id.pickup, R.id.pickup_view },
				{ R.id.navi_appointment, R.id.appointment_view }, { R.id.drive_score, R.id.driver_score_view },
				{ R.id.datacard_manager, R.id.goods_web_view }, { R.id.navi, R.id.navi_view } };
		for (int[] e : entries) {
			view(e[0]).performClick();
			idle();
			// The resource name is the assertion message, so a failure names the view that did not
			// open or did not close.
			assertTrue(activity.getResources().getResourceEntryName(e[1]), shown(e[1]));
			activity.onBackPressed();
			idle();
			assertFalse(activity.getResources().getResourceEntryName(e[1]), shown(e[1]));
		}
		// The driving-score page gets the device serial as its sn parameter.
		assertEquals("http://web.carassist.cn/score/index.html?sn=" + CAM,
				shadowOf((WebView) view(R.id.driver_score_view).findViewById(R.id.webview)).getLastLoadedUrl());
		// None of the entries may open a dialog on the way.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsStoreTheChoicesAndOpenTheirScreens() throws Exception {
		openCloud();
		view(R.id.navi).performClick();
		view(R.id.capture_time).performClick();
		// Row 1 of the capture-time choices stores 15, and the tip splits that as 5 s before plus
		// 10 s after the capture.
		pickInLatestDialog(1);
		assertEquals("15", prefs().getString("key_capture_time", ""));
		assertEquals("15s", text(R.id.capture_time_value));
		assertEquals("5 s before and 10 s after the capture", text(R.id.capture_time_tip));
		view(R.id.capture_cam).performClick();
		pickInLatestDialog(3);
		// Row 3 of the camera choices stores camid 4; the value row shows the matching label.
		assertEquals(4, prefs().getInt("camid", 0));
		assertEquals("Inside camera", text(R.id.capture_cam_value));
		view(R.id.switch_sync_capture).performClick();
		assertFalse(prefs().getBoolean("key_sync_capture", true));

		// A server version of 2.0 is newer than the app's 1.0, which the About screen shows below,
		// so the check toasts the new version with its download address under /obj/.
		server.appVersion = "2.0";
		view(R.id.check_upgrade).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.new_version_found, "2.0", server.httpUrl()
				+ "/obj/app-2.0.apk")));

		view(R.id.faqs).performClick();
		Intent faqs = shadowOf(activity).getNextStartedActivity();
		assertEquals(FAQsActivity.class.getName(), faqs.getComponent().getClassName());
		Robolectric.buildActivity(FAQsActivity.class, faqs).setup();
		view(R.id.setting_about).performClick();
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());
		view(R.id.setting_camera_suggest).performClick();
		Intent suggest = shadowOf(activity).getNextStartedActivity();
		assertEquals(SuggestActivity.class.getName(), suggest.getComponent().getClassName());

		// The tips again: the settings close and the cloud tip shows.
		view(R.id.cloud_cling).performClick();
		view(R.id.tip_again).performClick();
		idle();
		assertTrue(prefs().getBoolean("key_cloud_cling", false) && prefs().getBoolean("key_phone_cling", false));
		assertFalse(shown(R.id.navi_view));
		assertTrue(shown(R.id.cloud_cling));

		SuggestActivity screen = Robolectric.buildActivity(SuggestActivity.class, suggest).setup().get();
		// An empty suggestion stops at a toast; a filled one is sent, the screen finishes, and the
		// server records it as login key, colon, text.
		screen.findViewById(R.id.suggest_send).performClick();
		assertEquals(app.getString(R.string.suggest_empty), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.suggest_text)).setText("More cameras");
		screen.findViewById(R.id.suggest_send).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(ME + ": More cameras", server.suggestions.get(0));
	}

	@Test
	public void upgradeCheckSaysWhenTheAppIsTheLatest() throws Exception {
		openCloud();
		view(R.id.navi).performClick();
		view(R.id.check_upgrade).performClick();
		// The waiting toast shows at once, before any reply; the result toast follows once the
		// server answers.
		assertEquals(app.getString(R.string.wait_for_check_version), ShadowToast.getTextOfLatestToast());
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.version_is_latest)));
	}

	@Test
	public void pickUpGetsATokenAndOffersTheShareTargets() throws Exception {
		openCloud();
		view(R.id.pickup).performClick();
		// Each share button asks the server for its own pick-up token bound to the device, so four
		// buttons leave four tokens.
		view(R.id.weixin_send).performClick();
		assertEquals(app.getString(R.string.tip_pickup_connecting), ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.pickups.size() == 1);
		// No WeChat on this phone.
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.wx_not_installed)));
		String token = server.pickups.keySet().iterator().next();
		assertEquals(CAM, server.pickups.get(token));

		view(R.id.qq_friend_send).performClick();
		Intent qq = started();
		// The second target starts its app by package name; the text carries the pick-up link with
		// the token.
		assertEquals("com.tencent.mobileqq", qq.getComponent().getPackageName());
		assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains("pickup.html?token="));

		view(R.id.short_msg_send).performClick();
		Intent sms = started();
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("pickup.html?token="));

		view(R.id.other_send).performClick();
		Intent chooser = started();
		// The last target wraps a send intent in a chooser whose text starts with the pick-up
		// link.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent other = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://web.cloud-host.example/pickup.html?token="));

		assertEquals(4, server.pickups.size());
		view(R.id.cancel_send).performClick();
		assertFalse(shown(R.id.pickup_view));
	}

	@Test
	public void pickUpRefusesAHeadlessDevice() throws Exception {
		openCloud();
		view(R.id.pickup).performClick();
		// Made headless after the view opened, so the refusal shows that the check runs at send
		// time; the sleep lets any token request reach the server before none is asserted.
		AccountManager.getStorage().getDefaultDevice().flags = 2;
		view(R.id.weixin_send).performClick();
		assertEquals(app.getString(R.string.notsupported), ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		assertTrue(server.pickups.isEmpty());
	}

	@Test
	public void shopBridgeAnswersCloudInfoAndToastAndPayEndsUnpaid() throws Exception {
		openCloud();
		waitFor(() -> shown(R.id.datacard_manager));
		view(R.id.datacard_manager).performClick();
		WebView web = (WebView) view(R.id.goods_web_view).findViewById(R.id.webview);
		assertEquals("https://web.carassist.cn/goods/datacard.html", shadowOf(web).getLastLoadedUrl());
		// The page's bridge is registered under the name CarAssist; getCloudInfo returns JSON with
		// the device serial and the user's key and nickname.
		GoodsWebView.JsBridge bridge = (GoodsWebView.JsBridge) shadowOf(web).getJavascriptInterface("CarAssist");
		JSONObject info = new JSONObject(bridge.getCloudInfo());
		assertEquals(CAM, info.getString("device_serial"));
		assertEquals(ME, info.getString("user_unionid"));
		assertEquals("Alice", info.getString("user_nickname"));
		bridge.showToast("Card renewed");
		assertEquals("Card renewed", ShadowToast.getTextOfLatestToast());
		// The device menu tells the page the picked device.
		shadowOf(activity).clickMenuItem(R.id.driver_score_device);
		pickInLatestDialog(0);
		assertEquals("javascript:onDeviceInfoChanged(" + bridge.getCloudInfo() + ")", shadowOf(web).getLastLoadedUrl());

		// With the chat app missing, pay only toasts; the failure broadcasts below still arrive as
		// if the payment had been sent.
		bridge.pay("{\"appid\":\"wx1\",\"prepayid\":\"p1\",\"sign\":\"s\"}");
		assertEquals(app.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
		// WeChat answers a failure: one retry, then the user is told; the page is never refreshed as paid.
		for (int i = 0; i < 2; i++) {
			activity.sendBroadcast(new Intent("action_carassist_pay_resp").putExtra("errCode", -1)
					.setPackage(activity.getPackageName()));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("(-1)"));
		assertFalse("javascript:refresh()".equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void payAnswerWithoutAPaySentTellsTheUserInsteadOfRetryingNothing() throws Exception {
		openCloud();
		view(R.id.datacard_manager).performClick();
		// An answer with no payment pending shows the failure dialog directly, because there is no
		// payment to retry.
		activity.sendBroadcast(new Intent("action_carassist_pay_resp").putExtra("errCode", -1)
				.setPackage(activity.getPackageName()));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void appointmentSendsThePlaceToTheDevice() throws Exception {
		openCloud();
		view(R.id.navi_appointment).performClick();
		view(R.id.appointment_send).performClick();
		// Empty address and coordinates are refused with a toast and send nothing.
		assertEquals(app.getString(R.string.appointment_invalid), ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.appointment_addr)).setText("Airport");
		((EditText) view(R.id.appointment_lat)).setText("31.15");
		((EditText) view(R.id.appointment_lng)).setText("121.8");
		view(R.id.appointment_send).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.appointment_sent)));
		// The place goes to the server as a sendmsg request for the device with message type
		// appointment; its cont field is itself a JSON string holding the address.
		JSONObject sent = server.requests("sendmsg").get(0);
		assertEquals(CAM, sent.getString("sn"));
		assertEquals("appointment", sent.getString("msgtp"));
		assertEquals("Airport", new JSONObject(sent.getString("cont")).getString("addr"));
	}

	@Test
	public void menuOpensTheSystemMessages() throws Exception {
		openCloud();
		// The system notice arrives asynchronously; opening the list shows it and then removes it
		// from the stored notifications.
		server.pushMessage("system", ME, "system", "Service window tonight");
		waitFor(() -> AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_SYSTEM) != null);
		shadowOf(activity).clickMenuItem(R.id.car_cloud_notification);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SystemMessageActivity.class.getName(), intent.getComponent().getClassName());
		SystemMessageActivity screen = Robolectric.buildActivity(SystemMessageActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.system_message_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Service window tonight", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(AccountManager.getStorage().loadNotifications().get(AlarmMonitor.NOTICE_SYSTEM) == null);
	}

	@Test
	public void logoutReturnsToTheLauncherAndClosesTheMainScreen() throws Exception {
		openCloud();
		view(R.id.logout_button).performClick();
		// Logout starts LoginActivity and finishes the main screen, and the account is no longer
		// logged in.
		idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertFalse(AccountManager.getCloudAccount().isLoggedIn());
	}

	@Test
	public void signInElsewhereOffersReloginOrLogout() throws Exception {
		openCloud();
		// A second client signing in as the same user makes the server drop this session, which
		// shows the duplicate-login dialog.
		WebSocketClient phone = CloudSessionTest.signInElsewhere(server, new CopyOnWriteArrayList<String>());
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_cloud_duplicate_login), shadowOf(dialog).getMessage().toString());
		assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
		// The positive button signs in again: it starts LoginActivity with auto_login set, logs
		// out here and finishes this screen; the neutral button offers logout instead.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("auto_login", false));
		// Signed in again, the launcher opens a new main screen: this one is closed, not left under it.
		assertTrue(activity.isFinishing());
		assertFalse(AccountManager.getCloudAccount().isLoggedIn());
		// Closes the second client so that it does not outlive the server.
		phone.closeBlocking();
	}

	/** A square cell in a list or grid, whose parent leaves the height unspecified, is as tall as it is wide. */
	@Test
	public void aSquareLayoutWithAnUnspecifiedHeightTakesItsWidth() {
		SquareLayout square = new SquareLayout(app);
		// Width 300 is fixed and height is unspecified, so the measured height must copy the
		// width.
		square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, square.getMeasuredWidth());
		assertEquals(300, square.getMeasuredHeight());
	}
}
