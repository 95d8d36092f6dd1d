/*
 * Draws the adapter's items as rows around the centre line, shifted by offset, and turns drags and
 * flings into changes of offset. doScroll is the one place that converts offset into item moves
 * and clamps at both ends. Drags call it directly, while flings and the snap animation feed it
 * through the Scroller in computeScroll. When motion stops, justify animates the remaining offset
 * to zero or to a full row, and only then are listeners told the session finished.
 */
package com.belrero.gstbaselib.widget.dateselect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下滚动选择的滚轮：中间一行为当前项，拖动或快速滑动后自动对齐到最近的一项。
 */
public class WheelView extends View {
    private ArrayWheelAdapter<?> adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    /** 内容相对当前项的偏移(像素)，向下为正 */
    private int offset = 0;
    private int lastScrollY;
    /**
     * scrolling marks an open session, so listeners get one start and one finish. justifying marks
     * that the Scroller is running the snap rather than a fling.
     */
    private boolean scrolling, justifying;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        linePaint.setColor(0xFFCCCCCC);
        linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling or snap in progress, so the finger takes over.
                scroller.forceFinished(true);
                justifying = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the previous position minus the current one. Negating it makes a
                // downward drag a positive delta, which moves toward earlier items.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                // Flings start at zero, so the last read position is reset for the deltas in
                // computeScroll.
                lastScrollY = 0;
                int max = getItemHeight() * getItemsCount();
                // Travel is limited to one full list height in either direction.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -max, max);
                invalidate();
                return true;
            }
        });
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        scroller.forceFinished(true);
        offset = 0;
        // Out-of-range indexes are clamped. The jump is immediate and fires no scroll listeners.
        currentItem = Math.max(0, Math.min(index, count - 1));
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        float textSize = adapter == null ? 18 * getResources().getDisplayMetrics().scaledDensity : adapter.getTextSizePx();
        // Rows are twice the text size. With no adapter, the text size falls back to 18 sp.
        return (int) (textSize * 2);
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener l : scrollingListeners) {
                l.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener l : scrollingListeners) {
                l.onScrollingFinished(this);
            }
        }
    }

    /**
     * 偏移满一行就换当前项，到头/到尾后不再越界
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        offset += delta;
        // Integer division truncates toward zero, so only whole rows change the item. Example:
        // with a row of 48, item 3 and offset 100, the result is item 1 with offset 4.
        int pos = currentItem - offset / itemHeight;
        pos = Math.max(0, Math.min(pos, count - 1));
        offset -= (currentItem - pos) * itemHeight;
        currentItem = pos;
        // Content cannot be pulled further down at the first item or further up at the last, so
        // that overscroll is dropped.
        if ((currentItem == 0 && offset > 0) || (currentItem == count - 1 && offset < 0)) {
            offset = 0;
        }
        invalidate();
    }

    /**
     * 滚动停下后对齐到最近的一项
     */
    private void justify() {
        if (offset == 0) {
            finishScrolling();
            return;
        }
        int half = getItemHeight() / 2;
        int target;
        // More than half a row away, the wheel scrolls the rest of the row so that doScroll moves
        // to the neighbour; otherwise it returns. Example: with a row of 100 and offset 70, it
        // scrolls 30 more and lands on the previous item.
        if (offset > half) {
            target = getItemHeight() - offset;
        } else if (offset < -half) {
            target = -getItemHeight() - offset;
        } else {
            target = -offset;
        }
        justifying = true;
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, target, 200);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // Applies only the change since the last frame, since doScroll adds to offset.
            doScroll(y - lastScrollY);
            lastScrollY = y;
            if (!scroller.isFinished()) {
                invalidate();
                return;
            }
            // The end of a snap clears any leftover offset and closes the session. The end of a
            // fling goes on to the snap.
            if (justifying) {
                justifying = false;
                offset = 0;
                finishScrolling();
            } else {
                justify();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed, but ignored, when the wheel is disabled or empty.
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        int action = event.getAction();
        // A fling is handled by the detector and starts the Scroller, so its snap comes from
        // computeScroll. A plain release after a drag is snapped here.
        if (!gestureDetector.onTouchEvent(event) && scroller.isFinished()
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits visibleItems rows, for example five rows of 108 px plus padding. The
        // width follows the parent's spec.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        int centerY = getHeight() / 2;
        textPaint.setTextSize(adapter.getTextSizePx());
        textPaint.setColor(adapter.getTextColor());
        int gravity = adapter.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        float x;
        if (gravity == Gravity.LEFT) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft();
        } else if (gravity == Gravity.RIGHT) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight();
        } else {
            textPaint.setTextAlign(Paint.Align.CENTER);
            x = getWidth() / 2f;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline so the text is centred vertically on each row's y.
        float baseline = -(fm.ascent + fm.descent) / 2;
        // Covers half the height plus one row on each side, so rows moving in during an offset are
        // drawn. Example: a height of 540 with rows of 108 gives centre 270 and rows from -3 to 3.
        int range = centerY / itemHeight + 1;
        for (int i = -range; i <= range; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            // 离中间越远越淡
            float distance = Math.min(1f, Math.abs(y - centerY) / (float) (itemHeight * (range + 1)));
            // Alpha falls from 255 at the centre to a floor of 51. A row two below the centre,
            // with range 3, gets distance 0.5 and alpha 153.
            textPaint.setAlpha((int) (255 * (1 - distance * 0.8f)));
            canvas.drawText(adapter.getItemText(index).toString(), x, y + baseline, textPaint);
        }
        // The two lines bound the centre row, which holds the current item.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }
}
