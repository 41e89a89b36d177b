/*
 * Runs the scan loop on this handler's thread. The constructor sets the decode hints, starts the
 * preview, asks for one frame and draws the viewfinder. Each frame arrives as a FRAME message: a
 * failed decode asks for the next frame, and a success hands the result to the activity and asks
 * for no more. quit stops the loop, the preview and any queued frame. CameraManager.init must have
 * run before construction, since get is used without a check.
 */
package com.car.control.qrcode;

import android.os.Handler;
import android.os.Message;

import com.car.control.cloud.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Starts the preview and decodes its frames until one holds a code, which goes to the activity.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int FRAME = 1;
	private final MipcaActivityCapture activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean running = true;

	public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// A null format list or charset leaves that hint unset.
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(this, FRAME);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		// running drops frames that were already queued when quit ran.
		if (!running || message.what != FRAME) {
			return;
		}
		// arg1 and arg2 are the width and height from requestPreviewFrame. The whole frame from
		// 0,0 is decoded, with no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) message.obj, message.arg1, message.arg2,
				0, 0, message.arg1, message.arg2, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			activity.handleDecode(result, null);
		} catch (ReaderException e) {
			// Only a failed decode asks for another frame. After a success none is requested, so
			// the scan stops.
			CameraManager.get().requestPreviewFrame(this, FRAME);
		} finally {
			// Clears the state that decodeWithState keeps, before the next frame.
			reader.reset();
		}
	}

	public void quit() {
		running = false;
		CameraManager.get().stopPreview();
		removeMessages(FRAME);
	}
}
