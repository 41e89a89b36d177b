/*
 * Builds RawMapViewDemoActivity through setup, checks its map view is a MapView, then drives
 * pause, stop and destroy to show the map's lifecycle runs through without throwing.
 */
package com.car.control;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RawMapViewDemoActivityTest {

	@Test
	public void opensTheMapAndClosesIt() {
		ActivityController<RawMapViewDemoActivity> controller = Robolectric.buildActivity(RawMapViewDemoActivity.class)
				.setup();
		assertTrue(controller.get().findViewById(R.id.map) instanceof MapView);
		controller.pause().stop().destroy();
		assertTrue(controller.get().isDestroyed());
	}
}
