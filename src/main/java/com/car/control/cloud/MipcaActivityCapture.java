/*
 * Opens the camera once the SurfaceView's surface exists: at once in onResume if it already does,
 * otherwise from surfaceCreated. After that it creates a CaptureActivityHandler for this activity.
 * handleDecode beeps and vibrates, returns non-empty text with RESULT_OK, and finishes in every
 * case. onPause quits the handler and closes the camera, so each resume starts both again;
 * onDestroy shuts down the inactivity timer and releases the beep player.
 */
package com.car.control.cloud;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.qrcode.CameraManager;
import com.car.control.qrcode.CaptureActivityHandler;
import com.car.control.qrcode.InactivityTimer;
import com.car.control.qrcode.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

/**
 * Scans a code with the camera and returns its text as the "result" extra.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {

	/**
	 * Null while the camera is closed; made once per open in initCamera and quit in onPause, so
	 * getHandler may return null.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinder;
	/**
	 * Records whether the preview surface exists now; onResume uses it to choose between opening
	 * the camera at once and waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	/**
	 * Both are reset to null on each resume and passed to the handler as they are.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer beepPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private View scanRecorderTip;

	/**
	 * Rewinds after each beep so the prepared player can play from the start on the next decode.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * OnCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_capture);

		// init the camera
		CameraManager.init(getApplication());

		viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);
		Button backBtn = (Button) findViewById(R.id.button_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		scanRecorderTip = this.findViewById(R.id.scan_recorder_tip);

		boolean showScanRecorderTip = this.getIntent().getBooleanExtra(
				"show_scan_recorder_tip", false);
		if (showScanRecorderTip == true) {
			scanRecorderTip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (beepPlayer != null) {
			beepPlayer.release();
			beepPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * OnResume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// SurfaceView
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		if (hasSurface) {

			initCamera(surfaceHolder);

		} else {

			surfaceHolder.addCallback(this);
			// The push-buffers type was needed for camera previews on older Android versions and
			// is ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent or vibrate ringer mode turns the beep off; vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Runs after playBeep is set, because the player is created only when beeping is on; an
		// existing player is reused.
		initBeepSound();
		vibrate = true;

	}

	/**
	 * OnPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		CameraManager.get().closeCamera();

	}

	/**
	 * Initial the sound
	 * 
	 */

	private void initBeepSound() {
		if (playBeep && beepPlayer == null) {
			// play the beep on the music stream
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// A tenth of the stream volume on both channels.
				beepPlayer.setVolume(0.10f, 0.10f);
				beepPlayer.prepare();
			} catch (IOException e) {
				// With no player, playBeepAndVibrate skips the sound and only vibrates.
				beepPlayer = null;
			}
		}
	}

	/**
	 * play sound and vibrate
	 */
	private void playBeepAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200);
		}
	}

	public ViewfinderView getViewfinder() {
		return viewfinder;
	}

	/**
	 * scan the result
	 */
	public void handleDecode(Result result, Bitmap barcode) {

		inactivityTimer.onActivity();
		playBeepAndVibrate();

		String resultString = result.getText();
		// An empty decode sets no result, so the caller gets the default canceled result; the
		// activity finishes either way.
		if (resultString.equals("")) {
			Toast.makeText(MipcaActivityCapture.this, "Scan failed!",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", resultString);
			resultIntent.putExtras(bundle);
			this.setResult(RESULT_OK, resultIntent);
		}
		MipcaActivityCapture.this.finish();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openCamera(surfaceHolder);
		} catch (IOException ioe) {
			// When opening the camera fails (none, or in use by another app), no decoding can
			// start: the user is told and the scan ends without a result.
			Toast.makeText(this, "Camera unavailable!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} catch (RuntimeException e) {
			Toast.makeText(this, "Camera unavailable!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// onPause sets this to null, so a later resume and open makes a new handler.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens only when no surface was recorded, so a repeated callback does not open the camera
		// twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is reset here; the camera itself is closed in onPause.
		hasSurface = false;

	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinder.drawViewfinder();

	}

}
