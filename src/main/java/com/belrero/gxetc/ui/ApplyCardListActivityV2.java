/*
 * Shows the user's card applications as a paged list loaded from the web service, and sends taps
 * to the new-card or modify-card screens. onCreate builds the views and the adapter before
 * onResume runs. Each resume resets the page index to 1, clears the shared list and reloads it
 * after a short delay. OnHttpTaskComplete appends each returned page and advances the index only
 * after a full page of 10. An empty first page opens the new-card screen and closes this one, and
 * a FinishEvent flagged "newCardSuccess" can also close it.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.ApplyCardAdapterV2;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.eventbus.FinishEvent;
import com.belrero.gxetc.model.CardListDto;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ApplyCardListActivityV2 extends BaseActivity {

	private LinearLayout tip_layout;

	private LoadMoreListView lv_news;

	private List<CardListDto> lists;
	
	private ApplyCardAdapterV2 adapter;
	
	/**
	 * Page number sent with each request; it starts at 1 and grows by one after each full page.
	 */
	private int index = 1;

	/**
	 * Set true only where an empty first page redirects to the new-card screen; onResume clears it
	 * once it shows the tip.
	 */
	private boolean isNeedToNewCard = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.text_make_order_list));
		setBaseContentLayout(R.layout.activity_apply_list_new);

		//注册事件
		EventBus.getDefault().register(this);

		init();
		initData();
		initPullToRefresh();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.LogError("lenita","ApplyCardListActivityV2 onResume ");
		lv_news.setVisibility(View.VISIBLE);
		tip_layout.setVisibility(View.GONE);
		index = 1;
		// Since index was just reset, this depends only on an empty list and the flag; the tip is
		// shown and no reload is made, so the next resume reloads.
		if (lists.size() == 0 && index == 1&&isNeedToNewCard) {
			isNeedToNewCard = false;
			lv_news.setVisibility(View.GONE);
			tip_layout.setVisibility(View.VISIBLE);
		}else{
			// Responses append to lists, so it must be emptied first or rows would repeat; the
			// reload is then posted 100 ms later on the main thread.
			lists.clear();
			adapter.notifyDataSetChanged();
			//实现刷新数据的效果
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			}, 100);
		}
	}

	private void init() {
		
		getRightButton().setVisibility(View.VISIBLE);
		getRightButton().setText(getResources().getString(R.string.text_go_to_new_a_card));
		getRightButton().setTextColor(getResources().getColor(R.color.light_blue));
		getRightButton().setBackgroundColor(getResources().getColor(R.color.white));
		getRightButton().setOnClickListener(onClickListener);

		lv_news = (LoadMoreListView) findViewById(R.id.listView);
		tip_layout = (LinearLayout) findViewById(R.id.tip_layout);

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The right text view and the right button both open the new-card screen.
			case R.id.tvBaseRightTextView:
				openActivity(NewCardApplyActivity.class);
				break;
			case R.id.btnBaseRight:
				openActivity(NewCardApplyActivity.class);
				break;
			default:
				break;
			}
		}
	};
	
	private void initData() {

		lists = new ArrayList<CardListDto>();
		adapter = new ApplyCardAdapterV2(this, lists);

		lv_news.setAdapter(adapter);

		lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				String applyId = lists.get(position).getApplyId() + "";
				String status = lists.get(position).getStatus();
				Bundle bundle = new Bundle();
			    // Status is compared with a localized string, so only a failed-check record opens
			    // in editable form.
			    if(status.equals(getResources().getString(R.string.text_check_failed))){
			    	// 打开卡信息界面具备可编辑功能
			    	bundle.putBoolean("cardInfoCanEdit",true);
				}else {
					// 审核中和审核成功不能编辑
					bundle.putBoolean("cardInfoCanEdit",false);
				}

				bundle.putString("cardRequestId",applyId);
				openActivity(ModifyCardApplyActivity.class,bundle);

			}
		});
	}
	
	private void initPullToRefresh(){
		lv_news.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				// This locks the listener object, not the activity.
				synchronized (this) {
					loadData();
				}
			}
		});
	}
	
	public void loadData(){
		// With no logged-in user no request is sent and a login dialog is shown instead.
		if (CurrApplication.user!=null) {

			DialogHelper.showLoading(ApplyCardListActivityV2.this, "");
			doRequest(CardInplyWS.url, CardInplyWS.getApplyListNewParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(),index + ""), CardInplyWS.getApplyListNew);
			
		}else{
			showLoginDialog();
		}
	}

	@Override
	public void OnHttpTaskComplete(String result, String taskFlag) {
		// The loading dialog is closed before checkX so that it also ends when the result is
		// rejected.
		DialogHelper.endLoading();
		super.OnHttpTaskComplete(result, taskFlag);
		if(!checkX(result))
			return;
		
		if (taskFlag.equals(CardInplyWS.getApplyListNew)) {
			
			JSONObject object = JSONObject.parseObject(result);
			
			if (FastJsonUtils.getString(object, "result").equals("true")) {
				
				List<CardListDto> listDtos = JSON.parseArray(FastJsonUtils.getString(object, "list"), CardListDto.class);
				
				if (listDtos != null && listDtos.size() > 0) {
					
					lists.addAll(listDtos);
	          	    adapter.notifyDataSetChanged();
	          	    
	          	    // For example, 7 rows turns off load-more and keeps index, while 10 rows moves
	          	    // index from 1 to 2 for the next request.
	          	    if(listDtos.size() < 10){
	          	    	lv_news.setCanLoadMore(false);
	          	    	lv_news.setLoadComplete();
	          	    }else{
	          	    	lv_news.setCanLoadMore(true);
	          	    	index++;
	          	    }
				}else if(listDtos!=null&&listDtos.size()==0&&index==1){
					tip_layout.setVisibility(View.VISIBLE);
					lv_news.setVisibility(View.GONE);
					if (listDtos.size() == 0 && index == 1) {
						// The flag is set and this activity finishes after the new-card screen is
						// opened.
						openActivity(NewCardApplyActivity.class);
						isNeedToNewCard = true;
						finish();
					}
				}else{
					lv_news.setCanLoadMore(false);
					lv_news.setLoadComplete();
				}
	          	    
			}else{
				String message = FastJsonUtils.getString(object, "message");
				if(!TextUtils.isEmpty(message)){
					showShortToastCenter(message);
				}else{
					// Fallback text used when the server sends no message.
					showShortToastCenter("无法进入，请稍后重试");
				}
			}
		}
		
	}


	@Subscribe
	public void onEventMainThread(FinishEvent finishEvent) {
		LogUtils.LogError("lenita","onEventMainThread = "+finishEvent.getMsgFlag());
		if (finishEvent.getMsgFlag().equals("newCardSuccess")) {
			// Closes only for the "newCardSuccess" flag with isFinished true; other flags are
			// ignored.
			if(finishEvent.getIsFinished()){
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the register call in onCreate.
		super.onDestroy();
		//解除订阅
		EventBus.getDefault().unregister(this);
	}
}
