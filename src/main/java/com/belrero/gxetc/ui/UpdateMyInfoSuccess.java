/*
 * Confirms a finished profile update and offers one button whose action depends on the "received"
 * extra: when true, the button only closes the screen; otherwise it opens CouponListActivity and
 * closes.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;

public class UpdateMyInfoSuccess extends BaseActivity implements View.OnClickListener {
	
	private Button getCoupon;
	private Boolean received=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_update_usrinfo_success);
		setTitle("完善个人信息成功");
		
		init();
	}
	
	private void init() {
		getCoupon=(Button) findViewById(R.id.getCoupon);
		getCoupon.setOnClickListener(this);
		
		// opened without extras when no coupon was received
		received=getIntent().getBooleanExtra("received", false);
		// Relabels the button to a plain confirmation when the coupon was already received.
		if(received){
			getCoupon.setText("确 定");
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.getCoupon:
			if(received){
				finish();
			} else {
				openActivity(CouponListActivity.class);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
