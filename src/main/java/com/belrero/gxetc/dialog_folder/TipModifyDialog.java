/*
 * A two-button confirm dialog with an optional custom cancel label. Confirm calls dismiss() and
 * then onSureListener, while cancel only dismisses. Every dismissal reaches
 * onDialogDismissListener, so confirm triggers both callbacks and cancel triggers only the dismiss
 * one.
 */
package com.belrero.gxetc.dialog_folder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrero.gxetc.R;

public class TipModifyDialog extends Dialog {
    public TipModifyDialog(Context context) {
        super(context);
    }

    private Listener mListener;

    public interface Listener {
        void onSureListener();

        void onDialogDismissListener();
    }

    /**
     * Sets up views and listeners without showing the dialog; the caller must call show().
     */
    public TipModifyDialog(Context context, String content,String cancelText ,Listener listener) {
        super(context, R.style.item_delete_dialog);
        this.mListener = listener;
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view = mLayoutInflater.inflate(R.layout.dialog_delete_comfirn, null);
        TextView tv_content = (TextView) view.findViewById(R.id.dialog_content_text);
        Button btn_dialog_cancel = (Button) view.findViewById(R.id.dialog_btn_cancel);
        Button btn_comfirm = (Button) view.findViewById(R.id.dialog_btn_confirm);
        tv_content.setText(content);
        // A null or empty cancelText keeps the layout's own cancel label.
        if(!TextUtils.isEmpty(cancelText)){
            btn_dialog_cancel.setText(cancelText);
        }

        // Fires for every way the dialog closes: confirm, cancel, or the back key.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListener.onDialogDismissListener();
            }
        });
        btn_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() is called before onSureListener in the confirm handler.
                dismiss();
               mListener.onSureListener();
            }
        });
        btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses, so the caller learns of it through
                // onDialogDismissListener alone.
                dismiss();
            }
        });
        setContentView(view);
    }
}
