/*
 * Loads money onto a tapped NFC card by alternating card commands and server calls. A tap is read
 * in onReadEvent, and the card number is checked against the user's account. onNextStep(1)
 * validates the amount, first deducts any shortfall from the account, then sends the opening card
 * command. Card replies return to onReadEvent by REQ_ code and server replies to
 * OnHttpTaskComplete by tag, each starting the next step: init-store command, creditLoad (after
 * creditLoadCheck when isRepair), store command with mac2, balance re-read, then
 * creditLoadConfirm. Fields such as mac1, random, mEtcTradeNo and mTac carry data between steps,
 * so this order is required.
 */
package com.belrero.gxetc.quancunActivitryV2;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.NfcDepositWs;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Extends the account-based load screen with the NFC path, receiving both its own card-reader
 * events as a ReaderListener and the parent's HTTP callbacks.
 */
public class QuanCunCardChargeByNfcNewActivity extends QuanCunCardChargeNewActivity implements ReaderListener {

    /**
     * Intent extra keys under which the launching screen passes the detected Tag and the PCard
     * read from it; onCreate restores both.
     */
    public static final String EXTRA_NFC_TAG = "NFC_TAG";
    public static final String EXTRA_PCARD = "PCARD";
    private static final long TIME_TIP_WAIT = 2000L;
    /**
     * Request codes passed to readCard, sendTlvCmd and sendCmds and handed back as reqType to
     * onReadEvent, which uses them to pick the step, so the values must stay distinct.
     */
    private final int REQ_READ_CARD = 1;
    private final int REQ_TRANSCEIVE_DATA_GET_0015 = 2;
    private final int REQ_TRANSCEIVE_DATA_INIT_STORE = 3;
    private final int REQ_TRANSCEIVE_DATA_STORE = 4;
    private final int REQ_READ_CARD_BANLANCE = 5;

    private PCard mPCard;
    /**
     * Card balance expected after the load, in the same integer unit as PCard.getBalance(): the
     * balance before loading plus the amount times one hundred, e.g. 1000 plus 0.01 gives 1001. It
     * is compared with the re-read balance before confirming.
     */
    private int mExpeceBalance;
    /**
     * Amount to load as a decimal string; the default is replaced from the fragment in
     * onNextStep(1) before any card command is built.
     */
    private String mLoadMount = "0.01";//交易金额
    /**
     * mCardSern, mac1 and random are cut from the init-store reply, and loadTime is stamped at
     * that moment; all four go to creditLoadCheck or creditLoad.
     */
    private String mCardSern;
    private String mac1;
    private String loadTime;
    private String random;

    TipClickDismissDialog tipClickDismissDialog = null;
    /**
     * Set by the checkCardAndEtcAccount reply; it decides whether the charge button is enabled.
     */
    private boolean isCardBelongUser = true;//该卡片是否是账户下的卡号；

    /**
     * key and token are copied from CurrApplication.user when the init-store reply arrives and
     * reused by the creditLoadCheck branch; mEtcTradeNo comes from the creditLoad reply and mTac
     * from the store reply, and both are needed for creditLoadConfirm.
     */
    String token;
    String key;
    String mEtcTradeNo;
    String mTac;

    /**
     * Main-thread Handler used to delay the account deduction and the repair status tip.
     */
    Handler handlerWait = new Handler();

    /**
     * Restores the card and tag passed by the launching screen so a charge can run without a fresh
     * tap; whenever extras are present they are expected to hold a PCard, since toString is called
     * on it directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("卡片充值");

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            LogUtils.e((mPCard = (PCard) extras.getSerializable(EXTRA_PCARD)).toString());
            setNfcTag((Tag) extras.getParcelable(EXTRA_NFC_TAG));

        }
    }

    /**
     * A new tap re-reads the card with REQ_READ_CARD through runOnUiThread, so the read starts on
     * the main thread whatever thread delivered the intent; onReadEvent then checks whether the
     * card belongs to the account.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.e("nfc - onNewIntent Thread ID:"
                + Thread.currentThread().getId());
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                readCard(intent, REQ_READ_CARD, QuanCunCardChargeByNfcNewActivity.this);
            }
        });
    }

    /**
     * Step 1 starts a load; steps 2 and 3 only advance the parent's step display.
     */
    @Override
    public void onNextStep(int currStep) {
        LogUtils.LogError("devlog", "11111 currStep = " + currStep);
        switch (currStep) {
            case 1: {
                // isCanCharge returns an empty string when the amount is acceptable and a message
                // otherwise; the message is shown and the step stops.
                String cardMsg = quanCunCardChargeNewFragment.isCanCharge();
                LogUtils.LogError("devlog", "currStep 1 >> 首先先要判断该金额是否可以进行充值：" + cardMsg);
                if (!TextUtils.isEmpty(cardMsg)) {
                    showShortToastCenter(cardMsg);
                    return;
                }

                mLoadMount = quanCunCardChargeNewFragment.getChargeMoney();
                // canCharge is checked after reading the amount, so an unusable amount stops here
                // before any card or server call.
                if (!quanCunCardChargeNewFragment.canCharge) {
                    showShortToastCenter("要圈存的金额有误，请重新选择或输入");
                    return;
                }

                // If showNfcProblemDialog returns false, the progress dialog is closed and the
                // user is asked to check NFC, with no card or server call made.
                if (showNfcProblemDialog()) {
                    doNextTransferTips(1);
                    doNextStep(currStep);
                    // Outside repair mode the card account must cover the amount before the card
                    // is touched; in repair mode no balance check or deduction is made and the
                    // card commands start directly.
                    if (!isRepair) {
                        //1、先讲卡里面的余额从账户下进行扣款到ETC账户
                        if (StringUtils.Convert2Double(mLoadMount)
                                > StringUtils.Convert2Double(cardAccountMoney)) {
                            // The shortfall is the amount minus the card account balance passed
                            // through StringToDoubleTwoDecimal, e.g. loading 100 with 30.5
                            // available gives 69.5. It is sent to submitCustAccountDeduct, and the
                            // reply is handled under CardAccountWS.CustAccountDeduct.
                            shouldTransferMoney = "" + StringToDoubleTwoDecimal(""
                                    + (StringUtils.Convert2Double(mLoadMount)
                                    - StringUtils.Convert2Double(cardAccountMoney)));
                            LogUtils.LogError("devlog", "Nfc - shouldTransferMoney = " + shouldTransferMoney);

                            // 2、余额不足的话需要进行转账
                            doNextTransferTips(10);
                            // The deduction is posted one second later on handlerWait, after the
                            // transfer tip is shown.
                            handlerWait.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 先进性一次ETC账户扣款
                                    submitCustAccountDeduct(formatTransferSubmitJsonString());
                                }
                            }, 1000);
                        } else {
                            // The fixed command string starts the card sequence, and its reply
                            // comes back to onReadEvent as REQ_TRANSCEIVE_DATA_GET_0015; a false
                            // return means the command could not be sent.
                            if (!sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015,
                                    "8010810700A40000021001020500B095002B",
                                    QuanCunCardChargeByNfcNewActivity.this)) {
                                showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                            } else {
                                LogUtils.LogError("devlog", "读卡成功");
                            }
                        }
                    } else {
                        if (!sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015,
                                "8010810700A40000021001020500B095002B",
                                QuanCunCardChargeByNfcNewActivity.this)) {
                            showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                        } else {
                            LogUtils.LogError("devlog", "读卡成功");
                        }
                    }
                } else {
                    dismissTransferDialog();
                    showLongToastCenter("请检查NFC功能");
                }
            }
            break;
            case 2:
                doNextStep(currStep);
                break;
            case 3:
                doNextStep(currStep);
                break;
        }
    }


    /**
     * Routes every server reply by tag. The first chain handles balance, half-record and
     * card-ownership replies; control then falls into a second chain for the load steps, where a
     * tag already handled above matches nothing.
     */
    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        DialogHelper.endLoading();
        LogUtils.i("result:" + result);
        // If checkX fails, all processing of this reply stops.
        if (!checkX(result)) {
            return;
        } else {
            if (tag.equals(PayWS.myBalance)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    accountMoney = FastJsonUtils.getString(jsonObject, "accountBalance");
                    quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName,
                            accountMoney, cardAccountMoney);
                    // Once the balance arrives, half-finished load records are requested next.
                    getCreditLoadHalfReocrds();
                } else {
                    showMsg(jsonObject);
                }
            } else if (tag.equals(PayWS.getCreditLoadHalfReocrds)) {
                // 获取半条流水
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    getCreditLoadHalfReocrdsSuccess(jsonObject);
                } else {
                    showMsg(jsonObject);
                }
            } else if (tag.equals(CardAccountWS.checkCardAndEtcAccount)) {//判断该卡片是否属于该账户下的卡片
                JSONObject jsonObject = JSONObject.parseObject(result);
                boolean hasError = false;
                String msg = jsonObject.getString("message");
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    isCardBelongUser = true;
                } else {
                    isCardBelongUser = false;
                    // A failure with an empty message, or one saying the card is not under this
                    // ETC account, is not treated as an error; it is reported through the dialog
                    // below instead of a toast.
                    if (!TextUtils.isEmpty(msg) && !msg.contains("不在该ETC账户下")) {//只有非账户下卡片，不提示
                        hasError = true;
                    }
                }
                // The charge button follows ownership, so a card outside the account cannot start
                // a load.
                quanCunCardChargeNewFragment.setChargeBtnEnable(isCardBelongUser);
                if (hasError) {//有问题就提示，没有问题就不要乱提示
                    showLongToastCenter(msg + "请贴卡重试");
                    return;
                }

                if (!isCardBelongUser) {
                    // Any earlier tip dialog is dismissed first so only one is open; the new
                    // dialog names the card by serial plus card number.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tipClickDismissDialog != null) {
                                tipClickDismissDialog.dismiss();
                                tipClickDismissDialog = null;
                            }

                            String body = "卡号：" + mPCard.getSn() + mPCard.getCardNumber() + ",请检查该卡片是否已经绑定账户（" +
                                    "非账户下的卡片无法进行圈存）";
                            tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByNfcNewActivity.this,
                                    body);
                        }
                    });

                    return;
                }
            }
        }

        /****************************************** 此回调监听比较乱，这里处理 ***************************************************/
        if ("creditLoad".equals(tag)) {
            LogUtils.i("NfcDepositWs.creditLoad");
            JSONObject jsonObject = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                // Outside repair mode, the loaded amount is taken off the displayed card account
                // balance once the server authorizes the load, e.g. 50 available and 20 loaded
                // leaves 30.
                if (!isRepair) {
                    cardAccountMoney = "" + StringToDoubleTwoDecimal(""
                            + (StringUtils.Convert2Double(cardAccountMoney)
                            - StringUtils.Convert2Double(mLoadMount)));
                    quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName,
                            accountMoney, cardAccountMoney);
                }

                String mac2 = jsonObject.getString("mac2");
                String lTime = jsonObject.getString("time");
                mEtcTradeNo = jsonObject.getString("etcTradeNo");

                // The server time loses every '-', ' ' and ':' and is cut to 14 characters, so a
                // value shaped like yyyy-MM-dd HH:mm:ss becomes a yyyyMMddHHmmss digit run;
                // anything after those 14 characters is dropped.
                String time = lTime.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
                if (time.length() > 14) {
                    time = time.substring(0, 14);
                }
                // The store command is a fixed prefix, the 14-character time, mac2 from the server
                // and a fixed suffix; sendCmds returns its reply as a list under
                // REQ_TRANSCEIVE_DATA_STORE.
                String cmd = "805200000B" + time + mac2 + "04";
                LogUtils.e("cmd:" + cmd);
                doNextTransferTips(5);
                LogUtils.LogError("devlog", "555555 cardAccountMoney = " + cardAccountMoney);
                sendCmds(REQ_TRANSCEIVE_DATA_STORE, new String[]{cmd}, QuanCunCardChargeByNfcNewActivity.this);
            } else {
                String msg = FastJsonUtils.getString(jsonObject, "message");
                if (!TextUtils.isEmpty(msg)) {
                    showShortToastCenter(msg);
                }
                dismissTransferDialog();
            }
        } else if ("creditLoadCheck".equals(tag)) {//半条流水修复接口
            JSONObject jsonObject = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                // In repair mode, the check success is announced and a tip is updated half a
                // second later; either way, creditLoad is then requested with the values from the
                // init-store reply.
                if (isRepair) {
                    doNextTransferTips(8);
                    LogUtils.LogError("devlog", "888888");

                    showLongToastCenter("半条流水修复中,正在重新写卡，请稍后...");
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doNextTransferTips(7);
                            LogUtils.LogError("devlog", "777777半流水");
                            LogUtils.LogError("devlog", "等待重新圈存到卡上");
                        }
                    }, 500);
                } else {
                    doNextTransferTips(7);
                    LogUtils.LogError("devlog", "777777正在圈");
                }

                LogUtils.LogError("devlog", "nfc - 圈存校验成功后调用圈存请求");
                /************************* 请求写卡结果 ***************************/
                RequestParams params = NfcDepositWs.getCreidLoadParams(key, token, mPCard.getSn() + mPCard.getCardNumber(),
                        mCardSern, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount,
                        random, mac1, loadTime, creditOrderNo, requestType, "");
                doAllUrlRequest(NfcDepositWs.https_url + "mPay.do",
                        params, "creditLoad");
                LogUtils.i("调接口creditLoad");
            } else {
                String msg = FastJsonUtils.getString(jsonObject, "message");
                if (!TextUtils.isEmpty(msg)) {
                    showShortToastCenter(msg);
                }
                dismissTransferDialog();
            }
        } else if ("creditLoadConfirm".equals(tag)) {
            LogUtils.i("NfcDepositWs.creaditLoadConfirm");
            JSONObject jsonObject = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                // Success marks the load done, moves the display to step 2 and fills the result
                // screen with the re-read card balance.
                isQuancunSuccess = true;

                dismissTransferDialog();
                doNextStep(2);

                quancunSuccessFragment.setCardNumber(cardNumber);
                quancunSuccessFragment.setChargeMoney(mLoadMount);
                quancunSuccessFragment.setCardMoney(EtcUtils.divideHundred(mPCard.getBalance()));

            } else {
                String msg = FastJsonUtils.getString(jsonObject, "message");
                if (!TextUtils.isEmpty(msg)) {
                    showShortToastCenter(msg);
                }
                dismissTransferDialog();
            }
        } else if (tag.equals(CardAccountWS.CustAccountDeduct)) {//ETC账户扣款接口
            JSONObject jsonObject = JSONObject.parseObject(result);
            String resultTrage = FastJsonUtils.getString(jsonObject, "resultTrage");
            // For this endpoint, success is carried by resultTrage rather than result.
            if ("true".equals(resultTrage)) {
                /**
                 * cardNumber:更新后的余额
                 * shouldTransferMoney :圈存合计金额
                 */
                String resultCode = FastJsonUtils.getString(jsonObject, cardNumber);
                String[] result1 = resultCode.split(":");
                if (result1.length == 2) {
                    shouldTransferMoney = result1[0];
                    cardAccountMoney = result1[1];

                    LogUtils.LogError("devlog", "shouldTransferMoney = "
                            + shouldTransferMoney + ", cardAccountMoney = " + cardAccountMoney);
                    // The transferred sum is removed from the displayed account balance, e.g. 200
                    // minus 69.5 leaves 130.5.
                    accountMoney = "" + StringToDoubleTwoDecimal(""
                            + (StringUtils.Convert2Double(accountMoney)
                            - StringUtils.Convert2Double(shouldTransferMoney)));
                    quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName,
                            accountMoney, cardAccountMoney);

                    // The card sequence starts only when the topped-up card account now covers the
                    // amount; otherwise the load stops with an error toast.
                    if (StringToDoubleTwoDecimal(cardAccountMoney) >= StringToDoubleTwoDecimal(mLoadMount)) {
                        if (!sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015,
                                "8010810700A40000021001020500B095002B",
                                QuanCunCardChargeByNfcNewActivity.this)) {
                            showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                        } else {
                            LogUtils.LogError("devlog", "读卡成功");
                        }
                    } else {
                        dismissTransferDialog();
                        showLongToastCenter("**圈存返回错误**");
                    }

                } else {
                    dismissTransferDialog();
                    showLongToastCenter("**圈存返回错误**");
                }
            } else {
                String error = FastJsonUtils.getString(jsonObject, "resultMsg");
                dismissTransferDialog();
                showShortToastCenter(error);
                return;
            }
        }
    }

    /**
     * Handles each card reply by request code. Every ERROR first shows a toast with params[0] and
     * closes the progress dialog before the branch for that code runs; under ERROR, params[0] is
     * read as an Integer result code.
     */
    @Override
    public void onReadEvent(int reqType, SPEC.EVENT event, Object... params) {
        if (event == SPEC.EVENT.ERROR) {
            showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "(" + params[0] + ")");
            dismissTransferDialog();
        }
        if (reqType == REQ_READ_CARD) {
            if (event == SPEC.EVENT.SUCCESS) {
                // The freshly read card replaces the one from the intent; its serial plus number
                // is checked against the account, and an empty number asks for a new tap.
                mPCard = (PCard) params[0];
                String cardMsg = "";
                if (mPCard != null) {
                    LogUtils.e(mPCard.toString());
                    cardMsg = mPCard.getSn() + mPCard.getCardNumber();
                }

                if (!TextUtils.isEmpty(cardMsg)) {
                    getIsCardInUser(cardMsg);
                } else {
                    showLongToastCenter("未读出卡号，请重新贴卡");
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (Integer) params[0];
                LogUtils.e("resultCode:" + resultCode);
            }

        } else if (reqType == REQ_TRANSCEIVE_DATA_GET_0015) {
            if (event == SPEC.EVENT.SUCCESS) {
                String result = (String) params[0];
                LogUtils.e("result:" + result);
                // The amount is turned into a whole number of hundredths and written as 8 hex
                // digits, zero-padded on the left: 0.01 gives 1 and '00000001', while 50.00 gives
                // 5000 and '00001388'.
                BigDecimal a = new BigDecimal(mLoadMount)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal b = new BigDecimal(100);
                double muti = a.multiply(b).doubleValue();
                int muti2 = (int) muti;
                String mLoadAmt16 = Integer.toString(muti2, 16);
                int length = 8 - mLoadAmt16.length();
                if (length > 0) {// 不足位数补0
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < length; i++) {
                        sb.append("0");
                    }
                    mLoadAmt16 = sb.append(mLoadAmt16).toString();
                }
                LogUtils.i("充值金额（单位分）十六进制：" + mLoadAmt16);
                // The init-store command is a fixed string with the padded amount and a fixed tail
                // spliced in; its reply returns as REQ_TRANSCEIVE_DATA_INIT_STORE.
                String cmd = "8020010B00200000063132333435360211805000020B01"
                        + mLoadAmt16 + "11223344556610";
                LogUtils.i("instructions:" + cmd);

                /****************************** 数据初始化圈存命令 ****************************/
                doNextTransferTips(4);

                if (!sendTlvCmd(REQ_TRANSCEIVE_DATA_INIT_STORE, cmd,
                        QuanCunCardChargeByNfcNewActivity.this)) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (Integer) params[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter("error" + getString(R.string.info_nfc_read_card_error) + "(" + params[0] + ")");
                dismissTransferDialog();
            }
        } else if (reqType == REQ_TRANSCEIVE_DATA_INIT_STORE) {
            if (event == SPEC.EVENT.SUCCESS) {
                String data = (String) params[0];
                LogUtils.e("result req_transceive_data_init_store:" + data);
                // The reply must have at least 48 characters. Characters 24 to 28 become
                // mCardSern, 32 to 40 become random and 40 to 48 become mac1, and all are sent to
                // the server with the current time as loadTime.
                if (data.length() >= 48) {
                    mCardSern = data.substring(24, 28);
                    random = data.substring(32, 40);
                    mac1 = data.substring(40, 48);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    loadTime = sdf.format(new Date());
                    LogUtils.i("loadTime:" + loadTime);

                    getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);

                    // Without a logged-in user nothing is sent, and the flow stops with only a log
                    // line.
                    if (CurrApplication.user != null) {
                        key = CurrApplication.user.getKey();
                        token = CurrApplication.user.getToken();

                        try {
                            // The expected balance is the current card balance plus the amount in
                            // hundredths; if parsing throws, the exception is only printed and the
                            // field keeps its earlier value.
                            mExpeceBalance = Integer.parseInt(mPCard.getBalance())
                                    + Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Repair mode first calls creditLoadCheck with the same card values, and
                        // its success handler then issues creditLoad; otherwise creditLoad is
                        // requested directly.
                        if (isRepair) {
                            doNextTransferTips(9);
                            LogUtils.LogError("devlog", "999999");
                            /*********************** 圈存结果校验 **********************/
                            RequestParams checkParams = NfcDepositWs.creditLoadCheckParams(key, token
                                    , mPCard.getSn() + mPCard.getCardNumber(),
                                    mCardSern, EtcUtils.divideHundred(mPCard.getBalance()),
                                    mLoadMount, random, mac1, loadTime);
                            doAllUrlRequest(NfcDepositWs.https_url + "mPay.do",
                                    checkParams, "creditLoadCheck");
                            LogUtils.i("调接口creditLoadCheck");

                            LogUtils.LogError("devlog", "nfc - 调用了圈存校验接口");
                        } else {
                            doNextTransferTips(7);
                            LogUtils.LogError("devlog", "777777正在圈");
                            /************************* 请求写卡结果 ***************************/
                            RequestParams loadParams = NfcDepositWs.getCreidLoadParams(key, token, mPCard.getSn() + mPCard.getCardNumber(),
                                    mCardSern, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount,
                                    random, mac1, loadTime,
                                    creditOrderNo, requestType, "");
                            doAllUrlRequest(NfcDepositWs.https_url + "mPay.do",
                                    loadParams, "creditLoad");
                            LogUtils.LogError("devlog", "nfc - 调用了圈存请求");
                        }
                    } else {
                        LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                    }
                } else {
                    // A short reply means the card exchange failed; the loading and progress
                    // dialogs close, and a tip asks the user to tap again on this screen.
                    DialogHelper.endLoading();
                    dismissTransferDialog();
                    showLongToastCenter("圈存初始化失败（" + data + "），请贴卡重试");

                    showTipClickDialog("NFC和卡片已经断开连接，请在本页面重新贴卡，贴卡后请确认没有" +
                            "弹出“读卡失败”字样提示后再进行圈存");
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (Integer) params[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter("error" + getString(R.string.info_nfc_read_card_error) + "(" + params[0] + ")");
                dismissTransferDialog();
            }

        } else if (reqType == REQ_TRANSCEIVE_DATA_STORE) {
            if (event == SPEC.EVENT.SUCCESS) {
                // sendCmds delivers one reply string per command; only the first is used, and its
                // first 8 characters are kept as mTac for the confirmation.
                List<String> result = (List<String>) params[0];
                LogUtils.e("result REQ_TRANSCEIVE_DATA_STORE:" + result.toString());
                if (result.get(0).length() >= 8) {
                    mTac = result.get(0).substring(0, 8);
                } else {
                    dismissTransferDialog();
                    showShortToastCenter("圈存错误（" + result.toString() + "），请读卡重试");
                    return;
                }
                // The card is read again to learn the balance after writing; the reply comes back
                // as REQ_READ_CARD_BANLANCE.
                if (!readCard(REQ_READ_CARD_BANLANCE,
                        QuanCunCardChargeByNfcNewActivity.this)) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (Integer) params[0];
                LogUtils.e("resultCode:" + resultCode);
            }

        } else if (reqType == REQ_READ_CARD_BANLANCE) {
            if (event == SPEC.EVENT.SUCCESS) {
                // The re-read card replaces mPCard, so the result screen later shows the new
                // balance.
                mPCard = (PCard) params[0];
                LogUtils.e(mPCard.toString());
                if (CurrApplication.user != null) {
                    String key = CurrApplication.user.getKey();
                    String token = CurrApplication.user.getToken();

                    String balance = EtcUtils.divideHundred(mPCard.getBalance());
                    int balance2 = Integer.parseInt(mPCard.getBalance());
                    // The confirmation sends '00' when the re-read balance equals mExpeceBalance
                    // (e.g. 1001 expected and 1001 read) and '14' otherwise, together with
                    // mEtcTradeNo, mTac and the balance divided by a hundred.
                    String mCountSuc = "00";
                    if (balance2 != mExpeceBalance) {
                        mCountSuc = "14";
                    }
                    LogUtils.i("调接口creditLoadConfirm");

                    /************************* 圈存确认 ***************************/
                    RequestParams params2 = NfcDepositWs.getcreaditLoadConfirmParams(key, token, mEtcTradeNo,
                            mCountSuc, mTac, balance);
                    doAllUrlRequest(NfcDepositWs.https_url + "mPay.do",
                            params2, "creditLoadConfirm");
                } else {
                    LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (Integer) params[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter("error" + getString(R.string.info_nfc_read_card_error) + "(" + params[0] + ")");
                dismissTransferDialog();
            }

        }
    }

    /**
     * Keeps at most one tip dialog: any open one is dismissed before a new dialog is created with
     * the given text.
     */
    private void showTipClickDialog(String body) {
        if (tipClickDismissDialog != null) {
            tipClickDismissDialog.dismiss();
            tipClickDismissDialog = null;
        }

        tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByNfcNewActivity.this,
                body);
    }

    /**
     * Asks the server whether the card number belongs to the user's bound account, with the reply
     * handled under CardAccountWS.checkCardAndEtcAccount; nothing is sent without a logged-in
     * user.
     */
    private void getIsCardInUser(String cardMsg) {
        if (CurrApplication.user != null) {
            doRequest(CardAccountWS.url, CardAccountWS.checkCardAndEtcAccount(cardMsg,
                    CurrApplication.user.getBindId()),
                    CardAccountWS.checkCardAndEtcAccount);
        }
    }

    /**
     * Network errors and request failures both just close the progress dialog, leaving the flow
     * stopped at its current step.
     */
    @Override
    public void OnHttpNetWork(String tag) {
        dismissTransferDialog();
    }

    @Override
    public void OnHttpFailure(String tag) {
        dismissTransferDialog();
    }

    @Override
    public boolean isOpenNfc() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
