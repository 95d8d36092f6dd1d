// Stand-in for the citylist CityAdapter: sorts the items in place by index key and shows each with a letter header (rows built in code).
package com.liucanwen.citylist.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.liucanwen.citylist.widget.ContactItemInterface;

import java.util.Collections;
import java.util.List;

public class CityAdapter extends ArrayAdapter<ContactItemInterface> {
    private boolean inSearchMode;

    /** The row layout id is accepted but rows are built in code; the list is sorted in place. */
    public CityAdapter(Context context, int rowLayout, List<ContactItemInterface> items) {
        super(context, rowLayout, items);
        Collections.sort(items, (a, b) -> key(a).compareTo(key(b)));
    }

    public void setInSearchMode(boolean inSearchMode) {
        this.inSearchMode = inSearchMode;
    }

    private static String key(ContactItemInterface item) {
        String k = item.getItemForIndex();
        return k == null ? "" : k.toUpperCase();
    }

    /** The header letter of an item: the first letter of its key, or "#" when that is not A-Z. */
    private static String section(ContactItemInterface item) {
        String k = key(item);
        char c = k.isEmpty() ? '#' : k.charAt(0);
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
            TextView header = new TextView(getContext());
            header.setBackgroundColor(Color.LTGRAY);
            header.setPadding(pad, pad / 3, pad, pad / 3);
            TextView name = new TextView(getContext());
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setPadding(pad, pad, pad, pad);
            row.addView(header);
            row.addView(name);
        }
        ContactItemInterface item = getItem(position);
        String section = section(item);
        boolean first = position == 0 || !section.equals(section(getItem(position - 1)));
        TextView header = (TextView) row.getChildAt(0);
        header.setText(section);
        header.setVisibility(!inSearchMode && first ? View.VISIBLE : View.GONE);
        ((TextView) row.getChildAt(1)).setText(item.getDisplayInfo());
        return row;
    }
}
