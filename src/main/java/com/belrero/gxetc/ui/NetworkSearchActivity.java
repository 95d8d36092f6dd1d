/*
 * Lists nearby outlets filtered either by a category tab or by a typed keyword, loaded page by
 * page from the same nearby-outlet request the map screen uses. The type, keyword and index fields
 * hold the current query so that the load-more callback can fetch its next page, and every new
 * query resets index to 1. Positions come from CurrApplication.mlocation, which afterLocation
 * fills on this screen when it is still empty.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.belrero.locmap.model.LocationMDL;

import java.util.ArrayList;
import java.util.List;

public class NetworkSearchActivity extends BaseActivity {
    LoadMoreListView listview;
    LinearLayout ll_item1, ll_item2, ll_item3, ll_item4, ll_item5;

    ImageView iv_back;
    ImageView iv_search;

    EditText tv_search;

    NetworkNearAdapter adapter;
    List<NetworkMDL> mdls;

    /**
     * Query of the latest request; load-more reuses these values.
     */
    String type = "";
    String keyword = "";

    /**
     * One-based page number; when it is 1, the next successful response replaces the list instead
     * of appending to it.
     */
    int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_network_search);
        initView();

        // The location request is only started here, and its result is stored without triggering a
        // reload. If the location is still missing when the first tab loads, loadData shows a
        // waiting toast instead of requesting.
        if(CurrApplication.mlocation == null)
            openLocation(null);

        // Simulates a tap on the first tab, so the screen opens with category "1" requested
        // through the shared click handler.
        ll_item1.performClick();
    }
    private void initView() {
        listview = findViewById(R.id.listview);
        ll_item1 = findViewById(R.id.ll_item1);
        ll_item2 = findViewById(R.id.ll_item2);
        ll_item3 = findViewById(R.id.ll_item3);
        ll_item4 = findViewById(R.id.ll_item4);
        ll_item5 = findViewById(R.id.ll_item5);
        iv_back = findViewById(R.id.iv_back);
        iv_search = findViewById(R.id.iv_search);
        tv_search = findViewById(R.id.tv_search);
        mdls = new ArrayList<>();
        // Responses change mdls in place and then call notifyDataSetChanged, rather than creating
        // a new adapter.
        adapter = new NetworkNearAdapter(this,mdls);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("mdl", mdls.get(i));
                openActivity(NetworkDetailActivity.class, bundle);
            }
        });

        listview.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Advances the page before reloading with the stored type and keyword, so the
                // request asks for the next page of the same query.
                index++;
                loadData(type, keyword);
            }
        });

        iv_back.setOnClickListener(clickListener);
        iv_search.setOnClickListener(clickListener);

        ll_item1.setOnClickListener(clickListener);
        ll_item2.setOnClickListener(clickListener);
        ll_item3.setOnClickListener(clickListener);
        ll_item4.setOnClickListener(clickListener);
        ll_item5.setOnClickListener(clickListener);
    }

    /**
     * Sends type, keyword, longitude, latitude and page, in that order, with the application-wide
     * location; without a stored location no request is made.
     */
    private void loadData(String type,String keyword) {
        if(CurrApplication.mlocation == null){
            showShortToastCenter("正在定位，请稍后再试...");
            return;
        }
        DialogHelper.showLoading(this, "");
        doRequest(
                BusinessWS.url,
                BusinessWS.nearBusinessParams(type,keyword, ""+CurrApplication.mlocation.getLongitude() +"", ""+CurrApplication.mlocation.getLatitude() +"",
                        index + ""), BusinessWS.nearBusiness
                );
    }
    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        DialogHelper.endLoading();

        // When checkX rejects the result, the list, its visibility and its paging state all stay
        // as they were.
        if(!checkX(result))
            return;

        if(listview.getVisibility() != View.VISIBLE){
            listview.setVisibility(View.VISIBLE);
        }

        JSONObject object = JSONObject.parseObject(result);
        if ("true".equals(FastJsonUtils.getString(object, "result"))) {

            // Only the first page clears earlier entries; later pages append.
            if(index == 1)
                mdls.clear();

            List<NetworkMDL> object2 = JSON.parseArray(FastJsonUtils.getString(object, "list"), NetworkMDL.class);
            if(object2 != null && object2.size() > 0){
                mdls.addAll(object2);
                if(object2.size() <10){
                    listview.setCanLoadMore(false);
                    listview.setLoadComplete();                }
                else{
                    listview.setCanLoadMore(true);
                }
            }else{
                listview.setCanLoadMore(false);
                listview.setLoadComplete();
            }
        } else {
            showMsg(object);
            listview.setCanLoadMore(false);
            listview.setLoadComplete();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void OnHttpFailure(String result) {
        // The failure text itself is shown as the toast.
        super.OnHttpFailure(result);
        showShortToastCenter(result);
    }

    /**
     * The tabs map to request types out of sequence: item1 to "1", item2 to "2", item3 to "4",
     * item4 to "3" and item5 to "0". Each tab starts a fresh query at page 1 with the keyword
     * cleared, while the search button clears the type instead and uses the typed text.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view cannot be clicked while the handler runs and is made clickable again
            // on every exit, including the return on empty input.
            v.setClickable(false);
            if (v.getId() == R.id.ll_item1) {
                type = "1";
                keyword = "";
                index = 1;
                loadData(type,"");
            } else if (v.getId() == R.id.ll_item2) {
                type = "2";
                keyword = "";
                index = 1;
                loadData(type,"");
            } else if (v.getId() == R.id.ll_item3) {
                type = "4";
                keyword = "";
                index = 1;
                loadData(type,"");
            } else if (v.getId() == R.id.ll_item4) {
                type = "3";
                keyword = "";
                index = 1;
                loadData(type,"");
            } else if (v.getId() == R.id.ll_item5) {
                type = "0";
                keyword = "";
                index = 1;
                loadData(type,"");
            } else if(v.getId() == R.id.iv_back){
                finish();
            } else if(v.getId() == R.id.iv_search) {
                if(TextUtils.isEmpty(tv_search.getText().toString())){
                    showShortToastCenter("请输入搜索内容");
                    v.setClickable(true);
                    return;
                }
                type = "";
                index = 1;
                keyword = tv_search.getText().toString();
                loadData("",keyword);
            }
            v.setClickable(true);
        }
    };

    @Override
    public void afterLocation(LocationMDL location) {
        super.afterLocation(location);
        CurrApplication.mlocation = location;
        closeLocation();
    }
}
