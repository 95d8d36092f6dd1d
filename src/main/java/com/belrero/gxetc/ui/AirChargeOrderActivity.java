/*
 * Shows the signed-in user's air-charge orders as a paged list that can be filtered by order type
 * from a popup under the title. onCreate sets up the views and schedules an automatic
 * pull-to-refresh; its handler calls refresh(), which goes back to page 1 and empties the list
 * before getOrder sends the request. Scrolling to the end raises mPageNo and asks for the next
 * page. Every response comes back through OnHttpTaskComplete, which appends the rows and decides
 * whether more pages may be loaded. Each request reads the shared fields mPageNo, mType, mCardNo
 * and the credentials that initData sets.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.AirChargeOrderAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.AirChargeOrderMDL;
import com.belrero.gxetc.ui.popup.ChargeOrderMenuPopup;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.pulltorefresh.MaterialPullToRefreshLayout;
import com.belrero.pulltorefresh.PtrDefaultHandler;
import com.belrero.pulltorefresh.PtrFrameLayout;
import com.belrero.pulltorefresh.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import razerdp.basepopup.BasePopupWindow;

/**
 * @Description: 空充历史订单
 */
public class AirChargeOrderActivity extends BaseActivity {
    private LoadMoreListView mListView;
    private AirChargeOrderAdapter mAdapter;
    private List<AirChargeOrderMDL> mDatas = new ArrayList<AirChargeOrderMDL>();
    private Button mBtnBack;
    private TextView mTvTitle;
    private View arrow;
    // 0：全部 1：成功 2：待支付
    private static final String TYPE_ORDER_ALL = "0";
    private static final String TYPE_ORDER_FINISHED = "1";
    private static final String TYPE_ORDER_UNFINISHED = "2";
    ChargeOrderMenuPopup chargeRecordMenuPopup;
    // 下箭头动画
    private RotateAnimation showArrowAnima;
    private RotateAnimation dismissArrowAnima;
    /**
     * One-based number of the page requested last; a failed response lowers it again so the same
     * page is requested next time.
     */
    private int mPageNo = 1;
    private String mKey;
    private String mSecret;
    /**
     * Filter code sent with every request ("0", "1" or "2"); the popup changes it, and a change
     * clears the list and reloads it.
     */
    private String mType = TYPE_ORDER_ALL;
    /**
     * Stays empty unless the intent carries a "cardNo" extra, in which case the request is limited
     * to that card.
     */
    private String mCardNo = "";
    public MaterialPullToRefreshLayout mprl_ptr_framelayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_air_charge_order);
        initView();
        initPullToRefresh();
        initData();
    }

    private void initView() {
        arrow = findViewById(R.id.iv_arr_close);
        mTvTitle = findViewById(R.id.tvTitle);
        mBtnBack = findViewById(R.id.btnBack);
        mListView = findViewById(R.id.listview);
        mListView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The counter goes up before the request; if the response fails checkX,
                // OnHttpTaskComplete takes it back down.
                mPageNo ++;
                getOrder(mKey, mSecret, "" + mPageNo, mType, mCardNo);
            }
        });

        mAdapter = new AirChargeOrderAdapter(this, mDatas);
        mListView.setAdapter(mAdapter);
        mBtnBack.setOnClickListener(onclickListener);
        mTvTitle.setOnClickListener(onclickListener);

        buildShowArrowAnima();
        buildDismissArrowAnima();
    }

    private void initData() {
        // Without a user, mKey and mSecret stay null and only the login dialog is shown.
        if (CurrApplication.user != null) {
            Bundle bd = getIntent().getExtras();
            if (bd != null) {
                mCardNo = bd.getString("cardNo", "");
                LogUtils.LogError("devuser","AirChargeOrderActivity mCardNo = " + mCardNo);
            }
            mKey = CurrApplication.user.getKey();
            mSecret = CurrApplication.user.getToken();
        } else {
            showLoginDialog();
        }
    }

    protected void initPullToRefresh() {
        mprl_ptr_framelayout = (MaterialPullToRefreshLayout) this.findViewById(R.id.mprl_ptr_framelayout);
        // The delayed post runs only after onCreate has returned, so by then initData has set the
        // credentials and card number that the first refresh sends.
        mprl_ptr_framelayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 自动刷新
                mprl_ptr_framelayout.autoRefresh(false);
            }
        }, 100);
        mprl_ptr_framelayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                             View content, View header) {
                // Pull-down is tested against mListView rather than the frame's own content view,
                // so a refresh starts only when the list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        mListView, header);

            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                }, 100);
            }
        });
    }

    private void refresh() {
        // Page 1 and an empty list must go together; otherwise the rows of page 1 would be
        // appended after the old rows.
        mPageNo = 1;
        mDatas.clear();
        mAdapter.notifyDataSetChanged();

        getOrder(mKey, mSecret, "" + mPageNo, mType, mCardNo);
    }

    private void getOrder(String key, String secret, String pageNo, String type, String carNo) {
        DialogHelper.showLoading(this, "");
        // The response is matched later by the method name PayWS.depositRecordList.
        doAllUrlRequest(PayWS.https_url+PayWS.url,
                PayWS.depositRecordListParams(key, secret, pageNo, type, carNo),
                PayWS.depositRecordList);
    }

    @Override
    public void OnHttpTaskComplete(String result, String mothedName) {
        // The pull indicator and the loading dialog are closed before any check, so no response
        // can leave them showing.
        if (mprl_ptr_framelayout.isRefreshing()) {
            mprl_ptr_framelayout.refreshComplete();
        }
        DialogHelper.endLoading();
        super.OnHttpTaskComplete(result, mothedName);
        // Rolls the page back, but not below 1. For example, if loading page 3 fails, mPageNo
        // returns to 2 and the next load-more asks for page 3 again.
        if (!checkX(result)) {
            if (mPageNo > 1) {
                mPageNo--;
            }
            mListView.setLoadComplete();
            return;
        }
        LogUtils.i("result:" + result);
        JSONObject json = JSONObject.parseObject(result);
        if (mothedName.equals(PayWS.depositRecordList)) {
            String status = FastJsonUtils.getString(json, "result");
            if ("true".equals(status)) {
                String arr = FastJsonUtils.getString(json, "list");
                List<AirChargeOrderMDL> entitys = JSON.parseArray(arr, AirChargeOrderMDL.class);
                if (entitys != null && entitys.size() > 0) {
                    mDatas.addAll(entitys);
                    mAdapter.notifyDataSetChanged();
                    // Treats fewer than 10 rows as the last page. A page of 7 rows turns load-more
                    // off; a full page of 10 keeps it on, and if the next page is empty the branch
                    // below turns it off.
                    if (entitys.size() < 10) {
                        mListView.setCanLoadMore(false);
                        mListView.setLoadComplete();
                    } else {
                        mListView.setCanLoadMore(true);
                    }
                } else {
                    mListView.setCanLoadMore(false);
                    mListView.setLoadComplete();
                }
            } else {
                // The server reported a failure, so its message is shown and paging stops.
                showMsg(json);
                mListView.setCanLoadMore(false);
                mListView.setLoadComplete();
            }
        }

    }

    View.OnClickListener onclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_pop_parent:
                case R.id.tvTitle:
                    showPopupWindow();
                    break;
                case R.id.btnBack:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates the popup on first use and leaves it alone while it is already showing.
     */
    private void showPopupWindow() {
        if (chargeRecordMenuPopup == null) {
            chargeRecordMenuPopup = new ChargeOrderMenuPopup(this);
        }
        if (chargeRecordMenuPopup.isShowing()) {
            return;
        }
        chargeRecordMenuPopup.showPopupWindow(findViewById(R.id.rlt_title));
        // 更新右边箭头的动画
        arrow.clearAnimation();
        arrow.startAnimation(showArrowAnima);

        // The dismiss and item listeners are set again each time the popup is shown.
        chargeRecordMenuPopup
                .setOnDismissListener(new BasePopupWindow.OnDismissListener() {

                    // 当PopupWindow消失前要做的动画
                    @Override
                    public boolean onBeforeDismiss() {
                        if (arrow == null) {
                            return super.onBeforeDismiss();
                        }
                        // 更新右边箭头的动画
                        arrow.clearAnimation();
                        arrow.startAnimation(dismissArrowAnima);

                        return super.onBeforeDismiss();
                    }

                    @Override
                    public void onDismiss() {

                    }

                });

        chargeRecordMenuPopup.setOnItemClickListener(new ChargeOrderMenuPopup.OnItemClickListener() {

            @Override
            public void OnItemClickListener(int position) {
                // The title is always updated, but data is fetched again only when the filter
                // really changes, so picking the current filter costs no request.
                if (position == 0) {
                    mTvTitle.setText("全部空充订单");
                    if (!mType.equals(TYPE_ORDER_ALL)) {
                        mType = TYPE_ORDER_ALL;
                        refresh();
                    }
                } else if (position == 1) {
                    mTvTitle.setText("充值成功订单");
                    if (!mType.equals(TYPE_ORDER_FINISHED)) {
                        mType = TYPE_ORDER_FINISHED;
                        refresh();
                    }
                } else if (position == 2) {
                    mTvTitle.setText("待付款订单");
                    if (!mType.equals(TYPE_ORDER_UNFINISHED)) {
                        mType = TYPE_ORDER_UNFINISHED;
                        refresh();
                    }
                }
            }
        });

    }

    private void buildShowArrowAnima() {
        // Built only once. It turns the arrow 0 to 180 degrees about its centre in 450 ms, and
        // fillAfter keeps it flipped while the popup is open.
        if (showArrowAnima != null) {
            return;
        }
        showArrowAnima = new RotateAnimation(0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        showArrowAnima.setDuration(450);
        showArrowAnima.setInterpolator(new AccelerateDecelerateInterpolator());
        showArrowAnima.setFillAfter(true);
    }

    private void buildDismissArrowAnima() {
        if (dismissArrowAnima != null) {
            return;
        }
        // Turns the arrow back from 180 to 0 degrees so it ends where showArrowAnima started.
        dismissArrowAnima = new RotateAnimation(180f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        dismissArrowAnima.setDuration(450);
        dismissArrowAnima
                .setInterpolator(new AccelerateDecelerateInterpolator());
        dismissArrowAnima.setFillAfter(true);
    }
}
