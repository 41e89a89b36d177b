/*
 * Robolectric tests of the monitor view, the alarm detail screen and the talk button, run against
 * a local CloudServer with a signed-in session. Messages the server pushes reach received through
 * a WebSocket listener added in signIn, which also hands alarms to the monitor once openMonitor
 * has created it. Much of the work runs off the main thread, so tests poll with waitFor and drive
 * the main looper by hand before asserting. stop destroys the service first, then stops the
 * server.
 */
package com.car.control.monitor;

import static com.car.control.cloud.CloudSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudSessionTest;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.AccountManager;
import com.car.control.cloud.AlarmMonitor;
import com.car.control.cloud.CarCloudService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import server.CloudServer;

/**
 * The monitor page and the alarm detail, signed in with a bound dash cam, against the stub cloud server. The
 * monitor is hosted in the main screen and fed the session's alarms as the cloud page does.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	/**
	 * The account and dash cam every pushed alarm is sent between; the server keys device files
	 * and online state by CAM.
	 */
	static final String ME = "UN:alice";
	static final String CAM = "SN0001";
	/**
	 * Rebuilt in each setUp; serves as both a camera file and a cloud object, and its length
	 * confirms a downloaded copy.
	 */
	static byte[] JPEG;

	CloudServer server = new CloudServer();
	ServiceController<CarCloudService> service;
	CarControlActivity host;
	MonitorView monitor;
	/**
	 * Every cloud message in arrival order; alarm() watches its size to spot the next one.
	 */
	List<CloudMessage> received = new ArrayList<>();

	@Before
	public void signIn() throws Exception {
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		// Image type 1 is TYPE_INT_RGB, which the JPEG writer accepts.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, 1), "jpg", jpeg);
		JPEG = jpeg.toByteArray();
		CloudSessionTest.signIn(server);
		// The controller is kept so stop() can destroy the service.
		service = CloudSessionTest.startSession();
		WebSocketUtil.getInstance().addListener(new CloudCallbackAdapter() {
			@Override
			public void onCloudMessage(CloudMessage m) {
				received.add(m);
				// monitor stays null until openMonitor, so earlier alarms are only recorded here;
				// the monitor still lists them when it loads, as the first test shows.
				if (monitor != null && m.type.equals("alarm")) {
					monitor.onAlarmReceived(m);
				}
			}
		});
		host = Robolectric.buildActivity(CarControlActivity.class).setup().get();
		// The main screen opened asking for its permissions: what it starts next is what counts.
		shadowOf(host).clearNextStartedActivities();
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		server.stop();
	}

	/** The dash cam sends an alarm; returns it as stored once it has arrived. */
	CloudMessage alarm(String content) throws Exception {
		// The count is taken before the push, so waiting for one more message finds exactly this
		// alarm; the returned message carries its stored id.
		int n = received.size();
		server.pushMessage(CAM, ME, "alarm", content);
		waitFor(() -> received.size() == n + 1);
		return received.get(n);
	}

	static String shake(long time) {
		// time is in seconds, since tests compare CloudMessage.time with these values directly.
		return "{\"alarmType\":1,\"text\":\"Shaken\",\"time\":" + time + ",\"lat\":31234567,\"lng\":121456789}";
	}

	void openMonitor() throws Exception {
		monitor = new MonitorView(host);
		// Attached as GONE and then made VISIBLE, so the monitor sees itself become visible after
		// attachment; the live GPS test counts the command this sends.
		monitor.setVisibility(View.GONE);
		host.addContentView(monitor, new ViewGroup.LayoutParams(-1, -1));
		monitor.setVisibility(View.VISIBLE);
		// Runs whatever loading the monitor posted, so the list is filled on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView list() {
		return monitor.findViewById(R.id.monitor_itemlist);
	}

	long idAt(int row) {
		// The adapter lists newest first, so row 0 is the latest alarm.
		return ((CloudMessage) list().getAdapter().getItem(row)).id;
	}

	Activity start(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	Intent started(Activity from) {
		// Takes the intent off the queue, so the next call sees the following start; fails if
		// nothing was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	boolean menu(int itemId) {
		// A fresh menu each call, inflated by the monitor itself, so selecting an item goes the
		// way the action bar would send it.
		RoboMenu menu = new RoboMenu(host);
		monitor.onCreateOptionsMenu(host.getMenuInflater(), menu);
		return monitor.onOptionsItemSelected(menu.findItem(itemId));
	}

	@Test
	public void alarmsListNewestFirstPageOnScrollAndShowUnread() throws Exception {
		for (int i = 0; i < 20; i++) {
			// Twenty alarms with times 1700000000 to 1700000019, oldest first.
			alarm(shake(1700000000 + i));
		}
		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		// Unread alarms leave the notification with id 100, and opening the monitor cancels it.
		assertNotNull(shadowOf(nm).getNotification(100));
		openMonitor();
		assertNull(shadowOf(nm).getNotification(100));
		// The first page holds 15 alarms, newest first, from ...19 down to ...05.
		assertEquals(15, list().getAdapter().getCount());
		assertEquals(1700000019L, ((CloudMessage) list().getAdapter().getItem(0)).time);
		assertEquals(1700000005L, ((CloudMessage) list().getAdapter().getItem(14)).time);
		View row = list().getAdapter().getView(0, null, list());
		assertEquals("Shaken", ((TextView) row.findViewById(R.id.alarmevent)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.message_redpoint).getVisibility());

		// Showing the last loaded row asks for the next page; each poll idles the looper 600 ms so
		// the loaded page is applied, until all 20 are listed with the oldest last.
		list().setSelection(14);
		waitFor(() -> {
			ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
			return list().getAdapter().getCount() == 20;
		});
		assertEquals(1700000000L, ((CloudMessage) list().getAdapter().getItem(19)).time);

		// Opening an alarm marks it read.
		list().performItemClick(null, 0, 0);
		// The click starts the detail with the row's message id; starting that activity marks it
		// read, so the red point hides and the monitor notices fall from 20 to 19.
		Intent detail = started(host);
		assertEquals(AlarmDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(idAt(0), detail.getLongExtra("key_msg_id", -1));
		start(AlarmDetailActivity.class, detail);
		row = list().getAdapter().getView(0, null, list());
		assertEquals(View.GONE, row.findViewById(R.id.message_redpoint).getVisibility());
		assertEquals(19, AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_MONITOR).size());
	}

	@Test
	public void alarmsAreSelectedAndDeleted() throws Exception {
		for (int i = 0; i < 3; i++) {
			alarm(shake(1700000000 + i));
		}
		openMonitor();
		long kept = idAt(0);
		long gone = idAt(1);
		// A long click enters select mode with row 1 chosen; delete removes it from both the list
		// and storage, and notices fall from 3 to 2.
		assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1));
		assertTrue(menu(R.id.message_delete));
		assertEquals(2, list().getAdapter().getCount());
		CloudStorage cs = AccountManager.getStorage();
		assertNull(cs.loadMessage(gone));
		assertNotNull(cs.loadMessage(kept));
		assertEquals(2, AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_MONITOR).size());

		// Still selecting: select all; back leaves select mode; then select all again and delete.
		assertTrue(menu(R.id.message_select));
		// The first back leaves select mode and is consumed; the second has nothing to handle.
		assertTrue(monitor.onBackPressed());
		assertFalse(monitor.onBackPressed());
		// Long click re-enters select mode, then select all and delete leave neither listed nor
		// stored alarms for CAM.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		menu(R.id.message_select);
		menu(R.id.message_delete);
		assertEquals(0, list().getAdapter().getCount());
		assertTrue(cs.loadMessages(CAM, -1, 10, "alarm").isEmpty());
	}

	/** Clicks the button and runs the main looper one task at a time, noting each text the dialog shows. */
	Set<String> capture(int button, int alarms) throws Exception {
		monitor.findViewById(button).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		Set<String> texts = new LinkedHashSet<>();
		// At most 250 rounds of 20 ms, about five seconds, while the dialog shows or fewer than
		// the expected alarms have arrived; tasks run one at a time so each passing progress text
		// is noted.
		for (int i = 0; i < 250 && (dialog.isShowing() || received.size() < alarms); i++) {
			Thread.sleep(20);
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				texts.add(String.valueOf(shadowOf(dialog).getMessage()));
			}
		}
		// Whatever the outcome, the progress dialog must be closed when the loop ends.
		assertFalse(dialog.isShowing());
		return texts;
	}

	@Test
	public void photoAndClipShowProgressAndEndInTheirAlarm() throws Exception {
		// Files the camera returns for a photo and a clip; moveDevice gives it a position.
		server.devices.get(CAM).files.put("front.jpg", JPEG);
		server.devices.get(CAM).files.put("front.mp4", new byte[] {0x47, 1, 2, 3});
		server.moveDevice(CAM, 22543099, 114057868, 0);
		openMonitor();
		// One photo alarm results: it is listed, its detail opens by itself, and its imgurl points
		// at the server's HTTP address.
		Set<String> texts = capture(R.id.monitor_image, 1);
		assertTrue(texts.toString(), texts.contains("Taking the photo 50%..."));
		assertTrue(texts.toString(), texts.contains("Uploading the photo 100%..."));
		assertTrue(texts.toString(), texts.contains("Waiting for the photo 100%..."));
		assertEquals(1, list().getAdapter().getCount());
		assertEquals(received.get(0).id, idAt(0));
		Intent detail = started(host);
		assertEquals(received.get(0).id, detail.getLongExtra("key_msg_id", -1));
		assertTrue(new JSONObject(received.get(0).content).getString("imgurl").startsWith(server.httpUrl()));

		// The clip needs a second arrival, so 2 is passed as the alarm count.
		texts = capture(R.id.monitor_video, 2);
		assertTrue(texts.toString(), texts.contains("Recording the clip 50%..."));
		assertTrue(texts.toString(), texts.contains("Waiting for the clip 100%..."));
		assertEquals(2, list().getAdapter().getCount());
		assertEquals(received.get(1).id, started(host).getLongExtra("key_msg_id", -1));

		// An offline dash cam is refused.
		server.setOnline(CAM, false);
		// The click waits until storage sees the camera offline, so the refusal, not a race, is
		// what gets checked.
		waitFor(() -> AccountManager.getStorage().getDefaultDevice().online == 0);
		monitor.findViewById(R.id.monitor_image).performClick();
		// ProgressDialog extends AlertDialog, so it is excluded to find the refusal dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(host.getString(R.string.device_offline),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// A refused request adds no alarm.
		assertEquals(2, list().getAdapter().getCount());
	}

	AlarmDetailActivity detail(long id) {
		// Builds the detail intent directly with the alarm id, as the monitor and notification do.
		return (AlarmDetailActivity) start(AlarmDetailActivity.class,
				new Intent().putExtra("key_msg_id", id).setClassName(host, AlarmDetailActivity.class.getName()));
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheAlarmDownloadsAndOpensItsCaptures() throws Exception {
		// Objects the server serves under /obj/ for the detail to download.
		server.objects.put("p.jpg", JPEG);
		server.objects.put("c.mp4", new byte[] {0x47, 1, 2, 3});
		CloudMessage photo = alarm("{\"alarmType\":4,\"time\":1700000000,\"lat\":22543099,\"lng\":114057868,"
				+ "\"coordtype\":0,\"imgurl\":\"" + server.httpUrl() + "/obj/p.jpg\"}");
		// The alarm notification opens the same detail.
		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent fromNotification = shadowOf(shadowOf(nm).getNotification(100).contentIntent).getSavedIntent();
		assertEquals(AlarmDetailActivity.class.getName(), fromNotification.getComponent().getClassName());
		assertEquals(photo.id, fromNotification.getLongExtra("key_msg_id", -1));

		AlarmDetailActivity a = (AlarmDetailActivity) start(AlarmDetailActivity.class, fromNotification);
		assertEquals("Photo taken", text(a, R.id.alarm_title));
		assertEquals(CAM, text(a, R.id.alarm_device));
		// The alarm time is in seconds and is shown in local time as yyyy-MM-dd HH:mm:ss.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1700000000000L)),
				text(a, R.id.alarm_time));
		assertFalse(AlarmMonitor.getInstance().isUnread(photo));
		waitFor(() -> a.findViewById(R.id.front_capture).getVisibility() == View.VISIBLE);
		// A photo alone fills only the front slot, so the rear wrapper stays hidden; the latest
		// toast is the address error string.
		assertEquals(View.GONE, a.findViewById(R.id.rear_capture_wrapper).getVisibility());
		assertEquals(host.getString(R.string.address_error), ShadowToast.getTextOfLatestToast());
		// The local path is kept with the alarm, so it is not fetched again.
		String path = new JSONObject(AccountManager.getStorage().loadMessage(photo.id).content).getString("imgurl");
		assertTrue(path, path.endsWith(".jpg") && new File(path).length() == JPEG.length);
		// A second detail for the same alarm shows the capture and leaves the stored path as it
		// was.
		AlarmDetailActivity again = detail(photo.id);
		waitFor(() -> again.findViewById(R.id.front_capture).getVisibility() == View.VISIBLE);
		assertEquals(path, new JSONObject(AccountManager.getStorage().loadMessage(photo.id).content).getString("imgurl"));

		// Clicking the capture opens PhotoActivity with a directory and a file name that join back
		// to the stored path, and that screen loads the image.
		a.onFrontCaptureClick(null);
		Intent view = started(a);
		assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(path, new File(view.getStringExtra("key_photo_path"), view.getStringExtra("key_photo_current")).getPath());
		ViewGroup shown = start(PhotoActivity.class, view).findViewById(android.R.id.content);
		assertNotNull(((ImageView) shown.getChildAt(0)).getDrawable());

		// A clip alarm in the same screen: its capture replaces the photo.
		CloudMessage clip = alarm("{\"alarmType\":5,\"time\":1700000100,\"videourl\":\"" + server.httpUrl() + "/obj/c.mp4\"}");
		// onNewIntent reuses the screen for the clip alarm: a new title and the front play icon.
		a.onNewIntent(new Intent().putExtra("key_msg_id", clip.id));
		assertEquals("Clip recorded", text(a, R.id.alarm_title));
		waitFor(() -> a.findViewById(R.id.item_type_video_front).getVisibility() == View.VISIBLE);
		a.onFrontCaptureClick(null);
		Intent play = started(a);
		// The click starts exactly one activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getData().getPath().endsWith(".mp4"));
		// It plays in the live view's player, as a file: with a seek bar.
		assertEquals(View.VISIBLE, start(VideoActivity.class, play).findViewById(R.id.mediacontroller_progress).getVisibility());
	}

	@Test
	public void missingCaptureIsRetriedThenShownAsNone() throws Exception {
		// none.jpg is not among the server's objects, so every download fails; three rounds of 300
		// ms sleep plus a second of looper time let retries run.
		CloudMessage m = alarm("{\"alarmType\":4,\"time\":1700000000,\"imgurl\":\"" + server.httpUrl() + "/obj/none.jpg\"}");
		AlarmDetailActivity a = detail(m.id);
		for (int i = 0; i < 3; i++) {
			Thread.sleep(300);
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		}
		waitFor(() -> a.findViewById(R.id.front_capture_wrapper).getVisibility() == View.GONE);
		assertEquals(host.getString(R.string.alarm_capture_none), text(a, R.id.front_tips));
		// Nothing was saved, so the stored imgurl is still the remote address.
		assertTrue(new JSONObject(AccountManager.getStorage().loadMessage(m.id).content).getString("imgurl").startsWith("http"));
	}

	@Test
	public void failedCaptureIsAnErrorAndADetachedMonitorStopsListening() throws Exception {
		openMonitor();
		// The camera has no file, so capture fails with the error toast and no alarm; passing 0
		// lets the loop end as soon as the dialog closes.
		capture(R.id.monitor_image, 0);
		assertEquals(host.getString(R.string.image_capture_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getAdapter().getCount());

		TextView title = monitor.findViewById(R.id.textView2);
		server.setOnline(CAM, false);
		// The title shows the offline state while attached; after onDetached, coming back online
		// leaves it unchanged.
		waitFor(() -> title.getText().toString().endsWith(host.getString(R.string.setting_cloud_offline)));
		monitor.onDetached();
		server.setOnline(CAM, true);
		waitFor(() -> AccountManager.getStorage().getDefaultDevice().online == 1);
		assertTrue(title.getText().toString().endsWith(host.getString(R.string.setting_cloud_offline)));
	}

	@Test
	public void liveGpsIsOnWhileTheMonitorShows() throws Exception {
		openMonitor();
		// Opening sends one cmd with on=1 for CAM.
		waitFor(() -> server.requests("cmd").size() == 1);
		assertEquals(1, server.requests("cmd").get(0).getInt("on"));
		assertEquals(CAM, server.requests("cmd").get(0).getString("sn"));
		// The live position reaches the track map: the car is shown with its info line.
		ViewGroup map = (ViewGroup) ((ViewGroup) monitor.findViewById(R.id.monitor_track_container)).getChildAt(0);
		server.moveDevice(CAM, 22543099, 114057868, 0);
		// A reported position makes the map's second child, the car's info line, visible.
		waitFor(() -> map.getChildAt(1).getVisibility() == View.VISIBLE);
		// Pause sends on=0, resume on=1 and hiding on=0 again, for four commands in all.
		monitor.onPauseView();
		monitor.onResumeView();
		monitor.setVisibility(View.GONE);
		waitFor(() -> server.requests("cmd").size() == 4);
		assertEquals(0, server.requests("cmd").get(1).getInt("on"));
		assertEquals(1, server.requests("cmd").get(2).getInt("on"));
		assertEquals(0, server.requests("cmd").get(3).getInt("on"));
	}

	@Test
	public void aNewAlarmInTheSameDetailDropsTheClipsPlayIcon() throws Exception {
		server.objects.put("c.mp4", new byte[] {0x47, 1, 2, 3});
		server.objects.put("p.jpg", JPEG);
		CloudMessage clip = alarm("{\"alarmType\":5,\"time\":1700000100,\"videourl\":\"" + server.httpUrl() + "/obj/c.mp4\"}");
		AlarmDetailActivity a = detail(clip.id);
		waitFor(() -> a.findViewById(R.id.item_type_video_front).getVisibility() == View.VISIBLE);
		CloudMessage photo = alarm("{\"alarmType\":4,\"time\":1700000200,\"imgurl\":\"" + server.httpUrl() + "/obj/p.jpg\"}");
		// Switching to a photo alarm hides the clip's play icon at once, and it stays hidden after
		// the photo loads.
		a.onNewIntent(new Intent().putExtra("key_msg_id", photo.id));
		// While the photo downloads, its slot shows no play icon.
		assertEquals(View.GONE, a.findViewById(R.id.item_type_video_front).getVisibility());
		waitFor(() -> a.findViewById(R.id.front_capture).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.item_type_video_front).getVisibility());
	}

	static void touch(View v, int action) {
		// Down time and event time are zero; the point (5, 5) lies inside the 100 by 50 bounds set
		// below.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	@Test
	public void talkButtonSendsAfterAStillHoldAndCancelsATouchTakenAway() throws Exception {
		VoiceRecordImage button = new VoiceRecordImage(host);
		// The button needs bounds, or the touches would fall outside it.
		button.layout(0, 0, 100, 50);
		List<Integer> states = new ArrayList<>();
		button.setVoiceRecordStateListener(states::add);
		// Pressed, moved once so recording starts, held still for over a second, released.
		touch(button, android.view.MotionEvent.ACTION_DOWN);
		touch(button, android.view.MotionEvent.ACTION_MOVE);
		Thread.sleep(1100);
		touch(button, android.view.MotionEvent.ACTION_UP);
		assertEquals("[2, 5]", states.toString());
		// A parent takes the touch during a recording: it is cancelled, and the next press records again.
		touch(button, android.view.MotionEvent.ACTION_DOWN);
		touch(button, android.view.MotionEvent.ACTION_MOVE);
		touch(button, android.view.MotionEvent.ACTION_CANCEL);
		touch(button, android.view.MotionEvent.ACTION_DOWN);
		touch(button, android.view.MotionEvent.ACTION_MOVE);
		// The cancel reports 6, and the next press starts with 2 again.
		assertEquals("[2, 5, 2, 6, 2]", states.toString());
	}
}
