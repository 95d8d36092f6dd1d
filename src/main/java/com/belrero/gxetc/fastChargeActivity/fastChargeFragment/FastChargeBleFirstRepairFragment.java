/*
 * Fragment showing a card's number, balance and top-up amount, with a charge button whose click
 * handler is supplied by the host activity. The button starts invisible. autoClickQuanCun reveals
 * it, enables it and fires a click programmatically, which runs whatever listener was last set
 * through setBleFirstQuanCunListener. Every method touching the views needs onCreateView to have
 * run first, because the views are bound there.
 */
package com.belrero.gxetc.fastChargeActivity.fastChargeFragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gxetc.R;
import com.belrero.gxetc.fastChargeActivity.FastChargeBaseActivity;

public class FastChargeBleFirstRepairFragment extends BaseFragment {
    private FastChargeBaseActivity activity;
    private String cardNo,cardMoney,repairMoney;

    private TextView tvCardNo;
    private TextView tvCardMoney;
    private TextView tvRepairMoney;

    private Button btn_charge;
    private View.OnClickListener onClickListener;
    private boolean isShowChargeBtn = false;
    public int mRepairCount = 0;
    private Handler handlerWait = new Handler();
    /**
     * The card values given here are kept in fields, but the text views are filled only by
     * setCardInfo, which takes its own arguments.
     */
    public FastChargeBleFirstRepairFragment(FastChargeBaseActivity activity, String cardNo, String cardMoney, String repairMoney,boolean isShowChargeBtn) {
        this.activity = activity;
        this.cardNo = cardNo;
        this.cardMoney = cardMoney;
        this.repairMoney= repairMoney;
        this.isShowChargeBtn = isShowChargeBtn;
    }
    /**
     * btn_charge is bound in initView, so calling this before onCreateView throws a
     * NullPointerException.
     */
    public void setBleFirstQuanCunListener(View.OnClickListener lis){
        btn_charge.setOnClickListener(lis);
    }
    public void setChargeBtnEnable(boolean isEnable){
        btn_charge.setEnabled(isEnable);
    }
    /**
     * GONE removes the button from the layout. By contrast, the initial INVISIBLE state keeps its
     * space.
     */
    private void showChargeBtn(boolean isShow){
        if(isShow){
            btn_charge.setVisibility(View.VISIBLE);
        }else{
            btn_charge.setVisibility(View.GONE);
        }
    }
    @Override
    public void OnHttpTaskComplete(String results, String flag) {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fast_charge_first_enter_repair, null);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        tvCardNo = (TextView) rootView.findViewById(R.id.tv_card_number_new);
        tvCardMoney = (TextView) rootView.findViewById(R.id.tv_card_money_new);
        tvRepairMoney = (TextView) rootView.findViewById(R.id.tv_charge_money_new);
        btn_charge = (Button) rootView.findViewById(R.id.btn_charge_new);
        // INVISIBLE keeps the button's space in the layout, so the cards above and below do not
        // shift when it is shown later.
        btn_charge.setVisibility(View.INVISIBLE);//隐藏点击键
        btn_charge.setOnClickListener(onClickListener);
    }
    /**
     * Each label is updated only when its value is non-empty, so a null or empty argument keeps
     * the text already shown. For example, setCardInfo(null, "12.50", "") changes only the balance
     * line.
     */
    public void setCardInfo(String cardNo,String cardMoney,String repairMoney) {
        if (!TextUtils.isEmpty(cardNo)) {
            tvCardNo.setText("八桂行卡号：" + cardNo);
        }
        if (!TextUtils.isEmpty(cardMoney)) {
            tvCardMoney.setText("卡内余额（元）：" + cardMoney);
        }
        if (!TextUtils.isEmpty(repairMoney)) {
            tvRepairMoney.setText("圈存金额（元）：" + repairMoney);
        }
    }

    //圈存校验失败，跳转回来，自动点击圈存
    public void autoClickQuanCun(){
        // The button is made visible and enabled before the click so the screen matches a user
        // pressing it.
        showChargeBtn(true);
        btn_charge.setEnabled(true);
        //自动点击效果
        LogUtils.LogError("devtag","-----------------圈存校验fail跳转过来，自动点击圈存--------------------");
        // performClick runs the listener from setBleFirstQuanCunListener right away on the calling
        // thread. If none was set, nothing happens beyond the click sound.
        btn_charge.performClick();//自动触发点击操作
    }
}
