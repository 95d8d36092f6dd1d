/*
 * Sets a ListView's layout height to the summed measured height of every adapter item plus the
 * dividers between them.
 */
package com.belrero.gstbaselib.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtil {
	    public static void setListViewHeight(ListView listView) {
	        /**
	         * 逐项计算每一个item的高度 ,叠加
	         */

	        ListAdapter listAdapter = listView.getAdapter();
	        if (listAdapter == null) {
	            return;
	        }
	        int totalHeight = 0;
	        // Each item view is created fresh, with no recycled view, and measured with
	        // unspecified size specs.
	        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
	            View listItem = listAdapter.getView(i, null, listView);// 获取listview的每一个item
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();// 获取item的高度并相加
	        }

	        ViewGroup.LayoutParams params = listView
	                .getLayoutParams();
	        // There is one divider fewer than there are items. For 3 items of 100px with 2px
	        // dividers, the height is 300 + 4 = 304. With no items, Math.max keeps the height at
	        // 0.
	        params.height = totalHeight
	                + (listView.getDividerHeight() * Math.max(listAdapter.getCount()-1, 0));// 最后加上分割线的总高度
	        listView.setLayoutParams(params);
	    }
}
