/*
 * Drives VideoActivity's live view end to end against the stub CloudServer, with a signed-in
 * session and a bound dash cam. Each test signs in, starts the cloud service session, empties the
 * recording and snapshot folders, then opens the activity with a live or file intent. open() digs
 * the LiveVideoFragment view out of the content view, so its buttons and fields can be reached.
 * Progress is read on the server side: previews() turns the relay log into "action camid" strings,
 * 1 starting and 0 stopping. Real sleeps let network and player threads run, while later() moves
 * the main looper's clock for timers.
 */
package com.car.control.browser;

import static com.car.control.cloud.CloudSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.car.control.cloud.CloudSessionTest;
import com.car.control.AppPaths;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.cloud.CarCloudService;
import com.car.control.monitor.MonitorView;
import com.media.tool.GLMediaPlayer;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/**
 * The live view, signed in with a bound dash cam, against the stub cloud server: VideoActivity opened as the
 * monitor's live-view entry opens it, the stream the dash cam's preview answer names, recording, snapshot,
 * camera switch, talk-back, and a local file in the same view.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	static final String ME = "UN:alice";
	/**
	 * Must name a device CloudSessionTest.signIn put on the server, since signIn below reads it
	 * from server.devices.
	 */
	static final String CAM = "SN0001";

	Application app = RuntimeEnvironment.getApplication();
	CloudServer server = new CloudServer();
	/**
	 * Started in signIn and destroyed in stop for every test.
	 */
	ServiceController<CarCloudService> service;
	/**
	 * Null until open() runs, and reset to null by tests that tear the activity down themselves,
	 * so stop() skips it then.
	 */
	ActivityController<VideoActivity> controller;
	LiveVideoFragment live;

	/** Runs the main looper's clock on by ms. */
	static void later(long ms) {
		// idleFor advances the looper's fake clock and runs tasks falling due in that span, so
		// delayed timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Before
	public void signIn() throws Exception {
		CloudSessionTest.signIn(server);
		server.devices.get(CAM).flags = 1;
		service = CloudSessionTest.startSession();
		// These folders persist across tests under the same base folder; emptying them makes
		// recordings() and the snapshot listing start from zero.
		for (String dir : new String[] {AppPaths.liveDir, AppPaths.snapshotDir}) {
			File[] files = new File(AppPaths.baseDir, dir).listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
		}
		// Granted up front so the live view does not stop at its permission request; the
		// permission test denies the microphone itself.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void stop() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		service.destroy();
		server.stop();
	}

	VideoActivity open(Intent intent) {
		controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		// The fragment is a view here: the first child of the content view's first child, so a
		// change in VideoActivity's nesting breaks this cast.
		ViewGroup preview = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		live = (LiveVideoFragment) preview.getChildAt(0);
		return controller.get();
	}

	/** VideoActivity as the monitor's live-view entry starts it. */
	VideoActivity openLive() {
		return open(new Intent(app, VideoActivity.class).setDataAndType(Uri.parse("p2p://living"), "video/*")
				.putExtra("key_living", true).putExtra("key_living_sn", CAM));
	}

	View view(int id) {
		return live.findViewById(id);
	}

	/** The preview commands the dash cam got: "action camid" each. */
	List<String> previews() {
		List<String> list = new ArrayList<>();
		for (JSONObject q : server.requests("relay")) {
			if (q.optString("cmd").equals("preview")) {
				// camid travels as a character code, so the cast turns it back into the camera
				// letter; a start on camera F reads "1 F".
				list.add(q.optInt("action") + " " + (char) q.optInt("camid"));
			}
		}
		return list;
	}

	/** Waits until the stream plays: the stop button is enabled once the player has buffered it. */
	void awaitStream() throws Exception {
		// An enabled stop button alone is not enough; a positive player position shows stream data
		// actually arrived. The condition is polled through CloudSessionTest.waitFor.
		waitFor(() -> view(R.id.btn_stop).isEnabled() && ((GLMediaPlayer) view(R.id.video_view)).getCurrentPosition() > 0);
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	static void tap(View v) {
		// A down and up at the same point with no move between, which the fragment takes as a tap
		// on the video area.
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}

	static void click(int which) {
		// Acts on the alert dialog created last, then idles so the button's handler and anything
		// it posts run before the caller checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	File[] recordings() {
		// Only livestream-*.mp4 files in the live folder count; a missing folder yields an empty
		// array rather than null.
		File[] files = new File(AppPaths.baseDir, AppPaths.liveDir).listFiles((d, name) -> name.startsWith("livestream-")
				&& name.endsWith(".mp4"));
		return files == null ? new File[0] : files;
	}

	@Test
	public void monitorEntryStartsThePreviewAndPlaysTheStreamItNames() throws Exception {
		// A real CarControlActivity hosts the monitor view, so its live-preview button starts an
		// activity; that started intent is then replayed through open().
		CarControlActivity host = Robolectric.buildActivity(CarControlActivity.class).setup().get();
		MonitorView monitor = new MonitorView(host);
		host.addContentView(monitor, new ViewGroup.LayoutParams(-1, -1));
		monitor.setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		monitor.findViewById(R.id.monitor_live_preview).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		open(intent);
		waitFor(() -> previews().size() == 1);
		// The first relay command must start (1) the front camera F.
		assertEquals("1 F", previews().get(0));
		awaitStream();
		// The stub server holds a camera's stream under live/<serial>/<camera>.ts while it
		// streams.
		assertTrue(server.live.containsKey("live/" + CAM + "/F.ts"));
		// The dash cam is kept streaming while the view is live.
		later(10000);
		// Ten seconds of looper time fire the keep-alive timer; a livekeep relay request shows it
		// ran.
		waitFor(() -> server.requests("relay").stream().anyMatch(q -> q.optString("cmd").equals("livekeep")));
	}

	@Test
	public void recordingIsKeptOrDeletedByTheDialog() throws Exception {
		openLive();
		awaitStream();
		// Real time passes so the recorder writes stream data before the live view stops.
		Thread.sleep(1500);
		// A tap stops the live view; the recording made meanwhile is kept or deleted.
		tap(view(R.id.video_container));
		waitFor(() -> previews().contains("0 F"));
		assertEquals(1, recordings().length);
		assertTrue(recordings()[0].length() >= 188);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.video_saved), shadowOf(dialog).getTitle().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		// The positive button keeps the file, so the count stays at one.
		assertEquals(1, recordings().length);

		tap(view(R.id.video_container)); // live again
		// Three commands so far: start, stop, start again.
		waitFor(() -> previews().size() == 3);
		awaitStream();
		tap(view(R.id.video_container));
		// The negative button deletes this second recording, leaving only the first.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, recordings().length);

		// The stop button asks too; OK keeps the recording.
		tap(view(R.id.video_container));
		awaitStream();
		view(R.id.btn_stop).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		// Third session: the stop button's dialog asked, and positive kept the file, giving two.
		assertEquals(2, recordings().length);
		// Previews are in arrival order, so the last must be the stop for F.
		waitFor(() -> previews().get(previews().size() - 1).equals("0 F"));
	}

	@Test
	public void snapshotSavesAPictureAndFullScreenTurnsTheScreen() throws Exception {
		VideoActivity a = openLive();
		awaitStream();
		// Full screen requests landscape, hides the action bar and hides the snapshot button.
		view(R.id.btn_fullscreen).performClick();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertFalse(a.getActionBar().isShowing());
		assertEquals(View.GONE, view(R.id.btn_snapshot).getVisibility());
		// Tapping stops the live view and raises its save dialog, answered with positive before
		// the snapshot.
		tap(view(R.id.video_container));
		click(DialogInterface.BUTTON_POSITIVE);
		view(R.id.btn_snapshot).performClick();
		// The toast names the saved picture's path, checked against the one file below.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		File[] pictures = new File(AppPaths.baseDir, AppPaths.snapshotDir).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(pictures[0].getPath()));
		byte[] jpeg = Files.readAllBytes(pictures[0].toPath());
		// The snapshot must start with the two bytes every JPEG begins with.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
	}

	@Test
	public void theCameraListSwitchesCamera() throws Exception {
		openLive();
		awaitStream();
		TextView label = (TextView) view(R.id.camera_label);
		assertEquals(View.GONE, label.getVisibility());
		// The dash cam gets a rear camera: the label offers the list, front first.
		server.changeCameras(CAM, "BF");
		waitFor(() -> label.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.front_camera), label.getText().toString());
		label.performClick();
		// Clicking the label switches to B: a start for B is sent before F is stopped.
		waitFor(() -> previews().contains("1 B"));
		waitFor(() -> app.getString(R.string.back_camera).equals(label.getText().toString()));
		awaitStream();
		assertTrue(server.live.containsKey("live/" + CAM + "/B.ts"));
		// The front camera is told to stop two seconds later.
		later(2100);
		waitFor(() -> previews().contains("0 F"));
		assertFalse(server.live.containsKey("live/" + CAM + "/F.ts"));
		// Leaving stops the rear camera, which streams now.
		controller.pause().stop().destroy();
		controller = null;
		waitFor(() -> previews().contains("0 B"));
		// Both cameras stopped, so the server holds no stream at all.
		assertTrue(server.live.isEmpty());
	}

	/** Holds the talk button, speaks the clip (Robolectric's recorder writes nothing) and releases it. */
	void talk(byte[] clip) throws Exception {
		View button = view(R.id.btn_voice);
		waitFor(button::isEnabled);
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// Down then move, followed by 600 ms of looper time, is what makes the fragment create its
		// recorder, checked on the next line.
		touch(button, MotionEvent.ACTION_MOVE, 6, 6);
		later(600);
		assertNotNull(live.voiceRecorder);
		// Robolectric's recorder leaves the file empty, so the clip is written to the fragment's
		// recording path to give the upload content.
		Files.write(new File(live.voiceFilePath).toPath(), clip);
		touch(button, MotionEvent.ACTION_MOVE, 7, 7);
		// Both real and looper time pass 1.1 s while the button is held, before the release that
		// sends the clip.
		Thread.sleep(1100);
		later(1100);
		touch(button, MotionEvent.ACTION_UP, 7, 7);
	}

	@Test
	public void pushToTalkUploadsTheClipAndSendsIt() throws Exception {
		openLive();
		awaitStream();
		byte[] clip = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 1, 2, 3};
		talk(clip);
		String name = new File(live.voiceFilePath).getName();
		waitFor(() -> app.getString(R.string.rs_success).equals(ShadowToast.getTextOfLatestToast()));
		// The upload lands in the server's object store under live/ plus the clip file's name.
		assertTrue(java.util.Arrays.equals(clip, server.objects.get("live/" + name)));
		JSONObject sent = server.requests("relay").stream().filter(q -> q.optString("cmd").equals("voicesent"))
				.findFirst().get();
		// The voicesent command tells the dash cam where to fetch the clip: the HTTP endpoint,
		// bucket "live" and the file name as object key.
		assertEquals(server.httpUrl(), sent.getString("ep"));
		assertEquals("live", sent.getString("bk"));
		assertEquals(name, sent.getString("objkey"));
		// The local clip is removed once it has been sent.
		assertFalse(new File(live.voiceFilePath).exists());
	}

	@Test
	public void aLocalFileOpensInTheSameViewWithSeek() throws Exception {
		File clip = new File(app.getCacheDir(), "2023_1114_221320_F.mp4");
		// liveStream(10000) builds a playable file; the seek bar's maximum of 10000 below shows
		// the player reads it as ten seconds.
		Files.write(clip.toPath(), CloudServer.liveStream(10000));
		VideoActivity a = open(new Intent(app, VideoActivity.class).setDataAndType(Uri.fromFile(clip), "video/*"));
		assertEquals(clip.getName(), a.getActionBar().getTitle().toString());
		SeekBar seek = (SeekBar) view(R.id.mediacontroller_progress);
		waitFor(() -> seek.getMax() == 10000);
		assertEquals(View.VISIBLE, seek.getVisibility());
		assertEquals(View.GONE, view(R.id.btn_voice).getVisibility());
		GLMediaPlayer player = (GLMediaPlayer) view(R.id.video_view);
		seek.setProgress(5000);
		// The seek is issued at the end of a drag, so the test calls onStopTrackingTouch as a
		// finished drag would.
		live.onStopTrackingTouch(seek);
		waitFor(() -> {
			// Each poll moves looper time 500 ms so the position ticker refreshes the time label;
			// 5000 ms reads "00:05".
			later(500);
			return player.getCurrentPosition() >= 5000 && ((TextView) view(R.id.time)).getText().toString().equals("00:05");
		});
		view(R.id.play_pause).performClick();
		assertFalse(player.isPlaying());
		// Playing a local file sends no preview command to any dash cam.
		assertTrue(previews().isEmpty());
	}

	@Test
	public void leavingStopsThePreview() throws Exception {
		openLive();
		awaitStream();
		controller.pause().stop().destroy();
		controller = null;
		waitFor(() -> previews().contains("0 F"));
		assertTrue(server.live.isEmpty());
		assertEquals(0, recordings().length);
	}

	@Test
	public void theLiveViewAsksForItsPermissionsFirst() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		VideoActivity a = openLive();
		// With the microphone denied, the activity requests its permissions with code 1 instead of
		// starting the preview.
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The result grants both requested permissions, which lets the preview start.
		a.onRequestPermissionsResult(1, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[] {0, 0});
		waitFor(() -> previews().size() == 1);
		awaitStream();
		// Talk-back without the microphone asks for it (AndPermission's screen) and records nothing.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		touch(view(R.id.btn_voice), MotionEvent.ACTION_DOWN, 5, 5);
		touch(view(R.id.btn_voice), MotionEvent.ACTION_MOVE, 6, 6);
		waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			return next != null && next.getComponent() != null
					&& next.getComponent().getClassName().endsWith("permission.bridge.BridgeActivity");
		});
		later(600);
		// With the microphone denied, no recorder was created.
		assertEquals(null, live.voiceRecorder);
	}

	// ---- real faults ----

	@Test
	public void anOfflineDashCamFailsTheStart() throws Exception {
		// An offline dash cam makes the start fail: a toast says so and the play overlay comes
		// back.
		server.devices.get(CAM).online = false;
		openLive();
		waitFor(() -> app.getString(R.string.start_stream_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, view(R.id.play_overlay).getVisibility());
	}

	@Test
	public void aSilentDashCamIsAskedAgainThenGivenUp() throws Exception {
		// A preview handler that never replies, so every start goes unanswered.
		server.relay("preview", (r, q) -> {
		});
		openLive();
		for (int i = 1; i <= 4; i++) {
			final int n = i;
			// Each round waits for the n-th start command, then moves 12.1 s of looper time so the
			// wait for an answer runs out; after four starts the view gives up.
			waitFor(() -> previews().stream().filter(p -> p.startsWith("1")).count() == n);
			later(12100);
		}
		assertEquals(app.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast());
		waitFor(() -> previews().get(previews().size() - 1).equals("0 F"));
	}

	@Test
	public void aFailedUploadSendsNothing() throws Exception {
		// Uploads under /live/myvoice- get reply(ex, null) from the server, which the fragment
		// must treat as a failed upload.
		server.route("/live/myvoice-", ex -> CloudServer.reply(ex, null));
		openLive();
		awaitStream();
		talk(new byte[] {1, 2, 3});
		waitFor(() -> app.getString(R.string.rs_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.requests("relay").stream().noneMatch(q -> q.optString("cmd").equals("voicesent")));
		// The clip file is deleted even when the upload fails.
		assertFalse(new File(live.voiceFilePath).exists());
	}

	/** A microphone another app holds: the recorder's start fails, and a stop without a start throws, as on a device. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new RuntimeException("start failed.");
		}

		@Implementation
		protected void stop() {
			// Called on stop after the failed start, matching a device's behaviour.
			throw new IllegalStateException();
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aBusyMicrophoneRecordsAndSendsNothing() throws Exception {
		openLive();
		awaitStream();
		View button = view(R.id.btn_voice);
		waitFor(button::isEnabled);
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_MOVE, 6, 6);
		later(600);
		// A failed start leaves no recorder.
		assertEquals(null, live.voiceRecorder);
		touch(button, MotionEvent.ACTION_MOVE, 7, 7);
		Thread.sleep(1100);
		later(1100);
		touch(button, MotionEvent.ACTION_UP, 7, 7);
		later(1000);
		// After release and one more second, the fragment has left its recording state and no
		// voicesent was relayed.
		assertFalse(live.recordingVoice);
		assertTrue(server.requests("relay").stream().noneMatch(q -> q.optString("cmd").equals("voicesent")));
	}

	@Test
	public void aStalledStreamStopsWithAnError() throws Exception {
		openLive();
		awaitStream();
		// Clearing the server's live streams cuts off data to the player.
		server.live.clear();
		Thread.sleep(1500);
		// Two long steps of looper time let the timers the fragment runs on a stalled stream fire,
		// ending in a media error dialog and a stop for F.
		later(15100);
		later(15100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.media_error), shadowOf(dialog).getTitle().toString());
		waitFor(() -> previews().contains("0 F"));
		// A stream that ended in error keeps no recording.
		assertEquals(0, recordings().length);
	}
}
