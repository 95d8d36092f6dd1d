/*
 * Shows the card and account balances for a 圈存 (load) transfer and lets the user pick the amount
 * to load, either from preset buttons or from a free-input field. onStart binds the views, reads
 * the arguments and requests the card account record; OnHttpTaskComplete turns the record's
 * available amount from cents to yuan and adds it to the account money to get the host activity's
 * totalAccountMoney. loadMoney then enables only the preset buttons the total can cover. Preset
 * taps and typed input both write money and chargeMoney, and isCanCharge checks them against the
 * total. State is shared through the host activity's fields cardNumber, cardAccountMoney and
 * totalAccountMoney.
 */
package com.belrero.gxetc.quancunActivitryV2;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gstbaselib.util.CenterToast;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.CardAccountBalanceDto;
import com.belrero.gxetc.ui.AirChargeActivity;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;

import java.text.DecimalFormat;

public class QuanCunCardChargeNewFragment extends BaseFragment {
    /**
     * Largest number of digits the text watcher keeps after the decimal point in the free-input
     * field.
     */
    private static int DECIMAL_DIGITS = 2;
    private String accountMoney;
    private String cardMoney;
    private String cardNumber;
    private String accountName;
    /**
     * Starts as an empty string so the label built in initView shows no amount until one is
     * chosen.
     */
    private String chargeMoney = "";
    private Button btnCharge;
    private View.OnClickListener doNextStateListener;
    private TextView tvAccountMoney,tvAccountName,tvCardMoney,tvCardNumber,tvChargeMoney;

    //圈存金额相关
    private TextView tv_100;
    private TextView tv_200;
    private TextView tv_500;
    private TextView tv_1000;
    private TextView tv_2000;
    private TextView tv_3000;
    private TextView tv_other;
    private EditText tv_other_input;
    private TextView tv_go;
    private TextView debug;
    View rootView;
    /**
     * Card-side available amount in yuan; copied from the activity in initData and replaced after
     * each account query.
     */
    private String cardAccountMoney;//卡内余额
    private QuanCunCardChargeNewActivity activity = null;

    //用于标识当前app上，BLE连接并读取卡成功后，再switch到填写圈存金额是无需再次连接BLE，只需再次获取账户余额即可
    private boolean isBleHavebeenConnect = false;

    //标识是否是充值未进行成功
    private boolean isRepair = false;
    private TextView tvShowRepairTip;
    /**
     * 2 means BLE and 1 means USB; initData defaults it to -1 when the argument is absent, and
     * then onResume refreshes nothing.
     */
    private int connectType;
    /**
     * The listener handles the charge button, and the activity is both read and written through
     * its public fields, so the fragment only works inside that activity.
     */
    public QuanCunCardChargeNewFragment(View.OnClickListener doNextStateListener, QuanCunCardChargeNewActivity activity) {
        this.doNextStateListener = doNextStateListener;
        this.activity = activity;
    }


    /**
     * Uses btnCharge, so it can only be called after onStart has run initView.
     */
    public void  setChargeBtnEnable(boolean isShow){
        btnCharge.setEnabled(isShow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.i("QuanCunCardChargeNewFragment onCreateView");
        // Views are not looked up here; they are bound in onStart.
        rootView = inflater.inflate(R.layout.fragment_quancun_card_charge_new, null);
        return rootView;
    }


    private void initView(View rootView) {
        btnCharge = (Button) rootView.findViewById(R.id.btn_charge_new);

        // Clicks on the charge button go to the listener from the constructor, not to this
        // fragment's own click handler.
        btnCharge.setOnClickListener(doNextStateListener);
        tvAccountMoney = (TextView) rootView.findViewById(R.id.tv_account_money_new);
        tvAccountName = (TextView) rootView.findViewById(R.id.tv_account_name_new);
        tvCardMoney = (TextView) rootView.findViewById(R.id.tv_card_money_new);
        tvCardNumber = (TextView) rootView.findViewById(R.id.tv_card_number_new);
        tvChargeMoney = (TextView) rootView.findViewById(R.id.tv_charge_money_new);
        tvShowRepairTip = (TextView) rootView.findViewById(R.id.tv_show_repair_tip);
        tvChargeMoney.setText("圈存金额（元）：" + chargeMoney);


    }


    /*******start 点击圈存数量的tv初始化controller ********/
    private void initMoneyView(View view) {
        tv_100 = (TextView) view.findViewById(R.id.tv_100);
        tv_200 = (TextView) view.findViewById(R.id.tv_200);
        tv_500 = (TextView) view.findViewById(R.id.tv_500);
        tv_1000 = (TextView) view.findViewById(R.id.tv_1000);
        tv_2000 = (TextView) view.findViewById(R.id.tv_2000);
        tv_3000 = (TextView) view.findViewById(R.id.tv_3000);
        tv_other = (TextView) view.findViewById(R.id.tv_other);
        tv_other_input = (EditText) view.findViewById(R.id.tv_other_input);
        debug = (TextView) view.findViewById(R.id.debug);
        tv_go = (TextView) view.findViewById(R.id.tv_go_new);

        tv_100.setOnClickListener(onClickListener);
        tv_200.setOnClickListener(onClickListener);
        tv_500.setOnClickListener(onClickListener);
        tv_1000.setOnClickListener(onClickListener);
        tv_2000.setOnClickListener(onClickListener);
        tv_3000.setOnClickListener(onClickListener);
        tv_go.setOnClickListener(onClickListener);
        tv_other.setOnClickListener(onClickListener);
        tv_other_input.addTextChangedListener(textWatcher);
    }

    private void initData() {
        cardAccountMoney = activity.cardAccountMoney;
        // Requires arguments set before attach; the keys here must match what the creator puts in
        // the Bundle.
        cardNumber = getArguments().getString("cardNumber");
        cardMoney = getArguments().getString("cardMoney");
        accountName = getArguments().getString("accountName");
        accountMoney = getArguments().getString("accountMoney");
        connectType = getArguments().getInt("connectType", -1);
    }

    /**
     * Null until a successful account query; read from outside through getCustMastId.
     */
    private String custMastId;

    /**
     * 请求可圈存金额
     */
    public void queryCanQuanCunBalance() {
        // Returns without a request or loading dialog when there is no host or no card number, so
        // labels keep their earlier text.
        if (null == activity || TextUtils.isEmpty(activity.cardNumber)) {
            return;
        }
        DialogHelper.showLoading(activity, "正在获取");
        // The reply comes back in OnHttpTaskComplete tagged with cardAccountInfoQuery, which
        // selects the branch that parses it.
        doRequest(CardAccountWS.url, CardAccountWS.getCardAccountInfo(1, activity.cardNumber, 1, 10), CardAccountWS.cardAccountInfoQuery);

    }

    /**
     * The raw values go into the fields before the parameters are swapped for "--", so the fields
     * keep the empty input and only the labels show the dash. The total is computed only when both
     * amounts are present, e.g. "50.00" and "12.34" give 62.34 in activity.totalAccountMoney;
     * otherwise the label shows "--".
     */
    public void setAccountInfoAndTotalAccountMoney(String accountName, String accountMoney,String cardAccountMoney){
        this.accountName = accountName;
        this.accountMoney = accountMoney;
        accountName = TextUtils.isEmpty(accountName)?"--":accountName;
        String totalAccountMoney = "--";
        if (!TextUtils.isEmpty(accountMoney) && !TextUtils.isEmpty(cardAccountMoney)) {
            LogUtils.LogError("QuanCun", "setAccountInfo - accountMoney =" + accountMoney + ",cardAccountMoney = " + cardAccountMoney);
            setTotalAccountMoney(accountMoney, cardAccountMoney);
            totalAccountMoney = activity.totalAccountMoney;
        }
        tvAccountName.setText("账户名："+accountName);
        tvAccountMoney.setText("可圈存金额（元）："+totalAccountMoney);
    }
    /**
     * Same pattern as above: fields keep the given values and only the displayed text falls back
     * to "--".
     */
    public void setCradInfo(String cardNumber,String cardMoney){
        this.cardNumber = cardNumber;
        this.cardMoney = cardMoney;
        cardNumber = TextUtils.isEmpty(cardNumber)?"--":cardNumber;
        cardMoney = TextUtils.isEmpty(cardMoney)?"--":cardMoney;
        tvCardNumber.setText("八桂行卡号："+cardNumber);
        tvCardMoney.setText("卡内余额（元）："+cardMoney);
    }
    /**
     * Writes both money and chargeMoney so getChargeMoney and getChargeMoneyShow agree. The repair
     * tip follows isRepair, so setRepair must be called first for it to show.
     */
    public void setChargeMoney(String chargeMoney){
        this.chargeMoney = chargeMoney;
        money = chargeMoney;
        chargeMoney = TextUtils.isEmpty(chargeMoney)?"--":chargeMoney;
        tvChargeMoney.setText("圈存金额（元）："+chargeMoney);
        if(isRepair){
            tvShowRepairTip.setVisibility(View.VISIBLE);
        }else{
            tvShowRepairTip.setVisibility(View.GONE);
        }
    }

    public void setRepair(boolean isRepair) {
        this.isRepair = isRepair;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Views are bound before the query because the response handler writes to them. initData
        // runs before it so that accountName and accountMoney from the arguments are set when the
        // reply arrives. All four steps repeat on every start.
        initView(rootView);
        initMoneyView(rootView);
        initData();
        queryCanQuanCunBalance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With BLE the balance is refreshed only once setBleHavebeenConnect(true) has been called;
        // with USB it is refreshed on every resume.
        if (null != activity ) {
            LogUtils.LogError("QuanCun","Fragment activity != null");
            // 2：BLE连接，1：USB连接
            if( connectType == 2){
                if(isBleHavebeenConnect){
                    getAccountBalance();
                }
            }
            else if(connectType == 1){
                getAccountBalance();
            }
        }

    }

    public void setBleHavebeenConnect(boolean isBleHavebeenConnect){
        this.isBleHavebeenConnect = isBleHavebeenConnect;
    }

    public void  getAccountBalance(){
        LogUtils.LogError("QuanCun"," 11111 isBleHavebeenConnect = "+isBleHavebeenConnect);
        // Delegates to the activity; the fragment only logs the BLE flag.
        activity.getAccountBalance();
    }
    //获取充值金额
    public String getChargeMoney() {
        return chargeMoney;
    }
    /**
     * Returns money, which the text watcher, initMoney and setChargeMoney keep equal to
     * chargeMoney.
     */
    public String getChargeMoneyShow(){
        return money;
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            //小数点后超过两位时截断
            if ((s.toString().contains("."))) {

                // Example: "12.345" has length 6 and '.' at index 2, and 6-1-2=3 is over 2, so it
                // is cut to "12.34". setText fires this watcher again, which then finds two digits
                // and leaves the text alone. The cursor is moved to the end.
                if (s.length() - 1 - s.toString().indexOf(".") > DECIMAL_DIGITS) {
                    s = s.toString().subSequence(0,
                            s.toString().indexOf(".") + DECIMAL_DIGITS + 1);
                    tv_other_input.setText(s);
                    tv_other_input.setSelection(s.length());
                }
            }
            //.开头补0
            if (s.toString().trim().equals(".")) {
                s = "0" + s;
                tv_other_input.setText(s);
                tv_other_input.setSelection(2);
            }

            //0开头时第二位只能是.
            if (s.toString().startsWith("0")
                    && s.toString().trim().length() > 1) {
                if (!s.toString().substring(1, 2).equals(".")) {
                    tv_other_input.setText(s.subSequence(0, 1));
                    tv_other_input.setSelection(1);
                    return;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field leaves money unchanged. This is why initMoney's setText(null) after a
            // preset tap does not wipe the preset amount.
            if(TextUtils.isEmpty(tv_other_input.getText().toString()))
            {
                return;
            }
            // Typed text replaces both amount fields, and the label follows each keystroke.
            money = tv_other_input.getText().toString();
            chargeMoney = money;
            tvChargeMoney.setText("圈存金额（元）：" + money);
        }
    };


    String money = "";

    public boolean canCharge = false;  //只有在输入范围内的金额才可以圈存

    /**
     * Returns an empty string when the amount is acceptable and an error message otherwise. In
     * repair mode every check is skipped. Example: money "150" against a total of "120.00" returns
     * the too-large message, while "0.1" against "62.34" sets canCharge.
     */
    public String isCanCharge() {
        if (isRepair) {
            canCharge = true;
            return "";
        }
        double moneyD = StringUtils.Convert2Double(money);
        double moneyAccount = StringUtils.Convert2Double(activity.totalAccountMoney);

        // Zero is tested first, then above the total, then negative; only a positive amount within
        // the total reaches the canCharge branch.
        if ((moneyD == 0))
            return "请输入圈存金额";
        else if (moneyD > moneyAccount)
            return  "输入金额大于可圈存金额，请重新输入";
        else if (moneyD<0)
            return "输入金额错误";
        else if (moneyD > 0) {
            canCharge = true;
        } else {
            canCharge = false;
        }
        return "";
    }


    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
                    // In debug or when GlobalData.is_yifenqian is set, this button picks 0.1.
                    // Otherwise it picks accountMoney, the account balance without the card
                    // amount.
                    if(GlobalData.Is_Debug || GlobalData.is_yifenqian){
                        initMoney(v,"0.1");
                        return;
                    }
                    initMoney(v,accountMoney);
                    break;
                case R.id.tv_go_new:
                    openActivity(AirChargeActivity.class);
                    break;
                case R.id.tv_other:
                    // Passes the field's text at tap time. initMoney then clears the field, so
                    // what the user types afterwards replaces it through the watcher.
                    initMoney(v, tv_other_input.getText().toString());
                    break;
            }
        }
    };

    /**
     * Used for the delayed finish after a card that cannot be loaded.
     */
    Handler handlerWait = new Handler();

    /**
     * 重置充值金额，以及相关UI
     */
    public void setNormalMoney() {
        // Reopens the free-input field and queries again, which refreshes the total and the preset
        // buttons.
        tv_other_input.setEnabled(true);
        tv_other_input.setText("");
        tv_other.setText("其他金额");
        queryCanQuanCunBalance();
    }
    private void initMoney(View v, String money) {
        // getResources needs an attached fragment, so late calls do nothing.
        if (!this.isAdded()) {
            return;
        }
        this.money = money;
        this.chargeMoney = money;
        tvChargeMoney.setText("圈存金额（元）：" + money);

        //按可圈存金额刷新各金额按钮的状态
        loadMoney();


        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
        // The tapped view is highlighted after loadMoney, which would otherwise repaint it in its
        // plain enabled style.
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
        }
    }

    private void loadMoney() {
        // Only enables buttons and never disables them; clearMoney does that. Example: a total of
        // 620.00 enables 3000, other, 100, 200 and 500, while 1000 and 2000 keep their previous
        // state.
        double dAccountMoney = StringUtils.Convert2Double(activity.totalAccountMoney);
        LogUtils.LogError("QuanCun","loadMoney() - totalAccountMoney = "+dAccountMoney);
        if(dAccountMoney>0){
            setFoucusable(tv_3000, true);

            setFoucusable(tv_other, true);
        }

        if (dAccountMoney >= 100) {
            setFoucusable(tv_100, true);
        }

        if (dAccountMoney >= 200) {
            setFoucusable(tv_200, true);
        }

        if (dAccountMoney >= 500) {
            setFoucusable(tv_500, true);
        }

        if (dAccountMoney >= 1000) {
            setFoucusable(tv_1000, true);
        }

        if (dAccountMoney >= 2000) {
            setFoucusable(tv_2000, true);
        }
    }

    /**
     * Disables every amount control, then gives tv_other the selected blue look while it stays
     * disabled.
     */
    public void clearMoney() {

        setFoucusable(tv_100, false);

        setFoucusable(tv_200, false);

        setFoucusable(tv_500, false);

        setFoucusable(tv_1000, false);

        setFoucusable(tv_2000, false);

        setFoucusable(tv_3000, false);

        setFoucusable(tv_other, false);
        setFoucusable(tv_other_input, false);
        tv_other_input.setFocusableInTouchMode(false);
        tv_other.setEnabled(false);
        tv_other.setTextColor(getResources().getColor(R.color.white));
        tv_other.setBackgroundResource(R.drawable.bg_roundretangle_allblue_shape);
    }

    /**
     * Despite its name, this changes the enabled state and colours, not focus.
     */
    private void setFoucusable(TextView tv, boolean f) {
        if (!this.isAdded()) {
            return;
        }
        int tv_color = getResources().getColor(R.color.darkblue);
        tv.setEnabled(f);
        if (f) {
            tv.setTextColor(tv_color);
            tv.setBackgroundResource(R.drawable.bg_roundretangle_blue_shape);
        } else {
            tv.setTextColor(getResources().getColor(R.color.gray));
            tv.setBackgroundResource(R.drawable.bg_roundretangle_allgray_shape);
        }

    }


    @Override
    public void OnHttpTaskComplete(String result, String type) {
        // The loading dialog ends before parsing, so it closes whichever reply type arrives.
        DialogHelper.endLoading();
        JSONObject jsonObject = JSONObject.parseObject(result);
        LogUtils.LogError("QuanCun", "type:" + type + ",result = " + result);
        if (type.equals(CardAccountWS.cardAccountInfoQuery)) {//卡账户信息查询
            // The flag is compared as the string "true", and resultMsg holds a second JSON
            // document that is parsed separately.
            if ("true".equals(FastJsonUtils.getString(jsonObject, "resultTrage"))) {
                String resultTemp = FastJsonUtils.getString(jsonObject, "resultMsg");
                LogUtils.LogError("QuanCun", "result = " + resultTemp);
                if (!TextUtils.isEmpty(resultTemp)) {
                    JSONObject resultJSON = JSONObject.parseObject(resultTemp);
                    String cardType = FastJsonUtils.getString(resultJSON, "cardType");
                    custMastId = FastJsonUtils.getString(resultJSON, "custMastId");
                    LogUtils.LogError("QuanCun","custMastId："+custMastId);
                    LogUtils.e("CardAccountWS.cardAccountInfoQuery cardType = " + cardType);
                    // The card is rejected with a toast, and the activity is closed after 1500 ms.
                    // The return skips the balance update, so the buttons stay as they were.
                    if ("23".equals(cardType)) {
                        //23 记账卡
                        showShortToastCenter("记账卡无法进行圈存");
                        handlerWait.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(null!=activity){
                                    activity.finish();
                                }
                            }
                        },1500);

                        return;
                    }
                    // The available amount, now in yuan, goes to both fragment and activity. Then
                    // the total and the preset buttons are recomputed from it.
                    CardAccountBalanceDto dto = formatCardInfo(resultJSON);
                    this.cardAccountMoney = dto.getAvailableAmount(); //卡内余额
                    activity.cardAccountMoney = dto.getAvailableAmount();
                    LogUtils.LogError("QuanCun", "CardAccountWS.cardAccountInfoQuery cardAccountMoney = " + cardAccountMoney);
                    setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                    loadMoney();
                } else {
                    showShortToastCenter("暂无数据");
                }
            } else {
                // Empty messages are dropped by showShortToastCenter, so a failure without
                // "message" shows nothing.
                showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
            }

        }
    }

    private void setTotalAccountMoney(String accountMoney, String cardAccountMoney) {
       // A sum of doubles can carry binary noise such as 0.30000000000000004, so the string goes
       // through the activity's two-decimal helper before it is stored.
       double d = StringUtils.Convert2Double(accountMoney)+StringUtils.Convert2Double(cardAccountMoney);
       String dd = ""+d;
        activity.totalAccountMoney = activity.StringToDoubleTwoDecimal(dd)+"";
    }


    /**
     * 解析卡账户信息，金额由分转换为元
     *
     * @param jsonObject
     * @return
     */
    private CardAccountBalanceDto formatCardInfo(JSONObject jsonObject) {
        CardAccountBalanceDto dto = new CardAccountBalanceDto();
        String cardNo = FastJsonUtils.getString(jsonObject, "cardNo");  //八桂行卡卡号
        String custMastId = FastJsonUtils.getString(jsonObject, "custMastId");//客户号,也是账户编号
        String availableAmount = FastJsonUtils.getString(jsonObject, "availableAmount");//可用余额
        String frozenAmount = FastJsonUtils.getString(jsonObject, "frozenAmount");//冻结余额
        dto.setCardNo(cardNo);
        dto.setCustMastId(custMastId);
        dto.setAvailableAmount(divideHundred(availableAmount));
        dto.setFrozenAmount(divideHundred(frozenAmount));
        return dto;
    }

    private String divideHundred(String money){
        // Example: "1234" gives "12.34" and "5" gives "0.05". Null input throws
        // NullPointerException and non-numeric input throws NumberFormatException from
        // Double.parseDouble.
        double dBalance = Double.parseDouble(money) / 100;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        money = decimalFormat.format(dBalance);//格式化到小数点后2位
        return money;
    }



    protected void showShortToastCenter(String msg) {
        // Null or empty messages produce no toast.
        if(!TextUtils.isEmpty(msg))
            CenterToast.ShortCenter(getActivity(), msg);
    }

    public String getCustMastId() {
        return custMastId;
    }
}
