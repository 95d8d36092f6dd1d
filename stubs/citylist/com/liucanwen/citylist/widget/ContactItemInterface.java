// Stand-in for the citylist ContactItemInterface: an entry of the list, with its index key, shown text and code.
package com.liucanwen.citylist.widget;

public interface ContactItemInterface {
    /** The key the list sorts and groups by (e.g. the pinyin of the name). */
    String getItemForIndex();

    String getDisplayInfo();

    String getCode();
}
