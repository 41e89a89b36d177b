package com.car.control.dvr;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.car.control.AppPaths;
import com.car.control.R;
import com.car.control.util.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The dash cam's picture in its activity: it holds the player view, turns the screen for full mode and
 * saves snapshots of what the player shows.
 */
public class CameraPreviewView extends FrameLayout {
	private final Activity activity;
	private final String deviceSn;

	/** deviceSn: the dash cam shown live, or null for a file. */
	public CameraPreviewView(Activity activity, String deviceSn) {
		super(activity);
		this.activity = activity;
		this.deviceSn = deviceSn;
	}

	public String getDeviceSn() {
		return deviceSn;
	}

	/** Full mode: landscape, without the action bar and the status bar. */
	public void setWANFullMode(boolean full) {
		activity.setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			if (full) {
				actionBar.hide();
			} else {
				actionBar.show();
			}
		}
		if (full) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/** Copies the player's picture into a JPEG under the snapshot folder. */
	public void takeSnapshot() {
		SurfaceView player = findViewById(R.id.video_view);
		if (player == null || player.getWidth() == 0 || player.getHeight() == 0) {
			Toast.makeText(activity, R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
		PixelCopy.request(player, bitmap, result -> {
			String path = AppUtils.getStoragePath(AppPaths.snapshotDir) + "/snapshot-"
					+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg";
			boolean saved = result == PixelCopy.SUCCESS;
			if (saved) {
				try (FileOutputStream out = new FileOutputStream(path)) {
					saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} catch (IOException e) {
					saved = false;
				}
			}
			Toast.makeText(activity, saved ? activity.getString(R.string.snapshot_saved, path)
					: activity.getString(R.string.snapshot_failed), Toast.LENGTH_SHORT).show();
		}, new Handler(Looper.getMainLooper()));
	}
}
