/*
 * Shows a summary of the route already planned in the shared AMapNavi instance. It displays the
 * navigation mode from the launching intent and the first start and end points as
 * latitude,longitude text, with a button that closes the screen.
 */
package com.belrero.locmap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.belrero.gxetc.R;

import java.util.List;

/**
 * 驾车导航界面，NaviHelper 算路成功后打开。高德导航视图为设备端组件，这里只显示
 * 算好的路线起终点和导航方式（extras 中的 mIsEmulatorNavi）。
 */
public class NaviActivity extends Activity {
	TextView tv_mode;
	TextView tv_start;
	TextView tv_end;
	Button btn_exit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navi);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_end = (TextView) findViewById(R.id.tv_end);
		btn_exit = (Button) findViewById(R.id.btn_exit);

		// Defaults to real-time mode when the extra is absent.
		boolean isEmulatorNavi = getIntent().getBooleanExtra("mIsEmulatorNavi", false);
		AMapNavi aMapNavi = AMapNavi.getInstance(this);
		tv_mode.setText(isEmulatorNavi ? "模拟导航" : "实时导航");
		tv_start.setText("起点：" + pointText(aMapNavi.getStartPoints()));
		tv_end.setText("终点：" + pointText(aMapNavi.getEndPoints()));
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 纬度,经度
	private String pointText(List<NaviLatLng> points) {
		// An empty list gives an empty label; when there are several points, only the first is
		// shown.
		if (points.isEmpty()) {
			return "";
		}
		NaviLatLng point = points.get(0);
		return point.getLatitude() + "," + point.getLongitude();
	}
}
