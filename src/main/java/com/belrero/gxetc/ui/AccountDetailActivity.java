/*
 * Shows one card's monthly bill: consumption and recharge totals plus a paged list of passage
 * records for a chosen month. onCreate reads the card extras, then initView picks the default
 * month and loadData sends the summary request and the first detail page. initPopWindow must run
 * before loadPopWindowData, which fills the list view it creates. Both responses arrive in
 * OnHttpTaskComplete, keyed by request type. Picking a month from the drop-down resets paging and
 * repeats loadData, while reaching the list end requests the next page through loadData_1.
 */
package com.belrero.gxetc.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * @类说明： 账户详情界面
 */
public class AccountDetailActivity extends BaseActivity {

    /**
     * Card number from the "carNo" extra, used for the summary request; detail requests use
     * mdl.getCardNo() instead.
     */
    private String cardNo;

    private String name;

    private Button mBtnBack;

    private TextView tvTitle;

    int index = 1;

    /**
     * Detail page number, starting at 1; page 1 replaces the list contents and later pages append
     * to it.
     */
    int index_ = 1;
    // 月份
    String month;

    private TextView mTvCostMonty;
    private TextView mTvCostNumber;
    private TextView mTvChargeMoney;
    private TextView mTvChargeNumebr;
    private TextView mTvCardNumber;
    private TextView mTvCarNumber;

    LoadMoreListView listview;

    PassDetailAdapter adapter;

    // 卡的卡号 姓名
    private CardMDL mdl;

    private PopupWindow popupWindow;
    private LinearLayout ll_popup;// 选择月份布局
    private RelativeLayout rl_pop_parent;// popwindow布局

    /**
     * Whether the month drop-down is treated as open; open() resyncs it from
     * popupWindow.isShowing() before toggling.
     */
    boolean isOpen = false;

    List<PassDetailMDL> mdls;

    /**
     * Starts as the current time; initView moves it to the default bill month and
     * loadPopWindowData builds the month choices from it.
     */
    Date now = new Date();

    List<Date> dates;

    ListView lv_pop;

    ChooseMonthAdapter monthAdapter;

    /**
     * Formats a month as four-digit year, dash, two-digit month, the form sent as the month
     * parameter.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_account_detail);
        cardNo = getIntent().getExtras().getString("carNo");
        name = getIntent().getExtras().getString("name");
        mdl = (CardMDL) getIntent().getExtras().getSerializable("mdl");
        initView();
        loadData();
        initPopWindow();
        loadPopWindowData();
    }

    /**
     * 初始化view
     */
    private void initView() {
        mBtnBack = (Button) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        mTvCostMonty = (TextView) findViewById(R.id.tv_cost_money);
        mTvCostNumber = (TextView) findViewById(R.id.tv_cost_number);
        mTvChargeMoney = (TextView) findViewById(R.id.tv_charge_money);
        mTvChargeNumebr = (TextView) findViewById(R.id.tv_charge_number);
        mTvCardNumber = (TextView) findViewById(R.id.tv_card_number);
        mTvCarNumber = (TextView) findViewById(R.id.tv_car_number);
        listview = (LoadMoreListView) findViewById(R.id.listview);

        mdls = new ArrayList<>();
        adapter = new PassDetailAdapter(AccountDetailActivity.this, mdls);
        listview.setAdapter(adapter);

        listview.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Increments the page and requests it; the response handler appends the records
                // because the page is no longer 1.
                synchronized (this) {
                    index_++;
                    loadData_1();
                }
            }
        });
        mBtnBack.setOnClickListener(onclickListener);
        tvTitle.setOnClickListener(onclickListener);


        int day = now.getDate();
        // The day is set to 1 before the month shift so that stepping back from, say, the 31st
        // cannot land on a day the target month lacks and roll forward again.
        now.setDate(1);
        int month = now.getMonth();
        // Through the 2nd of a month the default is two months back, otherwise one: on the 2nd of
        // May it picks March, on the 15th April. A negative month, such as -1 in January, rolls
        // into the previous year.
        if (day <= 2) {
            now.setMonth(month - 2);
        } else {
            now.setMonth(now.getMonth() - 1);
        }
        this.month = sdf.format(now);

        // Each label keeps its layout text when its extra is empty or missing.
        if (!TextUtils.isEmpty(cardNo)) {
            mTvCardNumber.setText(SecurityUtil.getCardNo(cardNo));
        }
        if (!TextUtils.isEmpty(name)) {
            mTvCarNumber.setText(name);
        }

    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Without a logged-in user the summary is skipped and a login prompt is shown; loadData_1
        // below still runs but sends nothing unless a user and a card model exist.
        if (CurrApplication.user != null) {
            String userKey = CurrApplication.user.getKey();
            String token = CurrApplication.user.getToken();
            DialogHelper.showLoading(AccountDetailActivity.this, "");
            doRequest(CardWS.url,
                    CardWS.monthBillParams(userKey, token, cardNo, month),
                    CardWS.monthBill);
        } else {
            showLoginDialog();
        }
        loadData_1();
    }

    /***
     * 请求明细数据
     */
    private void loadData_1() {
        if (CurrApplication.user != null && mdl != null) {
            DialogHelper.showLoading(AccountDetailActivity.this, "");
            // Requests detail page index_ for the selected month; the final "2" is passed through
            // unchanged to CardWS.tollDataParams.
            doRequest(CardWS.url,
                    CardWS.tollDataParams(CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(), mdl.getCardNo(), index_ + "", month, "2"), CardWS.tollData);
        }

    }

    public void loadPopWindowData() {
        // Titles the drop-down with the month held in now, so this must run after initView has
        // shifted it; getMonth is zero-based, so January shows as 1.
        tvTitle.setText((now.getMonth() + 1) + "月账单");
        now.setMonth(now.getMonth());
        dates = DateUtil.getNearMonth(now);
        // The months from DateUtil.getNearMonth are reversed before display, and dates keeps that
        // order so a list position maps straight to the month clicked.
        Collections.reverse(dates);
        monthAdapter = new ChooseMonthAdapter(AccountDetailActivity.this, dates, "月账单");
        lv_pop.setAdapter(monthAdapter);
    }


    @Override
    public void OnHttpTaskComplete(String result, String type) {
        DialogHelper.endLoading();
        // checkX gates the raw response before it is parsed as JSON; if it rejects the response,
        // neither the summary nor the list changes.
        if (!checkX(result)) {
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);

        if (type.equals(CardWS.monthBill)) {

            // 请求接口返回的result为true
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                JSONObject dto = JSONObject
                        .parseObject(FastJsonUtils.getString(jsonObject, "dto"));

                String costMoney = FastJsonUtils.getString(dto, "consumeAmount");
                String costNumber = FastJsonUtils.getString(dto, "consumeCount");
                String chargeMonty = FastJsonUtils.getString(dto, "rechargeAmount");
                String chargeNumber = FastJsonUtils.getString(dto, "rechargeCount");

                if (!TextUtils.isEmpty(costMoney)) {
                    mTvCostMonty.setText(costMoney);
                }

                if (!TextUtils.isEmpty(costNumber)) {
                    mTvCostNumber.setText("通行次数：" + costNumber + "次");
                }

                if (!TextUtils.isEmpty(chargeMonty)) {
                    mTvChargeMoney.setText(chargeMonty);
                }

                if (!TextUtils.isEmpty(chargeNumber)) {
                    mTvChargeNumebr.setText("充值次数：" + chargeNumber + "次");
                }

            } else {
                // On failure the summary is blanked: money labels show "--" and count labels are
                // emptied.
                showMsg(jsonObject);
                mTvCostMonty.setText("--");
                mTvCostNumber.setText("");
                mTvChargeMoney.setText("--");
                mTvChargeNumebr.setText( "");
            }
        } else if (type.equals(CardWS.tollData)) {
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {

                // A first page replaces earlier records, which covers both the initial load and a
                // month change.
                if (index_ == 1) {
                    mdls.clear();
                }

                // 返回的金额
                FastJsonUtils.getString(jsonObject, "totalAmount");

                List<PassDetailMDL> detailmdls = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"),
                        PassDetailMDL.class);

                if (detailmdls != null && detailmdls.size() > 0) {
                    mdls.addAll(detailmdls);
                    // 每页联10条数据,小于10条数据则不显示更多
                    if (detailmdls.size() < 10) {
                        listview.setCanLoadMore(false);
                        listview.setLoadComplete();
                    } else {
                        listview.setCanLoadMore(true);
                    }
                } else {
                    listview.setCanLoadMore(false);
                    listview.setLoadComplete();
                }

                adapter.notifyDataSetChanged();

            } else {
                // A failed page also stops further load-more requests and ends the loading footer.
                listview.setCanLoadMore(false);
                listview.setLoadComplete();
                showMsg(jsonObject);
            }
        }
    }

    public void initPopWindow() {
        popupWindow = new PopupWindow(this);
        LayoutInflater inflater = getLayoutInflater();
        View rootView = inflater.inflate(R.layout.pop_choose_month, null);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(rootView);
        ll_popup = (LinearLayout) rootView.findViewById(R.id.ll_popup);
        rl_pop_parent = (RelativeLayout) rootView.findViewById(R.id.rl_pop_parent);
        rl_pop_parent.setOnClickListener(onclickListener);
        lv_pop = (ListView) rootView.findViewById(R.id.listview);

        lv_pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Date.getMonth is zero-based, hence the +1 for the title.
                int month = dates.get(position).getMonth() + 1;
                tvTitle.setText(month + "月账单");
                popWindowClose();
                Drawable nav_up = null;
                if (isOpen) {
                    nav_up = getResources().getDrawable(
                            R.drawable.ic_arr_close);
                } else {
                    nav_up = getResources().getDrawable(
                            R.drawable.ic_arr_open);
                }
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                tvTitle.setCompoundDrawables(null, null,
                        nav_up, null);
                isOpen = !isOpen;

                // Paging restarts at 1 so the response replaces the old month's records, and
                // loadData then reloads both the summary and the first detail page for the picked
                // month.
                index = 1;
                // 切换月份后明细从第一页重新加载
                index_ = 1;
                AccountDetailActivity.this.month = sdf.format(dates.get(position));
                loadData();
            }
        });
    }


    /**
     * 点击监听
     */
    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.tvTitle:
                    open();
                    break;
                // Taps on the pop-up's background layout are absorbed without action.
                case R.id.rl_pop_parent:
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Also clears the slide-in animation that open() starts on ll_popup.
     */
    private void popWindowClose() {
        popupWindow.dismiss();
        ll_popup.clearAnimation();
    }

    /**
     * Toggles the month drop-down: when it is showing it closes and the title gets the closed
     * arrow, otherwise it opens at the top over rl_pop_parent with the open arrow; the slide-in
     * animation starts on ll_popup either way.
     */
    private void open() {

        Drawable nav_up;
        isOpen = popupWindow.isShowing();
        if (isOpen) {
            nav_up = getResources().getDrawable(
                    R.drawable.ic_arr_close);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            popWindowClose();
        } else {
            nav_up = getResources().getDrawable(
                    R.drawable.ic_arr_open);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            popupWindow.showAtLocation(rl_pop_parent, Gravity.TOP, 0, 0);
        }
        tvTitle.setCompoundDrawables(null, null, nav_up, null);
        isOpen = !isOpen;
        ll_popup.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.pop_push_top_in));

    }
}
