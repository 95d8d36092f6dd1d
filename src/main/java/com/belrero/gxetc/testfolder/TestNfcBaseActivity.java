/*
 * Abstract base activity that receives IsoDep NFC tags through foreground dispatch and sends
 * reader commands to the last seen tag through ReaderManager. NFC is active when the subclass's
 * isOpenNfc() returns true or after initNfcManagerByManual has run. That method gets the adapter,
 * saves the current enable state and registers dispatch. onResume and onPause then register and
 * unregister dispatch while the lifecycle flag is set. readCard(Intent) stores the tag from a
 * dispatched intent, the command methods reuse that stored tag, and onDestroy releases
 * ReaderManager.
 */
package com.belrero.gxetc.testfolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.reader.ReaderManager;

public abstract class TestNfcBaseActivity extends BaseActivity {

    /**
     * Values returned by getNfcStatus; NFC_NOT_SUPPORT means no adapter was found.
     */
    public static final int NFC_NOT_SUPPORT = -1, NFC_DISABLED = 0, NFC_ABLED = 1;
    private NfcAdapter nfcAdapter;
    private Activity activity;
    private PendingIntent pendingIntent;
    /**
     * Static, so every instance shares them; onCreate rebuilds them each time.
     */
    private static IntentFilter[] TAGFILTERS;
    private static String[][] TECHLISTS;
    /**
     * When false, enableFilters and disableFilters skip the adapter calls.
     */
    private boolean mIsWidthLifeCycle = true;
    private Tag mTag;
    /**
     * Once set, the lifecycle hooks act even if isOpenNfc() returns false.
     */
    private boolean isOpenNfcByManual = false;//是否手动初始化

    /**
     * Saved enable state that updateNfcStatus compares with the current state.
     */
    private int status;

    public static final int REQ_NFC_OPEN = 0x9000;//打开NFC的请求码
    public abstract boolean isOpenNfc();//是否开启NFC功能

    /**
     * Hook run by the OK button of the not-supported dialog; it does nothing by default.
     */
    public void onNfcNotSupportClick() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDatas();
    }

    private void initDatas() {
        setTECHLISTSandTAGFILTERS();
        activity = getActivity();
        // SINGLE_TOP sends a discovered tag back to the running instance, through onNewIntent,
        // instead of starting a new activity. The filters and this intent must exist before
        // initNfcManagerByManual calls enableFilters.
        pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (isOpenNfc() || isOpenNfcByManual) {
            initNfcManagerByManual();
        }
    }

    private void setOpenNfcFunByManual() {
        isOpenNfcByManual = true;
    }

    public void initNfcManagerByManual() {//手动初始化NFC功能
        setOpenNfcFunByManual();
        // Returns null on devices without NFC, which makes the status NFC_NOT_SUPPORT.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        //保存此时的状态
        status = getNfcStatus();
        enableFilters();// 注册Intent过滤器
    }

    public Tag getNfcTag() {
        return mTag;
    }

    public void setNfcTag(Tag tag) {
        mTag = tag;
    }

    private void setTECHLISTSandTAGFILTERS() {
        try {
            // 扫描设置卡片 IsoDep.class.getName()
            TECHLISTS = new String[][]{

                    new String[]{IsoDep.class.getName()},

            };

            TAGFILTERS = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")
            };
        } catch (Exception e) {
        }
    }

    /**
     * 判断NFC开启状态是否变化
     *
     * @return true:NFC的使能状态发生变化 false:NFC的使能状态未发生变化
     */
    public boolean updateNfcStatus() {
        // Example: the saved status is NFC_DISABLED and the user turns NFC on. The first call
        // stores NFC_ABLED and returns true, and the next call returns false.
        int lasStatus = getNfcStatus();
        if (lasStatus != status) {
            status = lasStatus;
            return true;
        }
        return false;
    }

    /**
     * @return 返回当前NFC的开启状态
     */
    public int getNfcStatus() {
        if (nfcAdapter == null)
            return NFC_NOT_SUPPORT;
        return nfcAdapter.isEnabled() ? NFC_ABLED : NFC_DISABLED;
    }

    /**
     * 读取IC卡
     *
     * @return true:读取IC卡 false:读取IC卡失败
     */
    public boolean readCard(Intent intent, int CMD, ReaderListener listener) {
        // The stored tag is overwritten even when the intent carries none, so later command calls
        // return false until a new tag arrives.
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        mTag = tag;
        if (tag != null) {
            ReaderManager.readCardExecute(CMD, tag, listener);
            return true;
        }

        return false;
    }

    public boolean readCard(int CMD, ReaderListener listener) {
        Tag tag = mTag;
        if (tag != null) {
            ReaderManager.readCardExecute(CMD, tag, listener);
            return true;
        }
        return false;
    }

    public boolean sendTlvCmd(int CMD, String tlvCmd, ReaderListener listener) {
        Tag tag = mTag;
        if (tag != null) {
            ReaderManager.sendTlvCmdExecute(CMD, tag, tlvCmd, listener);
            return true;
        }
        return false;

    }

    /**
     * 指令读取IC卡
     *
     * @return true:读取IC卡 false:读取IC卡失败
     */
    public boolean sendCmd(int CMD, String cmd, ReaderListener listener) {
        // Wraps the single command in a one-element array for sendCmds.
        return sendCmds(CMD, new String[]{cmd}, listener);
    }

    /**
     * 指令读取IC卡
     *
     * @return true:读取IC卡 false:读取IC卡失败
     */
    public boolean sendCmds(int CMD, String[] cmds, ReaderListener listener) {
        Tag tag = mTag;
        if (tag != null) {
            ReaderManager.sendArrayCmdExecute(CMD, tag, cmds, listener);
            return true;
        }
        return false;
    }

    /**
     * 释放读卡器资源
     */
    public void destory() {
        ReaderManager.destory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.LogError("lenita", "onResume()");

        // Foreground dispatch may only be enabled while the activity is resumed, so it is
        // registered here and removed in onPause.
        enableFilters();// 注册Intent过滤器
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.LogError("lenita", "onPause()");
        disableFilters();
    }

    /**
     * @param isWidthLifeCycle true:读卡功能跟随页面生命周期
     *                         false:读卡功能失效
     */
    public void setNfcWidthLifeCycle(boolean isWidthLifeCycle) {
        // Read only by enableFilters and disableFilters, so a change takes effect at the next
        // resume or pause.
        this.mIsWidthLifeCycle = isWidthLifeCycle;
    }

    /**
     * 提示NFC设置
     *
     * @return true当前NFC可用功能
     */
    public final boolean showNfcProblemDialog() {
        // Shows a dialog only while the activity isn't finishing: a non-cancelable alert when
        // there is no adapter, or a confirm dialog when NFC is off. It returns true only when NFC
        // is enabled, and then shows no dialog.
        int status = getNfcStatus();

        // 弹出提示对话框
        if (!isFinishing()) {
            if (status == NFC_NOT_SUPPORT) {// 没有NFC功能
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle("提示")
                        .setMessage(R.string.info_nfc_not_support)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        onNfcNotSupportClick();
                                    }
                                });
                builder.create().show();
            } else if (status == NFC_DISABLED) {// 有NFC但是没有打开
                DialogHelper.showComfirmDialog(this, getString(android.R.string.cancel), "去开启", getString(R.string.info_nfc_tips_open), new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog dialog) {
                        onNfcDisabledCancelClick(dialog);
                    }
                }, new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog dialog) {
                        onNfcDisabledGoOpenClick(dialog);
                    }
                });
            }
        }

        return status == NFC_ABLED;
    }

    /**
     * 去开启按钮点击（dialog）
     */
    public void onNfcDisabledGoOpenClick(ComfirmDialog dialog) {
        startNfcSettingsActivity();
        dialog.dismiss();
    }

    /**
     * 取消按钮点击（dialog）
     */
    public void onNfcDisabledCancelClick(ComfirmDialog dialog) {
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the codes, including REQ_NFC_OPEN returning from settings.
        LogUtils.i("onActivityResult requestCode:" + requestCode);
        LogUtils.i("onActivityResult resultCode:" + resultCode);
    }

    /**
     * 进入设置打开NFC
     */
    private void startNfcSettingsActivity() {
        try {
            // If no activity handles the NFC settings action, startActivityForResult throws and
            // the general settings screen opens instead.
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivityForResult(intent, REQ_NFC_OPEN);
        } catch (Exception e) {
            //跳转失败
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResult(intent, REQ_NFC_OPEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases reader resources only when NFC was turned on for this activity.
        if (isOpenNfc() || isOpenNfcByManual) {
            destory();
        }
    }

    private void enableFilters() {
        if (isOpenNfc() || isOpenNfcByManual) {
            if (mIsWidthLifeCycle && nfcAdapter != null)
                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, TAGFILTERS, TECHLISTS);// 注册Intent过滤器
        }
    }

    private void disableFilters() {
        if (isOpenNfc() || isOpenNfcByManual) {

            if (mIsWidthLifeCycle && nfcAdapter != null)
                nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Supplies the activity used to get the adapter and to build the PendingIntent.
     */
    public TestNfcBaseActivity getActivity() {
        return this;
    }

}
