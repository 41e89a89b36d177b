package com.car.control.cloud;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.car.control.util.TrackDecoder;
import com.media.tool.GpsPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import map.PlainMapView;

/**
 * What the track map looks like, drawn for real. Native graphics run in a sandbox of their own, and the JVM
 * lets one sandbox only load the app's native library: a plain Application keeps this one from loading it,
 * so that the other tests can still sign in with its hash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class MapTrackViewScreenshotTest {
	/** n records of a drive north-east from 31.2 N 121.4 E, a minute apart, in the 16-byte form (kind 1, 35 m
	 * up, heading 45, 10 m/s). */
	public static byte[] track(int n) {
		ByteBuffer bb = ByteBuffer.allocate(16 * n).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			bb.putInt(1_700_000_000 + 60 * i).putInt(31_200_000 + 1000 * i).putInt(121_400_000 + 2000 * i)
					.putInt((1 << 30) | (35 << 16) | (45 << 7) | 10);
		}
		return bb.array();
	}


	static int pixels(Bitmap bitmap, int color) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				n += bitmap.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void aDaysTrackShowsAsALineWithTheCarOnIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapTrackView map = MapTrackView.create(activity);
		List<GpsPoint> points = TrackDecoder.decode(track(10), true, false, true);
		map.drawTrack(points);
		map.showPoint(points.get(4), false);
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 300);
		Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));

		// An 8 px line across the 250 px frame, and a dot of 14 px radius.
		assertTrue(pixels(shot, PlainMapView.TRACK_COLOR) > 1000);
		assertTrue(pixels(shot, PlainMapView.CAR_COLOR) > 300);
		assertTrue(pixels(shot, PlainMapView.GROUND_COLOR) > 80000);
		map.clearTrack();
		map.draw(new Canvas(shot));
		assertTrue(pixels(shot, PlainMapView.TRACK_COLOR) == 0);
	}
}
