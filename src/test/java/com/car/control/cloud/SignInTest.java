/*
 * Exercises the launcher screen LoginActivity and the register and sign-in screen
 * UserRegisterActivity against a CloudServer stub that each test starts on a free port. start
 * points the app at the stub through system properties and makes a bind to CarCloudService return
 * the binder of a service created here. The activities and the test therefore share one service,
 * whose isAuthorized state loggedInAs reads. Tests click views, type into fields, and read toasts,
 * dialogs, started intents and the stub's recorded requests and accounts. waitFor advances the
 * main looper while giving real time to work outside it. stop destroys the service and the stub
 * and clears the properties.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.car.control.AssetCopier;
import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;
import com.car.control.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.CloudServer;

/**
 * The ways in from the launcher, against the stub cloud server: agreement, register, sign in, phone
 * registration with its SMS code and scanned dash cam, WeChat, guest mode, exit.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own stub with no accounts,
	 * bonds or recorded requests carried over.
	 */
	CloudServer server = new CloudServer();
	Application app = RuntimeEnvironment.getApplication();
	ServiceController<CarCloudService> service;

	@Before
	public void start() throws Exception {
		// start(0) lets the stub choose a free port and returns it. The socket address and the
		// HTTP base reach the app only through these JVM-wide properties.
		System.setProperty("sys.carcloud.server", "ws://127.0.0.1:" + server.start(0));
		System.setProperty("sys.carcloud.http", server.httpUrl());
		// Both of these outlive a test: system properties are JVM-wide and guestMode is static.
		// They are reset here because some tests set them.
		System.clearProperty("sys.carcloud.accountmode");
		CloudAuth.guestMode = false;
		// The service LoginActivity binds: Robolectric hands its binder to the bind.
		service = Robolectric.buildService(CarCloudService.class).create();
		// Without this mapping, Robolectric's bindService would have no binder to deliver. With
		// it, the activities talk to the same service object the tests query.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarCloudService.class),
				service.get().onBind(null));
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		server.stop();
		// sys.carcloud.server is left set; the next start overwrites it.
		System.clearProperty("sys.carcloud.http");
		System.clearProperty("sys.carcloud.accountmode");
	}

	/** Runs the main looper, 50 ms of its clock at a time, until the condition holds (at most 10 s real). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round advances the looper clock by 50 ms and then checks the condition. A condition
		// that is already true therefore returns after one round. A full run covers 25 s of looper
		// time, with the 20 ms sleeps giving off-looper work real time between rounds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The launcher activity, with the agreement already accepted unless agreed is false. */
	LoginActivity launch(boolean agreed) {
		// commit writes the flag synchronously, before the activity's onCreate can read it. false
		// makes the agreement dialog show.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP_KEY_AGREE_PROTOCOL", agreed).commit();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolving the launcher intent checks that the manifest really makes LoginActivity the
		// entry point, not merely that the class can be built.
		assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		return Robolectric.buildActivity(LoginActivity.class, main).setup().get();
	}

	/** Taps a view of the login screen and opens the register screen it starts. */
	UserRegisterActivity openRegister(LoginActivity login, int button) {
		login.findViewById(button).performClick();
		// getNextStartedActivity removes the intent it returns. Each call therefore sees the next
		// screen started, not one an earlier call already took.
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(UserRegisterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UserRegisterActivity.class, intent).setup().get();
	}

	/** Clicks a dialog's button (the dialog handles it on the main looper). */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the click posted, so the dialog's effects are visible when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Whether the main screen was started (skipping other started screens). */
	boolean mainScreenStarted() {
		return mainScreenIntent() != null;
	}

	Intent mainScreenIntent() {
		// Drains the application's queue of started activities until the main screen is found or
		// the queue is empty. Other screens in between are discarded, and a later call sees only
		// activities started after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(CarControlActivity.class.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Whether the server holds a session logged in as uid, and the app's session is authorized. */
	boolean loggedInAs(String uid) {
		// Both sides must hold. The stub's session list shows that the server accepted the login,
		// and isAuthorized shows that the app's service took the reply.
		return !server.sessionsOf(uid).isEmpty() && service.get().isAuthorized();
	}

	@Test
	public void theAgreementShowsOnceAndDisagreeClosesTheApp() throws Exception {
		launch(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// With the agreement not yet accepted, the launcher shows a dialog that cannot be
		// cancelled; only its buttons close it.
		assertFalse(shadowOf(dialog).isCancelable());
		TextView text = dialog.findViewById(R.id.text_protocol);
		assertTrue(text.getText().toString().contains("\u7528\u6237\u534f\u8bae"));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SP_KEY_AGREE_PROTOCOL", false));
		// Agreeing copies the bundled sounds; a later start copies only those missing.
		File sounds = new File(AssetCopier.getSoundPath());
		waitFor(() -> new File(sounds, "start.wav").exists() && new File(sounds, "end.wav").exists());
		// start.wav is cut to one byte and end.wav is deleted. After onProtocolAgreed, end.wav
		// comes back larger than a bare 44-byte WAV header, while start.wav keeps its single byte.
		Files.write(new File(sounds, "start.wav").toPath(), new byte[1]);
		new File(sounds, "end.wav").delete();
		CarControlApplication.onProtocolAgreed();
		waitFor(() -> new File(sounds, "end.wav").length() > 44);
		assertEquals(1, new File(sounds, "start.wav").length());
		// reset clears the recorded dialogs. A null latest dialog then proves that a launch with
		// the stored flag showed none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// launch(false) writes the flag back to false, so the agreement shows again for the
		// disagree path.
		LoginActivity login = launch(false);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.isFinishing());
		// Disagreeing also sends the action_finish_carcontrol broadcast, which is the first
		// broadcast recorded in this test.
		assertEquals("action_finish_carcontrol", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void backAsksBeforeExiting() {
		LoginActivity login = launch(true);
		login.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_message), shadowOf(dialog).getMessage());
		// The neutral button closes the dialog without leaving. After the second back press the
		// test clicks the same dialog object again, this time on the positive button, which
		// finishes the screen.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(login.isFinishing());
		login.onBackPressed();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	@Test
	public void registersAUserNameAndEntersSignedIn() throws Exception {
		LoginActivity login = launch(true);
		assertTrue(login.findViewById(R.id.wx_login_button).isShown());
		UserRegisterActivity reg = openRegister(login, R.id.register_text_button);
		Button submit = reg.findViewById(R.id.register_button);
		// An empty form is refused locally with the register_hint_empty toast.
		submit.performClick();
		assertEquals(app.getString(R.string.register_hint_empty), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.telnum, "bob");
		type(reg, R.id.password, "secret");
		type(reg, R.id.confirm_password, "secrets");
		submit.performClick();
		assertEquals(app.getString(R.string.password_is_not_same), ShadowToast.getTextOfLatestToast());
		// A name containing a colon is refused with the register_hit_phone toast.
		type(reg, R.id.telnum, "b:ob");
		submit.performClick();
		assertEquals(app.getString(R.string.register_hit_phone), ShadowToast.getTextOfLatestToast());
		// None of the three refusals reached the server: no useradd request is recorded.
		assertTrue(server.requests("useradd").isEmpty());

		type(reg, R.id.telnum, "bob");
		type(reg, R.id.confirm_password, "secret");
		submit.performClick();
		waitFor(() -> reg.isFinishing());
		// The stub keys the account as the UN: prefix plus the name, and stores the password
		// hashed with CloudServer.hash.
		CloudServer.Account bob = server.accounts.get("UN:bob");
		assertEquals(CloudServer.hash("secret"), bob.password);
		assertEquals("bob", bob.nickname);
		waitFor(() -> loggedInAs("UN:bob"));
		assertTrue(mainScreenStarted());
		assertTrue(login.isFinishing());
		assertEquals("UN:bob", AccountManager.getCloudAccount().loginKey);

		// The name is taken now.
		UserRegisterActivity again = openRegister(launch(true), R.id.register_text_button);
		type(again, R.id.telnum, "bob");
		type(again, R.id.password, "other");
		type(again, R.id.confirm_password, "other");
		again.findViewById(R.id.register_button).performClick();
		waitFor(() -> app.getString(R.string.register_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(CloudServer.hash("secret"), server.accounts.get("UN:bob").password);
	}

	@Test
	public void signsInWithTheRightPasswordOnly() throws Exception {
		// In user account mode, register_button_login opens the register screen in sign-in form,
		// without the confirm field.
		System.setProperty("sys.carcloud.accountmode", "user");
		server.addAccount("UN:carol").password = CloudServer.hash("right");
		LoginActivity login = launch(true);
		UserRegisterActivity reg = openRegister(login, R.id.register_button_login);
		assertEquals(View.GONE, reg.findViewById(R.id.confirm_password).getVisibility());
		type(reg, R.id.telnum, "carol");
		type(reg, R.id.password, "wrong");
		reg.findViewById(R.id.register_button).performClick();
		waitFor(() -> app.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
		assertFalse(AccountManager.getCloudAccount().isLoggedIn());
		// The verify request is signed with the hash of the full account key UN:carol, not of the
		// password.
		assertEquals(CloudServer.hash("UN:carol"), server.requests("userverify").get(0).getString("sign"));

		type(reg, R.id.password, "right");
		reg.findViewById(R.id.register_button).performClick();
		waitFor(() -> loggedInAs("UN:carol"));
		assertTrue(mainScreenStarted());
		// After a successful sign-in the name is kept as last_user in the login preferences, and
		// the next sign-in screen fills it in.
		assertEquals("carol", app.getSharedPreferences("login", 0).getString("last_user", ""));
		// The next sign-in screen offers the last user.
		UserRegisterActivity next = openRegister(launch(true), R.id.register_button_login);
		assertEquals("carol", ((EditText) next.findViewById(R.id.telnum)).getText().toString());
	}

	@Test
	public void aPhoneAccountRegistersWithItsCodeAndBindsTheScannedDashCam() throws Exception {
		// Phone mode hides the wx login button and shows an agreement box on the register form.
		// cam is a stub device with an IMEI and an active data card.
		System.setProperty("sys.carcloud.accountmode", "phone");
		CloudServer.Device cam = server.addDevice("SN4711", true);
		cam.imei = "860000000000017";
		cam.cardActive = true;
		LoginActivity login = launch(true);
		assertFalse(login.findViewById(R.id.wx_login_button).isShown());
		UserRegisterActivity reg = openRegister(login, R.id.register_text_button_login);
		assertTrue(reg.findViewById(R.id.layoutAgreement).isShown());

		// The SMS code, with its count-down.
		Button send = reg.findViewById(R.id.sendCodeButton);
		type(reg, R.id.telnum, "13800138000");
		// Sending the code disables the button at once, and its label starts counting down from
		// 60.
		send.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(send.isEnabled());
		assertEquals("获取验证码（60)", send.getText().toString());
		waitFor(() -> server.smsCodes.containsKey("13800138000"));
		Thread.sleep(1100); // the count-down reads the wall clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("获取验证码（59)", send.getText().toString());
		// lastCodeSentTime is static, so setting it 60 s into the past ends the count-down on the
		// next tick and re-enables the button. Being static, it also outlives this activity.
		Field sent = UserRegisterActivity.class.getDeclaredField("lastCodeSentTime");
		sent.setAccessible(true);
		sent.set(null, System.currentTimeMillis() - 60000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(send.isEnabled());

		// The dash cam's IMEI from its QR code, looked up to its serial and data card.
		reg.findViewById(R.id.imeiText).performClick();
		// The IMEI field starts the scanner for a result. The test builds the scanner from that
		// intent, feeds it a QR frame of the IMEI, and returns its result intent to the register
		// screen as the platform would deliver it.
		Intent scan = shadowOf(reg).getNextStartedActivityForResult().intent;
		MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
		MipcaActivityCaptureTest.openCamera(scanner).invokePreviewCallback(MipcaActivityCaptureTest.frameOf(cam.imei));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(reg).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		assertEquals(cam.imei, ((TextView) reg.findViewById(R.id.imeiText)).getText().toString());
		// The IMEI is looked up on the stub to find the device's serial and card state. The toast
		// reports that the card is active.
		waitFor(() -> app.getString(R.string.datacard_active).equals(ShadowToast.getTextOfLatestToast()));

		type(reg, R.id.password, "pw");
		type(reg, R.id.confirm_password, "pw");
		// Picks a code that surely differs from the one the stub sent: 000000, or 111111 when
		// 000000 is the sent code.
		type(reg, R.id.device_code, "000000".equals(server.smsCodes.get("13800138000")) ? "111111" : "000000");
		reg.findViewById(R.id.register_button).performClick();
		// With the agreement box unticked, the form is refused locally with the user_protocol
		// toast.
		assertEquals(app.getString(R.string.user_protocol), ShadowToast.getTextOfLatestToast());
		((CheckBox) reg.findViewById(R.id.rbAgreement)).setChecked(true);
		reg.findViewById(R.id.register_button).performClick();
		waitFor(() -> app.getString(R.string.invalid_verifycode).equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code creates no PH: account on the stub.
		assertFalse(server.accounts.containsKey("PH:13800138000"));

		type(reg, R.id.device_code, server.smsCodes.get("13800138000"));
		reg.findViewById(R.id.register_button).performClick();
		waitFor(() -> loggedInAs("PH:13800138000"));
		assertEquals(CloudServer.hash("pw"), server.accounts.get("PH:13800138000").password);
		// Two seconds on it asks to bind the dash cam; the bond list ends the screen.
		waitFor(() -> server.bonds.containsKey("PH:13800138000") && reg.isFinishing());
		assertTrue(server.bonds.get("PH:13800138000").containsKey("SN4711"));
		assertTrue(mainScreenStarted());
		// The bond list then holds exactly one entry, the scanned SN4711.
		assertEquals(1, CloudAuth.getBondList().size());
	}

	@Test
	public void anUnknownImeiIsNotFound() throws Exception {
		System.setProperty("sys.carcloud.accountmode", "phone");
		UserRegisterActivity reg = openRegister(launch(true), R.id.register_text_button_login);
		// The agreement link opens UserPolicyActivity with the agreement page in the url extra and
		// shows the title the test expects.
		reg.findViewById(R.id.userProtocol).performClick();
		Intent policy = shadowOf(app).getNextStartedActivity();
		assertEquals("http://www.service.example/appstore/user_agreement_cn.html", policy.getStringExtra("url"));
		assertEquals("用户协议", Robolectric.buildActivity(UserPolicyActivity.class, policy).setup().get().getActionBar().getTitle());
		// Clearing the queue keeps the policy intent from being taken for a scanner start below.
		shadowOf(app).clearNextStartedActivities();
		reg.findViewById(R.id.imeiText).performClick();
		// With no phone number typed, tapping the IMEI field only shows a toast and starts no
		// scanner.
		assertEquals("手机号错误，请重新输入手机号", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reg).getNextStartedActivityForResult());
		// A scan result is fed in directly with request code 1. No stub device has this IMEI, so
		// the field shows sn_not_found.
		reg.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result", "860000000000099"));
		waitFor(() -> app.getString(R.string.sn_not_found).equals(((TextView) reg.findViewById(R.id.imeiText)).getText().toString()));
		// No dash cam to bind: the registration is refused.
		type(reg, R.id.telnum, "13800138000");
		type(reg, R.id.password, "pw");
		type(reg, R.id.confirm_password, "pw");
		type(reg, R.id.device_code, "123456");
		((CheckBox) reg.findViewById(R.id.rbAgreement)).setChecked(true);
		reg.findViewById(R.id.register_button).performClick();
		// With no device serial, the form counts as incomplete and no verifycode request is sent.
		assertEquals(app.getString(R.string.register_hint_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests("verifycode").isEmpty());
	}

	/** Phone registration: a scan that is no IMEI has no dash cam to bind; a code check left unanswered ends the wait. */
	@Test
	public void aScanWithNoSerialIsRefusedAndAnUnansweredCodeCheckEndsTheWait() throws Exception {
		System.setProperty("sys.carcloud.accountmode", "phone");
		CloudServer.Device cam = server.addDevice("SN4712", true);
		cam.imei = "860000000000018";
		cam.cardActive = true;
		UserRegisterActivity reg = openRegister(launch(true), R.id.register_text_button_login);
		type(reg, R.id.telnum, "13800138000");
		type(reg, R.id.password, "pw");
		type(reg, R.id.confirm_password, "pw");
		type(reg, R.id.device_code, "123456");
		((CheckBox) reg.findViewById(R.id.rbAgreement)).setChecked(true);
		// A scan result that is not an IMEI leaves no serial to bind, so the same local refusal
		// follows.
		reg.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result", "A1B2C3"));
		reg.findViewById(R.id.register_button).performClick();
		assertEquals(app.getString(R.string.register_hint_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests("verifycode").isEmpty());

		reg.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result", cam.imei));
		// deviceSn is private; reading it confirms that the lookup of the second scan has set the
		// serial.
		Field sn = UserRegisterActivity.class.getDeclaredField("deviceSn");
		sn.setAccessible(true);
		waitFor(() -> "SN4712".equals(sn.get(reg))
				&& app.getString(R.string.datacard_active).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("sys.carcloud.http", "http://127.0.0.1:1"); // the code check gets no answer
		// The click shows a progress dialog while the code check runs. The failed check ends with
		// the json_parse_failed toast and the dialog dismissed.
		reg.findViewById(R.id.register_button).performClick();
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> app.getString(R.string.json_parse_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theSessionLogsInAsEachAccountSavedAndOnlyAsOneThatExists() throws Exception {
		server.addAccount("UN:dave");
		server.addAccount("UN:erin");
		// Each setWeixinLogin(true) makes the service log in with the userId saved in the session.
		// An id the stub does not know leaves the service unauthorized and creates no account.
		CloudAuth.UserSessionEditor session = CloudAuth.getUserSession();
		session.userId = "UN:dave";
		session.nickname = "dave";
		session.save();
		service.get().setWeixinLogin(true);
		waitFor(() -> loggedInAs("UN:dave"));
		session.userId = "UN:erin";
		session.save();
		service.get().setWeixinLogin(true);
		waitFor(() -> loggedInAs("UN:erin"));
		// Logging in as erin leaves dave's stored nickname unchanged.
		assertEquals("dave", server.accounts.get("UN:dave").nickname);

		session.userId = "UN:zed";
		session.save();
		service.get().setWeixinLogin(true);
		waitFor(() -> !service.get().isAuthorized());
		assertFalse(server.accounts.containsKey("UN:zed"));
		// The third userlogin request, the one for UN:zed, carries the hash of the key in its h
		// field.
		assertEquals(CloudServer.hash("UN:zed"), server.requests("userlogin").get(2).getString("h"));
	}

	@Test
	public void weChatEndsAsOnAPhoneWithoutIt() throws Exception {
		LoginActivity login = launch(true);
		// The click ends as it would on a phone without the app: the wx_not_installed toast, no
		// cloud login, no main screen, and the login screen stays open.
		login.findViewById(R.id.wx_login_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
		assertFalse(AccountManager.getCloudAccount().isLoggedIn());
		assertFalse(mainScreenStarted());
		assertFalse(login.isFinishing());
	}

	@Test
	public void fiveTapsOnGuestEnterGuestModeExceptInAccountMode() throws Exception {
		System.setProperty("sys.carcloud.accountmode", "user");
		LoginActivity accountMode = launch(true);
		// In account mode the register and login container shows, and five guest taps do not enter
		// guest mode.
		assertTrue(accountMode.findViewById(R.id.register_login_container).isShown());
		for (int i = 0; i < 5; i++) {
			accountMode.findViewById(R.id.guest_button).performClick();
		}
		assertFalse(CloudAuth.guestMode);

		System.clearProperty("sys.carcloud.accountmode");
		LoginActivity login = launch(true);
		View guest = login.findViewById(R.id.guest_button);
		guest.performClick();
		guest.performClick();
		guest.performClick();
		// The third tap shows the count "3" as a toast. The fifth tap enters guest mode and starts
		// the main screen with no cloud login.
		assertEquals("3", ShadowToast.getTextOfLatestToast());
		guest.performClick();
		guest.performClick();
		assertTrue(CloudAuth.guestMode);
		assertEquals("Guest mode", ShadowToast.getTextOfLatestToast());
		waitFor(() -> mainScreenStarted());
		assertFalse(AccountManager.getCloudAccount().isLoggedIn());
	}

	@Test
	public void signingInEndsWithTheMainScreenAskingForItsPermissions() throws Exception {
		LoginActivity login = launch(true);
		for (int i = 0; i < 5; i++) {
			login.findViewById(R.id.guest_button).performClick();
		}
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand back the intent it found.
		waitFor(() -> (started[0] = mainScreenIntent()) != null);
		CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class, started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// On opening, the main screen requests its permissions, CAMERA among them.
		assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains("android.permission.CAMERA"));
		// The broadcast asks again while the screen is open.
		app.sendBroadcast(new Intent("action_request_permission"));
		shadowOf(Looper.getMainLooper()).idle();
		// A different request object shows that a second request was made.
		assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
	}
}
