/*
 * Builds one clickable text row per item, with a one-pixel line between neighbouring rows, plus a
 * cancel button. It pins the window full-width to the screen bottom. Clicks read the listener at
 * click time, so setListener may be called after construction. With no listener, an item click
 * only closes the dialog and cancel does nothing.
 */
package com.belrero.gxetc.dialog_folder;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrero.gxetc.R;

/**
 * 底部弹出的选择框：每个选项一行，最下面是取消按钮。
 * 点击选项后先关闭弹框再回调 onBtnItemClick(index)；取消按钮只回调 onCancelBtnClick，由调用方关闭。
 */
public class BottomSelectorPopDialog extends Dialog {

    private Listener mListener;

    public interface Listener {
        void onBtnItemClick(int index);

        void onCancelBtnClick();
    }

    public BottomSelectorPopDialog(Context context, CharSequence[] items, int itemTextColor) {
        super(context, R.style.bottom_selector_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_selector, null);
        LinearLayout ll_items = (LinearLayout) view.findViewById(R.id.ll_items);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_bottom_cancel);
        // An empty items array leaves only the cancel button.
        for (int i = 0; i < items.length; i++) {
            // Copied to a final local, so each click handler reports its own row index.
            final int index = i;
            // Separators go before every row but the first, so n items give n minus one lines.
            if (i > 0) {
                View line = new View(context);
                line.setBackgroundResource(R.color.widget_line);
                ll_items.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            // Inflated against ll_items without attaching, so the row gets that parent's layout
            // params, which addView then uses.
            TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.item_bottom_selector, ll_items, false);
            item.setText(items[i]);
            item.setTextColor(itemTextColor);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onBtnItemClick(index);
                    }
                }
            });
            ll_items.addView(item);
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancelBtnClick();
                }
            }
        });
        setContentView(view);
        // 宽度铺满屏幕，贴在底部
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
}
