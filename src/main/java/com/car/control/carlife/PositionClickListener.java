/*
 * Click listener that reads an Integer tag stored under each given id on a fixed view and passes
 * those positions, with the clicked view, to the abstract onPositionClick.
 */
package com.car.control.carlife;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;

public abstract class PositionClickListener implements View.OnClickListener {
	private int[] tagIds;
	private View view;

	/**
	 *
	 * @param view 当前可视区域
	 * @param ids 孩子视图相关的id
	 */
	public PositionClickListener (View view, int... ids) {
		this.view = view;
		tagIds = ids;
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	@Override
	public void onClick(View v) {
		int[] pos = new int[tagIds.length];
		for (int i=0; i<tagIds.length; i++) {
			// Each tag must hold an Integer; at least one id is needed, since pos[0] is logged.
			pos[i] = (Integer) view.getTag(tagIds[i]);
		}

		Log.d("OnConvertViewClick", "positions:"+pos[0]);
		onPositionClick(v, pos);
	}

	public abstract void onPositionClick(View clickItem, int... pos);
}
