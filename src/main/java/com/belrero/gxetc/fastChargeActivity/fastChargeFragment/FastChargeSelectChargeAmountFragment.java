/*
 * Lets the user pick a fast-charge amount, either from six fixed amounts or a custom two-decimal
 * entry, for a card whose number, balance and plate come from the host FastChargeBaseActivity. The
 * chosen amount is kept as a string in money and compared with the account balance in accountMoney
 * to decide whether the load ("goto quancun") button or the charge button is shown. The host reads
 * and writes this fragment's public state and calls its show/hide methods to move between the
 * selection layout, a waiting animation and a payment-success summary. Payment types are kept in
 * payTypes for the popup dialog, and the two HTTP replies are handled in OnHttpTaskComplete by
 * their type tag.
 */
package com.belrero.gxetc.fastChargeActivity.fastChargeFragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gstbaselib.util.CenterToast;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.dialog_folder.AirChargeNewDialog;
import com.belrero.gxetc.eventbus.RefreshBelanceEvent;
import com.belrero.gxetc.fastChargeActivity.FastChargeBaseActivity;
import com.belrero.gxetc.model.CardAccountBalanceDto;
import com.belrero.gxetc.model.ChargeSelectDto;
import com.belrero.gxetc.ui.AirChargeOrderActivity;
import com.belrero.gxetc.ui.WebViewActivity;
import com.belrero.gxetc.utils.SoftInputUtil;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.lib.net.FastJsonUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FastChargeSelectChargeAmountFragment  extends BaseFragment{

    /**
     * Six fixed-amount buttons, all handled by onClickListener and reset to the unselected style
     * together in initMoney.
     */
    private TextView tv_100,tv_200,tv_500,tv_1000,tv_2000,tv_3000;
    private TextView tv_money;
    private TextView tv_charge_card_number;
    private TextView tv_charge_plate_number;
    private TextView tv_detail;
    private TextView tv_charge;
    private TextView tv_agreement;
    private TextView btn_return_money_new;
    private View.OnClickListener doChargeListener;

    private TextView tv_total;

    private TextView tv_custom;
    private EditText et_custom;
    private LinearLayout layout_custom;

    private CheckBox checkBox;
    /**
     * Starts true, so the charge button is enabled at first as long as the activity also reports
     * the card as matching; the checkbox listener keeps this in step with the box.
     */
    private boolean isCheckChargeAgreement = true;

    private TextView tv_service;
    private FastChargeBaseActivity activity;
    private TextView tv_canQuancun_money;
    private TextView tv_goto_quancun;
    private AirChargeNewDialog.Itemclick payTypeItemClick;
    /**
     * Gates the refund button only when the host's payType is "-1": while false, that case shows a
     * "not yet open" toast instead of starting a refund.
     */
    public boolean isOpenRechargeReturnMoney = false;
    protected FastChargeSelectChargeAmountFragment fastChargeSelectChargeAmountFragment;
    public int subStepCursor = 0;



    RelativeLayout layout_charge_wait,layout_button_charge; //点击充值按钮的判断的按钮布局以及等待结果界面布局
    ScrollView layout_pay_success;  //支付成功的界面布局
    ImageView iv_pic_charge_wait; //等待动画
    private AnimationDrawable mAnimation; //等待动画

    TextView tv_charge_success_money_show;   //chargeSuccessMoney:			本次充值（元）
    TextView tv_card_number_fast_charge;    //cardNumber:			八桂行卡号
    TextView tv_card_money_fast_charge; //cardMoney:			卡内余额（元）
    TextView tv_account_tip_fast_charge; //当付款方式为充值的
    TextView tv_account_balance_fast_charge;  //付款账户余额（元）
    TextView tv_charge_money_fast_charge; //快充金额（元）
    private TextView tv_type_fast_charge; //付款方式
    public AirChargeNewDialog dialog;
    TextView tv_quancun_new;
    private List<CardAccountBalanceDto> cardAccountBalanceDtoList;
    private double canQuancunMoney;


    /**
     * True only while the custom EditText is the active choice; the text watcher ignores every
     * change while it is false, so programmatic clears of the field don't overwrite money.
     */
    public boolean isCustomMoney = false;
    /**
     * Current amount as typed or selected, for example "200" or "12.5"; empty when the custom
     * field is empty, and it may briefly end with "." while the user is still typing.
     */
    public String money = "";
    /**
     * Balance text shown in the recharge payment entry's sub text; it starts as "--" and may be
     * set to empty by setAccountInfo, unlike accountMoney.
     */
    private String accountBalance = "--";

    /**
     * Payment options passed to the dialog; initData fills it in the order recharge, WeChat,
     * e-pay, construction bank, and setPayTypes relies on the recharge entry being first.
     */
    List<ChargeSelectDto> payTypes = new ArrayList<>();
    private ChargeSelectDto chargeSelectDtoWeiXin;
    private ChargeSelectDto chargeSelectDtoEpay;
    private ChargeSelectDto chargeSelectDtoRecharge;
    private ChargeSelectDto chargeSelectDtoJianSheBank;

    private static final int TYPE_ONE_CARD = 1;
    private int mType = TYPE_ONE_CARD;
    /**
     * Balance used in numeric comparisons, so it is only replaced by non-empty values; it defaults
     * to "0.00" so that parsing it in showChargeOrQuancun has a number to work with.
     */
    private String accountMoney = "0.00";
    private TextView tv_show_repair_tip;
    private View.OnClickListener doQuanCunListener;


    /**
     * Passed to the payment dialog on every rebuild in initReChargeStatusDiolog.
     */
    private boolean isShowIcon = true;


    /**
     * Must be called before the view is created: initView reads this field once and attaches it to
     * both load buttons, so a later call does not reach them.
     */
    public void setDoQuanCunListener(View.OnClickListener listener){
        this.doQuanCunListener = listener;
    }

    /**
     * Stores the host's listeners and the activity; nearly every method reads public fields of
     * activity, so it is expected to be non-null.
     */
    public FastChargeSelectChargeAmountFragment(View.OnClickListener doChargeListener, AirChargeNewDialog.Itemclick
            payTypeItemClick, FastChargeBaseActivity activity) {
        this.doChargeListener = doChargeListener;
        this.payTypeItemClick = payTypeItemClick;
        this.activity = activity;

    }




    /**
     * Builds the layout, then wires the selection views, then the waiting/success views, then the
     * payment data; initData needs tv_canQuancun_money from initView, so this order matters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fast_charge_select_charge_amount, null);
        initView(view);
        initChangeView(view);
        initData();

        return view;
    }

    /**
     * Holds the first two decimal digits kept when the custom amount has more than two.
     */
    String pointAfter = "";
    /**
     * Keeps the custom amount to at most two decimals and updates money, the total label and the
     * button choice as the user types.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing et_custom from initMoney while a preset is chosen also fires this watcher,
            // and the flag check stops that change from touching money.
            if(!isCustomMoney) return;
            String text = s.toString().trim();

            if(text.contains(".")){
                String[] money = text.split("\\.");
                // Splitting on a literal dot: "12.345" gives ["12","345"], so the second part's
                // length is the count of decimals; "12." gives only ["12"] because trailing empty
                // parts are dropped.
                if(money.length > 1){			//如果小数点后数字超出了两位，则恢复为之前的金额
                    if(money[1].length() > 2) {
                        // Restores the last accepted amount held in the fragment's money field,
                        // for example "12.34" when "12.345" is typed, and shows a toast.
                        et_custom.setText(FastChargeSelectChargeAmountFragment.this.money);
                        CenterToast.ShortCenter(activity,"最多允许输入小数点后两位");
                    }

                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(!isCustomMoney) return;
            String text = s.toString().trim();
            // An empty field clears money and the total label without changing which button is
            // shown.
            if(TextUtils.isEmpty(text)){
                money = "";
                tv_total.setText(money);
            }else{
                if(text.contains(".")) {
                    String[] money = text.split("\\.");
                    // For "12.345" this keeps pointAfter "34", sets money to "12.34", shows
                    // "￥12.34" and returns before showChargeOrQuancun, so the button choice stays
                    // as it was.
                    if(money.length > 1){             	//如果小数点后数字超出了两位，则只保留前两位
                        if(money[1].length() > 2) {
                            pointAfter = money[1].substring(0, 2);
                            FastChargeSelectChargeAmountFragment.this.money = money[0] + "." + pointAfter;
                            tv_total.setText("￥" + FastChargeSelectChargeAmountFragment.this.money);
                            return;
                        }
                    }
                    FastChargeSelectChargeAmountFragment.this.money = "" + text;
                }else{
                    FastChargeSelectChargeAmountFragment.this.money = "" + text;
                }

                tv_total.setText("￥" + FastChargeSelectChargeAmountFragment.this.money);
                // A trailing dot, as in "12.", is left out of the comparison, so the buttons are
                // updated only once the text no longer ends with ".".
                if(!text.endsWith(".")) {
                    showChargeOrQuancun(money);
                }
            }
        }
    };
    /**
     * Charging is allowed only when the agreement box is checked and the activity's
     * isBleChargeCardSame flag is set; otherwise the button is disabled and greyed.
     */
    public void setChargeBtnEnableOrNot(){
        if(isCheckChargeAgreement && activity.isBleChargeCardSame){
            tv_charge.setEnabled(true);
            tv_charge.setBackgroundResource(R.color.orange);
        }else{
            tv_charge.setEnabled(false);
            tv_charge.setBackgroundResource(R.color.gray);
        }
    }
    public void setQuanCunBtnEnable(boolean flag){
        tv_quancun_new.setEnabled(flag);
    }

    /**
     * Shows and enables the refund button on true; on false it is only hidden, and its enabled
     * state is left as it was.
     */
    public void showReturnMoneyBtn(boolean flag){
        if(flag){
            btn_return_money_new.setVisibility(View.VISIBLE);
            btn_return_money_new.setEnabled(true);
        }else{
            btn_return_money_new.setVisibility(View.GONE);
        }

    }

    /**
     * Triggers whatever listener is on the load button, which is doQuanCunListener if it was set
     * before the view was created.
     */
    public void setQuanCunPerformClick(){
        tv_quancun_new.performClick();
    }
    /**
     * Handles the amount buttons, the custom field and the two links; tv_service is registered
     * here but has no case, so its taps fall to default.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_100:
                    // Leaving custom mode first sets isCustomMoney false, so the
                    // et_custom.setText("") inside initMoney is ignored by the text watcher.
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
                // clicked.
                case R.id.layout_custom:
                    et_custom.setFocusable(true);

                    break;
                // The field starts with focusableInTouchMode false, so the first tap arrives as a
                // click here; setIsCustom(true) then lets it take focus and shows the keyboard.
                case R.id.et_custom:
                    setIsCustom(true);
                    initMoney(v,"");
                    break;

                case R.id.tv_agreement:
                    Bundle bundle = new Bundle();
                    bundle.putString("url",getResources().getString(R.string.air_charge_url));
                    openActivity(WebViewActivity.class, bundle);
                    break;
                // Viewing order details needs a logged-in user; without one the activity's login
                // dialog is shown and nothing opens.
                case R.id.tv_detail:
                    if (CurrApplication.user == null) {
                        activity.showLoginDialog();
                        return;
                    }
                    Bundle bundle1 = new Bundle();

                    // The order screen receives the card number under "cardNo", which may be null
                    // if the activity has not read a card yet.
                    if(activity!=null){
                        String cardNumber = activity.cardNumber;
                        bundle1.putString("cardNo",cardNumber);
                        openActivity(AirChargeOrderActivity.class, bundle1);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Looks up the selection views and attaches listeners; the charge button uses the host's
     * doChargeListener, while amount and link views share onClickListener.
     */
    private void initView(View view) {

        tv_charge_card_number = (TextView) view.findViewById(R.id.tv_charge_card_number);
        tv_charge_plate_number = (TextView) view.findViewById(R.id.tv_charge_plate_number);
        tv_money = (TextView) view.findViewById(R.id.tv_money);
        tv_detail = (TextView) view.findViewById(R.id.tv_detail);
        tv_charge = (TextView) view.findViewById(R.id.tv_charge);
        tv_service = (TextView) view.findViewById(R.id.tv_service);
        tv_total = (TextView) view.findViewById(R.id.tv_total);
        tv_agreement = (TextView) view.findViewById(R.id.tv_agreement);

        tv_canQuancun_money = (TextView) view.findViewById(R.id.tv_canQuancun_money);
        tv_goto_quancun = (TextView)view.findViewById(R.id.tv_goto_quancun);
        // doQuanCunListener is read here once, so it must already be set by setDoQuanCunListener.
        tv_goto_quancun.setOnClickListener(doQuanCunListener);


        tv_100 = (TextView) view.findViewById(R.id.tv_100);
        tv_200 = (TextView) view.findViewById(R.id.tv_200);
        tv_500 = (TextView) view.findViewById(R.id.tv_500);
        tv_1000 = (TextView) view.findViewById(R.id.tv_1000);
        tv_2000 = (TextView) view.findViewById(R.id.tv_2000);
        tv_3000 = (TextView) view.findViewById(R.id.tv_3000);

        tv_custom = (TextView) view.findViewById(R.id.tv_custom);
        et_custom = (EditText) view.findViewById(R.id.et_custom);
        // Not focusable on touch until custom mode begins, so a tap is delivered as a click rather
        // than opening the keyboard directly.
        et_custom.setFocusableInTouchMode(false);
        et_custom.setOnClickListener(onClickListener);
        // The watcher is added after the field is set up, and its checks on isCustomMoney make it
        // do nothing until custom mode is entered.
        et_custom.addTextChangedListener(mTextWatcher);

        layout_custom = (LinearLayout) view.findViewById(R.id.layout_custom);
        layout_custom.setOnClickListener(onClickListener);
        tv_detail.setOnClickListener(onClickListener);

        tv_charge.setOnClickListener(doChargeListener);
        tv_service.setOnClickListener(onClickListener);
        tv_agreement.setOnClickListener(onClickListener);

        tv_100.setOnClickListener(onClickListener);
        tv_200.setOnClickListener(onClickListener);
        tv_500.setOnClickListener(onClickListener);
        tv_1000.setOnClickListener(onClickListener);
        tv_2000.setOnClickListener(onClickListener);
        tv_3000.setOnClickListener(onClickListener);

        checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        // Each change to the agreement box updates the flag and re-evaluates the charge button
        // together with the activity's card-match flag.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckChargeAgreement = isChecked;
                setChargeBtnEnableOrNot();
            }
        });

        // Both load buttons share the same host listener.
        tv_quancun_new = (TextView)view.findViewById(R.id.btn_quancun_new);
        tv_quancun_new.setOnClickListener(doQuanCunListener);

        btn_return_money_new = (TextView)view.findViewById(R.id.btn_return_money_new);
        btn_return_money_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For payType "-1" with refunds turned off, only a toast is shown; for any other
                // payType the click does nothing.
                if(!isOpenRechargeReturnMoney && activity.payType.equals("-1")){
                    CenterToast.LongCenter(activity,"退款功能暂未开放使用");
                    return;
                }
                // The refund is delegated to the activity only for payType "-1".
                if(activity!=null && activity.payType.equals("-1")){
                    LogUtils.LogError("lenita", "activity.rechargeNeedToReturnMoney();");
                    activity.rechargeNeedToReturnMoney();
                }
            }
        });

    }


    /**
     * Looks up the waiting and success views, loads the frame animation into the waiting image and
     * starts with both hidden and the button area shown.
     */
    private void initChangeView(View view) {
        //用于加载动画状态以及支付成功状态的界面变化
        layout_charge_wait = (RelativeLayout) view.findViewById(R.id.layout_charge_wait);
        layout_pay_success = (ScrollView) view.findViewById(R.id.layout_pay_success);
        layout_button_charge = (RelativeLayout) view.findViewById(R.id.layout_button_charge);

        iv_pic_charge_wait = (ImageView) view.findViewById(R.id.iv_pic_charge_wait);
        // The frame animation is set as the background so that getBackground below returns it as
        // an AnimationDrawable.
        iv_pic_charge_wait.setBackgroundResource(R.anim.frame_waiting_charge_result);// 通过 background 调用它
        mAnimation = (AnimationDrawable) iv_pic_charge_wait.getBackground();

        tv_account_balance_fast_charge = (TextView) view.findViewById(R.id.tv_account_balance_fast_charge);
        tv_charge_success_money_show = (TextView) view.findViewById(R.id.tv_charge_success_money_show);
        tv_card_number_fast_charge = (TextView) view.findViewById(R.id.tv_card_number_fast_charge);
        tv_card_money_fast_charge= (TextView) view.findViewById(R.id.tv_card_money_fast_charge);

        tv_account_tip_fast_charge = (TextView) view.findViewById(R.id.tv_account_tip_fast_charge);
        tv_type_fast_charge= (TextView) view.findViewById(R.id.tv_type_fast_charge);

        tv_charge_money_fast_charge= (TextView) view.findViewById(R.id.tv_charge_money_fast_charge);

        tv_show_repair_tip = (TextView) view.findViewById(R.id.tv_show_repair_tip);
        tv_show_repair_tip.setVisibility(View.GONE);

        // Passing true leaves the selection buttons visible on first display.
        hideWaitAndPaySuccessView(true);
    }
    //开始等待动画
    public void startWaitingAnimation(){
        // Posting to the image's queue runs start on the UI thread after pending layout work, so
        // callers on any thread can use this.
        iv_pic_charge_wait.post(new Runnable() {
            @Override
            public void run() {
                if(mAnimation!=null){
                    mAnimation.start();
                }
            }
        });

    }
    //停止等待动画
    public void stopWaitingAnimation(){
        // Posted like the start call, so a stop requested right after a start runs after it in the
        // same queue.
        iv_pic_charge_wait.post(new Runnable() {
            @Override
            public void run() {
                if(mAnimation!=null){
                    mAnimation.stop();
                }
            }
        });

    }

    //显示卡处于维修模式的报错

    public void showRepairTip(){
        // Shows the warning that the card is in repair mode; hideRepairTip reverses it, and
        // neither touches other layouts.
        tv_show_repair_tip.setVisibility(View.VISIBLE);
    }

    public void hideRepairTip(){
        tv_show_repair_tip.setVisibility(View.GONE);
    }


    //显示等待动画
    public void showChargeWaitView(){
        // Hides the charge buttons while the result is awaited; hideWaitAndPaySuccessView brings
        // them back.
        layout_charge_wait.setVisibility(View.VISIBLE);
        layout_button_charge.setVisibility(View.GONE);
    }
    //显示充值成功界面
    public void showPaySuccessView(){
        // The waiting layout is not hidden here, so callers are expected to hide it themselves if
        // it was shown.
        layout_pay_success.setVisibility(View.VISIBLE);
        layout_button_charge.setVisibility(View.GONE);
    }
    //设置充值成功界面的信息
    public void setPaySuccessInfo(String chargeSuccessMoney,String cardNumber,String cardMoney,String fastChargeType){

        // Each label is updated only for a non-empty value, so an empty argument keeps the text
        // already shown.
        if(!TextUtils.isEmpty(chargeSuccessMoney)){
            tv_charge_success_money_show.setText("本次充值（元）："+chargeSuccessMoney);
            tv_charge_money_fast_charge.setText("快充金额（元）："+ chargeSuccessMoney);
        }
        if(!TextUtils.isEmpty(cardNumber)){
            tv_card_number_fast_charge.setText("八桂行卡号："+cardNumber);
        }

        if(!TextUtils.isEmpty(cardMoney)){
            tv_card_money_fast_charge.setText("卡内余额（元）："+ cardMoney);
        }

        setFastChargeType(fastChargeType);

    }
    /**
     * Maps the payment code to its label: "-1" account balance, "2" WeChat, "10" e-pay, "4"
     * construction bank.
     */
    private void setFastChargeType(String type){
        if(!TextUtils.isEmpty(type)){
            switch (type){
                // Only the account-balance payment shows the account tip and balance lines.
                case "-1":
                    tv_type_fast_charge.setText("付款方式：客户余额代充");
                    tv_account_tip_fast_charge.setVisibility(View.VISIBLE);
                    tv_account_balance_fast_charge.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    tv_type_fast_charge.setText("付款方式：微信支付");
                    tv_account_tip_fast_charge.setVisibility(View.GONE);
                    // INVISIBLE keeps the balance line's space in the layout, while the tip line
                    // is removed with GONE.
                    tv_account_balance_fast_charge.setVisibility(View.INVISIBLE);
                    break;
                case "10":
                    tv_type_fast_charge.setText("付款方式：龙行e付");
                    tv_account_tip_fast_charge.setVisibility(View.GONE);
                    tv_account_balance_fast_charge.setVisibility(View.INVISIBLE);
                    break;
                case "4":
                    tv_type_fast_charge.setText("付款方式：建行支付");
                    tv_account_tip_fast_charge.setVisibility(View.GONE);
                    tv_account_balance_fast_charge.setVisibility(View.INVISIBLE);
                    break;
                // An unknown code leaves the previous label and visibility unchanged.
                default:
                    break;
            }
        }



    }

    // 隐藏支付等待以及支付成功界面
    public void hideWaitAndPaySuccessView(boolean isShowMoneyShow){
        // Both overlay layouts are always hidden; the flag only picks whether the charge buttons
        // return.
        layout_charge_wait.setVisibility(View.GONE);
        layout_pay_success.setVisibility(View.GONE);
        if(isShowMoneyShow){
            layout_button_charge.setVisibility(View.VISIBLE);
        }else{
            layout_button_charge.setVisibility(View.GONE);
        }

    }
    /**
     * Creates the four payment entries, fills payTypes and shows the starting balance; it runs
     * from onCreateView after initView.
     */
    private void initData() {
        cardAccountBalanceDtoList = new ArrayList<>();

        chargeSelectDtoRecharge = new ChargeSelectDto();

        chargeSelectDtoWeiXin = new ChargeSelectDto();
        chargeSelectDtoJianSheBank = new ChargeSelectDto();
        chargeSelectDtoEpay = new ChargeSelectDto();

        // Without a logged-in user only the login dialog is shown; with one, the balance is taken
        // from the activity, and a fresh check is started only for users who are not card-account
        // users and have an empty balance.
        if(CurrApplication.user == null){
            activity.showLoginDialog();
        }else{
            accountBalance = activity.accountMoney;
            LogUtils.LogError("lenita", "------------------------快充进入充值页面获取账户余额："+accountBalance);
            if(!activity.isCardAccountUser && TextUtils.isEmpty(accountBalance)){
                activity.checkBalance();
            }
        }

        // Placeholder labels with "--" until setPayTypes or setAccountInfo fills in the real name
        // and balance.
        chargeSelectDtoRecharge.setPayType("ETC账户--");
        chargeSelectDtoRecharge.setSubText("可用余额--元");
        chargeSelectDtoRecharge.setShowSubText(true);


        chargeSelectDtoWeiXin.setPayType("微信支付");
        chargeSelectDtoEpay.setPayType("龙行e付（银联）");
        chargeSelectDtoJianSheBank.setPayType("建设银行支付");

        // This order puts the recharge entry at index 0, which setPayTypes later replaces in
        // place.
        payTypes.add(chargeSelectDtoRecharge);
        payTypes.add(chargeSelectDtoWeiXin);
        payTypes.add(chargeSelectDtoEpay);
        payTypes.add(chargeSelectDtoJianSheBank);

        // Keeps the "0.00" default when the activity has no balance yet, so the comparison in
        // showChargeOrQuancun has a number.
        if(!TextUtils.isEmpty(activity.accountMoney)){
            accountMoney = activity.accountMoney;
        }
        tv_canQuancun_money.setText(accountMoney);
    }
    /**
     * Builds a new payment dialog on each call, dropping any earlier one; showPopupWindow and
     * hidePopupWindow need this to have run first.
     */
    public void initReChargeStatusDiolog(boolean isReturnMoney) {
        LogUtils.LogError("lenita", "FastCharge - isHaveRecharge =" + activity.isHaveRecharge);



        if(dialog!=null){
            dialog = null;
        }
        dialog = new AirChargeNewDialog();
        dialog.initPopupWindow(activity, "请选择支付方式", isShowIcon, true,isReturnMoney,
                payTypeItemClick);
    }

    /**
     * Stores the balance for display, updates the recharge entry's sub text and posts
     * RefreshBelanceEvent with the balance and the card-account flag.
     */
    public void setAccountInfo(String accountMoney) {
        if(!TextUtils.isEmpty(accountMoney)){
            LogUtils.LogError("lenita"," 快充Fragment accountMoney = "+accountMoney);
        }
        // The display balance takes the value even when empty, while accountMoney below keeps its
        // last non-empty value for comparisons.
        this.accountBalance = accountMoney;
        if(!TextUtils.isEmpty(accountMoney)){
            this.accountMoney = accountMoney;
        }
        if(chargeSelectDtoRecharge!=null){
            chargeSelectDtoRecharge.setSubText("可用余额" + this.accountBalance + "元");
        }
        // The event carries the stored display balance, which can be empty, together with
        // activity.isCardAccountUser.
        EventBus.getDefault().post(new RefreshBelanceEvent(this.accountBalance,activity.isCardAccountUser));

    }

    /**
     * Shown only for a non-empty balance; an empty value leaves the line as it was.
     */
    public void showAccountInfoWhenRechargePaySuccess(String accountMoney) {
        if(!TextUtils.isEmpty(accountMoney)){
            tv_account_balance_fast_charge.setVisibility(View.VISIBLE);
            tv_account_balance_fast_charge.setText("付款账户余额（元）："+accountMoney);
        }

    }

    /**
     * Copies card balance, number and plate from the activity, skipping any that are empty so
     * earlier text stays.
     */
    public void showCardInfo(){
        if(!TextUtils.isEmpty(activity.cardMoney)){
            tv_money.setText(activity.cardMoney);
        }
        if(!TextUtils.isEmpty(activity.cardNumber)){
            tv_charge_card_number.setText(activity.cardNumber);
        }

        if(!TextUtils.isEmpty(activity.plateNumber)){
            tv_charge_plate_number.setText(activity.plateNumber);
        }



    }
    /**
     * Rebuilds the payment list from the activity's flags: without recharge, three third-party
     * entries; with it, the labelled recharge entry, either alone or in place of the first entry.
     */
    public void setPayTypes() {
        if(!activity.isHaveRecharge){
            payTypes.clear();
            payTypes.add(chargeSelectDtoWeiXin);
            payTypes.add(chargeSelectDtoEpay);
            payTypes.add(chargeSelectDtoJianSheBank);
        }else{
            // Sets a plain label first, then a longer one with the account name when the activity
            // has one, for example "ETC账户-" plus the name plus the suffix.
            chargeSelectDtoRecharge.setPayType("ETC账户");
            if(!TextUtils.isEmpty(activity.accountName)){
                chargeSelectDtoRecharge.setPayType("ETC账户-" + activity.accountName + "（账户余额代充）");
            }
            chargeSelectDtoRecharge.setSubText("可用余额" + accountBalance + "元");
            // When recharge is the only allowed method, the list becomes that one entry.
            if(activity.isJustHaveRecharge){
                payTypes.clear();
                payTypes.add(chargeSelectDtoRecharge);
            }else{
                // Replaces whatever is at index 0, which is the recharge entry when the list still
                // has the order built in initData.
                payTypes.set(0,chargeSelectDtoRecharge);
            }
        }
    }
    /**
     * Uses the dialog from initReChargeStatusDiolog and passes the current list plus the
     * activity's isCanRecharge flag.
     */
    public void showPopupWindow() {
        dialog.showPopupWindow(payTypes, activity.isCanRecharge);
    }


    public void hidePopupWindow() {
        dialog.hidePopupWindow();
    }


    private void queryCanQuanCunBalance(){
        if (activity != null && !TextUtils.isEmpty(activity.cardNumber)) {
            mType = TYPE_ONE_CARD;
            DialogHelper.showLoading(activity, "正在加载");
            doRequest(CardAccountWS.url, CardAccountWS.getCardAccountInfo(mType, activity.cardNumber, 1, 10), CardAccountWS.cardAccountInfoQuery);
        }
    }
    /**
     * Needs a logged-in user, since it reads the user's key and token; the reply comes back to
     * OnHttpTaskComplete under the "checkBalance" tag.
     */
    public void checkBalance ()
    {
        doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.myBalanceParams (CurrApplication.user.getKey(), CurrApplication.user.getToken()), "checkBalance");
    }

    /**
     * Switching on makes the field take focus and shows the keyboard through the application
     * context's input service; switching off blocks touch focus and hides the keyboard through
     * SoftInputUtil.
     */
    private void setIsCustom(boolean isCustom) {
        isCustomMoney = isCustom;
        if (isCustom) {
            et_custom.setFocusableInTouchMode(true);
            et_custom.requestFocus();
            InputMethodManager imm = (InputMethodManager) et_custom.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et_custom, 0);
        }
        else {
            et_custom.setFocusableInTouchMode(false);
            SoftInputUtil.hideSoftInput(activity);
        }
    }

    /**
     * Resets all six amount buttons and the custom label to the unselected style, then highlights
     * the chosen one and sets money from either the given preset or the custom text.
     */
    private void initMoney(View view,String money) {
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
        // The preset branch relies on setIsCustom(false) having run first, so clearing et_custom
        // does not reach the text watcher.
        if (!isCustomMoney) {
            this.money = money;
            et_custom.setText("");
            tv_total.setText("￥" + this.money);
            // The clicked view is cast to TextView, so only the amount buttons should reach this
            // branch.
            view.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
            ((TextView)view).setTextColor(getResources().getColor(R.color.white));
            // Picks between the load and charge buttons right away for the preset amount.
            showChargeOrQuancun(this.money);
        }else {
            // In custom mode the custom label is highlighted instead of the clicked field, and the
            // button choice waits for the text watcher.
            this.money = et_custom.getText().toString();
            if(TextUtils.isEmpty(this.money)){
                tv_total.setText("");
            }else{
                tv_total.setText("￥" + this.money);
            }
            tv_custom.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
            tv_custom.setTextColor(getResources().getColor(R.color.white));
        }
    }


    /**
     * Compares the amount with accountMoney after rounding both to two places: with a balance of
     * "150.00", 100 or 150 shows the load button and 200 shows the charge button.
     */
    private void showChargeOrQuancun(String money){
        // Both strings must parse as numbers; Double.valueOf throws NumberFormatException on an
        // empty or non-numeric string.
        if(StringToDoubleTwoDecimal(money).doubleValue()<= StringToDoubleTwoDecimal(accountMoney).doubleValue()){
            tv_goto_quancun.setVisibility(View.VISIBLE);
            tv_charge.setVisibility(View.GONE);
        }else{
            tv_goto_quancun.setVisibility(View.GONE);
            tv_charge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the loading dialog, parses the reply as JSON and dispatches on the request tag; tags
     * other than the two handled here are ignored.
     */
    @Override
    public void OnHttpTaskComplete(String result, String type) {
        DialogHelper.endLoading();
        JSONObject model = JSONObject.parseObject(result);
        LogUtils.LogError("lenita", "type:" + type + ",result = " + result);
        if (type.equals(CardAccountWS.cardAccountInfoQuery)) {
            // The card-info reply signals success with a string "true" under resultTrage and
            // carries its data as a nested JSON string in resultMsg, which is parsed a second time
            // below.
            if ("true".equals(FastJsonUtils.getString(model, "resultTrage"))) {
                String resultMsg = FastJsonUtils.getString(model, "resultMsg");
                LogUtils.LogError("lenita", "result = " + resultMsg);
                if (!TextUtils.isEmpty(resultMsg)) {

                    JSONObject jsonObject = JSONObject.parseObject(resultMsg);
                    if (mType == TYPE_ONE_CARD) {
                        //获取余额
                        CardAccountBalanceDto dto = formatCardInfo(jsonObject);
                        String s = "可圈存余额（元）："+dto.getAvailableAmount();
                        // Sum of the card's available amount, after divideHundred, and the account
                        // balance, both rounded to two places.
                        canQuancunMoney = StringToDoubleTwoDecimal(dto.getAvailableAmount()).doubleValue()
                                + StringToDoubleTwoDecimal(accountMoney).doubleValue();
                        tv_canQuancun_money.setText(accountMoney+"");
                    }
                }
                else {
                    CenterToast.ShortCenter(activity, "暂无数据");
                }
            }
            else {
                CenterToast.ShortCenter(activity, FastJsonUtils.getString(model, "message"));
            }
        }
        else if(type.equals("checkBalance")){
            // The balance reply uses a string "true" under result; on any other value nothing
            // changes.
            String success = FastJsonUtils.getString(model, "result");
            if("true".equals(success)){
                // This replaces accountMoney with the returned value even if that value is empty.
                accountMoney = FastJsonUtils.getString(model, "accountBalance");
                tv_canQuancun_money.setText(accountMoney);
                // Buttons are set as if 100 were the selected amount, whatever the user has
                // chosen.
                showChargeOrQuancun("100");
            }
        }
    }


    /**
     * Parses to double, wraps it in BigDecimal and rounds half-up to two places; because new
     * BigDecimal(double) uses the exact binary value, a decimal that looks like an exact half may
     * round down.
     */
    public Double StringToDoubleTwoDecimal(String money){
        Double dmoney = Double.valueOf(money);
        BigDecimal bg = new BigDecimal(dmoney);
        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    //获得可圈存余额
    private CardAccountBalanceDto formatCardInfo(JSONObject jsonObject) {
        // Reads the four card fields into a DTO, dividing the available and frozen amounts by 100
        // through divideHundred.
        CardAccountBalanceDto dto = new CardAccountBalanceDto();
        String cardNo = FastJsonUtils.getString(jsonObject, "cardNo"); // 卡号
        String custMastId = FastJsonUtils.getString(jsonObject, "custMastId"); // 客户ID,
        String availableAmount = FastJsonUtils.getString(jsonObject, "availableAmount"); // 可用金额
        String frozenAmount = FastJsonUtils.getString(jsonObject, "frozenAmount"); // 冻结金额
        dto.setCardNo(cardNo);
        dto.setCustMastId(custMastId);
        dto.setAvailableAmount(divideHundred(availableAmount));
        dto.setFrozenAmount(divideHundred(frozenAmount));
        return dto;
    }

    /**
     * Divides by 100 and formats to two decimals, for example "12345" gives "123.45" and "5" gives
     * "0.05"; a null or non-numeric string makes parseDouble throw.
     */
    private String divideHundred(String str) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format((Double.parseDouble(str) / 100));
    }

    /**
     * After the normal view teardown, clears the support Fragment's private mChildFragmentManager
     * field through reflection.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            // If the field is missing or cannot be set, the error is rethrown unchecked, so
            // teardown fails instead of going on with the field unchanged.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
