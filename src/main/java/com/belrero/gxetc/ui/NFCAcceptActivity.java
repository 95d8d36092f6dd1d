/*
 * Lists phone models that the server reports as NFC-capable, together with their total count; a
 * button shows this device's brand, model and Android release in a dialog. onCreate calls init
 * before loadData because the response appends to the list that init creates and hands to the
 * adapter. The request is sent only for a logged-in user; otherwise the login dialog is shown.
 */
package com.belrero.gxetc.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.NFCAcceptAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NFCMDL;
import com.belrero.gxetc.webservice.UtilWS;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

public class NFCAcceptActivity extends BaseActivity {
	
	private ListView lv_nfc;
	private TextView tv_total;
	private NFCAcceptAdapter adapter;
	private List<NFCMDL> lists;
	private Button btn_ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setBaseContentLayout(R.layout.activity_nfc_accept);
		this.setTitle("支持NFC的机型");
		init();	
		loadData();		
	}

	private void init() {
		lv_nfc = (ListView)findViewById(R.id.listView);
		tv_total = (TextView)findViewById(R.id.tv_total);
		btn_ok = (Button)findViewById(R.id.btn_ok);
		lists = new ArrayList<NFCMDL>();
		// The adapter holds this same list object, so appending to the list and notifying the
		// adapter updates the ListView.
		adapter = new NFCAcceptAdapter(this, lists);
		lv_nfc.setAdapter(adapter);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The details come from android.os.Build, so they describe the device running the
				// app.
				String model = "手机品牌: "+ Build.BRAND +"\n手机型号: "+ Build.MODEL +"\n系统版本: "+ Build.VERSION.RELEASE;
				DialogHelper.showComfirmDialog(NFCAcceptActivity.this, "","", model, null, null);
			}
		});
		
	}

	public void loadData() {
		// With no logged-in user, no request is sent and BaseActivity's login dialog is shown
		// instead.
		if(CurrApplication.user!=null){
			DialogHelper.showLoading(this, "");
			doRequest(UtilWS.url, UtilWS.getMobileNFCCompatibleListParams(), UtilWS.getMobileNFCCompatibleList);
		}else{
			showLoginDialog();
		}
	}

	@Override
	public void OnHttpTaskComplete(String content, String taskName) {
		super.OnHttpTaskComplete(content, taskName);
		JSONObject jsonObject = JSONObject.parseObject(content);
		// Any "result" other than "true" shows the no-data toast, just as an empty list does.
		if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
			List<NFCMDL> list = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"), NFCMDL.class);
			if (list != null && list.size() > 0) {
				// The response is appended rather than replacing the list, so the total counts
				// every entry added since init; for example, 30 returned models show a count of
				// 30.
				lists.addAll(list);
				adapter.notifyDataSetChanged();
				tv_total.setText("总计支持手机："+lists.size()+"种");
			} else {
				showShortToastCenter("暂无数据");
			}
		}else{
			showShortToastCenter("暂无数据");
		}
	}

}
