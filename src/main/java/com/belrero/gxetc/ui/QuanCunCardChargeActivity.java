/*
 * Runs the card top-up screen as an abstract activity whose subclasses do the work over NFC or
 * over a Bluetooth device; openActivity picks the subclass from the connect type and packs the
 * card and account values into the intent. onCreate inflates the layout, finds the views, then
 * initData reads those extras, gives the same argument Bundle to the charge fragment and the
 * success fragment, and shows the charge fragment. Both fragments get doNextStateListener, so
 * their clicks go to the subclass's onNextStep with the current step. Subclasses then call
 * doNextStep to move the three step indicators forward, and doNextTransferTips and
 * dismissTransferDialog to show progress. The step counter and the success flag are shared between
 * these calls.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.fragment.QuanCunCardChargeFragment;
import com.belrero.gxetc.fragment.QuanCunCardChargeSuccessFragment;
import com.belrero.gxetc.widget.TransferDialog;

/** 
 * 圈存卡充值主页面，通过NFC或者蓝牙连接圈存设备充值
 */
public abstract class QuanCunCardChargeActivity extends BaseNfcActivity{

	public static final int CONNECT_TYPE_NFC = 1;	//NFC圈存
	public static final int CONNECT_TYPE_BLE = 2;	//蓝牙圈存
	public static final long DELAY_FINISH = 3000;	//完成后延迟结束页面
	/**
	 * Static, so it is shared by every instance and each initData overwrites it; it is -1 when the
	 * intent lacks the extra.
	 */
	public static int connectType;	//判断NFC还是蓝牙

	/**
	 * Set to 1 by doFirstStep and raised by one on each doNextStep call; it is passed to
	 * onNextStep on every fragment click.
	 */
	int step;
	protected boolean isRepair = false;	//是否是半条修复流程

	/**
	 * Read by dismissTransferDialog: while false, closing the dialog resets the screen to the
	 * first step.
	 */
	protected boolean isQuancunSuccess = false;	//是否圈存卡成功

	String bleDeviceName;	//圈存设备名称
	String myDeviceName;	//手机蓝牙名称
	String accountName;
	String accountMoney;

	protected String cardNumber;
	protected String cardMoney;
	protected String chargeMoney;

	private TextView[] tvSteps = new TextView[3];
	private TextView[] tvStepsText = new TextView[3];
	protected TextView tvBleDevice;
	protected TextView tvMyDevice;
	private RelativeLayout llBleDevice;
	protected ScrollView llConnectLayout;

	protected LinearLayout llChargeLayout;
	private FrameLayout flContent;

	protected QuanCunCardChargeFragment quancunCardFragment;
	protected QuanCunCardChargeSuccessFragment quancunSuccessFragment;

	protected String creditOrderNo;//充值订单号

	protected TextView tvConnectHelp;		//连接帮助

	public abstract void onNextStep(int step);

	protected TextView tv_log;
	protected LinearLayout ll_debug;

	private TransferDialog mTransferDialog;//提示对话框
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_quancun_car_charge);
		setTitle("卡片充值");
		initView();
		initData();
	}

	private void initData(){
		// 连接设备类型
		connectType = getIntent().getIntExtra("connectType", -1);
		if(connectType == -1)
			LogUtils.e("getIntent中获取不到connectType");
		cardNumber = getIntent().getStringExtra("cardNumber");
		cardMoney = getIntent().getStringExtra("cardMoney");
		chargeMoney = getIntent().getStringExtra("chargeMoney");
		accountName = getIntent().getStringExtra("accountName");
		accountMoney = getIntent().getStringExtra("accountMoney");
		creditOrderNo = getIntent().getStringExtra("creditOrderNo");
		// 拿到Bundle
		Bundle data = getIntent().getExtras();
		if(data!= null){
			// The isRepair flag only arrives through the extraData Bundle that openActivity merges
			// into the intent.
			isRepair = data.getBoolean("isRepair");
			LogUtils.i("是否是半条修复流程:" + isRepair);
		}
		myDeviceName = "";
		bleDeviceName = "";

		quancunCardFragment = new QuanCunCardChargeFragment(doNextStateListener);
		quancunSuccessFragment = new QuanCunCardChargeSuccessFragment(doNextStateListener);

		// Both fragments get the same Bundle, so they see the same card number, amounts and repair
		// flag.
		Bundle bd = new Bundle();
		bd.putString("cardNumber", cardNumber);
		bd.putString("cardMoney", cardMoney);
		bd.putString("chargeMoney", chargeMoney);
		bd.putBoolean("isRepair", isRepair);

		quancunCardFragment.setArguments(bd);
		quancunSuccessFragment.setArguments(bd);

		getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, quancunCardFragment).commit();

		// Both device names are set to empty strings just above, so these text views start blank.
		tvBleDevice.setText(bleDeviceName);
		tvMyDevice.setText(myDeviceName);

		if(connectType == CONNECT_TYPE_BLE)
			llBleDevice.setVisibility(View.VISIBLE);
		else
			llBleDevice.setVisibility(View.GONE);

		//延迟执行第一步
		new Handler().postDelayed(new Runnable() {
			public void run() {
				doFirstStep();
			}
		}, 100);
	}

	public void initView(){
		tvSteps[0] = (TextView)findViewById(R.id.tv_step_1);
		tvSteps[1] = (TextView)findViewById(R.id.tv_step_2);
		tvSteps[2] = (TextView)findViewById(R.id.tv_step_3);
		tvStepsText[0] = (TextView)findViewById(R.id.tv_step_text_1);
		tvStepsText[1] = (TextView)findViewById(R.id.tv_step_text_2);
		tvStepsText[2] = (TextView)findViewById(R.id.tv_step_text_3);

		flContent =  (FrameLayout)findViewById(R.id.fl_content);
		tvBleDevice = (TextView)findViewById(R.id.tv_ble_device2);
		tvMyDevice = (TextView)findViewById(R.id.tv_my_device2);
		llBleDevice = (RelativeLayout)findViewById(R.id.ll_ble_device);
		llConnectLayout = (ScrollView)findViewById(R.id.ll_connect_layout);
		llChargeLayout = (LinearLayout)findViewById(R.id.ll_charge_layout);
		// The debug views are looked up only when the flag is set; otherwise tv_log and ll_debug
		// stay null, and code that uses them must check for that.
		if(GlobalData.Is_Device_Debug) {//测试显示log用
			ll_debug = (LinearLayout)findViewById(R.id.ll_debug);
			tv_log = (TextView) findViewById(R.id.tv_log);
		}
		tvConnectHelp = (TextView)findViewById(R.id.tv_connect_help);
		tvConnectHelp.setOnClickListener(new View.OnClickListener() {	//打开连接帮助页面
			@Override
			public void onClick(View v) {
				Bundle xBundle = new Bundle();
				xBundle.putString("url", "http://api.etc-help.example/mMessage.do?method=show&mid=2529");
				openActivity(WebViewActivity.class,xBundle);
			}
		});
	}

	/**
	 * 显示正在连接设备
	 */
	public void showConnectingView(){
		setTitle("连接设备");
		llConnectLayout.setVisibility(View.VISIBLE);
		llChargeLayout.setVisibility(View.GONE);
	}

	/**
	 * 隐藏显示正在连接设备，显示充值内容
	 */
	public void goneConnectingView(){
		setTitle("卡片充值");
		llChargeLayout.setVisibility(View.VISIBLE);
		llConnectLayout.setVisibility(View.GONE);
	}

	/**
	 * 充值第一步，设置卡片信息并重置步骤显示
	 */
	private void doFirstStep(){
		// Also called after a failed transfer, so it has to set every indicator back, not only the
		// first one.
		step = 1;
		quancunCardFragment.setChargeMoney(chargeMoney);
		quancunCardFragment.setCradInfo(cardNumber, cardMoney);
		quancunCardFragment.setAccountInfo(accountName, accountMoney);
		tvSteps[0].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
		tvStepsText[0].setTextColor(getResources().getColor(R.color.lightblue));
		tvSteps[1].setBackgroundResource(R.drawable.tv_step_gray_shape);
		tvStepsText[1].setTextColor(getResources().getColor(R.color.lightgray));
		tvSteps[2].setBackgroundResource(R.drawable.tv_step_gray_shape);
		tvStepsText[2].setTextColor(getResources().getColor(R.color.lightgray));
	}

	/**
	 * 进行下一步
	 * 传入的当前步骤数，由当前进行下一步
	 * @param nextStep
	 */
	public void doNextStep(int nextStep){
		// nextStep must be at least 1 because currentStep indexes the arrays directly. For
		// example, nextStep 2 greys index 1, lights index 2 and shows the success fragment.
		// nextStep 3 greys index 2, skips the lighting because 3 is not below the array length of
		// 3, and finishes the activity.
		int currentStep = nextStep - 1;
		if(currentStep < tvSteps.length){
			tvSteps[currentStep].setBackgroundResource(R.drawable.tv_step_gray_shape);
			tvStepsText[currentStep].setTextColor(getResources().getColor(R.color.lightgray));
		}

		if(nextStep < tvSteps.length){
			tvSteps[nextStep].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
			tvStepsText[nextStep].setTextColor(getResources().getColor(R.color.lightblue));
		}

		switch(nextStep){
		case 2:
			getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, quancunSuccessFragment).commit();
			break;
		case 3:
			LogUtils.i("充值完成！s");
			finish();
			break;
		}
		// This runs even after finish(), and it does not check that nextStep equals step + 1.
		step ++;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean isOpenNfc() {
		return false;
	}

	public static void openActivity(Context mContext, int connectType ,
			String cardNumber, String cardMoney, String chargeMoney,
			String accountName, String accountMoney){
		openActivity(mContext, connectType, cardNumber, cardMoney,
				chargeMoney, accountName, accountMoney, null, null);
	}

	public static void openActivity(Context mContext, int connectType, String cardNumber,
			String cardMoney, String chargeMoney,
			String accountName, String accountMoney, String creditOrderNo, Bundle extraData){
		Intent intent = new Intent();

		// For any other type only an error is logged; the intent is still filled and started
		// without a target class.
		if(connectType == CONNECT_TYPE_NFC)
			intent.setClass(mContext, QuanCunCardChargeByNfcActivity.class);
		else if(connectType == CONNECT_TYPE_BLE)
			intent.setClass(mContext, QuanCunCardChargeByBleActivity.class);
		else
			LogUtils.e("找不到合适的type,无法打开Activity");

		intent.putExtra("connectType", connectType);
		intent.putExtra("cardNumber", cardNumber);
		intent.putExtra("cardMoney", cardMoney);
		intent.putExtra("chargeMoney", chargeMoney);
		intent.putExtra("accountName", accountName);
		intent.putExtra("accountMoney", accountMoney);
		intent.putExtra("creditOrderNo", creditOrderNo);
		// putExtras runs after the named extras, so a key in extraData with the same name replaces
		// the value set above.
		if(extraData != null)
			intent.putExtras(extraData);

		mContext.startActivity(intent);
	}
	View.OnClickListener doNextStateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the current step, not the next one; the subclass decides what each step does.
			onNextStep(step);
		}
	};


	public void doNextTransferTips(int step){
		// The dialog is built once and reused until dismissTransferDialog sets it back to null. It
		// is shown only if the activity is not finishing, but later calls still update its text.
		if(mTransferDialog == null){
			mTransferDialog = new TransferDialog(QuanCunCardChargeActivity.this, "连接充值平台");
			mTransferDialog.setCancelable(false);
			if(!isFinishing())
				mTransferDialog.show();
		}

		// Steps 1 to 9 each set a progress message; any other value leaves the current text as it
		// is.
		switch (step) {
		case 1:
			mTransferDialog.setContent("连接充值平台");
			break;
		case 2:
			mTransferDialog.setContent("充值平台安全认证");
			break;
		case 3:
			mTransferDialog.setContent("生成安全保护密码");
			break;
		case 4:
			mTransferDialog.setContent("充值初始化");
			break;
		case 5:
			mTransferDialog.setContent("充值写卡");
			break;
		case 6:
			mTransferDialog.setContent("充值确认");
			break;
		case 7:
			mTransferDialog.setContent("正在圈存，请勿移动八桂行卡");
			break;
		case 8:
			mTransferDialog.setContent("正在修复半条流水，请勿移动八桂行卡");
			break;
		case 9:
			mTransferDialog.setContent("正在圈存校验");
			break;
		}
	}

	/**
	 * Does nothing unless a dialog exists and is showing, so repeated calls are harmless.
	 */
	public void dismissTransferDialog(){
		if(mTransferDialog != null && mTransferDialog.isShowing()){
			mTransferDialog.dismiss();
			// If the transfer has not been marked as successful, the step indicators and the
			// fragment's card, amount and account values are reset for another try.
			if(!isQuancunSuccess)
				doFirstStep();
			// Clearing the reference makes the next doNextTransferTips call create and show a new
			// dialog.
			mTransferDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
