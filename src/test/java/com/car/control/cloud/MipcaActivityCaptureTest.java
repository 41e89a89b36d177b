/*
 * Drives the QR scanner screen under Robolectric. openCamera creates the scanner's preview surface
 * so that it opens a camera, then reaches that camera through CameraManager's singleton to get its
 * Robolectric shadow. frameOf renders text as a QR code into an NV21 frame of the camera's preview
 * size. The test feeds a frame with no code, which must leave the screen open, then a coded frame,
 * which must finish the screen with RESULT_OK and the text under the "result" extra.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.car.control.R;
import com.car.control.qrcode.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {

	/** Opens the scanner's camera and returns its shadow, through which a test hands it frames. */
	public static ShadowCamera openCamera(MipcaActivityCapture activity) throws Exception {
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
		// The camera sits in a private field of CameraManager, so reflection reads it; its shadow
		// can then push frames straight into the preview callback.
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		return Shadow.extract(field.get(CameraManager.get()));
	}

	/** An NV21 preview frame of the camera's preview size showing text as a QR code. */
	public static byte[] frameOf(String text) throws Exception {
		Camera.Size size = Camera.open().getParameters().getPreviewSize();
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 is a full-size luminance plane followed by a half-size chroma plane, so a 640x480
		// preview needs 307200 + 153600 = 460800 bytes. Only the luminance plane is written: dark
		// modules as 0 and light ones as 255. The chroma bytes stay at zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void aFrameWithACodeEndsTheScanWithItsText() throws Exception {
		MipcaActivityCapture activity = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
		ShadowCamera camera = openCamera(activity);
		assertTrue(camera.isPreviewing());

		// An all-zero frame holds no code, so after the looper runs the screen must still be open.
		camera.invokePreviewCallback(new byte[frameOf("x").length]);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		camera.invokePreviewCallback(frameOf("http://dl.example/app?sn=A1B2&online=1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("http://dl.example/app?sn=A1B2&online=1", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}
}
