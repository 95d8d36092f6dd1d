package com.belrero.gxetc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.R;

/**
 * 底部拉动加载更多: a list with a hint bar laid over its bottom edge. When the list is scrolled to
 * its last row and the finger keeps dragging up, the bar shows "松开加载更多"; letting go there calls
 * onPullDownLoadMore once. Each such drag asks again, so the caller decides when there is no
 * more and shows its own loading state.
 */
public class LoadMoreListViewFromBottom extends FrameLayout {

	public interface OnRefreshListener {
		void onPullDownLoadMore();
	}

	private ListView listView;
	private View ll_load_more;
	private OnRefreshListener refreshListener;
	private float downY;
	private boolean isPulled = false;
	private final int pullDistance;

	public LoadMoreListViewFromBottom(Context context) {
		this(context, null);
	}

	public LoadMoreListViewFromBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		View bar = LayoutInflater.from(context).inflate(R.layout.view_load_more_footer, this, false);
		ll_load_more = bar.findViewById(R.id.ll_load_more);
		bar.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
		((TextView) bar.findViewById(R.id.tv_load_more)).setText(R.string.widget_pull_load_more);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	/**
	 * 加载完成，收起底部提示
	 */
	public void onRefreshComplete() {
		isPulled = false;
		ll_load_more.setVisibility(View.GONE);
	}

	/**
	 * The list still gets every event; this only watches the drag.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				isPulled = false;
				break;
			case MotionEvent.ACTION_MOVE:
				isPulled = isAtBottom() && downY - ev.getY() > pullDistance;
				ll_load_more.setVisibility(isPulled ? View.VISIBLE : View.GONE);
				break;
			case MotionEvent.ACTION_UP:
				ll_load_more.setVisibility(View.GONE);
				if (isPulled && refreshListener != null) {
					refreshListener.onPullDownLoadMore();
				}
				isPulled = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				ll_load_more.setVisibility(View.GONE);
				isPulled = false;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 列表有数据且最后一行已完整显示
	 */
	private boolean isAtBottom() {
		int count = listView.getCount();
		if (count == 0 || listView.getLastVisiblePosition() != count - 1) {
			return false;
		}
		View last = listView.getChildAt(listView.getChildCount() - 1);
		return last != null && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
