/*
 * Lets a logged-in user pick Bluetooth or NFC to read an ETC card before loading money onto it
 * from the account balance. onCreate takes a card list from the intent extras, shows the first
 * step and requests the account balance, which OnHttpTaskComplete stores in mAccountMoney. The
 * Bluetooth choice turns the adapter on if needed and, after a delay, hands the card list and
 * balance to the Bluetooth charge screen. The NFC choice moves to a second step where a tapped
 * card is read, its number is checked against the user's account by a server call, and a matching
 * card opens the NFC charge screen. The step field gates NFC handling and back navigation.
 */
package com.belrero.gxetc.quancunActivitryV2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivityV2;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.ui.NFCAcceptActivity;
import com.belrero.gxetc.ui.WebViewActivity;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Lets the user choose Bluetooth or NFC to read the ETC card before charging it
 * from the account balance.
 */
public class QuanCunConnectNewActivity extends BaseNfcActivityV2 implements ReaderListener{

    /**
     * Request code passed to readCard and matched in onReadEvent, so only reads started by this
     * screen are acted on.
     */
    public static final int REQ_READ_CARD = 1;

    /**
     * Values for step: goToStep switches the panels by them, and onBackPressed returns from either
     * step-two value to STEP_1.
     */
    private static final int STEP_1 = 1;
    private static final int STEP_2_NFC = 2;
    private static final int STEP_2_BLE = 3;

    /**
     * onNewIntent and onReadEvent ignore card input unless this is STEP_2_NFC.
     */
    private int step = STEP_1;

    /**
     * Page requested by getCardList; it is incremented after each non-empty page, so the next
     * request fetches the following page.
     */
    private int pageNo =1;
    /**
     * Card list from the intent; paged getCardList results are appended to it, its first entry
     * supplies the account name for NFC, and it is forwarded to the Bluetooth charge screen.
     */
    List<CardMDL> mdls;
    private PCard pCard;
    /**
     * Empty until the myBalance call succeeds; both charge paths refuse to continue while it is
     * empty and request the balance again.
     */
    private String mAccountMoney = "";
    private String mAccountName = "";

    private TextView tvConnectHelp;

    private LinearLayout llSelectNfc;
    private LinearLayout llStep1;
    private LinearLayout llStep2BLE;
    private LinearLayout llStep2NFC;
    private LinearLayout llSelectBle;
    private TextView tvHelpBle,tv_nfc_accept,mTvOperateTips;
    /**
     * Set on the first Bluetooth tap, so the enable attempt and the longer delay happen once per
     * activity instance.
     */
    private boolean isOpenBle = false;
    public static final int MODE_QUAN_CUN_FROM_CUSTOMER_ACCOUNT = 1;

    /**
     * Set from the checkCardAndEtcAccount result and read right after it in the same handler.
     */
    private boolean isBleorNfcCardBelongUser = false;
    private TipClickDismissDialog tipClickDismissDialog;

    /**
     * Stores the list under the key mdls, which onCreate reads back; the cast means the list's
     * runtime type must be Serializable or a ClassCastException is thrown.
     */
    public static void openActivity(Context context, List<CardMDL> mdls, int mode) {
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mdls", (Serializable) mdls);
        it.setClass(context, QuanCunConnectNewActivity.class);
        it.putExtras(bundle);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_quancun_connect_new);
        initView();
        // Without extras, goToStep is not called and mdls stays null.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            mdls = (List<CardMDL>) bundle.getSerializable("mdls");
            goToStep(STEP_1);

        }

        // Fetches the balance up front so it is ready when a read method is chosen; without a
        // logged-in user a login dialog is shown instead.
        if (CurrApplication.user != null) {
            getAccountBalance();
        } else {
            showLoginDialog();
        }
    }

    public void initView() {
        llStep1 = (LinearLayout) findViewById(R.id.ll_step_1);
        llSelectBle = (LinearLayout) findViewById(R.id.ll_select_ble);
        llSelectBle.setOnClickListener(onclickListener);
        llSelectNfc = (LinearLayout)findViewById(R.id.ll_select_nfc);
        llSelectNfc.setOnClickListener(onclickListener);
        llStep2NFC = (LinearLayout)findViewById(R.id.ll_step_2_nfc);
        llStep2BLE = (LinearLayout)findViewById(R.id.ll_step2_ble);
        tvHelpBle = (TextView)findViewById(R.id.tv_help_ble);
        tv_nfc_accept = (TextView)findViewById(R.id.tv_nfc_accept);
        tv_nfc_accept.setOnClickListener(onclickListener);
        mTvOperateTips = (TextView)findViewById(R.id.tv_operate_tips);
        tvConnectHelp = (TextView)findViewById(R.id.tv_connect_help);

        // Opens the help page in WebViewActivity, which receives it under the url key.
        tvConnectHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://help.example/mMessage.do?method=show&mid=2529");
                openActivity(WebViewActivity.class, bundle);
            }
        });
    }

    /**
     * Created during field initialisation on the main thread, so runnableWait runs on the main
     * thread.
     */
    Handler handlerWaitBle = new Handler();

    /**
     * Runs after the Bluetooth tap delay: closes any enable loading dialog, stops if the device
     * lacks Bluetooth LE, then either re-requests the balance or opens the Bluetooth charge screen
     * with mode 2, empty card fields, the balance and the card list.
     */
    Runnable runnableWait = new Runnable() {
        @Override
        public void run() {
            DialogHelper.endLoading();
            //蓝牙功能
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                showLongToastCenter("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！");
                return;
            }
            if(TextUtils.isEmpty(mAccountMoney)){
                showLongToastCenter("未查询到账户余额，无法进行下一步操作");
                getAccountBalance();
            }else{
                LogUtils.LogError("devlog","11111 mAccountMoney = "+mAccountMoney);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mdls",(Serializable)mdls);
                QuanCunCardChargeByBleActivity.openActivity(QuanCunConnectNewActivity.this, 2,"","","",mAccountMoney,bundle);
            }
        }
    };

    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_select_ble:
                    // 100 ms when Bluetooth was already handled; on the first tap 1000 ms, giving
                    // the adapter time to turn on before runnableWait runs. For example, the first
                    // tap posts after 1000 ms and later taps after 100 ms.
                    int delay = 100;
                    //若蓝牙未开启需延时弹出
                    if(!isOpenBle){
                        isOpenBle = true;
                        delay = 1000;
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        // The loading dialog appears only if an adapter exists and is off;
                        // runnableWait ends it in every case.
                        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
                            bluetoothAdapter.enable();
                            DialogHelper.showLoading(QuanCunConnectNewActivity.this, "正在开启蓝牙");
                        }
                    }

                    handlerWaitBle.postDelayed(runnableWait,delay);
                    break;
                case R.id.ll_select_nfc:
                    // The step advances only when showNfcProblemDialog returns true; otherwise
                    // onActivityResult can still advance it later.
                    initNfcManagerByManual(true);
                    if(showNfcProblemDialog()){
                        goToStep(STEP_2_NFC);
                    }
                    break;
                case R.id.tv_nfc_accept:
                    openActivity(NFCAcceptActivity.class);
                    break;
            }
        }
    };

    /**
     * Sets the title and shows exactly one of the three panels for the known step values, then
     * records the step.
     */
    private void goToStep(int step) {
        switch (step) {
            case STEP_1:
                setTitle("卡片充值");
                llStep1.setVisibility(View.VISIBLE);
                llStep2BLE.setVisibility(View.GONE);
                llStep2NFC.setVisibility(View.GONE);
                break;

            case STEP_2_NFC:
                setTitle("NFC读卡");
                mTvOperateTips.setText(getString(R.string.info_nfc_please_touch_card));
                llStep1.setVisibility(View.GONE);
                llStep2BLE.setVisibility(View.GONE);
                llStep2NFC.setVisibility(View.VISIBLE);
                break;
            case STEP_2_BLE:
                setTitle("连接设备");
                llStep1.setVisibility(View.GONE);
                llStep2BLE.setVisibility(View.VISIBLE);
                llStep2NFC.setVisibility(View.GONE);
                mTvOperateTips.setText("连接设备");
                break;
            default:
                break;
        }
        this.step = step;
    }

    @Override
    public boolean isOpenNfc() {
        return false;
    }


    @Override
    public void onBackPressed() {
        // From either second step, back returns to the method choice instead of closing the
        // screen.
        if (step == STEP_2_BLE || step == STEP_2_NFC) {
            goToStep(STEP_1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // When a result for request code 36864 arrives and getNfcStatus returns 1, the screen
            // moves to the NFC step.
            case 36864: {
                int status = getNfcStatus();
                if (status == 1) {
                    goToStep(STEP_2_NFC);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.e("connect - onNewIntent Thread ID:" + Thread.currentThread().getId());
        // Tag intents outside the NFC step are dropped; the read is posted to the UI thread with
        // this activity as listener, so its outcome arrives in onReadEvent.
        if (step != STEP_2_NFC) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readCard(intent, REQ_READ_CARD, QuanCunConnectNewActivity.this);
            }
        });
    }

    @Override
    public void onReadEvent(int requestCode, SPEC.EVENT event, Object... objects) {
        // Events arriving after the user has left the NFC step are ignored.
        if (step != STEP_2_NFC) return;
        if (requestCode == REQ_READ_CARD) {
            if (event == SPEC.EVENT.SUCCESS) {
                pCard = (PCard) objects[0];
                if (pCard != null) {
                    LogUtils.e(pCard.toString());
                }
                // Only cards whose issue flag passes isGxEtcCard go on to the account check;
                // others get an error toast.
                if(pCard != null && EtcUtils.isGxEtcCard(pCard.getIssueFlag())){
                    // The card number joins sn and card number as text, e.g. sn 4501 and number
                    // 1234 give 45011234.
                    String cardNo = pCard.getSn()+pCard.getCardNumber();
                    if (!TextUtils.isEmpty(cardNo)) {
                        getIsCardInUser(cardNo);
                    }else{
                        showLongToastCenter("未读出卡号，请重新贴卡");
                    }

                }else{
                    showLongToastCenter(getString(R.string.mistake_jietong_card));
                }

            } else if (event == SPEC.EVENT.ERROR) {
                // On an error the first extra argument is logged as the error code.
                LogUtils.e("onReadEvent - error - code :" + objects[0]);
                showLongToastCenter(getString(R.string.info_nfc_read_card_error));
            }
        }
    }

    @Override
    public void OnHttpTaskComplete(String strResult, String methodName) {
        super.OnHttpTaskComplete(strResult, methodName);
        if (!checkX(strResult))
            return;
        JSONObject json = JSONObject.parseObject(strResult);
        // Paging: each non-empty page is appended to mdls and the next page requested, and an
        // empty page ends the loop.
        if (methodName.equals(CardWS.getCardList)) {
            String result = FastJsonUtils.getString(json, "result");
            if ("true".equals(result)) {
                String list = FastJsonUtils.getString(json, "list");
                FastJsonUtils.getString(json, "totalCnt");
                List<CardMDL> temp = JSON.parseArray(list,CardMDL.class);
                if(temp!=null&&temp.size()>0) {
                    pageNo++;
                    mdls.addAll(temp);
                    getCardList();
                }
            } else {
                LogUtils.LogError("devlog","CardWS.getCardList "+FastJsonUtils.getString(json, "message"));
                showMsg(json);
            }
        } else if (methodName.equals(PayWS.myBalance)) {
            String result = FastJsonUtils.getString(json, "result");
            if ("true".equals(result)) {
                DialogHelper.endLoading();
                mAccountMoney = FastJsonUtils.getString(json, "accountBalance");
                LogUtils.LogError("devlog","11111 mAccountMoney = "+mAccountMoney);
            }else{
                showMsg(json);
            }
        }else if (methodName.equals(CardAccountWS.checkCardAndEtcAccount)) {
            String message = json.getString("message");
            boolean isErr = true;
            if("true".equals(FastJsonUtils.getString(json, "result"))) {
                isBleorNfcCardBelongUser = true;
                isErr = false;
            } else {
                isBleorNfcCardBelongUser = false;
                if(TextUtils.isEmpty(message) || message.contains("不在该ETC账户下")){
                    isErr = false;
                }
            }

            if(isErr){
                showLongToastCenter(message+"请贴卡重试");
            } else {
                if(!isBleorNfcCardBelongUser){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any earlier dialog is dismissed first, so only one is held at a
                            // time.
                            if(tipClickDismissDialog!=null){
                                tipClickDismissDialog.dismiss();
                                tipClickDismissDialog =null;
                            }
                            String content = "卡号："+pCard.getSn()+pCard.getCardNumber()+",请检查该卡片是否已经绑定账户（非账户下的卡片无法进行圈存）";
                            tipClickDismissDialog = new TipClickDismissDialog(QuanCunConnectNewActivity.this,content);
                        }
                    });
                }else{
                    if(!TextUtils.isEmpty(mAccountMoney)){
                        // The card balance goes through EtcUtils.divideHundred before being passed
                        // on.
                        String cardMoney = EtcUtils.divideHundred(pCard.getBalance()) ;
                        String cardNo = pCard.getSn()+pCard.getCardNumber();
                        if(mdls!=null&&mdls.size()>0){
                            // The name comes from the first card in the list; it stays empty when
                            // the list is null or empty.
                            mAccountName = mdls.get(0).getCustName();
                        }
                        LogUtils.LogError("devlog","cardNo = "+cardNo+", cardMoney ="+cardMoney+",mAccountMoney = "+mAccountMoney);
                        Bundle bundle = new Bundle();
                        // The read card and its NFC tag are passed so the charge screen works with
                        // the same physical card; mode 1 marks the NFC path, and the Bluetooth
                        // path uses 2.
                        bundle.putSerializable("PCARD", pCard);
                        bundle.putParcelable("NFC_TAG", getNfcTag());
                        QuanCunCardChargeByNfcNewActivity.openActivity(QuanCunConnectNewActivity.this,1,cardNo,cardMoney,mAccountName,mAccountMoney,bundle);
                    }else{
                        showLongToastCenter("未查询到账户余额，无法进行下一步操作");
                        getAccountBalance();
                    }

                }

            }
        }
    }

    /**
     * Sends the check only when a user is logged in; its response is handled in OnHttpTaskComplete
     * under checkCardAndEtcAccount.
     */
    private void getIsCardInUser(String cardNo) {
        if(CurrApplication.user!=null){
            LogUtils.LogError("devlog","cardNo = "+cardNo+",CustMustId = "+CurrApplication.user.getBindId());
            doRequest(CardAccountWS.url, CardAccountWS.checkCardAndEtcAccount(cardNo,CurrApplication.user.getBindId()),
                    CardAccountWS.checkCardAndEtcAccount);
        }
    }



    private void getCardList(){
        if(CurrApplication.user!=null){
            // The current pageNo is sent as a string; OnHttpTaskComplete advances it after each
            // non-empty page.
            doRequest(CardWS.url, CardWS.getCardListParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(),pageNo+""), CardWS.getCardList);
        }
    }

    private void getAccountBalance(){
        // The loading dialog stays until the myBalance success branch ends it.
        DialogHelper.showLoading(this, "获取账户余额");
        if(CurrApplication.user!=null) {
            doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()),
                    PayWS.myBalance);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending runnableWait so the Bluetooth charge screen is not opened after this
        // activity is destroyed.
        handlerWaitBle.removeCallbacks(runnableWait);
        super.onDestroy();
    }
}
