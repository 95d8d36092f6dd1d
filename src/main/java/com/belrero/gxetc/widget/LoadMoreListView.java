package com.belrero.gxetc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.belrero.gxetc.R;

/**
 * 分页加载列表: when the last row comes into view, onLoadMore is called once and a "正在加载…"
 * footer shows. The caller ends that load with setLoadComplete() or setCanLoadMore(...).
 * An empty list never asks for more, so the first page is the caller's own request.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private View ll_load_more;
	private OnLoadMoreListener loadMoreListener;
	private boolean canLoadMore = true;
	private boolean isLoading = false;

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		View footer = LayoutInflater.from(context).inflate(R.layout.view_load_more_footer, this, false);
		// 隐藏的是footer里面的内容，footer本身一直在，高度为0
		ll_load_more = footer.findViewById(R.id.ll_load_more);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setLoadMoreListener(OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	/**
	 * Ends the current load too: true lets the next arrival at the end load again, false stops
	 * loading more until set back to true.
	 */
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		isLoading = false;
		ll_load_more.setVisibility(View.GONE);
	}

	/**
	 * 本次加载结束，隐藏footer
	 */
	public void setLoadComplete() {
		isLoading = false;
		ll_load_more.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Also called after each layout, so a page that does not fill the screen loads the next one.
		int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		if (loadMoreListener != null && canLoadMore && !isLoading && dataCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			isLoading = true;
			// Run after the current layout pass, which is where onScroll may come from.
			post(new Runnable() {
				@Override
				public void run() {
					ll_load_more.setVisibility(View.VISIBLE);
					loadMoreListener.onLoadMore();
				}
			});
		}
	}
}
