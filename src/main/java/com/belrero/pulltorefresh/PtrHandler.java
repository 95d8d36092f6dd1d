package com.belrero.pulltorefresh;

import android.view.View;

/**
 * 下拉刷新的回调
 */
public interface PtrHandler {

    /**
     * Asked when a downward pull starts; false leaves the gesture to the content.
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /**
     * The pull passed the header height and was let go, or autoRefresh was called. The host ends
     * it with refreshComplete().
     */
    void onRefreshBegin(PtrFrameLayout frame);
}
