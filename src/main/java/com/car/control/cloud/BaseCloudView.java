package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.car.control.R;

/**
 * A view the cloud page opens over its own content (the root cloud view): it slides in over it and
 * out again. The cloud page hands it the options menu and back; each has a default body, so a view
 * overrides only what it uses, under any of the names the views use for it.
 */
public class BaseCloudView extends FrameLayout {
	protected Context mContext;
	private View rootCloudView;

	public BaseCloudView(Context context) {
		super(context);
		mContext = context;
	}

	public BaseCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public BaseCloudView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void setRootCloudView(View rootCloudView) {
		this.rootCloudView = rootCloudView;
	}

	@Override
	public void setVisibility(int visibility) {
		if (getVisibility() != visibility && rootCloudView != null) {
			boolean shown = visibility == View.VISIBLE;
			setAnimation(AnimationUtils.loadAnimation(getContext(), shown ? R.anim.cloudview_enter : R.anim.cloudview_exit));
			rootCloudView.startAnimation(AnimationUtils.loadAnimation(getContext(),
					shown ? R.anim.root_cloudview_exit : R.anim.root_cloudview_enter));
		}
		super.setVisibility(visibility);
		if (visibility != View.VISIBLE) {
			onPageHidden();
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		return onCreateMenu(inflater, menu);
	}

	public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
		return inflateMenu(inflater, menu);
	}

	public boolean inflateMenu(MenuInflater inflater, Menu menu) {
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemSelected(item);
	}

	public boolean onMenuItemSelected(MenuItem item) {
		return false;
	}

	/** True when the view used the back press itself and stays open. */
	public boolean onBackPressed() {
		return allowsBackPress();
	}

	public boolean allowsBackPress() {
		return false;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/** The view was hidden. */
	public void onPageHidden() {
	}

	/** The cloud page goes away. */
	public void onDetached() {
	}
}
