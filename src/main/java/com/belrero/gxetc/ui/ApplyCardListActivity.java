/*
 * Shows the user's appointment orders as a paged list with load-more. Each onResume resets to page
 * 1, clears the adapter, and reloads after a short delay. The load-more listener requests the next
 * page, and each response is appended until a page comes back with fewer than 10 items; an empty
 * first page shows the tip layout instead of the list. Tapping an editable order opens
 * ApplyCardActivity with that order's fields, and the user-info row fetches the profile, then
 * opens either the edit screen or the display screen.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.ApplyCardAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.ApplyCardMDL;
import com.belrero.gxetc.model.MyInfoMDL;
import com.belrero.gxetc.webservice.ApplyCardWS;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ApplyCardListActivity extends BaseActivity {

    /**
     * 1-based page number sent with each list request; it advances only after a full page arrives.
     */
    private int index = 1;
    private LoadMoreListView lv_news;
    private LinearLayout usr_info, card_apply, tip_layout;
    private ApplyCardAdapter adapter;
    private List<ApplyCardMDL> lists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.fragment_apply_list);
        setTitle("预约订单");
        init();
        initData();
        initPullToRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.LogError("lenita", "ApplyCardListActivity onResume ");
        lv_news.setVisibility(View.VISIBLE);
        tip_layout.setVisibility(View.GONE);
        // Paging and visibility are reset on every resume, so returning from an edit shows fresh
        // data from page 1 rather than an appended copy.
        index = 1;
        lists.clear();
        adapter.notifyDataSetChanged();

        // 清空列表后稍作延迟再重新加载第一页
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100);
    }

    private void init() {
        lv_news = (LoadMoreListView) findViewById(R.id.listView);
        usr_info = (LinearLayout) findViewById(R.id.usr_info);
        card_apply = (LinearLayout) findViewById(R.id.card_apply);
        tip_layout = (LinearLayout) findViewById(R.id.tip_layout);
        usr_info.setOnClickListener(onClickListener);
        card_apply.setOnClickListener(onClickListener);
    }

    private void initData() {
        lists = new ArrayList<>();
        adapter = new ApplyCardAdapter(this, lists);
        lv_news.setAdapter(adapter);
        lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // canEdit is compared as the string "true"; any other value, including null, shows
                // the "already reviewed" toast.
                if ("true".equals(lists.get(position).getCanEdit())) {

                    Bundle bundle = new Bundle();

                    bundle.putString("cardRequestId", lists.get(position).getCardRequestId());
                    bundle.putString("carColor", lists.get(position).getCarColor());
                    bundle.putString("carNo", lists.get(position).getCarNo());
                    bundle.putString("carSeat", lists.get(position).getCarSeat());
                    bundle.putString("carModel", lists.get(position).getCarModel());
                    bundle.putString("isTrunk", lists.get(position).getIsTrunk());

                    // The raw canEdit string is passed under the key "canCarInfoUpdate" together
                    // with the order's vehicle fields and request id.
                    bundle.putString("canCarInfoUpdate", lists.get(position).getCanEdit());
                    openActivity(ApplyCardActivity.class, bundle);
                } else {
                    showShortToastCenter("您的订单信息已审核，不可编辑");
                }
            }
        });
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.usr_info:
                    if (null != CurrApplication.user) {
                        DialogHelper.showLoading(ApplyCardListActivity.this, "");
                        doRequest(UserInfoWS.url, UserInfoWS.myInfoParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), UserInfoWS.myInfo);
                    } else {
                        showLoginDialog();
                    }
                    break;
                case R.id.card_apply:
                    openActivity(ApplyCardActivity.class);
                    break;
            }
        }
    };

    private void initPullToRefresh() {
        lv_news.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // The lock is the anonymous listener itself, so only load-more calls are
                // serialised against each other, not the onResume reload.
                synchronized (this) {
                    loadData();
                }
            }
        });
    }

    /**
     * Requests the page held in index; the response is handled in OnHttpTaskComplete. Without a
     * logged-in user it shows the login dialog instead.
     */
    public void loadData() {

        if (null != CurrApplication.user) {
            DialogHelper.showLoading(ApplyCardListActivity.this, "");
            doRequest(ApplyCardWS.url, ApplyCardWS.getApplyListParams(CurrApplication.user.getKey(),
                    CurrApplication.user.getToken(), index + ""), ApplyCardWS.getApplyList);
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void OnHttpTaskComplete(String jsonTxt, String url) {
        DialogHelper.endLoading();
        super.OnHttpTaskComplete(jsonTxt, url);

        if (!checkX(jsonTxt)) {
            return;
        }

        if (url.equals(ApplyCardWS.getApplyList)) {
            JSONObject result = JSONObject.parseObject(jsonTxt);

            if (FastJsonUtils.getString(result, "result").equals("true")) {
                List<ApplyCardMDL> itemLists = JSON.parseArray(FastJsonUtils.getString(result, "list"), ApplyCardMDL.class);
                if (itemLists != null && itemLists.size() > 0) {

                    lists.addAll(itemLists);
                    adapter.notifyDataSetChanged();

                    // Pages are treated as 10 items long. Example: 10 items move index from 1 to 2
                    // and keep load-more on; 7 items turn load-more off and leave index unchanged.
                    if (itemLists.size() < 10) {
                        lv_news.setCanLoadMore(false);
                        lv_news.setLoadComplete();
                    } else {
                        lv_news.setCanLoadMore(true);
                        index++;
                    }
                } else {
                    // An empty result on page 1 swaps the list for the tip layout; an empty result
                    // on a later page only stops further loading.
                    if (itemLists != null && itemLists.size() == 0 && index == 1) {
                        tip_layout.setVisibility(View.VISIBLE);
                        lv_news.setVisibility(View.GONE);
                    } else {
                        lv_news.setCanLoadMore(false);
                        lv_news.setLoadComplete();
                    }
                }
            } else {
                showShortToastCenter(FastJsonUtils.getString(result, "message"));
            }
        } else if (url.equals(UserInfoWS.myInfo)) {

            JSONObject result = JSONObject.parseObject(jsonTxt);
            if (FastJsonUtils.getString(result, "result").equals("true")) {

                // The canUpdate flag is read from the top level of the response, not from dto. An
                // empty etcUserName opens UpdateMyInfoActivity with no extras; otherwise
                // ShowMyInfoActivity receives the profile and the update flag.
                MyInfoMDL myInfoMDL = FastJsonUtils.parseObjectJSON(FastJsonUtils.getString(result, "dto"), MyInfoMDL.class);
                Boolean canPersonalInfoUpdate = false;
                if (FastJsonUtils.getString(result, "canUpdate").equals("true")) {
                    canPersonalInfoUpdate = true;
                }
                if (null != myInfoMDL) {
                    if (myInfoMDL.getEtcUserName().equals("")) {
                        openActivity(UpdateMyInfoActivity.class);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("canPersonalInfoUpdate", canPersonalInfoUpdate);
                        bundle.putSerializable("MyInfoMDL", myInfoMDL);
                        openActivity(ShowMyInfoActivity.class, bundle);
                    }
                } else {
                    showShortToastCenter("获取用户信息异常");
                }
            } else {
                showShortToastCenter(FastJsonUtils.getString(result, "message"));
            }
        }
    }
}
