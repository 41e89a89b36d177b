package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout{

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  //以测得的高度作为宽和高，使布局为正方形
	  setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	/**
	 * 注意：一定要先setMeasuredDimension(int, int)确定了本View的宽、高后，才能调用getMeasuredWidth()获取View的宽度
	 */	
	 int measuredWidth = getMeasuredWidth();
	 // Both specs come from the measured height, so the layout is square with side equal to the
	 // height. Offered 300x400, it measures 400x400. A parent that leaves the height unspecified
	 // (a list, grid or scroll view) gets instead a square as wide as the measured width.
	 int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? measuredWidth : getMeasuredHeight();
	 int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
	 super.onMeasure(childWidthMeasureSpec, childWidthMeasureSpec);
	}
}
