/*
 * Activity that shows a map directly in a MapView and draws a marker and a route on it. No
 * fragment manages the view, so each lifecycle callback below is forwarded to it. onCreate hands
 * the saved state to the view and then requests the map asynchronously. onMapReady then adds a
 * titled marker at latitude and longitude zero and a polyline from Melbourne through Adelaide to
 * Perth.
 */
package com.car.control;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Shows a {@link com.google.android.gms.maps.MapView} with a marker and a polyline.
 */
public class RawMapViewDemoActivity extends FragmentActivity implements OnMapReadyCallback {

    private static final LatLng MELBOURNE = new LatLng(-37.81319, 144.96298);
    private static final LatLng SYDNEY = new LatLng(-33.87365, 151.20689);
    private static final LatLng ADELAIDE = new LatLng(-34.92873, 138.59995);
    private static final LatLng PERTH = new LatLng(-31.95285, 115.85734);

    private MapView mapView;

    @Override
    public void onMapReady(GoogleMap map) {
        MarkerOptions options = new MarkerOptions();

        options.position(new LatLng(0d, 0d));
        options.title("Marker");
        map.addMarker(options);

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.add(MELBOURNE, ADELAIDE, PERTH);
        
        map.addPolyline(polylineOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raw_mapview_demo);

        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate with the saved bundle before getMapAsync is called on
        // it.
        mapView.onCreate(savedInstanceState);

        // Sets the callback.
        mapView.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // Teardown callbacks forward to the view before calling super, while start-up callbacks
        // call super first, so the view's state always nests inside the activity's.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the map's state into the same bundle that onCreate later passes back to the view.
        mapView.onSaveInstanceState(outState);
    }
}
