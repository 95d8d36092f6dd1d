/*
 * Runs the card-side and server-side steps that repair an interrupted card load and then load the
 * repair amount onto the card. The path is a chain: initData reads the launch extras and calls
 * OneTimeQuanCun, which sends a card command. Each card reply arrives in onReadEvent under its
 * request code and starts the next step, and each server reply arrives in OnHttpTaskComplete under
 * its request name. Fields such as key, token, random, mac1, mCardSern, loadTime, mLoadMount and
 * mTac carry values between steps. Every exit path sets RESULT_OK with a repairCode extra of 0, or
 * 1 after a server-confirmed repair.
 */
package com.belrero.gxetc.fastChargeActivity;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivityV2;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.dialog_folder.TipModifyDialog;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.webservice.NfcDepositWs;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.widget.TransferDialog;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 *快充-》自助修复半流水
 */
public class FastChargeNfcFirstRepairActivity extends BaseNfcActivityV2 implements ReaderListener {

    /**
     * Exit-confirmation dialog; TipDialog dismisses any previous one and builds a new one each
     * time back is pressed.
     */
    TipModifyDialog tipModifyDialog;
    /**
     * Delay in milliseconds before a server request is posted after a card step, used by the first
     * repair click and by the delayed creditLoadCheck request.
     */
    public static final long TIME_LIMIT_SEND_CMD = 1000L;//指令限制最小间隔时间
    /**
     * Request codes passed with each card command or read; onReadEvent branches on the code that
     * comes back, so each code must stay unique.
     */
    private final int REQ_READ_CARD = 1;
    private final int REQ_TRANSCEIVE_DATA_GET_0015 = 2;
    private final int REQ_TRANSCEIVE_DATA_INIT_STORE = 3;
    private final int REQ_TRANSCEIVE_DATA_STORE = 4;
    private final int REQ_READ_CARD_BANLANCE = 5;
    /**
     * Extra keys read by initData; callers must use the same strings when building the launch
     * intent.
     */
    public static final String EXTRA_PCARD = "PCARD";
    public static final String EXTRA_NFC_TAG = "NFC_TAG";
    public static final String EXTRA_RESULT = "RESULT";
    /**
     * initData reads this extra by the same literal string rather than through this constant.
     */
    public static final String REQUEST_TYPE_QUAN_CUN = "REQUEST_TYPE_QUAN_CUN";
    /**
     * Card snapshot, replaced on every successful REQ_READ_CARD or REQ_READ_CARD_BANLANCE read;
     * getBalance is parsed as an integer in hundredths and converted with EtcUtils.divideHundred
     * for display and requests.
     */
    private PCard mPCard;

    /**
     * Step indicator views; doRepairStep greys the first and third and highlights the second.
     */
    private TextView[] tvSteps = new TextView[3];//实现3步骤
    private TextView[] tvStepsText = new TextView[3];//实现3步骤文字

    /**
     * Login values copied from CurrApplication.user in OneTimeQuanCun and creditLoadCheck, and
     * read later by the delayed creditLoad and creditLoadCheck requests.
     */
    String key, token;
    /**
     * Load-init values that start out from the launch extras and are overwritten by initNfcParam
     * and creditLoadCheck after every successful init command; every creditLoad and
     * creditLoadCheck request sends them.
     */
    private String loadTime, mac1, random, mCardSern;
    /**
     * Raw card reply; OneTimeQuanCun requires at least 48 characters, and the
     * REQ_TRANSCEIVE_DATA_GET_0015 branch overwrites it with each new reply.
     */
    private String firstPCardResult;

    //首次贴卡读卡成功后自动发起一次圈存
    boolean isFirstTimeRepairHalfRecordThenQuanCun = true;

    /**
     * When a launch bundle exists, initData replaces this "0" with the extra, or with "" if that
     * extra is absent.
     */
    private String requestTypeQuanCun = "0";//圈存请求类型

    /**
     * Load amount in yuan as a decimal string, for example "0.01". It is replaced by the
     * repairMoney extra, by the first half record's suppleAmount, and by a creditLoadCheck
     * loadAmount, and it is set to "" when no half record remains.
     */
    private String mLoadMount = "0.01";//半流水修复金额

    /**
     * Must run before initData, because initData and the card steps it triggers write to these
     * views and to btn_charge_new.
     */
    private void initView() {
        tvSteps[0] = (TextView) findViewById(R.id.tv_step_1);
        tvSteps[1] = (TextView) findViewById(R.id.tv_step_2);
        tvSteps[2] = (TextView) findViewById(R.id.tv_step_3);
        tvStepsText[0] = (TextView) findViewById(R.id.tv_step_text_1);
        tvStepsText[1] = (TextView) findViewById(R.id.tv_step_text_2);
        tvStepsText[2] = (TextView) findViewById(R.id.tv_step_text_3);

        tvCardNo = (TextView) findViewById(R.id.tv_card_number_new);
        tvCardMoney = (TextView) findViewById(R.id.tv_card_money_new);
        tvRepairMoney = (TextView) findViewById(R.id.tv_charge_money_new);

        tvShowTip = (TextView) findViewById(R.id.tv_show_repair_tip);

        btn_charge_new = (Button) findViewById(R.id.btn_charge_new);
        // Stays hidden until the first delayed creditLoad runs or until onResume runs again after
        // the first resume.
        btn_charge_new.setVisibility(View.INVISIBLE);
        btn_charge_new.setOnClickListener(new View.OnClickListener() {
            // Every click, including the programmatic one from creditLoadCheck, increments
            // mRepairCount. Click 1 waits TIME_LIMIT_SEND_CMD and then sends creditLoad, clicks 2
            // and 3 send it at once, and click 4 or later exits with repairCode 0 after 1.5 s.
            @Override
            public void onClick(View v) {
                //修复按钮点击
                mRepairCount++;
                // Makes sure the button stays enabled after any click, including a programmatic
                // click made while a failed send had disabled it.
                if(!btn_charge_new.isEnabled()){
                    btn_charge_new.setEnabled(true);
                }
                if(mRepairCount == 1){
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btn_charge_new.setVisibility(View.VISIBLE);
                            doNextTransferTips(7);
                            // The card id is the serial prefix joined to the card number, for
                            // example getSn() "AB" with getCardNumber() "123" gives "AB123". The
                            // balance goes out in yuan and the amount as mLoadMount.
                            RequestParams params = NfcDepositWs.getCreidLoadParams(key, token,
                                    mPCard.getSn()+mPCard.getCardNumber(), mCardSern, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1, loadTime, creditOrderNo, requestTypeQuanCun, "");
                            // The reply arrives in OnHttpTaskComplete as "creditLoad"; on success
                            // it yields mac2, time and etcTradeNo for the card write.
                            doAllUrlRequest(NfcDepositWs.https_url+"mPay.do", params, "creditLoad");
                        }
                    }, TIME_LIMIT_SEND_CMD);
                }else if(mRepairCount > 3){
                    // Reached on the fourth and later clicks, because the counter is reset only by
                    // OneTimeQuanCun.
                    showLongToastCenter("多次尝试修复/写卡失败，即将退出本页面（已修复的半流水但没圈存入卡片的，可以通过圈存功能再次圈存即可）");
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the same exit result as the other non-repaired exits, so the
                            // caller sees repairCode 0.
                            Intent intent = new Intent();
                            intent.putExtra("repairCode", 0);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, 1500);
                }else{
                    // Clicks 2 and 3 resend creditLoad with the init values from the last
                    // successful init command.
                    LogUtils.LogError("repairLog","第一次自动帮修复不成功的，自己点击圈存后开始圈存");
                    doNextTransferTips(7);
                    RequestParams params = NfcDepositWs.getCreidLoadParams(key, token,
                            mPCard.getSn()+mPCard.getCardNumber(), mCardSern, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1, loadTime, creditOrderNo,requestTypeQuanCun, "");
                    doAllUrlRequest(NfcDepositWs.https_url+"mPay.do", params, "creditLoad");
                }
                LogUtils.LogError("repairLogNfc", "调接口creditLoad - mRepairCount = "+mRepairCount+",mLoadMount = "+mLoadMount);
            }
        });
        // Shows the screen at its middle step right after the views are bound.
        doRepairStep();
    }
    /**
     * Bound in initView and filled by initData.
     */
    private TextView tvCardNo, tvCardMoney, tvRepairMoney;
    private TextView tvShowTip;

    private Button btn_charge_new;
    /**
     * cardNo starts from the launch extra and is replaced by a matching card read; cardMoney is
     * reformatted after a confirmed load.
     */
    private String cardNo, cardMoney;

    public void doRepairStep() {
        tvSteps[0].setBackgroundResource(R.drawable.tv_step_gray_shape);
        tvStepsText[0].setTextColor(getResources().getColor(R.color.lightgray));
        tvSteps[1].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
        tvStepsText[1].setTextColor(getResources().getColor(R.color.lightblue));
        tvSteps[2].setBackgroundResource(R.drawable.tv_step_gray_shape);
        tvStepsText[2].setTextColor(getResources().getColor(R.color.lightgray));
    }

    /**
     * Card number the page was opened for; any REQ_READ_CARD read that yields a different number
     * ends the page.
     */
    private String remainCardNumber;//保存上一次访问本页面进行快充时的卡号信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_fast_charge_first_repair);
        setTitle("卡片快充");
        // initView must run before initData, because initData writes to the views and can start
        // card commands that toggle btn_charge_new.
        initView();
        initData();
    }

    private void initData() {
        Bundle data = getIntent().getExtras();
        // Without extras every field keeps its default, cardNo stays null, and only the
        // empty-card-number toast is shown.
        if (data != null) {
            cardNo = data.getString("cardNo");
            remainCardNumber = cardNo;//保存上一次访问本页面时候的卡号信息
            cardMoney = data.getString("cardMoney");
            // A missing repairMoney extra makes mLoadMount null; the isEmpty check below then
            // skips showing the amount.
            mLoadMount = data.getString("repairMoney");
            mPCard = (PCard) data.getSerializable(EXTRA_PCARD);
            loadTime = data.getString("LOAD_TIME_INIT", "");
            mac1 = data.getString("MAC1_INIT", "");
            random = data.getString("RANDOM_INIT", "");
            mCardSern = data.getString("CARD_SERN_INIT", "");
            LogUtils.e("mac1 = "+mac1+",loadTime = "+loadTime+",random ="+random+", mCardSern = "+mCardSern);
            if (mPCard != null) {
                LogUtils.e("mPCard info:" + mPCard.toString());
            }
            // Keeps the tag from the previous screen so card commands can be sent without a new
            // tap.
            setNfcTag((Tag) data.getParcelable(EXTRA_NFC_TAG));

            firstPCardResult = data.getString(EXTRA_RESULT);
            requestTypeQuanCun = data.getString("REQUEST_TYPE_QUAN_CUN","");
        }
        // The load flow starts only when a card number is known.
        if (!TextUtils.isEmpty(cardNo)) {
            tvCardNo.setText("八桂行卡号：" + cardNo);
            if (!TextUtils.isEmpty(cardMoney)) {
                tvCardMoney.setText("卡内余额（元）：" + cardMoney);
            }
            if(!TextUtils.isEmpty(mLoadMount)){
                tvRepairMoney.setText("圈存金额（元）：" + mLoadMount);
            }
            OneTimeQuanCun();
        } else {
            showLongToastCenter("卡号为空/未获取到卡号，请退出重试");
        }
    }

    /**
     * 校验初始化结果后重新读取圈存参数
     */
    private void OneTimeQuanCun() {
        // Assumes the passed-in card link is still valid, so network errors may retry once, and
        // starts the click counter from zero.
        isDeviceConnectWithCard = true;//重置机制，假设初始化是好的
        mRepairCount = 0;
        // 48 characters is the minimum creditLoadCheck also requires, and the highest end offset
        // that initNfcParam reads.
        if (!TextUtils.isEmpty(firstPCardResult) && firstPCardResult.length() >= 48) {
            LogUtils.e("firstPCardResult:" + firstPCardResult);
            if (CurrApplication.user != null) {
                key = CurrApplication.user.getKey();
                token = CurrApplication.user.getToken();
                doNextTransferTips(4);
                tvShowTip.setVisibility(View.GONE);
                // Passing false means the init reply goes straight to a programmatic button click
                // instead of a server-side creditLoadCheck.
                get_REQ_TRANSCEIVE_DATA_GET_0015(false);
            } else {
                showLongToastCenter("参数获取有误，请退出重新读卡");
            }
        } else {
            if (TextUtils.isEmpty(firstPCardResult)) {
                showLongToastCenter("参数获取有误，请重新读卡");
            } else {
                showLongToastCenter("(初始化失败（" + firstPCardResult + "）,请退出重试");
            }
        }
    }

    /**
     * Progress dialog created lazily by doNextTransferTips and set to null by
     * dismissTransferDialog.
     */
    private TransferDialog mTransferDialog;

    @Override
    public void onReadEvent(int requestCode, SPEC.EVENT event, Object... obj) {
        // Any error event, whatever its request code, marks the link as broken so that network
        // errors do not re-query, and closes the progress dialog before the per-code handling
        // below.
        if (event == SPEC.EVENT.ERROR) {
            isDeviceConnectWithCard = false;
            showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "("+obj[0]+")");
            dismissTransferDialog();
        }
        // Replies to onNewIntent reads, that is, a card tapped while this page is open.
        if (requestCode == REQ_READ_CARD) {
            // A new tap answers the "please re-tap" prompt, so that prompt is closed.
            if(tipClickDismissDialog != null && tipClickDismissDialog.isShowing()){
                tipClickDismissDialog.dismiss();
                tipClickDismissDialog = null;
            }
            if (event == SPEC.EVENT.SUCCESS) {
                mPCard = (PCard) obj[0];
                if (mPCard != null) {
                    LogUtils.e("pCard.toString() = "+mPCard.toString());
                    // Cards for which isGxEtcCard is false only clear the automatic-first flag and
                    // start nothing else.
                    if (EtcUtils.isGxEtcCard(mPCard.getIssueFlag())) {
                        String cardNum =mPCard.getSn()+mPCard.getCardNumber();
                        if (!TextUtils.isEmpty(cardNum)) {
                            // A different card would not match the init values held here, so the
                            // page exits with repairCode 0.
                            if(!cardNum.equals(remainCardNumber)){
                                //读出的是与之前不同的卡号
                                showLongToastCenter("换卡请退出当前页面，重新贴卡获取卡状态");
                                Intent intent = new Intent();
                                intent.putExtra("repairCode", 0);
                                setResult(RESULT_OK, intent);
                                finish();
                                return;
                            }else{
                                cardNo = cardNum;
                            }
                        } else {
                            showLongToastCenter("未读出卡号，请重新贴卡");
                        }
                        //直接进行参数获取之后的圈存阶段
                        if(isFirstTimeRepairHalfRecordThenQuanCun) {
                            // Any first REQ_READ_CARD event clears this flag, so at most one tap
                            // restarts the chain automatically; later taps only refresh mPCard and
                            // cardNo.
                            isFirstTimeRepairHalfRecordThenQuanCun = false;
                            LogUtils.LogError("repairLog", "isFirstTimeRepairHalfRecordThenQuanCun = " + isFirstTimeRepairHalfRecordThenQuanCun);
                            get_REQ_TRANSCEIVE_DATA_GET_0015(false);
                        }
                    }else{
                        if(isFirstTimeRepairHalfRecordThenQuanCun) {
                            isFirstTimeRepairHalfRecordThenQuanCun = false;
                        }
                    }
                }
            } else if (event == SPEC.EVENT.ERROR) {
                if(isFirstTimeRepairHalfRecordThenQuanCun) {
                    isFirstTimeRepairHalfRecordThenQuanCun = false;
                }
                // Error events carry an Integer code in obj[0]; the cast fails if obj is empty or
                // holds another type.
                int resultCode = (int) obj[0];
                LogUtils.e("resultCode:" + resultCode);
            } else {
                if(isFirstTimeRepairHalfRecordThenQuanCun) {
                    isFirstTimeRepairHalfRecordThenQuanCun = false;
                }
                LogUtils.e("resultCode:other");
            }
        } else if (requestCode == REQ_TRANSCEIVE_DATA_GET_0015) {
            if (event == SPEC.EVENT.SUCCESS) {
                firstPCardResult = (String) obj[0];
                LogUtils.e("result:" + firstPCardResult);

                //根据圈存金额生成圈存初始化指令
                BigDecimal buyPayAmount = new BigDecimal(mLoadMount);//将单位换算成分--圈存金额
                // Converts yuan to hundredths after rounding half-up to two places: "0.01" gives
                // 1, "1.505" gives 151.
                double buyMoney = buyPayAmount.setScale(2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).doubleValue();
                int cost = buyMoney != 0 ? Double.valueOf(buyMoney).intValue() : 0;
                String amountStr = Integer.toString(cost, 16);
                // Left-pads the hex amount to 8 digits: 150 gives "96", which becomes "00000096".
                // A non-negative int never needs more than 8 hex digits.
                if (amountStr.length() < 8) {
                    int count = 8 - amountStr.length();
                    StringBuilder gam = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        gam.append("0");
                    }
                    amountStr = gam.append(amountStr).toString();
                }
                LogUtils.i("充值金额（单位分）十六进制：" + amountStr);

                // The padded amount is placed between a fixed prefix and suffix; the reply arrives
                // as REQ_TRANSCEIVE_DATA_INIT_STORE.
                String instructions = "8020010B00200000063132333435360211805000020B01" + amountStr + "11223344556610";

                LogUtils.i("instructions:" + instructions);


                boolean bool = sendTlvCmd(REQ_TRANSCEIVE_DATA_INIT_STORE, instructions, this);
                // The button is enabled first and disabled again only when the command could not
                // be sent, so its enabled state follows the last send attempt.
                btn_charge_new.setEnabled(true);
                if (!bool) {
                    isDeviceConnectWithCard = false;
                    btn_charge_new.setEnabled(false);
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) obj[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "("+obj[0]+")");
                DialogHelper.endLoading();
                dismissTransferDialog();
            }
        } else if (requestCode == REQ_TRANSCEIVE_DATA_INIT_STORE) {
            if (event == SPEC.EVENT.SUCCESS) {
                String result = (String) obj[0];
                LogUtils.e("result REQ_TRANSCEIVE_DATA_INIT_STORE:" + result);

                //调圈存校验接口
                LogUtils.LogError("repairLogNfc","FastCharge 999999 圈存校验 isNeedCreditLoadCheck = "+isNeedCreditLoadCheck);
                // The check flag comes from the field set by the last
                // get_REQ_TRANSCEIVE_DATA_GET_0015 call, not from anything in this reply.
                creditLoadCheck(mPCard, result, isNeedCreditLoadCheck);
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) obj[0];
                LogUtils.e("resultCode:" + resultCode);
            }
        } else if (requestCode == REQ_TRANSCEIVE_DATA_STORE) {
            if (event == SPEC.EVENT.SUCCESS) {
                // A first reply under 8 characters is treated as a failed write; otherwise its
                // first 8 characters are kept as mTac and later sent as mac2 in creditLoadConfirm.
                List<String> result = (List<String>) obj[0];
                LogUtils.e("result REQ_TRANSCEIVE_DATA_STORE:" + result.toString());
                if (result.get(0).length() < 8) {
                    //交易失败
                    dismissTransferDialog();
                    // While the automatic-first flag is still set, the user gets a re-tap dialog;
                    // otherwise a toast shows the raw reply.
                    if(isFirstTimeRepairHalfRecordThenQuanCun){
                        showTipClickDialog("该卡需要请重新贴卡后再进行后续操作");
                    }else{
                        showLongToastCenter("圈存错误（" + result.toString() + "），请贴卡重试");
                    }
                    return;
                } else {
                    mTac = result.get(0).substring(0, 8);
                    //开始读卡
                    boolean bool = readCard(REQ_READ_CARD_BANLANCE, this);
                    // Re-reads the card to get the balance after the write; the reply arrives as
                    // REQ_READ_CARD_BANLANCE.
                    if (!bool) {
                        showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                    }
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) obj[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "("+obj[0]+")");
                DialogHelper.endLoading();
                dismissTransferDialog();
            }
        }else if (requestCode == REQ_READ_CARD_BANLANCE) {
            if (event == SPEC.EVENT.SUCCESS) {
                mPCard = (PCard) obj[0];
                LogUtils.e(mPCard.toString());
                if (CurrApplication.user != null) {
                    String key = CurrApplication.user.getKey();
                    String token = CurrApplication.user.getToken();
                    // Trade number from the successful creditLoad reply, which ties this
                    // confirmation to that load.
                    String gamId = mEtcTradeNo;
                    // Compares the post-write balance with mExpeceBalance, for example 1000 plus a
                    // load of "0.01" expects 1001. A read of 1001 sends "00" and any other value
                    // sends "14".
                    String attCode = Integer.parseInt(mPCard.getBalance())!=mExpeceBalance ? "14" : "00";
                    String mac2 = mTac;
                    String terBlance = EtcUtils.divideHundred(mPCard.getBalance());
                    //调接口
                    LogUtils.i("调接口creditLoadConfirm");
                    LogUtils.LogError("repairLogNfc","FastCharge - 圈存确认");
                    RequestParams params = NfcDepositWs.getcreaditLoadConfirmParams(key, token, gamId, attCode, mac2, terBlance);
                    // The reply arrives in OnHttpTaskComplete as "creditLoadConfirm".
                    doAllUrlRequest(NfcDepositWs.https_url+"mPay.do", params, "creditLoadConfirm");

                } else {
                    LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) obj[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "("+obj[0]+")");
                DialogHelper.endLoading();
                dismissTransferDialog();
            }
        }
    }

    /**
     * 第一步，开始断定是否需要修复
     */
    //查询当前卡片是否存在半流水
    private void getCreditLoadHalfReocrds(String cardeno){
        // Called from onResume after the first resume and from the one-time network retry, with
        // the card number the page currently holds.
        if (TextUtils.isEmpty(cardeno)) {
            showLongToastCenter("卡号为空未获取到卡号，请退出重试");
            return;
        }
        // Without a logged-in user nothing is sent and no message is shown.
        if(CurrApplication.user != null){
            DialogHelper.showLoading(this, "检查半条流水");
            RequestParams params = PayWS.getCreditLoadHalfReocrdsParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), cardeno);
            doAllUrlRequest(PayWS.https_url+PayWS.url, params, PayWS.getCreditLoadHalfReocrds);
        }
    }

    /**
     * Expected balance in hundredths after the load, set in creditLoadCheck; if parsing fails, the
     * previous value, initially 0, is kept.
     */
    private int mExpeceBalance;
    private String creditOrderNo;
    /**
     * Only the first half record is used; its suppleAmount becomes the load amount, and the card
     * chain restarts with the server check enabled. An empty or missing list ends the page with
     * repairCode 0.
     */
    public void getCreditLoadHalfReocrdsSuccess(JSONObject json){
        List<creditLoadHalfReocrdsMDL> list = (List<creditLoadHalfReocrdsMDL>) FastJsonUtils.parseArrayJSON(FastJsonUtils.getString(json,"list"), creditLoadHalfReocrdsMDL.class);
        if(list != null && list.size()>0){
            mLoadMount = list.get(0).getSuppleAmount();
            tvShowTip.setVisibility(View.VISIBLE);//存在半流水情况下，才出现这个提示
            showShortToastCenter("您上次圈存存在异常，需要修复，正在进行圈存校验，请勿移动卡片");

            get_REQ_TRANSCEIVE_DATA_GET_0015(true);
        }else{
            //当前卡不需要半流水修复
            mLoadMount = "";
            tvShowTip.setVisibility(View.GONE);
            showLongToastCenter("当前已经没有需要修复的半流水，再次贴卡可以进行快充");
            Intent intent = new Intent();
            intent.putExtra("repairCode", 0);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 步骤2：
     * 进入修复前置-》获取圈存参数
     */
    boolean isNeedCreditLoadCheck = false;
    /**
     * Sends nothing unless showNfcProblemDialog returns true. The flag is stored before sending
     * because the later INIT_STORE branch reads it, and the reply arrives as
     * REQ_TRANSCEIVE_DATA_GET_0015.
     */
    private void get_REQ_TRANSCEIVE_DATA_GET_0015(boolean isNeedCreditLoadCheck) {
        initNfcManagerByManual(true);
        if (showNfcProblemDialog()) {
            this.isNeedCreditLoadCheck = isNeedCreditLoadCheck;
            if(isNeedCreditLoadCheck){
                DialogHelper.showLoading(this,"圈存校验");
            }
            boolean bool = sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015, "8010810700A40000021001020500B095002B", this);
            // Same enable-then-disable pattern as the init command, so a failed send leaves the
            // button disabled and the loading dialog closed.
            btn_charge_new.setEnabled(true);
            if (!bool) {
                isDeviceConnectWithCard = false;
                btn_charge_new.setEnabled(false);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                DialogHelper.endLoading();
            }
        }
    }

    /**
     * 步骤3：
     * 直接上传接口，触发修复
     */
    boolean isHaveCreditLoadCheckResult = true;
    /**
     * Needs a reply of at least 48 characters for initNfcParam. It stamps loadTime as 14 digits in
     * yyyyMMddHHmmss form, then either clicks the button at once or asks the server to check the
     * load first.
     */
    private void creditLoadCheck(final PCard pCard, String result, boolean isNeedCreditLoadCheck) {
        if (result.length() >= 48) {
            if (CurrApplication.user != null) {
                key = CurrApplication.user.getKey();
                token = CurrApplication.user.getToken();
                initNfcParam(result);
                loadTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());//当前充值时间
                LogUtils.LogError("repairLog","loadTime:"+loadTime);

                try {
                    //计算圈存后应有的卡内余额（分）
                    mExpeceBalance = Integer.parseInt(pCard.getBalance())+Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(!isNeedCreditLoadCheck){
                    //不用等待结果就直接走后续
                    isHaveCreditLoadCheckResult = true;
                    // With mRepairCount at 0 after OneTimeQuanCun, this click counts as attempt 1,
                    // which sends creditLoad after the delay.
                    btn_charge_new.performClick();
                }else{
                    //需要等待结果才确认结果
                    isHaveCreditLoadCheckResult = false;
                    // The server check waits TIME_LIMIT_SEND_CMD and sends the init values just
                    // parsed; its reply arrives as "creditLoadCheck".
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RequestParams params = NfcDepositWs.creditLoadCheckParams(key, token,
                                    pCard.getSn()+pCard.getCardNumber(), mCardSern, EtcUtils.divideHundred(pCard.getBalance()), mLoadMount, random, mac1, loadTime);
                            doAllUrlRequest(NfcDepositWs.https_url+"mPay.do", params, "creditLoadCheck");
                        }
                    }, TIME_LIMIT_SEND_CMD);
                }
            } else {
                DialogHelper.endLoading();
                dismissTransferDialog();
                showShortToastCenter("未登录状态");
            }
        } else {
            // A short reply means the init step produced no usable values, so the user is asked to
            // re-tap; the tap comes back through onNewIntent as REQ_READ_CARD.
            DialogHelper.endLoading();
            dismissTransferDialog();
            showLongToastCenter("圈存初始化失败（结果码" + result+"），请重试");
            showTipClickDialog("NFC和卡片已经断开连接，请在本页面重新贴卡，贴卡后请确认没有弹出“读卡失败”字样提示后再进行圈存");
        }
    }
    //Intent 参数的 key
    public static final String LOAD_TIME_INIT = "LOAD_TIME_INIT";
    /**
     * Same keys initData reads by literal string.
     */
    public static final String MAC1_INIT = "MAC1_INIT";
    public static final String RANDOM_INIT = "RANDOM_INIT";
    public static final String CARD_SERN_INIT = "CARD_SERN_INIT";
    /**
     * Set from each successful creditLoad reply and sent as the trade id in creditLoadConfirm.
     */
    String mEtcTradeNo;
    /**
     * First 8 characters of the card's write reply.
     */
    String mTac;
    /**
     * Counts button clicks since the last OneTimeQuanCun; values above 3 end the page.
     */
    private int mRepairCount = 0;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private Handler handlerWait = new Handler();

    /**
     * 初始化nfc相关参数
     * @param result
     */
    private void initNfcParam(String result) {
        // Fixed offsets in the init reply: 4 characters from 24 for mCardSern, and 8 each from 32
        // and 40 for random and mac1. Callers must pass at least 48 characters.
        mCardSern = result.substring(24, 28);
        random = result.substring(32, 40);
        mac1 = result.substring(40, 48);
        LogUtils.LogError("repairLog", "mCardSern = "+mCardSern+",random = "+random+",mac1 = "+mac1);
    }

    /**
     * 配合快充那边步骤提示语句语句
     * @param indexStep
     */
    public void doNextTransferTips(int indexStep) {
        // Creates the dialog on first use and shows it only while the activity is not finishing.
        // Indexes outside 1 to 9 leave the current text unchanged.
        if (mTransferDialog == null) {
            mTransferDialog = new TransferDialog(this, "连接充值平台");
            mTransferDialog.setCancelable(false);
            if (!isFinishing()) {
                mTransferDialog.show();
            }
        }
        switch (indexStep) {
            case 1:
                mTransferDialog.setContent("连接充值平台");
                break;
            case 2:
                mTransferDialog.setContent("充值平台安全认证");
                break;
            case 3:
                mTransferDialog.setContent("生成安全保护密码");
                break;
            case 4:
                mTransferDialog.setContent("充值初始化");
                break;
            case 5:
                mTransferDialog.setContent("充值写卡");
                break;
            case 6:
                mTransferDialog.setContent("充值确认");
                break;
            case 7:
                mTransferDialog.setContent("正在圈存，请勿移动八桂行卡");
                break;
            case 8:
                mTransferDialog.setContent("正在修复半条流水，请勿移动八桂行卡");
                break;
            case 9:
                mTransferDialog.setContent("正在圈存校验");
                break;
            default:
                break;
        }
    }

    /**
     * Skips the onResume that follows onCreate, so half records are queried only when the user
     * comes back to this page.
     */
    boolean isFirstEnter = true;
    /**
     * Every later resume shows the button and queries the server for half records of cardNo.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.LogError("repairLogFNfc","FastCharge - super.onResume();");
        if(isFirstEnter){
            isFirstEnter = false;
        }else{
            LogUtils.LogError("repairLogFNfc","FastCharge - super.onResume() - 获取半流水");
            //开始检查是否存在半流水
            btn_charge_new.setVisibility(View.VISIBLE);
            showLongToastCenter("正在获取半流水信息，请稍后");
            getCreditLoadHalfReocrds(cardNo);
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String requestCode) {
        super.OnHttpTaskComplete(result, requestCode);
        // Any completed response re-arms the one-time network retry.
        isNetWorkRetried = false;
        DialogHelper.endLoading();
        if (requestCode.equals("creditLoad")) {//圈存
            LogUtils.i("NfcDepositWs.creditLoad");
            JSONObject json = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                //成功
                String mac2 = json.getString("mac2");
                String time = json.getString("time");
                mEtcTradeNo = json.getString("etcTradeNo");
                LogUtils.LogError("repairLog","mac2 = "+mac2+",time = "+time);
                // Strips dashes, spaces and colons, so a "yyyy-MM-dd HH:mm:ss" value becomes 14
                // digits; a longer result is cut to 14.
                time = time.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
                time = time.length() > 14 ? time.substring(0, 14) : time;
                // The write command wraps the time and mac2; its reply arrives as
                // REQ_TRANSCEIVE_DATA_STORE.
                String instructions = "805200000B" + time + mac2 + "04";
                LogUtils.e("cmd:" + instructions);
                doNextTransferTips(5);
                LogUtils.LogError("repairLogNfc", "FastCharge 555555 充值写卡");
                sendCmds(REQ_TRANSCEIVE_DATA_STORE, new String[]{instructions}, this);
            }else{
                String message = FastJsonUtils.getString(json, "message");
                if (!TextUtils.isEmpty(message)) {
                    showMsgQuanCunLongToast(message);
                }
                dismissTransferDialog();
            }
        }else if(requestCode.equals(PayWS.getCreditLoadHalfReocrds)){
            JSONObject json = JSONObject.parseObject(result);
            // A failed query shows the server message and ends the page with repairCode 0.
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                //成功
                LogUtils.LogError("repairLogNfc", "FastCharge - PayWS.getCreditLoadHalfReocrds");
                getCreditLoadHalfReocrdsSuccess(json);
            }else{
                //失败
                String message = FastJsonUtils.getString(json, "message");
                showMsgQuanCunLongToast(message);
                Intent intent = new Intent();
                intent.putExtra("repairCode", 0);
                setResult(RESULT_OK, intent);
                finish();
            }
        }else if("creditLoadCheck".equals(requestCode)) {
            //触发圈存校验
            JSONObject json = JSONObject.parseObject(result);
            // Any creditLoadCheck reply ends the wait, whatever its result.
            isHaveCreditLoadCheckResult = true;
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                    //成功
                if("fail".equals(FastJsonUtils.getString(json, "loadStatus"))){
                    //“圈存失败”，需要重新写卡
                    LogUtils.LogError("repairLog","NfcDepositWs.creditLoadCheck mRepairCount="+mRepairCount);
                    // "fail" keeps the page open with the server's amount, and the user presses
                    // the button to write the card. The prompt appears only when 1 to 3 clicks
                    // have already been made.
                    mLoadMount = FastJsonUtils.getString(json, "loadAmount");
                    tvShowTip.setVisibility(View.GONE);
                    if(mRepairCount >= 1 && mRepairCount <= 3){
                        showLongToastCenter("半流水已修复，需重新写卡，请点击圈存按钮进行重新写卡");
                    }
                }else if("success".equals(FastJsonUtils.getString(json, "loadStatus"))){
                    // "success" means the server has already completed the load, so the page ends
                    // with repairCode 1, the only exit that returns 1.
                    showLongToastCenter("半流水已修复,重新贴卡即可进入快充");
                    Intent intent = new Intent();
                    intent.putExtra("repairCode", 1);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    //没有半流水需要修复
                    showLongToastCenter("当前没有半流水需要处理，重新贴卡即可进入快充");
                    Intent intent = new Intent();
                    intent.putExtra("repairCode", 0);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }else{
                //失败
                String message = FastJsonUtils.getString(json, "message");
                if (!TextUtils.isEmpty(message)) {
                    showMsgQuanCunLongToast(message);
                }
            }
        } else if ("creditLoadConfirm".equals(requestCode)) {
            // On success, shows the balance from the post-write read and exits with repairCode 0
            // after 3 s; on failure, shows the server message and stays on the page.
            LogUtils.i("NfcDepositWs.creaditLoadConfirm");
            JSONObject json = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                //成功
                cardMoney = EtcUtils.divideHundred(mPCard.getBalance());
                dismissTransferDialog();
                btn_charge_new.setVisibility(View.GONE);
                showTipClickDialog("已成功圈存,卡内余额为（元）:" + cardMoney+",即将退出修复页面，退出后重新贴卡即可进入快充");
                handlerWait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(tipClickDismissDialog != null && tipClickDismissDialog.isShowing()){
                            tipClickDismissDialog.dismiss();
                            tipClickDismissDialog = null;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("repairCode", 0);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },3000);
            } else {
                //失败
                String message = FastJsonUtils.getString(json, "message");
                if (!TextUtils.isEmpty(message)) {
                    showMsgQuanCunLongToast(message);
                }
                dismissTransferDialog();
            }
        }
    }

    @Override
    public boolean isOpenNfc() {
        return true;
    }


    /**
     * Re-tap prompt; showTipClickDialog replaces it, and the next REQ_READ_CARD event dismisses
     * it.
     */
    TipClickDismissDialog tipClickDismissDialog = null;

    private void showTipClickDialog(String tip){
        if(tipClickDismissDialog != null){
            tipClickDismissDialog.dismiss();
            tipClickDismissDialog = null;
        }
        tipClickDismissDialog = new TipClickDismissDialog(this, tip);
    }

    /**
     * Set false when a card send fails or any read reports an error, and reset to true by
     * OneTimeQuanCun; network retries run only while it is true.
     */
    boolean isDeviceConnectWithCard = true;//自建连接有效性判定
    private boolean isNetWorkRetried = false;//网络异常后已重新查询过一次半流水

    /**
     * Shares its handling with OnHttpFailure, closing both dialogs before deciding on a single
     * half-record re-query.
     */
    @Override
    public void OnHttpNetWork(String error) {
        DialogHelper.endLoading();
        dismissTransferDialog();
        // Network errors re-query half records once while the card link is still considered valid.
        if(isDeviceConnectWithCard && !isNetWorkRetried){
            isNetWorkRetried = true;
            //卡片连接有效时重新查询半流水
            getCreditLoadHalfReocrds(cardNo);
        }
    }

    /**
     * Same handling as OnHttpNetWork: at most one re-query until some response completes and
     * resets isNetWorkRetried.
     */
    @Override
    public void OnHttpFailure(String s) {
        DialogHelper.endLoading();
        dismissTransferDialog();
        if(isDeviceConnectWithCard && !isNetWorkRetried){
            isNetWorkRetried = true;
            //卡片连接有效时重新查询半流水
            getCreditLoadHalfReocrds(cardNo);
        }
    }

    /**
     * Only a showing dialog is dismissed and cleared; a dialog that was created but never shown
     * stays and is reused by doNextTransferTips.
     */
    public void dismissTransferDialog() {
        if (mTransferDialog != null && mTransferDialog.isShowing()) {
            mTransferDialog.dismiss();
            mTransferDialog = null;
        }
    }

    /**
     * 返回键，退出当前页面
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back only closes progress and asks for
        // confirmation.
        if (mTransferDialog != null && mTransferDialog.isShowing()) {
            dismissTransferDialog();
        }
        TipDialog();
    }

    //退出确认Dialog

    private void TipDialog(){
        // Cancel only closes the dialog; confirming ends the page with repairCode 0.
        if (tipModifyDialog != null) {
            tipModifyDialog.dismiss();
            tipModifyDialog = null;
        }
        tip = "退出不影响本次修复结果，如果原来有半流水未修复，下次进入可以继续进行修复，是否确定退出？";
        tipModifyDialog = new TipModifyDialog(this, tip, "取消",
                new TipModifyDialog.Listener() {
                    @Override
                    public void onDialogDismissListener() {
                    }

                    @Override
                    public void onSureListener() {
                        Intent intent = new Intent();
                        intent.putExtra("repairCode", 0);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
        tipModifyDialog.show();
    }


    String tip = "";
    /**
     * Each new intent starts a REQ_READ_CARD read on the UI thread, whose result drives the
     * card-match check in onReadEvent.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("onNewIntent Thread ID:"+ Thread.currentThread().getId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.LogError("repairLog", "REQ_READ_CARD");
                readCard(intent, REQ_READ_CARD, FastChargeNfcFirstRepairActivity.this);
            }
        });

    }
}
