package com.car.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's content: the pages, one shown at a time, and a tab for each below them.
 */
public class CarAssistMainView extends FrameLayout {
	private final List<IPagerView> pages = new ArrayList<IPagerView>();
	private final List<TabPageView> tabs = new ArrayList<TabPageView>();
	private int current = -1;
	private OnPageChangeListener listener;

	public interface OnPageChangeListener {
		void onPageChanged(IPagerView from, IPagerView to);
	}

	public CarAssistMainView(Context context) {
		this(context, null);
	}

	public CarAssistMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.car_assist_main, this);
		ViewGroup pageGroup = (ViewGroup) findViewById(R.id.pages);
		ViewGroup tabGroup = (ViewGroup) findViewById(R.id.tabs);
		for (int i = 0; i < pageGroup.getChildCount(); i++) {
			if (pageGroup.getChildAt(i) instanceof IPagerView) {
				pages.add((IPagerView) pageGroup.getChildAt(i));
			}
		}
		for (int i = 0; i < tabGroup.getChildCount(); i++) {
			final int index = tabs.size();
			TabPageView tab = (TabPageView) tabGroup.getChildAt(i);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentPage(index);
				}
			});
			tabs.add(tab);
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public List<IPagerView> getPages() {
		return pages;
	}

	public IPagerView getCurrentPage() {
		return current < 0 ? null : pages.get(current);
	}

	public TabPageView getTab(int index) {
		return tabs.get(index);
	}

	public void setCurrentPage(int index) {
		if (index == current) {
			return;
		}
		IPagerView from = getCurrentPage();
		current = index;
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
			tabs.get(i).setTabSelect(i == index);
		}
		if (listener != null) {
			listener.onPageChanged(from, pages.get(index));
		}
	}
}
