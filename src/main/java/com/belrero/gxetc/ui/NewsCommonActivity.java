/*
 * Shows a news list in a frame layout: the "type" extra of the launching intent picks the screen
 * title and is handed to the NewsFragment that fills R.id.frameLayout.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.fragment.NewsFragment;

public class NewsCommonActivity extends BaseActivity {

	private NewsFragment newsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.common_framelayout);

		Bundle bundle = getIntent().getExtras();
		String type = bundle.getString("type");

		// Only the codes "10" and "22" are handled here, each with its own title.
		if (type.equals("10")) {
			setTitle("产品介绍");
			newsFragment = new NewsFragment(type);
		} else if (type.equals("22")) {
			setTitle("业务指南");
			newsFragment = new NewsFragment(type);
		}

		getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, newsFragment).commit();
	}
}
