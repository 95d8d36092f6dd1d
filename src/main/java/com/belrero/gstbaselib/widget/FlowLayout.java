/*
 * Wraps children into rows from left to right, measuring each with its margins. It then places
 * them with the same wrap rule, so layout matches measurement, and GONE children are skipped in
 * both passes. relayoutToCompress reorders the children greedily to fill rows better and re-adds
 * them, which triggers a fresh measure and layout. The layout-params overrides give every child
 * MarginLayoutParams, which the margin casts rely on.
 */
package com.belrero.gstbaselib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局：子控件从左到右排列，一行放不下就换行（支持 margin）
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With an UNSPECIFIED width nothing wraps, and all children stay on one line.
        boolean unlimited = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int available = widthSize - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, maxWidth = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A row breaks only when it already holds something, so a child wider than the space
            // still gets a row of its own. Example: with 300 available and widths 120, 120 and
            // 100, the rows are 240 and 100, and the measured width is 240.
            if (!unlimited && lineWidth > 0 && lineWidth + w > available) {
                maxWidth = Math.max(maxWidth, lineWidth);
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
        }
        // Adds the last row, which the loop never closes.
        maxWidth = Math.max(maxWidth, lineWidth);
        height += lineHeight;
        // resolveSize fits the content size to the parent's constraint, for instance capping it
        // under AT_MOST.
        setMeasuredDimension(
                resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Uses the same rule as onMeasure, tested against the right padding edge of the actual
            // bounds. An x past the left padding means the row is not empty.
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // Margins offset only the child's drawn box, while the full width with margins
            // advances x.
            int left = x + lp.leftMargin, top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    /**
     * 重新排列子控件，使每行尽量排满：每行依次放入剩余空间内能放下的最宽的一个。
     * 在下一次布局完成后执行（需要子控件已测量）。
     */
    public void relayoutToCompress() {
        // Posted so it runs after pending layout, when getWidth and the measured widths are set.
        post(new Runnable() {
            @Override
            public void run() {
                compress();
            }
        });
    }

    private void compress() {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Nothing is done before the view has a width, or with fewer than two children.
        if (available <= 0 || getChildCount() < 2) {
            return;
        }
        List<View> rest = new ArrayList<View>();
        // All children are taken, GONE ones too, using their last measured widths.
        for (int i = 0; i < getChildCount(); i++) {
            rest.add(getChildAt(i));
        }
        List<View> ordered = new ArrayList<View>();
        while (!rest.isEmpty()) {
            int left = available;
            boolean rowEmpty = true;
            while (true) {
                View best = null;
                int bestWidth = -1;
                for (View v : rest) {
                    int w = widthWithMargins(v);
                    // An empty row takes the widest remaining child even if it overflows, and
                    // later picks must fit what is left. Ties keep the earlier child. Example:
                    // with 300 available and widths 200, 150, 90 and 60, the order becomes 200,
                    // 90, 150, 60.
                    if ((rowEmpty || w <= left) && w > bestWidth) {
                        best = v;
                        bestWidth = w;
                    }
                }
                if (best == null) {
                    break;
                }
                ordered.add(best);
                rest.remove(best);
                left -= bestWidth;
                rowEmpty = false;
            }
        }
        // Removing and re-adding each child with its own params applies the new order and requests
        // a new layout.
        removeAllViews();
        for (View v : ordered) {
            addView(v, v.getLayoutParams());
        }
    }

    private int widthWithMargins(View v) {
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        return v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Accepting only MarginLayoutParams keeps the casts in measure, layout and compress valid.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
