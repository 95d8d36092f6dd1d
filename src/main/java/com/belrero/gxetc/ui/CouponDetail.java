/*
 * Displays a coupon's deduction target, remark, number and expiry date, all taken as strings from
 * the intent extras, in four text views.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;

/**
 * 我的优惠券 详情
 */

public class CouponDetail extends BaseActivity {

	TextView deduction_object,remark,coupon_no,expire_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的优惠券");
		setBaseContentLayout(R.layout.coupon_detail);
		
		initView();
		
		initIntentData();
	}

	private void initView() {

		deduction_object = (TextView) findViewById(R.id.deduction_object);
		remark = (TextView) findViewById(R.id.remark);
		coupon_no = (TextView) findViewById(R.id.coupon_no);
		expire_date = (TextView) findViewById(R.id.expire_date);
		
	}
	
	private void initIntentData() {
		// Extras missing entirely give a toast instead; a single missing key simply leaves its
		// view showing no text.
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			deduction_object.setText(extras.getString("deduction_object"));
			remark.setText(extras.getString("remark"));
			coupon_no.setText(extras.getString("coupon_no"));
			expire_date.setText(extras.getString("expire_date"));
		}else{
			showShortToastCenter("获取优惠券详情异常");
		}
		
	}
}
