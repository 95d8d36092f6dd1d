/*
 * Fragment form of the NFC base screen. When the subclass's isOpenNfc() returns true, an
 * NfcManager is built on the host activity in onCreate. It is then resumed, paused and destroyed
 * with the fragment, unless setNfcWidthLifeCycle(false) hands those calls to the subclass.
 * showNfcProblemDialog turns the manager status into a not-supported dialog or an enable-NFC
 * prompt, and returns true only for status 1.
 */
package com.belrero.gxetc.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.fragment.BaseFragment;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.nfc.NfcManager;

public abstract class BaseNfcFragment extends BaseFragment{

	public static final int REQ_NFC_OPEN = 0x9000;
	private NfcManager mNfc;
	private boolean mIsWidthLifeCycle = true;//是否跟随生命周期onResume

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDatas();
	}

	private void initDatas(){
		if(isOpenNfc()){
			// getActivity() is the host here, since a fragment's onCreate runs after it is
			// attached.
			mNfc = new NfcManager(getActivity());
		}
	}
	
	public final NfcManager getNfc(){
		return mNfc;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(isOpenNfc()&& mIsWidthLifeCycle){
			mNfc.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(isOpenNfc()&& mIsWidthLifeCycle){
			mNfc.onPause();
		}
		
	}
	
	public void setNfcWidthLifeCycle(boolean isWidthLifeCycle){
		this.mIsWidthLifeCycle=isWidthLifeCycle;
	}
	
	
	public final boolean showNfcProblemDialog() {
			// There is no null check, so call this only when isOpenNfc() returns true and onCreate
			// has run.
			int status = mNfc.getStatus();
			// Checks the host activity rather than the fragment, and skips the dialogs while the
			// host is finishing.
			if (!getActivity().isFinishing()) {
				// -1: 不支持NFC
				if (status == -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
					DialogHelper.showComfirmDialog(getActivity(), getString(android.R.string.cancel), "去开启", getString(R.string.info_nfc_tips_open), new ComfirmDialog.DialogOnclick() {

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
	
		
		public void onNfcDisabledGoOpenClick(ComfirmDialog demo){
			startNfcSettingsActivity();
			demo.dismiss();
		}
		
		public void onNfcDisabledCancelClick(ComfirmDialog demo){
			demo.dismiss();
		}
		
		public void onNfcNotSupportClick(){
			
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			LogUtils.i("onActivityResult requestCode:"+requestCode);
			LogUtils.i("onActivityResult resultCode:"+resultCode);
		}

		
		
		private void startNfcSettingsActivity() {
			try{
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult with REQ_NFC_OPEN, where it is only logged.
				startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), REQ_NFC_OPEN);
			}catch(Exception e){
				startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), REQ_NFC_OPEN);
			}
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// isOpenNfc() must return the same value it returned in onCreate, since the manager
			// exists only if it was true then.
			if(isOpenNfc()){
				mNfc.destory();
			}
		}
		
		public abstract boolean isOpenNfc();
	
}
