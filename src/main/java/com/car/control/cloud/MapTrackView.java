package com.car.control.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.car.control.R;
import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.List;

import map.PlainMapView;

/**
 * The track map of the track, monitor, alarm and replay screens: a track drawn as lines, and the car at a point
 * of it or at its live position, with a line of car info (time, altitude, speed) under it. It draws through the
 * map view it holds.
 */
public class MapTrackView extends FrameLayout {

	/** What the map tells the screen that holds it; each has an empty default. */
	public interface MapListener {
		/** The track drawTrack drew: the valid points it was given. */
		default void onTrackLoaded(List<GpsPoint> points) {}

		/** addPoint added a point to the trail. */
		default void onTrackChanged(List<GpsPoint> points) {}

		default void onTrackCleared() {}

		/** The car was shown at the last point of the track. */
		default void onTrackFinished() {}

		default void onMapReady() {}

		default void onMapClick() {}
	}

	public interface SnapshotCallback {
		void onSnapshotReady(Bitmap bitmap);
	}

	private final PlainMapView map;
	private final TextView carInfo;
	private final List<GpsPoint> track = new ArrayList<GpsPoint>();
	private MapListener listener;
	private boolean showCarInfo = true;

	public static MapTrackView create(Context context) {
		return new MapTrackView(context);
	}

	public MapTrackView(Context context) {
		super(context);
		map = new PlainMapView(context);
		map.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMapClick();
				}
			}
		});
		addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		carInfo = new TextView(context);
		carInfo.setVisibility(GONE);
		addView(carInfo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMapListener(MapListener listener) {
		this.listener = listener;
	}

	/** The plain map needs no saved state; it is ready once the view is attached. */
	public void onCreate(Bundle savedInstanceState) {
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onMapReady();
				}
			}
		});
	}

	/** Nothing of the plain map runs between onResume and onPause. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		listener = null;
	}

	/** The plain map has no layer for the phone's own location. */
	public void setLocationEnabled(boolean enabled) {
	}

	public void setShowCarInfo(boolean show) {
		showCarInfo = show;
		if (!show) {
			carInfo.setVisibility(GONE);
		}
	}

	/** Draws the valid points of the track and reports them to the listener. */
	public void drawTrack(List<GpsPoint> points) {
		track.clear();
		for (GpsPoint p : points) {
			if (p.isValid()) {
				track.add(p);
			}
		}
		map.setTrack(track);
		if (listener != null) {
			listener.onTrackLoaded(new ArrayList<GpsPoint>(track));
		}
	}

	/** Adds the point to the trail when showTrack is set, and moves the car there. */
	public void addPoint(GpsPoint point, boolean move, boolean showTrack) {
		if (showTrack && point.isValid()) {
			track.add(point);
			map.setTrack(track);
			if (listener != null) {
				listener.onTrackChanged(new ArrayList<GpsPoint>(track));
			}
		}
		showPoint(point, move);
	}

	/** Redraws the track and the car. */
	public void refreshTrack() {
		map.invalidate();
	}

	/** Shows the car at the point, with its info line; move brings it into view. */
	public void showPoint(GpsPoint point, boolean move) {
		if (!point.isValid()) {
			return;
		}
		map.setCar(point, move);
		if (showCarInfo) {
			carInfo.setText(DateFormat.format("yyyy-MM-dd HH:mm", point.time * 1000L) + "   "
					+ getContext().getString(R.string.altitude) + ":" + point.altitude + "m   "
					+ getContext().getString(R.string.speed) + ":" + String.format("%.1f", point.speed * 3.6) + "km/h");
			carInfo.setVisibility(VISIBLE);
		}
		if (listener != null && !track.isEmpty() && track.get(track.size() - 1) == point) {
			listener.onTrackFinished();
		}
	}

	/** The plain map has no location of the phone to show: it stays where it is. */
	public void showLocation() {
	}

	public void clearTrack() {
		track.clear();
		map.setTrack(track);
		if (listener != null) {
			listener.onTrackCleared();
		}
	}

	/** Clears the track and takes the car and its info off the map. */
	public void reset() {
		clearTrack();
		map.setCar(null, false);
		carInfo.setVisibility(GONE);
	}

	/** The map as it is drawn now, handed to the callback at once. */
	public void takeSnapshot(SnapshotCallback callback) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		callback.onSnapshotReady(bitmap);
	}
}
