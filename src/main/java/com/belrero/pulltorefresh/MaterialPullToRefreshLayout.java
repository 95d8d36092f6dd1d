package com.belrero.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 下拉刷新，头部为一个 Material 风格的圆形进度条
 */
public class MaterialPullToRefreshLayout extends PtrFrameLayout {

    public MaterialPullToRefreshLayout(Context context) {
        this(context, null);
    }

    public MaterialPullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout header = new FrameLayout(context);
        int padding = (int) (12 * density);
        header.setPadding(0, padding, 0, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        int size = (int) (36 * density);
        header.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        setHeaderView(header);
    }
}
