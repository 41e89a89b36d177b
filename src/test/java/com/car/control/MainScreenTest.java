/*
 * Robolectric checks of CarControlActivity's main screen. They cover the album tab and titles at
 * start, the exit confirmation on back, and closing by the finish broadcast. They also cover the
 * album switch between cloud status and the phone's file list. putFile and waitForRows are public
 * helpers that other tests reuse to seed emulated external storage and to poll a list that fills
 * asynchronously.
 */
package com.car.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Writes a file of the given size into the phone's storage. */
	public static File putFile(String name, int size) throws IOException {
		// The path is relative to the emulated external storage root; mkdirs creates folders such
		// as DCIM first, and the content is size zero bytes, so only the length matters.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/** Runs the main looper until the list holds count rows, or five seconds have passed. */
	public static void waitForRows(ListView list, int count) throws InterruptedException {
		// 100 rounds of 50 ms make the five-second limit; the loop ends early once count rows are
		// there and returns quietly on timeout, so callers assert the count themselves.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < count; i++) {
			Thread.sleep(50);
			// Sleeping lets background loading run; idling then delivers whatever it posted back
			// to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void mainScreenShowsTheAlbumTabAndAsksBeforeExit() {
		ActivityController<CarControlActivity> controller = Robolectric.buildActivity(CarControlActivity.class).setup();
		CarControlActivity activity = controller.get();
		assertEquals("Album", ((TextView) activity.findViewById(R.id.tab_text)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_cloudstorage).getVisibility());
		assertEquals("Album", activity.getActionBar().getTitle());

		// Back does not finish directly: it raises a confirm dialog, and only its positive button
		// finishes the activity.
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishBroadcastClosesTheMainScreen() {
		CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
		// setPackage limits the broadcast to the app's own receivers.
		activity.sendBroadcast(new Intent("action_finish_carcontrol").setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void albumSwitchesBetweenCloudStatusAndPhoneFiles() throws Exception {
		// A 600 KiB video and a 1000-byte image; the list below is expected to show only the
		// video.
		putFile("DCIM/trip.mp4", 600 * 1024);
		putFile("DCIM/small.jpg", 1000);
		CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.cloud_status);
		// Each network button rewrites the same status line: Wi-Fi only, cellular (online), then
		// no connection (offline).
		activity.findViewById(R.id.wifi_btn).performClick();
		assertEquals(activity.getString(R.string.use_wlan_txt), status.getText().toString());
		activity.findViewById(R.id.cellular_btn).performClick();
		assertEquals(activity.getString(R.string.cloud_online), status.getText().toString());
		activity.findViewById(R.id.no_connect_cuButton).performClick();
		assertEquals(activity.getString(R.string.cloud_offline), status.getText().toString());

		activity.findViewById(R.id.phone_album).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_phonefiles).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_cloudstorage).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.phone_files_list);
		// After the first row arrives, a further wait and idle give any late row time to appear,
		// so a count of one means the image was left out, not just not loaded yet.
		waitForRows(list, 1);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// Rows are path strings; endsWith keeps the check independent of the storage root.
		assertTrue(((String) list.getAdapter().getItem(0)).endsWith("DCIM/trip.mp4"));

		activity.findViewById(R.id.cloud_album).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_cloudstorage).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_phonefiles).getVisibility());
	}
}
