/*
 * Shows a paged list of messages for one message type and loads further pages when the list is
 * pulled down. onCreateView builds the list, wires the pull listener and posts the first loadData,
 * which asks for page page+1. OnHttpTaskComplete then advances page, reads the total page count
 * and maps each JSON item into an InfoMDL. It appends the new items to datas, which is the same
 * list object the adapter was built with. Type 1 uses the system-message URL, SystemInfoAdapter
 * and a reduced field mapping; every other type uses InfoAdapter and the full mapping.
 */
package com.belrero.gxetc.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.InfoAdapter;
import com.belrero.gxetc.adapter.SystemInfoAdapter;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.InfoMDL;
import com.belrero.gxetc.ui.InfoCommonActivity;
import com.belrero.gxetc.webservice.PushMessageWS;
import com.belrero.gxetc.widget.LoadMoreListViewFromBottom;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息Fragment
 */
public class InfoFragment extends BaseFragment{
	private View rootView;
	private ListView mListView;
	private BaseAdapter adapter;//消息列表适配器
	private List<InfoMDL> datas;//告警消息数据
	private LinearLayout tip_layout;
	private TextView tip_text;
	private LoadMoreListViewFromBottom lv_news;//消息列表
	/**
	 * Set from "totalCnt" for type 1 or from "totalPage" otherwise, after each successful list
	 * response.
	 */
	private int totalPage=0;//总页数
	private int page=0;//当前页面
	/**
	 * Becomes true once page equals totalPage; after that a pull only shows a toast and sends no
	 * request.
	 */
	private boolean refreshCompleted=false;//刷新完成
	private InfoCommonActivity activity;
	/**
	 * Type 1 selects the system-message endpoint, adapter and mapping; any other value is also
	 * sent to the server as the type parameter.
	 */
	public int infoType;

	public InfoFragment() {
	}

	/**
	 * The activity passed here is lost when the fragment is recreated, and onCreateView then takes
	 * it from getActivity().
	 */
	public InfoFragment(InfoCommonActivity activity, int infoType) {
		this.activity=activity;
		this.infoType = infoType;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps infoType across recreation, because the framework rebuilds the fragment with the
		// no-argument constructor, which leaves it at 0.
		outState.putInt("infoType", infoType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(savedInstanceState!=null) infoType=savedInstanceState.getInt("infoType", infoType);
		// The host must be an InfoCommonActivity, or this cast throws ClassCastException.
		if(activity==null) activity=(InfoCommonActivity) getActivity();
		rootView = setBaseContentLayout(R.layout.fragment_common_bg_lightgray);
		initView();//初始化界面
		initData();//初始化界面事件
		// The Handler is created on the thread running onCreateView, so the first load runs there
		// about 100 ms later, after initView and initData have set up the list and its listener.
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
		lv_news = (LoadMoreListViewFromBottom) rootView.findViewById(R.id.listView) ;
		mListView = lv_news.getListView();
		// The adapter holds this same list, so the later addAll followed by notifyDataSetChanged
		// is what makes new rows appear.
		datas = new ArrayList<InfoMDL>();
		if(infoType == 1) {
			adapter=new SystemInfoAdapter(getActivity(),datas);
		} else {
			adapter=new InfoAdapter(getActivity(),datas,infoType);
		}
		mListView.setAdapter(adapter);

		tip_layout=(LinearLayout) rootView.findViewById(R.id.tip_layout);
		tip_text=(TextView) rootView.findViewById(R.id.tip_text);
		tip_text.setText("暂无消息");
	}

	/**
	 * 初始化控件事件
	 */
	public void initData() {
		lv_news.setOnRefreshListener(new LoadMoreListViewFromBottom.OnRefreshListener() {
			@Override
			public void onPullDownLoadMore() {
				// A pull while a load is still in flight is not blocked here, so it can send a
				// second request for the same page.
				if (!refreshCompleted)
					loadData();
				else
					showShortToast("无更多信息");
			}
		});
	}

	/**
	 * 获取消息数据列表
	 */
	public void loadData(){
		// The request asks for page+1, so the first call asks for page 1 (0 becomes "1"). page
		// counts the pages loaded so far.
		DialogHelper.showLoading(activity,"");
		// Both branches send the same parameters and the same type tag, so OnHttpTaskComplete
		// handles their replies the same way.
		if(infoType == 1) {
			doRequest(PushMessageWS.sysmsg_url,PushMessageWS.listParams(
					CurrApplication.user.getKey(),CurrApplication.user.getToken(),
					infoType+"",
					Integer.toString(page+1)),PushMessageWS.list
			);
		} else {
			doRequest(PushMessageWS.url,PushMessageWS.listParams(
					CurrApplication.user.getKey(),CurrApplication.user.getToken(),
					infoType+"",
					Integer.toString(page+1)),PushMessageWS.list
			);
		}
	}

	/**
	 * 回调
	 */
	@Override
	public void OnHttpTaskComplete(String result, String type) {
		// The loading dialog and the page indicator are closed first, so they also close when
		// checkX stops handling early or the reply is a failure.
		DialogHelper.endLoading();
		setPageEndLoading();
		LogUtils.i("result:"+result);
		JSONObject json=JSONObject.parseObject(result);
		// Stops handling with no toast and no list change whenever the host's checkX returns
		// false.
		if(!activity.checkX(result))return;
		if(("true").equals(FastJsonUtils.getString(json, "result"))){
			if(type.equals(PushMessageWS.list)){
				// page only advances on a successful list reply, so a failed request leaves page
				// unchanged and the next pull asks for the same page again.
				page++;
				if(infoType == 1) {
					// For example, totalCnt "3" makes refreshCompleted turn true once the third
					// successful page makes page 3. A non-numeric value throws
					// NumberFormatException.
					totalPage=Integer.parseInt(FastJsonUtils.getString(json, "totalCnt"));
				} else {
					totalPage=Integer.parseInt(FastJsonUtils.getString(json, "totalPage"));
				}
				JSONArray jsonArray=json.getJSONArray("list");
				List<InfoMDL> mdls=new ArrayList<InfoMDL>();
				if(jsonArray!=null&&jsonArray.size()>0){
					for(int i=0;i<jsonArray.size();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String cardNo = jsonObject.getString("cardNo");
						String carNo = jsonObject.getString("carNo");
						String charge = jsonObject.getString("charge");
						String cardAmount = jsonObject.getString("cardAmount");
						String cardType = jsonObject.getString("cardType");
						String eOptime = jsonObject.getString("eOptime");
						String ets = jsonObject.getString("ets");
						String xOptime = jsonObject.getString("xOptime");
						String xts = jsonObject.getString("xts");
						String warnType = jsonObject.getString("warnType");
						String createDate = jsonObject.getString("createDate");
						String bankCardNo = jsonObject.getString("bankCardNo");
						String bankCardType = jsonObject.getString("bankCardType");
						String operateType = jsonObject.getString("operateType");
						String amount = jsonObject.getString("amount");
						String custFund = jsonObject.getString("custFund");
						String bankTel = jsonObject.getString("bankTel");
						InfoMDL mdl = new InfoMDL();
						// System messages put "time", "title" and "content" into the cardNo, carNo
						// and charge fields, and the other fields stay unset.
						if(infoType == 1) {
							mdl.setCardNo(jsonObject.getString("time"));
							mdl.setCarNo(jsonObject.getString("title"));
							mdl.setCharge(jsonObject.getString("content"));
							mdls.add(mdl);
						} else {
							mdl.setCardNo(cardNo);
							mdl.setCarNo(carNo);
							mdl.setCharge(charge);
							mdl.setCardAmount(cardAmount);
							mdl.setCardType(cardType);
							mdl.seteOptime(eOptime);
							mdl.setEts(ets);
							mdl.setxOptime(xOptime);
							mdl.setXts(xts);
							mdl.setWarnType(warnType);
							mdl.setCreateDate(createDate);
							mdl.setBankCardNo(bankCardNo);
							mdl.setBankCardType(bankCardType);
							mdl.setOperateType(operateType);
							mdl.setAmount(amount);
							mdl.setCustFund(custFund);
							mdl.setBankTel(bankTel);
							mdls.add(mdl);
						}
					}
				}
				// An empty or missing "list" shows the "暂无消息" tip and leaves page's new value,
				// refreshCompleted and the refresh state as they are.
				if(mdls.size()>0){
					datas.addAll(mdls);
					LogUtils.LogError("lenita","mdls.size = "+mdls.size()+",datas.size = "+datas.size());
					adapter.notifyDataSetChanged();
					lv_news.onRefreshComplete();
					tip_layout.setVisibility(View.GONE);
					if(page==totalPage)
						refreshCompleted=true;
				}else{
					tip_layout.setVisibility(View.VISIBLE);
				}

			}
		}else{
			// On failure, the server's "message" text is shown as a toast.
			showShortToast(FastJsonUtils.getString(json, "message"));
		}
	}

}
