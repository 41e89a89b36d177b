/*
 * Checks PhoneFileActivity's share flow with one video file in emulated storage. The first share
 * action only enters select mode; a second one with a checked row shows the share sheet. Its
 * "other" target wraps an ACTION_SEND carrying the file's URI in a chooser and hides the sheet.
 * Its CarLife target opens EditVideoActivity, and back finishes the activity.
 */
package com.car.control.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.car.control.MainScreenTest;
import com.car.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhoneFileActivityTest {

	@Test
	public void checkedFilesReachTheShareSheet() throws Exception {
		File video = MainScreenTest.putFile("DCIM/clip.mp4", 600 * 1024);
		PhoneFileActivity activity = Robolectric.buildActivity(PhoneFileActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.phone_files_list);
		// The list fills asynchronously, so the row is awaited before counting.
		MainScreenTest.waitForRows(list, 1);
		assertEquals(1, list.getAdapter().getCount());

		// Share first turns on select mode; with a file checked it opens the share sheet.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.phone_files_shared));
		View sheet = activity.findViewById(R.id.phoneshare_send_other);
		// The first share only enters select mode; with nothing checked the sheet stays hidden.
		assertFalse(sheet.isShown());
		list.setItemChecked(0, true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.phone_files_shared));
		assertTrue(sheet.isShown());
		// The friends target is hidden in this sheet.
		assertEquals(View.GONE, activity.findViewById(R.id.phoneshare_send_friends).getVisibility());

		sheet.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		// EXTRA_STREAM is the file URI of the checked row, matching the file written above.
		assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(sheet.isShown());

		// CarLife opens the app's own video screen with the same file.
		list.setItemChecked(0, true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.phone_files_shared));
		activity.findViewById(R.id.phoneshare_send_carlife).performClick();
		Intent carLife = shadowOf(activity).getNextStartedActivity();
		// The CarLife target starts EditVideoActivity by class name.
		assertEquals("com.car.control.share.EditVideoActivity", carLife.getComponent().getClassName());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
