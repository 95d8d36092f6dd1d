/*
 * A full-width tip dialog that shows itself from the two-argument constructor. Tapping the
 * container dismisses it, and any dismissal then finishes the hosting activity.
 */
package com.belrero.gxetc.dialog_folder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrero.gxetc.R;

public class TipClickDismissDialog extends Dialog {

    Context context;
    public TipClickDismissDialog(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Callers only construct the dialog, since the constructor calls show() itself. context must
     * be an Activity, because the dismiss handler casts it.
     */
    public TipClickDismissDialog(Context context ,String tip) {
        super(context, R.style.tip_click_dialog);
        this.context = context;
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view = mLayoutInflater.inflate(R.layout.dialog_tip_click_dismiss, null);
        setContentView(view);
        // Called after setContentView to make the window fill the width and fit its content in
        // height.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.layout_container_tip);
        TextView tv_tip_text = (TextView) view.findViewById(R.id.tv_tip_text);
        // A null or empty tip leaves the layout's default text in place.
        if (!TextUtils.isEmpty(tip)) {
            tv_tip_text.setText(tip);
        }
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
            }
        });
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The dismiss listener below is set after show() but still covers every later dismissal.
        show();
        // closing the tip also closes the hosting activity
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((Activity)context).finish();
            }
        });
    }
}
