/*
 * Shows the result screen after a top-up, or a fixed success message after a repair. The setters
 * can run before or after the view exists: before, they store the value in a string field and
 * initView applies it later; after, they write straight to the label. An "isRepair" argument set
 * to true replaces the balance text with the repair message and hides the number, charge and unit
 * labels. The enter button runs the listener supplied to the constructor.
 */
package com.belrero.gxetc.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gxetc.R;

/**
 * 卡片充值1
 */
public class QuanCunCardChargeSuccessFragment extends BaseFragment {
	private Button btnEnter;
	private TextView tvCardNumber, tvCardMoney, tvChargeMoney;
	private TextView tv_card_money_text;
	private TextView tv_yuan;
	private String strCardNumber, strCardMoney, strChargeMoney;
	private boolean isRepair;

	public QuanCunCardChargeSuccessFragment() {
	}

	public QuanCunCardChargeSuccessFragment(View.OnClickListener  doNextStateListener) {
		this.doNextStateListener = doNextStateListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_quancun_card_charge_success, null);
		initView(rootView);// 初始化界面
		return rootView;
	}

	private View.OnClickListener doNextStateListener;
	private void initView(View rootView) {
		// If the fragment is not added, the view is returned with no listener and no labels bound,
		// and later setters keep storing into the string fields.
		if (!isAdded()) {//未附加到Activity时不初始化界面
			return;
		}
		btnEnter = (Button) rootView.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(doNextStateListener);
		tvCardNumber = (TextView) rootView.findViewById(R.id.tv_card_number);
		tvCardMoney = (TextView) rootView.findViewById(R.id.tv_card_money);
		tvChargeMoney = (TextView) rootView.findViewById(R.id.tv_charge_money);
		tv_card_money_text = (TextView) rootView.findViewById(R.id.tv_card_money_text);
		tv_yuan = (TextView) rootView.findViewById(R.id.tv_yuan);

		// Stored values are applied only when non-empty, so the layout's default text stays for
		// anything never set.
		if (!TextUtils.isEmpty(strCardNumber)) {
			tvCardNumber.setText("八桂行卡卡号：" + strCardNumber);
		}
		if (!TextUtils.isEmpty(strCardMoney)) {
			tvCardMoney.setText(strCardMoney);
		}
		if (!TextUtils.isEmpty(strChargeMoney)) {
			setChargeMoney(strChargeMoney);
		}

		//是否是半条流水修复成功
		Bundle bundle = getArguments();
		if(bundle != null) {
			isRepair = bundle.getBoolean("isRepair");

			// This branch runs after the stored values are applied, so in repair mode it overrides
			// the card balance text and hides the number and charge labels.
			if(isRepair) {
				tvCardMoney.setText("半条流水修复成功");
				tvChargeMoney.setVisibility(View.INVISIBLE);
				tvCardNumber.setVisibility(View.INVISIBLE);
				tv_card_money_text.setVisibility(View.INVISIBLE);
				tv_yuan.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean isHalfQuanCunRepairError = false;

	public void setHalfQuancunError(boolean isHalfQuanCunRepairError) {
		this.isHalfQuanCunRepairError = isHalfQuanCunRepairError;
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
		// A null label means the view is not built yet. The value is then kept for initView to
		// show.
		if (tvChargeMoney == null) {
			strChargeMoney = money;
		} else {
			tvChargeMoney.setText("本次充值:" + money + "元");
		}
	}

	public void setCardNumber(String s) {

		// Keeps the first and last four characters, for example "6214001234565678" becomes "6214
		// **** **** **** 5678". An input shorter than four characters throws
		// StringIndexOutOfBoundsException, and a null input throws NullPointerException.
		String maskedCardNumber = s.substring(0, 4) + " **** **** **** " + s.
				substring(s.length()-4, s.length());
		// Whether the view is ready is judged by tvCardMoney, which initView assigns together with
		// tvCardNumber.
		if (tvCardMoney == null) {
			strCardNumber = maskedCardNumber;
		} else {
			tvCardNumber.setText("八桂行卡卡号：" + maskedCardNumber);
		}
	}

	/**
	 * The amount is shown as passed, with no prefix or unit. The layout's tv_yuan label carries
	 * the unit.
	 */
	public void setCardMoney(String money) {
		if (tvCardMoney == null) {
			strCardMoney = money;
		} else {
			tvCardMoney.setText(money);
		}
	}

}
