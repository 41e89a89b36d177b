/*
 * A compound tab view that inflates tab_page_view to show an icon, a label and a red notification
 * dot. Each constructor reads three optional resource ids from the TabPage styled attributes, then
 * initViews inflates the layout and applies the normal icon and the text. setTabSelect switches
 * the icon and text color for the selection state, and setNofifyFlag shows or hides the dot.
 */
package com.car.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TabPageView extends RelativeLayout {
    private ImageView imageView;
    private ImageView redPointView;
    private TextView textView;
    /**
     * These ids keep -1 when the attribute is absent, and initViews checks that value before
     * applying them.
     */
    private int normalResId = -1;
    private int selectedResId = -1;
    private int textResId = -1;

    public TabPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // -1 means the attribute was not set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabPage);
        this.normalResId = a.getResourceId(R.styleable.TabPage_tabNormalIcon, -1);
        this.selectedResId = a.getResourceId(R.styleable.TabPage_tabSelectedIcon, -1);
        this.textResId = a.getResourceId(R.styleable.TabPage_tabText, -1);
        // The ids are already copied into fields, so the array is recycled before the views are
        // built.
        a.recycle();
        initViews();
    }

    /**
     * Same attribute reading as the three-argument constructor, using the default style.
     */
    public TabPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabPage);
        this.normalResId = a.getResourceId(R.styleable.TabPage_tabNormalIcon, -1);
        this.selectedResId = a.getResourceId(R.styleable.TabPage_tabSelectedIcon, -1);
        this.textResId = a.getResourceId(R.styleable.TabPage_tabText, -1);
        a.recycle();
        initViews();
    }

    private void initViews() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab_page_view, this);
        this.imageView = (ImageView) findViewById(R.id.tab_imageview);
        this.redPointView = (ImageView) findViewById(R.id.tab_imageview_redpoint);
        if (this.normalResId != -1) {
            this.imageView.setImageResource(this.normalResId);
        }
        this.textView = (TextView) findViewById(R.id.tab_text);
        if (this.textResId != -1) {
            this.textView.setText(this.textResId);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden dot takes no layout space.
     */
    public void setNofifyFlag(boolean flag) {
        if (flag) {
            this.redPointView.setVisibility(View.VISIBLE);
        } else {
            this.redPointView.setVisibility(View.GONE);
        }
    }

    /**
     * The text color changes on every call, photo_color when selected and grey otherwise, even
     * when no icons were set.
     */
    public void setTabSelect(boolean isSelected) {
        if (isSelected) {
            if (this.normalResId != -1) {
                this.imageView.setImageResource(this.selectedResId);
            }
            this.textView.setTextColor(getResources().getColor(R.color.photo_color));
        } else {
            if (this.normalResId != -1) {
                this.imageView.setImageResource(this.normalResId);
            }
            this.textView.setTextColor(getResources().getColor(R.color.grey));
        }
    }
}
