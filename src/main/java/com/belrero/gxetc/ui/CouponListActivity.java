/*
 * Shows the signed-in user's coupons as a paged list. Each return to the screen clears the list
 * and requests page 1 after a short delay, and scrolling to the end asks for the next page.
 * Replies arrive in OnHttpTaskComplete, which appends the parsed coupons, advances the page
 * counter and turns further loading on or off. Tapping a row passes that coupon's fields to the
 * detail screen in a Bundle.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.CouponAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.Coupon;
import com.belrero.gxetc.webservice.CouponWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

public class CouponListActivity extends BaseActivity {
    private LoadMoreListView lv_news;
    private CouponAdapter adapter;

    private List<Coupon> lists;

    /**
     * Page number sent with the next request. It starts at 1 and grows only after a full page
     * arrives.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.fragment_common);
        setTitle("我的优惠券");

        // initData must run here, before onResume, because onResume clears the list and notifies
        // the adapter that initData creates.
        init();
        initData();
        initPullToRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting to page 1 and emptying the list makes a return to the screen reload from the
        // start instead of appending the same coupons again.
        index = 1;
        lists.clear();
        adapter.notifyDataSetChanged();
        // The first request is posted 100 ms later rather than sent directly from onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100);

    }

    private void init() {
        lv_news = (LoadMoreListView) findViewById(R.id.listView);
    }

    private void initData() {
        lists = new ArrayList<>();
        adapter = new CouponAdapter(this, lists);
        lv_news.setAdapter(adapter);
        lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("deduction_object",lists.get(position).getDeductionObject());
                bundle.putString("remark", lists.get(position).getRemark());
                bundle.putString("coupon_no", lists.get(position).getCouponCode());
                // Validity is shown as one string, with start and end joined by " - ".
                bundle.putString("expire_date", lists.get(position).getValidTimeStart()+" - "+lists.get(position).getValidTimeEnd());
                openActivity(CouponDetail.class,bundle);
            }
        });
    }

    private void initPullToRefresh() {
        lv_news.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                synchronized (this) {
                    loadData();
                }
            }
        });
    }

    public void loadData() {
        if (CurrApplication.user != null) {
            DialogHelper.showLoading(this,"");
            // The page number is sent as a string. index itself changes only in the response
            // handler, so a request that fails leaves the same page to be asked for again.
            doRequest(CouponWS.url, CouponWS.getCouponParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), index + ""), CouponWS.myCoupon);
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void OnHttpTaskComplete(String json, String requestType) {
        DialogHelper.endLoading();
        super.OnHttpTaskComplete(json, requestType);
        if (!checkX(json)) return;
        JSONObject jsonObject = JSONObject.parseObject(json);
        if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
            List<Coupon> myCoupon = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"), Coupon.class);
            if (myCoupon != null && myCoupon.size() > 0) {
                lists.addAll(myCoupon);
                adapter.notifyDataSetChanged();

                // A page of fewer than 5 coupons is taken as the last one. For example, 3 items on
                // page 2 stop further loads, while a page of 5 or more raises index to 3 and keeps
                // loading enabled.
                if (myCoupon.size() < 5) {
                    lv_news.setCanLoadMore(false);
                    lv_news.setLoadComplete();
                } else {
                    lv_news.setCanLoadMore(true);
                    index++;
                }
            } else {
                // An empty or missing list also ends paging, without touching the adapter.
                lv_news.setCanLoadMore(false);
                lv_news.setLoadComplete();
            }
        } else {
            // When result is not "true", the server's message is shown and the paging state is
            // left as it was.
            showShortToastCenter(FastJsonUtils.getString(jsonObject,"message"));
        }

    }
}
