/*
 * Draws four translucent bands around CameraManager's framing rect and a green outline on it.
 * drawViewfinder only asks for a redraw. Nothing is drawn before CameraManager.init has run.
 */
package com.car.control.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the preview around the square a code is read from.
 */
public final class ViewfinderView extends View {
	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		CameraManager manager = CameraManager.get();
		if (manager == null) {
			return;
		}
		Rect frame = manager.getFramingRect();
		paint.setColor(0x60000000);
		// The top, bottom, left and right bands cover the view without overlapping, so the shade
		// is even.
		canvas.drawRect(0, 0, getWidth(), frame.top, paint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(frame, paint);
		// Fill is restored because the paint is shared across draws and the bands must be filled.
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
