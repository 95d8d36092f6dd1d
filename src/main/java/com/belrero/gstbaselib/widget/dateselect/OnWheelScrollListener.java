/*
 * Fired once per WheelView scroll session: at its start and after alignment.
 */
package com.belrero.gstbaselib.widget.dateselect;

/**
 * 滚轮滚动的开始与结束回调
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
