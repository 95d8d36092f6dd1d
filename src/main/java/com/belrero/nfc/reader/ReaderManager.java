/*
 * Runs one card operation per AsyncTask instance. Each static execute helper builds a task with a
 * request code and listener, and doInBackground picks the operation from the number and type of
 * its parameters. transceiveData sends hex commands over an IsoDep connection shared by all tasks.
 * The listener receives IDLE before the work, READING when sending starts, and then either SUCCESS
 * with the result or ERROR with mResultCode. mResultCode becomes RESULT_SUCCESS only when the
 * chosen operation's own check passes.
 */
package com.belrero.nfc.reader;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.tlv.Tlv;
import com.belrero.nfc.tlv.TlvUtils;
import com.belrero.nfc.tools.EtcUtils;
import com.belrero.nfc.tools.LogTools;
import com.belrero.nfc.tools.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReaderManager extends AsyncTask<Object, SPEC.EVENT, Object> {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_IO_EXCEPTION = 2;
    public static final int RESULT_CARD_NO_FOUND = 3;
    public static final int RESULT_UNKNOW_CARD = 4;
    /**
     * Static and shared by all tasks. It stays bound to its tag until destory() clears it or a task
     * is given a different tag.
     */
    private static IsoDep mIsoDep;
    private ReaderListener mRealListener;
    /**
     * The starting error code. It is still the value reported if no operation changes it, for
     * example when the parameters match no branch.
     */
    private int mResultCode = RESULT_CARD_NO_FOUND;
    private final int REQUEST_CODE;

    /**
     * 读卡指令
     * <p>
     * a、卡片选择 00A4000002 1001(uint16);
     * </p>
     * <p>
     * b、卡片发行和管理信息 00B095 00(UINT8) 2B(UINT8);
     * </p>
     * <p>
     * c、卡片余额信息 805C000204(UINT8);
     * </p>
     */
    public static final String[] CARD_INFO_CMDS = {
            "00A40000021001",
            "00B095002B",
            "805C000204"
    };

    private ReaderManager(int REQUEST_CODE, ReaderListener listener) {
        this.REQUEST_CODE = REQUEST_CODE;
        mRealListener = listener;
    }

    /**
     * 读卡
     *
     * @param tag
     */
    public static void readCardExecute(int REQUEST_CODE, Tag tag, ReaderListener listener) {
        // One parameter selects the card-reading branch in doInBackground.
        new ReaderManager(REQUEST_CODE, listener).execute(tag);
    }

    /**
     * 发送TLV指令
     *
     * @param tag
     * @param tlvData
     */
    public static void sendTlvCmdExecute(int REQUEST_CODE, Tag tag, String tlvData, ReaderListener listener) {
        // A String as the second parameter selects the TLV branch.
        new ReaderManager(REQUEST_CODE, listener).execute(tag, tlvData);
    }

    /**
     * 发送指令集
     *
     * @param tag
     * @param cmds
     */
    public static void sendArrayCmdExecute(int REQUEST_CODE, Tag tag, String[] cmds, ReaderListener listener) {
        // A String[] as the second parameter selects the command-array branch.
        new ReaderManager(REQUEST_CODE, listener).execute(tag, cmds);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mRealListener != null) {
            mRealListener.onReadEvent(REQUEST_CODE, SPEC.EVENT.IDLE);
        }
    }

    @Override
    protected Object doInBackground(Object... methodParams) {
        Tag tag = (Tag) methodParams[0];
        // Any other second parameter returns null, which onPostExecute reports as ERROR with
        // RESULT_CARD_NO_FOUND.
        if (methodParams.length == 2) {
            if (methodParams[1] instanceof String) {
                return sendTlvCmd(tag, (String) methodParams[1]);
            } else if (methodParams[1] instanceof String[]) {
                return sendArrayCmd(tag, (String[]) methodParams[1]);
            }
            return null;
        }
        return readCard(tag);
    }

    @Override
    protected void onProgressUpdate(SPEC.EVENT... EVENTs) {
        // Only the first event is forwarded, and publishProgress here always sends exactly one.
        if (mRealListener != null)
            mRealListener.onReadEvent(REQUEST_CODE, EVENTs[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mRealListener != null) {
            // A non-null result alone is not enough: readCard always returns a PCard, so the code
            // check decides between SUCCESS and ERROR.
            if (result != null && mResultCode == RESULT_SUCCESS) {
                if (result instanceof PCard) {
                    /*读卡成功，回传读卡结果*/
                    PCard pCard = (PCard) result;
                    mRealListener.onReadEvent(REQUEST_CODE, SPEC.EVENT.SUCCESS, pCard);
                } else if (result instanceof String) {
                    /*发送指令成功，回传指令执行结果*/
                    mRealListener.onReadEvent(REQUEST_CODE, SPEC.EVENT.SUCCESS, result);
                } else if (result instanceof List) {
                    mRealListener.onReadEvent(REQUEST_CODE, SPEC.EVENT.SUCCESS, result);
                }
            } else {
                /*失败，回传错误码*/
                mRealListener.onReadEvent(REQUEST_CODE, SPEC.EVENT.ERROR, mResultCode);
            }
        }
    }

    /**
     * 批量发送指令集
     *
     * @param tag
     * @param cmdsArray
     * @param loopFlags
     * @return
     */
    private List<String> transceiveData(Tag tag, String[] cmdsArray, boolean... loopFlags) {
        List<String> result = new ArrayList<String>();
        publishProgress(SPEC.EVENT.READING);
        // The connection is reused only when it belongs to the same Tag object (a reference
        // comparison). Otherwise the old connection is closed first. IsoDep.get yields null for a
        // tag without IsoDep support, which leads to RESULT_UNKNOW_CARD.
        if (mIsoDep == null || mIsoDep.getTag() != tag) {
            destory();
            mIsoDep = IsoDep.get(tag);
        }
        if (mIsoDep != null) {
            try {
                if (!mIsoDep.isConnected())
                    mIsoDep.connect();
                String transceiveResult;
                // Each response is appended in order, so result index i matches command i.
                for (int i = 0; i < cmdsArray.length; i++) {
                    String action = cmdsArray[i];
                    LogTools.d("transceive data: " + action);
                    transceiveResult = Util.ByteArrayToHexString(mIsoDep.
                            transceive(Util.HexStringToByteArray(action)));
                    LogTools.d("resp transceive data: " + transceiveResult);
                    result.add(transceiveResult);
                    // Stopping early happens only when flags are given, this response is not OK
                    // and its flag is false. Example: with flags {true, false, true} and a bad
                    // second response, two results are returned. Without flags, every command is
                    // sent.
                    if (!EtcUtils.isDataOk(transceiveResult) && null != loopFlags && loopFlags.length > 0 && !loopFlags[i]) {
                        LogTools.w("resp 指令出错,结束执行：" + transceiveResult);
                        return result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Responses received before the failure are kept, and the code records the I/O
                // failure.
                mResultCode = RESULT_IO_EXCEPTION;
            }
        } else {
            mResultCode = RESULT_UNKNOW_CARD;
        }
        return result;
    }

    /**
     * 发送指令集
     *
     * @param tag
     * @param cmdArray
     */
    private List<String> sendArrayCmd(Tag tag, String[] cmdArray) {
        /*发送指令*/
        List<String> result = transceiveData(tag, cmdArray);
        // Success requires one response per command, so a stop partway leaves the error code set.
        if (result != null && result.size() == cmdArray.length) {
            mResultCode = RESULT_SUCCESS;
        }
        return result;
    }

    /**
     * 发送并响应TLV格式指令
     *
     * @param tag
     * @param sendTLVData
     */
    private String sendTlvCmd(Tag tag, String sendTLVData) {
        /*发送指令并返回结果*/
        List<Tlv> mInstructionsLists = TlvUtils.getSendTlv(sendTLVData);
        LogTools.i("mInstructionsLists:" + mInstructionsLists.toString());
        // Each TLV value becomes one command, and its tag decides whether a bad response ends the
        // batch.
        String[] cmdArray = new String[mInstructionsLists.size()];
        boolean[] loop = new boolean[mInstructionsLists.size()];
        for (int i = 0; i < mInstructionsLists.size(); i++) {
            Tlv tlv = mInstructionsLists.get(i);
            cmdArray[i] = tlv.getValue();
            loop[i] = TlvUtils.isNeedExecuteNextByTag(tlv.getTag());
        }
        List<String> mTransceiveResult = transceiveData(tag, cmdArray, loop);
        String tlvData;
        // An empty list, caused by no IsoDep or a failure on the first command, yields null and an
        // error.
        if (mTransceiveResult.size() > 0) {
            tlvData = TlvUtils.getRespTlvString(mTransceiveResult, mInstructionsLists);
            LogTools.i("resp tlvData:" + tlvData);
            if (!TextUtils.isEmpty(tlvData)) {
                mResultCode = RESULT_SUCCESS;
                return tlvData;
            }
        }
        return null;
    }

    /**
     * 读取车卡信息并初始化当前卡的信息
     *
     * @param tag
     */
    private PCard readCard(Tag tag) {
        PCard card = new PCard();
        /*发送指令并获取结果*/
        List<String> transceiveResult = transceiveData(tag, CARD_INFO_CMDS);
        // Needs all three responses, and only the issue-information and balance responses are
        // status-checked before parsing.
        if (transceiveResult.size() == CARD_INFO_CMDS.length
                && EtcUtils.isDataOk(transceiveResult.get(1))
                && EtcUtils.isDataOk(transceiveResult.get(2))) {
            EtcUtils.parse0015Data(card, transceiveResult.get(1));
            card.setBalance(EtcUtils.getBanlance(transceiveResult.get(2)) + "");
        } else {
            mResultCode = RESULT_UNKNOW_CARD;
        }
        // Success is decided by the parsed issue flag and balance both being non-empty.
        if (!TextUtils.isEmpty(card.getIssueFlag()) && !TextUtils.isEmpty(card.getBalance())) {
            mResultCode = RESULT_SUCCESS;
        }
        return card;
    }

    /**
     * 关闭IsoDep
     */
    public static void destory() {
        if (mIsoDep != null) {
            try {
                mIsoDep.close();
                LogTools.i("IsoDep is close");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The field is cleared even if close throws, so the next task opens a fresh
                // IsoDep.
                mIsoDep = null;
            }
        }
    }
}
