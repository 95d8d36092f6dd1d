/*
 * Runs an NFC top-up of a card. It checks for unfinished load records, takes payment or an account
 * transfer, then loads the card through a chain of card commands and server calls. Card replies
 * arrive in onReadEvent, keyed by the REQ_ codes, and server replies arrive in OnHttpTaskComplete,
 * keyed by task name; each handler starts the next step. The normal order is the 0015 read, the
 * load init, the creditLoad request, the write command, a balance read and then creditLoadConfirm.
 * Repair runs the same init but sends creditLoadCheck instead, chosen by
 * isFirstEnterHaveHalfRecord, isNfcFirstEnterNeedRepair and isNormalQuanCunNotNeedCreditLoadCheck.
 * Init fields, loadTime, mLoadMount and mExpeceBalance live in fields between callbacks, alongside
 * the inherited step and the fragment's subStepCursor.
 */
package com.belrero.gxetc.fastChargeActivity;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.CenterToast;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.dialog_folder.OneBottomClickDialog;
import com.belrero.gxetc.model.WechatpayMDL;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.ui.WebViewTextActivity;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.FastChargeWS;
import com.belrero.gxetc.webservice.NfcDepositWs;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.WechatpayWS;
import com.belrero.gxetc.wxapi.PayUtil;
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
 * Implements ReaderListener, so every card command issued with this activity as listener reports
 * back through onReadEvent. step, payType, depositSern, handlerWait, the fragments and the reader
 * helpers such as readCard, sendTlvCmd and sendCmds are inherited, not declared here.
 */
public class FastChargeByNfcNewActivity extends FastChargeBaseActivity implements ReaderListener {
    private static final long TIME_TIP_WAIT = 5000L;
    /**
     * Bundle keys. The first three are read in initData, and all seven are written into the bundle
     * handed to FastChargeNfcFirstRepairActivity during first-entry repair.
     */
    public static final String EXTRA_NFC_TAG = "NFC_TAG";
    public static final String EXTRA_RESULT = "RESULT";
    public static final String EXTRA_PCARD = "PCARD";
    public static final String LOAD_TIME_INIT = "LOAD_TIME_INIT";
    public static final String MAC1_INIT = "MAC1_INIT";
    public static final String RANDOM_INIT = "RANDOM_INIT";
    public static final String CARD_SERN_INIT = "CARD_SERN_INIT";
    /**
     * key and secret are copied from the logged-in user in initData and sent with the load calls.
     * mTac is the first 8 characters of the write reply. mEtcTradeNo comes from the creditLoad
     * reply and goes back to the server in creditLoadConfirm.
     */
    String key, secret, mTac, mEtcTradeNo;
    /**
     * Request codes passed to readCard, sendTlvCmd and sendCmds; onReadEvent compares REQ_BUSINESS
     * against them to learn which card operation just finished.
     */
    private final int REQ_READ_CARD = 1;
    private final int REQ_TRANSCEIVE_DATA_GET_0015 = 2;
    private final int REQ_TRANSCEIVE_DATA_INIT_STORE = 3;
    private final int REQ_TRANSCEIVE_DATA_STORE = 4;
    private final int REQ_READ_CARD_BANLANCE = 5;
    /**
     * Replaced in initData by the REQUEST_TYPE_QUAN_CUN extra; getStringExtra gives null when that
     * extra is absent, so the default "1" does not survive in that case.
     */
    private String requestTypeQuanCun = "1";
    private String requestType = "0";
    /**
     * mCardSern, random and mac1 come from the load-init reply and persist between callbacks, so
     * the creditLoad retry after a failed check can reuse them with a new loadTime. mLoadMount
     * keeps "0.01" until a payment, a half record, the card account or first-entry repair sets it.
     */
    private String mCardSern, random, mac1, mLoadMount = "0.01", loadTime;
    /**
     * Order number from the preDeposit reply; it is sent to ccbpay or the prepay request and to
     * goToWaitingPayResultPage.
     */
    String etcTradeNo;

    private PCard mPCard;
    /**
     * Card balance expected after the load, as an int. The balance read compares it with the card
     * to choose the confirm flag "00" or "14".
     */
    private int mExpeceBalance;
    private String pCardResult;

    private String firstPCardResult; //用于NFC中断，半流水修复需要重新写卡用的

    /**
     * Set only before a balance-only read, so that the REQ_READ_CARD_BANLANCE reply compares
     * amounts instead of sending creditLoadConfirm.
     */
    private boolean isJustGetCardBalance = false;
    /**
     * Held in a field so that showDialog can dismiss the previous dialog before it creates a new
     * one.
     */
    private OneBottomClickDialog oneBottomClickDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first: it loads mPCard, the NFC tag and firstPCardResult, which the
        // half-record branch below hands to creditLoadCheck.
        initData();
        goneConnectingView();
        // When the launching screen already found a half record, the load is verified at once from
        // the init reply passed in the extras. Otherwise the card account is queried and the flow
        // moves to step 1.
        if (isFirstEnterHaveHalfRecord) {
            LogUtils.LogError("devtagFastNfc", "FastCharge - 首次校验是否有半流水");
            creditLoadCheck(mPCard, firstPCardResult);
        } else {
            LogUtils.LogError("devtag", "进来先查询卡账------------");
            checkCardBalance();
            beginNfcFastChange();
        }
    }

    private void initData() {
        requestTypeQuanCun = getIntent().getStringExtra("REQUEST_TYPE_QUAN_CUN");
        LogUtils.LogError("devtag", "页面特别数据初始化 = requestTypeQuanCun =" + requestTypeQuanCun);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getBoolean gives false when the key is missing, so a launch without it is
            // treated as unpaid.
            isPaySuccess = bundle.getBoolean("isPaySuccess");
            mPCard = (PCard) bundle.getSerializable(EXTRA_PCARD);
            if (mPCard != null) {
                LogUtils.LogError("devtag", "mPCard info:" + mPCard.toString());
                plateNumber = mPCard.getPlate();
            }
            Tag nfcTag = bundle.getParcelable(EXTRA_NFC_TAG);
            setNfcTag(nfcTag);

            // Both fields read the same EXTRA_RESULT. firstPCardResult is kept only in repair
            // mode; pCardResult is overwritten by later card replies, while this copy is passed on
            // unchanged to the repair activity.
            if (isFirstEnterHaveHalfRecord || isNfcFirstEnterNeedRepair) {
                LogUtils.LogError("devtag", "isFirstEnterHaveHalfRecord || isNfcFirstEnterNeedRepair" + " - pCardResult");
                firstPCardResult = bundle.getString(EXTRA_RESULT);
            }
            pCardResult = bundle.getString(EXTRA_RESULT);

        }

        // Every server call here needs key and secret, so a missing user shows a toast, cancels
        // pending handler work and closes the screen.
        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
        } else {
            showShortToastCenter("未登录状态");
            cancelHandlerWait(null);
            finish();
        }
    }

    @Override
    protected void onResume() {
        LogUtils.LogError("devtag", "准备交互-----------");
        super.onResume();
        // Runs on each resume once isPaySuccess is set, which showNfcQuanCunPagePrepare does. The
        // half-record query starts at step 0, or at step 1 with subStepCursor 2, and its reply
        // goes to getCreditLoadHalfReocrdsSuccess.
        if (isPaySuccess) {
            LogUtils.LogError("devtagFastNfcNfc", "FastCharge 支付成功的可以去获取是否有半流水 - super.onResume()");
            if (step == 1) {
                // At subStepCursor 0 the fragment only re-evaluates whether its charge button is
                // enabled.
                if (fastChargeSelectChargeAmountFragment != null && fastChargeSelectChargeAmountFragment.subStepCursor == 0) {
                    fastChargeSelectChargeAmountFragment.setChargeBtnEnableOrNot();
                }
            }

            LogUtils.LogError("devtag", "准备交互step-----------" + step);
            if (step == 0) {
                showLongToastCenter("正在获取半流水信息，请稍后");
                getCreditLoadHalfRecords();
            } else if (step == 1) {
                if (fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                    showLongToastCenter("正在获取半流水信息，请稍后");
                    getCreditLoadHalfRecords();
                }
            }
        }
    }

    /**
     * Resets the fragment to subStepCursor 0 and sets step 1 before doNextStep. It is used by
     * onCreate and by the first-entry repair outcomes that continue normally.
     */
    private void beginNfcFastChange() {
        fastChargeSelectChargeAmountFragment.subStepCursor = 0;
        step = 1;
        doNextStep(step);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readCard(intent, REQ_READ_CARD, FastChargeByNfcNewActivity.this);
            }
        });
    }

    /**
     * Acts only at step 1 with subStepCursor 2, the state that showNfcQuanCunPagePrepare leaves.
     * It enables the load button, resets countNfcPaySuccessQuanCun to 0 so the creditLoadCheck
     * fail branch again allows three automatic retries, and asks the fragment to perform a click
     * on the button.
     */
    private void beginFirstTimeQuanCun() {
        if (step == 1) {
            if (fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                //自动第一次要点击圈存
                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(true);
                countNfcPaySuccessQuanCun = 0;
                LogUtils.LogError("devtagFastNfc", "FastCharge - 第一次默认自动点击圈存");
                fastChargeSelectChargeAmountFragment.setQuanCunPerformClick();
            }
        }
    }

    @Override
    public void onQuanCunStep() {
        doNextTransferTips(4);//第4步
        //重新获取一遍相关参数
        LogUtils.LogError("devtagFastNfc", "FastCharge 都重新去获取相关参数再圈存" + " - key = " + key + ", mLoadMount = " + mLoadMount);
        isNormalQuanCunNotNeedCreditLoadCheck = true;
        get_REQ_TRANSCEIVE_DATA_GET_0015();
    }

    /**
     * Skipped while the activity is finishing. Example: a cardAccountMoney of 5000 shows the
     * amount as 50.0. Confirming calls onQuanCunStep, and because the caller set
     * isCardAccountQuancun, the 0015 handler takes mLoadMount from cardAccountMoney.
     */
    private void showDialog() {
        if (isFinishing()) {
            return;
        }
        if (oneBottomClickDialog != null) {
            oneBottomClickDialog.dismiss();
            oneBottomClickDialog = null;
        }
        oneBottomClickDialog = new OneBottomClickDialog(this, String.format("您当前卡账尚有余额：%s元，点击确定进行圈存！", cardAccountMoney / 100), false, new OneBottomClickDialog.Listener() {
            @Override
            public void onSureListener() {
                onQuanCunStep();
            }

            @Override
            public void onDismissListener() {

            }
        });
        oneBottomClickDialog.show();
    }

    /**
     * Expects a reply of at least 48 characters, which the caller checks. Characters 24–27, 32–39
     * and 40–47 become mCardSern, random and mac1. The card number sent is getSn plus
     * getCardNumber, and the request is tagged "creditLoad" so its reply returns to
     * OnHttpTaskComplete.
     */
    private void doCreditLoadFormCardAccount(String depSern, String result) {
        mCardSern = result.substring(24, 28);
        random = result.substring(32, 40);
        mac1 = result.substring(40, 48);

        LogUtils.LogError("devtag000", "cardNo = " + mPCard.getSn() + mPCard.getCardNumber());
        LogUtils.LogError("devtag000", "mCardSern = " + mCardSern);
        LogUtils.LogError("devtag000", "random = " + random);
        LogUtils.LogError("devtag000", "mac1 = " + mac1);
        LogUtils.LogError("devtag000", "loadTime = " + loadTime);
        LogUtils.LogError("devtag000", "mLoadMount = " + mLoadMount);
        LogUtils.LogError("devtag000", "creditOrderNo = " + creditOrderNo);
        LogUtils.LogError("devtag000", "depositSern = " + depSern);
        //调用圈存接口
        RequestParams params;
        // Reading isCardAccountQuancun also clears it, so only the load started right after it was
        // set sends "1"; later loads send "0" unless something sets it again.
        if (isCardAccountQuancun) {
            isCardAccountQuancun = false;//改装调用后，圈存走法为默认,卡内是否有余额标志为0：无划账金额
            params = NfcDepositWs.getCreidLoadParams(key, secret, mPCard.getSn() + mPCard.getCardNumber(), mCardSern, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1, loadTime, creditOrderNo, "1", depSern);
        } else {
            params = NfcDepositWs.getCreidLoadParams(key, secret, mPCard.getSn() + mPCard.getCardNumber(), mCardSern, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1, loadTime, creditOrderNo, "0", depSern);
        }
        doAllUrlRequest(NfcDepositWs.https_url + "mPay.do", params, "creditLoad");
    }

    @Override
    public void OnHttpTaskComplete(String result, String taskName) {
        super.OnHttpTaskComplete(result, taskName);
        DialogHelper.endLoading();
        // The ccbpay body becomes the content of WebViewTextActivity, started with request code
        // 1000; onActivityResult turns a RESULT_OK for that code into the wait-for-result page.
        if (taskName.equals(PayWS.ccbpay)) {
            DialogHelper.endLoading();
            //跳转至建行支付页面
            Bundle bundle = new Bundle();
            bundle.putString("title", "建行支付");
            bundle.putString("content", result);
            bundle.putBoolean("isCCBPaying", true);
            openActivityForResult(WebViewTextActivity.class, bundle, 1000);
        } else {
            LogUtils.i("result:" + result);
            if (!checkX(result)) {
                return;
            }
            // On success the balance text goes into accountMoney and to whichever fragments exist;
            // on failure accountMoney becomes "0" and the server message is shown.
            if (taskName.equals(PayWS.myBalance)) {
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    accountMoney = FastJsonUtils.getString(obj, "accountBalance");
                    if (sureGoOutNowDialog != null && sureGoOutNowDialog.isShowing()) {
                        sureGoOutNowDialog.dismiss();
                    }

                    if (fastChargeSelectChargeAmountFragment != null) {
                        fastChargeSelectChargeAmountFragment.setAccountInfo(accountMoney);

                        // payType "-1" is the account-balance mode, the same value the refund
                        // checks in onBackPressed and the password retry use.
                        if (isPaySuccess && payType.equals("-1")) {
                            fastChargeSelectChargeAmountFragment.showAccountInfoWhenRechargePaySuccess(accountMoney);
                        }
                    }

                    // Step 4 is set by a successful returnAmountForCustToOtherCustCard, so the
                    // refund page gets the refreshed balance together with mLoadMount.
                    if (fastChargeRechargeReturnMoneySuccessFragment != null && step == 4) {
                        fastChargeRechargeReturnMoneySuccessFragment.setReturnInfo(accountMoney, mLoadMount);
                    }
                } else {
                    accountMoney = "0";
                    showMsg(obj);
                }
            } else if (taskName.equals(CardAccountWS.cardAccountInfoQuery)) {
                JSONObject obj = JSONObject.parseObject(result);
                LogUtils.LogError("devtag", "查询卡账余额返回：" + result);
                LogUtils.i(PayWS.cardAccountInfoQuery + ":" + result);
                if ("true".equals(FastJsonUtils.getString(obj, "resultTrage"))) {
                    String result1 = FastJsonUtils.getString(obj, "resultMsg");
                    LogUtils.LogError("devtag", "result = " + result1);
                    if (!TextUtils.isEmpty(result1)) {
                        JSONObject object = JSONObject.parseObject(result1);
                        cardAccountMoney = Double.valueOf(FastJsonUtils.getString(object, "availableAmount"));
                        if (cardAccountMoney > 0) {
                            isCardAccountQuancun = true;
                            showDialog();
                        }
                    }
                } else {
                    CenterToast.LongCenter(FastChargeByNfcNewActivity.this, FastJsonUtils.getString(obj, "resultMsg"));
                }
            } else if (taskName.equals(PayWS.getCustInfoByCard)) {
                LogUtils.LogError("devtag", "---------------------根据卡号获取卡信息返回：" + result);
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    String custMastId = FastJsonUtils.getString(obj, "custMastID");
                    getAccountBalanceByCustMastId(custMastId);
                } else {
                    showMsgQuanCunLongToast(FastJsonUtils.getString(obj, "message"));
                }
            } else if (taskName.equals("myBalanceByCustMastId")) {
                LogUtils.LogError("devtag", "---------------------根据custMastId获取账户余额返回：" + result);
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    accountMoney = FastJsonUtils.getString(obj, "accountBalance");

                    if (sureGoOutNowDialog != null && sureGoOutNowDialog.isShowing()) {
                        sureGoOutNowDialog.dismiss();
                    }

                    if (fastChargeSelectChargeAmountFragment != null) {
                        fastChargeSelectChargeAmountFragment.setAccountInfo(accountMoney);

                        if (isPaySuccess && payType.equals("-1")) {
                            fastChargeSelectChargeAmountFragment.showAccountInfoWhenRechargePaySuccess(accountMoney);
                        }
                    }

                    if (fastChargeRechargeReturnMoneySuccessFragment != null && step == 4) {
                        fastChargeRechargeReturnMoneySuccessFragment.setReturnInfo(accountMoney, mLoadMount);
                    }
                } else {
                    accountMoney = "0";
                    showMsg(obj);
                }
            }

            // The time has '-', ' ' and ':' removed and is cut to 14 characters, so a value shaped
            // "YYYY-MM-DD HH:mm:ss" becomes "YYYYMMDDHHmmss". The time and mac2 are placed between
            // a fixed prefix and suffix, and the result is sent as the single write command for
            // REQ_TRANSCEIVE_DATA_STORE.
            if (taskName.equals("creditLoad")) {
                LogUtils.i("NfcDepositWs.creditLoad");
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    String mac2 = obj.getString("mac2");
                    String qcTime = obj.getString("time");
                    // Kept for creditLoadConfirm, which runs after the write and the balance read.
                    mEtcTradeNo = obj.getString("etcTradeNo");
                    qcTime = qcTime.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");

                    if (qcTime.length() > 14) {
                        qcTime = qcTime.substring(0, 14);
                    }

                    //8052 00 00 0B time mac2 04
                    String cmd = "805200000B" + qcTime + mac2 + "04";
                    LogUtils.e("cmd:" + cmd);
                    doNextTransferTips(5);

                    LogUtils.LogError("devtagFastNfc", "FastCharge 555555 充值写卡");
                    sendCmds(REQ_TRANSCEIVE_DATA_STORE, new String[]{cmd}, FastChargeByNfcNewActivity.this);
                } else {
                    String msg = FastJsonUtils.getString(obj, "message");
                    if (!TextUtils.isEmpty(msg)) {
                        showShortToastCenter(msg);
                    }
                    dismissTransferDialog();
                }
            } else if (taskName.equals(PayWS.getCreditLoadHalfReocrds)) {
                JSONObject obj = JSONObject.parseObject(result);
                LogUtils.LogError("devtag", "获取半流水result = " + result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    getCreditLoadHalfReocrdsSuccess(obj);
                } else {
                    showMsg(obj);
                }
            } else if (taskName.equals("checkBalance1")) {
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    accountMoney = FastJsonUtils.getString(obj, "accountBalance");
                    fastChargeSelectChargeAmountFragment.setAccountInfo(accountMoney);
                }
            }

            // The order number is nested: dto holds a JSON string that is parsed again for
            // etcTradeNo. payType "4" sends the ccbpay request and "2" the prepay request; any
            // other payType sends nothing after the order is created.
            if (taskName.equals(PayWS.preDeposit)) {
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    String dtoString = FastJsonUtils.getString(obj, "dto");
                    obj = JSONObject.parseObject(dtoString);
                    etcTradeNo = FastJsonUtils.getString(obj, "etcTradeNo");
                    if (!TextUtils.isEmpty(etcTradeNo)) {
                        if (payType.equals("4")) {
                            doAllUrlRequest(PayWS.https_url + "recharge/ccbpay/app.do", PayWS.cbbpayParams(etcTradeNo), PayWS.ccbpay);
                        } else if (payType.equals("2")) {
                            DialogHelper.showLoading(FastChargeByNfcNewActivity.this, "");
                            doAllUrlRequest(BaseWS.https_url + "recharge/wechatpay.do", WechatpayWS.generatePrepayParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), etcTradeNo), WechatpayWS.generatePrepay);
                        }
                    } else {
                        DialogHelper.endLoading();
                        showShortToastCenter("生成订单号失败，请重试...");
                    }
                } else {
                    DialogHelper.endLoading();
                    showMsg(obj);
                }
            } else if (taskName.equals(WechatpayWS.generatePrepay)) {
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    String packageStr = FastJsonUtils.getString(obj, "package");
                    WechatpayMDL weixinMDL = FastJsonUtils.parseObjectJSON(obj.toJSONString(), WechatpayMDL.class);
                    weixinMDL.setPackages(packageStr);
                    PayUtil.pay(FastChargeByNfcNewActivity.this, weixinMDL.getPartnerid(), weixinMDL.getPrepayid(), weixinMDL.getNoncestr(), weixinMDL.getTimestamp(), weixinMDL.getPackages(), weixinMDL.getSign(), new PayUtil.IUPayTransferCallbackInterface() {
                        @Override
                        public void onSuccess(String result) {
                            DialogHelper.endLoading();
                            goToWaitingPayResultPage(key, secret, etcTradeNo);
                        }

                        @Override
                        public void onFail(String result) {
                            DialogHelper.endLoading();
                            showShortToastCenter("支付失败");
                        }
                    });
                } else {
                    DialogHelper.endLoading();
                    showMsg(obj);
                }
            } else if ("creditLoadCheck".equals(taskName)) {
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    if (isFirstEnterHaveHalfRecord || isNfcFirstEnterNeedRepair) {
                        String requestType = FastJsonUtils.getString(obj, "requestType");
                        LogUtils.LogError("devtag", "---------------圈存校验有半流水，圈存类型requestType = " + requestType);
                        // Cleared here so later init replies on this screen follow the normal path
                        // instead of coming back to creditLoadCheck.
                        isFirstEnterHaveHalfRecord = false;

                        if ("fail".equals(FastJsonUtils.getString(obj, "loadStatus"))) {//失败
                            // requestType "0" only shows the refund notice; confirming it closes
                            // the screen.
                            if ("0".equals(requestType)) {
                                oneBottomClickDialog = new OneBottomClickDialog(FastChargeByNfcNewActivity.this, "半流水已修复，上次圈存异常的金额稍后会退回您的账户中。", false, new OneBottomClickDialog.Listener() {
                                    @Override
                                    public void onSureListener() {
                                        finish();
                                    }

                                    @Override
                                    public void onDismissListener() {
                                    }
                                });
                                oneBottomClickDialog.show();
                            } else {
                                // Any other requestType hands off. isNfcFirstEnterNeedRepair is
                                // set, and the saved card reply, the init fields, loadTime and the
                                // server's loadAmount are passed with request code 1001; a
                                // RESULT_OK for that code closes this screen.
                                isNfcFirstEnterNeedRepair = true;
                                showLongToastCenter("半流水已修复，需重新写卡，请不要移动卡片");
                                String repairMoney = FastJsonUtils.getString(obj, "loadAmount");

                                LogUtils.LogError("devtagFastNfc", "NFC写卡失败的要重新写卡，Nfc跳入新的页面去修复" + "loadTime = " + loadTime);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable(EXTRA_PCARD, mPCard);
                                bundle.putParcelable(EXTRA_NFC_TAG, getNfcTag());
                                bundle.putString(EXTRA_RESULT, firstPCardResult);
                                bundle.putString(LOAD_TIME_INIT, loadTime);
                                bundle.putString(MAC1_INIT, mac1);
                                bundle.putString(RANDOM_INIT, random);
                                bundle.putString(CARD_SERN_INIT, mCardSern);

                                bundle.putString("cardNo", cardNumber);
                                bundle.putString("cardMoney", cardMoney);
                                bundle.putString("repairMoney", repairMoney);
                                bundle.putString("REQUEST_TYPE_QUAN_CUN", requestType);
                                openActivityForResult(FastChargeNfcFirstRepairActivity.class, bundle, 1001);

                                hideTipDialog();
                            }
                        } else if ("success".equals(FastJsonUtils.getString(obj, "loadStatus"))) {
                            showLongToastCenter("半流水已修复");
                            isNfcFirstEnterNeedRepair = false;
                            // Nothing left to repair, so firstEnterRepairDone runs and the normal
                            // flow starts at step 1.
                            firstEnterRepairDone();
                            beginNfcFastChange();
                        } else {
                            showLongToastCenter("无半流水需要出处理");
                            isNfcFirstEnterNeedRepair = false;
                            firstEnterRepairDone();
                            beginNfcFastChange();
                        }
                    } else {
                        if ("fail".equals(FastJsonUtils.getString(obj, "loadStatus"))) {//失败
                            showLongToastCenter(getResources().getString(R.string.text_need_write_card_again));
                            fastChargeSelectChargeAmountFragment.hideRepairTip();
                            LogUtils.LogError("devtagFastNfc", "FastCharge - 再次帮自动圈存 - countNfcPaySuccessQuanCun = " + countNfcPaySuccessQuanCun);
                            // Automatic retries. After beginFirstTimeQuanCun resets the counter to
                            // 0, the fails move it 0→1, 1→2 and 2→3, each resending creditLoad.
                            // The next fail finds 3 and stops. A negative counter matches neither
                            // branch and does nothing.
                            if (countNfcPaySuccessQuanCun >= 0 && countNfcPaySuccessQuanCun < 3) {
                                countNfcPaySuccessQuanCun++;
                                isShowBleQuanCunDialog = true;
                                loadTime = new SimpleDateFormat("yyyyMMddHHmmss")
                                        .format(new Date());

                                LogUtils.LogError("devtagFastNfc", "FastCahrge - 圈存时间loadTime:" + loadTime + ",depositSern = " + depositSern);
                                doNextTransferTips(7);

                                // Reuses mCardSern, random and mac1 from the last init reply with
                                // a fresh loadTime, flag "1" and depositSern. The reply returns as
                                // "creditLoad" and continues with the write command.
                                RequestParams params = NfcDepositWs.getCreidLoadParams(key, secret, mPCard.getSn() + mPCard.getCardNumber(), mCardSern,
                                        EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1, loadTime, creditOrderNo, "1", depositSern);
                                doAllUrlRequest(NfcDepositWs.https_url + "mPay.do", params, "creditLoad");
                            } else if (countNfcPaySuccessQuanCun >= 3) {
                                // After three failed retries the load button is disabled. In
                                // account-balance mode with refunds enabled, the refund button is
                                // offered; otherwise the user is advised to leave.
                                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                                if (payType.equals("-1") && fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney) {
                                    showLongToastCenter("圈存多次未成功，请发起退款操作");
                                    fastChargeSelectChargeAmountFragment.showReturnMoneyBtn(true);
                                } else {
                                    showLongToastCenter("圈存多次未成功，建议退出");
                                }
                            }
                        } else if ("success".equals(FastJsonUtils.getString(obj, "loadStatus"))) {
                            showLongToastCenter("半流水已修复");
                            isRepair = false;
                            isPaySuccessThenQuancunSuccess = true;
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(mLoadMount);
                            quancunSuccessFragment.setCardMoney(EtcUtils.divideHundred(mPCard.getBalance()));
                            step = 2;
                            doNextStep(step);
                        } else {
                            showLongToastCenter("无半流水需要出处理");
                            isRepair = false;
                            isPaySuccessThenQuancunSuccess = true;
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(mLoadMount);
                            quancunSuccessFragment.setCardMoney(EtcUtils.divideHundred(mPCard.getBalance()));
                            step = 2;
                            doNextStep(step);
                        }
                    }

                } else {
                    String msg = FastJsonUtils.getString(obj, "message");
                    if (!TextUtils.isEmpty(msg)) {
                        showShortToastCenter(msg);
                    }
                    dismissTransferDialog();
                }
            } else if (taskName.equals(CardAccountWS.checkCardAndEtcAccount)) {
                JSONObject obj = JSONObject.parseObject(result);
                // Any reply whose result is not "true" counts as not the user's own account card.
                // getCustInfoByCard runs in both cases, so the balance chain continues either way.
                isSelfAccountCard = "true".equals(FastJsonUtils.getString(obj, "result"));
                LogUtils.LogError("devtagFastNfc", "FastCharge - isSelfAccountCard = " + isSelfAccountCard);
                setReChargeStatus();
                fastChargeSelectChargeAmountFragment.initReChargeStatusDiolog(isHaveRecharge);
                getCustInfoByCard();
            } else if (taskName.equals(FastChargeWS.queryDeposit)) {
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    // handle must be numeric text, or Integer.valueOf throws. Handle 0 (unpaid), 2
                    // (failed) and 3 (refunded) reset subStepCursor to 0 and hide the wait view.
                    // Handle 1 stores sern as depositSern, switches to the load page and starts
                    // the load after 1000 ms on handlerWait. Other values do nothing.
                    int handle = Integer.valueOf(FastJsonUtils.getString(obj, "handle"));
                    String Status_message = FastJsonUtils.getString(obj, "Status_message");
                    switch (handle) {
                        case 0:
                            showLongToastCenter("未支付。*服务器信息*" + Status_message);
                            fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                            fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                            break;
                        case 1:
                            // Makes the next creditLoad send flag "1".
                            isCardAccountQuancun = true;
                            depositSern = FastJsonUtils.getString(obj, "sern");
                            showNfcQuanCunPagePrepare();

                            //对于等待圈存的进行切换页面
                            DialogHelper.showLoading(FastChargeByNfcNewActivity.this, "即将进行圈存，请稍等...");
                            handlerWait.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.endLoading();
                                    LogUtils.LogError("devtagFastNfc", "FastCharge - onQuanCunStep step = " + step);
                                    beginFirstTimeQuanCun();
                                }
                            }, 1000);
                            break;
                        case 2:
                            showLongToastCenter("支付失败。*服务器信息*" + Status_message);
                            fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                            fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                            break;
                        case 3:
                            showLongToastCenter("已退款。*服务器信息*" + Status_message);
                            fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                            fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                            break;
                    }
                } else {
                    // When the query itself is rejected, the message is shown if present and the
                    // screen closes.
                    String message = FastJsonUtils.getString(obj, "Status_message");
                    if (!TextUtils.isEmpty(message)) {
                        showShortToastCenter("支付异常信息：" + message);
                    }

                    cancelHandlerWait(null);
                    finish();
                }
            } else if ("creditLoadConfirm".equals(taskName)) {
                LogUtils.i("NfcDepositWs.creaditLoadConfirm");
                JSONObject obj = JSONObject.parseObject(result);
                // Success stores the re-read card balance in cardMoney, closes the transfer dialog
                // and moves to step 2 with the amounts shown.
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    cardMoney = EtcUtils.divideHundred(mPCard.getBalance());
                    dismissTransferDialog();
                    isPaySuccessThenQuancunSuccess = true;
                    quancunSuccessFragment.setCardNumber(cardNumber);
                    quancunSuccessFragment.setChargeMoney(mLoadMount);
                    quancunSuccessFragment.setCardMoney(EtcUtils.divideHundred(mPCard.getBalance()));
                    step = 2;
                    doNextStep(step);
                } else {
                    String msg = FastJsonUtils.getString(obj, "message");
                    if (!TextUtils.isEmpty(msg)) {
                        showMsgQuanCunLongToast(msg);
                    }
                    dismissTransferDialog();
                }
            } else if (FastChargeWS.transAmountFromCustToOtherCustCard.equals(taskName)) {
                // Cleared before the result is checked, so both success and failure end the paying
                // state.
                isFastChargeOnPaying = false;
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    // A successful account transfer returns the deposit serial for the later
                    // creditLoad, then starts the load 1000 ms after switching pages, like handle
                    // 1 of queryDeposit.
                    depositSern = FastJsonUtils.getString(obj, "sern");
                    showNfcQuanCunPagePrepare();

                    //对于等待圈存的进行切换页面
                    DialogHelper.showLoading(FastChargeByNfcNewActivity.this, "即将进行圈存...");
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.endLoading();
                            LogUtils.LogError("devtagFastNfc", "FastChargeNFC - 客账余额代充成功 - 开始圈存" + " money = " + fastChargeSelectChargeAmountFragment.money + ",dep = " + depositSern);
                            beginFirstTimeQuanCun();
                        }
                    }, 1000);
                } else {
                    // On failure the fragment goes back to subStepCursor 0 and payType becomes
                    // "0". A password error restores "-1" and reopens the password dialog; other
                    // messages are only shown.
                    fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                    fastChargeSelectChargeAmountFragment.stopWaitingAnimation();
                    fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                    payType = "0";//未知状态
                    String msg = FastJsonUtils.getString(obj, "message");
                    if (!TextUtils.isEmpty(msg)) {

                        if (msg.contains("密码错误")) {
                            showLongToastCenter(msg + "请重新输入密码！");
                            payType = "-1";
                            showInputPasswordDialog();
                        } else {
                            showLongToastCenter(msg);
                        }
                    }
                }
            } else if (taskName.equals(FastChargeWS.returnAmountForCustToOtherCustCard)) {
                JSONObject obj = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    // A successful refund moves to step 4, refreshes the account balance for the
                    // refund page and lights up step marker 2.
                    step = 4;
                    getAccountBalance();
                    doNextStep(step);
                    markStepLightUp(2);
                } else {
                    LogUtils.LogError("devtag", "FastChargeWS.returnAmountForCustToOtherCustCard fail");
                    String msg = FastJsonUtils.getString(obj, "message");
                    if (!TextUtils.isEmpty(msg)) {
                        showLongToastCenter(msg);
                    }
                }
            }
        }
    }

    /**
     * 切换到圈存界面并记录充值金额等
     */
    private void showNfcQuanCunPagePrepare() {
        // Any open sureGoOutNowDialog is dismissed first.
        if (sureGoOutNowDialog != null && sureGoOutNowDialog.isShowing()) {
            sureGoOutNowDialog.dismiss();
        }
        // In account-balance mode the balance is refreshed, so the success view can show what is
        // left after the transfer.
        if (payType.equals("-1")) {
            getAccountBalance();
        }
        step = 1;
        fastChargeSelectChargeAmountFragment.subStepCursor = 2;
        fastChargeSelectChargeAmountFragment.showPaySuccessView();
        // The load amount is fixed here from the fragment's money. shouldCardMoney is that amount
        // plus cardMoney, both converted by StringToDoubleTwoDecimal, and the balance-only check
        // compares it with the card later.
        mLoadMount = fastChargeSelectChargeAmountFragment.money;
        shouldCardMoney = StringToDoubleTwoDecimal(mLoadMount) + StringToDoubleTwoDecimal(cardMoney);
        LogUtils.LogError("devtagFastNfc", "FastCharge - 圈存完成卡片上应该要有shouldCardMoney = " + shouldCardMoney);
        fastChargeSelectChargeAmountFragment.setPaySuccessInfo(mLoadMount, cardNumber, cardMoney, payType);
        // Setting isPaySuccess makes onResume query half records on the next resume.
        isPaySuccess = true;
    }

    public void getCreditLoadHalfReocrdsSuccess(JSONObject object) {
        // Only the first record's suppleAmount is used, even when the list holds several.
        List<creditLoadHalfReocrdsMDL> mList = (List<creditLoadHalfReocrdsMDL>) FastJsonUtils
                .parseArrayJSON(FastJsonUtils.getString(object, "list"),
                        creditLoadHalfReocrdsMDL.class);
        // Runs only outside first-entry repair; in that mode the repair is handled by the hand-off
        // to FastChargeNfcFirstRepairActivity.
        if (!isFirstEnterHaveHalfRecord && !isNfcFirstEnterNeedRepair) {//第一次是不需要这个去进行校验的,同一页面的可以进行这个校验
            if (mList != null && mList.size() > 0) {
                //有半流水的去修复
                mLoadMount = mList.get(0).getSuppleAmount();
                isRepair = true;
                fastChargeSelectChargeAmountFragment.money = mList.get(0).getSuppleAmount();
                fastChargeSelectChargeAmountFragment.showRepairTip();
                showLongToastCenter("存在半流水，进行圈存校验");
                isNormalQuanCunNotNeedCreditLoadCheck = false;
                get_REQ_TRANSCEIVE_DATA_GET_0015();//进行圈存校验
            } else {
                isRepair = false;
                showLongToastCenter("当前没有半流水，查询当前卡片余额");
                LogUtils.LogError("devtag", "查询当前卡片余额，单纯去查，用于比对是否已经圈成功该笔");
                //没有需要修复的
                isJustGetCardBalance = true;
                if (!readCard(REQ_READ_CARD_BANLANCE, FastChargeByNfcNewActivity.this)) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                    isJustGetCardBalance = false;
                }
            }
        } else {
            LogUtils.LogError("devtagFast", "Nfc的已经在新的Activity处理，按理来说不会进入这个地方");
        }
    }

    @Override
    public void onReadEvent(int REQ_BUSINESS, SPEC.EVENT event, Object... objs) {
        if (event == SPEC.EVENT.ERROR) {
            showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "(" + objs[0] + ")");
            dismissTransferDialog();
        }
        String cardNo;
        if (REQ_BUSINESS == REQ_READ_CARD) {
            if (event == SPEC.EVENT.SUCCESS) {
                mPCard = (PCard) objs[0];
                if (mPCard != null) {
                    LogUtils.e("pCard.toString() = " + mPCard.toString());
                }
                cardNo = mPCard != null ? mPCard.getSn()
                        + mPCard.getCardNumber() : "";
                // remainCardNumber holds the card this screen works on, and a read of any other
                // card closes the screen. A null card gives an empty number and is ignored.
                if (!TextUtils.isEmpty(cardNo) && !cardNo.equals(remainCardNumber)) {
                    showLongToastCenter("换卡请退出当前页面，重新贴卡获取卡状态");
                    cancelHandlerWait(null);
                    finish();
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) objs[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "*错误(" + resultCode + ")");
                dismissTransferDialog();
            }
        } else if (REQ_BUSINESS == REQ_TRANSCEIVE_DATA_GET_0015) {
            if (event == SPEC.EVENT.SUCCESS) {
                pCardResult = (String) objs[0];
                LogUtils.e("result:" + pCardResult);

                // A positive cardAccountMoney, set by the card-account query, overrides the
                // fragment's amount; for example 5000 becomes "50.0".
                if (cardAccountMoney > 0) {
                    mLoadMount = String.valueOf(cardAccountMoney / 100);
                } else {
                    mLoadMount = fastChargeSelectChargeAmountFragment.money;
                }

                // Amount to hex, zero-padded to 8 characters. "0.01" → 0.01 ×100 → "1.0" → 1 → "1"
                // → "00000001"; "50.0" → 50.00 ×100 → 5000 → "1388" → "00001388". The cast to int
                // drops any fraction left after the two-place rounding.
                String mount = new BigDecimal(mLoadMount).setScale(2,
                        BigDecimal.ROUND_HALF_UP).multiply(
                        new BigDecimal(100)).doubleValue() + "";
                mount = Integer.toString((int) Double.parseDouble(mount), 16);
                if (mount.length() < 8) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0, count = 8 - mount.length(); i < count; i++)
                        builder.append("0");
                    builder.append(mount);
                    mount = builder.toString();
                }
                LogUtils.i("充值金额（单位分）十六进制：" + mount);
                // The padded amount is inserted into a fixed command string. The reply returns as
                // REQ_TRANSCEIVE_DATA_INIT_STORE.
                String instructions = "802001" + "0B" + "0020000006" + "31323334353602" + "11" +
                        "805000" + "02" + "0B01" + mount + "1122334455661" + "0";
                LogUtils.i("instructions:" + instructions);

                if (!sendTlvCmd(REQ_TRANSCEIVE_DATA_INIT_STORE, instructions, FastChargeByNfcNewActivity.this)) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) objs[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "*错误(" + resultCode + ")");
                dismissTransferDialog();
            }
        } else if (REQ_BUSINESS == REQ_TRANSCEIVE_DATA_INIT_STORE) {
            if (event == SPEC.EVENT.SUCCESS) {
                String result = (String) objs[0];
                LogUtils.e("result REQ_TRANSCEIVE_DATA_INIT_STORE:" + result);
                // During first-entry repair every init reply is verified with creditLoadCheck.
                // Otherwise the reply is cached, and the flag set by onQuanCunStep decides between
                // creditLoad and creditLoadCheck.
                if (isFirstEnterHaveHalfRecord || isNfcFirstEnterNeedRepair) {
                    creditLoadCheck(mPCard, result);
                } else {
                    //缓存圈存初始化结果
                    pCardResult = result;
                    if (isNormalQuanCunNotNeedCreditLoadCheck) {
                        isNormalQuanCunNotNeedCreditLoadCheck = false;
                        // A reply shorter than 48 characters cannot supply mCardSern, random and
                        // mac1, so the load stops and the user is asked to present the card again
                        // on this page.
                        if (result.length() >= 48) {
                            mCardSern = result.substring(24, 28);
                            random = result.substring(32, 40);
                            mac1 = result.substring(40, 48);

                            loadTime = new SimpleDateFormat("yyyyMMddHHmmss")
                                    .format(new Date());

                            LogUtils.LogError("devtagFastNfc", "FastCahrge - 圈存时间loadTime:" + loadTime + ",depositSern = " + depositSern);
                            // Both the card's balance string and the multiplyHundred form of
                            // mLoadMount are parsed as int and added. The balance read compares
                            // the card with this sum.
                            mExpeceBalance = Integer.parseInt(mPCard.getBalance()) + Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));
                            doNextTransferTips(7);
                            doCreditLoadFormCardAccount(depositSern, result);
                        } else {
                            DialogHelper.endLoading();
                            dismissTransferDialog();

                            showLongToastCenter("圈存初始化失败（结果码" + result + "），请重试");

                            showTipDialog("NFC和卡片已经断开连接，请在本页面重新贴卡，贴卡后请确认没有弹出“读卡失败”字样提示后再进行圈存");
                        }

                        // Returns so that a normal load does not also fall through to
                        // creditLoadCheck.
                        return;
                    }
                    creditLoadCheck(mPCard, result);
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) objs[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "*错误(" + resultCode + ")");
                dismissTransferDialog();
            }
        } else if (REQ_BUSINESS == REQ_TRANSCEIVE_DATA_STORE) {
            if (event == SPEC.EVENT.SUCCESS) {
                List<String> results = (List<String>) objs[0];
                LogUtils.e("result REQ_TRANSCEIVE_DATA_STORE:" + results.toString());
                // A write reply shorter than 8 characters is treated as a read error. Otherwise
                // its first 8 characters are kept as mTac, and the balance is read again so that
                // creditLoadConfirm can report it.
                if (results.get(0).length() < 8) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                    dismissTransferDialog();
                } else {
                    mTac = results.get(0).substring(0, 8);
                    if (!readCard(REQ_READ_CARD_BANLANCE, FastChargeByNfcNewActivity.this)) {
                        showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                    }
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) objs[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "*错误(" + resultCode + ")");
                dismissTransferDialog();
            }
        } else if (REQ_BUSINESS == REQ_READ_CARD_BANLANCE) {
            if (event == SPEC.EVENT.SUCCESS) {
                mPCard = (PCard) objs[0];
                LogUtils.e(mPCard.toString());

                // Nothing is done with the balance during first-entry repair.
                if (isFirstEnterHaveHalfRecord || isNfcFirstEnterNeedRepair) {

                } else {
                    if (CurrApplication.user != null) {
                        String key = CurrApplication.user.getKey();
                        String token = CurrApplication.user.getToken();
                        LogUtils.i("key:" + key);
                        LogUtils.i("secret:" + (token != null ? "***" : "null"));
                        String balance = EtcUtils.divideHundred(mPCard.getBalance());

                        // Example: if getBalance was 1000 and multiplyHundred of the amount gave
                        // "500", mExpeceBalance is 1500. A re-read of 1500 sends "00", while 1000
                        // or any other value sends "14".
                        int balanceInt = Integer.parseInt(mPCard.getBalance());
                        String balanceFlag = (balanceInt == mExpeceBalance) ? "00"
                                : "14";//计算的金钱与卡片金额校验flag

                        if (isJustGetCardBalance) {
                            isJustGetCardBalance = false;
                            // Compares at two decimals. With shouldCardMoney 60.0 and balance
                            // "10.00", 60.00 > 10.00, so the user is told to write the card again.
                            // With balance "60.00" or more, the screen closes after 1000 ms.
                            boolean isNeedAgain = (BigDecimal.valueOf(shouldCardMoney).setScale(2, BigDecimal.ROUND_HALF_UP)
                                    .compareTo(BigDecimal.valueOf(Double.valueOf(balance)).setScale(2, BigDecimal.ROUND_HALF_UP)) > 0) ? true : false;
                            if (isNeedAgain) {
                                LogUtils.LogError("devtagFastNfc", "预存没有到卡上，需要告知用户");
                                showTipDialog(getResources().getString(R.string.text_need_write_card_again));
                            } else {
                                showLongToastCenter("已经圈存入卡片中，正在退出快充...");
                                handlerWait.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelHandlerWait(null);
                                        finish();
                                    }
                                }, 1000);
                            }
                        } else {//流程继续
                            // Normal path: confirms the load with mEtcTradeNo, the flag, mTac and
                            // the new balance; the reply arrives as "creditLoadConfirm".
                            LogUtils.i("调接口creditLoadConfirm");
                            RequestParams params = NfcDepositWs.getcreaditLoadConfirmParams(key, token, mEtcTradeNo, balanceFlag, mTac, balance);
                            doAllUrlRequest(NfcDepositWs.https_url + "mPay.do", params, "creditLoadConfirm");
                        }
                    } else {
                        LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                    }
                }
            } else if (event == SPEC.EVENT.ERROR) {
                int resultCode = (int) objs[0];
                LogUtils.e("resultCode:" + resultCode);
                showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "*错误(" + resultCode + ")");
                dismissTransferDialog();
            }
        }
    }

    /**
     * 下发读取0015文件的指令
     */
    private void get_REQ_TRANSCEIVE_DATA_GET_0015() {
        // The command is sent only when showNfcProblemDialog() returns true. Otherwise a
        // getNfcStatus() of 0 gives the NFC-off toast and nothing is sent. The reply returns as
        // REQ_TRANSCEIVE_DATA_GET_0015.
        if (showNfcProblemDialog()) {
            if (!sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015,
                    "8010810700A40000021001020500B095002B",
                    FastChargeByNfcNewActivity.this)) {
                showShortToastCenter(getString(R.string.info_nfc_read_card_error));
            }
        } else {
            if (getNfcStatus() == 0) {
                showShortToastCenter("NFC功能未开启");
            }
        }
    }

    // 圈存校验
    private void creditLoadCheck(final PCard pCard, String result) {
        if (!TextUtils.isEmpty(result) && result.length() >= 48) {
            mCardSern = result.substring(24, 28);
            random = result.substring(32, 40);
            mac1 = result.substring(40, 48);
            loadTime = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(new Date());

            LogUtils.LogError("devtagFastNfc", "首次校验时间loadTime:" + loadTime);

            if (CurrApplication.user != null) {
                try {
                    // In first-entry repair the amount checked is firstEnterRepairMoney, not the
                    // fragment's. If the sum cannot be parsed, the stack trace is printed and
                    // mExpeceBalance keeps its old value.
                    if (isFirstEnterHaveHalfRecord || isNfcFirstEnterNeedRepair) {
                        mLoadMount = firstEnterRepairMoney;
                    }
                    mExpeceBalance = Integer.parseInt(pCard.getBalance()) + Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The check request is sent 1000 ms later on handlerWait and tagged
                // "creditLoadCheck"; loadTime stays as set above, not as of the send.
                handlerWait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams params = NfcDepositWs.creditLoadCheckParams(key, secret, pCard.getSn() + pCard.getCardNumber(),
                                mCardSern, EtcUtils.divideHundred(pCard.getBalance()), mLoadMount,
                                random, mac1, loadTime);

                        doAllUrlRequest(NfcDepositWs.https_url + "mPay.do", params, "creditLoadCheck");
                        LogUtils.i("调接口creditLoadCheck");
                    }
                }, 1000L);
            } else {
                DialogHelper.endLoading();
                dismissTransferDialog();
                showLongToastCenter("圈存初始化失败（结果码" + result + "），请重试");
            }
        }
    }

    @Override
    public boolean isOpenNfc() {
        return true;
    }

    @Override
    public void OnHttpNetWork(String result) {
        DialogHelper.endLoading();
        dismissTransferDialog();
    }

    @Override
    public void OnHttpFailure(String result) {
        DialogHelper.endLoading();
        dismissTransferDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is handled. Code 1000 comes back from the ccbpay page and opens the
        // wait-for-result page; code 1001 comes back from first-entry repair, whose repairCode is
        // only logged before this screen closes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                LogUtils.LogError("devtag", "REQUEST_CODE_CCB_PAY - Nfc");
                DialogHelper.endLoading();
                goToWaitingPayResultPage(key, secret, etcTradeNo);
            } else if (requestCode == 1001) {
                int repairCode = intent.getIntExtra("repairCode", 0);
                LogUtils.LogError("devtag", "repairCode = " + repairCode);
                hideTipDialog();
                cancelHandlerWait(null);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.LogError("devtagFastBle", "step = " + step + ",subStepCursor = " + fastChargeSelectChargeAmountFragment.subStepCursor);
        // For connectType 1, an open transfer dialog is closed first and nothing else happens.
        // Otherwise the action depends on step and subStepCursor.
        if (connectType == 1) {
            if (isTransferDialogShowing()) {
                LogUtils.LogError("devtag", "CONNECT_TYPE_NFC - isTransferDialogShowing() = true");
                dismissTransferDialog();
            } else {
                if (step == 1) {
                    switch (fastChargeSelectChargeAmountFragment.subStepCursor) {
                        // Before payment the screen closes at once, after clearing depositSern so
                        // no later load uses a stale serial.
                        case 0:
                            depositSern = "";
                            LogUtils.LogError("devtagBleFastBle", "onBackPressed() - finish() - 取消连接状态");
                            cancelHandlerWait(null);
                            finish();
                            break;
                        case 1:
                            // While payment is pending, account-balance mode with refunds enabled
                            // asks for a refund when isPaySuccess is already set, and otherwise
                            // warns that leaving gives up the refund; other modes get a plain
                            // leave dialog.
                            if (payType.equals("-1") && fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney) {
                                if(isPaySuccess) {
                                    showRechargeNeedToReturnMoney("圈存未完成的，账户余额代充方式需发起退款流程");
                                }else{
                                    showGoOutDialog("充值中建议等待，代充模式退出快充页面将无法发起退款流程，确认退出", false);
                                }
                            } else {
                                showGoOutDialog(getResources().getString(R.string.text_sure_go_out_not_waiting_pay_result), false);
                            }
                            break;
                        case 2:
                            // At subStepCursor 2 (paid but not loaded), account-balance mode with
                            // refunds enabled asks for a refund; other modes ask whether to leave
                            // without loading.
                            if (payType.equals("-1") && fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney) {
                                showRechargeNeedToReturnMoney("圈存未完成的，账户余额代充方式需发起退款流程");
                            } else {
                                showGoOutDialog(getResources().getString(R.string.text_sure_go_out_not_quan_chun), false);
                            }
                            break;
                    }
                } else if (step >= 2) {
                    // From step 2 onward the back key closes the screen directly; a step below 1
                    // uses the default back handling.
                    cancelHandlerWait(null);
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }
}
