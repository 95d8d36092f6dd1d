/*
 * Lists the user's cards starting from a first page passed in the "cardMDLList" extra, and fetches
 * further getCardList pages when the list scrolls to its end. pageNo starts at 2 because page 1
 * came with the intent, and it rises only when a non-empty page arrives. CanDoRequest blocks a
 * second request while one is in flight and is reset at the start of OnHttpTaskComplete, before
 * any check, so a failed response still allows another try.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.PassCardAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;

import java.util.List;

/**
 * 选择卡列表
 */
public class PassListActivity extends BaseActivity {
    LoadMoreListView lv_pop;
    List<CardMDL> mdls;
    PassCardAdapter adapter;
    int pageNo = 2;//第一页已加载完毕
    boolean CanDoRequest = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_pass_list);
        setTitle("消费明细");
        // Must be non-null because initView calls size() on it; later pages are appended into this
        // same list.
        mdls = (List<CardMDL>) getIntent().getExtras().get("cardMDLList");
        initView();
        initData();
    }

    private void initView() {
        lv_pop = (LoadMoreListView) findViewById(R.id.listview);
        lv_pop.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
               if (CanDoRequest) {
                    if (CurrApplication.user != null) {

                        DialogHelper.showLoading(PassListActivity.this, "");
                        CanDoRequest = false;
                        doRequest(CardWS.url, CardWS.getCardListParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), pageNo + ""), CardWS.getCardList);
                    }
                }
            }
        });
        // 1 to 9 cards is a complete set and exactly 10 may have more; an empty list or more than
        // 10 leaves the widget's default.
        if (mdls.size() > 0 && mdls.size() < 10) {
            lv_pop.setCanLoadMore(false);
        } else if (mdls.size() == 10) {
            lv_pop.setCanLoadMore(true);
        }
    }

    private void initData() {
        if (mdls != null && mdls.size() > 0) {
            adapter = new PassCardAdapter(this, mdls, "PassListActivity");
            lv_pop.setAdapter(adapter);
        }
    }

    @Override
    public void OnHttpTaskComplete(String json, String taskId) {
        super.OnHttpTaskComplete(json, taskId);
        // Reset before checkX, so a rejected response does not lock out further load-more
        // requests.
        CanDoRequest = true;

        if (!checkX(json)) return;
        JSONObject jo = JSONObject.parseObject(json);
        if(taskId.equals(CardWS.getCardList)){
            if ("true".equals(FastJsonUtils.getString(jo, "result"))) {
                List<CardMDL> mdlList = JSON.parseArray(FastJsonUtils.getString(jo, "list"),
                        CardMDL.class);
                if (mdlList != null && mdlList.size() > 0) {
                    pageNo++;
                    // 10 or more rows counts as a full page, so loading stays on; fewer ends
                    // paging after pageNo has already advanced.
                    if (mdlList.size() >= 10) {
                        lv_pop.setCanLoadMore(true);
                    } else {
                        lv_pop.setCanLoadMore(false);
                        lv_pop.setLoadComplete();
                    }
                    mdls.addAll(mdlList);
                    adapter.notifyDataSetChanged();
                } else {
                    lv_pop.setCanLoadMore(false);
                    lv_pop.setLoadComplete();
                }
            } else {
                showMsg(jo);
            }
        }
    }
}
