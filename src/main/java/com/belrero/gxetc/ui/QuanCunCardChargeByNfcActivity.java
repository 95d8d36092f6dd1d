/*
 * Runs the card top-up for a stored-value card over NFC as a chain of asynchronous card exchanges
 * and HTTP calls, each started by the callback of the one before. onNextStep sends the first card
 * command. onReadEvent handles each card reply by its request id, and OnHttpTaskComplete handles
 * each server reply by its task key. The server flow is creditLoadCheck, then creditLoad, then
 * creditLoadConfirm. Fields such as mCardSern, random, mac1, loadTime, mExpeceBalance, mEtcTradeNo
 * and mTac carry values from one step to a later one, so each step relies on the earlier ones
 * having run in order.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.webservice.NfcDepositWs;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class QuanCunCardChargeByNfcActivity extends QuanCunCardChargeActivity implements ReaderListener {

    /**
     * Request ids passed with each card operation so that onReadEvent can tell which reply it is
     * receiving.
     */
    private final int REQ_READ_CARD = 1;
    private final int REQ_TRANSCEIVE_DATA_GET_0015 = 2;
    private final int REQ_TRANSCEIVE_DATA_INIT_STORE = 3;
    private final int REQ_TRANSCEIVE_DATA_STORE = 4;
    private final int REQ_READ_CARD_BANLANCE = 5;

    public static final String EXTRA_PCARD = "PCARD";
    private PCard mPCard;
    public static final String EXTRA_NFC_TAG = "NFC_TAG";
    /**
     * This default only holds until onCreate, which overwrites it with the inherited chargeMoney.
     */
    private String mLoadMount = "0.01";//圈存金额
    private String mCardSern;
    private String random;
    private String mac1;
    private String loadTime;
    /**
     * Balance the card should report after the load, in the same integer units as
     * PCard.getBalance(). It is set during the init step and compared after the balance re-read.
     */
    private int mExpeceBalance;//期望的余额
    String token;
    String key;
    String mEtcTradeNo;
    String mTac;

    TipClickDismissDialog tipClickDismissDialog = null;
    Handler handlerWait = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("卡片充值");

        // The card and the NFC tag come from the launching intent; handing the tag to the NFC
        // helper lets later commands reach that card without a new scan.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPCard = (PCard) bundle.getSerializable(EXTRA_PCARD);// 获取传入的PCard
            LogUtils.e(mPCard.toString());
            Tag tag = (Tag) bundle.getParcelable(EXTRA_NFC_TAG);// 获取传入的Tag
            getNfc().setTag(tag);
        }
        mLoadMount = chargeMoney;
        LogUtils.i("圈存金额："+mLoadMount);

        if(tipClickDismissDialog != null){
            tipClickDismissDialog = null;
        }
        // A new dialog is built on every onCreate, replacing any earlier instance.
        tipClickDismissDialog = new TipClickDismissDialog(this,getResources().getString(R.string.text_please_put_card_again));

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());
        // The card read is posted to the UI thread; its result arrives in onReadEvent under
        // REQ_READ_CARD and replaces mPCard.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getNfc().readCard(intent, REQ_READ_CARD, QuanCunCardChargeByNfcActivity.this);
            }
        });
    }

    @Override
    public void onNextStep(int currentStep) {
        // Only step 1 touches the card. Steps 2 and 3 just advance the inherited step display.
        if (currentStep == 1) {
            boolean result = showNfcProblemDialog();
            // The transfer tip is shown whether or not the check above returned true, but the card
            // command is sent only when it did.
            doNextTransferTips(1);
            LogUtils.LogError("lenita", "111111");

            if (result == true) {
                doNextStep(currentStep);

                // Opens the exchange; the reply is handled in onReadEvent under
                // REQ_TRANSCEIVE_DATA_GET_0015.
                boolean result2 = getNfc()
                        .sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015, "8010810700A40000021001020500B095002B", this);
                if (!result2) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                } else {
                    LogUtils.LogError("lenita", "读卡成功");
                }
            }
        } else if (currentStep == 2) {
            doNextStep(currentStep);

        } else if (currentStep == 3) {
            doNextStep(currentStep);
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String taskKey) {

        LogUtils.i("result:" + result);

        // When checkX rejects the response, the method returns here and leaves the transfer dialog
        // as it is.
        if (checkX(result) == false)
            return;

        if ("creditLoad".equals(taskKey)) {//返回圈存请求结果
            LogUtils.i("NfcDepositWs.creditLoad");
            JSONObject jResult = JSONObject.parseObject(result);
            boolean isSuccess = "true".equals(FastJsonUtils.getString(jResult,
                    "result"));
            if (isSuccess) {

                String mac = jResult.getString("mac2");
                String time = jResult.getString("time");

                mEtcTradeNo = jResult.getString("etcTradeNo");
                // Strips separators and keeps at most 14 characters, so a server time shaped like
                // "yyyy-MM-dd HH:mm:ss" becomes a 14-digit "yyyyMMddHHmmss" string for the
                // command.
                time = time.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
                time = time.length() > 14 ? time.substring(0, 14) : time;
                String loadCommand = "805200000B" + time + mac + "04";
                LogUtils.e("cmd:" + loadCommand);

                doNextTransferTips(5);
                LogUtils.LogError("lenita", "555555");


                // The card's reply comes back in onReadEvent under REQ_TRANSCEIVE_DATA_STORE,
                // where the first response supplies mTac.
                getNfc().sendCmds(REQ_TRANSCEIVE_DATA_STORE, new String[]{loadCommand}, this);
            } else {
                String msg = FastJsonUtils.getString(jResult,
                        "message");
                if (!TextUtils.isEmpty(msg)) {
                    showShortToastCenter(msg);
                }
                dismissTransferDialog();
            }

        } else if ("creditLoadCheck".equals(taskKey)) {
            JSONObject jResult = JSONObject.parseObject(result);
            boolean isSuccess = "true".equals(FastJsonUtils.getString(jResult, "result"));
            if (isSuccess) {
                // In repair mode the tip changes from 8 to 7 after 500 ms. The creditLoad request
                // below is still sent at once, without waiting for that delay.
                if (isRepair) {
                    doNextTransferTips(8);
                    LogUtils.LogError("lenita", "888888");
                    showLongToastCenter("半条流水修复中,正在重新写卡，请稍后...");
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doNextTransferTips(7);
                            LogUtils.LogError("lenita", "777777半流水");
                            LogUtils.LogError("lenita", "等待重新圈存到卡上");
                        }
                    }, 500);
                } else {
                    doNextTransferTips(7);
                    LogUtils.LogError("lenita", "777777正在圈");
                }

                // Sends the same card values gathered in the init step (serial, random, mac1,
                // loadTime) that were sent to creditLoadCheck, plus creditOrderNo; the reply is
                // handled in the creditLoad branch above.
                RequestParams params = NfcDepositWs.getCreidLoadParams(key, token, mPCard.getSn() + mPCard.getCardNumber(), mCardSern, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1, loadTime, creditOrderNo, "", "");
                String site = NfcDepositWs.https_url + "mPay.do";
                doAllUrlRequest(site, params, "creditLoad");
                LogUtils.i("调接口creditLoad");

            } else {
                String msg = FastJsonUtils.getString(jResult,
                        "message");
                if (!TextUtils.isEmpty(msg)) {
                    showShortToastCenter(msg);
                }
                dismissTransferDialog();
            }

        } else if ("creditLoadConfirm".equals(taskKey)) {//返回圈存确认请求结果
            LogUtils.i("NfcDepositWs.creaditLoadConfirm");
            JSONObject jResult = JSONObject.parseObject(result);
            boolean isSuccess = "true".equals(FastJsonUtils.getString(jResult,
                    "result"));
            if (isSuccess) {
                // The load counts as done only after the server confirms. The success fragment
                // then shows the card balance from the re-read done just before the confirm.
                isQuancunSuccess = true;
                dismissTransferDialog();
                doNextStep(2);
                quancunSuccessFragment.setCardNumber(cardNumber);
                quancunSuccessFragment.setChargeMoney(mLoadMount);
                quancunSuccessFragment.setCardMoney(EtcUtils.divideHundred(mPCard.getBalance()));
            } else {
                String msg = FastJsonUtils.getString(jResult,
                        "message");
                if (!TextUtils.isEmpty(msg)) {
                    showShortToastCenter(msg);
                }
                dismissTransferDialog();
            }
        }
    }

    @Override
    public void onReadEvent(int reqId, SPEC.EVENT event, Object... datas) {

        // Any error, whatever the request id, shows a toast and closes the transfer dialog; the
        // per-request branches below only log the code.
        if (SPEC.EVENT.ERROR == event) {
            showShortToastCenter(getString(R.string.info_nfc_read_card_error) + "(" + datas[0] + ")");
            dismissTransferDialog();
        }

        if (reqId == REQ_READ_CARD) {
            if (SPEC.EVENT.SUCCESS == event) {
                mPCard = (PCard) datas[0];
                LogUtils.e(mPCard.toString());
            } else if (    SPEC.EVENT.ERROR == event) {
                LogUtils.e("resultCode:" + datas[0]);

            }
        } else if (reqId == REQ_TRANSCEIVE_DATA_GET_0015) {
            if (SPEC.EVENT.SUCCESS == event) {
                String result = (String) datas[0];
                LogUtils.e("result:" + result);

                // Converts the amount to cents and then to hex, left-padded to 8 digits. For
                // example, "0.01" is scaled to 1.00, multiplied to 1, and becomes "1" in hex,
                // padded to "00000001". A value like "12.345" rounds half-up to 12.35, giving
                // 1235, which is "4d3" in hex and "000004d3" after padding.
                double db = new BigDecimal(mLoadMount).setScale(2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).doubleValue();
                // 十六进制充值金额
                String amount = Integer.toString(Double.valueOf(db).intValue(), 16);
                if (amount.length() < 8) {
                    int cha = 8 - amount.length();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < cha; i++) {
                        sb.append("0");
                    }
                    sb.append(amount);
                    amount = sb.toString();
                }
                LogUtils.i("充值金额（单位分）十六进制：" + amount);

                // The padded amount is spliced into a fixed command; the reply is handled under
                // REQ_TRANSCEIVE_DATA_INIT_STORE.
                String instructions = "8020010B00200000063132333435360211805000020B01" + amount
                        + "11223344556610";

                LogUtils.i("instructions:" + instructions);
                boolean result2 = getNfc()
                        .sendTlvCmd(REQ_TRANSCEIVE_DATA_INIT_STORE, instructions, this);
                if (!result2) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }

            } else if (SPEC.EVENT.ERROR == event) {
                LogUtils.e("resultCode:" + datas[0]);

            }
        } else if (reqId == REQ_TRANSCEIVE_DATA_INIT_STORE) {
            if (SPEC.EVENT.SUCCESS == event) {
                String result = (String) datas[0];
                LogUtils.e("result req_transceive_data_init_store:" + result);
                // The serial, random value and mac1 are read at fixed offsets, so a reply shorter
                // than 48 characters is ignored and the flow stops here without a message or
                // dismissing the dialog.
                if (result.length() >= 48) {
                    mCardSern = result.substring(24, 28);
                    random = result.substring(32, 40);
                    mac1 = result.substring(40, 48);
                    // The local time is recorded once here and sent unchanged to both
                    // creditLoadCheck and creditLoad.
                    loadTime = new SimpleDateFormat("yyyyMMddHHmmss")
                            .format(new Date());
                    LogUtils.i("loadTime:" + loadTime);

                    getSharedPreferences(
                            GlobalData.File_Login_Name,
                            MODE_PRIVATE);
                    if (CurrApplication.user != null) {
                        key = CurrApplication.user.getKey();

                        token = CurrApplication.user.getToken();

                        LogUtils.i("key:" + key);
                        try {
                            // If either parse throws, the trace is printed and mExpeceBalance
                            // keeps its old value (0 on first use). The later balance comparison
                            // would then fail and report status "14".
                            mExpeceBalance = Integer.parseInt(mPCard.getBalance()) + Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        doNextTransferTips(9);
                        LogUtils.LogError("lenita", "999999");

                        // The card id sent to the server is the card's sn joined directly to its
                        // card number. The reply is handled in OnHttpTaskComplete under
                        // "creditLoadCheck".
                        RequestParams params = NfcDepositWs
                                .creditLoadCheckParams(key, token, mPCard.getSn()+mPCard.getCardNumber(), mCardSern, EtcUtils.divideHundred(mPCard.getBalance()),
                                        mLoadMount, random, mac1, loadTime);

                        String site = NfcDepositWs.https_url
                                + "mPay.do";
                        doAllUrlRequest(site, params,
                                "creditLoadCheck");
                        LogUtils.i("调接口creditLoadCheck");
                    } else {
                        LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");


                    }

                }

            } else if (SPEC.EVENT.ERROR == event) {
                LogUtils.e("resultCode:" + datas[0]);

            }
        } else if (reqId == REQ_TRANSCEIVE_DATA_STORE) {
            if (SPEC.EVENT.SUCCESS == event) {
                List<String> list = (List<String>) datas[0];
                LogUtils.e("result REQ_TRANSCEIVE_DATA_STORE:" + list.toString());
                // The first response must be at least 8 characters, since its first 8 are kept as
                // mTac for the confirm call. Anything shorter aborts with a toast asking the user
                // to read the card again.
                if (list.get(0).length() < 8) {
                    dismissTransferDialog();
                    showShortToastCenter("圈存错误（" + list.toString() + "），请读卡重试");
                    return;
                }
                mTac = list.get(0).substring(0, 8);

                // The card is read again so the confirm call can report the balance it actually
                // holds.
                boolean result2 = getNfc().readCard(REQ_READ_CARD_BANLANCE, this);
                if (!result2) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            } else if (SPEC.EVENT.ERROR == event) {
                LogUtils.e("resultCode:" + datas[0]);
            }

        } else if (reqId == REQ_READ_CARD_BANLANCE) {
            if (SPEC.EVENT.SUCCESS == event) {
                mPCard = (PCard) datas[0];
                LogUtils.e(mPCard.toString());

                // The key and token are read again from the current user here, and these locals
                // shadow the fields of the same names.
                if (CurrApplication.user != null) {
                    String key = CurrApplication.user.getKey();
                    String token = CurrApplication.user.getToken();
                    LogUtils.i("key:" + key);
                    String transMoney = EtcUtils.divideHundred(mPCard.getBalance());
                    // Status "00" is sent only when the re-read balance equals the expected one
                    // exactly. For example, with 1000 before and 1 added, 1001 gives diff 0, while
                    // any other value sends "14".
                    int diff = Integer.parseInt(mPCard.getBalance()) - mExpeceBalance;
                    String transStatus = "00";
                    if (diff != 0)
                        transStatus = "14";//余额不对;

                    LogUtils.i("调接口creditLoadConfirm");
                    RequestParams params = NfcDepositWs
                            .getcreaditLoadConfirmParams(key, token, mEtcTradeNo, transStatus, mTac, transMoney);
                    String site = NfcDepositWs.https_url
                            + "mPay.do";
                    doAllUrlRequest(site, params,
                            "creditLoadConfirm");
                } else {
                    LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                }

            } else if (SPEC.EVENT.ERROR == event) {
                LogUtils.e("resultCode:" + datas[0]);

            }
        }
    }

    /**
     * A network or HTTP failure on any of the three requests ends the flow by closing the transfer
     * dialog, with no retry.
     */
    @Override
    public void OnHttpNetWork(String result) {
        dismissTransferDialog();

    }

    @Override
    public void OnHttpFailure(String result) {
        dismissTransferDialog();

    }

    @Override
    public boolean isOpenNfc() {
        return true;
    }

}
