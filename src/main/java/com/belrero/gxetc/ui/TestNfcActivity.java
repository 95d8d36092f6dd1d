/*
 * Runs a test NFC top-up of a fixed amount as a chain of asynchronous steps, each tagged with its
 * own request code. A new NFC intent reads the card into mPCard. The load button then sends a card
 * command, whose success sends a second fixed command, whose reply supplies the fields for a
 * "creditLoad" server request. The server reply builds a write command for the card; that
 * command's reply yields mTac, and a fresh balance read is compared with mExpeceBalance before a
 * "creditLoadConfirm" request reports the outcome. Each step is started only from the success
 * branch of the step before it, in onReadEvent or OnHttpTaskComplete.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.webservice.NfcDepositWs;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;
import com.belrero.nfc.tools.LogTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TestNfcActivity extends BaseNfcActivity implements View.OnClickListener,ReaderListener{
    /**
     * Request codes tag each card operation so onReadEvent can tell which step a result belongs
     * to. A step's success branch issues the next code in the order 2, 3, 4, 5, with a server
     * round trip between 3 and 4.
     */
    private final int REQ_READ_CARD = 1;

    private final int REQ_TRANSCEIVE_DATA_GET_0015 = 2;
    private final int REQ_TRANSCEIVE_DATA_INIT_STORE = 3;
    private final int REQ_TRANSCEIVE_DATA_STORE = 4;

    private final int REQ_READ_CARD_BANLANCE = 5;

    /**
     * Amount to load, as a decimal string. It is sent to the server as is and converted through
     * EtcUtils.multiplyHundred when computing the expected balance.
     */
    private String mLoadMount = "0.01";
    /**
     * Last card read. It is set by the intent-driven read and replaced by the post-load balance
     * read, and the load button refuses to start while it is null.
     */
    private PCard mPCard;


    private TextView mTextView;
    private Button mBtnLoad;
    private Button mBtnShowNfcProblem;
    /**
     * First 8 characters of the first reply to the store command, sent back to the server in the
     * confirm request.
     */
    String mTac;
    /**
     * Balance the card should show after the load: the pre-load balance plus the multiplied load
     * amount. For example, parsed values 500 and 1 give 501. It keeps its old value if parsing
     * throws.
     */
    private int mExpeceBalance;
    /**
     * Trade number from a successful creditLoad reply, echoed back in the confirm request.
     */
    String mEtcTradeNo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_test_nfc);
        initView();
    }


    public void initView(){
        mBtnShowNfcProblem = (Button)findViewById(R.id.btn_show_nfc_problem);
        mBtnLoad = (Button)findViewById(R.id.btn_load);
        mTextView = (TextView)findViewById(R.id.tv_msg);

        LogTools.setDebug(true);

        // Shows the NFC problem dialog once at start; the button reopens the same dialog.
        showNfcProblemDialog();

        mBtnShowNfcProblem.setOnClickListener(this);
        mBtnLoad.setOnClickListener(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The intent is copied into a final local so the anonymous Runnable can capture it. The
        // read result arrives later in onReadEvent under REQ_READ_CARD.
        final Intent lastIntent = intent;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getNfc().readCard(lastIntent, REQ_READ_CARD, TestNfcActivity.this);
            }
        });
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // 显示NFC问题对话框
            case R.id.btn_show_nfc_problem:
                showNfcProblemDialog();
                break;
            case R.id.btn_load:
                // A card must have been read first, because later steps use mPCard's balance,
                // serial and card number.
                if(mPCard == null){
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                    break;
                }
                // First step of the load. When sendTlvCmd returns false the command was not sent,
                // so the chain stops here with a toast.
                if(!getNfc().sendTlvCmd(REQ_TRANSCEIVE_DATA_GET_0015, "8010810700A40000021001020500B095002B", TestNfcActivity.this)){
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String urlName) {
        LogUtils.i("result:" + result);
        checkX(result);

        // Replies are routed by the urlName tag that was passed to doRequest.
        if("creditLoad".equals(urlName)){
            LogUtils.i("NfcDepositWs.creditLoad");
            JSONObject jsonObject = JSONObject.parseObject(result);
            String result_state = FastJsonUtils.getString(jsonObject, "result");

            if("true".equals(result_state)){
                String mac2 = jsonObject.getString("mac2");
                String time = jsonObject.getString("time");

                mEtcTradeNo = jsonObject.getString("etcTradeNo");
                // Separators are stripped so the time becomes a run of digits, and anything beyond
                // 14 characters is dropped; a "yyyy-MM-dd HH:mm:ss" value therefore ends up as the
                // 14 digits yyyyMMddHHmmss.
                time = time.replaceAll("-","");
                time = time.replaceAll(" ","");
                time = time.replaceAll(":","");
                if(time.length() > 14){
                    time = time.substring(0,14);
                }

                // The card write command is a fixed prefix, then the 14-digit time, then the
                // server's mac2, then a fixed suffix; it is sent under REQ_TRANSCEIVE_DATA_STORE.
                String instructions = "805200000B"+time+mac2+"04";
                LogUtils.e("cmd:"+instructions);
                getNfc().sendCmds(REQ_TRANSCEIVE_DATA_STORE,new String[]{instructions},this);
            }else{
                // On failure the chain ends with nothing written to the card, and the server's
                // message is shown if it has one.
                String msg = FastJsonUtils.getString(jsonObject,"message");
                if(!TextUtils.isEmpty(msg)){
                    showShortToastCenter(msg);
                }
            }
        }else if("creditLoadConfirm".equals(urlName)){
            LogUtils.i("NfcDepositWs.creaditLoadConfirm");
            JSONObject jsonObject = JSONObject.parseObject(result);
            String result_state = FastJsonUtils.getString(jsonObject, "result");

            // The confirm reply only matters on failure, when its message is toasted; success
            // needs no further step.
            if(!"true".equals(result_state)){
                String msg = FastJsonUtils.getString(jsonObject,"message");
                if(!TextUtils.isEmpty(msg)){
                    showShortToastCenter(msg);
                }
            }
        }
    }

    @Override
    public void onReadEvent(int requestCode, SPEC.EVENT eveng, Object... objects) {
        if(eveng == SPEC.EVENT.ERROR){
            // Every error event is toasted with objects[0], whatever the request code, before the
            // per-step branches below also log it as an int.
            showShortToastCenter(getString(R.string.info_nfc_read_card_error)+"("+objects[0]+")");
        }

        if(requestCode == REQ_READ_CARD){
            if(eveng == SPEC.EVENT.SUCCESS){
                // Keeps the read card for the load button and shows its toString on screen.
                mPCard = (PCard)objects[0];
                LogUtils.e(mPCard.toString());
                mTextView.setText(mPCard.toString());
            }else if(eveng == SPEC.EVENT.ERROR){
                LogUtils.e("resultCode:"+(int)objects[0]);
            }
        }else if(requestCode == REQ_TRANSCEIVE_DATA_GET_0015){
            if(eveng == SPEC.EVENT.SUCCESS){
                String result = (String)objects[0];
                LogUtils.e("result:"+result);
                mTextView.setText(result);

                // Second step: a fixed command whose reply carries the values the server's
                // creditLoad request needs.
                String instructions = "8020010B00200000063132333435360211805000020B010000000111223344556610";

                LogUtils.i("instructions:"+instructions);
                if(! getNfc().sendTlvCmd(REQ_TRANSCEIVE_DATA_INIT_STORE, instructions, TestNfcActivity.this)){
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            }else if(eveng == SPEC.EVENT.ERROR){
                LogUtils.e("resultCode:"+(int)objects[0]);
            }
        }else if(requestCode == REQ_TRANSCEIVE_DATA_INIT_STORE){
            if(eveng == SPEC.EVENT.SUCCESS){
                String result = (String)objects[0];
                LogUtils.e("result req_transceive_data_init_store:"+result);
                mTextView.setText(result);

                //获取参数存折
                if(result.length() >= 48){
                    String cardVersion = result.substring(24,28);
                    String rand = result.substring(32,40);
                    String tradeNo = result.substring(40,48);

                    Date nowDate = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Local device time in yyyyMMddHHmmss form, sent as the load time.
                    String loadTime = dateFormat.format(nowDate);
                    LogUtils.i("loadTime:"+loadTime);

                    // The stored login key and token are needed to sign the request. If either is
                    // empty, nothing is sent and only a log line is written.
                    SharedPreferences share = getSharedPreferences(GlobalData.File_Login_Name,MODE_PRIVATE);
                    String key = share.getString(GlobalData.Login_Key,  "");
                    String secret = share.getString(GlobalData.Login_Token, "");

                    String time_key=key;
                    if(!TextUtils.isEmpty(time_key) && !TextUtils.isEmpty(secret)){
                        String signParams = SecurityUtil.generate(secret);

                        try {
                            // Computed before the request so that the post-load balance read can
                            // be compared with it.
                            mExpeceBalance = Integer.parseInt(mPCard.getBalance()) + Integer.parseInt( EtcUtils.multiplyHundred(mLoadMount));
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Sends the card identifier (serial followed by card number), the pre-load
                        // balance converted by divideHundred and the fixed load amount. The
                        // request is tagged "creditLoad" for OnHttpTaskComplete.
                        doRequest("mPay.do", NfcDepositWs.getCreidLoadParams(time_key,signParams,  mPCard.getSn()+mPCard.getCardNumber(), cardVersion, EtcUtils.divideHundred(mPCard.getBalance()), mLoadMount, rand, tradeNo, loadTime, null, "", ""), "creditLoad");

                    }else{
                        LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                    }
                }
            }else if(eveng == SPEC.EVENT.ERROR){
                LogUtils.e("resultCode:"+(int)objects[0]);
            }
        }else if(requestCode == REQ_TRANSCEIVE_DATA_STORE){
            if(eveng == SPEC.EVENT.SUCCESS){
                List<String> resultList = (List<String>)objects[0];


                LogUtils.e("result REQ_TRANSCEIVE_DATA_STORE:"+resultList.toString());
                mTextView.setText(resultList.toString());

                // Only the first reply in the list is used; its first 8 characters become mTac.
                mTac = resultList.get(0).substring(0,8);

                // Re-reads the card so the real post-load balance can be reported.
                if(!getNfc().readCard(REQ_READ_CARD_BANLANCE, TestNfcActivity.this)){
                    showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                }
            }else if(eveng == SPEC.EVENT.ERROR){
                LogUtils.e("resultCode:"+(int)objects[0]);
            }
        }else if(requestCode == REQ_READ_CARD_BANLANCE){
            if(eveng == SPEC.EVENT.SUCCESS){
                mPCard = (PCard)objects[0];
                LogUtils.e(mPCard.toString());
                mTextView.setText(mPCard.toString());

                SharedPreferences share = getSharedPreferences(GlobalData.File_Login_Name,MODE_PRIVATE);
                String key = share.getString(GlobalData.Login_Key,  "");
                String secret = share.getString(GlobalData.Login_Token, "");
                String time_key=key;
                if(!TextUtils.isEmpty(time_key) && !TextUtils.isEmpty(secret)){
                    String signParams = SecurityUtil.generate(secret);

                    String amount = EtcUtils.divideHundred(mPCard.getBalance());
                    // "00" when the new balance equals mExpeceBalance, otherwise "14". For
                    // example, an expected 501 with a read of 500 gives "14".
                    String amountState = "00";

                    if(Integer.parseInt(mPCard.getBalance()) != mExpeceBalance){
                        amountState = "14";
                    }

                    // Reports the trade number from creditLoad, the status code, mTac and the new
                    // balance back to the server.
                    doRequest("mPay.do", NfcDepositWs.getcreaditLoadConfirmParams(key,signParams,mEtcTradeNo,amountState,mTac,amount),
                            "creditLoadConfirm");

                }else{
                    LogUtils.e("TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(token)");
                }


            }else if(eveng == SPEC.EVENT.ERROR){
                LogUtils.e("resultCode:"+(int)objects[0]);
            }
        }
    }

    @Override
    public boolean isOpenNfc(){
        return true;
    }
}
