/*
 * Shows a paged list of top-up records of two kinds, account and card, with mType choosing which
 * list, adapter and web request are used. Pull-to-refresh, started automatically shortly after
 * creation, and the title popup both go through refresh, which clears the data and returns to page
 * one. Scrolling to the end asks for the next page. Replies are appended to the list for the
 * current type, a page size of 10 decides whether more can load, and each page triggers a pass
 * that labels the first record of each month. Replies tagged for the other type are dropped so
 * that a switch during a request cannot mix the lists.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.TransactionHistoryAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.AccountChargeHistoryMDL;
import com.belrero.gxetc.model.CardChargeHistoryMDL;
import com.belrero.gxetc.ui.popup.ChargeRecordMenuPopup;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.pulltorefresh.MaterialPullToRefreshLayout;
import com.belrero.pulltorefresh.PtrDefaultHandler;
import com.belrero.pulltorefresh.PtrFrameLayout;
import com.belrero.pulltorefresh.PtrHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import razerdp.basepopup.BasePopupWindow;

/**
 * 交易记录页
 *
 */
public class TransactionHistoryActivity extends BaseActivity {
    private Button mBtnBack;

    private LoadMoreListView mListView;
    public MaterialPullToRefreshLayout mprl_ptr_framelayout;


    private TransactionHistoryAdapter mAdapter;
    private String key, secret;
    /**
     * Held as a field so anonymous listeners and helpers can pass the activity as a Context.
     */
    private Context mContext = this;

    private static final int TYPE_ACCOUNT_CHARGE = 1;
    private static final int TYPE_CARD_CHARGE = 2;

    /**
     * Selects the record kind. It is changed only from the popup menu and read by refresh,
     * getHistory, the reply handler and initMonthText.
     */
    private int mType = 1; //1：账户充值 2：卡片充值
    private int mLastType = 1; //标示上一次充值的类型

    /**
     * Both lists persist across pages and each adapter is bound to one of them, so new rows appear
     * by appending to the list and notifying the adapter.
     */
    List<CardChargeHistoryMDL> mCardDatas = new ArrayList<>();
    List<AccountChargeHistoryMDL> mAccountDatas = new ArrayList<>();

    /**
     * One-based page number, sent as a string. refresh resets it to 1 and load more advances it.
     */
    private int pageNo = 1;
    private TextView mTvMenuTitle;
    ChargeRecordMenuPopup chargeRecordMenuPopup;
    private RotateAnimation showArrowAnima;
    private RotateAnimation dismissArrowAnima;
    private View arrow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_transaction_history);
        setTitle("交易记录");
        // initView must run before initPullToRefresh because the refresh handler uses mListView.
        // initData runs before the delayed auto refresh fires, so key and secret are set when the
        // first request goes out.
        initView();
        initPullToRefresh();
        initData();
    }

    /**
     * Starts over: both lists are emptied and a new adapter is bound to the current type's list,
     * so switching type also switches the rows shown.
     */
    private void refresh() {
        mLastType = mType;
        pageNo = 1;
        mAccountDatas.clear();
        mCardDatas.clear();

        if (mType == TYPE_ACCOUNT_CHARGE) {
            mAdapter = new TransactionHistoryAdapter(mContext, mAccountDatas, TYPE_ACCOUNT_CHARGE);
            mListView.setAdapter(mAdapter);
        } else if (mType == TYPE_CARD_CHARGE) {
            mAdapter = new TransactionHistoryAdapter(mContext, mCardDatas, TYPE_CARD_CHARGE);
            mListView.setAdapter(mAdapter);
        }

        getHistory();
    }

    private void initView() {
        arrow = findViewById(R.id.iv_arr_close);
        mListView = (LoadMoreListView) findViewById(R.id.listview);
        mListView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                synchronized (this) {
                    // The page is advanced before the request, so its reply is appended after the
                    // rows already shown.
                    pageNo++;
                    getHistory();
                }
            }
        });


        mTvMenuTitle = (TextView) findViewById(R.id.tvTitle);
        mTvMenuTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupWindow();
            }
        });

        mBtnBack = (Button) findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Initial adapter; it is bound to the account list because mType starts at 1.
        if (mType == TYPE_ACCOUNT_CHARGE) {
            mAdapter = new TransactionHistoryAdapter(mContext, mAccountDatas, mType);
        } else if (mType == TYPE_CARD_CHARGE) {
            mAdapter = new TransactionHistoryAdapter(mContext, mCardDatas, mType);
        }

        mListView.setAdapter(mAdapter);

        buildShowArrowAnima();
        buildDismissArrowAnima();
    }


    private void initData() {
        // With no logged-in user, key and secret stay null and are passed as such to the requests.
        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
        }
    }

    /**
     * 初始化下拉刷新属性
     */
    protected void initPullToRefresh() {
        mprl_ptr_framelayout = (MaterialPullToRefreshLayout) findViewById(R.id.mprl_ptr_framelayout);
        // Starts a refresh automatically 100 ms after setup, and the handler below posts refresh
        // another 100 ms after that.
        mprl_ptr_framelayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mprl_ptr_framelayout.autoRefresh(false);
            }
        }, 100l);

        mprl_ptr_framelayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, 100l);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Uses the library's default pull-down check with mListView as the content.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
        });
    }

    private void getHistory() {
        // The loading dialog is closed in OnHttpTaskComplete.
        DialogHelper.showLoading(mContext, "");
        if (mType == TYPE_ACCOUNT_CHARGE) {
            // Account records go through doAllUrlRequest with a full URL built from PayWS, while
            // card records use doRequest. Each reply is tagged with a CardWS name that
            // OnHttpTaskComplete matches.
            doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.getPreDepositRecordParams(key, secret, pageNo + ""), CardWS.getPreDepositRecord);
        } else if (mType == TYPE_CARD_CHARGE) {
            doRequest(CardWS.url, CardWS.getCircleDepositRecordParams(key, secret, pageNo + ""), CardWS.getCircleDepositRecord);
        }
    }

    private void doWithGetHistorySuccess(JSONObject jsonObject) {
        String data = jsonObject.getString("list");
        if (mType == TYPE_ACCOUNT_CHARGE) {
            List<AccountChargeHistoryMDL> AccountChargeHistoryMDLList = (List<AccountChargeHistoryMDL>) FastJsonUtils.parseArrayJSON(data, AccountChargeHistoryMDL.class);
            if (AccountChargeHistoryMDLList != null && AccountChargeHistoryMDLList.size() > 0) {
                mAccountDatas.addAll(AccountChargeHistoryMDLList);
                // A page of fewer than 10 records is taken as the last one. For example, 23
                // records arrive as pages of 10, 10 and 3, and the third page turns load more off.
                // With exactly 20 records, the third request returns an empty list, which also
                // turns it off.
                if (AccountChargeHistoryMDLList.size() < 10) {
                    mListView.setCanLoadMore(false);
                    mListView.setLoadComplete();
                } else {
                    mListView.setCanLoadMore(true);
                }
            } else {
                mListView.setCanLoadMore(false);
                mListView.setLoadComplete();
            }
        } else if (mType == TYPE_CARD_CHARGE) {
            List<CardChargeHistoryMDL> CardChargeHistoryMDLList = (List<CardChargeHistoryMDL>) FastJsonUtils.parseArrayJSON(data, CardChargeHistoryMDL.class);
            if (CardChargeHistoryMDLList != null && CardChargeHistoryMDLList.size() > 0) {
                mCardDatas.addAll(CardChargeHistoryMDLList);
                if (CardChargeHistoryMDLList.size() < 10) {
                    mListView.setCanLoadMore(false);
                    mListView.setLoadComplete();
                } else {
                    mListView.setCanLoadMore(true);
                }
            } else {
                mListView.setCanLoadMore(false);
                mListView.setLoadComplete();
            }
        }

        // Labels are recomputed over the whole list, not just the new page, so month boundaries
        // that fall between pages are still marked.
        initMonthText();

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnHttpTaskComplete(String result, String urlName) {
        // The refresh indicator and the loading dialog are ended before any check, so they close
        // on every reply, failures included.
        if (mprl_ptr_framelayout.isRefreshing()) {
            mprl_ptr_framelayout.refreshComplete();
        }
        DialogHelper.endLoading();
        super.OnHttpTaskComplete(result, urlName);
        if (!checkX(result)) {
            return;
        }

        LogUtils.i("result:" + result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (urlName.equals(CardWS.getPreDepositRecord)
                || urlName.equals(CardWS.getCircleDepositRecord)) {
            // Drops a reply meant for the other type. If the user switched to card records while
            // an account request was pending, mType is now 2, so the getPreDepositRecord reply is
            // ignored instead of being appended to the card list.
            if (!urlName.equals(mType == TYPE_ACCOUNT_CHARGE ? CardWS.getPreDepositRecord : CardWS.getCircleDepositRecord)) {
                return;
            }
            LogUtils.LogError("tester", "预充值记录查询结果：" + result);
            // The server message is toasted whenever it is present, on success too.
            String msg = FastJsonUtils.getString(jsonObject, "message");
            if (!TextUtils.isEmpty(msg)) {
                showShortToastCenter(msg);
            }
            String success = FastJsonUtils.getString(jsonObject, "result");
            if ("true".equals(success)) {
                doWithGetHistorySuccess(jsonObject);
            } else {
                // A failed page stops further loading until the next refresh.
                mListView.setCanLoadMore(false);
                mListView.setLoadComplete();
            }
        }
    }

    /**
     * Gives a month label to each record whose year and month differ from the record before it.
     * Records in the current month get "本月", other months of the current year get just the month
     * number, and other years get year plus month. In year Y, a record from month 1 of Y becomes
     * "1月" and one from month 12 of Y-1 becomes "(Y-1)年12月".
     */
    private void initMonthText() {
        Calendar calendar = Calendar.getInstance();

        int nowYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 here and in the label comparisons.
        int nowMonth = calendar.get(Calendar.MONTH) + 1;
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        // -1 never matches a real year or month, so the first record always gets a label.
        int lastYear = -1;
        int lastMonth = -1;

        if (mType == TYPE_ACCOUNT_CHARGE) {

            for (AccountChargeHistoryMDL kv : mAccountDatas) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    // If the time string fails to parse, calendar keeps the previous record's
                    // time, or the current time for the first record, so this record is grouped
                    // with that one.
                    Date date = dateFormat.parse(kv.getOperateTimeStr());
                    calendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (lastYear != calendar.get(Calendar.YEAR) || lastMonth != calendar.get(Calendar.MONTH)) {
                    if (calendar.get(Calendar.YEAR) == nowYear && calendar.get(Calendar.MONTH) + 1 == nowMonth) {
                        kv.setMonthText("本月");
                    } else if (calendar.get(Calendar.YEAR) == nowYear && calendar.get(Calendar.MONTH) + 1 != nowMonth) {
                        kv.setMonthText((calendar.get(Calendar.MONTH) + 1) + "月");
                    } else {
                        kv.setMonthText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月");
                    }
                }

                lastYear = calendar.get(Calendar.YEAR);
                lastMonth = calendar.get(Calendar.MONTH);
            }

        } else if (mType == TYPE_CARD_CHARGE) {
            // Same grouping and labels as the account branch, applied to card records.
            for (CardChargeHistoryMDL kv : mCardDatas) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    Date date = dateFormat.parse(kv.getOperateTimeStr());
                    calendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (lastYear != calendar.get(Calendar.YEAR) || lastMonth != calendar.get(Calendar.MONTH)) {
                    if (calendar.get(Calendar.YEAR) == nowYear && calendar.get(Calendar.MONTH) + 1 == nowMonth) {
                        kv.setMonthText("本月");
                    } else if (calendar.get(Calendar.YEAR) == nowYear && calendar.get(Calendar.MONTH) + 1 != nowMonth) {
                        kv.setMonthText((calendar.get(Calendar.MONTH) + 1) + "月");
                    } else {
                        kv.setMonthText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月");
                    }
                }

                lastYear = calendar.get(Calendar.YEAR);
                lastMonth = calendar.get(Calendar.MONTH);
            }
        }


    }


    private void showPopupWindow() {
        // The popup is created once and reused, and a tap while it is showing does nothing.
        if (chargeRecordMenuPopup == null) {
            chargeRecordMenuPopup = new ChargeRecordMenuPopup(TransactionHistoryActivity.this);
        }

        if (chargeRecordMenuPopup.isShowing()) {
            return;
        }

        // The popup is anchored to the title bar, and the arrow turns from 0 to 180 degrees as it
        // opens.
        chargeRecordMenuPopup.showPopupWindow(findViewById(R.id.rlt_title));

        arrow.clearAnimation();
        arrow.startAnimation(showArrowAnima);

        chargeRecordMenuPopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }

            @Override
            public boolean onBeforeDismiss() {
                if (arrow == null) {
                    super.onBeforeDismiss();
                }
                // Turns the arrow back to 0 degrees before the popup closes.
                arrow.clearAnimation();
                arrow.startAnimation(dismissArrowAnima);
                return super.onBeforeDismiss();
            }
        });

        chargeRecordMenuPopup.setOnItemClickListener(new ChargeRecordMenuPopup.OnItemClickListener() {
            @Override
            public void OnItemClickListener(int position) {
                // Position 0 selects account records and position 1 card records. Either choice
                // refreshes, even when the type is unchanged.
                if (position == 0) {
                    mType = TYPE_ACCOUNT_CHARGE;
                    mTvMenuTitle.setText("账户充值记录");
                    refresh();
                } else if (position == 1) {
                    mType = TYPE_CARD_CHARGE;
                    mTvMenuTitle.setText("卡片充值记录");
                    refresh();
                }
            }
        });
    }

    private void buildShowArrowAnima() {
        // Built once; later calls keep the existing animation.
        if (showArrowAnima != null) {
            return;
        }

        // Rotates about the view's centre, and setFillAfter keeps the arrow at 180 degrees after
        // the animation ends, so it stays flipped while the popup is open.
        showArrowAnima = new RotateAnimation(
                0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        showArrowAnima.setDuration(450);
        showArrowAnima.setInterpolator(new AccelerateDecelerateInterpolator());
        showArrowAnima.setFillAfter(true);
    }

    private void buildDismissArrowAnima() {
        if (dismissArrowAnima != null) {
            return;
        }

        // Reverse of the show animation, leaving the arrow back at 0 degrees.
        dismissArrowAnima = new RotateAnimation(
                180f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        dismissArrowAnima.setDuration(450);
        dismissArrowAnima.setInterpolator(new AccelerateDecelerateInterpolator());
        dismissArrowAnima.setFillAfter(true);
    }
}
