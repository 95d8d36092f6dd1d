/*
 * Lets a logged-in user pick a top-up amount, either a fixed button or a typed value, choose
 * WeChat or CCB payment, and then follow the result. onCreate binds the views and starts a balance
 * query when CurrApplication.user is set. It also builds the payment-type popup, whose selection
 * calls goCharge to post a pre-deposit request. Every network reply comes back through
 * OnHttpTaskComplete, which dispatches on the tag passed to doAllUrlRequest: "1" for the starting
 * balance, PayWS.preDeposit for the order number, WechatpayWS.generatePrepay for the WeChat prepay
 * data, PayWS.ccbpay for the CCB page and "2" for the balance after payment. The fields money,
 * payType and currentBalance carry state between these steps, so the "1" reply must have stored
 * currentBalance before the "2" reply can tell whether the balance changed.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.TwoBottomClickDialog;
import com.belrero.gxetc.model.WechatpayMDL;
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.utils.SoftInputUtil;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.WechatpayWS;
import com.belrero.gxetc.wxapi.PayUtil;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户充值界面
 */

public class AirChargeAccountActivity extends BaseActivity {

    /**
     * tv_charge starts the payment flow only while it is enabled, and the checkBox listener in
     * initView switches it on and off; tv_total shows the chosen amount with a ￥ prefix.
     */
    private TextView tv_money,//账户余额
            tv_detail,//交易明细
            tv_thischarge,//本次充值
            tv_now,//当前余额
            tv_charge,//充 值
            tv_service,//客服
            tv_total,//底部付款总额
            tv_agreement;//预充值协议

    private Button btn_finish,//标题栏完成按钮
            btn_ok,//充值提示界面的完成按钮
            btn_order_statu;//充值提示界面的充值状态

    private View view_tips,//充值提示界面
            view_oncharge;//充值进行中提示界面

    private EditText et_custom;//自定义金额

    private TextView tv_100,//固定金额 100
            tv_200,//固定金额 200
            tv_500,//固定金额 500
            tv_1000,//固定金额 1000
            tv_2000,//固定金额 2000
            tv_3000,//固定金额 3000
            tv_custom;//固定金额 自定义
    private LinearLayout layout_custom,//自定义的layout
            layout_show_quan_cun;

    /**
     * isCustomMoney switches two behaviours: the TextWatcher ignores edits while it is false, and
     * initMoney reads et_custom instead of the fixed value while it is true.
     */
    private boolean isCustomMoney = false;//是否进行了自定义充值金额
    /**
     * Amount as text. It stays null until a choice is made, and goCharge then falls back to "100".
     * It becomes "" when the custom field is emptied, and the result screens print it after 本次充值.
     */
    String money = null;//充值金额
    /**
     * Set from the "1" balance reply and compared as a string against the "2" reply; equal text is
     * taken to mean the top-up has not arrived yet.
     */
    private String currentBalance;//查询的旧金额


    private CheckBox checkBox;

    /**
     * Code sent with the pre-deposit request, set in the popup callback: row 0 gives "2" (WeChat)
     * and row 1 gives "4" (CCB). It stays "0" until a row is chosen.
     */
    private String payType = "0";
    /**
     * Row labels for the payment popup, in the same order the popup callback maps positions to
     * payType codes.
     */
    List<String> payTypes = new ArrayList<String>();
    private int payTypesOnSelected = 0;
    DialogHelper dialog;
    /**
     * Kept so that showTipDialog can dismiss a dialog already on screen before it creates a new
     * one.
     */
    TwoBottomClickDialog tipDialog;


    /**
     * Built with the no-argument constructor while the activity is constructed, so posted
     * runnables run on the UI thread; it delays the second balance query by 1000 ms.
     */
    public Handler handlerWait = new Handler();
    /**
     * initView runs before initData because the balance reply started there writes tv_money.
     * initTips binds the result overlays, which are only used after a payment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_air_charge_account);
        setTitle("账户充值");
        initView();
        initData();
        initTips();
    }

    private void initView() {
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_detail = (TextView) findViewById(R.id.tv_detail);
        tv_charge = (TextView) findViewById(R.id.tv_charge);
        tv_service = (TextView) findViewById(R.id.tv_service);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_agreement = (TextView) findViewById(R.id.tv_agreement);
        layout_show_quan_cun= (LinearLayout) findViewById(R.id.layout_show_quan_cun);

        btn_finish = (Button) findViewById(R.id.btn_finish);
        btn_finish.setOnClickListener(onClickListener);

        tv_100 = (TextView) findViewById(R.id.tv_100);
        tv_200 = (TextView) findViewById(R.id.tv_200);
        tv_500= (TextView) findViewById(R.id.tv_500);
        tv_1000= (TextView) findViewById(R.id.tv_1000);
        tv_2000= (TextView) findViewById(R.id.tv_2000);
        tv_3000= (TextView) findViewById(R.id.tv_3000);
        tv_custom= (TextView) findViewById(R.id.tv_custom);

        et_custom = (EditText) findViewById(R.id.et_custom);
        // The field starts out not focusable in touch mode, so a tap reaches its click listener
        // instead of opening the keyboard; setIsCustom(true) then makes it editable.
        et_custom.setFocusableInTouchMode(false);
        et_custom.setOnClickListener(onClickListener);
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
        // tv_charge is orange and enabled only while the box is checked, and grey and disabled
        // otherwise.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    tv_charge.setEnabled(true);
                    tv_charge.setBackgroundResource(R.color.orange);
                }else {
                    tv_charge.setEnabled(false);
                    tv_charge.setBackgroundResource(R.color.gray);
                }
            }
        });

    }

    private void initTips(){
        view_tips = findViewById(R.id.view_tips);
        view_oncharge = findViewById(R.id.view_tips_oncharge);

        tv_now = (TextView) findViewById(R.id.tv_now);
        tv_thischarge = (TextView) findViewById(R.id.tv_thischarge);


        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(onClickListener);
        btn_order_statu = (Button) findViewById(R.id.btn_order_statu);
        btn_order_statu.setOnClickListener(onClickListener);
    }

    /**
     * Without a logged-in user, only the login dialog is shown and no balance is fetched; the
     * payment popup is built in both cases.
     */
    private void initData() {
        if (CurrApplication.user==null){
            showLoginDialog();
        }else{
            checkBalance();
        }



        payTypes.add("微信支付");
        payTypes.add("建设银行支付");

        dialog = new DialogHelper();
        dialog.initPopupWindow(AirChargeAccountActivity.this, "请选择支付方式",
                new DialogHelper.Itemclick() {

                    @Override
                    public void OnItemClickListener(int position) {
                        // goCharge runs only when payType holds one of the listed codes. With the
                        // two rows in payTypes, position 0 sends "2" and position 1 sends "4".
                        payTypesOnSelected=position;
                        if (position == 0) {
                            payType = "2";
                        } else if (position == 1) {
                            payType = "4";//建行支付
                        } else if (position == 2) {
                            payType = "10";
                        }

                        if (payType.equals("2")||payType.equals("4")||payType.equals("10")){
                            goCharge();
                        }

                    }
                });

    }

    /**
     * Reads key and token from CurrApplication.user, so it needs a logged-in user. The loading
     * indicator shown here is ended by the "1" branch of OnHttpTaskComplete.
     */
    private void checkBalance(){
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this,"");
        //请求余额
        doAllUrlRequest(PayWS.https_url + PayWS.url,
                PayWS.myBalanceParams(CurrApplication.user.getKey(),
                        CurrApplication.user.getToken()),"1");
    }

    /**
     * Replaces any dialog that is already showing; confirming the new one replays the btn_ok click
     * through listener.
     */
    private void showTipDialog(String title,String content,String btnTwoName){
        if (tipDialog!=null) {
            tipDialog.dismiss();
            tipDialog=null;
        }
        tipDialog=new TwoBottomClickDialog(this, title, content,
                btnTwoName, false, listener);
        tipDialog.show();
    }

    /**
     * Confirming the dialog follows the same path as btn_ok: it opens the card activity for a
     * logged-in user and then finishes this screen.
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
     * When GlobalData.is_yifenqian is true, the amount is forced to "0.01" whatever was selected;
     * otherwise a null money becomes "100". Both branches send the same pre-deposit request tagged
     * PayWS.preDeposit, with the last two parameters empty. The loading indicator stays on until a
     * later reply branch ends it.
     */
    private void goCharge(){
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this,"");
        if (GlobalData.is_yifenqian){
            money="0.01";
            doAllUrlRequest(BaseWS.https_url + PayWS.url,
                    PayWS.preDepositParams(CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(), payType, money,
                            "", ""), PayWS.preDeposit);
        }else {
            if (money==null){
                money="100";
            }
            doAllUrlRequest(BaseWS.https_url + PayWS.url,
                    PayWS.preDepositParams(CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(), payType, money,
                            "", ""), PayWS.preDeposit);
        }

    }

    /**
     * true makes et_custom focusable, focuses it and asks the input method to show the keyboard;
     * false reverts this and hides the keyboard. Callers set the flag before initMoney, because
     * initMoney branches on it.
     */
    private void setIsCustom(boolean isCustom){
        isCustomMoney=isCustom;
        if (isCustomMoney){
            et_custom.setFocusableInTouchMode(true);
            et_custom.requestFocus();

            InputMethodManager imm = (InputMethodManager) et_custom.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et_custom, 0);
        }else{
            et_custom.setFocusableInTouchMode(false);
            SoftInputUtil.hideSoftInput(this);
        }
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            return;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Edits made while a fixed amount is selected are ignored, including initMoney's
            // setText(""), so clearing the field does not overwrite money.
            if (!isCustomMoney)return;

            String feeString = charSequence.toString().trim();
            // When more than two decimal digits are typed, the field is reset to the last value
            // held in money and a toast explains the limit.
            if (feeString.contains(".")) {
                String[] array = feeString.split("\\.");
                if (array.length > 1) {
                    String decimal = array[1];
                    if (decimal.length() > 2) {//控制小数点后两位
                        et_custom.setText(money);
                        showShortToastCenter("最多允许输入小数点后两位");
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!isCustomMoney)return;

            // Empty text gives money "" and a blank total; otherwise money takes the trimmed text,
            // cut at two decimals. For example "150.567" splits into "150" and "567" and gives
            // money "150.56" with total ￥150.56. "150." splits into a single element, because
            // split drops the trailing empty string, so money is "150.".
            String feeString = editable.toString().trim();
            if (TextUtils.isEmpty(feeString)) {
                money = "";
                tv_total.setText(money);
            } else {
                if (feeString.contains(".")) {
                    String[] array = feeString.split("\\.");
                    if (array.length > 1) {
                        String decimal = array[1];
                        if (decimal.length() > 2) {//只保留小数点后两位
                            decimal = decimal.substring(0, 2);
                            money = array[0] + "." + decimal;
                            tv_total.setText("￥" + money);
                            return;
                        }else{
                            money = ""+feeString;
                        }

                    }else{
                        money = ""+feeString;
                    }
                }else{
                    money = ""+feeString;
                }

                tv_total.setText("￥" + money);
            }

        }
    };


    /**
     * One listener for every clickable view on the screen, dispatched on the view id.
     */
    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_finish:
                    finish();
                    break;
                // Each fixed amount leaves custom mode first, so that initMoney takes its fixed
                // branch and clears et_custom.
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

                // Only makes the field focusable; custom mode itself starts when et_custom is
                // tapped.
                case R.id.layout_custom:
                    et_custom.setFocusable(true);
                    break;
                // Tapping the field enters custom mode, and any text still in it becomes money
                // straight away.
                case R.id.et_custom:
                    setIsCustom(true);
                    initMoney(v,"");
                    break;

                case R.id.tv_detail:
                    if (CurrApplication.user != null) {
                        openActivity(AirChargeOrderActivity.class);
                    } else
                        showLoginDialog();
                    break;


                // Checks run in this order: empty custom amount, then non-numeric according to
                // CheckUtil.isNumber, then below 100 unless GlobalData.is_yifenqian. Each failure
                // shows a toast, opens the keyboard and returns before the popup. For example "80"
                // is rejected and "100" passes. Fixed amounts skip all three checks.
                case R.id.tv_charge:
                    if (isCustomMoney&&(TextUtils.isEmpty(money))){//自定义的金额不能为空
                        showShortToastCenter("请先输入要充值的金额");
                        SoftInputUtil.showSoftInput(AirChargeAccountActivity.this);
                        return;
                    }
                    if (isCustomMoney&&(!TextUtils.isEmpty(money))&&!CheckUtil.isNumber(money)){
                        showShortToastCenter("请先输入要充值的金额");
                        SoftInputUtil.showSoftInput(AirChargeAccountActivity.this);
                        return;
                    }
                    if (isCustomMoney&&(!TextUtils.isEmpty(money))&&Double.valueOf(money)<100&&!GlobalData.is_yifenqian){//自定义的金额不能小于100
                        showShortToastCenter("请输入不低于100的充值金额");
                        SoftInputUtil.showSoftInput(AirChargeAccountActivity.this);
                        return;
                    }
                    // With a user, the payment popup opens and its selection drives goCharge;
                    // without one, the login dialog is shown and this screen closes.
                    if (CurrApplication.user != null) {
                        if (isCustomMoney&&(!TextUtils.isEmpty(money))){
                            LogUtils.LogError("debug","dialog.showPopupWindow(payTypes) money = "+Double.valueOf(money));
                        }

                        dialog.showPopupWindow(payTypes);
                    } else{
                        showLoginDialog();
                        finish();
                    }
                    break;



                // Passes the agreement address from a string resource to WebViewActivity under the
                // key "url".
                case R.id.tv_agreement:
                    Bundle bundle=new Bundle();
                    bundle.putString("url",getResources().getString(R.string.air_charge_url));
                    openActivity(WebViewActivity.class,bundle);
                    break;


                // Expects the launching intent to carry extras holding a "cardMDLList" list, which
                // is passed with 1 to QuanCunConnectNewActivity. The screen finishes whether or
                // not a user is logged in.
                case R.id.btn_ok://完成按钮


                    if (CurrApplication.user != null) {
                        QuanCunConnectNewActivity.openActivity(AirChargeAccountActivity.this,(List) getIntent().getExtras().getSerializable("cardMDLList"),1);
                    } else
                        showLoginDialog();
                    finish();
                    break;

                // Opens the order list for a logged-in user and closes this screen in both cases.
                case R.id.btn_order_statu://充值状态按钮

                    if (CurrApplication.user != null) {
                        openActivity(AirChargeOrderActivity.class);
                    } else
                        showLoginDialog();
                    finish();
                    break;


            }
        }
    };

    /**
     * Resets the six fixed buttons and the custom label to the unselected style, then highlights
     * either v or tv_custom. In the fixed branch v is cast to TextView, so only the amount buttons
     * call it with fixed values.
     */
    private void initMoney(View v, String s){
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


        if (!isCustomMoney){
            money=s;
            et_custom.setText("");
            tv_total.setText("￥"+money);
            v.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
            ((TextView)v).setTextColor(getResources().getColor(R.color.white));
        }else {
            // Custom mode takes the field text untrimmed as it stands; an empty field leaves the
            // total blank rather than showing a bare ￥.
            money=et_custom.getText().toString();
            if (TextUtils.isEmpty(money)) {
                tv_total.setText("");
            }else{
                tv_total.setText("￥"+money);
            }

            tv_custom.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
            tv_custom.setTextColor(getResources().getColor(R.color.white));
        }



    }

    /**
     * The url argument is the tag given to doAllUrlRequest, such as "1" or "2", and not always an
     * address. The CCB reply is handled before checkX and shows the raw result as page content in
     * WebViewTextActivity.
     */
    @Override
    public void OnHttpTaskComplete(String result, String url) {
        super.OnHttpTaskComplete(result, url);
        if (url.equals(PayWS.ccbpay)){
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
            Bundle bundle=new Bundle();
            bundle.putString("title","建行支付");
            bundle.putString("content",result);
            openActivity(WebViewTextActivity.class,bundle);

            return;
        }

    // All other replies continue only when checkX(result) returns true.
    if (!checkX(result))
        return;
        JSONObject object = JSONObject.parseObject(result);
        // Only replies whose "result" field is the string "true" reach the branches below; any
        // other reply ends the loading indicator and goes to showMsg.
        if ("true".equals(FastJsonUtils.getString(object, "result"))) {
            //查询账户余额
            if (url.equals("1")) {
                LogUtils.LogError("debug","查询账户余额："+object);
                com.belrero.gstbaselib.util.DialogHelper.endLoading();
              // The starting balance is kept as text, both for display and for the later
              // comparison in the "2" branch.
              currentBalance = FastJsonUtils.getString(object, "accountBalance");//原来的账户余额
                tv_money.setText(currentBalance);
            } else if (url.equals("2")){ //充值结果查询  查询完毕之后，查看账户余额变化，如果未变化 弹出支付提示
                com.belrero.gstbaselib.util.DialogHelper.endLoading();
                String accountBalance = FastJsonUtils.getString(object,"accountBalance");//现在的账户余额
                LogUtils.LogError("debug","充值成功后查询账户余额："+object);
                LogUtils.LogError("debug","currentBalance = "+currentBalance+" accountBalance = "+accountBalance);
                // The comparison is on the raw strings: equal text shows view_oncharge, and
                // different text fills view_tips with money and the new balance.
                if (TextUtils.equals(currentBalance, accountBalance)){//余额不变，一直给提示
                    view_oncharge.setVisibility(View.VISIBLE);
                }else{//余额变化了，跳转提示界面并提示金额

                    view_tips.setVisibility(View.VISIBLE);
                    tv_thischarge.setText("本次充值："+money+" 元");
                    tv_now.setText(accountBalance+"元");

                }


            }else if (url.equals(PayWS.preDeposit)) {//预充值
                // The order number is read from the nested "dto" object. payType "4" sends the CCB
                // request tagged PayWS.ccbpay, and "2" requests WeChat prepay data with the
                // loading indicator kept on. An empty number ends the loading indicator and asks
                // the user to retry.
                JSONObject dtoobj=JSONObject.parseObject(FastJsonUtils.getString(object, "dto"));
                String etcTradeNo=FastJsonUtils.getString(dtoobj, "etcTradeNo");
                if (!TextUtils.isEmpty(etcTradeNo)){
                    if(payType.equals("4")){//建行支付
                        //订单号生成成功跳转到建行支付
                        doAllUrlRequest(PayWS.https_url+"recharge/ccbpay/app.do", PayWS.cbbpayParams(etcTradeNo), PayWS.ccbpay);
                    }else if (payType.equals("2")){//微信支付
                        //订单号生成成功跳转到微信支付
                        com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
                        doAllUrlRequest(BaseWS.https_url + "recharge/wechatpay.do",
                                WechatpayWS.generatePrepayParams(CurrApplication.user.getKey(),
                                        CurrApplication.user.getToken(), etcTradeNo),
                                WechatpayWS.generatePrepay);
                    }
                }else{
                    com.belrero.gstbaselib.util.DialogHelper.endLoading();
                    showShortToastCenter("生成订单号失败，请重试...");
                }


            }else if (url.equals(WechatpayWS.generatePrepay)) {
                // The "package" value is copied into the model by hand through setPackages before
                // the prepay fields are handed to PayUtil.pay.
                String packageValue = FastJsonUtils.getString(object, "package");
                WechatpayMDL prepayMDL = FastJsonUtils.parseObjectJSON(object.toJSONString(), WechatpayMDL.class);
                prepayMDL.setPackages(packageValue);
                PayUtil.pay(this, prepayMDL.getPartnerid(), prepayMDL.getPrepayid(),
                        prepayMDL.getNoncestr(), prepayMDL.getTimestamp(),
                        prepayMDL.getPackages(), prepayMDL.getSign(), new PayUtil.IUPayTransferCallbackInterface() {
                            @Override
                            public void onSuccess(String exchange) {
                                com.belrero.gstbaselib.util.DialogHelper.endLoading();
                                view_tips.setVisibility(View.VISIBLE);
                                tv_thischarge.setText("本次充值："+money+" 元");
                                if (CurrApplication.user == null) {
                                    showLoginDialog();
                                } else {
                                    com.belrero.gstbaselib.util.DialogHelper.showLoading(AirChargeAccountActivity.this, "");
                                    //延迟查询

                                    handlerWait.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            doAllUrlRequest(PayWS.https_url + PayWS.url,
                                                    PayWS.myBalanceParams(CurrApplication.user.getKey(),
                                                            CurrApplication.user.getToken()), "2");
                                        }
                                    }, 1000);
                                }
                            }

                            @Override
                            public void onFail(String msg) {
                                com.belrero.gstbaselib.util.DialogHelper.endLoading();
                                showShortToastCenter("支付失败");
                            }
                        });

            }

        }  else {
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
            showMsg(object);
        }
    }
    @Override
    public void OnHttpFailure(String strMsg) {
        super.OnHttpFailure(strMsg);
        LogUtils.e("OnHttpFailure");
        showShortToastCenter(strMsg);
    }
}
