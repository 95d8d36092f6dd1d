/*
 * Shows a grid password entry dialog and hands the typed password to Listener.onInputFinish once
 * the grid reports the input complete. Show and dismiss events are forwarded through the same
 * listener. Outside taps cannot close the dialog, so it closes on the cancel text, the back key or
 * a finished entry. The grid view is exposed so callers can act on it directly.
 */
package com.belrero.gxetc.dialog_folder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jungly.gridpasswordview.GridPasswordView;
import com.belrero.gxetc.R;

/**
 * 输入密码
 */

public class inputGridPasswordDialog extends Dialog {
    private GridPasswordView gridPasswordView;
    private inputGridPasswordDialog.Listener mListener;

    public interface Listener {
        void onInputFinish(String psw);
        void onShowListener();
        void onDismissListener();
    }

    public inputGridPasswordDialog(Context context) {
        super(context);
    }

    /**
     * Each path that closes the dialog goes through dismiss(), so onDismissListener fires for a
     * cancel tap, a back key press and a finished entry alike.
     */
    public inputGridPasswordDialog(Context context, inputGridPasswordDialog.Listener listener) {
        super(context, R.style.item_delete_dialog);
        mListener = listener;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_input_grid_password, null);


        gridPasswordView = (GridPasswordView) contentView.findViewById(R.id.view_psw);
        TextView tv_cancel_input_password = (TextView) contentView.findViewById(R.id.tv_cancel_input_password);

        tv_cancel_input_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        gridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onTextChanged(String psw) {
                if (psw.length() != 6) {
                }

            }

            @Override
            public void onInputFinish(String psw) {
                // The dialog is dismissed before the password is passed on. The caller therefore
                // gets onDismissListener as well as onInputFinish for a finished entry, and should
                // not treat every dismissal as a cancel.
                dismiss();
                mListener.onInputFinish(psw);
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                mListener.onShowListener();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                mListener.onDismissListener();
            }
        });
        // Only the cancel text, the back key or a finished entry can close the dialog, so a stray
        // tap outside cannot throw away a half-typed password.
        setCanceledOnTouchOutside(false);

        setContentView(contentView);
    }
    /**
     * Gives callers the grid itself, for example to clear or refocus it after a failed attempt.
     */
    public GridPasswordView getGridPasswordView() {
        return gridPasswordView;
    }
}
