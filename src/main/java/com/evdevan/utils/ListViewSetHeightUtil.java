/*
 * Adds up the measured heights of every row the list's adapter produces, plus the dividers between
 * the rows.
 */
package com.evdevan.utils;

import android.view.View;
import android.widget.ListAdapter;

import com.evdevan.view.XListView;

/**
 * 计算列表全部内容的高度。
 */
public class ListViewSetHeightUtil {

	public static int getXListViewHeight(XListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		// Example: 3 rows of 40 with a divider of 1 give 120 + 2 = 122.
		return totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
	}
}
