/*
 * Shows service points near the user's location as a paged list, fetched from the business web
 * service one page at a time. onCreate builds the list, then either requests the first page right
 * away or starts location and waits for afterLocation, because every request reads the shared
 * CurrApplication.mlocation. Each successful reply converts the records' coordinates and appends
 * them to networkMDLs, which the adapter displays. Scrolling to the end raises index and fetches
 * the next page, and tapping a row passes that record to NetworkDetailActivity.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.NetworkNearAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NetworkMDL;
import com.belrero.gxetc.webservice.BusinessWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;
import com.belrero.locmap.model.LatLngMDL;
import com.belrero.locmap.model.LocationMDL;
import com.belrero.locmap.util.GCJBDCoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class NetwordNearListActivity extends BaseActivity {
	LoadMoreListView listview;
	/**
	 * Backing list shared with the adapter; pages are only appended and never cleared, so it grows
	 * by one page per successful load.
	 */
	List<NetworkMDL> networkMDLs=new ArrayList<>();
	NetworkNearAdapter adapter;
	/**
	 * Page number sent with each request, starting at 1 and raised before each load-more request.
	 */
	int index=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setBaseContentLayout(R.layout.common_loadmore_listview);
		this.setTitle("附近网点");
		initView();
		// loadData dereferences mlocation directly, so without a cached fix the first request must
		// wait until afterLocation supplies one.
		if (CurrApplication.mlocation!=null)
			loadData();
		else
			openLocation(null);
	}
	private void initView(){
		listview=(LoadMoreListView) findViewById(R.id.listView);
		adapter=new NetworkNearAdapter(this, networkMDLs);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Bundle bundle=new Bundle();
				// Position i indexes networkMDLs directly, which works because the adapter was
				// built over this same list.
				bundle.putSerializable("mdl",networkMDLs.get(i));
				openActivity(NetworkDetailActivity.class,bundle);
			}
		});
		listview.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				index++;
				loadData();
			}
		});
	}
	private void loadData() {
		DialogHelper.showLoading(this,"");
		// Longitude then latitude are turned into strings by concatenation and sent with the
		// current page; the reply comes back to OnHttpTaskComplete under the nearBusiness tag.
		doRequest(BusinessWS.url,
				BusinessWS.nearBusinessParams("", "", CurrApplication.mlocation.getLongitude() + "", CurrApplication.mlocation.getLatitude() + "", index + ""),
				BusinessWS.nearBusiness);
	}
	@Override
	public void OnHttpTaskComplete(String result, String tag) {
		super.OnHttpTaskComplete(result, tag);
		if (!checkX(result)) {
			return;
		}
		JSONObject jsonObject = JSONObject.parseObject(result);
		if (tag.equals(BusinessWS.nearBusiness)) {
			if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
				List<NetworkMDL> mdlList = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"), NetworkMDL.class);
				if (mdlList != null && mdlList.size() > 0) {
					for (int i=0;i<mdlList.size();i++){
						// convert BD-09 coordinates to GCJ-02
						LatLngMDL latLngMDL = new GCJBDCoordinateConverter().bd09togcj02(StringUtils.Convert2Double(mdlList.get(i).bX),StringUtils.Convert2Double(mdlList.get(i).bY));
						// After conversion bX holds the latitude and bY the longitude, as strings;
						// NetworkDetailActivity reads the fields in this same layout.
						mdlList.get(i).bX=latLngMDL.getLatitude()+"";
						mdlList.get(i).bY=latLngMDL.getLongitude()+"";
						networkMDLs.add(mdlList.get(i));
					}
					adapter.notifyDataSetChanged();
					// A page shorter than 10 records is taken as the last one: 7 results turn
					// further loading off, while exactly 10 keep it on even if the next page is
					// empty, which the empty branch below then handles.
					if (mdlList.size()<10){
						listview.setCanLoadMore(false);
						listview.setLoadComplete();

					}else {
						listview.setCanLoadMore(true);
					}
				}else{
					listview.setCanLoadMore(false);
					listview.setLoadComplete();
				}


			}else {
				showMsg(jsonObject);
				listview.setCanLoadMore(false);
				listview.setLoadComplete();
			}
		}
	}

	@Override
	public void OnHttpFailure(String result) {
		super.OnHttpFailure(result);
		showShortToastCenter("服务器忙，请稍后再试...");
	}

	@Override
	public void afterLocation(LocationMDL locationMDL) {
		super.afterLocation(locationMDL);
		// Caches the fix in the shared field so later loads and NetworkDetailActivity can use it
		// without locating again.
		CurrApplication.mlocation=locationMDL;
		loadData();
		closeLocation();
	}
}
