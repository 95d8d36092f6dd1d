/*
 * Each instance builds a bottom popup once and reuses it: initPopupWindow inflates the view, wires
 * the close and row clicks, and binds an adapter to an internal list that showPopupWindow refills
 * before each show. The static part keeps at most one tip dialog in a static field and closes any
 * previous one before showing the next. Confirm dialogs are passed to the base library's helper of
 * the same name.
 */
package com.belrero.gxetc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.PopCommonAdapter;
import com.belrero.gxetc.widget.ShowTipsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Instance: a bottom list picker (initPopupWindow once, then showPopupWindow with the rows).
 * Static: the shared confirm dialog and tip dialog.
 */
public class DialogHelper {
    private LinearLayout ll_popup;
    private RelativeLayout rl_pop_parent;
    private PopupWindow popupWindow;
    private Activity activity;
    /**
     * The adapter's backing list; it is refilled in place so the adapter never has to be replaced.
     */
    private List<String> msgslist = new ArrayList<>();
    private PopCommonAdapter adapter;

    /**
     * Must run before showPopupWindow, which uses popupWindow, adapter and the views set here; the
     * listener gets the tapped row's position before the popup closes.
     */
    public void initPopupWindow(Activity activity, String title, final Itemclick linsten) {
        this.activity = activity;
        popupWindow = new PopupWindow(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.pop_common, null);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置背景后返回键才能关闭
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Focusable lets the popup take key events such as back, and taps outside do not close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(view);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        rl_pop_parent = (RelativeLayout) view.findViewById(R.id.rl_pop_parent);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(title);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ListView lv_pop = (ListView) view.findViewById(R.id.listview);
        // Bound to msgslist itself, so later changes to that list show after notifyDataSetChanged.
        adapter = new PopCommonAdapter(activity, msgslist);
        lv_pop.setAdapter(adapter);
        lv_pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the index in the list last given to showPopupWindow
                linsten.OnItemClickListener(position);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * The rows are copied, so the caller may change its list afterwards.
     */
    public void showPopupWindow(List<String> list) {
        msgslist.clear();
        msgslist.addAll(list);
        adapter.notifyDataSetChanged();
        // Shown at the bottom, full width as set in initPopupWindow, with the slide-in animation
        // started on the content.
        popupWindow.showAtLocation(rl_pop_parent, Gravity.BOTTOM, 0, 0);
        ll_popup.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_push_bottom_in));
    }

    public interface Itemclick {
        void OnItemClickListener(int position);
    }

    /**
     * Static, so one tip shows at a time across all screens; it holds its Context until
     * closeDialog clears it.
     */
    private static ShowTipsDialog dialog;

    /**
     * An empty btnText shows "我知道了". The listener must close the dialog itself (closeDialog).
     * A tip still showing is replaced.
     */
    public static void showTips(Context context, String msg, String btnText, int iconId, View.OnClickListener onClickListener) {
        closeDialog();
        dialog = new ShowTipsDialog(context, R.style.baseCustomDialog);
        dialog.initLoading(msg, btnText, iconId, onClickListener);
        dialog.show();
    }

    /**
     * The field is cleared even when the dialog is already hidden, so calling this again does
     * nothing more.
     */
    public static void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * firstText goes with firstClick and secondText with secondClick.
     */
    public static void showComfirmDialog(Context context, String firstText, String secondText, String msg,
                                         ComfirmDialog.DialogOnclick firstClick, ComfirmDialog.DialogOnclick secondClick) {
        // Passes straight through to the base library helper with the arguments in the same order.
        com.belrero.gstbaselib.util.DialogHelper.showComfirmDialog(context, firstText, secondText, msg, firstClick, secondClick);
    }
}
