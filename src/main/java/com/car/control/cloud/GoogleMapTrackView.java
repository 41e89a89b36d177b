/*
 * Shows recorded driving tracks and a live car position on a map view, along with the phone's own
 * location. Track data arrives either as a ready list or as a file path, which TrackLoadTask reads
 * from a local cache or downloads from the host and port in DvrSettings and then decodes. Both
 * tasks hand the points to buildTrackPolylines on the UI thread, which thins them, splits them
 * into colored segments and fits the camera to them. The host must forward onCreate, onResume,
 * onPause and onDestroy to the embedded MapView; until onMapReady sets googleMap, map calls are
 * skipped and the latest car point is parked in pendingTrackPoint. Location updates from the API
 * client and from the map's own location layer both feed onLocationChanged, which stores the first
 * fix and centers the camera when no earlier fix was stored.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.car.cloud.TrackCache;
import com.car.control.R;
import com.car.control.dvr.DvrSettings;
import com.car.control.util.TrackDecoder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.media.tool.GpsPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoogleMapTrackView extends MapTrackView implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    /**
     * Segment colors, chosen by the segment's index modulo three so that consecutive segments
     * differ; the fourth segment reuses the first color.
     */
    private static final int[] polylineColors = new int[]{Color.BLACK, Color.RED,
            0xff9400d3
    };
    private MapView mapView;
    private GoogleMap googleMap;
    private GoogleApiClient mGoogleApiClient;
    private boolean locationEnabled;
    private Location mLastLocation;
    private Marker carMarker;
    private BitmapDescriptor carIcon;
    private TextView timeView;
    /**
     * Options of every line currently on the map: buildTrackPolylines clears and refills it, and
     * trail segments from showPointAndTrail are appended to it.
     */
    private List<PolylineOptions> polylines = new ArrayList<>();
    /**
     * Set after the first location is written to preferences, so each view instance stores at most
     * one fix.
     */
    boolean savedLastLocation = false;
    /**
     * Set by onMapReady when no stored location exists; the next location update then centers the
     * camera and clears it.
     */
    boolean moveToLocationPending = false;
    /**
     * When true, the next car point shown zooms the camera to it at level 11; onMapReady and
     * resetInitialZoom set it again.
     */
    boolean initialZoomPending = true;
    /**
     * Posts UI work (info text, replayed points, button clicks) to the looper of the thread that
     * constructed this view.
     */
    private Handler handler = new Handler();
    private boolean showCarInfo = true;
    private boolean showCarInfoTime = true;
    /**
     * Latest point handed to showPointAndTrail before the map was ready; onMapReady replays it.
     */
    GpsPoint pendingTrackPoint = null;

    /**
     * Each constructor inflates the layout and builds the location client through initViews; the
     * host must still call onCreate before the MapView produces a map.
     */
    public GoogleMapTrackView(Context context) {
        super(context);
        initViews(context);
    }

    public GoogleMapTrackView(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GoogleMapTrackView(Context context,
                              AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Feeds an in-memory list through the same loading and ready callbacks as a file load. No real
     * work happens in the background: the list is kept in gpsList and drawn on the UI thread in
     * onPostExecute.
     */
    class TrackListTask extends AsyncTask<List<GpsPoint>, Integer, List<GpsPoint>> {
        List<GpsPoint> gpsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (trackListener != null) {
                trackListener.onTrackLoading();
            }
        }

        @Override
        protected List<GpsPoint> doInBackground(List<GpsPoint>... params) {
            List<GpsPoint> gps_list = params[0];
            gpsList = gps_list;
            return gps_list;
        }

        @Override
        protected void onPostExecute(List<GpsPoint> gpsDataList) {
            super.onPostExecute(gpsDataList);
            if (gpsList != null) {
                // The listener receives the list as it was passed in, not the filtered points that
                // buildTrackPolylines returns.
                buildTrackPolylines(gpsList);
            }
            if (trackListener != null) {
                trackListener.onTrackReady(gpsDataList);
            }
        }
    }

    /**
     * Loads a track by path. doInBackground leaves the decoded points in gpsList and every path
     * returns null, so onPostExecute reads the field and passes the drawn points, or null when
     * loading failed, to the listener.
     */
    class TrackLoadTask extends AsyncTask<String, Integer, List<GpsPoint>> {
        List<GpsPoint> gpsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (trackListener != null) {
                trackListener.onTrackLoading();
            }
        }

        @Override
        protected List<GpsPoint> doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            String property = params[0];
            int total = 0;
            int count = 0;

            try {

                TrackCache cache = TrackCache.getInstance();
                // A cached byte array for the same path skips the download; decoding uses the same
                // flags either way.
                byte[] data = cache.get(property);
                if (data != null) {
                    gpsList = TrackDecoder.decode(data, false, true, false);
                } else {
                    baos = new ByteArrayOutputStream();

                    // The path is URL-encoded as a query value, so characters such as spaces and
                    // slashes reach the server intact.
                    String request = "http://" + DvrSettings.host + ":" + DvrSettings.port +
                            "/cgi-bin/Config.cgi?action=download&property=path&value="
                            + URLEncoder.encode(property, "UTF-8");

                    URL url = new URL(request);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Any status other than 200 returns null with gpsList unset, which the
                    // listener sees as a null track.
                    int code = urlConnection.getResponseCode();
                    Log.i("GoogleMapTrackView", "code = " + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        is = urlConnection.getInputStream();
                        total = urlConnection.getContentLength();
                        byte[] buffer = new byte[1024];
                        int bytes = -1;
                        while ((bytes = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytes);
                            count += bytes;
                        }
                        baos.flush();
                        Log.i("GoogleMapTrackView", "total = " + total);
                        Log.i("GoogleMapTrackView", "count = " + count);
                        // Only a complete body is cached and decoded. If the byte count differs
                        // from the declared length, including a length of -1 when the server sends
                        // none, gpsList stays null and nothing is cached.
                        if (total == count) {
                            cache.put(property, baos.toByteArray());
                            gpsList = TrackDecoder.decode(baos.toByteArray(), false, true, false);
                        }
                    } else {
                        return null;
                    }
                    return null;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns; errors while closing are only
                // logged.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<GpsPoint> gpsDataList) {
            super.onPostExecute(gpsDataList);
            if (gpsList != null) {
                // On success the listener gets only the points that made it into drawn lines.
                gpsDataList = buildTrackPolylines(gpsList);
            }

            if (trackListener != null) {
                trackListener.onTrackReady(gpsDataList);
            }
        }
    }

    /**
     * Posts to the handler, so callers on any thread may use it. A time of Long.MIN_VALUE together
     * with Integer.MIN_VALUE altitude and speed fades the label out; any other values fade it in.
     * When showCarInfo is false nothing changes.
     */
    private void updateInfoText(final long time, final int altitude, final int speed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showCarInfo) {
                    if (time == Long.MIN_VALUE && altitude == Integer.MIN_VALUE &&
                            speed == Integer.MIN_VALUE) {
                        if (timeView.getVisibility() == View.VISIBLE) {
                            timeView.setAnimation(AnimationUtils.loadAnimation(getContext(),
                                    R.anim.alpha_dismiss));
                            timeView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (timeView.getVisibility() != View.VISIBLE) {
                            timeView.setAnimation(AnimationUtils.loadAnimation(getContext(),
                                    R.anim.alpha_show));
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // time is in milliseconds; showPointAndTrail multiplies the point's seconds by
                    // 1000.
                    String timeStr = showCarInfoTime ? "" +
                            DateFormat.format("yyyy-MM-dd HH:mm", new Date(time)).toString() : "";

                    DecimalFormat fmt = new DecimalFormat();
                    fmt.applyPattern("0.0");

                    // Speed is multiplied by 3.6, treating it as metres per second: a speed of 10
                    // shows as 36.0km/h. Altitude is printed as a whole number of metres.
                    timeView.setText(timeStr + "   " +
                            getContext().getString(R.string.altitude) + ":" + altitude + "m   " +
                            getContext().getString(R.string.speed) + ":" + fmt.format(speed * 3.6f) + "km/h");
                }
            }
        });
    }

    /**
     * Replaces everything on the map with the track: it clears the map and car marker, thins the
     * points, splits them into segments, draws each segment of at least two points and fits the
     * camera to all of them. It returns the points behind the drawn lines in order, or an empty
     * list if nothing could be drawn. It calls the map directly, so it must run on the UI thread.
     */
    private List<GpsPoint> buildTrackPolylines(List<GpsPoint> gpsList) {
        List<GpsPoint> gpsDataList = new ArrayList<>();

        if (googleMap != null) {
            googleMap.clear();
        }
        carMarker = null;
        polylines.clear();
        List<LatLng> tracks = new ArrayList<>();
        List<GpsPoint> trackData = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        GpsPoint last = null;
        int step = 0;
        int interval = 0;
        // Keeps the drawn point count near 36000: every step-th point is visited, and every
        // interval-th visited point is dropped. For 100000 points: step = 2, interval = 50000 /
        // (50000 % 36000) = 3, so about 33334 of the 50000 visited points remain. Exactly 36000
        // visited points (72000 points, step = 2) leave interval at 0, and none is dropped.
        if (gpsList.size() > 36000) {
            step = gpsList.size() / 36000;
            interval = gpsList.size() / step;
            interval = interval % 36000 == 0 ? 0 : interval / (interval % 36000);
        } else {
            step = 1;
        }
        Log.i("GoogleMapTrackView", "increase = " + step);
        Log.i("GoogleMapTrackView", "interval = " + interval);

        // count numbers the visited points from 1, so with an interval of 3 the third, sixth and
        // ninth visited points are skipped.
        int count = 1;
        for (int i = 0; i < gpsList.size(); i += step, count++) {
            if (interval != 0 && count % interval == 0) {
                continue;
            }
            final GpsPoint gpsData = gpsList.get(i);
            // Points at exactly 0,0 are skipped and do not become last.
            if (gpsData.latitude == 0.0 && gpsData.longitude == 0.0) {
                continue;
            }
            LatLng point = new LatLng(gpsData.latitude, gpsData.longitude);
            // Only points of kind KIND_NONE join a track; points of any other kind are skipped
            // without becoming last.
            if (gpsData.kind != GpsPoint.KIND_NONE) {
                continue;
            }
            // time is in seconds, so a jump of more than 1800 from last closes the current
            // segment, and a segment of fewer than two points is discarded at that split. Example:
            // times 100, 200, 2100 end the segment after 200.
            if (last != null && gpsData.time - last.time > 1800) {//gap > 30分钟
                if (tracks.size() >= 2) {
                    PolylineOptions lineOptions = new PolylineOptions()
                            .width(10f).color(polylineColors[polylines.size() % polylineColors.length])
                            .addAll(tracks);
                    polylines.add(lineOptions);
                    gpsDataList.addAll(trackData);

                    for (LatLng latLng : tracks) {
                        builder.include(latLng);
                    }
                }
                tracks = new ArrayList<>();
                trackData = new ArrayList<>();
            }
            // A point one degree or more away from last on either axis is left out of the segment,
            // yet it still becomes last below, so the next point is compared with it. Example:
            // last at latitude 30.0 and point at 31.2 drops the point.
            if (last == null ||
                    (Math.abs(point.latitude - last.latitude) < 1 &&
                            Math.abs(point.longitude - last.longitude) < 1)) {
                tracks.add(point);
                trackData.add(gpsData);
            }

            last = gpsData;
        }
        // Flushes the final segment under the same two-point rule.
        if (tracks.size() >= 2) {
            PolylineOptions lineOptions = new PolylineOptions()
                    .width(10f).color(polylineColors[polylines.size() % polylineColors.length])
                    .addAll(tracks);
            polylines.add(lineOptions);
            gpsDataList.addAll(trackData);

            for (LatLng latLng : tracks) {
                builder.include(latLng);
            }
        }
        // Fallback pass when no segment qualified. It ignores the zero-coordinate, kind and
        // time-gap filters. Unlike the first pass, last moves only on accepted points.
        if (polylines.size() == 0) {
            // A single point is duplicated by appending a copy to the caller's own list, so the
            // fallback can draw a two-point line.
            if (gpsList.size() == 1) {
                GpsPoint point = new GpsPoint();
                point.altitude = gpsList.get(0).altitude;
                point.angle = gpsList.get(0).angle;
                point.kind = gpsList.get(0).kind;
                point.latitude = gpsList.get(0).latitude;
                point.longitude = gpsList.get(0).longitude;
                point.speed = gpsList.get(0).speed;
                point.time = gpsList.get(0).time;
                gpsList.add(point);
            }
            tracks = new ArrayList<>();

            last = null;
            count = 1;
            for (int i = 0; i < gpsList.size(); i += step, count++) {
                if (interval != 0 && count % interval == 0) {
                    continue;
                }
                final GpsPoint gpsData = gpsList.get(i);
                LatLng point = new LatLng(gpsData.latitude, gpsData.longitude);

                if (last == null ||
                        (Math.abs(point.latitude - last.latitude) < 1 &&
                                Math.abs(point.longitude - last.longitude) < 1)) {
                    tracks.add(point);
                    gpsDataList.add(gpsData);
                    last = gpsData;
                }
            }
            // If even the fallback yields fewer than two points, the returned list is emptied and
            // neither a line nor a camera change follows.
            if (tracks.size() >= 2) {
                PolylineOptions lineOptions = new PolylineOptions()
                        .width(10f).color(polylineColors[polylines.size() % polylineColors.length])
                        .addAll(tracks);
                polylines.add(lineOptions);

                for (LatLng latLng : tracks) {
                    builder.include(latLng);
                }
            }else {
                gpsDataList.clear();
            }
        }
        try {
            // An exception while adding lines is logged, and the lines added before it stay on the
            // map.
            for (PolylineOptions line : polylines) {
                if (googleMap != null) {
                    googleMap.addPolyline(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no line drawn the bounds builder holds no point and cannot build, so the camera stays.
        final CameraUpdate cu = polylines.size() == 0 ? null
                : CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
        try {
            if (googleMap != null && cu != null) {
                googleMap.a(cu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("GoogleMapTrackView", "gpsDataList.size() = " + gpsDataList.size());
        return gpsDataList;
    }

    /**
     * Inflates the layout, wires the four map buttons and builds the location client with this
     * view as its connection and failure callbacks. Each button acts only once googleMap is set.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.googlemap_track_view, this);
        mapView = (MapView) findViewById(R.id.map);
        timeView = (TextView) findViewById(R.id.googlemap_track_time);
        findViewById(R.id.my_location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefers the fused provider's last fix and falls back to the one the map's
                // location layer reported; with neither, the click does nothing.
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (location == null) {
                    location = mLastLocation;
                }
                if (location != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLng(new
                            LatLng(location.getLatitude(), location.getLongitude()));
                    if (googleMap != null) {
                        googleMap.a(cu);
                    }
                }
            }
        });
        findViewById(R.id.car_location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooms to the car at level 11; nothing happens until a car point has been shown
                // since the last clear.
                if (carMarker != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                            carMarker.getPosition(), 11f);
                    if (googleMap != null) {
                        googleMap.a(cu);
                    }
                }
            }
        });
        findViewById(R.id.tarck_zoom_in).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraUpdate cu = CameraUpdateFactory.zoomIn();
                if (googleMap != null) {
                    googleMap.a(cu);
                }
            }
        });
        findViewById(R.id.tarck_zoom_out).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraUpdate cu = CameraUpdateFactory.zoomOut();
                if (googleMap != null) {
                    googleMap.a(cu);
                }
            }
        });

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Forwarded to MapView only once the map exists; onResume follows the same rule.
     */
    @Override
    public void onPause() {
        if (mapView != null && googleMap != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for a fix about every 1000 ms, delivered to onLocationChanged on this view.
        LocationRequest locationRequest = LocationRequest.create();
        // high accuracy priority
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000L);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("GoogleMapTrackView", "GoogleApiClient connection has been suspend");
    }

    /**
     * Called both by the fused provider and by the map's location listener. Fixes that arrive
     * before the map is ready are dropped, so the stored fix is always one received after
     * onMapReady.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        if (googleMap == null) {
            return;
        }
        if (!savedLastLocation) {
            savedLastLocation = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sp.edit();
            // Coordinates are stored as decimal strings; onMapReady parses them back with
            // Double.parseDouble.
            editor.putString("last_location_latitude", "" + location.getLatitude());
            editor.putString("last_location_longitude", "" + location.getLongitude());
            editor.apply();
        }
        if (moveToLocationPending) {
            moveToLocationPending = false;
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new
                    LatLng(location.getLatitude(), location.getLongitude()), 11f);
            googleMap.a(cu);
        }
    }

    /**
     * The host must call this before the map appears; getMapAsync leads to onMapReady, which sets
     * googleMap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("GoogleMapTrackView", "GoogleApiClient connection has failed");
    }

    /**
     * The stored location, if any, positions the camera. Otherwise the first location update does.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d("GoogleMapTrackView", "onMapReady");
        // The car icon is made here together with googleMap, so showPointAndTrail never uses it
        // before the map is ready.
        carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        googleMap = map;
        googleMap.getUiSettings().a(false);
        // Applies the flag recorded by any setLocationEnabled call made before the map existed.
        setLocationEnabled(locationEnabled);
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                // Kept for the my-location button when the fused provider has no fix.
                mLastLocation = location;
                GoogleMapTrackView.this.onLocationChanged(location);
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String latitude = sp.getString("last_location_latitude", "");
        String longitude = sp.getString("last_location_longitude", "");
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new
                    LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)), 11f);
            googleMap.a(cu);
        } else {
            moveToLocationPending = true;
        }
        initialZoomPending = true;
        // A car point that arrived before the map is shown now, posted so that it runs after this
        // callback returns.
        if (pendingTrackPoint != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showPoint(pendingTrackPoint);
                }
            });
        }
    }

    @Override
    public void showPoint(GpsPoint gpsData, boolean move) {
        showPointAndTrail(gpsData, move, false);
    }

    @Override
    public void showPointAndTrail(GpsPoint gpsData, boolean move, boolean showTrack) {
        // Before the map is ready only the latest point is kept; earlier ones are overwritten.
        if (googleMap == null) {
            Log.d("GoogleMapTrackView", "mMap is not ready.");
            pendingTrackPoint = gpsData;
        } else {
            LatLng point = new LatLng(gpsData.latitude, gpsData.longitude);

            // last stays null when the marker is created, so the first point after a clear never
            // draws a trail segment.
            LatLng last = null;
            if (carMarker == null) {
                MarkerOptions option = new MarkerOptions().position(point)
                        .icon(carIcon).a(true);
                if (googleMap != null) {
                    carMarker = googleMap.addMarker(option);
                }
            } else {
                last = carMarker.getPosition();
            }
            if (carMarker != null) {
                carMarker.setPosition(point);
            }
            if (googleMap != null) {
                // Rotation is the heading modulo 360; for example, 370 becomes 10.
                carMarker.setRotation(gpsData.angle % 360);
            }
            // GpsPoint time is in seconds, while the info label expects milliseconds.
            updateInfoText(gpsData.time * 1000L, gpsData.altitude, gpsData.speed);
            if (move) {
                final CameraUpdate cu = CameraUpdateFactory.newLatLng(point);
                if (googleMap != null) {
                    googleMap.a(cu);
                }
            }
            // After the optional pan, the first point following map setup or resetInitialZoom also
            // zooms to level 11.
            if (initialZoomPending && googleMap != null) {
                initialZoomPending = false;
                final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, 11f);
                googleMap.a(cu);
            }

            // The trail segment is drawn and kept only for steps under one degree, always in the
            // first color.
            if (showTrack && last != null && Math.abs(point.latitude - last.latitude) < 1 &&
                    Math.abs(point.longitude - last.longitude) < 1) {//gap < 1 degree
                List<LatLng> tracks = new ArrayList<>();
                tracks.add(last);
                tracks.add(point);
                PolylineOptions lineOptions = new PolylineOptions()
                        .width(10f).color(polylineColors[0])
                        .addAll(tracks);
                polylines.add(lineOptions);
                googleMap.addPolyline(lineOptions);
            }
        }

    }

    /**
     * Starts an asynchronous load; the result arrives through the track listener's callbacks.
     */
    @Override
    public void loadTrackFile(String property) {
        new TrackLoadTask().execute(property);
    }

    /**
     * A null list clears the map and marker, recenters on the user through a posted click on the
     * my-location button and hides the info label. Any other list is drawn through TrackListTask.
     */
    @Override
    public void showTrack(List<GpsPoint> gpsList) {
        if (gpsList == null) {
            if (googleMap != null) {
                googleMap.clear();
            }
            carMarker = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.my_location).performClick();
                }
            });
            updateInfoText(Long.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        } else {
            new TrackListTask().execute(gpsList);
        }
    }

    @Override
    public void onResume() {
        Log.d("GoogleMapTrackView", "onResume");
        if (mapView != null && googleMap != null) {
            Log.d("GoogleMapTrackView", "mMapView.onResume");
            mapView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        Log.i("GoogleMapTrackView", "onDestroy");
        // Fields are nulled so later calls take their googleMap != null branches as no-ops. The
        // location updates requested once the client connected are removed, so the fused
        // provider lets go of this view.
        if (mapView != null && googleMap != null) {
            try {
                googleMap.setMyLocationEnabled(false);
                mapView.onDestroy();
                googleMap = null;
                mapView = null;
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                        this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the same clearing as showTrack(null), but the my-location click runs at once instead of
     * being posted, and the polylines list is kept until the next track build.
     */
    @Override
    public void reset() {
        if (googleMap != null) {
            googleMap.clear();
        }
        carMarker = null;
        findViewById(R.id.my_location).performClick();
        updateInfoText(Long.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Makes the next car point shown zoom the camera to level 11.
     */
    @Override
    public void resetInitialZoom() {
        initialZoomPending = true;
    }

    /**
     * Null before onMapReady and after onDestroy.
     */
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setLocationEnabled(boolean enabled) {
        // The flag is stored even while no map exists, so onMapReady can apply it later.
        locationEnabled = enabled;
        if (googleMap != null) {
            Log.i("GoogleMapTrackView", "setLocationEnabled(" + enabled + ")");
            if (enabled) {
                googleMap.setMyLocationEnabled(true);
                mGoogleApiClient.g();
            } else {
                googleMap.setMyLocationEnabled(false);
                mGoogleApiClient.g();
            }
        }
    }

    /**
     * Read when the posted info runnable runs, so it also affects updates already queued.
     */
    @Override
    public void setShowCarInfo(boolean show) {
        showCarInfo = show;
    }

    /**
     * When false, the label shows altitude and speed without the date and time.
     */
    @Override
    public void setShowCarInfoTime(boolean show) {
        showCarInfoTime = show;
    }
}
