package map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the map SDK's map view behind MapTrackView (the product draws on Baidu or Google maps, which are
 * not here): a plain view that draws the track as lines and the car as a dot on a blank ground. Its frame fits
 * the track it is given, or centres on the car when it has none or is told to follow the car. No tiles, no
 * gestures, no location of the phone.
 */
public class PlainMapView extends View {
	public static final int GROUND_COLOR = 0xFFF2EFE9;
	public static final int TRACK_COLOR = 0xFFE53935;
	public static final int CAR_COLOR = 0xFF1E88E5;
	/** The smallest frame, in degrees: about a kilometre. */
	private static final double MIN_SPAN = 0.01;

	private List<GpsPoint> track = new ArrayList<GpsPoint>();
	private GpsPoint car;
	private double midLat, midLon, span;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PlainMapView(Context context) {
		super(context);
	}

	/** Draws the track, the frame fitted to it (an empty track keeps the frame). */
	public void setTrack(List<GpsPoint> points) {
		track = points;
		if (!points.isEmpty()) {
			double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
			for (GpsPoint p : points) {
				minLat = Math.min(minLat, p.latitude);
				maxLat = Math.max(maxLat, p.latitude);
				minLon = Math.min(minLon, p.longitude);
				maxLon = Math.max(maxLon, p.longitude);
			}
			midLat = (minLat + maxLat) / 2;
			midLon = (minLon + maxLon) / 2;
			span = Math.max(Math.max(maxLat - minLat, maxLon - minLon), MIN_SPAN);
		}
		invalidate();
	}

	/** Puts the car at the point (null takes it off); follow centres the frame on it when it is out of view. */
	public void setCar(GpsPoint point, boolean follow) {
		car = point;
		if (point != null && (span == 0 || follow && (Math.abs(point.latitude - midLat) > span / 2
				|| Math.abs(point.longitude - midLon) > span / 2))) {
			midLat = point.latitude;
			midLon = point.longitude;
			span = Math.max(span, MIN_SPAN);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(GROUND_COLOR);
		if (span == 0) {
			return;
		}
		float margin = 24;
		double scale = Math.min(getWidth() - 2 * margin, getHeight() - 2 * margin) / span;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		paint.setColor(TRACK_COLOR);
		for (int i = 1; i < track.size(); i++) {
			GpsPoint a = track.get(i - 1), b = track.get(i);
			canvas.drawLine(cx + (float) ((a.longitude - midLon) * scale), cy - (float) ((a.latitude - midLat) * scale),
					cx + (float) ((b.longitude - midLon) * scale), cy - (float) ((b.latitude - midLat) * scale), paint);
		}
		if (car != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(CAR_COLOR);
			canvas.drawCircle(cx + (float) ((car.longitude - midLon) * scale),
					cy - (float) ((car.latitude - midLat) * scale), 14, paint);
		}
	}
}
