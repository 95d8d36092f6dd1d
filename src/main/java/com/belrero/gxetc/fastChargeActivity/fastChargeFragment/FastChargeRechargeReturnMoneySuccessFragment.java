/*
 * Fragment for the refund-success screen, showing the account balance and this refund's amount.
 * Its confirm button closes the hosting activity. setReturnInfo writes into views bound in
 * onCreateView, so the host must call it only after the view exists.
 */
package com.belrero.gxetc.fastChargeActivity.fastChargeFragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gxetc.R;
import com.belrero.gxetc.fastChargeActivity.FastChargeBaseActivity;

public class FastChargeRechargeReturnMoneySuccessFragment extends BaseFragment {
    private FastChargeBaseActivity activity;
    private Button btnEnter;
    private TextView tvAccountMoney;
    private TextView tvReturnMoney;
    public FastChargeRechargeReturnMoneySuccessFragment(FastChargeBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The account balance is shown as is, while the refund amount is wrapped in a label. For
     * example, "5.00" becomes "本次退款：5.00元". Empty values leave the current text in place.
     */
    public void setReturnInfo(String accountMoney, String returnMoney) {
        if(!TextUtils.isEmpty(accountMoney)){
            tvAccountMoney.setText(accountMoney);
        }
        if(!TextUtils.isEmpty(returnMoney)){
            tvReturnMoney.setText("本次退款："+returnMoney+"元");
        }
    }


    @Override
    public void OnHttpTaskComplete(String results, String flag) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge_return_money_success, null);
        initView(view);
        return view;
    }

    private void initView(View rootView) {
        btnEnter = (Button) rootView.findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity ends the whole fast-charge flow, not just this fragment.
                activity.finish();
            }
        });
        tvAccountMoney = rootView.findViewById(R.id.tv_account_money);
        tvReturnMoney = rootView.findViewById(R.id.tv_return_money);
    }


}
