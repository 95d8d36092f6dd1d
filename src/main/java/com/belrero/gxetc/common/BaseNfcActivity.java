/*
 * Base screen that owns an NfcManager and drives it from the activity lifecycle. The manager is
 * built in onCreate when the subclass's isOpenNfc() says so, or later through initNfcFunByManual.
 * It is then resumed, paused and destroyed with the screen, unless setNfcWidthLifeCycle(false)
 * hands those calls to the subclass. showNfcProblemDialog reports the manager status, prompts for
 * the not-supported and disabled cases, and can send the user to system settings to switch NFC on.
 */
package com.belrero.gxetc.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.nfc.NfcManager;

public abstract class BaseNfcActivity extends BaseActivity {

	public static final int REQ_NFC_OPEN = 0x9000;
	private NfcManager mNfc;
	private boolean mIsWidthLifeCycle = true;// 是否跟随生命周期onResume
	private boolean isOpenNfcByManual = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDatas();
	}

	private void initDatas() {
		// isOpenNfcByManual is still false at this point, so at creation only isOpenNfc() decides.
		if (isOpenNfc() || isOpenNfcByManual) {
			mNfc = new NfcManager(this);
		}
	}

	/**
	 * For subclasses that don't open NFC at creation. From here on the lifecycle methods drive the
	 * new manager, so if this is called after onResume, the manager is not resumed until the next
	 * resume.
	 */
	public void initNfcFunByManual() {
		isOpenNfcByManual = true;
		mNfc = new NfcManager(this);
	}

	public final NfcManager getNfc() {
		return mNfc;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((isOpenNfc() || isOpenNfcByManual) && mIsWidthLifeCycle) {
			mNfc.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ((isOpenNfc() || isOpenNfcByManual) && mIsWidthLifeCycle) {
			mNfc.onPause();
		}

	}

	public void setNfcWidthLifeCycle(boolean isWidthLifeCycle) {
		this.mIsWidthLifeCycle = isWidthLifeCycle;
	}

	public final boolean showNfcProblemDialog() {
		if (mNfc == null) {
			showLongToastCenter("NFC管理器为空，无法初始化NFC功能");
			return false;
		}
		// Status 1 is the only value that returns true. The dialogs are skipped on a finishing
		// screen, but the status still decides the result.
		int status = mNfc.getStatus();
		if (!isFinishing()) {
			// -1: 不支持NFC
			if (status == -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseNfcActivity.this);
				// Not cancelable, so the user must press OK, which calls onNfcNotSupportClick.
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
				DialogHelper.showComfirmDialog(BaseNfcActivity.this, getString(android.R.string.cancel), "去开启", getString(R.string.info_nfc_tips_open), new ComfirmDialog.DialogOnclick() {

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
		// The settings result is only logged; the next showNfcProblemDialog call reads the status
		// again.
		LogUtils.i("onActivityResult requestCode:" + requestCode);
		LogUtils.i("onActivityResult resultCode:" + resultCode);
	}

	private void startNfcSettingsActivity() {
		try {
			// If no screen handles the NFC settings action, the general settings screen opens
			// instead.
			startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), REQ_NFC_OPEN);
		} catch (Exception e) {
			startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), REQ_NFC_OPEN);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isOpenNfc() || isOpenNfcByManual) {
			mNfc.destory();
		}
	}

	public abstract boolean isOpenNfc();

}
