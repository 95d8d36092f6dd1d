/*
 * Builds a two-button confirm dialog from a layout, filling in the message and optional button
 * labels, then reports back through Listener. The confirm button dismisses the dialog and then
 * calls onSureListener. The cancel button only dismisses. Every dismissal, whether by confirm,
 * cancel, back key or outside tap, reaches onDialogDismissListener through the dismiss listener.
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

public class TwoBottomClickDialog extends Dialog {
    private Listener mListener;

    public interface Listener {
        void onDialogDismissListener();

        void onSureListener();
    }

    public TwoBottomClickDialog(Context context) {
        super(context);
    }

    /**
     * isTouchCanceled decides whether a tap outside the window closes the dialog. A close of that
     * kind still fires onDialogDismissListener, but not onSureListener.
     */
    public TwoBottomClickDialog(Context context, String dialogContent, String btnCancelText, String btnSureText, boolean isTouchCanceled, Listener listener) {
        super(context, R.style.item_delete_dialog);
        mListener = listener;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_comfirn, null);

        TextView tvContent = contentView.findViewById(R.id.dialog_content_text);
        tvContent.setText(dialogContent);
        Button btnCancel = contentView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = contentView.findViewById(R.id.dialog_btn_confirm);
        // A null or empty label keeps the layout's default button text, so callers may pass "" for
        // either button.
        if (!TextUtils.isEmpty(btnCancelText)) {
            btnCancel.setText(btnCancelText);
        }
        if (!TextUtils.isEmpty(btnSureText)) {
            btnSure.setText(btnSureText);
        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                mListener.onDialogDismissListener();
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the confirm callback runs, so the callback may open
                // another dialog without this one staying on top.
                TwoBottomClickDialog.this.dismiss();
                mListener.onSureListener();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwoBottomClickDialog.this.dismiss();
            }
        });
        setCanceledOnTouchOutside(isTouchCanceled);
        setContentView(contentView);
    }
}
