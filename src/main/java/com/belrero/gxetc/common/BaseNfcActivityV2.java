/*
 * NFC base screen that runs an NfcManager with the lifecycle, keeps the last scanned Tag, and
 * sends read and command requests for that tag through ReaderManager. The manager is built lazily:
 * each resume first resumes the manager it already has, then builds a fresh one through
 * initNfcManagerByManual, which switches it on while the resumed flag is set. readCard with an
 * intent takes the tag from a delivered NFC intent. The other read and send methods reuse the
 * stored tag and return false when none is held.
 */
package com.belrero.gxetc.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.nfc.NfcManager;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.reader.ReaderManager;

public abstract class BaseNfcActivityV2 extends BaseActivity {

	public static final int REQ_NFC_OPEN = 0x9000;
	private NfcManager mNfc;
	private boolean mIsWidthLifeCycle = true;// 是否跟随生命周期onResume
	private boolean isOpenNfcByManual = false;
	/**
	 * True between onResume and onPause; a manager built at any other time is left switched off.
	 */
	private boolean resumed;
	/**
	 * Status read when the manager was last built; showNfcProblemDialog reads its own value into a
	 * local instead.
	 */
	private int status;
	private Activity activity;

	/**
	 * NFC Tag
	 */
	private Tag mTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDatas();
	}

	private void initDatas() {
		// Builds a PendingIntent that relaunches this same activity class with
		// FLAG_ACTIVITY_SINGLE_TOP.
		activity = getActivity();
		PendingIntent.getActivity(activity, 0,
				new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	public void initNfcManagerByManual(boolean isForce) {
		isOpenNfcByManual = isForce;
		// Each call builds a new manager that replaces the old one; isForce decides whether the
		// manual flag keeps NFC on when isOpenNfc() is false.
		mNfc = new NfcManager(activity);
		status = mNfc.getStatus();
		LogUtils.LogError("lenita", "nfc status = " + status);
		// Built while the screen is resumed, the manager switches dispatch on at once.
		if (resumed && (isOpenNfc() || isOpenNfcByManual) && mIsWidthLifeCycle) {
			mNfc.onResume();
		}
	}

	public Tag getNfcTag() {
		return mTag;
	}

	public void setNfcTag(Tag mTag) {
		this.mTag = mTag;
	}

	public int getNfcStatus() {
		// Needs a manager already built by a resume or by initNfcManagerByManual.
		return mNfc.getStatus();
	}

	public boolean readCard(Intent intent, int mappingId, ReaderListener listener) {
		// The tag is stored even when null, so an intent without EXTRA_TAG clears the previous tag
		// and later reuse calls return false.
		mTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (mTag != null) {
			ReaderManager.readCardExecute(mappingId, mTag, listener);

			return true;
		} else {
			return false;
		}
	}

	public boolean readCard(int mappingId, ReaderListener listener) {
		if (mTag != null) {
			ReaderManager.readCardExecute(mappingId, mTag, listener);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * The tlv string is passed through unchanged; true only means a tag was held and ReaderManager
	 * was called.
	 */
	public boolean sendTlvCmd(int mappingId, String tlv, ReaderListener listener) {
		if (mTag != null) {
			ReaderManager.sendTlvCmdExecute(mappingId, mTag, tlv, listener);
			return true;
		} else {
			return false;
		}
	}

	public boolean sendCmd(int mappingId, String cmd, ReaderListener listener) {
		// Wraps the single command in a one-element array, so it shares the tag check in sendCmds.
		return sendCmds(mappingId, new String[] { cmd }, listener);
	}

	public boolean sendCmds(int mappingId, String[] cmds, ReaderListener listener) {
		if (mTag != null) {
			ReaderManager.sendArrayCmdExecute(mappingId, mTag, cmds, listener);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the manager is rebuilt below, so initNfcManagerByManual sees the screen as
		// resumed and switches the new manager on.
		resumed = true;
		LogUtils.LogError("lenita", "onResume() - isOpenNfcByManual = " + isOpenNfcByManual);
		// This resumes the manager built on the previous resume, then a new one is built below,
		// which switches dispatch on too. On the first resume there is none yet.
		if ((isOpenNfc() || isOpenNfcByManual) && mIsWidthLifeCycle && mNfc != null) {
			mNfc.onResume();
		}

		if (isOpenNfc())
			initNfcManagerByManual(false);
		if (isOpenNfcByManual)
			initNfcManagerByManual(true);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first, so a manager built while the screen is paused is not switched on.
		resumed = false;
		LogUtils.LogError("lenita", "onPause()");
		if ((isOpenNfc() || isOpenNfcByManual) && mIsWidthLifeCycle && mNfc != null) {
			mNfc.onPause();
		}

	}

	public final boolean showNfcProblemDialog() {
		if (mNfc == null) {
			showLongToastCenter("NFC管理器为空，无法初始化NFC功能");
			return false;
		}
		int status = mNfc.getStatus();
		if (!isFinishing()) {
			// -1: 不支持NFC
			if (status == -1) {
				// In this screen the not-supported case also shows a toast before the dialog.
				showShortToastCenter(getString(R.string.info_nfc_not_support));
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseNfcActivityV2.this);
				builder.setCancelable(false);
				builder.setTitle("提示").setMessage(R.string.info_nfc_not_support).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNfcNotSupportClick();
					}
				});

				AlertDialog noSupportDialog = builder.create();
				noSupportDialog.show();
			// 0: NFC未开启
			} else if (status == 0) {
				DialogHelper.showComfirmDialog(BaseNfcActivityV2.this, getString(android.R.string.cancel), "去开启", getString(R.string.info_nfc_tips_open), new ComfirmDialog.DialogOnclick() {

					@Override
					public void PerDialogclick(ComfirmDialog demo) {
						onNfcDisabledCancelClick(demo);
					}
				}, new ComfirmDialog.DialogOnclick() {

					@Override
					public void PerDialogclick(ComfirmDialog demo) {
						onNfcDisabledGoOpenClick(demo);
					}
				});
			}
		}
		return status == 1;
	}

	public void onNfcDisabledGoOpenClick(ComfirmDialog demo) {
		startNfcSettingsActivity();
		demo.dismiss();
	}

	public void onNfcDisabledCancelClick(ComfirmDialog demo) {
		demo.dismiss();
	}

	public void onNfcNotSupportClick() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.i("onActivityResult requestCode:" + requestCode);
		LogUtils.i("onActivityResult resultCode:" + resultCode);
	}

	private void startNfcSettingsActivity() {
		try {
			startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), REQ_NFC_OPEN);
		} catch (Exception e) {
			startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), REQ_NFC_OPEN);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isOpenNfc() || isOpenNfcByManual) {
			// The manager exists only after a resume or a manual build, so it may still be null
			// here.
			if (mNfc != null)
				mNfc.destory();
		}
	}

	abstract public boolean isOpenNfc();

	/**
	 * Returns this screen; initDatas uses it as both the Context and the target class for the
	 * PendingIntent.
	 */
	public BaseNfcActivityV2 getActivity() {
		return this;
	}

}
