// Stand-in for the citylist ContactListViewImpl: a ListView of contact items whose fast-scroll index is hidden in search mode.
package com.liucanwen.citylist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ContactListViewImpl extends ListView {
    private boolean fastScroll;

    public ContactListViewImpl(Context context) {
        super(context);
    }

    public ContactListViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        fastScroll = enabled;
        super.setFastScrollEnabled(enabled);
    }

    public void setInSearchMode(boolean inSearchMode) {
        super.setFastScrollEnabled(fastScroll && !inSearchMode);
    }
}
