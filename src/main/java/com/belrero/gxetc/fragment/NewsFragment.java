/*
 * Fetches one news list for the id in hid and shows it, and opens an item's page in
 * WebViewActivity when the item is tapped. onCreateView creates the list and adapter, then the
 * click and load-more listeners, and posts the first request about 100 ms later. The request
 * carries only hid and no page number. After a non-empty successful reply or any failed reply,
 * load-more is switched off. Returned items are appended to lists, which the adapter shares.
 */
package com.belrero.gxetc.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.NewsAdapter;
import com.belrero.gxetc.model.NewsMDL;
import com.belrero.gxetc.ui.WebViewActivity;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.MessageWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息Fragment
 */
public class NewsFragment extends BaseFragment{
	private View rootView;
	private NewsAdapter adapter;//消息列表适配器
	private List<NewsMDL> lists;//告警消息数据
	private LoadMoreListView lv_news;//消息列表
	/**
	 * The only request parameter. It defaults to an empty string when the no-argument constructor
	 * is used.
	 */
	public String hid = "";

	public NewsFragment() {
	}
	public NewsFragment(String hid) {
		this.hid = hid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = setBaseContentLayout(R.layout.fragment_common);
		initView();//初始化界面
		initData();//初始化界面事件
		initPullToRefresh();//初始化分页加载功能
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadData();//加载消息列表数据
			}
		},100);
		return rootView;
	}

	/**
	 * 初始化界面空间
	 */
	public void initView() {
		lv_news = (LoadMoreListView) rootView.findViewById(R.id.listView);
	}

	/**
	 * 初始化控件事件
	 */
	public void initData() {
		// This is the same list object the adapter shows, so appending to it and then notifying
		// the adapter updates the rows.
		lists = new ArrayList<NewsMDL>();
		adapter = new NewsAdapter(getActivity(), lists);
		lv_news.setAdapter(adapter);
	}

	private void initPullToRefresh() {
		lv_news.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				synchronized (this){
					loadData();
				}
			}
		});
		lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// position indexes lists directly, and the item's relative url is joined to the
				// BaseWS.url prefix.
				bundle.putString("url", BaseWS.url+lists.get(position).getUrl());
				openActivity(WebViewActivity.class, bundle);
			}
		});
	}

	/**
	 * 获取消息数据列表
	 */
	public void loadData(){
		doRequest(MessageWS.url,MessageWS.listParams(hid),MessageWS.list);
	}

	/**
	 * 回调
	 */
	@Override
	public void OnHttpTaskComplete(String result, String type) {
		setPageEndLoading();
		JSONObject json = JSON.parseObject(result);
		if(FastJsonUtils.getString(json, "result").equals("true")){
			// "list" is read as a string and parsed into NewsMDL objects. A successful reply with
			// no items leaves load-more enabled.
			List<NewsMDL> mdls = JSON.parseArray(FastJsonUtils.getString(json, "list"),NewsMDL.class);
			if(mdls!=null&&mdls.size()>0){
				lists.addAll(mdls);
				adapter.notifyDataSetChanged();
				lv_news.setCanLoadMore(false);
				lv_news.setLoadComplete();
			}
		}else{
			lv_news.setCanLoadMore(false);
			lv_news.setLoadComplete();
		}
	}
}
