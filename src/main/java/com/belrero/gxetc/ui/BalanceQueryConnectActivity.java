/*
 * Lets the user choose how to read a card for a balance check, either through a Bluetooth reader
 * or through the phone's own NFC, as a two-step page. goToStep shows one of three panels, sets the
 * title and mType, and records the step; onBackPressed and onNewIntent both read that step. The
 * Bluetooth choice hands off at once to BalanceQueryByBleActivity with fromQuanCun and mType. The
 * NFC choice sets up NFC, requests the permission and moves to the NFC step if
 * showNfcProblemDialog allows it. There, each new intent is read by readCard, and onReadEvent
 * opens BalanceQueryByNfcActivity for a card that passes EtcUtils.isGxEtcCard.
 */
package com.belrero.gxetc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivityV2;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

import io.reactivex.functions.Consumer;

public class BalanceQueryConnectActivity extends BaseNfcActivityV2 implements ReaderListener {

    /**
     * Step ids kept in step; goToStep only changes the panels for these three values.
     */
    private static final int STEP_1 = 1;
    private static final int STEP_2_NFC = 2;
    private static final int STEP_2_BLE = 3;

    /**
     * Written at the end of every goToStep call; onBackPressed uses it to return to STEP_1, and
     * onNewIntent ignores card intents unless it equals STEP_2_NFC.
     */
    private int step = STEP_1;

    private LinearLayout llStep1;//第一步
    private LinearLayout llSelectBle;
    private LinearLayout llSelectNfc;

    private LinearLayout llStep2NFC;//第二步NFC
    private LinearLayout llStep2BLE;//第二部Ble
    private TextView tvHelpBle;
    private TextView tvHelpNfc;
    private TextView tv_nfc_accept;
    private TextView mTvOperateTips;//提示操作信息
    private TextView tvConnectHelp;
    private TextView tvReadCard;
    /**
     * Chooses the step 1 title and is passed on to both follow-on activities.
     */
    private boolean fromQuanCun = false;//是否是从圈存跳转过来的，如果是就是圈存流程

    /**
     * Reading mode sent to the Bluetooth activity under "mType"; it starts at 3, and goToStep sets
     * 2 for the NFC step and 3 for the Bluetooth step.
     */
    private int mType = 3;

    /**
     * Request code passed to readCard and matched again in onReadEvent to route the result.
     */
    public static final int REQ_READ_CARD = 1;

    //蓝牙是否打开
    private boolean isOpenBle = false;
    //NFC是否打开
    private boolean isOpenNfc = false;

    /**
     * 判断是否开启NFC功能
     */
    @Override
    public boolean isOpenNfc() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_quancun_connect);
        initView();

        // Location permissions are asked for as soon as the page opens; a refusal only shows a
        // toast and does not block either choice.
        beginBlePermissionRequest();
        goToStep(STEP_1);
    }


    /**
     * 申请蓝牙所需权限
     */
    @SuppressLint("CheckResult")
    private void beginBlePermissionRequest() {
        // request emits a single Boolean that is true only when every permission listed is
        // granted.
        RxPermissions rxPermissions = new RxPermissions(this);// where this is an Activity instance
        rxPermissions
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)//蓝牙需要的权限
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (!granted) {
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void beginNfcPermissionRequest() {
        // Called again on each NFC entry path, so the user is asked again after each refusal.
        RxPermissions rxPermissions = new RxPermissions(this);// where this is an Activity instance
        rxPermissions
                .request(Manifest.permission.NFC)//NFC需要的权限
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (!granted) {
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initView() {
        llStep1 = findViewById(R.id.ll_step_1);

        llSelectBle = findViewById(R.id.ll_select_ble);//选择的蓝牙读卡
        // Both choice panels and the NFC accept text share onclickListener, which branches on the
        // view id.
        llSelectBle.setOnClickListener(onclickListener);

        llSelectNfc = findViewById(R.id.ll_select_nfc);//选择NFC读卡
        llSelectNfc.setOnClickListener(onclickListener);

        llStep2NFC = findViewById(R.id.ll_step_2_nfc);
        llStep2BLE = findViewById(R.id.ll_step2_ble);
        tvHelpBle = findViewById(R.id.tv_help_ble);
        tvHelpNfc = findViewById(R.id.tv_help_nfc);

        tv_nfc_accept = findViewById(R.id.tv_nfc_accept);
        tv_nfc_accept.setOnClickListener(onclickListener);
        mTvOperateTips = findViewById(R.id.tv_operate_tips);
        tvConnectHelp = findViewById(R.id.tv_connect_help);
        tvReadCard = findViewById(R.id.tv_read_card);

        // Help opens WebViewActivity with the page address under the key "url".
        tvConnectHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://api.service.example/mMessage.do?method=show&mid=2529");
                openActivity(WebViewActivity.class, bundle);
            }
        });
    }

    /**
     * 页面步骤管理
     */
    private void goToStep(int stp) {
        // Each case shows exactly one of the three panels and hides the other two.
        switch (stp) {
            case STEP_1:
                if (fromQuanCun) {
                    setTitle("链接设备");
                } else {
                    setTitle("卡片余额");
                }
                llStep1.setVisibility(View.VISIBLE);
                llStep2BLE.setVisibility(View.GONE);
                llStep2NFC.setVisibility(View.GONE);

                break;
            case STEP_2_NFC:
                setTitle("NFC读卡");
                mType = 2;
                mTvOperateTips.setText(getString(R.string.info_nfc_please_touch_card));
                llStep1.setVisibility(View.GONE);
                llStep2BLE.setVisibility(View.GONE);
                llStep2NFC.setVisibility(View.VISIBLE);
                break;
            case STEP_2_BLE:
                setTitle("连接设备");
                mType = 3;
                llStep1.setVisibility(View.GONE);
                llStep2BLE.setVisibility(View.VISIBLE);
                llStep2NFC.setVisibility(View.GONE);
                mTvOperateTips.setText("连接设备");
                break;
        }
        // Stored after the switch, so an unknown value is still recorded even though no panel
        // changes.
        step = stp;
    }

    @Override
    public void onBackPressed() {
        // From either second step, Back returns to the choice panel instead of closing the page.
        if (step == STEP_2_BLE || step == STEP_2_NFC) {
            goToStep(STEP_1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 选择读卡方式
     */
    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_nfc_accept: {
                    openActivity(NFCAcceptActivity.class);
                }
                break;
                case R.id.ll_select_ble: {
                    // The enable attempt runs only on the first tap in this activity's life,
                    // because isOpenBle then stays true.
                    if (!isOpenBle) {
                        isOpenBle = true;
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        if (adapter != null && !adapter.isEnabled()) {
                            adapter.enable();    // 直接打开蓝牙
                        }
                    }
                    // 0 means go on and 2 means the phone lacks Bluetooth LE; for example, a phone
                    // without FEATURE_BLUETOOTH_LE gets 2, sees the toast and stays on this page.
                    int mStatue = 0;//蓝牙正常打开
                    if (isOpenBle) {
                        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            mStatue = 2;//手机不兼容蓝牙功能
                        }
                    }
                    if (mStatue == 0) {
                        // Sends the current mType, which is whatever value goToStep set last.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("fromQuanCun", fromQuanCun);
                        bundle.putInt("mType",mType);
                        openActivity(BalanceQueryByBleActivity.class, bundle);
                    } else if (mStatue == 2) {
                        showShortToastCenter("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！");
                    }
                }
                break;
                case R.id.ll_select_nfc: {
                    // Order matters here: NFC is set up and the permission is requested before
                    // showNfcProblemDialog decides whether the NFC step can open.
                    initNfcManagerByManual(true);//初始化NFC
                    beginNfcPermissionRequest();//申请NFC权限
                    if (showNfcProblemDialog()) {
                        goToStep(STEP_2_NFC);
                    }
                }
                break;
            }
        }
    };

    /****************************    NFC 读卡    *******************************************************************************/
    Handler handlerWait = new Handler();
    //延时操作
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Closes any loading dialog, then repeats the permission request and the NFC check
            // before it switches to the NFC step.
            DialogHelper.endLoading();
            beginNfcPermissionRequest();
            boolean canGoToStep2NFC = showNfcProblemDialog();
            if (canGoToStep2NFC) {
                //如果可以继续使用NFC功能
                goToStep(BalanceQueryConnectActivity.STEP_2_NFC);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from that request, a getNfcStatus() of 1 opens the NFC step; any other status
        // leaves the page as it is.
        if (requestCode == 36864) {
            if (getNfcStatus() == 1) {
                //用户允许打开了NFC服务
                goToStep(STEP_2_NFC);
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());

        // Card intents that arrive outside the NFC step are dropped.
        if (step != STEP_2_NFC) {
            return;
        }

        // readCard runs on the UI thread and reports back through onReadEvent, because this
        // activity is the listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readCard(intent, REQ_READ_CARD, BalanceQueryConnectActivity.this);
            }
        });
    }

    @Override
    public void onReadEvent(int requestCode, SPEC.EVENT event, Object... values) {//读卡回调
        switch (requestCode) {
            case REQ_READ_CARD://读卡完成
                if (event == SPEC.EVENT.SUCCESS) {
                    // On SUCCESS values[0] holds the PCard; on ERROR it holds the error code that
                    // is logged below.
                    PCard card = (PCard) values[0];
                    LogUtils.e(card.toString());
                    // A card that fails the issue-flag check only gets a toast, and the page stays
                    // on the NFC step so another card can be read.
                    if (EtcUtils.isGxEtcCard(card.getIssueFlag())) {
                        BalanceQueryByNfcActivity.openActivity(this, card, fromQuanCun);
                        // Finishing after the hand-off means Back from the result page skips this
                        // choice page.
                        finish();
                    } else {
                        showLongToastCenter(getString(R.string.mistake_jietong_card));
                    }
                } else if (event == SPEC.EVENT.ERROR) {
                    LogUtils.e("onReadEvent - error - code :" + values[0]);
                    showLongToastCenter(getString(R.string.info_nfc_read_card_error));
                }
                break;
        }
    }
}
