/*
 * Shows the account balance and lets the user pick an amount to load from that account onto a
 * card, then hands the charge to an NFC or Bluetooth charge screen. onCreate reads the launch
 * extras (card list, selected position, reader type and either the NFC tag or the BLE device
 * name), then builds the views, the shown card list and the card-picker popup. Each onResume asks
 * the server for the balance. A successful balance reply starts a check for interrupted earlier
 * loads, which either jumps straight to a repair charge or unlocks amount entry. All server
 * replies arrive in OnHttpTaskComplete, keyed by request URL.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.Tag;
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
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.AirChooseAdapter_2;
import com.belrero.gxetc.adapter.CardChargeAdapter;
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.TipModifyDialog;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.tools.EtcUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description 功能：卡片充值
 */
public class CardChargeActivityV2 extends BaseNfcActivity {

    private Button btn_charge;
    /**
     * Full card list. It backs the popup adapter, receives appended pages, and is passed whole to
     * the BLE charge screen. getBundleInfo replaces it with the cardMDLList extra.
     */
    List<CardMDL> mdlsCard = new ArrayList<>();
    /**
     * Cards shown in the main list. Every charge path reads only get(0) as the card being charged.
     */
    List<CardMDL> showCards;
    private ImageView iv_add;
    ListView listview;
    /**
     * Index into mdlsCard of the card to charge. It is read from the extras only when
     * isFromQuanCun is set; otherwise it stays 0.
     */
    private int positionCard = 0;
    /**
     * When true, the extras also carry reader details, and the popup's load-more paging is
     * skipped.
     */
    private boolean isFromQuanCun = false;
    private String cardNumber = "";
    public static final int TYPE_NFC = 2;
    public static final int TYPE_BLE = 3;
    /**
     * Selects the charge screen: TYPE_NFC opens the NFC activity, and anything else, including the
     * default, takes the BLE route.
     */
    private int NfcOrBle = TYPE_BLE;
    private String mSelectBleDeviceName = "";//当前选的蓝牙的名称
    /**
     * Set true by a successful balance reply and false by a failed order query. The charge button
     * refuses to proceed while it is false.
     */
    private boolean isCanQuanCun = true;// 是否能圈存

    private TextView tv_100, tv_200, tv_500, tv_1000, tv_2000, tv_3000, tv_other;
    private TextView tv_money;
    private TextView tv_tips;
    private TextView tv_go;
    private EditText tv_other_input;
    private LinearLayout ll_root;// 整个界面
    private TextView debug;

    private TipModifyDialog tipDialog;
    /**
     * Amount to charge, as text. It is written by initMoney and by the input watcher, and read by
     * the charge button and the confirm dialog.
     */
    String money = "";// 存过来的钱
    /**
     * Balance string from the last balance reply, empty until then. It decides which preset
     * buttons are enabled and caps the charge amount.
     */
    String myMoney = "";// 获取到自己的账户余额
    /**
     * Stays null until an order query returns; it is passed unchanged to both charge screens.
     */
    String creditOrderNo = null;// 圈存流水号
    private static double YIYUAN = 1;// 一元
    private static double YIFENQIAN = 0.01;// 一分钱
    /**
     * Maximum digits allowed after the decimal point in the custom-amount field.
     */
    private static int DECIMAL_DIGITS = 2;// 小数点后的位数

    /**
     * The bundle is merged after the cardMoney extra, so a "cardMoney" key inside the bundle
     * replaces the string argument.
     */
    public static void openActivity(Context activity, String cardMoney, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtra("cardMoney", cardMoney);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setClass(activity, CardChargeActivityV2.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getBundleInfo must run before initView, which reads isFromQuanCun for the debug label.
        // initData must run last because it needs both the views and mdlsCard.
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_card_charge);
        setTitle("卡片圈存");
        getBundleInfo();
        initView();
        initData();
    }

    /**
     * Reads launch extras into fields. The card list always comes from "cardMDLList"; reader
     * details are read only when the caller sets isFromQuanCun.
     */
    private void getBundleInfo() {
        showCards = new ArrayList<>();
        cardMoney = getIntent().getStringExtra("cardMoney");
        if (getIntent().getExtras() != null) {
            mdlsCard = (List<CardMDL>) getIntent().getExtras().get("cardMDLList");
            positionCard = 0;
            isFromQuanCun = getIntent().getExtras().getBoolean("isFromQuanCun", false);
            if (isFromQuanCun) {
                LogUtils.LogError("lenita", "CardChargeActivity isFromQuanCun=" + isFromQuanCun);
                positionCard = getIntent().getExtras().getInt("positionCard", 0);
                NfcOrBle = getIntent().getExtras().getInt("typeNfcOrBle", TYPE_BLE);
                cardNumber = getIntent().getExtras().getString("cardNumber");
                // NFC launches carry the read card data and the Tag. The Tag is put back into the
                // NFC helper so the charge screen can reuse the same tag.
                if (NfcOrBle == TYPE_NFC) {
                    pCard = (PCard) getIntent().getExtras().getSerializable("PCARD");
                    Tag tag = getIntent().getExtras().getParcelable("NFC_TAG");
                    getNfc().setTag(tag);
                } else if (NfcOrBle == TYPE_BLE) {
                    LogUtils.LogError("lenita", "NfcOrBle == TYPE_BLE");
                    mSelectBleDeviceName = getIntent().getExtras().getString("deviceName");
                }
            }
        }
    }

    /**
     * Sends nothing when no user is logged in. The reply is handled under PayWS.myBalance in
     * OnHttpTaskComplete.
     */
    private void queryData() {
        LogUtils.LogError("CardChargeActivity", "queryData() ");
        if (CurrApplication.user != null) {
            RequestParams json = PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken());
            doAllUrlRequest(PayWS.https_url + PayWS.url, json, PayWS.myBalance);
        }
    }

    @Override
    protected void onResume() {
        // The balance is refreshed on every return to the foreground. Because each balance reply
        // re-runs the interrupted-load check, resuming can also redirect to repair.
        super.onResume();
        DialogHelper.showLoading(this, "正在查询余额");
        queryData();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Preset buttons set a fixed amount through initMoney; the charge button validates and
            // confirms; tv_go opens the other charge screen.
            switch (v.getId()) {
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
                    // In debug or one-cent mode this button is relabelled ￥1 in initView and
                    // charges 1. Otherwise it charges the entire balance in myMoney.
                    if (GlobalData.Is_Debug || GlobalData.is_yifenqian) {
                        initMoney(v, "1");
                    } else {
                        initMoney(v, myMoney);
                    }

                    break;

                case R.id.tv_other:

                    // Takes the field's current text, which is usually empty after a preset. From
                    // then on the input watcher keeps money in step with what is typed.
                    initMoney(v, tv_other_input.getText().toString());
                    break;

                case R.id.iv_add:
                    // The popup opens only when there is at least one card to choose from.
                    if (mdlsCard != null && mdlsCard.size() > 0) {
                        ll_popup.startAnimation(AnimationUtils.loadAnimation(CardChargeActivityV2.this, R.anim.pop_push_bottom_in));
                        popupWindow.showAtLocation(rl_pop_parent, Gravity.BOTTOM, 0, 0);
                    }
                    break;

                case R.id.btn_charge:
                    double money_charge = StringUtils.Convert2Double(money);
                    LogUtils.LogError("lenita", "btn_charge 要充值的金额money = " + money);
                    double create_money = StringUtils.Convert2Double(myMoney);
                    if (!isCanQuanCun) {
                        showShortToastCenter("无法进行圈存操作");
                        return;
                    }

                    // Zero is treated as no amount entered, and a negative value as an input
                    // error.
                    if (money_charge == 0) {
                        showShortToastCenter("请输入圈存金额");
                        return;
                    } else if (money_charge < 0) {
                        showShortToastCenter("输入金额错误");
                        return;
                    }
                    // 充值金额不能大于账户余额
                    canCharge = money_charge <= create_money ? true : false;
                    if (canCharge) {
                        // Only the first shown card is checked, and its type string must equal the
                        // stored-value label. The placeholder card built in initData is given that
                        // label.
                        if (!showCards.get(0).getCardTypeStr().equals("储值卡")) {
                            showShortToastCenter("仅支持储值卡充值");
                            return;
                        }
                        LogUtils.i("orderno = " + creditOrderNo);
                        // A customer name is required because both charge screens receive it as
                        // the account name.
                        if (TextUtils.isEmpty(showCards.get(0).getCustName())) {
                            showLongToastCenter("无法获得要充值的账户名称，无法进行圈存充值，请重试");
                            return;
                        }
                        showTipDialog();

                    } else {
                        showShortToastCenter("账户余额不足，请先给账户充值");
                    }

                    break;

                case R.id.tv_go:
                    CardChargeActivityV2.this.openActivity(AirChargeActivity.class);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Card balance string taken from the launch intent. It is displayed next to the account
     * balance and passed to the BLE charge screen.
     */
    String cardMoney = "";// 卡里的钱
    boolean canCharge = false;
    /**
     * Card data restored only for NFC launches from getBundleInfo; the NFC charge and repair paths
     * read its number and balance.
     */
    private PCard pCard;
    private LinearLayout ll_popup;
    private RelativeLayout rl_pop_parent;
    private TextView tv_card_money;
    private TextView tv_account_money;
    private PopupWindow popupWindow;

    /**
     * 初始化view
     */
    private void initView() {
        scrollView = (ScrollView) findViewById(R.id.card_charge_scrollview);
        // Sets a starting scroll offset on the scroll view.
        scrollView.scrollTo(100, 200);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        tv_go = (TextView) findViewById(R.id.tv_go);
        tv_100 = (TextView) findViewById(R.id.tv_100);
        tv_200 = (TextView) findViewById(R.id.tv_200);
        tv_500 = (TextView) findViewById(R.id.tv_500);
        tv_1000 = (TextView) findViewById(R.id.tv_1000);
        tv_2000 = (TextView) findViewById(R.id.tv_2000);
        tv_3000 = (TextView) findViewById(R.id.tv_3000);
        tv_other = (TextView) findViewById(R.id.tv_other);
        tv_other_input = (EditText) findViewById(R.id.tv_other_input);
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
        debug = (TextView) findViewById(R.id.debug);
        tv_card_money = (TextView) findViewById(R.id.tv_card_money);
        tv_account_money = (TextView) findViewById(R.id.tv_account_money);
        // Debug and one-cent modes relabel the top preset and show the debug line. The bound id is
        // written there only when not launched with isFromQuanCun.
        if (GlobalData.Is_Debug || GlobalData.is_yifenqian) {
            tv_3000.setText("￥1");
            debug.setVisibility(View.VISIBLE);
            if (!isFromQuanCun) {
                debug.setText("custmastid = " + CurrApplication.user.getBindId());
            }
        }

        btn_charge = (Button) findViewById(R.id.btn_charge);
        iv_add = (ImageView) findViewById(R.id.iv_add);
        listview = (ListView) findViewById(R.id.listview);

        // The add icon starts hidden even though its click handler is attached below.
        iv_add.setVisibility(View.GONE);
        iv_add.setOnClickListener(onClickListener);
        tv_100.setOnClickListener(onClickListener);
        tv_200.setOnClickListener(onClickListener);
        tv_500.setOnClickListener(onClickListener);
        tv_1000.setOnClickListener(onClickListener);
        tv_2000.setOnClickListener(onClickListener);
        tv_3000.setOnClickListener(onClickListener);
        tv_go.setOnClickListener(onClickListener);


        btn_charge.setOnClickListener(onClickListener);
        tv_other.setOnClickListener(onClickListener);

        // Keeps the custom amount in a plain money format: at most DECIMAL_DIGITS decimals, "."
        // becomes "0.", and a leading zero may only be followed by a point.
        tv_other_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Truncates extra decimals. For "12.345", indexOf(".") is 2 and 6 - 1 - 2 = 3
                    // > 2, so the text becomes subSequence(0, 5) = "12.34". The setText call
                    // re-enters the watcher, but the rule does not fire again.
                    if (s.length() - 1 - s.toString().indexOf(".") > DECIMAL_DIGITS) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + DECIMAL_DIGITS + 1);
                        tv_other_input.setText(s);
                        tv_other_input.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0.", with the cursor placed after the point.
                if (s.toString().trim().equals(".")) {
                    s = "0" + s;
                    tv_other_input.setText(s);
                    tv_other_input.setSelection(2);
                }
                // For "05" the second character is not a point, so the text is cut back to "0".
                // "0.5" passes through unchanged.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        tv_other_input.setText(s.subSequence(0, 1));
                        tv_other_input.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(tv_other_input.getText().toString())) {
                    // Empty text clears money only while the field is enabled, so clearing the
                    // disabled field with setText(null) in initMoney keeps the preset amount just
                    // chosen, and setText(loadAmount) in
                    // setCardCreditLoadOrder is what copies a locked amount into money.
                    money = tv_other_input.getText().toString();
                } else if (tv_other_input.isEnabled()) {
                    money = "";
                }
            }
        });

    }

    /**
     * Adapter over showCards for the main list.
     */
    CardChargeAdapter adapter;
    /**
     * Popup adapter that shares the mdlsCard list object, so pages appended to it appear after
     * notifyDataSetChanged.
     */
    AirChooseAdapter_2 chooseAdapter;
    LoadMoreListView lv_pop;
    ScrollView scrollView;

    /**
     * 初始化数据
     */
    private void initData() {
        // With a card list, the card at positionCard is marked chosen and shown. Without one, a
        // placeholder card is built from the cardNumber extra, typed as a stored-value card with
        // an empty name. Both branches create the popup before loading its adapter, because
        // loadPopWindowData needs lv_pop from initPopWindow.
        if (mdlsCard != null && mdlsCard.size() > 0) {
            mdlsCard.get(positionCard).setChoose(true);
            showCards.add(mdlsCard.get(positionCard));
            adapter = new CardChargeAdapter(this, showCards);
            listview.setAdapter(adapter);
            initPopWindow();
            loadPopWindowData();
        } else {
            CardMDL cardMDL = new CardMDL();
            cardMDL.setCardNo(cardNumber);
            cardMDL.setChoose(true);
            cardMDL.setCardTypeStr("储值卡");
            cardMDL.setCustName("");
            mdlsCard.clear();
            mdlsCard.add(cardMDL);
            showCards.clear();
            showCards.add(cardMDL);
            positionCard = 0;
            adapter = new CardChargeAdapter(this, showCards);
            listview.setAdapter(adapter);
            initPopWindow();
            loadPopWindowData();
        }
    }

    /**
     * Rebuilds showCards from every card flagged as chosen, refreshes the list, then re-runs the
     * interrupted-load check for the first chosen card.
     */
    public void dataChange() {
        showCards.clear();
        for (CardMDL card : mdlsCard) {
            if (card.isChoose()) {
                showCards.add(card);
            }
        }
        adapter.notifyDataSetChanged();

        getCreditLoadHalfReocrds();// 检查卡片是否需要补圈存
    }

    /**
     * Asks for a pending load order on the first shown card. An empty orderNo in the reply unlocks
     * free entry; otherwise the amount is locked to the order's loadAmount.
     */
    private void queryCardCreditloadOrder() {
        DialogHelper.showLoading(this, "查询订单");
        if (CurrApplication.user != null) {
            RequestParams json = PayWS.queryCardCreditloadOrder(CurrApplication.user.getKey(), CurrApplication.user.getToken(), showCards.get(0).getCardNo());
            doAllUrlRequest(PayWS.https_url + PayWS.url, json, PayWS.queryCardCreditloadOrder);
        }
    }

    /**
     * 查询半条流水
     */
    private void getCreditLoadHalfReocrds() {
        // The loading dialog is shown before the user check, so it also appears when no user is
        // logged in and no request is sent.
        DialogHelper.showLoading(this, "检查半条流水");
        if (CurrApplication.user != null) {
            LogUtils.LogError("lenita", " getCreditLoadHalfReocrds cardNo = " + showCards.get(0).getCardNo());
            String user_id = CurrApplication.user.getKey();
            String token = CurrApplication.user.getToken();
            RequestParams json = PayWS.getCreditLoadHalfReocrdsParams(user_id, token, showCards.get(0).getCardNo());
            doAllUrlRequest(PayWS.https_url + PayWS.url, json, PayWS.getCreditLoadHalfReocrds);
        }
    }

    /**
     * A non-empty "list" means an earlier load was left incomplete. In that case the first
     * record's supplement amount is charged as a repair (isRepair true) and this screen closes. An
     * empty or missing list unlocks normal amount entry instead.
     */
    private void getCreditLoadHalfReocrdsSuccess(JSONObject json) {
        List<creditLoadHalfReocrdsMDL> mdls = (List<creditLoadHalfReocrdsMDL>) FastJsonUtils.parseArrayJSON(
                FastJsonUtils.getString(json, "list"), creditLoadHalfReocrdsMDL.class);
        if (mdls != null && mdls.size() > 0) {
            showShortToastCenter("您的上次的圈存存在异常，为您跳转至修复流程");
            // 拿到补条流金额
            String chargeMoney = mdls.get(0).getSuppleAmount();
            // The NFC repair passes the card balance from pCard through EtcUtils.divideHundred,
            // whereas the BLE repair passes the cardMoney extra.
            if (NfcOrBle == TYPE_NFC) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("PCARD", pCard);
                bundle.putParcelable("NFC_TAG", getNfc().getTag());
                bundle.putBoolean("isRepair", true);
                LogUtils.i("连接界面跳转充值界面参数-半流水NFC");
                LogUtils.i("cardNumber:" + pCard.getCardNumber());
                LogUtils.i("cardMoney:" + EtcUtils.divideHundred(pCard.getBalance()));
                LogUtils.i("chargeMoney:" + chargeMoney);
                LogUtils.i("accountName:" + showCards.get(0).getCustName());
                LogUtils.i("accountMoney:" + myMoney);
                // The account name and balance must both be known before either charge screen is
                // opened; otherwise the user stays here.
                if (!TextUtils.isEmpty(showCards.get(0).getCustName()) && !TextUtils.isEmpty(myMoney)) {
                    QuanCunCardChargeByNfcActivityV2.openActivity(this, 1, showCards.get(0).getCardNo(), EtcUtils.divideHundred(pCard.getBalance()),
                            chargeMoney, showCards.get(0).getCustName(), myMoney, creditOrderNo, bundle);
                    finish();
                } else {
                    showShortToastCenter("您的账户信息未同步，请稍后再圈存");
                    return;
                }
            } else {
                // BLE charging needs the Bluetooth LE system feature, which is checked before the
                // account data.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    showShortToastCenter("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！");
                    return;
                }
                if (TextUtils.isEmpty(showCards.get(0).getCustName()) || TextUtils.isEmpty(myMoney)) {
                    showShortToastCenter("您的账户信息未同步，请稍后再圈存");
                    return;
                }
                LogUtils.LogError("lenita", "连接界面跳转充值界面参数-半流水BLE creditOrderNo =" + creditOrderNo);
                LogUtils.LogError("lenita", "cardNumber:" + showCards.get(0).getCardNo());
                LogUtils.LogError("lenita", "cardMoney:" + cardMoney);
                LogUtils.LogError("lenita", "chargeMoney:" + chargeMoney);
                LogUtils.LogError("lenita", "accountName:" + showCards.get(0).getCustName());
                LogUtils.LogError("lenita", "accountMoney:" + myMoney);
                // The BLE screen receives the device name, the isFromQuanCun flag and the whole
                // card list, so it can carry on with the same reader and cards.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isRepair", true);
                bundle.putString("deviceName", mSelectBleDeviceName);
                bundle.putBoolean("isFromQuanCun", isFromQuanCun);
                bundle.putSerializable("cardMDLList", (Serializable) mdlsCard);
                QuanCunCardChargeByBleActivityV2.openActivity(this, 2, showCards.get(0).getCardNo(), cardMoney,
                        chargeMoney, showCards.get(0).getCustName(), myMoney, creditOrderNo, bundle);
                finish();
            }
        } else {
            // setText("") runs while the field is enabled, so the input watcher also clears money.
            // loadMoney then enables the presets the balance allows.
            tv_other_input.setEnabled(true);
            tv_other_input.setText("");
            tv_other.setText("其他金额");
            loadMoney();
        }
    }

    /**
     * Fills the field before disabling it. The non-empty text is copied into money by the watcher,
     * and disabling the field keeps the user from editing the pre-assigned amount.
     */
    private void setCardCreditLoadOrder(String money) {
        tv_other.setText("预分配金额");
        tv_other_input.setText(money);
        tv_other_input.setEnabled(false);
    }

    /**
     * Confirms the amount in money. On confirm it routes the same way as the repair path, but with
     * isRepair false and money as the charge amount, then closes this screen.
     */
    private void showTipDialog() {
        if (tipDialog != null) {
            tipDialog = null;
        }

        // The confirmation text embeds the chosen amount in yuan.
        String des = getResources().getString(R.string.text_tip_sure_commit_order) + money + "元(确认充值后请不要将八桂行拔出)。";
        tipDialog = new TipModifyDialog(this, des, "修改", new TipModifyDialog.Listener() {

            @Override
            public void onSureListener() {
                if (NfcOrBle == TYPE_NFC) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("PCARD", pCard);
                    bundle.putParcelable("NFC_TAG", getNfc().getTag());
                    bundle.putBoolean("isRepair", false);
                    LogUtils.i("连接界面跳转充值界面参数");
                    LogUtils.i("cardNumber:" + pCard.getCardNumber());
                    LogUtils.i("cardMoney:" + EtcUtils.divideHundred(pCard.getBalance()));
                    LogUtils.i("chargeMoney:" + money);
                    LogUtils.i("accountName:" + showCards.get(0).getCustName());
                    LogUtils.i("accountMoney:" + myMoney);
                    if (!TextUtils.isEmpty(showCards.get(0).getCustName()) && !TextUtils.isEmpty(myMoney)) {
                        QuanCunCardChargeByNfcActivityV2.openActivity(CardChargeActivityV2.this, 1, showCards.get(0).getCardNo(),
                                EtcUtils.divideHundred(pCard.getBalance()), money, showCards.get(0).getCustName(), myMoney, creditOrderNo, bundle);
                        finish();
                    } else {
                        showShortToastCenter("您的账户信息未同步，请稍后再圈存");
                        return;
                    }
                } else if (NfcOrBle == TYPE_BLE) {
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        showShortToastCenter("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！");
                        return;
                    }

                    LogUtils.i("连接界面跳转充值界面参数");
                    LogUtils.i("cardNumber:" + showCards.get(0).getCardNo());
                    LogUtils.i("chargeMoney:" + money);
                    LogUtils.i("cardMoney:" + cardMoney);
                    LogUtils.i("accountName:" + showCards.get(0).getCustName());
                    LogUtils.i("accountMoney:" + myMoney);
                    if (!TextUtils.isEmpty(showCards.get(0).getCustName()) && !TextUtils.isEmpty(myMoney)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isRepair", false);
                        bundle.putString("deviceName", mSelectBleDeviceName);
                        bundle.putBoolean("isFromQuanCun", isFromQuanCun);
                        bundle.putSerializable("cardMDLList", (Serializable) mdlsCard);
                        QuanCunCardChargeByBleActivityV2.openActivity(CardChargeActivityV2.this, 2, showCards.get(0).getCardNo(), cardMoney,
                                money, showCards.get(0).getCustName(), myMoney, creditOrderNo, bundle);
                        finish();
                    } else {
                        showShortToastCenter("您的账户信息未同步，请稍后再圈存");
                        return;
                    }

                }
            }

            @Override
            public void onDialogDismissListener() {

            }
        });
        tipDialog.show();
    }

    /**
     * 初始化金额数据
     *
     * @param view
     */
    private void initMoney(View view, String money_str) {

        money = money_str;
        // 改变圈存金额
        loadMoney();

        ((TextView) view).setTextColor(getResources().getColor(R.color.white));
        view.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);

        // For tv_other the field is cleared before being enabled, and for presets it is disabled
        // before being cleared. In both orders the clear happens while the field is disabled, so
        // the watcher leaves money as just set.
        if (view.getId() == R.id.tv_other) {

            tv_other_input.setHintTextColor(getResources().getColor(R.color.gray));
            tv_other_input.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
            tv_other_input.setText(null);
            tv_other_input.setCursorVisible(true);

            tv_other_input.setEnabled(true);
        } else {

            tv_other_input.setBackgroundResource(R.drawable.bg_roundretangle_allgray_shape);
            tv_other_input.setEnabled(false);
            tv_other_input.setText(null);
            tv_other_input.setCursorVisible(false);
        }
    }

    /**
     * Only ever enables presets and never disables them. For example, a balance of 650 enables
     * tv_3000, tv_other, 100, 200 and 500, while 1000 and 2000 keep their previous state. Any
     * positive balance enables tv_3000 because outside debug mode it charges the whole balance.
     */
    private void loadMoney() {
        double my_money = StringUtils.Convert2Double(myMoney);
        if (my_money > 0) {
            setFoucusable(tv_3000, true);
            setFoucusable(tv_other, true);
        }
        if (my_money >= 100) {
            setFoucusable(tv_100, true);
        }
        if (my_money >= 200) {
            setFoucusable(tv_200, true);
        }
        if (my_money >= 500) {
            setFoucusable(tv_500, true);
        }
        if (my_money >= 1000) {
            setFoucusable(tv_1000, true);
        }
        if (my_money >= 2000) {
            setFoucusable(tv_2000, true);
        }
    }

    /**
     * Used when a pending order fixes the amount. Every preset is greyed out, and tv_other is
     * given the selected look but disabled so it cannot be tapped.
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
     * Keeps the enabled state and the colours together: enabled means dark-blue text on an
     * outline, disabled means grey on a grey fill.
     */
    private void setFoucusable(TextView view, boolean focusable) {
        view.setEnabled(focusable);
        if (focusable) {
            view.setTextColor(getResources().getColor(R.color.darkblue));
            view.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        } else {
            view.setTextColor(getResources().getColor(R.color.gray));
            view.setBackgroundResource(R.drawable.bg_roundretangle_allgray_shape);
        }
    }

    @Override
    public boolean isOpenNfc() {
        return true;
    }

    @Override
    public void OnHttpTaskComplete(String msg, String url) {
        super.OnHttpTaskComplete(msg, url);
        CanDoRequest = true;
        if (!checkX(msg)) {
            return;
        }
        JSONObject json = JSONObject.parseObject(msg);
        // A successful balance reply stores myMoney, updates the labels and re-enables the custom
        // field. It then resets showCards to the card at positionCard and runs the
        // interrupted-load check on it.
        if (url.equals(PayWS.myBalance)) {
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                isCanQuanCun = true;
                String money = FastJsonUtils.getString(json, ("accountBalance"));
                String html = "<font color='#434750'>您当前账户余额为  </font>"
                        + "<font color='#FF6A04'>" + money + "</font>"
                        + "<font color='#434750'> 元</font>";
                myMoney = money;
                tv_money.setText(Html.fromHtml(html));
                tv_account_money.setText(money);
                tv_card_money.setText(cardMoney);
                LogUtils.LogError("CardChargeActivity", "accountBalance = " + money);
                tv_tips.setText("您可选择不大于 " + money + " 元的金额充值到卡中");
                tv_tips.setTextColor(getResources().getColor(R.color.gray));
                tv_other.setClickable(true);
                tv_other_input.setFocusable(true);
                tv_other_input.setFocusableInTouchMode(true);

                // 圈存流水处理
                if (mdlsCard != null && mdlsCard.size() > 0) {
                    showCards.clear();
                    showCards.add(mdlsCard.get(positionCard));
                    getCreditLoadHalfReocrds();
                } else {
                    showShortToastCenter("无法从服务器获取用户卡列表");
                }

            } else {
                LogUtils.LogError("lenita", "PayWS.myBalance " + FastJsonUtils.getString(json, "message"));
                showMsg(json);
            }
        } else if (url.equals(PayWS.getCreditLoadHalfReocrds)) {
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                LogUtils.LogError("CardChargeActivity", "PayWS.getCreditLoadHalfReocrds");
                getCreditLoadHalfReocrdsSuccess(json);
            } else {
                LogUtils.LogError("lenita", "PayWS.getCreditLoadHalfReocrds " + FastJsonUtils.getString(json, "message"));
                showMsg(json);
            }

        } else if (url.equals(CardWS.getCardList)) {
            // Each non-empty page increments pageNo. A page of 10 or more keeps load-more on; a
            // shorter or empty page turns it off.
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                List<CardMDL> mdls_add = JSON.parseArray(FastJsonUtils.getString(json, "list"), CardMDL.class);
                if (mdls_add != null && mdls_add.size() > 0) {
                    pageNo++;
                    if (mdls_add.size() >= 10) {
                        lv_pop.setCanLoadMore(true);
                    } else {
                        lv_pop.setCanLoadMore(false);
                        lv_pop.setLoadComplete();
                    }
                    mdlsCard.addAll(mdls_add);
                    chooseAdapter.notifyDataSetChanged();
                } else {
                    lv_pop.setCanLoadMore(false);
                    lv_pop.setLoadComplete();
                }
            } else {
                LogUtils.LogError("lenita", "CardWS.getCardList " + FastJsonUtils.getString(json, "message"));
                showMsg(json);
            }
        } else if (url.equals(PayWS.queryCardCreditloadOrder)) {
            // The order number is kept for both charge screens even when it is empty.
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                creditOrderNo = FastJsonUtils.getString(json, "orderNo");
                if (TextUtils.isEmpty(creditOrderNo)) {
                    tv_other_input.setEnabled(true);
                    tv_other_input.setText("");
                    tv_other.setText("其他金额");
                    loadMoney();
                } else {
                    String loadAmount = FastJsonUtils.getString(json, "loadAmount");
                    clearMoney();
                    setCardCreditLoadOrder(loadAmount);
                }
            } else {
                // A failed order query blocks charging. isCanQuanCun becomes false, the custom
                // field stops taking focus, and the server message is shown in red in the tips
                // line.
                isCanQuanCun = false;
                tv_other.setClickable(false);
                tv_other_input.setFocusable(false);
                tv_other_input.setFocusableInTouchMode(false);
                String message = FastJsonUtils.getString(json, "message");
                tv_tips.setText(message);
                tv_tips.setTextColor(getResources().getColor(R.color.red));
                showMsg(json);
            }
        }

    }

    @Override
    public void OnHttpNetWork(String msg) {
        // Network and failure callbacks also reset CanDoRequest so paging can be retried.
        super.OnHttpNetWork(msg);
        CanDoRequest = true;
    }

    @Override
    public void OnHttpFailure(String msg) {
        super.OnHttpFailure(msg);
        CanDoRequest = true;
    }

    // pop相关
    int pageNo = 2;
    /**
     * Allows only one card-list request at a time; it is cleared when a page request starts and
     * set again by every HTTP callback.
     */
    boolean CanDoRequest = true;

    /**
     * Builds the bottom card picker. The non-null background drawable, together with focusable and
     * outside-touchable, is what lets the window react to outside touches and Back.
     */
    public void initPopWindow() {
        popupWindow = new PopupWindow(this);
        View layout = getLayoutInflater().inflate(R.layout.pop_air_card, null);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(layout);
        ll_popup = (LinearLayout) layout.findViewById(R.id.ll_popup);
        rl_pop_parent = (RelativeLayout) layout.findViewById(R.id.rl_pop_parent);
        lv_pop = (LoadMoreListView) layout.findViewById(R.id.listview);
        lv_pop.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {

                // Requests a page only when no request is in flight, a user is logged in, and the
                // screen was not launched with isFromQuanCun.
                if (CanDoRequest) {
                    if (CurrApplication.user != null) {
                        if (!isFromQuanCun) {
                            DialogHelper.showLoading(CardChargeActivityV2.this, "");
                            CanDoRequest = false;
                            RequestParams json = CardWS.getCardListParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), "" + pageNo);
                            doRequest(CardWS.url, json, CardWS.getCardList);
                        }
                    }
                }

            }
        });


        // The initial paging state depends on the list size: 1 to 9 cards turns load-more off, and
        // exactly 10 turns it on. Zero cards or more than 10 leave the list view's default.
        if (mdlsCard.size() > 0 && mdlsCard.size() < 10) {
            lv_pop.setCanLoadMore(false);
        } else if (mdlsCard.size() == 10) {
            lv_pop.setCanLoadMore(true);
        }
        ImageView iv_close = (ImageView) layout.findViewById(R.id.iv_close);
        // Tapping the outer container or the close icon both close the popup.
        rl_pop_parent.setOnClickListener(listener);
        iv_close.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            popWindowClose();
        }
    };

    public void loadPopWindowData() {
        chooseAdapter = new AirChooseAdapter_2(this, mdlsCard);
        lv_pop.setAdapter(chooseAdapter);
    }


    private void popWindowClose() {
        // Clears the slide-in animation that the add-icon click started on ll_popup.
        popupWindow.dismiss();
        ll_popup.clearAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the card list reference after the base class has finished its teardown.
        mdlsCard = null;
    }


}
