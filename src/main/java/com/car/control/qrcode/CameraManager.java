/*
 * Holds one process-wide camera for the QR scanner. init creates the single instance once, and get
 * returns it, or null before init. openCamera opens the camera and binds it to the preview
 * surface. startPreview and stopPreview run the preview, requestPreviewFrame hands one frame to a
 * handler, and closeCamera releases the camera. Each camera call does nothing while no camera is
 * open.
 */
package com.car.control.qrcode;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The camera the scanner reads its frames from.
 */
public final class CameraManager {
	private static CameraManager cameraManager;
	private final Context context;
	private Camera camera;

	private CameraManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		// Later calls keep the first context, so only the first init counts.
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openCamera(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open returns null when the device has no back-facing camera, hence the check.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
		}
	}

	public void closeCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void stopPreview() {
		if (camera != null) {
			// Clears any pending one-shot callback so that no frame is delivered after the preview
			// stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
		}
	}

	/** The next preview frame goes to handler as message what: width, height and the NV21 bytes. */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					Camera.Size size = cam.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	/** The square in the middle of the screen that the viewfinder marks. */
	public Rect getFramingRect() {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		// For a 1080 x 1920 screen the side is 810, so the rect is (135, 555, 945, 1365).
		int side = Math.min(width, height) * 3 / 4;
		return new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
	}
}
