package com.belrero.gxetc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 分页加载列表（没有脚部，也没有头部，位置即数据下标）: like LoadMoreListView, the listener is
 * called once when the last row comes into view, and setLoadComplete()/setCanLoadMore(...) end
 * that load. Load-more is off until setCanLoadMore(true).
 */
public class LoadMoreListViewWithoutFoot extends ListView implements AbsListView.OnScrollListener {

	private LoadMoreListView.OnLoadMoreListener loadMoreListener;
	private boolean canLoadMore = false;
	private boolean isLoading = false;

	public LoadMoreListViewWithoutFoot(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setLoadMoreListener(LoadMoreListView.OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		isLoading = false;
	}

	public void setLoadComplete() {
		isLoading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loadMoreListener != null && canLoadMore && !isLoading && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			isLoading = true;
			post(new Runnable() {
				@Override
				public void run() {
					loadMoreListener.onLoadMore();
				}
			});
		}
	}
}
