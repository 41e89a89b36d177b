/*
 * Boots the stub cloud server on a free port and points the app's two cloud system properties at
 * it. It then registers a live CarCloudService so a bind to that component receives its binder.
 * Next it builds whatever activity the package resolves for the launcher intent. Finally it prints
 * the visible text of that activity's window and of any showing dialog to standard output. Nothing
 * is asserted, and the server is stopped at the end.
 */
package com.car.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.car.control.cloud.CarCloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.CloudServer;

/**
 * Starts the stub cloud server and the app as the launcher would, in Robolectric, and prints what the screen
 * shows. Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// start(0) lets the server choose a free port and returns it, so the ws URL below always
		// names the port actually in use.
		CloudServer server = new CloudServer();
		// Both properties are set before the service and activity are built, so they are in place
		// when either reads them.
		System.setProperty("sys.carcloud.server", "ws://127.0.0.1:" + server.start(0));
		System.setProperty("sys.carcloud.http", server.httpUrl());
		Context context = RuntimeEnvironment.getApplication();
		// The cloud service the launcher binds: Robolectric hands its binder to the bind.
		CarCloudService service = Robolectric.buildService(CarCloudService.class).create().get();
		// Registers this service instance's binder for the CarCloudService component, so a
		// bindService to that component from the activity is answered with it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, CarCloudService.class), service.onBind(null));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// The activity class comes from the manifest's launcher entry rather than a fixed name, so
		// the run opens what the launcher would.
		String name = context.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), main).setup().get();
		// Runs work posted to the main looper during setup, so late layout changes and dialogs
		// exist before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + name + ": " + activity.getTitle()
				+ (activity.getActionBar() != null ? " [" + activity.getActionBar().getTitle() + "]" : ""));
		print(activity.getWindow().getDecorView(), "");
		// getLatestDialog is null when no dialog was ever created; isShowing skips one that was
		// already dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		server.stop();
	}

	/**
	 * Depth-first dump: each shown TextView with non-empty text prints its simple class name and
	 * text, indented two spaces per tree level; a hidden view returns at once, which also skips
	 * its whole subtree.
	 */
	private static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
