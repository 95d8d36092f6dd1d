/*
 * Shows one service point's details and lets the user call it or start driving navigation to it.
 * init reads the record passed under the "mdl" extra and, when it carries a businessPointId,
 * requests the full record from the business service. The reply reaches loadDetailSuccess through
 * OnHttpTaskComplete; loadDetailSuccess converts the coordinates, replaces item and fills the text
 * views through loadData. The click listener acts on whatever item holds at the moment of the tap,
 * together with the location captured at start-up.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NetworkMDL;
import com.belrero.gxetc.webservice.BusinessWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;
import com.belrero.lib.sys.SystemUtil;
import com.belrero.locmap.NaviHelper;
import com.belrero.locmap.model.DriveModeEnum;
import com.belrero.locmap.model.LatLngMDL;
import com.belrero.locmap.model.LocationMDL;
import com.belrero.locmap.util.GCJBDCoordinateConverter;

public class NetworkDetailActivity extends BaseActivity {
	Button btn_navi;
	TextView tv_phone;
	TextView tv_name;
	TextView tv_address;
	TextView tv_dis;
	TextView tv_type;
	TextView tv_time;
	/**
	 * Starts as the record from the list screen and is replaced by the fetched detail record on
	 * success; both click handlers read it.
	 */
	NetworkMDL item;
	String hid;
	/**
	 * Reference taken once in init, so later assignments to CurrApplication.mlocation are not seen
	 * on this screen.
	 */
	LocationMDL mLocation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setBaseContentLayout(R.layout.activity_network_detail);
		this.setTitle("网点详情");
		init();
	}
	private void init(){
		btn_navi=(Button) findViewById(R.id.btn_navi);
		tv_phone=(TextView) findViewById(R.id.tv_phone);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_address=(TextView) findViewById(R.id.tv_address);
		tv_dis=(TextView) findViewById(R.id.tv_dis);
		tv_type=(TextView) findViewById(R.id.tv_type);
		tv_time=(TextView) findViewById(R.id.tv_time);
		btn_navi.setOnClickListener(clickListener);
		tv_phone.setOnClickListener(clickListener);
		mLocation=CurrApplication.mlocation;
		// Requires extras holding a NetworkMDL under "mdl", as NetwordNearListActivity supplies;
		// if the extras or the record are null, this line or the next throws a
		// NullPointerException.
		item=(NetworkMDL) this.getIntent().getExtras().getSerializable("mdl");
		hid=item.businessPointId;
		// With no id no request is made and loadData never runs, so the views keep their layout
		// contents.
		if (!TextUtils.isEmpty(hid)){
			loadDetail(hid);
		}
	}
	private void loadDetail(String id) {
		DialogHelper.showLoading(this,"");
		doRequest(BusinessWS.url, BusinessWS.businessParams(id), BusinessWS.business);
	}
	private void loadDetailSuccess(JSONObject result) {
		// The detail record sits under the "dto" key; if parsing yields null, item and the views
		// stay unchanged.
		NetworkMDL networkMDL = FastJsonUtils.parseObjectJSON(FastJsonUtils.getString(result,"dto"), NetworkMDL.class);
		if (networkMDL!=null){
			// convert BD-09 coordinates to GCJ-02
			LatLngMDL latLngMDL = new GCJBDCoordinateConverter().bd09togcj02(StringUtils.Convert2Double(networkMDL.bX),StringUtils.Convert2Double(networkMDL.bY));
			// Same layout as the list screen: bX ends up holding the latitude and bY the
			// longitude.
			networkMDL.bX=latLngMDL.getLatitude()+"";
			networkMDL.bY=latLngMDL.getLongitude()+"";
			item=networkMDL;
			loadData();
		}
	}
	/**
	 * Each field is set in both branches, so an empty value still overwrites earlier text: labels
	 * keep their prefix, and name and distance are cleared.
	 */
	private void loadData(){
		if (!TextUtils.isEmpty(item.businessPointName)){
			tv_name.setText(item.businessPointName);
		}else {
			tv_name.setText("");
		}
		if (!TextUtils.isEmpty(item.businessPointAddress)){
			tv_address.setText("联系地址："+item.businessPointAddress);
		}else {
			tv_address.setText("联系地址：");
		}
		if (!TextUtils.isEmpty(item.distance)){
			tv_dis.setText("距离您约 "+item.distance);
		}else {
			tv_dis.setText("");
		}
		if (!TextUtils.isEmpty(item.mobiletelePhone)){
			tv_phone.setText("联系电话："+item.mobiletelePhone);
		}else {
			tv_phone.setText("联系电话：");
		}
		if (!TextUtils.isEmpty(item.businessTypeStr)){
			tv_type.setText("网点类型："+item.businessTypeStr);
		}else {
			tv_type.setText("网点类型：");
		}
		if (!TextUtils.isEmpty(item.businessHours)){
			tv_time.setText("营业时间："+item.businessHours);
		}else {
			tv_time.setText("营业时间：");
		}

	}
	View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.tv_phone:
					if (!TextUtils.isEmpty(item.mobiletelePhone)){
						SystemUtil.CallPhone2(NetworkDetailActivity.this,item.mobiletelePhone);
					}else {
						showShortToastCenter("暂无联系方式");
					}
					break;
				case R.id.btn_navi:
					// Navigation runs only with both coordinates and a start location, and
					// otherwise the tap does nothing; the start point is passed as latitude then
					// longitude, followed by bY and then bX of the target.
					if (!TextUtils.isEmpty(item.bX)&&!TextUtils.isEmpty(item.bY)&&mLocation!=null){
						double end_bx=Double.parseDouble(item.bX);
						double end_by=Double.parseDouble(item.bY);
						NaviHelper.getInstance(NetworkDetailActivity.this).navi(mLocation.getLatitude(), mLocation.getLongitude(),end_by, end_bx, DriveModeEnum.DrivingDefault.getCode());
					}
					break;
			}
		}
	};
	@Override
	public void OnHttpTaskComplete(String result, String tag) {
		LogUtils.i(tag + ":" + result);
		// Closes the dialog opened in loadDetail before the reply is checked, so it also closes
		// when checkX rejects the reply.
		DialogHelper.endLoading();
		if (!checkX(result)) {
			return;
		}
		JSONObject jsonObject = JSONObject.parseObject(result);
		// Every reply is handled as the detail reply without looking at the tag, since business is
		// the only request this screen sends.
		if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
			loadDetailSuccess(jsonObject);
		} else {
			showMsg(jsonObject);
		}
		if (tag.equals(BusinessWS.business)){

		}
	}
}
