package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.CenterToast;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.TwoBottomClickDialog;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.WechatpayMDL;
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.utils.SoftInputUtil;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.WechatpayWS;
import com.belrero.gxetc.wxapi.PayUtil;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for topping up a card account. The user picks a card, a preset or typed amount and a
 * payment method; a pre-deposit order is then created on the server and paid through WeChat or a
 * bank web page, and the card balance is fetched again to show the result. Every server reply
 * arrives in OnHttpTaskComplete and is routed by its tag string, so each request here must pass
 * the tag that the dispatcher checks for.
 */
public class AirChargeActivity extends BaseActivity {


    private TextView charge_select_card;
    private TextView chargeCardNo,chargeCarNo;
    private TextView tv_thischarge;
    private TextView tv_now;
    private TextView tv_money;
    private TextView tv_detail;
    private TextView tv_charge;
    private TextView tv_service;
    private TextView tv_total;//总计：
    private TextView tv_agreement;//充值服务协议
    private TextView tv_100;
    private TextView tv_200;
    private TextView tv_500;
    private TextView tv_1000;
    private TextView tv_2000;
    private TextView tv_3000;
    private TextView tv_custom;
    private Button btn_finish;
    private EditText et_custom;
    private LinearLayout layout_custom,layout_show_quan_cun;

    private CheckBox checkBox;

    /**
     * True while the typed amount in et_custom is the active amount; the text watcher and the
     * charge button's custom-amount checks only apply when this is set.
     */
    private boolean isCustomMoney=false;
    /**
     * Amount in yuan as a string. It stays null until a preset or custom amount is chosen, and
     * becomes "" when the custom field is cleared, which the charge button rejects in custom mode.
     */
    String money=null;//充值金额
    /**
     * Empty until a card is picked; afterwards it holds the card number used for balance queries
     * and for the pre-deposit order.
     */
    String cardNo="";//卡号
    private View view_tips,view_oncharge;
    private Button btn_ok,btn_order_statu;
    /**
     * Raw availableAmount string from the last card balance query, kept undivided so that it can
     * be compared as text with the balance read after payment.
     */
    private String currentBalance;//充值前的余额
    /**
     * Payment code sent with the order: "0" until a method is picked, then "2", "4" or "10"
     * depending on the picked position.
     */
    private String payType="0";
    /**
     * Popup labels, in the same order as the positions that the popup callback maps to payment
     * codes.
     */
    List<String> payTypes=new ArrayList<>();
    private int payTypesOnSelected=0;
    DialogHelper dialog;
    /**
     * Only one tip dialog is kept at a time; showTipDialog dismisses the old one before creating
     * the next.
     */
    TwoBottomClickDialog tipDialog;
    /**
     * Cards accumulated from every page of the card list request; getCardList keeps fetching until
     * a page comes back empty.
     */
    List<CardMDL> mdls = new ArrayList<>();
    /**
     * Next page to request; it is incremented only after a non-empty page arrives.
     */
    private int pageNo=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_air_charge_1);
        setTitle("卡片充值");
        initView();
        initData();
        initTips();
        getCardList();
        cardNoTextWatcher();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the code used when CardListActivity is launched from the select-card
        // button. Setting chargeCardNo's text here fires the watcher, which relabels the button
        // and queries this card's balance; the car line shows the plate followed by the customer
        // name in full-width parentheses.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            //处理选卡页面的返回结果
            String cardNo_return = data.getStringExtra("cardNo_return");
            String carNo_return = data.getStringExtra("carNo_return");
            String custName_return = data.getStringExtra("custName_return");
            cardNo=cardNo_return;
            chargeCardNo.setText(cardNo_return);
            chargeCarNo.setText(carNo_return+"（"+custName_return+"）");
        }
    }

    /**
     * Any change to the card-number text relabels the select button and runs checkCardBalance for
     * the new card.
     */
    private void cardNoTextWatcher() {
        chargeCardNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                charge_select_card.setText("更换卡号");
                checkCardBalance();
            }
        });
    }


    /**
     * Binds the views and routes every clickable one to the shared onClickListener, whose switch
     * on the view id decides the action.
     */
    private void initView() {
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_detail = (TextView) findViewById(R.id.tv_detail);
        tv_charge = (TextView) findViewById(R.id.tv_charge);
        tv_service = (TextView) findViewById(R.id.tv_service);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_agreement = (TextView) findViewById(R.id.tv_agreement);//充值服务协议
        chargeCardNo= (TextView) findViewById(R.id.charge_cardNo);
        chargeCarNo= (TextView) findViewById(R.id.charge_carNo);
        charge_select_card = (TextView) findViewById(R.id.charge_select_card);
        charge_select_card.setOnClickListener(onClickListener);
        layout_show_quan_cun= (LinearLayout) findViewById(R.id.layout_show_quan_cun);
        btn_finish= (Button) findViewById(R.id.btn_finish);
        btn_finish.setOnClickListener(onClickListener);


        tv_100 = (TextView) findViewById(R.id.tv_100);
        tv_200 = (TextView) findViewById(R.id.tv_200);
        tv_500 = (TextView) findViewById(R.id.tv_500);
        tv_1000 = (TextView) findViewById(R.id.tv_1000);
        tv_2000 = (TextView) findViewById(R.id.tv_2000);
        tv_3000 = (TextView) findViewById(R.id.tv_3000);
        tv_custom = (TextView) findViewById(R.id.tv_custom);
        et_custom = (EditText) findViewById(R.id.et_custom);
        // Kept non-focusable by touch until custom mode is entered; setIsCustom switches touch
        // focus on and off, so presets and typing do not fight over focus.
        et_custom.setFocusableInTouchMode(false);
        et_custom.setOnClickListener(onClickListener);//透传click，否则点击edit无反应
        et_custom.addTextChangedListener(mTextWatcher);
        layout_custom= (LinearLayout) findViewById(R.id.layout_custom);
        layout_custom.setOnClickListener(onClickListener);

        tv_detail.setOnClickListener(onClickListener);
        tv_charge.setOnClickListener(onClickListener);
        tv_service.setOnClickListener(onClickListener);
        tv_agreement.setOnClickListener(onClickListener);
        tv_100.setOnClickListener(onClickListener);
        tv_200.setOnClickListener(onClickListener);
        tv_500.setOnClickListener(onClickListener);
        tv_1000.setOnClickListener(onClickListener);
        tv_2000.setOnClickListener(onClickListener);
        tv_3000.setOnClickListener(onClickListener);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        // The agreement checkbox gates the charge button: checked enables it with an orange
        // background, and unchecked disables it and greys it out.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tv_charge.setEnabled(true);
                    tv_charge.setBackgroundResource(R.color.orange);
                } else {
                    tv_charge.setEnabled(false);
                    tv_charge.setBackgroundResource(R.color.gray);
                }
            }
        });





    }

    /**
     * Binds the result panels. view_tips shows the charged amount and a new total, and
     * view_oncharge shows when the balance is unchanged after payment; both panel buttons close
     * this screen.
     */
    private void initTips() {
        view_tips = findViewById(R.id.view_tips);
        view_oncharge=findViewById(R.id.view_tips_oncharge);
        tv_now = (TextView) findViewById(R.id.tv_now);
        tv_thischarge = (TextView) findViewById(R.id.tv_thischarge);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(onClickListener);
        btn_order_statu= (Button) findViewById(R.id.btn_order_statu);
        btn_order_statu.setOnClickListener(onClickListener);


    }

    /**
     * With no logged-in user the login prompt is shown, but setup still continues. The payment
     * popup is built once here and reused by every charge tap.
     */
    private void initData() {
        if(CurrApplication.user==null){
            showLoginDialog();
        }
        payTypes.add("微信支付");
        payTypes.add("建设银行支付");
        dialog=new DialogHelper();
        dialog.initPopupWindow(this, "请选择支付方式", new DialogHelper.Itemclick() {

            // Maps the picked position to a payment code and starts the order right away. payTypes
            // holds two labels, giving positions 0 → "2" and 1 → "4". Any position other than 0–2
            // leaves payType unchanged, so an order is sent only if an earlier pick had set a
            // valid code.
            @Override
            public void OnItemClickListener(int onSelectedPosition) {
                payTypesOnSelected=onSelectedPosition;
                if (onSelectedPosition == 0) {
                    payType = "2";
                } else if (onSelectedPosition == 1) {
                    payType = "4";
                }else if(onSelectedPosition==2){
                    payType = "10";
                }
                if (payType.equals("2") || payType.equals("4")|| payType.equals("10")) {
                    goCharge();
                }
            }
        });

    }
    /**
     * Requests one page of the user's cards with the tag CardWS.getCardList. The reply handler
     * appends the page and calls this method again for the next page, so the loop ends only on an
     * empty, missing or failed page. Nothing is fetched without a logged-in user.
     */
    private void getCardList(){
        if(CurrApplication.user!=null){
            doRequest(CardWS.url, CardWS.getCardListParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), pageNo+""), CardWS.getCardList);

        }

    }



    /**
     * Copies at most the first 10 cards in order into a new list. For example, 14 cards give
     * indices 0 to 9, and 6 cards are copied whole.
     */
    private List<CardMDL> getMdls(List<CardMDL> mdls){
        List<CardMDL> list=new ArrayList<>();
        int size=mdls.size()<=10?mdls.size():10;//取前面10个卡
        for(int i=0;i<size;i++){
            list.add(mdls.get(i));
        }
        return list;
    }

    /**
     * Queries the account balance with tag "1". The dispatcher's "1" branch stores accountBalance
     * in currentBalance and shows it unconverted in tv_money. It reads the user's key and token,
     * so a user must be logged in.
     */
    private void checkBalance() {
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
        doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()),"1");
    }

    /**
     * Refuses to query before a card is chosen. The tag cardAccountInfoQuery makes the reply
     * bypass the shared checkX and result checks in the dispatcher.
     */
    private void checkCardBalance() {
        if(cardNo==""){
            showLongToastCenter("卡号为空，请先选择您的八桂行卡！");
            return;
        }
        LogUtils.LogError("lenita","查询卡账余额--卡号："+cardNo);
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
        doRequest(CardAccountWS.url, CardAccountWS.getCardAccountInfo(1, cardNo, 1, 10),CardAccountWS.cardAccountInfoQuery);
    }

    /**
     * Replaces any open tip dialog with a new one that is not cancelable via the false flag; its
     * confirm action goes through listener below.
     */
    private void showTipDialog(String title, String content, String button){
        if(tipDialog!=null){
            tipDialog.dismiss();
            tipDialog=null;
        }
        tipDialog=new TwoBottomClickDialog(this,title,content,button,false,listener);
        tipDialog.show();
    }

    /**
     * Confirm clicks btn_ok programmatically, so it runs exactly the same branch as a tap on that
     * button.
     */
    TwoBottomClickDialog.Listener listener=new TwoBottomClickDialog.Listener() {
        @Override
        public void onSureListener() {
            btn_ok.performClick();
        }

        @Override
        public void onDialogDismissListener() {

        }
    };


    /**
     * Sends the pre-deposit order with the current payType and card number. When
     * GlobalData.is_yifenqian is set, the amount is forced to "0.01" whatever was selected, and
     * the default for an unselected amount applies only in the else path. The loading indicator
     * started here is ended in the reply handlers further down.
     */
    private void goCharge() {
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
        if(GlobalData.is_yifenqian){
            money = "0.01";
            doAllUrlRequest(BaseWS.https_url + PayWS.url, PayWS.preDepositParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), payType, money, "1",cardNo), PayWS.preDeposit);
        }else{
            if(money==null){//如没选金额，默认100
                money="100";
            }
            doAllUrlRequest(BaseWS.https_url + PayWS.url, PayWS.preDepositParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), payType, money, "1",cardNo), PayWS.preDeposit);
        }
    }

    /**
     * One switch on the view id handles every button, preset tile and result-panel button on this
     * screen.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_finish:
                    finish();
                    break;
                case R.id.layout_custom:
                    et_custom.setFocusable(true);
                    break;
                // Enters custom mode, then recomputes money from the field's current text. The ""
                // argument is ignored, because initMoney reads et_custom in custom mode.
                case R.id.et_custom://透传
                    setIsCustom(true);
                    initMoney(v,"");
                    break;
                case R.id.tv_detail:
                    if(CurrApplication.user!=null){
                        openActivity(AirChargeOrderActivity.class);
                    }else{
                        showLoginDialog();
                    }
                    break;
                // The picker receives at most 10 cards and the flag saying it was not opened from
                // the main screen, and it answers through onActivityResult with request code 1. An
                // empty mdls means the card pages have not loaded yet or the account has no cards.
                case R.id.charge_select_card:
                    if (mdls.size() > 0) {
                        Bundle bundle = new Bundle();
                        List<CardMDL> cardMDLs=getMdls(mdls);
                        bundle.putString("isFromMainActivity", "false");
                        bundle.putSerializable("cardMDLList", (Serializable)cardMDLs);
                        Intent intent = new Intent(AirChargeActivity.this, CardListActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    }else{
                        showShortToastCenter("当前账户下没有卡片!");
                    }
                    break;
                case R.id.tv_charge:
                    // The checks run in order. A card must be chosen; in custom mode the amount
                    // must also be non-empty, numeric and, unless is_yifenqian is set, at least
                    // 100 ("99.5" is stopped, "100" passes). Preset amounts skip the amount
                    // checks. Passing all of them opens the payment popup, whose pick calls
                    // goCharge.
                    if (cardNo == "") {
                        showLongToastCenter("卡号为空，请重新选择您的八桂行卡！");
                        return;
                    }
                    if (isCustomMoney&& TextUtils.isEmpty(money)) {
                        showShortToastCenter("请先输入要充值的金额");
                        SoftInputUtil.showSoftInput(AirChargeActivity.this);
                        return;
                    }
                    if(isCustomMoney&&!TextUtils.isEmpty(money)){
                        if (!CheckUtil.isNumber(money)) {
                            showShortToastCenter("请先输入要充值的金额");
                            SoftInputUtil.showSoftInput(AirChargeActivity.this);
                            return;
                        }
                        if(Double.valueOf(money)<100&&!GlobalData.is_yifenqian){
                            showShortToastCenter("请输入不低于100的充值金额");
                            SoftInputUtil.showSoftInput(AirChargeActivity.this);
                            return;
                        }
                    }
                    if (CurrApplication.user != null) {
                        if(isCustomMoney&&!TextUtils.isEmpty(money)) {
                            LogUtils.LogError("lenita", "dialog.showPopupWindow(payTypes) money = "+Double.valueOf(money));
                        }
                        dialog.showPopupWindow(payTypes);
                    } else {
                        // Without a user, the login prompt is shown and this screen is closed at
                        // once.
                        showLoginDialog();
                        finish();
                    }
                    break;
                // Each preset leaves custom mode first, so initMoney takes the fixed amount. When
                // it clears et_custom, mTextWatcher then returns early instead of overwriting
                // money with "".
                case R.id.tv_100:
                    setIsCustom(false);
                    initMoney(v,"100");
                    break;
                case R.id.tv_200:
                    setIsCustom(false);
                    initMoney(v,"200");
                    break;
                case R.id.tv_500:
                    setIsCustom(false);
                    initMoney(v,"500");
                    break;
                case R.id.tv_1000:
                    setIsCustom(false);
                    initMoney(v,"1000");
                    break;
                case R.id.tv_2000:
                    setIsCustom(false);
                    initMoney(v,"2000");
                    break;
                case R.id.tv_3000:
                    setIsCustom(false);
                    initMoney(v,"3000");
                    break;
                case R.id.tv_agreement://充值协议
                    Bundle bundle = new Bundle();
                    bundle.putString("url", getResources().getString(R.string.air_charge_url));
                    openActivity(WebViewActivity.class, bundle);
                    break;
                case R.id.btn_ok://成功后，点击“确定”，返回圈存页面
                    if(CurrApplication.user!=null) {
                        // Passes the card list from the Intent that started this screen, not mdls.
                        // Both branches then close this screen.
                        QuanCunConnectNewActivity.openActivity(AirChargeActivity.this, (List<CardMDL>) getIntent().getExtras().getSerializable("cardMDLList"),1);
                    }else{
                        showLoginDialog();
                    }
                    finish();
                    break;
                case R.id.btn_order_statu:
                    if(CurrApplication.user!=null) {
                        openActivity(AirChargeOrderActivity.class);
                    }else{
                        showLoginDialog();
                    }
                    finish();
                    break;
            }
        }
    };

    /**
     * Custom mode makes the field touch-focusable, focuses it and opens the keyboard through the
     * system input service. Leaving custom mode removes touch focus and hides the keyboard.
     */
    private void setIsCustom(boolean isCustomMoney){
        this.isCustomMoney=isCustomMoney;
        if(isCustomMoney){
            et_custom.setFocusableInTouchMode(true);
            et_custom.requestFocus();

            InputMethodManager imm=(InputMethodManager)et_custom.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et_custom,0);

        }else{
            et_custom.setFocusableInTouchMode(false);
            SoftInputUtil.hideSoftInput(this);
        }
    }

    /**
     * Resets all six presets and the custom tile to the unselected style, then highlights one. In
     * preset mode it highlights v and stores the given amount; in custom mode it highlights the
     * custom tile and reads the field's text. v is cast to TextView for its text colour, so preset
     * callers must pass a TextView.
     */
    private void initMoney(View v,String money) {
        tv_100.setTextColor(getResources().getColor(R.color.darkblue));
        tv_200.setTextColor(getResources().getColor(R.color.darkblue));
        tv_500.setTextColor(getResources().getColor(R.color.darkblue));
        tv_1000.setTextColor(getResources().getColor(R.color.darkblue));
        tv_2000.setTextColor(getResources().getColor(R.color.darkblue));
        tv_3000.setTextColor(getResources().getColor(R.color.darkblue));
        tv_100.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        tv_200.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        tv_500.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        tv_1000.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        tv_2000.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        tv_3000.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        tv_custom.setTextColor(getResources().getColor(R.color.darkblue));
        tv_custom.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);


        if(!isCustomMoney){
            this.money=money;
            et_custom.setText("");
            tv_total.setText("¥" + this.money);
            v.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
            ((TextView)v).setTextColor(getResources().getColor(R.color.white));
        }else{
            this.money=et_custom.getText().toString();
            if(TextUtils.isEmpty(this.money)){
                tv_total.setText("");
            }else
                tv_total.setText("¥" + this.money);
            tv_custom.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
            tv_custom.setTextColor(getResources().getColor(R.color.white));

        }

    }

    /**
     * Keeps money and tv_total in step with the typed amount and limits it to two decimals; it
     * does nothing outside custom mode.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // "12.345" splits into "12" and "345". Three or more decimals put the last accepted
            // money back into the field and show a toast; that setText re-enters this watcher with
            // the restored text.
            if (!isCustomMoney) return;
            String inputMoney = s.toString().trim();
            if (inputMoney.contains(".")) {
                String[] inputMoneys = inputMoney.split("\\.");
                if (inputMoneys.length > 1) {
                    if (inputMoneys[1].length() > 2) {
                        et_custom.setText(money);
                        showShortToastCenter("最多允许输入小数点后两位");
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isCustomMoney) return;
            String inputMoney = s.toString().trim();
            // An empty field clears both the amount and the total, so the charge button's empty
            // check stops payment.
            if (TextUtils.isEmpty(inputMoney)) {
                money = "";
                tv_total.setText(money);
                return;
            }
            if (inputMoney.contains(".")){
                String[] inputMoneys = inputMoney.split("\\.");
                // Trims extra decimals as a fallback: "12.345" gives money "12.34" and a total of
                // "¥12.34". A trailing dot such as "12." splits into one part and is kept as
                // typed.
                if (inputMoneys.length > 1 && inputMoneys[1].length() > 2) {
                    String moneyPara = inputMoneys[1].substring(0, 2);
                    money = inputMoneys[0] + "." + moneyPara;
                    tv_total.setText("¥" + money);
                    return;
                }
                money=inputMoney+"";
            }else {
                money=inputMoney+"";
            }
            tv_total.setText("¥" + money);
        }
    };


    /**
     * Dispatches each server reply by the tag that was passed when the request was sent.
     */
    @Override
    public void OnHttpTaskComplete(String response, String tag) {
        super.OnHttpTaskComplete(response, tag);
        // The bank-pay reply body is shown unchanged in a text web view titled for the bank
        // payment.
        if (tag.equals(PayWS.ccbpay)) {
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
            Bundle bundle = new Bundle();
            bundle.putString("title", "建行支付");
            bundle.putString("content", response);
            openActivity(WebViewTextActivity.class, bundle);
            return;
        }else if(tag.equals(CardAccountWS.cardAccountInfoQuery)){
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
            JSONObject jsonObject=JSONObject.parseObject(response);
            LogUtils.LogError("lenita","查询卡账余额返回："+response);
            LogUtils.i(PayWS.cardAccountInfoQuery+":"+response);
            // availableAmount is divided by 100 and shown with two decimals, so "12345" shows as
            // "123.45". The undivided string is kept in currentBalance for the comparison after
            // payment. An empty resultMsg or a failure flag clears the shown balance.
            if ("true".equals(FastJsonUtils.getString(jsonObject, "resultTrage"))) {
                String result=FastJsonUtils.getString(jsonObject,"resultMsg");
                LogUtils.LogError("lenita","result = "+result);
                if(!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject1 = JSONObject.parseObject(result);
                    String cardInfo = FastJsonUtils.getString(jsonObject1, "availableAmount");
                    currentBalance = cardInfo;
                    double moneyfeng = Double.valueOf(cardInfo);
                    double moneyyuan = moneyfeng / 100;
                    LogUtils.i(PayWS.cardAccountInfoQuery+":>>>>>>>>"+moneyyuan);

                    tv_money.setText("" + new DecimalFormat("0.00").format(moneyyuan));
                }else{
                    CenterToast.ShortCenter(this, "暂无数据");
                    tv_money.setText("");
                }

            }else {
                CenterToast.LongCenter(this, FastJsonUtils.getString(jsonObject, "resultMsg"));
                tv_money.setText("");
            }
            return;
        }
        // The bank-pay and card-balance replies above leave early; the others run through the
        // shared checks below.
        if (!checkX(response))
            return;

        JSONObject jsonObject = JSONObject.parseObject(response);

        // Either flag equal to "true" counts as success; otherwise loading ends and the server
        // message is shown.
        if (!("true".equals(FastJsonUtils.getString(jsonObject, "result"))||"true".equals(FastJsonUtils.getString(jsonObject, "resultTrage")))) {
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
            showMsg(jsonObject);
            return;
        }
        if (tag.equals("1")) {
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
            currentBalance=FastJsonUtils.getString(jsonObject,"accountBalance");
            tv_money.setText(currentBalance);
        } else if (tag.equals("2")) {
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
            String result=FastJsonUtils.getString(jsonObject,"resultMsg");
            JSONObject jsonObject1=JSONObject.parseObject(result);
            String cardInfo=FastJsonUtils.getString(jsonObject1,"availableAmount");
            double money1=Double.valueOf(cardInfo);
            double money2=money1/100;
            LogUtils.LogError("lenita","此时卡账余额="+money2);
            if(cardInfo.equals(currentBalance)){
                view_oncharge.setVisibility(View.VISIBLE);
            }else {
                view_tips.setVisibility(View.VISIBLE);
                tv_thischarge.setText("本次充值：" + money + " 元");
                double now = money2 + Double.parseDouble(money);
                tv_now.setText(now + "元");
            }

        } else if (tag.equals(PayWS.preDeposit)) {
            // The order number is read from dto.etcTradeNo. Code "4" sends it to the bank-pay
            // endpoint, and code "2" restarts loading and asks for WeChat prepay data; any other
            // code sends nothing further.
            JSONObject jsonObject1 = JSONObject.parseObject(FastJsonUtils.getString(jsonObject, "dto"));
            String tranNo = FastJsonUtils.getString(jsonObject1, "etcTradeNo");
            if (!TextUtils.isEmpty(tranNo)) {
                if (payType.equals("4")) {
                    doAllUrlRequest(PayWS.https_url + "recharge/ccbpay/app.do", PayWS.cbbpayParams(tranNo), PayWS.ccbpay);
                } else if (payType.equals("2")) {
                    com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
                    doAllUrlRequest(BaseWS.https_url + "recharge/wechatpay.do", WechatpayWS.generatePrepayParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), tranNo), WechatpayWS.generatePrepay);
                }
            } else {
                com.belrero.gstbaselib.util.DialogHelper.endLoading();
                showShortToastCenter("生成订单号失败，请重试...");
            }

        } else if (tag.equals(WechatpayWS.generatePrepay)) {//微信支付生成订单
            // package is read from the raw reply and set on the model by hand through setPackages
            // before its fields are passed to PayUtil.pay.
            String wxpackage = FastJsonUtils.getString(jsonObject, "package");
            WechatpayMDL wechatpayMDL = (WechatpayMDL) FastJsonUtils.parseObjectJSON(jsonObject.toJSONString(), WechatpayMDL.class);
            wechatpayMDL.setPackages(wxpackage);
            // On success the tip panel shows the charged amount at once, and a fresh card balance
            // query with tag "2" decides the final totals. On failure loading ends and only a
            // toast is shown.
            PayUtil.pay(this, wechatpayMDL.getPartnerid(), wechatpayMDL.getPrepayid(), wechatpayMDL.getNoncestr(), wechatpayMDL.getTimestamp(), wechatpayMDL.getPackages(), wechatpayMDL.getSign(), new PayUtil.IUPayTransferCallbackInterface() {
                @Override
                public void onSuccess(String msg) {
                    com.belrero.gstbaselib.util.DialogHelper.endLoading();
                    view_tips.setVisibility(View.VISIBLE);
                    tv_thischarge.setText("本次充值：" + money + " 元");
                    if(CurrApplication.user==null){
                        showLoginDialog();
                    }else {
                        com.belrero.gstbaselib.util.DialogHelper.showLoading(AirChargeActivity.this, "");
                        doRequest(CardAccountWS.url, CardAccountWS.getCardAccountInfo(1, cardNo, 1, 10), "2");
                    }

                }
                @Override
                public void onFail(String msg) {
                    com.belrero.gstbaselib.util.DialogHelper.endLoading();
                    showShortToastCenter("支付失败");
                }
            });


        }else if(tag.equals(CardWS.getCardList)) {
            // Appends each non-empty page to mdls and requests the next page; a null or empty list
            // ends the loop without a message.
            if("true".equals(FastJsonUtils.getString(jsonObject,"result"))){
                String list = FastJsonUtils.getString(jsonObject, "list");
                String totalCnt = FastJsonUtils.getString(jsonObject, "totalCnt");
                List<CardMDL> mdls1=(List<CardMDL>) JSON.parseArray(list, CardMDL.class);
                if (mdls1 != null && mdls1.size() > 0) {
                    pageNo++;
                    mdls.addAll(mdls1);
                    getCardList();
                }
            }else{
                LogUtils.LogError("lenita","CardWS.getCardList "+FastJsonUtils.getString(jsonObject,"message"));
                showMsg(jsonObject);
            }


        }
    }


    /**
     * Network failures are logged and their message is shown as a centered toast after the base
     * class has handled them.
     */
    @Override
    public void OnHttpFailure(String msg) {
        super.OnHttpFailure(msg);
        LogUtils.e("OnHttpFailure");
        showShortToastCenter(msg);
    }
}
