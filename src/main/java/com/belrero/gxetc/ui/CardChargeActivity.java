/*
 * Lets a signed-in user move money from their account balance onto a stored-value card over NFC.
 * onCreate takes the card list from the intent, marks the first card chosen and shows it. Each
 * onResume then fetches the balance, and that reply starts a check for half-finished load records
 * on the first shown card. If such a record exists, QuanCunConnectActivity is opened with its
 * supplement amount; otherwise the amount buttons are enabled according to the balance. Every
 * reply is routed by its message code in OnHttpTaskComplete, and the chosen amount (money) and
 * balance (myMoney) stay strings until the charge button parses them.
 */
package com.belrero.gxetc.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.AirChooseAdapter;
import com.belrero.gxetc.adapter.CardChargeAdapter;
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CardChargeActivity extends BaseNfcActivity {

    String TAG = CardChargeActivity.class.getSimpleName();
    private LinearLayout layout_card_info, ll_root;
    private ImageView iv_add;
    private TextView tv_money, tv_tips, tv_go;
    private TextView tv_100, tv_200, tv_500, tv_1000, tv_2000, tv_3000, tv_other, debug;
    private Button btn_charge;
    private EditText tv_other_input;
    ScrollView scrollView;
    /**
     * Amount to load, kept as text. initMoney sets it for preset buttons and afterTextChanged sets
     * it for the free-input field; only the charge button reads it as a number.
     */
    String money = "";
    /**
     * Account balance exactly as the myBalance reply returned it. It stays empty until that reply
     * arrives; loadMoney and the charge check parse it.
     */
    String myMoney = "";
    /**
     * Set only from the queryCardCreditloadOrder reply and otherwise null; it is passed unchanged
     * to QuanCunConnectActivity on both the normal and the half-record path.
     */
    String creditOrderNo = null;
    boolean canCharge = false;
    /**
     * Full card list: the intent's page plus every page the popup loads later. The choose flag on
     * each entry decides what dataChange copies into showCards.
     */
    List<CardMDL> mdls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_card_charge);
        setTitle("卡片圈存");
        // The caller must put the card list under the cardMDLList key; initData treats a null or
        // empty list as nothing to show and builds no popup.
        mdls = (List<CardMDL>) getIntent().getExtras().get("cardMDLList");
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is fetched on every resume. Its reply triggers getCreditLoadHalfReocrds, so
        // the half-record check also reruns each time the screen returns.
        DialogHelper.showLoading(this,"正在查询余额");
        if (CurrApplication.user != null)
            doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), PayWS.myBalance);
    }

    ListView listview;
    /**
     * Chosen cards shown in listview. The charge, the repair path and both card queries all use
     * its first entry, so it must not be empty when they run.
     */
    List<CardMDL> showCards;

    private void initView() {
        layout_card_info = ((LinearLayout) findViewById(R.id.layout_card_info));
        layout_card_info.setVisibility(View.GONE);
        scrollView = ((ScrollView) findViewById(R.id.card_charge_scrollview));
        scrollView.scrollTo(100, 200);
        tv_money = ((TextView) findViewById(R.id.tv_money));
        tv_tips = ((TextView) findViewById(R.id.tv_tips));
        tv_go = ((TextView) findViewById(R.id.tv_go));
        tv_100 = ((TextView) findViewById(R.id.tv_100));
        tv_200 = ((TextView) findViewById(R.id.tv_200));
        tv_500 = ((TextView) findViewById(R.id.tv_500));
        tv_1000 = ((TextView) findViewById(R.id.tv_1000));
        tv_2000 = ((TextView) findViewById(R.id.tv_2000));
        tv_3000 = ((TextView) findViewById(R.id.tv_3000));
        tv_other = ((TextView) findViewById(R.id.tv_other));
        tv_other_input = ((EditText) findViewById(R.id.tv_other_input));
        ll_root = ((LinearLayout) findViewById(R.id.ll_root));
        debug = ((TextView) findViewById(R.id.debug));
        // In debug or one-cent mode, the last preset is relabelled 1 and its click loads "1"
        // instead of the whole balance.
        if (GlobalData.Is_Debug || GlobalData.is_yifenqian) {
            tv_3000.setText("￥1");
            debug.setVisibility(View.GONE);
            LogUtils.LogError(TAG, "custmastid = " + CurrApplication.user.getBindId());
        }
        btn_charge = (Button) findViewById(R.id.btn_charge);
        iv_add = ((ImageView) findViewById(R.id.iv_add));
        iv_add.setOnClickListener(onClickListener);
        listview = ((ListView) findViewById(R.id.listview));
        showCards = new ArrayList<CardMDL>();
        tv_100.setOnClickListener(onClickListener);
        tv_200.setOnClickListener(onClickListener);
        tv_500.setOnClickListener(onClickListener);
        tv_1000.setOnClickListener(onClickListener);
        tv_2000.setOnClickListener(onClickListener);
        tv_3000.setOnClickListener(onClickListener);
        tv_go.setOnClickListener(onClickListener);
        btn_charge.setOnClickListener(onClickListener);
        tv_other.setOnClickListener(onClickListener);
        // Keeps the free amount to at most DECIMAL_DIGITS decimals and removes leading zeros. Each
        // setText here re-enters this watcher, which then finds nothing to change.
        tv_other_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Example: "12.345" has length 6 and its dot at index 2, and 6-1-2 = 3 > 2, so
                    // it is cut to index 2+2+1 = 5, giving "12.34".
                    if (s.length() - 1 - s.toString().indexOf(".") > DECIMAL_DIGITS) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + DECIMAL_DIGITS + 1);
                        tv_other_input.setText(s);
                        tv_other_input.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." and the cursor is placed after the dot.
                if (s.toString().trim().equals(".")) {
                    s = "0" + s;
                    tv_other_input.setText(s);
                    tv_other_input.setSelection(2);
                }


                // A leading zero is kept only when a dot follows it. "05" is cut back to "0",
                // while "0.5" passes because the character at index 1 is ".".
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        tv_other_input.setText(s.subSequence(0, 1));
                        tv_other_input.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // money follows the input, so clearing the field clears the amount. initMoney
                // sets a preset's amount again after its own setText(null).
                money = tv_other_input.getText().toString();
            }
        });
    }

    /**
     * The popup is built only when cards exist, which matches the guard on iv_add that opens it.
     */
    private void initData() {
        if (mdls != null && mdls.size() > 0) {
            mdls.get(0).setChoose(true);
            showCards.add(mdls.get(0));
            adapter = new CardChargeAdapter(CardChargeActivity.this, showCards);
            listview.setAdapter(adapter);
            initPopWindow();
            loadPopWindowData();
        }
    }

    CardChargeAdapter adapter;

    /**
     * Rebuilds showCards in mdls order from every card whose choose flag is set. It then reruns
     * the half-record check, which reads showCards.get(0), so at least one card must be chosen.
     */
    public void dataChange() {
        showCards.clear();
        for (CardMDL mdl : mdls) {
            if (mdl.isChoose())
                showCards.add(mdl);
        }
        adapter.notifyDataSetChanged();
        getCreditLoadHalfReocrds();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_add:
                    if (mdls != null && mdls.size() > 0) {
                        // The slide-in animation is started on the content layout before the
                        // window is shown at the bottom of the screen.
                        ll_popup.startAnimation(AnimationUtils.loadAnimation(CardChargeActivity.this, R.anim.pop_push_bottom_in));
                        popupWindow.showAtLocation(rl_pop_parent, Gravity.BOTTOM, 0, 0);
                    }
                    break;
                case R.id.tv_100:
                    initMoney(v, "100");
                    break;
                case R.id.tv_200:
                    initMoney(v, "200");
                    break;
                case R.id.tv_500:
                    initMoney(v, "500");
                    break;
                case R.id.tv_1000:
                    initMoney(v, "1000");
                    break;
                case R.id.tv_2000:
                    initMoney(v, "2000");
                    break;
                case R.id.tv_3000:
                    // In debug or one-cent mode the method returns with money "1". Otherwise this
                    // preset loads the whole balance string.
                    if (GlobalData.Is_Debug || GlobalData.is_yifenqian) {
                        initMoney(v, "1");
                        return;
                    }
                    initMoney(v, myMoney);
                    break;
                case R.id.tv_other:
                    // initMoney copies the current text into money but then clears the field, so
                    // afterTextChanged empties money and the user has to type the amount after
                    // picking this option.
                    initMoney(v, tv_other_input.getText().toString());
                    break;
                case R.id.tv_go://买气泡
                    openActivity(AirChargeActivity.class);
                    break;
                case R.id.btn_charge:
                    // The checks run in order: zero, more than the balance, then negative.
                    // Example: with a balance of "150" and money "200", cash is 200 > 150, so the
                    // over-balance toast appears and nothing opens.
                    double cash = StringUtils.Convert2Double(money);
                    final double balance = StringUtils.Convert2Double(myMoney);
                    if (cash == 0) {
                        showShortToastCenter("请输入圈存金额");
                        return;
                    }
                    if (cash > balance) {
                        showShortToastCenter("输入金额大于账户余额，请重新输入");
                        return;
                    }
                    if (cash < 0) {
                        showShortToastCenter("输入金额错误");
                        return;
                    }
                    canCharge = cash > 0;
                    if (canCharge) {
                        // Only a card whose type string equals the stored-value label may be
                        // loaded, and it is always the first shown card.
                        if (!showCards.get(0).getCardTypeStr().equals("储值卡")) {
                            showShortToastCenter("仅支持储值卡充值");
                            return;
                        }

                        LogUtils.i("orderno = " + creditOrderNo);
                        // The final argument is false for a normal load; the half-record path
                        // passes true together with the record's supplement amount.
                        QuanCunConnectActivity.openActivity(CardChargeActivity.this, money, myMoney, showCards.get(0), creditOrderNo, false);
                    } else {
                        showShortToastCenter("账户余额不足，请先给账户充值");
                        return;
                    }
                    break;
            }
        }
    };

    /**
     * Asks for a pre-assigned load order for the first shown card. The reply sets creditOrderNo
     * and may lock the amount to the order's loadAmount.
     */
    private void queryCardCreditloadOrder() {
        DialogHelper.showLoading(this, "查询订单");
        if (CurrApplication.user == null)
            return;
        doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.queryCardCreditloadOrder(CurrApplication.user.getKey(), CurrApplication.user.getToken(), showCards.get(0).getCardNo()), PayWS.queryCardCreditloadOrder);
    }

    /**
     * Asks for half-finished load records of the first shown card. The reply goes to
     * getCreditLoadHalfReocrdsSuccess.
     */
    private void getCreditLoadHalfReocrds() {
        DialogHelper.showLoading(this, "检查半条流水");
        if (CurrApplication.user == null)
            return;
        doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.getCreditLoadHalfReocrdsParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), showCards.get(0).getCardNo()), PayWS.getCreditLoadHalfReocrds);
    }

    /**
     * The local list hides the field of the same name. Only the first record's supplement amount
     * is used, so with several records only one is handed on.
     */
    private void getCreditLoadHalfReocrdsSuccess(JSONObject object) {
        List<creditLoadHalfReocrdsMDL> mdls = (List<creditLoadHalfReocrdsMDL>) FastJsonUtils.parseArrayJSON(FastJsonUtils.getString(object, "list"), creditLoadHalfReocrdsMDL.class);
        if (mdls != null && mdls.size() > 0) { // 有半条流水，可以修复的
            showShortToastCenter("您的上次的圈存存在异常，为您跳转至修复流程");
            QuanCunConnectActivity.openActivity(CardChargeActivity.this, mdls.get(0).getSuppleAmount(), myMoney, showCards.get(0), creditOrderNo, true);
        } else {// 没有可以修复的
            // With nothing to repair, the free input is unlocked and relabelled, and presets are
            // enabled by balance. Clearing the text also clears money through the watcher.
            tv_other_input.setEnabled(true);
            tv_other_input.setText("");
            tv_other.setText("其他金额");
            loadMoney();
        }
    }

    /**
     * setText fires afterTextChanged, so money becomes the locked amount s even though the field
     * is then disabled.
     */
    private void setCardCreditLoadOrder(String s) {
        tv_other.setText("预分配金额");
        tv_other_input.setText(s);
        tv_other_input.setEnabled(false);
    }

    /**
     * loadMoney must run before the clicked view is highlighted. setFoucusable restyles every
     * enabled button and would overwrite the highlight. For tv_other, the field is cleared and
     * money with it.
     */
    private void initMoney(View v, String string) {
        money = string;
        loadMoney();
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
        v.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
        if (v.getId() == R.id.tv_other) {
            tv_other_input.setHintTextColor(getResources().getColor(R.color.gray));
            tv_other_input.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
            tv_other_input.setText(null);
            tv_other_input.setCursorVisible(true);
            tv_other_input.setEnabled(true);
        } else {
            tv_other_input.setBackgroundResource(R.drawable.bg_roundretangle_allgray_shape);
            tv_other_input.setText(null);
            tv_other_input.setCursorVisible(false);
            tv_other_input.setEnabled(false);
            money = string;
        }
    }

    /**
     * Only enables buttons and never disables them; a button disabled earlier stays disabled when
     * the balance is below its threshold. Example: for a balance of 300, tv_3000, tv_other, tv_100
     * and tv_200 are enabled, and tv_500 and above are left as they were.
     */
    private void loadMoney() {
        double balance = StringUtils.Convert2Double(myMoney);
        if (balance > 0) {
            setFoucusable(tv_3000, true);
            setFoucusable(tv_other, true);
        }
        if (balance >= 100) setFoucusable(tv_100, true);
        if (balance >= 200) setFoucusable(tv_200, true);
        if (balance >= 500) setFoucusable(tv_500, true);
        if (balance >= 1000) setFoucusable(tv_1000, true);
        if (balance >= 2000) setFoucusable(tv_2000, true);
    }

    /**
     * Disables every preset and keeps tv_other looking selected but not clickable; it is used when
     * a pre-assigned order fixes the amount.
     */
    private void clearMoney() {
        setFoucusable(tv_100, false);
        setFoucusable(tv_200, false);
        setFoucusable(tv_500, false);
        setFoucusable(tv_1000, false);
        setFoucusable(tv_2000, false);
        setFoucusable(tv_3000, false);
        setFoucusable(tv_other, true);
        setFoucusable(tv_other_input, true);
        tv_other.setEnabled(false);
        tv_other.setTextColor(getResources().getColor(R.color.white));
        tv_other.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
    }

    /**
     * Enabled state and style always change together, so any highlight set before this call is
     * replaced.
     */
    private void setFoucusable(TextView tv, boolean enabled) {
        tv.setEnabled(enabled);
        if (enabled) {
            tv.setTextColor(getResources().getColor(R.color.darkblue));
            tv.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        } else {
            tv.setTextColor(getResources().getColor(R.color.gray));
            tv.setBackgroundResource(R.drawable.bg_roundretangle_allgray_shape);
        }
    }

    /**
     * PopupWindow中的布局控件
     */
    private LinearLayout ll_popup;

    private RelativeLayout rl_pop_parent;

    private PopupWindow popupWindow;
    LoadMoreListView lv_pop;

    /**
     * 弹框
     */
    public void initPopWindow() {
        // A background drawable together with focusable and outside-touchable lets a touch outside
        // the window dismiss it.
        popupWindow = new PopupWindow(this);
        View contentView = getLayoutInflater().inflate(
                R.layout.pop_air_card, null);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);

        ll_popup = (LinearLayout) contentView.findViewById(R.id.ll_popup);
        rl_pop_parent = (RelativeLayout) contentView.findViewById(R.id.rl_pop_parent);
        lv_pop = (LoadMoreListView) contentView.findViewById(R.id.listview);
        lv_pop.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Skips the load while a card-list request is still pending. The flag is cleared
                // here and set again in every HTTP callback.
                if (!CanDoRequest)
                    return;
                if (CurrApplication.user == null)
                    return;
                DialogHelper.showLoading(CardChargeActivity.this, "");
                CanDoRequest = false;
                doRequest(CardWS.url, CardWS.getCardListParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), pageNo + ""), CardWS.getCardList);
            }
        });
        // The intent list is taken as the first page of 10. Fewer cards turns load-more off and
        // exactly 10 turns it on; for more than 10 the list view keeps its own setting.
        if (mdls.size() > 0 && mdls.size() < 10) { // 一页
            lv_pop.setCanLoadMore(false);
        } else if (mdls.size() == 10) { //一页以上
            lv_pop.setCanLoadMore(true);
        }
        ImageView iv_close = (ImageView) contentView.findViewById(R.id.iv_close);
        // A tap on the outer area or on the close icon dismisses the popup.
        rl_pop_parent.setOnClickListener(listener);
        iv_close.setOnClickListener(listener);
    }

    AirChooseAdapter chooseAdapter;

    public void loadPopWindowData() {
        // The adapter shares mdls, so pages appended in OnHttpTaskComplete appear after
        // notifyDataSetChanged.
        chooseAdapter = new AirChooseAdapter(this, mdls);
        lv_pop.setAdapter(chooseAdapter);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popWindowClose();
        }
    };

    /**
     * 关闭PopWindow
     */
    private void popWindowClose() {
        popupWindow.dismiss();
        ll_popup.clearAnimation();
    }

    /**
     * Starts at 2 because the intent list counts as page one, and rises only when a page returns
     * at least one card.
     */
    int pageNo = 2;
    boolean CanDoRequest = true;

    @Override
    public void OnHttpTaskComplete(String result, String messageCode) {
        super.OnHttpTaskComplete(result, messageCode);
        // Reset before checkX, so a rejected reply still frees load-more.
        CanDoRequest = true;
        if (!checkX(result)) {
            return;
        }
        JSONObject object = JSONObject.parseObject(result);
        if (messageCode.equals(PayWS.myBalance)) {
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                String accountBalance = FastJsonUtils.getString(object, "accountBalance");
                String text = "<font color='#434750'>您当前账户余额为  </font>";
                text += "<font color='#FF6A04'>" + accountBalance + "</font>";
                text += "<font color='#434750'> 元</font>";
                // The balance is stored as the server's string, and the same string appears in
                // both the label and the tips line.
                myMoney = accountBalance;
                tv_money.setText(Html.fromHtml(text));
                tv_tips.setText("您可选择不大于 " + accountBalance + " 元的金额充值到卡中");
                getCreditLoadHalfReocrds();
            } else {
                showMsg(object);
            }
        } else if (messageCode.equals(PayWS.getCreditLoadHalfReocrds)) {
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                getCreditLoadHalfReocrdsSuccess(object);
            } else {
                showMsg(object);
            }
        } else if (messageCode.equals(CardWS.getCardList)) {
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                // A page of 10 or more keeps load-more on; a shorter or empty page ends it. New
                // cards are appended to mdls, so the popup list grows.
                List<CardMDL> mds = JSON.parseArray(FastJsonUtils.getString(object, "list"), CardMDL.class);
                if (mds != null && mds.size() > 0) {
                    pageNo++;
                    if (mds.size() >= 10) { // 一页以上
                        lv_pop.setCanLoadMore(true);
                    } else {
                        lv_pop.setCanLoadMore(false);
                        lv_pop.setLoadComplete();
                    }
                    mdls.addAll(mds);
                    chooseAdapter.notifyDataSetChanged();
                } else {
                    lv_pop.setCanLoadMore(false);
                    lv_pop.setLoadComplete();
                }
            } else {
                showMsg(object);
            }
        } else if (messageCode.equals(PayWS.queryCardCreditloadOrder)) {
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                creditOrderNo = FastJsonUtils.getString(object, "orderNo");
                // With no order number, the free input is unlocked and presets are enabled by
                // balance. Otherwise presets are disabled and the amount is locked to loadAmount.
                if (TextUtils.isEmpty(creditOrderNo)) {
                    tv_other_input.setEnabled(true);
                    tv_other_input.setText("");
                    tv_other.setText("其他金额");
                    loadMoney();
                } else {
                    String loadAmount = FastJsonUtils.getString(object, "loadAmount");
                    clearMoney();
                    setCardCreditLoadOrder(loadAmount);
                }
            } else {
                showMsg(object);
            }
        }
    }

    @Override
    public void OnHttpNetWork(String result) {
        super.OnHttpNetWork(result);
        // Network and failure callbacks also reset the flag, so load-more can retry after an
        // error.
        CanDoRequest = true;
    }

    @Override
    public void OnHttpFailure(String result) {
        super.OnHttpFailure(result);
        CanDoRequest = true;
    }

    /**
     * Maximum number of decimals the free-input watcher keeps.
     */
    private static int DECIMAL_DIGITS = 2;
    private static double YIFENQIAN = 0.01;
    private static double YIYUAN = 1.00;

    @Override
    public boolean isOpenNfc() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The card list is dropped after base teardown; initData is the only method shown that
        // checks it for null.
        mdls = null;
    }
}
