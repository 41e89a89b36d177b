/*
 * Plain activity that shows the car-share layout and adds no further behavior.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.os.Bundle;

import com.car.control.R;

public class CarShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_share);
        getActionBar();
    }
}
