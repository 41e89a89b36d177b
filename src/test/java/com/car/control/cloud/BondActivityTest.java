/*
 * Drives the bond screens, the device picker and the back behaviour in account mode through
 * Robolectric, against an in-process CloudServer. signIn starts the server on a free port, points
 * the app at it through system properties and saves an account whose key is ME; stop undoes this,
 * destroying the service before the server stops. Each test seeds server devices or bonds, starts
 * CarCloudService with startSession, builds a screen, and acts on it with two helpers: scan, which
 * runs the real QR scanner on a rendered frame and returns its result, and rows, which reads the
 * device list as text. Some tests open the screen before the session starts, to check that a bond
 * list arriving later still reaches it.
 */
package com.car.control.cloud;

import static com.car.control.cloud.CloudSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;
import com.car.control.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/**
 * The bond screens, DeviceView and the device picker, on a signed-in session against the stub cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class BondActivityTest {
	/**
	 * Login key for both the server account and the saved account, so the session authorizes as
	 * this user; server.bonds is keyed by it.
	 */
	static final String ME = "UN:bob";

	CloudServer server = new CloudServer();
	/**
	 * Stays null until startSession runs, so stop destroys a service only in tests that started
	 * one.
	 */
	ServiceController<CarCloudService> service;

	@Before
	public void signIn() throws Exception {
		// start(0) lets the OS pick the port and returns it, so parallel or repeated runs never
		// clash on a fixed port.
		System.setProperty("sys.carcloud.server", "ws://127.0.0.1:" + server.start(0));
		System.setProperty("sys.carcloud.http", server.httpUrl());
		server.addAccount(ME);
		// The saved account is what CarCloudService signs in with; without save the session would
		// find no login key.
		AccountManager.CloudAccount account = AccountManager.getCloudAccount();
		account.loginKey = ME;
		account.nickname = "Bob";
		account.save();
	}

	@After
	public void stop() throws Exception {
		// Cleared because system properties outlive a test, and account mode left on would change
		// back handling in the tests that follow.
		System.clearProperty("sys.carcloud.accountmode");
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	/** Starts the session as LoginActivity does and waits until it is signed in. */
	void startSession() throws Exception {
		// Started with a start command as well as create, so the service connects and signs in by
		// itself; waitFor polls until the server has authorized it.
		service = Robolectric.buildService(CarCloudService.class).create().startCommand(0, 1);
		waitFor(() -> service.get().isAuthorized());
	}

	/** The device list's rows as "name | serial-or-IMEI state". */
	static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		List<String> rows = new ArrayList<>();
		// getView with a null convertView inflates a fresh row for each position, so each row's
		// text reflects the adapter's current data.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	/** Taps the scan entry, shows the scanner a QR code of text and hands its result to the screen. */
	static void scan(Activity activity, String text) throws Exception {
		activity.findViewById(R.id.device_scan).performClick();
		// The scan entry must start the scanner for a result with request code 1, the code whose
		// result the screen handles.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		Intent request = started.intent;
		// The scanner is built from the very intent the screen sent, and that same intent is
		// handed back with the result.
		MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, request).setup().get();
		ShadowCamera camera = MipcaActivityCaptureTest.openCamera(scanner);
		// The preview callback gets a camera frame that shows the QR code, and idling the main
		// looper lets the decoded result set the scanner's result intent before it is read.
		camera.invokePreviewCallback(MipcaActivityCaptureTest.frameOf(text));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
	}

	@Test
	public void signedInUserWithNoDeviceSeesTheBondScreenAndItsNoDeviceDialog() throws Exception {
		// Set before the session starts, because account mode decides both the back behaviour and
		// how the bond list is read.
		System.setProperty("sys.carcloud.accountmode", "1");
		startSession();
		BondActivity activity = Robolectric.buildActivity(BondActivity.class).setup().get();
		assertTrue(rows(activity).isEmpty());
		assertTrue(activity.findViewById(R.id.device_empty).isShown());

		// In account mode with no device, back asks instead of leaving; the positive button both
		// finishes the screen and broadcasts a finish action for the main screen.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No device", shadowOf(dialog).getTitle().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("action_finish_carcontrol", finish.getAction());
	}

	@Test
	public void scannedSerialsBindAndTheListShowsThemWithOnlineStateAndNickname() throws Exception {
		server.addDevice("CAM1", true);
		server.addDevice("CAM2", false);
		startSession();
		BondActivity activity = Robolectric.buildActivity(BondActivity.class).setup().get();

		// An unknown serial fails on the server, so the failure toast comes later; waitFor is
		// needed instead of a direct assert.
		scan(activity, "NOSUCHCAM");
		waitFor(() -> "The dash cam could not be bound".equals(ShadowToast.getTextOfLatestToast()));
		scan(activity, "CAM1");
		waitFor(() -> rows(activity).size() == 1);
		assertEquals("Dash cam bound", ShadowToast.getTextOfLatestToast());
		// A link with an sn parameter binds like a bare serial; online=1 lets the bind go ahead.
		scan(activity, "http://dl.example/app?sn=CAM2&online=1");
		waitFor(() -> rows(activity).size() == 2);
		assertEquals("[CAM1 | CAM1  Online, CAM2 | CAM2  Offline]", rows(activity).toString());

		// A tap on a device names it; the name stays through the next bond list and online change.
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		// Tapping a row opens a dialog whose view is the name field; its positive button stores
		// the nickname.
		shadowOf(list).performItemClick(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Van");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An online change pushed by the server refreshes the list, and the row must keep the
		// nickname through that refresh.
		server.setOnline("CAM2", true);
		waitFor(() -> rows(activity).contains("Van | CAM2  Online"));

		// The older bond screen lists the same devices and nickname.
		com.car.control.BondActivity older = Robolectric.buildActivity(com.car.control.BondActivity.class).setup().get();
		assertEquals("[CAM1 | CAM1  Online, Van | CAM2  Online]", rows(older).toString());

		// Unbinding from the list.
		shadowOf(list).performItemClick(0);
		// The neutral button of the row dialog unbinds; both screens must drop the row, and the
		// server must no longer hold the bond.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> rows(activity).size() == 1 && rows(older).size() == 1);
		assertFalse(server.bonds.get(ME).containsKey("CAM1"));
	}

	@Test
	public void offlineResultShowsTheOfflineDialogAndOneWithNoSerialTheNoDeviceToast() throws Exception {
		server.addDevice("CAM1", false);
		startSession();
		BondActivity activity = Robolectric.buildActivity(BondActivity.class).setup().get();
		// online=0 shows the offline dialog instead of binding, and a link without sn gives a
		// toast; neither reaches the server.
		scan(activity, "http://dl.example/app?sn=CAM1&online=0");
		assertEquals("The dash cam is offline: check its network.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		scan(activity, "http://dl.example/app");
		assertEquals("This QR code names no dash cam", ShadowToast.getTextOfLatestToast());

		com.car.control.BondActivity older = Robolectric.buildActivity(com.car.control.BondActivity.class).setup().get();
		scan(older, "http://dl.example/app?sn=CAM1&online=0");
		assertEquals("Dash cam offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		scan(older, "http://dl.example/app");
		assertEquals("No dash cam found", ShadowToast.getTextOfLatestToast());
		// Gives any bond request time to reach the server before checking that none was sent.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.requests("requestbond").isEmpty());
	}

	@Test
	public void devicePickerMarksUnreadNoticesAndSwitchesTheCurrentDevice() throws Exception {
		server.addBond(ME, "CAM1");
		server.addBond(ME, "CAM2");
		startSession();
		CloudStorage storage = AccountManager.getStorage();
		// The bond list and the default device arrive asynchronously after sign-in; CAM1, the
		// first bond, becomes the default.
		waitFor(() -> storage.getDevices().size() == 2 && storage.getDefaultDevice() != null);
		assertEquals("CAM1", storage.getDefaultDevice().sn);
		CloudData.CloudMessage alarm = new CloudData.CloudMessage();
		alarm.type = "alarm";
		alarm.from = "CAM2";
		// An alarm from CAM2 counts as one unread notice for that device, which the picker shows
		// as "(1 new)".
		AlarmMonitor.getInstance().handleMessage(alarm);

		BondActivity activity = Robolectric.buildActivity(BondActivity.class).setup().get();
		final List<String> picked = new ArrayList<>();
		DevicePicker.show(activity, 1, item -> picked.add(item.getSerialNumber()));
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The check mark marks the current default device; other rows show their unread count
		// instead.
		assertEquals("\u2713 CAM1", list.getAdapter().getItem(0));
		assertEquals("CAM2 (1 new)", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		assertEquals("[CAM2]", picked.toString());
		// Picking a device makes it the default in storage and also keeps it under the
		// default_device misc key.
		assertEquals("CAM2", storage.getDefaultDevice().sn);
		assertEquals("CAM2", storage.getMisc("default_device"));
	}

	/** Account mode: a bond list read back from the phone's store has no IMEI; each is looked up by serial. */
	@Test
	public void accountModeLooksUpTheImeiOfAStoredBondList() throws Exception {
		System.setProperty("sys.carcloud.accountmode", "1");
		server.addBond(ME, "CAM1");
		// The server knows the IMEI; the stored list below does not, so the IMEI shown must come
		// from a lookup by serial.
		server.devices.get("CAM1").imei = "860000000000001";
		CloudData.DeviceInfo stored = new CloudData.DeviceInfo();
		stored.sn = "CAM1";
		ArrayList<CloudData.DeviceInfo> list = new ArrayList<>();
		list.add(stored);
		AccountManager.getStorage().setDevices(list);
		// Stamped with the largest long value, so no later bond-list time can count as newer than
		// this stored list.
		AccountManager.getStorage().putMisc("bondlist_lasttime", String.valueOf(Long.MAX_VALUE));

		// Opened before the session exists, so the row appears only once the looked-up IMEI
		// arrives.
		BondActivity activity = Robolectric.buildActivity(BondActivity.class).setup().get();
		startSession();
		waitFor(() -> rows(activity).toString().equals("[CAM1 | IMEI 860000000000001  Offline]"));
	}

	@Test
	public void aBondScreenOpenedBeforeTheBondListShowsItWhenItArrives() throws Exception {
		server.addDevice("CAM1", true);
		server.addBond(ME, "CAM1");
		BondActivity activity = Robolectric.buildActivity(BondActivity.class).setup().get();
		startSession();
		waitFor(() -> rows(activity).toString().equals("[CAM1 | CAM1  Online]"));
	}

	/** The older bond screen opened before any account is signed in has no storage; the list comes with the session. */
	@Test
	public void theOlderBondScreenOpenedWithoutStorageShowsTheBondListWhenItArrives() throws Exception {
		server.addDevice("CAM1", true);
		server.addBond(ME, "CAM1");
		// With no login key the older screen is built without storage; the key is restored before
		// the session starts.
		AccountManager.getCloudAccount().loginKey = null;
		com.car.control.BondActivity older = Robolectric.buildActivity(com.car.control.BondActivity.class).setup().get();
		AccountManager.getCloudAccount().loginKey = ME;
		startSession();
		waitFor(() -> rows(older).toString().equals("[CAM1 | CAM1  Online]"));
	}

	@Test
	public void backLeavesTheBondScreenOutsideAccountMode() throws Exception {
		// Without the account-mode property, back finishes the screen at once and shows no dialog.
		BondActivity activity = Robolectric.buildActivity(BondActivity.class).setup().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
