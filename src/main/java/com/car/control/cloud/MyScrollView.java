/*
 * A ScrollView that passes each scroll change to one optional listener after the normal handling.
 * A new listener replaces the old one, and null stops forwarding; MessageView uses the y value to
 * detect reaching the top.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	public interface ScrollViewListener {

		void onScrolled(MyScrollView scrollView, int x, int y, int oldx,
				int oldy);
	}

	private ScrollViewListener scrollListener = null;

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollListener != null) {
			scrollListener.onScrolled(this, x, y, oldx, oldy);
		}
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		scrollListener = listener;
	}

}
