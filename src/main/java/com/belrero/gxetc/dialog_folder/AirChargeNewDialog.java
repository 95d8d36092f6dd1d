/*
 * Shows a bottom popup list of ChargeSelectDto items, plus static helpers for a shared tips dialog
 * and a confirm dialog. initPopupWindow must run first, because it creates popupWindow and
 * adapter. showPopupWindow then refills the list the adapter holds, passes the recharge flag on,
 * and shows the popup with a slide-in animation. An item click reports its position to the
 * Itemclick listener, then dismisses or keeps the popup based on the recharge flags.
 */
package com.belrero.gxetc.dialog_folder;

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

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.AirChargeSelectAdapter;
import com.belrero.gxetc.model.ChargeSelectDto;
import com.belrero.gxetc.widget.ShowTipsDialog;

import java.util.ArrayList;
import java.util.List;

public class AirChargeNewDialog {
    private LinearLayout ll_popup;
    private RelativeLayout rl_pop_parent;
    private PopupWindow popupWindow;
    Activity activity;
    ListView lv_pop;
    /**
     * The adapter receives this same list instance. showPopupWindow changes it in place, so the
     * adapter sees new rows without being rebuilt.
     */
    List<ChargeSelectDto> msgslist = new ArrayList<>();
    AirChargeSelectAdapter adapter;
    boolean isShowIcon = false;
    boolean isHavaRecharge = false;
    boolean isCanRecharge = false;
    boolean isNewChargePage = false;

    public void initPopupWindow(Activity activity, String title, final boolean isShowIcon, boolean isNewChargePage,
                                final boolean isHaveRecharge, final Itemclick linsten) {
        this.activity = activity;
        this.isShowIcon = isShowIcon;
        this.isNewChargePage = isNewChargePage;
        isHavaRecharge = isHaveRecharge;
        // Reset on every init, so recharging counts as not allowed until showPopupWindow supplies
        // the real flag.
        isCanRecharge = false;
        popupWindow = new PopupWindow(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.pop_common, null);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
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
        lv_pop = (ListView) view.findViewById(R.id.listview);

        // Only the new-charge-page adapter receives the icon and recharge flags; the other adapter
        // receives just the list. isCanRecharge is still false here.
        if (isNewChargePage) {
            adapter = new AirChargeSelectAdapter(this.activity, msgslist, isShowIcon, isHaveRecharge, isCanRecharge);
        } else {
            adapter = new AirChargeSelectAdapter(this.activity, msgslist);
        }
        lv_pop.setAdapter(adapter);
        lv_pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before the dismiss decision, so it fires even when the popup
                // stays open. isHaveRecharge is the captured parameter. isCanRecharge is the
                // field, so it reflects the latest showPopupWindow call. For example, with
                // isHaveRecharge true and isCanRecharge false, position 0 keeps the popup open and
                // position 2 closes it.
                linsten.OnItemClickListener(position);
                // the first item stays open while recharging is not yet allowed
                if (isHaveRecharge) {
                    if (isCanRecharge) {
                        popupWindow.dismiss();
                    } else {
                        if (position == 0) {
                            return;
                        } else {
                            popupWindow.dismiss();
                        }
                    }
                } else {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Requires initPopupWindow to have run; until then adapter and popupWindow are null and this
     * call throws.
     */
    public void showPopupWindow(List<ChargeSelectDto> list, boolean isCanRecharge) {
        msgslist.clear();
        msgslist.addAll(list);
        this.isCanRecharge = isCanRecharge;
        LogUtils.LogError("lenita","showPopupWindow() method isCanRecharge = " + isCanRecharge);
        adapter.setIsCanRecharge(isCanRecharge);
        adapter.notifyDataSetChanged();
        popupWindow.showAtLocation(rl_pop_parent, Gravity.BOTTOM, 0, 0);
        ll_popup.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_push_bottom_in));
    }

    /**
     * Does nothing if initPopupWindow never ran or the popup is already hidden.
     */
    public void hidePopupWindow() {
        LogUtils.LogError("lenita","hidePopupWindow() method");
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    public interface Itemclick {
        void OnItemClickListener(int position);
    }

    /**
     * One static instance shared by every caller of showTips and closeDialog.
     */
    private static ShowTipsDialog dialog;

    /**
     * Only the first call, or the first after the owning activity finishes, builds the dialog with
     * its context, title and message. Other calls reuse it and ignore new arguments. Any exception
     * is swallowed, so the tip may just not appear.
     */
    public static void showTips(Context mContext, String title, String msg, int animatorID, View.OnClickListener leftOnclickListener) {

        try {
            // A dialog built from a non-Activity context has no owner activity, so this check
            // never drops it.
            if (dialog != null && dialog.getOwnerActivity() != null && dialog.getOwnerActivity().isFinishing()) {
                dialog = null;
            }
            if (dialog == null) {
                dialog = new ShowTipsDialog(mContext, R.style.baseCustomDialog);
                if (mContext instanceof Activity) {
                    dialog.setOwnerActivity((Activity) mContext);
                }
                dialog.initLoading(title, msg, animatorID, leftOnclickListener);
                dialog.setCanceledOnTouchOutside(false);
            }
            // A dialog that is already visible is left alone, so repeated calls do not show it
            // twice.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {


        }
    }


    /**
     * Dismisses without clearing the reference, so the next showTips shows the same dialog with
     * its first title and message.
     */
    public static void closeDialog() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static ComfirmDialog comfirmDialog;

    /**
     * Any confirm dialog still showing is dismissed and replaced. Each call builds a new
     * ComfirmDialog with the given texts and click handlers.
     */
    public static void showComfirmDialog(Context context, String text1, String text2, String text3, ComfirmDialog.DialogOnclick firstClick, ComfirmDialog.DialogOnclick secondClick) {
        if (comfirmDialog != null) {
            if (comfirmDialog.isShowing()) {
                comfirmDialog.dismiss();
            }
        }
        comfirmDialog = new ComfirmDialog(context);
        comfirmDialog.setButtonText(text1, text2);
        comfirmDialog.setperClick(secondClick, firstClick);
        comfirmDialog.showDialog(text3);
    }
}
