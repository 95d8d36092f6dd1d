/*
 * Ties an activity to the device NFC adapter and routes card work to ReaderManager. The activity
 * constructs it, calls onResume/onPause from its own lifecycle so that foreground dispatch for
 * IsoDep tags is active only while it is resumed, and passes each new intent to readCard(Intent,
 * ...) to capture the tag. Later requests reuse the stored tag. Each request runs asynchronously
 * and reports through the ReaderListener, and every request method returns false without starting
 * work when no tag is stored.
 */
package com.belrero.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.reader.ReaderManager;

public class NfcManager {
    public static final int NFC_DISABLED = 0;
    public static final int NFC_NOT_SUPPORT = -1;
    public static final int NFC_ABLED = 1;

    /**
     * Static dispatch filters shared by all instances: tech-discovered intents, restricted to tags
     * that support IsoDep.
     */
    private static String[][] TECHLISTS;
    private static IntentFilter[] TAGFILTERS;

    static {
        try {
            TECHLISTS = new String[][]{
                    new String[]{IsoDep.class.getName()}
            };
            TAGFILTERS = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")
            };
        } catch (Exception e) {
        }
    }

    private Tag mTag;
    private final Activity activity;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * Holds the NFC status as it was at construction. getStatus queries the adapter again on each
     * call.
     */
    private int status;

    public Tag getTag() {
        return mTag;
    }

    public void setTag(Tag mTag) {
        this.mTag = mTag;
    }

    public NfcManager(final Activity activity) {
        this.activity = activity;
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Targets the same activity class with SINGLE_TOP, so a resumed instance receives the tag
        // as a new intent instead of a new activity being started.
        pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        status = getStatus();
    }

    public void onResume() {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, TAGFILTERS, TECHLISTS);
        }
    }

    public void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Closes the IsoDep connection shared by all ReaderManager tasks.
     */
    public void destory() {
        ReaderManager.destory();
    }

    /**
     * 获取NFC 状态
     */
    public int getStatus() {
        // A null adapter means the device has no NFC hardware.
        if (nfcAdapter == null) {
            return NFC_NOT_SUPPORT;
        }
        return nfcAdapter.isEnabled() ? NFC_ABLED : NFC_DISABLED;
    }

    public boolean readCard(Intent intent, int REQUEST_CODE, ReaderListener listener) {
        // Overwrites the stored tag. If the intent carries no tag, mTag becomes null and every
        // later request returns false until a tag arrives.
        mTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (mTag != null) {
            ReaderManager.readCardExecute(REQUEST_CODE, mTag, listener);
            return true;
        }
        return false;
    }


    public boolean readCard(int REQUEST_CODE, ReaderListener listener) {
        if (mTag != null) {
            ReaderManager.readCardExecute(REQUEST_CODE, mTag, listener);
            return true;
        }
        return false;
    }

    public boolean sendTlvCmd(int REQUEST_CODE, String tlvData, ReaderListener listener) {
        if (mTag != null) {
            ReaderManager.sendTlvCmdExecute(REQUEST_CODE, mTag, tlvData, listener);
            return true;
        }
        return false;
    }

    public boolean sendCmd(int REQUEST_CODE, String cmd, ReaderListener listener) {
        // Wraps the single command in a one-element array so it takes the same path as a batch of
        // commands.
        return sendCmds(REQUEST_CODE, new String[]{cmd}, listener);
    }

    public boolean sendCmds(int REQUEST_CODE, String[] cmds, ReaderListener listener) {
        if (mTag != null) {
            ReaderManager.sendArrayCmdExecute(REQUEST_CODE, mTag, cmds, listener);
            return true;
        }
        return false;
    }
}
