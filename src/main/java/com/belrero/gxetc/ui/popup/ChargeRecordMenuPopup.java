/*
 * Shows a two-row menu popup, built from popup_charge_record_menu, that reports the tapped row as
 * an int type to a listener the caller sets and then closes. Its behaviour matches the order menu
 * popup: a back press is ignored, an outside touch dismisses, and the popup_anima view slides 350
 * pixels over 350 ms.
 */
package com.belrero.gxetc.ui.popup;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.belrero.gxetc.R;

import razerdp.basepopup.BasePopupWindow;

public class ChargeRecordMenuPopup extends BasePopupWindow {
    OnItemClickListener onItemClickListener;

    public ChargeRecordMenuPopup(Activity context) {
        super(context);
        setBackPressEnable(false);
        setDismissWhenTouchOutside(true);

        // Row rlt_custom_account reports 0 and rlt_card_account reports 1; with no listener set, a
        // tap just dismisses.
        findViewById(R.id.rlt_custom_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener == null){
                    dismiss();
                }else{
                    onItemClickListener.OnItemClickListener(0);
                    dismiss();
                }
            }
        });
        findViewById(R.id.rlt_card_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener == null){
                    dismiss();
                }else{
                    onItemClickListener.OnItemClickListener(1);
                    dismiss();
                }
            }
        });
    }

    @Override
    protected Animation initShowAnimation() {
        TranslateAnimation anima = new TranslateAnimation(0,0,-350,0);
        anima.setDuration(350);
        anima.setInterpolator(new OvershootInterpolator(1f));
        return anima;
    }

    @Override
    protected Animation initExitAnimation() {
        // Mirrors the show animation by moving up 350 pixels from the rest position, with an
        // interpolator tension of -4 instead of 1.
        TranslateAnimation anima = new TranslateAnimation(0,0,0,-350);
        anima.setDuration(350);
        anima.setInterpolator(new OvershootInterpolator(-4f));
        return anima;
    }

    @Override
    public View getClickToDismissView() {
        return getPopupWindowView();
    }

    @Override
    public View onCreatePopupView() {
        // The layout named here must contain rlt_custom_account, rlt_card_account and popup_anima,
        // because the constructor and initAnimaView look them up by id.
        return createPopupById(R.layout.popup_charge_record_menu);
    }

    @Override
    public View initAnimaView() {
        return findViewById(R.id.popup_anima);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void OnItemClickListener(int type);
    }
}
