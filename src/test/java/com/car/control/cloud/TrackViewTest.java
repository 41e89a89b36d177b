/*
 * Tests the track view, its calendar, the replay screen and TrackDecoder. The session is signed in
 * against a CloudServer stub that holds one bound dash cam with 10 points on the current month's
 * first day and 20 on its second. Setup saves an account, starts CarCloudService, waits for
 * authorization and a default device, and forwards live GPS points to the view. It then places the
 * view in a CarControlActivity and opens the calendar until both days are ringed. Drawn records
 * what a view draws, so tests read ring counts, track line counts and the car dot's position from
 * it. tapDay finds a day by where its number is drawn.
 */
package com.car.control.cloud;

import static com.car.control.cloud.CloudSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.car.cloud.CloudCallbackAdapter;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.util.TrackDecoder;
import com.media.tool.GpsPoint;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import map.PlainMapView;
import server.CloudServer;

/**
 * The track view and the track replay, signed in with a bound dash cam whose track days the stub server holds.
 * The track view sits in the main screen as the cloud page puts it there, hidden until it is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackViewTest {
	static final String CAM = "SN0001";
	/**
	 * Both track days fall in the current month, which the calendar shows when opened, since setup
	 * sees both rings without paging.
	 */
	static final String MONTH = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
	static final String DAY1 = MONTH + "-01", DAY2 = MONTH + "-02";

	CloudServer server = new CloudServer();
	ServiceController<CarCloudService> service;
	CarControlActivity activity;
	TrackView trackView;

	/** What a view draws: the circles and lines with their colours, and the texts with their places. */
	static class Drawn extends Canvas {
		/**
		 * Each entry is {x, y, colour}. A line keeps only its start point, which is enough for
		 * counting and for placing the dot.
		 */
		List<float[]> circles = new ArrayList<>(), lines = new ArrayList<>();
		List<Object[]> texts = new ArrayList<>();

		@Override
		public void drawCircle(float x, float y, float r, Paint p) {
			circles.add(new float[] {x, y, p.getColor()});
		}

		@Override
		public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
			lines.add(new float[] {x0, y0, p.getColor()});
		}

		@Override
		public void drawText(String text, float x, float y, Paint p) {
			texts.add(new Object[] {text, x, y});
		}

		int count(List<float[]> drawn, int color) {
			int n = 0;
			for (float[] d : drawn) {
				// The colour was stored in a float slot, so it is cast back to int before
				// comparing.
				n += (int) d[2] == color ? 1 : 0;
			}
			return n;
		}

		/** Where the car's dot is, "x,y". */
		String car() {
			for (float[] c : circles) {
				if ((int) c[2] == PlainMapView.CAR_COLOR) {
					// The first circle in the car colour gives the dot's place. null means no car
					// dot was drawn.
					return c[0] + "," + c[1];
				}
			}
			return null;
		}
	}

	static Drawn draw(View view) {
		Drawn canvas = new Drawn();
		// view.draw runs the view's own drawing onto the recording canvas, with no window
		// involved.
		view.draw(canvas);
		return canvas;
	}

	@Before
	public void signInAndOpenTheTrackView() throws Exception {
		System.setProperty("sys.carcloud.server", "ws://127.0.0.1:" + server.start(0));
		server.addDevice(CAM, true);
		server.addBond(CloudSessionTest.ME, CAM);
		server.addTrack(CAM, DAY1, MapTrackViewScreenshotTest.track(10));
		server.addTrack(CAM, DAY2, MapTrackViewScreenshotTest.track(20));
		AccountManager.CloudAccount account = AccountManager.getCloudAccount();
		account.loginKey = CloudSessionTest.ME;
		account.nickname = "Alice";
		account.headImgUrl = "";
		account.save();
		// The saved account is in place before the service is created and started. The wait needs
		// both authorization and a default device taken from the stub's bonds.
		service = Robolectric.buildService(CarCloudService.class).create().startCommand(0, 1);
		waitFor(() -> service.get().isAuthorized() && AccountManager.getStorage().getDefaultDevice() != null);
		service.get().registerListener(new CloudCallbackAdapter() {
			@Override
			public void onGpsPoint(String sn, GpsPoint p) {
				trackView.setCurrentGPSPos(sn, p); // as the cloud page passes live points on
			}
		});

		activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
		// The main screen opened asking for its permissions: what it starts next is what counts.
		shadowOf(activity).clearNextStartedActivities();
		trackView = new TrackView(activity);
		// The view is added hidden and then made visible, so it passes through the same change to
		// visible it sees when opened.
		trackView.setVisibility(View.GONE);
		activity.addContentView(trackView, new ViewGroup.LayoutParams(-1, -1));
		trackView.setVisibility(View.VISIBLE);
		openCalendar();
		// Setup returns only once both track days are ringed, so every test starts with the days
		// loaded.
		waitFor(() -> rings() == 2);
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		server.stop();
	}

	void openCalendar() {
		// The calendar button toggles the calendar, so it is clicked only when the calendar is not
		// already showing.
		if (trackView.findViewById(R.id.layout_calendar).getVisibility() != View.VISIBLE) {
			trackView.findViewById(R.id.track_calendar).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The days the calendar marks with its orange ring. */
	int rings() {
		// Counts the circles drawn in the ring colour 0xFFFF9900 when the calendar is drawn.
		return draw(trackView.findViewById(R.id.calendar)).count(draw(trackView.findViewById(R.id.calendar)).circles,
				0xFFFF9900);
	}

	/** Taps the calendar on the first cell that shows the number. */
	void tapDay(int day) {
		openCalendar();
		View calendar = trackView.findViewById(R.id.calendar);
		for (Object[] t : draw(calendar).texts) {
			if (t[0].equals("" + day)) {
				// The touch lands 2 px right of where the digit's text starts and 5 px above its
				// baseline, which is inside the day's cell.
				float x = (float) t[1] + 2, y = (float) t[2] - 5;
				long now = SystemClock.uptimeMillis();
				calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
				return;
			}
		}
	}

	SeekBar seekBar() {
		return trackView.findViewById(R.id.track_seekbar);
	}

	View map() {
		// The map is the first child of its container.
		return ((ViewGroup) trackView.findViewById(R.id.tarck_map_view_parent)).getChildAt(0);
	}

	/** Picks item of the share / delete list. */
	void shareMenu(int item) {
		trackView.findViewById(R.id.baidumap_tarck_share).performClick();
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// In these tests, item 0 takes a snapshot, item 1 deletes the shown day, and item 2
		// deletes every day.
		list.performItemClick(null, item, item);
	}

	@Test
	public void aPickedDayIsLoadedDrawnAndPlayed() throws Exception {
		assertEquals(1, server.requests("cmd").size()); // subgps on for the current device
		tapDay(2);
		waitFor(() -> seekBar().getMax() == 20);
		assertEquals(View.GONE, trackView.findViewById(R.id.layout_calendar).getVisibility());
		Drawn drawn = draw(map());
		// Twenty points are joined by 19 segments, each drawn as one track-coloured line.
		assertEquals(19, drawn.count(drawn.lines, PlainMapView.TRACK_COLOR));
		String start = drawn.car();

		trackView.findViewById(R.id.play_pause).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// After 1.1 s of play the bar stands at 5. A second click pauses the replay, and the bar
		// stays at 5 through another 1.1 s.
		assertEquals(5, seekBar().getProgress());
		assertNotEquals(start, draw(map()).car());
		trackView.findViewById(R.id.play_pause).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(5, seekBar().getProgress());

		// Setting the bar back to 0 returns the car dot to the first point.
		seekBar().setProgress(0);
		assertEquals(start, draw(map()).car());
	}

	@Test
	public void aDayGoneFromTheServerShowsTheError() throws Exception {
		// The day is removed on the stub while the calendar still rings it, so loading it fails.
		server.devices.get(CAM).tracks.remove(DAY1);
		tapDay(1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.process_track_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, draw(map()).count(draw(map()).lines, PlainMapView.TRACK_COLOR));
	}

	@Test
	public void livePositionMovesTheCar() throws Exception {
		// moveDevice pushes a live position for the cam. The service's listener hands it to the
		// view, which draws the car dot.
		server.moveDevice(CAM, 31_230_000, 121_470_000, 0xC0000000);
		waitFor(() -> draw(map()).car() != null);
		String first = draw(map()).car();
		server.moveDevice(CAM, 31_250_000, 121_440_000, 0xC0000000);
		waitFor(() -> !first.equals(draw(map()).car()));
	}

	@Test
	public void anotherDevicePickedFromTheMenuIsFollowedWithItsDays() throws Exception {
		server.addTrack("SN0002", DAY2, MapTrackViewScreenshotTest.track(3));
		server.addBond(CloudSessionTest.ME, "SN0002");
		// The second bond reaches the app's device list asynchronously. Waiting for two devices
		// ensures the menu offers both.
		waitFor(() -> AccountManager.getStorage().getDevices().size() == 2);
		trackView.onOptionsItemSelected(new RoboMenuItem(R.id.track_device));
		// The test does not rely on the order of the device list, so it computes the index of the
		// device that is not CAM.
		int second = AccountManager.getStorage().getDevices().get(0).sn.equals(CAM) ? 1 : 0;
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, second, 0);
		waitFor(() -> rings() == 1);
		List<JSONObject> cmds = server.requests("cmd");
		// Switching devices turns live positions off for SN0001 and then on for SN0002. These are
		// the requests after the one sent during setup.
		assertEquals("SN0001 0, SN0002 1", cmds.get(1).get("sn") + " " + cmds.get(1).get("on") + ", "
				+ cmds.get(2).get("sn") + " " + cmds.get(2).get("on"));

		trackView.setVisibility(View.GONE); // hidden: live position off
		waitFor(() -> server.requests("cmd").size() == 4);
		assertEquals("SN0002 0", server.requests("cmd").get(3).get("sn") + " " + server.requests("cmd").get(3).get("on"));
	}

	@Test
	public void theSnapshotOpensTheShareScreen() throws Exception {
		tapDay(1);
		waitFor(() -> seekBar().getMax() == 10);
		// The snapshot writes a JPEG and starts TrackShareActivity with its Uri. That screen then
		// starts a chooser wrapping a send intent with the same Uri.
		shareMenu(0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrackShareActivity.class.getName(), share.getComponent().getClassName());
		Uri jpeg = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(jpeg.getPath()).length() > 0);

		TrackShareActivity screen = Robolectric.buildActivity(TrackShareActivity.class, share).setup().get();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(jpeg, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deletingADayRemovesItOnTheServerAndInTheCalendar() throws Exception {
		tapDay(2);
		waitFor(() -> seekBar().getMax() == 20);
		shareMenu(1);
		// The positive button confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !server.devices.get(CAM).tracks.containsKey(DAY2));
		openCalendar();
		waitFor(() -> rings() == 1);
		assertEquals(activity.getString(R.string.delete_gps_success), ShadowToast.getTextOfLatestToast());

		// Item 2, once confirmed, empties the stub's days and leaves no ring in the calendar.
		shareMenu(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.devices.get(CAM).tracks.isEmpty());
		waitFor(() -> rings() == 0);
	}

	@Test
	public void theReplayShowsAndPlaysTheDayItIsGiven() throws Exception {
		// The replay screen takes the serial in KEY_SN and the date in KEY_DATE and loads that day
		// itself.
		Intent intent = new Intent(activity, NewReplayTrackDetailActivity.class).putExtra("KEY_SN", CAM)
				.putExtra("KEY_DATE", DAY1);
		NewReplayTrackDetailActivity replay = Robolectric.buildActivity(NewReplayTrackDetailActivity.class, intent)
				.setup().get();
		SeekBar seek = replay.findViewById(R.id.seek_bar);
		waitFor(() -> seek.getMax() == 10);
		View map = ((ViewGroup) replay.findViewById(R.id.map_container)).getChildAt(0);
		Drawn drawn = draw(map);
		assertEquals(9, drawn.count(drawn.lines, PlainMapView.TRACK_COLOR));
		replay.findViewById(R.id.play_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// 700 ms of play puts the bar at 3 and moves the car dot from its first place.
		assertEquals(3, seek.getProgress());
		assertNotEquals(drawn.car(), draw(map).car());
	}

	@Test
	public void trackFilesDecodeTheirValidRecordsInTimeOrder() {
		byte[] two = MapTrackViewScreenshotTest.track(2);
		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		// Each record is the tag ISPG followed by 16 bytes. The three leading bytes come before
		// any tag.
		tagged.write(new byte[] {1, 2, 3}, 0, 3); // stray bytes before the first tag
		for (int i = 1; i >= 0; i--) { // newest first
			tagged.write(new byte[] {'I', 'S', 'P', 'G'}, 0, 4);
			tagged.write(two, 16 * i, 16);
		}
		tagged.write(new byte[] {'I', 'S', 'P', 'G'}, 0, 4);
		tagged.write(new byte[16], 0, 16); // no fix
		tagged.write(two, 0, 10); // cut short
		// With the first and third flags set, the no-fix record is dropped and the two valid
		// records come back sorted oldest first. With both unset, all three whole records come
		// back, and the 10-byte tail yields none in either case.
		List<GpsPoint> sorted = TrackDecoder.decode(tagged.toByteArray(), true, true, true);
		assertEquals(2, sorted.size());
		assertEquals(1_700_000_000, sorted.get(0).time);
		assertEquals(31.201, sorted.get(1).latitude, 1e-9);
		assertEquals(45, sorted.get(1).angle);
		assertEquals(35, sorted.get(1).altitude);
		assertEquals(3, TrackDecoder.decode(tagged.toByteArray(), false, true, false).size());

		// 53 bytes: three 16-byte records and a 5-byte tail that is too short to form a record.
		byte[] plain = new byte[16 * 3 + 5];
		System.arraycopy(MapTrackViewScreenshotTest.track(3), 0, plain, 0, 48);
		plain[16 + 4] = 0; // the second point's latitude and longitude: 0 is no fix
		System.arraycopy(new byte[8], 0, plain, 20, 8);
		// With the first flag set, the zeroed point is dropped, leaving 2. With it unset, all 3
		// are kept. The tail is ignored both times.
		assertEquals(2, TrackDecoder.decode(plain, true, false, true).size());
		assertEquals(3, TrackDecoder.decode(plain, false, false, true).size());
	}

	@Test
	public void theCalendarSwipesMonthsAndItsOtherMonthCellsGiveTheirDays() throws Exception {
		CalendarView calendar = trackView.findViewById(R.id.calendar);
		long now = SystemClock.uptimeMillis();
		// Half a pixel inside the right and bottom edges falls in the last column and the last
		// row.
		float right = calendar.getWidth() - 0.5f, bottom = calendar.getHeight() - 0.5f;
		// A swipe to the right goes back a month, and the header follows.
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, bottom, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, right, bottom, 0));
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, -1);
		assertEquals(new SimpleDateFormat("yyyy/MM", Locale.US).format(month.getTime()),
				((TextView) trackView.findViewById(R.id.calendarCenter)).getText().toString());
		// calendarRight moves forward one month, back to the current one, before the tap.
		trackView.findViewById(R.id.calendarRight).performClick();

		List<Date> picked = new ArrayList<>();
		calendar.setOnCalendarListener(new CalendarView.OnCalendarListener() {
			@Override
			public void onDateSelected(Date start, Date end, Date tapped) {
				picked.add(tapped);
			}

			@Override
			public void onNextMonth() {
			}

			@Override
			public void onPrevMonth() {
			}
		});
		// A tap in the bottom-right corner hits the grid's last cell.
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, bottom, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, right, bottom, 0));
		assertEquals(1, picked.size());
		// The last cell of the grid is always in the next month.
		assertFalse(new SimpleDateFormat("yyyy-MM", Locale.US).format(picked.get(0)).equals(MONTH));
		// The tapped date lies after now, as a day of the next month must.
		assertTrue(picked.get(0).after(new Date()));
	}
}
