/*
 * Builds CarShareActivity through its full startup under Robolectric and checks that the first
 * view of its layout is a "Car share" label.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarShareActivityTest {

	@Test
	public void opensWithItsLayout() {
		CarShareActivity activity = Robolectric.setupActivity(CarShareActivity.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 of android.R.id.content is the root view that the activity set as its content.
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		assertEquals("Car share", ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
