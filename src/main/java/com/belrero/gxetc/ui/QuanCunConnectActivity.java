/*
 * Lets the user choose NFC or Bluetooth LE for a card top-up and then hands over to the matching
 * charge screen. Callers start it through the static openActivity, which packs the charge amount,
 * account balance, card model, order number and repair flag; initData unpacks them in onCreate.
 * goToStep switches among three panels and records the current step, which gates both the back key
 * and NFC handling. On the NFC step a tag intent goes to getNfc().readCard, and onReadEvent
 * validates the read card before opening QuanCunCardChargeByNfcActivity. The BLE choice opens
 * QuanCunCardChargeByBleActivity at once without reading a card here.
 */
package com.belrero.gxetc.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

public class QuanCunConnectActivity extends BaseNfcActivity implements ReaderListener {

			/**
			 * 读卡请求
			 */
			public static final int REQ_READ_CARD = 1;
			/**
			 * 准备第1步
			 */
			private static final int STEP_1 = 1;
			/**
			 * 准备第2步-NFC
			 */
			private static final int STEP_2_NFC = 2;
			/**
			 * 准备第2步-BLE
			 */
			private static final int STEP_2_BLE = 3;

			/**
			 * Current panel, kept in sync by goToStep; onBackPressed and onNewIntent both read it.
			 */
			private int step = STEP_1;

			/**
			 * 充值金额
			 */
			private String mChargeMoney="";

			/**
			 * 账户余额
			 */
			private String mAccountMoney = "";
			/**
			 * 卡号
			 */
			private String mCardNumber="";
			/**
			 * 账户名称
			 */
			private String mAccountName="";
			/**
			 * 流水号
			 */
			private String mCreditOrderNo="";
			/**
			 * 卡片数据
			 */
			private CardMDL mCardMDL;



			private LinearLayout llStep1,llSelectBle, llSelectNfc, llStep2NFC, llStep2BLE;
			private TextView tvHelpBle, tvHelpNfc, mTvOperateTips, tv_nfc_accept,tvConnectHelp;
			/**
			 * Taken from the extras and forwarded unchanged to whichever charge screen is opened
			 * next.
			 */
			boolean isRepair = false;

			@Override
			protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					setBaseContentLayout(R.layout.activity_quancun_connect);
					initView();
					initData();
					goToStep(STEP_1);
			}

			@Override
			protected void onResume() {
					super.onResume();
			}

			/**
			 * Whenever extras exist the card model is expected too, because its name and number
			 * are read right after it is fetched; a null or empty name or number is stored as "".
			 */
			private void initData() {
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
							mChargeMoney = extras.getString("chargeMoney");
							mAccountMoney = extras.getString("myMoney");
							mCardMDL = (CardMDL) extras.getSerializable("card");
							mCreditOrderNo = extras.getString("creditOrderNo");
							mAccountName = mCardMDL.getCustName();
							if (TextUtils.isEmpty(mAccountName)) mAccountName="";
							mCardNumber = mCardMDL.getCardNo();
							if (TextUtils.isEmpty(mCardNumber)) mCardNumber="";

							LogUtils.LogError("devuser","mChargeMoney = "+mChargeMoney+",mCreditOrderNo = "+mCreditOrderNo+",mAccountName = "+mAccountName);
							isRepair = extras.getBoolean("isRepair");
					}

					// Runs even when there were no extras, so a charge screen is never opened with
					// an empty amount; for example, an empty or null amount becomes "1".
					if (TextUtils.isEmpty(mChargeMoney)){
							showLongToastCenter("您没有设置圈存金额，测试版本将圈存金额自动赋值“1”");
							mChargeMoney = "1";
					}
			}

			public void initView() {
					llStep1 = (LinearLayout) findViewById(R.id.ll_step_1);
					llSelectBle = (LinearLayout) findViewById(R.id.ll_select_ble);
					llSelectBle.setOnClickListener(onclickListener);
					llSelectNfc = (LinearLayout) findViewById(R.id.ll_select_nfc);
					llSelectNfc.setOnClickListener(onclickListener);
					llStep2NFC = (LinearLayout) findViewById(R.id.ll_step_2_nfc);
					llStep2BLE = (LinearLayout) findViewById(R.id.ll_step2_ble);
					tvHelpBle = (TextView) findViewById(R.id.tv_help_ble);
					tvHelpNfc = (TextView) findViewById(R.id.tv_help_nfc);
					tv_nfc_accept = (TextView) findViewById(R.id.tv_nfc_accept);
					tv_nfc_accept.setOnClickListener(onclickListener);
					mTvOperateTips = (TextView) findViewById(R.id.tv_operate_tips);
					tvConnectHelp = (TextView)this.findViewById(R.id.tv_connect_help);
					tvConnectHelp.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putString("url","http://api.cardservice.example/mMessage.do?method=show&mid=2529");
									openActivity(WebViewActivity.class, bundle);
							}
					});




					//开启蓝牙
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					// The adapter is null on devices without Bluetooth, so the enable call is
					// skipped there; it is also skipped when Bluetooth is already on.
					BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

					if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
							// 让手机开启蓝牙
							mBluetoothAdapter.enable();
					}
			}

			/**
			 * Exactly one of the three panels is left visible for a known step. Any other value
			 * changes no views but is still stored in step.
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
					}
					this.step = step;
			}

			@Override
			public boolean isOpenNfc() {
					return true;
			}

			@Override
			public void onBackPressed() {
					if (step == STEP_2_BLE || step == STEP_2_NFC) {
							goToStep(STEP_1);
					} else {
							super.onBackPressed();
					}
			}

			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
					// 从系统NFC设置页返回且NFC已开启
					if (requestCode == 36864 && getNfc().getStatus() == 1) {
							goToStep(STEP_2_NFC);
					}
			}

			@Override
			protected void onNewIntent(final Intent intent) {
					super.onNewIntent(intent);
					LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());
					// Tag intents that arrive outside the NFC step are dropped, so tapping a card
					// on the choice panel does nothing.
					if (step != STEP_2_NFC) {
							return;
					}
					runOnUiThread(new Runnable() {
							@Override
							public void run() {
									// The outcome comes back through onReadEvent under
									// REQ_READ_CARD.
									getNfc().readCard(intent, REQ_READ_CARD, QuanCunConnectActivity.this);
							}
					});
			}

			@Override
			public void onReadEvent(int requestCode, SPEC.EVENT event, Object... values) {
					// Events for other request codes are ignored. On ERROR, values[0] holds an
					// Integer code; on SUCCESS it holds the PCard.
					if (requestCode == REQ_READ_CARD) {
							if (event == SPEC.EVENT.ERROR) {
									//读卡异常
									LogUtils.e("onReadEvent - error - code :" + ((Integer) values[0]).intValue());
									showLongToastCenter(getString(R.string.info_nfc_read_card_error));
							} else if (event == SPEC.EVENT.SUCCESS) {
									//读卡成功
									PCard card = (PCard) values[0];
									LogUtils.e(card.toString());
									if (EtcUtils.isGxEtcCard(card.getIssueFlag())) {
											//判断一下这个卡与用户之前选择的卡是否一致
											if (!(card.getSn()+card.getCardNumber()).equals(mCardMDL.getCardNo())){
													runOnUiThread(new Runnable() {
															@Override
															public void run() {
																	showShortToastCenter("您选择的卡与当前卡不一致");
															}
													});
													return;
											}


											// Carries the read card and the live tag, so the NFC
											// charge screen can keep working with the same card.
											Bundle bundle = new Bundle();
											bundle.putSerializable("PCARD", card);
											bundle.putParcelable("NFC_TAG", getNfc().getTag());
											bundle.putBoolean("isRepair", isRepair);

											LogUtils.i("连接界面跳转充值界面参数");
											LogUtils.i("cardNumber:"+card.getCardNumber());
											LogUtils.i("cardMoney:"+EtcUtils.divideHundred(card.getBalance()));
											LogUtils.i("chargeMoney:"+mChargeMoney);
											LogUtils.i("accountName:"+mAccountName);
											LogUtils.i("accountMoney:"+mAccountMoney);
											// This account check runs only after a successful
											// read. On failure the screen stays on the NFC step.
											if (TextUtils.isEmpty(mAccountName)||TextUtils.isEmpty(mAccountMoney)){
													showShortToastCenter("您的账户信息未同步，请稍后再圈存");
													return;
											}

											// Passes the stored card number rather than the one
											// read from the card. finish() drops this screen, so
											// back from the charge screen does not return here.
											QuanCunCardChargeByNfcActivity.openActivity(this,1,mCardMDL.getCardNo(),EtcUtils.divideHundred(card.getBalance()),mChargeMoney,mAccountName,mAccountMoney,mCreditOrderNo,bundle);
											finish();
									} else {
											showLongToastCenter(getString(R.string.mistake_jietong_card));
									}
							}
					}
			}



			View.OnClickListener onclickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							switch (v.getId()) {
									case R.id.ll_select_nfc:
											// The NFC step is entered only when
											// showNfcProblemDialog returns true.
											if (showNfcProblemDialog()) {
													goToStep(STEP_2_NFC);
											}
											break;
									case R.id.ll_select_ble:

											// Without Bluetooth LE support the user stays on the
											// choice panel.
											if(!QuanCunConnectActivity.this.getPackageManager().hasSystemFeature(QuanCunConnectActivity.this.getPackageManager().FEATURE_BLUETOOTH_LE)){
													showShortToastCenter("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！");
													return;
											}


											LogUtils.i("连接界面跳转充值界面参数");
											LogUtils.i("cardNumber:"+mCardNumber);
											LogUtils.i("chargeMoney:"+mChargeMoney);
											LogUtils.i("accountName:"+mAccountName);
											LogUtils.i("accountMoney:"+mAccountMoney);
											Bundle bundle = new Bundle();
											bundle.putBoolean("isRepair",isRepair);

											// The balance argument is "" because no card has been
											// read on this path.
											QuanCunCardChargeByBleActivity.openActivity(QuanCunConnectActivity.this,2,mCardNumber,"",mChargeMoney,mAccountName,mAccountMoney,mCreditOrderNo,bundle);
											finish();
											break;
									case R.id.tv_nfc_accept:
											openActivity(NFCAcceptActivity.class);
											break;
							}
					}

			};

			/**
			 * Bundle keys must match the ones initData reads; "myMoney" fills the account balance.
			 */
			public static void openActivity(Context context, String chargeMoney, String myMoney, CardMDL card, String creditOrderNo, boolean isRepair) {
					Intent it = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("chargeMoney", chargeMoney);
					bundle.putString("myMoney",myMoney);
					bundle.putSerializable("card", card);
					bundle.putString("creditOrderNo", creditOrderNo);
					bundle.putBoolean("isRepair", isRepair);
					it.setClass(context, QuanCunConnectActivity.class);
					it.putExtras(bundle);
					context.startActivity(it);
			}
}
