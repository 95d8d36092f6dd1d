/*
 * Fills a FlowLayout with one tappable text tag per history keyword and reports taps through a
 * callback interface. Each tag is styled in code and appended in list order. The layout is asked
 * to relayout after every addition.
 */
package com.belrero.gstbaselib.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrero.gstbaselib.widget.FlowLayout;
import com.belrero.gxetc.R;
import com.belrero.lib.sys.SystemUtil;

import java.util.List;

public class DataUtil {
    public static void showHistoryKeywords(Context context, FlowLayout flowLayout,
                                           List<String> keywords, HistoryKeywordClickCallback callback){
        // One layout-params object, 30dp high with 10dp side margins, is built once before the
        // loop and shared by every tag.
        int Height = SystemUtil.dip2px(context, 30);
        ViewGroup.MarginLayoutParams params =
                new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Height);
        int margin = SystemUtil.dip2px(context, 10);
        params.setMargins(margin, 0, margin, 0);

        // Tags are appended after whatever the layout already holds, since nothing is removed
        // first, and an empty list adds nothing.
        for (int i = 0; i < keywords.size(); i++) {
            // The final copy lets each click listener report its own keyword rather than a shared
            // loop variable.
            final String keyword = keywords.get(i);
            TextView textView = new TextView(context);
            textView.setText(keyword);
            int padding = SystemUtil.dip2px(context, 15);
            textView.setPadding(padding, 0, padding, 0);
            textView.setTextColor(ColorStateList.valueOf(context.getResources().getColor(R.color.darkgray)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText(keyword);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setLines(1);
            textView.setBackgroundResource(R.drawable.bg_roundretangle_stroke_tag);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is only invoked at tap time, so it must be non-null by the time
                    // a tag is tapped.
                    callback.doSearch(keyword);
                }
            });
            flowLayout.addView(textView, params);
            flowLayout.relayoutToCompress();
        }
    }

    /**
     * Implemented by the caller to run a search for the tapped keyword.
     */
    public interface HistoryKeywordClickCallback {
        void doSearch(String keyword);
    }
}
