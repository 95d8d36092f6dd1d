/*
 * Shows a paged list of toll pass records for one card and one month, with a popup month picker
 * opened from the title. onCreate reads the card model and an optional "yyyy-MM" month from the
 * intent, builds the views, requests page 1, then builds the popup and fills it with months from
 * DateUtil.getNearMonth. The fields index and month are the request state shared by all paths:
 * load-more increments index, picking a month resets index to 1 and replaces month, and
 * OnHttpTaskComplete clears the list only when index is 1 before appending the page.
 */
package com.belrero.gxetc.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.ChooseMonthAdapter;
import com.belrero.gxetc.adapter.PassDetailAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.PassDetailMDL;
import com.belrero.gxetc.utils.DateUtil;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 通行明细
 */
public class PassDetailActivity extends BaseActivity {
    Button btnBack;
    TextView tvTitle, tvTotal, tvCardno, tvPlate;
    LoadMoreListView listview;
    PassDetailAdapter adapter;
    List<PassDetailMDL> mdls;
    /**
     * Page number sent with each tollData request; 1 means the response replaces the list instead
     * of being appended.
     */
    int index = 1;
    /**
     * The same pattern parses the month extra and formats the month sent to the server, so both
     * stay in one "yyyy-MM" form.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
    /**
     * 传递过来的月日期
     */
    String month;
    //弹出框
    List<Date> dates;
    /**
     * Tracks whether the popup is showing; it is flipped after every open or close and re-read
     * from the popup in open().
     */
    boolean isOpen = false;
    private PopupWindow popupWindow;
    private LinearLayout ll_popup;
    private RelativeLayout rl_pop_parent;
    ListView lv_pop;
    ChooseMonthAdapter monthAdapter;
    CardMDL mdl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_pass_detail);
        // getExtras() is assumed to be non-null; a missing "mdl" leaves mdl null, and loadData
        // then sends nothing.
        mdl = (CardMDL) getIntent().getExtras().get("mdl");
        month = getIntent().getStringExtra("month");
        initView();
        loadData();
        // initPopWindow must run before loadPopWindowData, which sets the adapter on lv_pop
        // created there.
        initPopWindow();
        loadPopWindowData();
    }

    private void initView() {
        btnBack = (Button) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTotal = (TextView) findViewById(R.id.tvTotal);
        tvCardno = (TextView) findViewById(R.id.tvCardno);
        tvPlate = (TextView) findViewById(R.id.tvPlate);
        listview = (LoadMoreListView) findViewById(R.id.listview);
        mdls = new ArrayList<PassDetailMDL>();
        adapter = new PassDetailAdapter(this, mdls);
        listview.setAdapter(adapter);

        listview.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // This locks the listener object, not the activity, so it only orders calls made
                // through this listener.
                synchronized (this) {
                    index++;
                    loadData();
                }
            }
        });

        btnBack.setOnClickListener(clickListener);
        tvTitle.setOnClickListener(clickListener);

        try {
            if (month != null) {
                // getMonth is zero-based, so one is added to show the calendar month number in the
                // title.
                Date date = sdf.parse(month);
                int m = date.getMonth() + 1;
                tvTitle.setText(m + "月通行明细");
            } else {
                // With no month passed, the current month becomes the request month so loadData
                // always has a value to send; now is already set because field initializers run
                // before onCreate.
                month = sdf.format(now);
                int m = now.getMonth() + 1;
                tvTitle.setText(m + "月通行明细");
            }

        } catch (ParseException e) {
            e.printStackTrace();

        }
    }

    private void loadData() {
        // Without a logged-in user or a card nothing is requested and no loading dialog is shown.
        if (CurrApplication.user != null && mdl != null) {
            String cardno = SecurityUtil.getCardNo(mdl.getCardNo());
            tvCardno.setText(cardno);
            tvPlate.setText(mdl.getCarLicense());
            DialogHelper.showLoading(this, "");
            doRequest(CardWS.url, CardWS.tollDataParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), mdl.getCardNo(), index + "", month, "1"), CardWS.tollData);
        }
    }

    @Override
    public void OnHttpTaskComplete(String json, String taskId) {
        DialogHelper.endLoading();
        if (!checkX(json))
            return;
        JSONObject jo = JSONObject.parseObject(json);
        if ("true".equals(FastJsonUtils.getString(jo, "result"))) {
            // Only the first page clears, so later pages accumulate and a month change (index
            // reset to 1) replaces the previous month's rows.
            if (index == 1)
                mdls.clear();
            String total_str = FastJsonUtils.getString(jo, "totalAmount");
            tvTotal.setText(total_str);
            List<PassDetailMDL> mdlList = JSON.parseArray(FastJsonUtils.getString(jo, "list"),
                    PassDetailMDL.class);
            if (mdlList != null && mdlList.size() > 0) {
                mdls.addAll(mdlList);
                //如果没有达到最大的就不能加载更多了
                if (mdlList.size() < 10) {
                    listview.setCanLoadMore(false);
                    listview.setLoadComplete();
                } else
                    listview.setCanLoadMore(true);

            } else {
                listview.setCanLoadMore(false);
                listview.setLoadComplete();
            }
            adapter.notifyDataSetChanged();
        } else {
            // A failed result also stops paging; it turns back on only when a later page returns
            // 10 or more rows.
            listview.setCanLoadMore(false);
            listview.setLoadComplete();
            showMsg(jo);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    PassDetailActivity.this.finish();
                    break;
                case R.id.tvTitle:
                    open();
                    break;
                case R.id.rl_pop_parent:
                    open();
                    break;
            }
        }
    };
    Date now = new Date();

    private void open() {
        Drawable nav_up;
        // Re-read from the popup because it can be dismissed by focus loss or the back key without
        // passing through here.
        isOpen = popupWindow.isShowing();
        if (isOpen) {
            nav_up = getResources().getDrawable(R.drawable.ic_arr_close);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            popWindowClose();
        } else {
            nav_up = getResources().getDrawable(R.drawable.ic_arr_open);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            popupWindow.showAtLocation(rl_pop_parent, Gravity.TOP, 0, 0);
        }
        tvTitle.setCompoundDrawables(null, null, nav_up, null);
        isOpen = !isOpen;
        // The same animation runs on both opening and closing.
        ll_popup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_push_top_in));
    }

    public void initPopWindow() {
        popupWindow = new PopupWindow(this);

        View view = this.getLayoutInflater().inflate(R.layout.pop_choose_month, null);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(view);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        rl_pop_parent = (RelativeLayout) view.findViewById(R.id.rl_pop_parent);
        rl_pop_parent.setOnClickListener(clickListener);
        lv_pop = (ListView) view.findViewById(R.id.listview);
        lv_pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // dates was reversed in place before the adapter got it, so position i matches the
                // row tapped.
                Date date = dates.get(i);
                int m = date.getMonth() + 1;
                tvTitle.setText(m + "月通行明细");

                popWindowClose();
                Drawable nav_up;
                // The popup was opened through open(), so isOpen is true here, giving the closed
                // arrow before it is flipped to false.
                if (isOpen) {
                    nav_up = getResources().getDrawable(R.drawable.ic_arr_close);
                } else {
                    nav_up = getResources().getDrawable(R.drawable.ic_arr_open);
                }
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                tvTitle.setCompoundDrawables(null, null, nav_up, null);
                isOpen = !isOpen;
                // Back to page 1 so the response for the new month replaces the list rather than
                // appending to it.
                index = 1;
                month = sdf.format(dates.get(i));
                loadData();

            }
        });

    }

    public void loadPopWindowData() {
        if (month == null)
            tvTitle.setText((now.getMonth() + 1) + "月通行明细");
        // dates and date are the same list, so reversing it also reorders what the adapter shows.
        List<Date> date = DateUtil.getNearMonth(now);
        this.dates = date;
        Collections.reverse(dates);
        monthAdapter = new ChooseMonthAdapter(this, date, "月通行明细");
        lv_pop.setAdapter(monthAdapter);
    }

    private void popWindowClose() {
        popupWindow.dismiss();
        ll_popup.clearAnimation();
    }
}
