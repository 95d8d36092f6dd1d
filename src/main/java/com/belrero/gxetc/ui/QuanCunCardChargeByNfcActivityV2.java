/*
 * Runs an NFC card top-up as a chain of card commands and server calls, where each step starts
 * from the callback of the one before. A card read and a first command lead to an init-for-load
 * command. Its reply supplies a serial, a random value and mac1, which go to the server in a
 * creditLoadCheck request and then a creditLoad request. The creditLoad reply gives mac2, a time
 * and a trade number, which build the store command. The store reply yields the TAC; the balance
 * is then read again and compared with the expected one, and creditLoadConfirm reports the
 * outcome. Fields such as mac1, random, mCardSern, loadTime, mEtcTradeNo, mTac and mExpeceBalance
 * carry values between these steps, so they must run in this order against one card.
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

public class QuanCunCardChargeByNfcActivityV2 extends QuanCunCardChargeActivityV2
        implements ReaderListener {

    public static final String EXTRA_NFC_TAG = "NFC_TAG";
    public static final String EXTRA_PCARD = "PCARD";
    /**
     * Request codes tag each card exchange; onNextStep and onReadEvent branch on them, so every
     * value must stay distinct.
     */
    private final int REQ_READ_CARD = 1;
    private final int REQ_TRANSCEIVE_DATA_GET_0015 = 2;//将卡片连接状态置位
    private final int REQ_TRANSCEIVE_DATA_INIT_STORE = 3; //连接充值文件，并且初始化存值请求
    private final int REQ_TRANSCEIVE_DATA_STORE = 4;// 充值支付（圈存）

    private final int REQ_READ_CARD_BANLANCE = 5; //再次读取卡片余额

    /**
     * Credentials copied from CurrApplication.user before creditLoadCheck and reused as they are
     * by the later creditLoad request.
     */
    String token;
    String key;

    /**
     * Values taken from the init-for-load reply, plus the local time of that step; creditLoadCheck
     * and creditLoad both send them, so they must not change between the two calls.
     */
    private String mac1;
    private String random;
    private String mCardSern;
    private String loadTime;

    /**
     * Load amount as a decimal string in whole currency units, later scaled by 100 to cents;
     * onCreate overwrites this initial value with chargeMoney.
     */
    private String mLoadMount = "0.01";

    /**
     * Trade number from the creditLoad reply and TAC from the store reply, both passed on to
     * creditLoadConfirm.
     */
    String mEtcTradeNo;
    String mTac;

    /**
     * Card balance in cents expected after loading, checked against the balance read back after
     * the store command.
     */
    private int mExpeceBalance;

    /**
     * Forwarded to the success fragment through setHalfQuancunError when the confirm succeeds.
     */
    public boolean isHalfQuanCunRepearError =false;

    private PCard mPCard;

    /**
     * Posts the delayed step changes and the delayed finish on the thread that created the
     * activity.
     */
    Handler handlerWait = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("卡片充值");
        // The extras carry the card already read and its tag, so the NFC helper can talk to that
        // card without a new discovery.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPCard = (PCard) bundle.getSerializable(EXTRA_PCARD);
            LogUtils.e(mPCard.toString());
            Tag tag = bundle.getParcelable(EXTRA_NFC_TAG);
            getNfc().setTag(tag);
        }

        mLoadMount = chargeMoney;
        LogUtils.LogError("devtag","圈存金额："+mLoadMount);


        if(tipClickDismissDialog!=null){
            tipClickDismissDialog=null;
        }
        // A fresh dialog prompting the user to place the card again replaces any earlier instance.
        tipClickDismissDialog= new TipClickDismissDialog(this, this.getResources().getString(R.string.text_please_put_card_again));

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());
        // The read runs on the UI thread, and its outcome arrives in onReadEvent tagged
        // REQ_READ_CARD.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getNfc().readCard(intent, REQ_READ_CARD, QuanCunCardChargeByNfcActivityV2.this);// 读取卡片信息
            }
        });
    }

    @Override
    public void onNextStep(int step) {
        if (step == REQ_READ_CARD) {
            // Only the first step sends a card command, and only when showNfcProblemDialog()
            // returns true; the reply comes back in onReadEvent under
            // REQ_TRANSCEIVE_DATA_GET_0015.
            if (showNfcProblemDialog()) {
                doNextStep(step);
                if (!getNfc().sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015,
                        "8010810700A40000021001020500B095002B", this)) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                } else {
                    doNextTransferTips(7);
                }
            }
        } else if (step == REQ_TRANSCEIVE_DATA_GET_0015) {
            // These codes only advance the on-screen step; their card commands are sent from
            // onReadEvent.
            doNextStep(step);
        } else if (step == REQ_TRANSCEIVE_DATA_INIT_STORE) {
            doNextStep(step);
        }

    }

    @Override
    public void OnHttpTaskComplete(String result, String action) {
        LogUtils.i("result:" + result);
        // checkX screens the raw reply first; when it returns false, the response is dropped and
        // no further step runs.
        if (!checkX(result)) {
            return;
        }
        String url;
        RequestParams params;
        if (("creditLoad").equals(action)) {
            LogUtils.i( "NfcDepositWs.creditLoad");
            JSONObject obj = JSONObject.parseObject(result);
            if (("true").equals(FastJsonUtils.getString(obj, "result"))) {
                String mac2 = obj.getString("mac2");
                String timeStr = obj.getString("time");
                mEtcTradeNo = obj.getString("etcTradeNo");
                // Dashes, spaces and colons are stripped, so a time shaped like yyyy-MM-dd
                // HH:mm:ss becomes 14 digits; anything past 14 characters is cut off below.
                timeStr = timeStr.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");

                if (timeStr.length() > 14) {
                    timeStr = timeStr.substring(0, 14);
                }

                // The store command is a fixed prefix, the 14-digit time, mac2 and a fixed suffix,
                // in that order; sendCmds returns its replies as a list under
                // REQ_TRANSCEIVE_DATA_STORE.
                String cmd = "805200000B" + timeStr + mac2 + "04";

                LogUtils.e("cmd:" + cmd);
                doNextTransferTips( 5);
                getNfc().sendCmds(REQ_TRANSCEIVE_DATA_STORE, new String[]{cmd}, this);
            } else {
                // A false result ends the flow: the server message, if any, is shown and the
                // progress dialog is closed.
                String message = FastJsonUtils.getString(obj, "message");
                if (!TextUtils.isEmpty(message)) {
                    showShortToastCenter(message);
                }
                dismissTransferDialog();
            }
        } else if (("creditLoadCheck").equals(action)) {
            JSONObject obj = JSONObject.parseObject(result);
            if (("true").equals(FastJsonUtils.getString(obj, "result"))) {
                // In repair mode, isQuancunSuccess is set so that a later card error closes the
                // page. Either way creditLoad is requested at once, and the 500 ms delay only
                // changes which step is shown.
                if(isRepair){
                    isQuancunSuccess=true;
                    doNextTransferTips( 8);
                    showLongToastCenter("半条流水修复中,正在重新写卡，请稍后...");
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doNextTransferTips(7);
                            LogUtils.LogError("devtag","等待重新圈存到卡上");
                        }
                    }, 500);
                }else{
                    doNextTransferTips( 7);
                }
                LogUtils.LogError("devtag","调接口creditLoad");
                // Sends the same serial, random value, mac1 and loadTime as creditLoadCheck, plus
                // creditOrderNo; the reply is handled in the creditLoad branch above.
                params = NfcDepositWs.getCreidLoadParams(key, token,
                        mPCard.getSn() + mPCard.getCardNumber(), mCardSern,
                        EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1,
                        loadTime, creditOrderNo, "", "");
                url = NfcDepositWs.https_url + "mPay.do";
                doAllUrlRequest(url, params, "creditLoad");
            } else {
                String message = FastJsonUtils.getString(obj, "message");
                if (!TextUtils.isEmpty(message)) {
                    showShortToastCenter(message);
                }
                dismissTransferDialog();
            }
        }else if(("creditLoadConfirm").equals(action)){
            LogUtils.LogError("devtag","NfcDepositWs.creaditLoadConfirm "+"isHalfQuanCunRepearError = "+isHalfQuanCunRepearError);
            JSONObject obj = JSONObject.parseObject(result);
            if (("true").equals(FastJsonUtils.getString(obj, "result"))) {
                //圈存成功
                isQuancunSuccess=true;
                dismissTransferDialog();
                quancunSuccessFragment.setHalfQuancunError(isHalfQuanCunRepearError);
                quancunSuccessFragment.setCardNumber(cardNumber);
                quancunSuccessFragment.setChargeMoney(mLoadMount);
                quancunSuccessFragment.setCardMoney(EtcUtils.divideHundred(mPCard.getBalance()));
                doNextStep(2);
            } else {
                String message = FastJsonUtils.getString(obj, "message");
                if (!TextUtils.isEmpty(message)) {
                    showShortToastCenter(message);
                }
                dismissTransferDialog();
            }

        }
    }

    @Override
    public void onReadEvent(int cmdtag, SPEC.EVENT eventType, Object... args) {
        // Any card error shows its code and closes the dialog. Once a load has been marked
        // successful, the page finishes after 1.5 s, and the per-command handling below is
        // skipped.
        if (eventType == SPEC.EVENT.ERROR) {
            showShortToastCenter(
                    getString(R.string.info_nfc_read_card_error) + "(" + args[0] + ")");
            dismissTransferDialog();
            if(isQuancunSuccess){
                showLongToastCenter("读取卡片失败，即将退出页面，请重新进行圈存");
                handlerWait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
                return;
            }
        }
        if (cmdtag == REQ_READ_CARD) {
            if (eventType == SPEC.EVENT.SUCCESS) {
                // This card replaces the one passed in the intent extras.
                mPCard = (PCard) args[0];
                LogUtils.e(mPCard.toString());
            } else if (eventType == SPEC.EVENT.ERROR) {
                LogUtils.e("resultCode:" + args[0]);
            }
        } else if (cmdtag == REQ_TRANSCEIVE_DATA_GET_0015) {// 将卡片连接状态置位
            if (eventType == SPEC.EVENT.SUCCESS) {
                String result = (String) args[0];
                LogUtils.e("result:" + result);

                // 计算出金额，将金额的十进制转十六进制
                BigDecimal loadMount = new BigDecimal(mLoadMount);
                // Example: "12.5" becomes 12.50, times 100 gives 1250.00, then int 1250 and
                // lowercase hex "4e2", which padding turns into "000004e2".
                loadMount = loadMount.setScale(2, BigDecimal.ROUND_HALF_UP);
                loadMount = loadMount.multiply(new BigDecimal(100));
                double dob = loadMount.doubleValue();
                int loadMountInt = (int) dob;
                String mLoadMountHex = Integer.toString(loadMountInt, 16); // 圈存金额，十六进制

                // 高位补0到八位
                if (mLoadMountHex.length() < 8) {
                    int length = (8 - mLoadMountHex.length());
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < length; i++) {
                        sb.append("0");
                    }
                    sb.append(mLoadMountHex);
                    mLoadMountHex = sb.toString();
                }
                LogUtils.i("充值金额（单位分）十六进制：" + mLoadMountHex);

                // The padded amount is spliced into a fixed command string, and sendTlvCmd reports
                // the reply under REQ_TRANSCEIVE_DATA_INIT_STORE.
                String instructions = "8020010B00200000063132333435360211805000020B01"
                        + mLoadMountHex + "11223344556610";

                LogUtils.i("instructions:" + instructions);
                if (!getNfc().sendTlvCmd(REQ_TRANSCEIVE_DATA_INIT_STORE, instructions, this)) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            } else if (eventType == SPEC.EVENT.ERROR) {
                LogUtils.e("resultCode:" + args[0]);
            }
        } else if (cmdtag == REQ_TRANSCEIVE_DATA_INIT_STORE) {// 连接充值文件，并且初始化存值请求
            if (eventType == SPEC.EVENT.SUCCESS) {
                String result = (String) args[0];
                LogUtils.e("result req_transceive_data_init_store:" + result);
                // 从响应中取出充值流水号、随机数和mac1（8位），作为发送给服务端的请求参数
                if (result.length() >= 48) {
                    mCardSern = result.substring(24, 28);

                    random = result.substring(32, 40);
                    mac1 = result.substring(40, 48);
                    // loadTime is the phone's local time as 14 digits and is sent unchanged in
                    // both server requests.
                    loadTime = new SimpleDateFormat("yyyyMMddHHmmss")
                            .format(new Date());
                    LogUtils.i("loadTime:" + loadTime);
                    getSharedPreferences(GlobalData.File_Login_Name, 0);
                    if (CurrApplication.user != null) {
                        key = CurrApplication.user.getKey();
                        token = CurrApplication.user.getToken();
                        String url;

                        try{
                            // The balance before loading plus the load amount scaled by
                            // EtcUtils.multiplyHundred, both parsed as integers, gives the balance
                            // the card should show after the store.
                            mExpeceBalance= Integer.parseInt(mPCard.getBalance())+Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        LogUtils.LogError("devtag","调接口creditLoadCheck");
                        doNextTransferTips( 9);
                        RequestParams params = NfcDepositWs.creditLoadCheckParams(key, token,
                                mPCard.getSn() + mPCard.getCardNumber(), mCardSern,
                                EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, random, mac1,
                                loadTime);
                        url = NfcDepositWs.https_url + "mPay.do";
                        doAllUrlRequest(url, params, "creditLoadCheck");
                    } else {
                        LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                    }

                }
            } else if (eventType == SPEC.EVENT.ERROR) {
                LogUtils.e("resultCode:" + args[0]);
            }
        } else if (cmdtag == REQ_TRANSCEIVE_DATA_STORE) {// 充值支付（圈存）
            if (eventType == SPEC.EVENT.SUCCESS) {
                List<String> result = (List<String>) args[0];
                LogUtils.e("result REQ_TRANSCEIVE_DATA_STORE:" + result.toString());
                // The TAC is the first 8 characters of the first reply; a shorter reply ends the
                // flow with an error toast.
                if (result.get(0).length() < 8) {
                    dismissTransferDialog();
                    showShortToastCenter("圈存错误（" + result.toString() + "），请读卡重试");
                    return;
                }
                mTac = result.get(0).substring(0, 8);

                // 圈存完成后再次读取卡片余额
                int cmd = REQ_READ_CARD_BANLANCE;
                // This read uses no new intent, so the card must still be in the field after the
                // store command.
                if (!getNfc().readCard(cmd, this)) {
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }

            } else if (eventType == SPEC.EVENT.ERROR) {
                LogUtils.e("resultCode:" + args[0]);
            }
        } else if (cmdtag == REQ_READ_CARD_BANLANCE) {// 再次读取卡片余额
            if (eventType == SPEC.EVENT.SUCCESS) {
                mPCard = (PCard) args[0];
                LogUtils.e(mPCard.toString());
                if (CurrApplication.user != null) {
                    String key = CurrApplication.user.getKey();
                    String token = CurrApplication.user.getToken();

                    // For example, if mExpeceBalance is 2250 and the card now reads 2250, "00" is
                    // sent; any other reading sends "14".
                    String resultCode = "00";
                    String balance = EtcUtils.divideHundred(mPCard.getBalance());

                    // 余额与预期不符时上报结果码14
                    if (Integer.parseInt(mPCard.getBalance()) != mExpeceBalance) {
                        resultCode = "14";
                    }

                    String url;
                    LogUtils.i("调接口creditLoadConfirm");
                    // The confirm carries the trade number from creditLoad, the TAC from the store
                    // and the balance read back, and its reply is handled in the creditLoadConfirm
                    // branch.
                    RequestParams params = NfcDepositWs.getcreaditLoadConfirmParams(key, token,
                            mEtcTradeNo, resultCode, mTac, balance);
                    url = NfcDepositWs.https_url + "mPay.do";
                    doAllUrlRequest(url, params, "creditLoadConfirm");
                } else {
                    LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                }

            } else if (eventType == SPEC.EVENT.ERROR) {
                LogUtils.e("resultCode:" + args[0]);
            }
        }
    }

    @Override
    public void OnHttpNetWork(String action) {
        // Network problems and failed requests only close the progress dialog; nothing is retried
        // here, so the user starts again from a card read.
        dismissTransferDialog();
    }


    @Override
    public void OnHttpFailure(String action) {
        dismissTransferDialog();
    }

    @Override
    public boolean isOpenNfc() {
        // Always reports NFC as in use for this screen.
        return true;
    }

    @Override
    public void onGetCardNum(int cardNum) {

    }

    /**
     * Prompt dialog created in onCreate.
     */
    TipClickDismissDialog tipClickDismissDialog=null;

}
