/*
 * Shows the online business hall screen under the base title layout, and hides the left title-bar
 * button when the "from" extra equals "MainTabActivity".
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;

public class ServiceActivity extends BaseActivity {

	private LinearLayout payBack;
	private Button btnBaseLeft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_service);
		setTitle("网上营业厅");

		initView();
	}
	
	private void initView(){
		// The launching intent must carry extras. A missing "from" key leaves the button visible.
		Bundle bundle = this.getIntent().getExtras();
		String from = bundle.getString("from");
		
		btnBaseLeft = (Button) this.findViewById(R.id.btnBaseLeft);
		if ("MainTabActivity".equals(from))
			btnBaseLeft.setVisibility(View.GONE);
	}
}
