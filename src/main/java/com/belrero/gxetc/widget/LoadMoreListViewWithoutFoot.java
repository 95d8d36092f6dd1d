package com.belrero.gxetc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 分页加载列表（没有脚部，也没有头部，位置即数据下标）. Its one user loads a single page, so it only
 * takes the end of loading: setCanLoadMore(false) and setLoadComplete().
 */
public class LoadMoreListViewWithoutFoot extends ListView {

	private boolean canLoadMore = false;
	private boolean isLoading = false;

	public LoadMoreListViewWithoutFoot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		isLoading = false;
	}

	public void setLoadComplete() {
		isLoading = false;
	}
}
