/*
 * Shows one step of a card top-up: the card number and balance, the account name and balance, and
 * the amount to top up. The charge button runs whatever listener the constructor supplied, so
 * moving to the next step belongs to the caller. The setters only change labels. They must run
 * after onCreateView, because the TextViews are null before then.
 */
package com.belrero.gxetc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片充值1
 */
public class QuanCunCardChargeFragment extends BaseFragment {
	private Button btnCharge;
	private TextView tvChargeMoney;
	private TextView tvAccountMoney, tvAccountName, tvCardMoney, tvCardNumber;
	private String accountMoney, accountName, cardMoney, cardNumber, chargeMoney;

	/**
	 * Starts empty and is not filled anywhere in this class.
	 */
	List<CardMDL> mdls = new ArrayList<CardMDL>();
	private View.OnClickListener doNextStateListener;
	private String userName;


	/**
	 * The listener is attached to the charge button in initView. With the no-argument constructor
	 * the button has no click handler.
	 */
	public QuanCunCardChargeFragment(View.OnClickListener doNextStateListener) {
		this.doNextStateListener = doNextStateListener;
	}

	public QuanCunCardChargeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.i("QuanCunCardChargeFragment onCreateView");
		// The view is inflated with no parent, so root layout parameters from the XML are not
		// applied against a container.
		View rootView = inflater.inflate(R.layout.fragment_quancun_card_charge, null);
		initView(rootView);// 初始化界面
		initData();
		return rootView;
	}

	private void initView(View rootView) {
		btnCharge = (Button) rootView.findViewById(R.id.btn_charge);
		btnCharge.setOnClickListener(doNextStateListener);
		tvAccountMoney = (TextView) rootView.findViewById(R.id.tv_account_money);
		tvAccountName = (TextView) rootView.findViewById(R.id.tv_account_name);
		tvCardMoney = (TextView) rootView.findViewById(R.id.tv_card_money);
		tvCardNumber = (TextView) rootView.findViewById(R.id.tv_card_number);
		tvChargeMoney = (TextView) rootView.findViewById(R.id.tv_charge_money);
	}

	private void initData() {
		// Needs an arguments Bundle set before the view is created, since getArguments() is used
		// without a null check. A missing key gives null.
		cardNumber = getArguments().getString("cardNumber");
		cardMoney = getArguments().getString("cardMoney");
		chargeMoney = getArguments().getString("chargeMoney");
	}

	@Override
	public void OnHttpTaskComplete(String result, String type) {
	}

	/**
	 * 本次充值金额
	 *
	 * @param money
	 */
	public void setChargeMoney(String money) {
		// For example, "50" is shown as "充值金额:50元".
		tvChargeMoney.setText("充值金额:" + money + "元");
	}

	/**
	 * 用户账户信息
	 */
	public void getAccountInfo() {
	}

	/**
	 * 设置账户信息
	 */
	public void setAccountInfo(String strAccountName, String strAccountMoney) {
		tvAccountName.setText("账户名：" + strAccountName);
		tvAccountMoney.setText("账户余额:" + strAccountMoney);
	}

	/**
	 * The values are shown exactly as passed, with no masking or formatting.
	 */
	public void setCradInfo(String strCardNumber, String strCardMoney) {
		tvCardNumber.setText("八桂行卡号：" + strCardNumber);
		tvCardMoney.setText("卡内余额：" + strCardMoney);
	}

}
