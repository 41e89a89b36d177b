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
 * not here): a plain view that draws the track as lines and the car as a dot on a blank ground, scaled so that
 * both fit. No tiles, no gestures, no location of the phone.
 */
public class PlainMapView extends View {
	public static final int GROUND_COLOR = 0xFFF2EFE9;
	public static final int TRACK_COLOR = 0xFFE53935;
	public static final int CAR_COLOR = 0xFF1E88E5;

	private List<GpsPoint> track = new ArrayList<GpsPoint>();
	private GpsPoint car;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PlainMapView(Context context) {
		super(context);
	}

	public void setTrack(List<GpsPoint> points) {
		track = points;
		invalidate();
	}

	/** null takes the car off the map. */
	public void setCar(GpsPoint point) {
		car = point;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(GROUND_COLOR);
		List<GpsPoint> all = new ArrayList<GpsPoint>(track);
		if (car != null) {
			all.add(car);
		}
		if (all.isEmpty()) {
			return;
		}
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (GpsPoint p : all) {
			minLat = Math.min(minLat, p.latitude);
			maxLat = Math.max(maxLat, p.latitude);
			minLon = Math.min(minLon, p.longitude);
			maxLon = Math.max(maxLon, p.longitude);
		}
		// A lone point or a straight line still gets a span of about a kilometre around it.
		double span = Math.max(Math.max(maxLat - minLat, maxLon - minLon), 0.01);
		float margin = 24;
		double scale = Math.min(getWidth() - 2 * margin, getHeight() - 2 * margin) / span;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		double midLat = (minLat + maxLat) / 2, midLon = (minLon + maxLon) / 2;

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
