/*
 * A single-button message dialog. Confirm calls onSureListener and then dismisses. Any dismissal,
 * whether by confirm, back key, or an outside touch when allowed, calls onDismissListener.
 */
package com.belrero.gxetc.dialog_folder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrero.gxetc.R;

public class OneBottomClickDialog extends Dialog {
    public OneBottomClickDialog(Context context) {
        super(context);
    }

    private Listener mListener;

    public interface Listener {
        void onSureListener();

        void onDismissListener();
    }

    /**
     * Builds the layout and listeners but does not show the dialog; the caller must call show().
     */
    public OneBottomClickDialog(Context context, String content, boolean isNeedClose, Listener listener) {
        super(context, R.style.item_delete_dialog);
        this.mListener = listener;

        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view = mLayoutInflater.inflate(R.layout.dialog_one_bottom_click, null);
        TextView tv_content = (TextView) view.findViewById(R.id.dialog_content_text);
        tv_content.setText(content);

        Button btn_comfirm = (Button) view.findViewById(R.id.dialog_btn_confirm);

        btn_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onSureListener runs before dismiss(), so on confirm it always comes before
                // onDismissListener.
                mListener.onSureListener();
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListener.onDismissListener();
            }
        });
        // When isNeedClose is true, an outside touch closes the dialog and calls only
        // onDismissListener, not onSureListener.
        setCanceledOnTouchOutside(isNeedClose);
        setContentView(view);
    }
}
