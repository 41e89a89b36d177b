package com.car.control.carlife;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A CarLife page; a view opened over it (such as the share sheet) is its current view until closed.
 */
public class CarLifeView extends RelativeLayout {
	private CarLifeView curCarLifeView;

	public CarLifeView(Context context) {
		super(context);
	}

	public CarLifeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurCarLifeView(CarLifeView view) {
		curCarLifeView = view;
	}
}
