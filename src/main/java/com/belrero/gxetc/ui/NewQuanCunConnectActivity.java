/*
 * Runs the first step of a card top-up: the user picks NFC or Bluetooth LE, and the card they
 * present is checked against the cards on their account. Picking Bluetooth hands off to
 * BalanceQueryByBleActivity. Picking NFC fetches the logged-in user's card list into mdls, ten per
 * page, and switches to the NFC step. In that step a tag intent is read through getNfc().readCard,
 * and the result arrives in onReadEvent. There formatNfcData builds mQuanCunCardInfoDto,
 * beginQuanCunByNfcAndGetPosition finds the card in mdls, and a match opens CardChargeActivityV2.
 * The card list must have finished loading before the card is tapped, or the read stops with a
 * toast.
 */
package com.belrero.gxetc.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.QuanCunCardInfoDto;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.Code;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;
import com.belrero.nfc.tools.Util;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NewQuanCunConnectActivity extends BaseNfcActivity implements ReaderListener, Cmd, Code{

	/**
	 * Request code passed to readCard and checked again in onReadEvent, so only reads started here
	 * are handled.
	 */
	public static final int REQ_READ_CARD = 1;
	/**
	 * Step values for goToStep and onBackPressed; mType uses its own numbers, 2 for NFC and 3 for
	 * Bluetooth.
	 */
	private static final int STEP_1 = 1;
	private static final int STEP_2_NFC = 2;
	private static final int STEP_2_BLE = 3;

	/**
	 * Copied from the logged-in user before each card-list request and reused for every following
	 * page request in OnHttpTaskComplete.
	 */
	String key, secret;
	private LinearLayout llStep1;//步骤1
	private LinearLayout llStep2NFC;//步骤2nfc
	private LinearLayout llStep2BLE;//步骤2ble
	private LinearLayout llSelectBle;//蓝牙选择
	private LinearLayout llSelectNfc;//nfc选择
	private TextView tvHelpBle;//ble辅助信息
	private TextView tvHelpNfc;//nfc辅助信息
	private TextView tvConnectHelp;
	private TextView tv_nfc_accept;//nfc充值
	private TextView mTvOperateTips;

	/**
	 * onNewIntent reads tags only while this is STEP_2_NFC.
	 */
	private int step = STEP_1;
	/**
	 * Read from the intent extra with a default of true; it picks the step-1 title and is
	 * forwarded to the Bluetooth activity.
	 */
	private boolean fromQuanCun = true;
	//圈存必须使用nfc或者ble
	private int mType = 3;

	/**
	 * Holds the cards from every fetched page, in order; requestCardList empties it before
	 * fetching page 1.
	 */
	List<CardMDL> mdls = new ArrayList<>();
	int pageNo = 1;
	private QuanCunCardInfoDto mQuanCunCardInfoDto;
	protected String mCardFrom;
	protected String mCardMoney;
	protected String mCarPColor;
	/**
	 * One listener serves the NFC choice, the Bluetooth choice and the NFC-acceptance link.
	 */
	View.OnClickListener onclickListener = new  View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_select_nfc://nfc读卡
				// The permission result arrives later through a callback, so the card-list request
				// and step switch below do not wait for it.
				beginNfcPermissionRequest();
				if (CurrApplication.user != null) {// 用户已经登录
					key = CurrApplication.user.getKey();
					secret = CurrApplication.user.getToken();
					requestCardList();
				} else {// 用户没有登录跳转到登录页面
					showLoginDialog();

				}
				// The screen moves to the NFC step only when showNfcProblemDialog returns true;
				// otherwise it stays on step 1.
				if(showNfcProblemDialog()){
					mType = 2;
					goToStep(STEP_2_NFC);
				}
				break;

			case R.id.ll_select_ble://ble选择
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					showShortToastCenter("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！");
				}else {
					mType = 3;
					beginBlePermissionRequest();

					Bundle b = new Bundle();
					b.putBoolean("fromQuanCun",fromQuanCun);
					b.putInt("mType",mType);
					// This activity stays open underneath, so returning from the Bluetooth screen
					// lands on step 1 again.
					openActivity(BalanceQueryByBleActivity.class,b);
				}
				break;

			case R.id.tv_nfc_accept:
				openActivity(NFCAcceptActivity.class);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_quancun_connect);
		Intent intent= getIntent();
		fromQuanCun = intent.getBooleanExtra("fromQuanCun",true);
		initView();
		goToStep(STEP_1);
	}

	private void requestCardList() {
		LogUtils.i("调用获取卡片列表接口");
		// pageNo and mdls are reset here, so a repeated call fetches the list again from the first
		// page.
		pageNo = 1;
		mdls.clear();
		doRequest(CardWS.url,
				CardWS.getCardListParams(key, secret, pageNo + ""),
				CardWS.getCardList);
	}


	/**
	 * The outcome only produces a log line or a toast; no step waits for it.
	 */
	private void beginBlePermissionRequest(){
		RxPermissions rxPermissions = new RxPermissions(NewQuanCunConnectActivity.this);

		rxPermissions
			.request(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
			.subscribe(new Consumer<Boolean>() {
				@Override
				public void accept(Boolean granted) throws Exception {
					if (granted) {
						Log.e("Permission.Group.CAMERA","Permission.Group.CAMERA");
					} else {
						showShortToastCenter("请到设置开启应用权限");
					}
				}
			});
	}
	private void beginNfcPermissionRequest(){
		RxPermissions rxPermissions = new RxPermissions(NewQuanCunConnectActivity.this);

		rxPermissions
				.request(Manifest.permission.NFC)
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean granted) throws Exception {
						if (granted) {
							Log.e("permission.NFC","android.Manifest.permission.NFC");
						} else {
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
		LogUtils.LogError("tester", "fromQuanCun = "+fromQuanCun);
		llStep1 = (LinearLayout) findViewById(R.id.ll_step_1);
		llSelectBle = (LinearLayout) findViewById(R.id.ll_select_ble);
		llSelectBle.setOnClickListener(onclickListener);
		llSelectNfc = (LinearLayout) findViewById(R.id.ll_select_nfc);
		llSelectNfc.setOnClickListener(onclickListener);
		llStep2NFC = (LinearLayout) findViewById(R.id.ll_step_2_nfc);
		llStep2BLE = (LinearLayout) findViewById(R.id.ll_step2_ble);
		tvHelpBle = (TextView) findViewById(R.id.tv_help_ble);
		tvHelpNfc = (TextView) findViewById(R.id.tv_help_nfc);
		tvConnectHelp = (TextView) findViewById(R.id.tv_connect_help);
		tv_nfc_accept = (TextView) findViewById(R.id.tv_nfc_accept);
		tv_nfc_accept.setOnClickListener(onclickListener);
		mTvOperateTips = (TextView) findViewById(R.id.tv_operate_tips);
		tvConnectHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle b = new Bundle();
				b.putString("url", "http://api.portal.example/mMessage.do?method=show&mid=2529");
				openActivity(WebViewActivity.class,b);
			}
		});

		// getAdapter returns null on devices without Bluetooth, so the null check keeps enable
		// from being called there.
		BluetoothAdapter bluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();

		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
			bluetoothAdapter.enable();
		}

	}
	
	/**
	 * Each case shows exactly one of the three panels and sets the title; the step is recorded
	 * last so onNewIntent and onBackPressed see the new state.
	 */
	private void goToStep(int step){
		switch (step) {
		case STEP_1:
			if (fromQuanCun){
				setTitle("链接设备");
			}else {
				setTitle("卡片余额");
			}

			llStep1.setVisibility(View.VISIBLE);
			llStep2BLE.setVisibility(View.GONE);
			llStep2NFC.setVisibility(View.GONE);
			break;

		case STEP_2_BLE:
			setTitle("连接设备");
			mType = 3;
			llStep1.setVisibility(View.GONE);
			llStep2BLE.setVisibility(View.VISIBLE);
			llStep2NFC.setVisibility(View.GONE);
			mTvOperateTips.setText("连接设备");
			break;
		case STEP_2_NFC:
			setTitle("NFC读卡");
			mTvOperateTips.setText(getString(R.string.info_nfc_please_touch_card));
			llStep1.setVisibility(View.GONE);
			llStep2BLE.setVisibility(View.GONE);
			llStep2NFC.setVisibility(View.VISIBLE);

			break;
		}
		this.step = step;
	}

	@Override
	public void onBackPressed() {
		// Back from either second step returns to the choice panel instead of closing the
		// activity.
		if (this.step == STEP_2_BLE || this.step == STEP_2_NFC) {
			goToStep(STEP_1);
		}else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 从系统NFC设置页返回且NFC已开启
		if (requestCode == 36864) {
			// Only a status of 1 goes on; it repeats the NFC click sequence without the problem
			// dialog.
			if (getNfc().getStatus() == 1) {
				if (CurrApplication.user != null) {// 用户已经登录
					key = CurrApplication.user.getKey();
					secret = CurrApplication.user.getToken();
					requestCardList();
				} else {// 用户没有登录跳转到登录页面
					showLoginDialog();

				}

				mType = 2;
				goToStep(STEP_2_NFC);
			}
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());
		// Tags that arrive on any other step are dropped.
		if (step != STEP_2_NFC)
			return;
		// The read result comes back through onReadEvent with REQ_READ_CARD.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getNfc().readCard(intent, REQ_READ_CARD, NewQuanCunConnectActivity.this);
			}
		});
	}

	@Override
	public void onReadEvent(int requestCode, SPEC.EVENT event, Object... params) {
		if (requestCode == REQ_READ_CARD) {
			if (event == SPEC.EVENT.SUCCESS) {
				PCard pcard = (PCard) params[0];
				LogUtils.e(pcard.toString());
				if (EtcUtils.isGxEtcCard(pcard.getIssueFlag())) {
					if (pcard != null) {
						// This fills mQuanCunCardInfoDto, whose card number the position lookup
						// below compares against mdls.
						formatNfcData(pcard);
						// An empty list means the card list has not arrived yet or the account has
						// no cards, so there is nothing to match against.
						if (mdls.size() == 0) {
							showLongToastCenter("卡列表无数据，请检查该卡是否在账户中或稍后重试");
							return;
						}
						int position = beginQuanCunByNfcAndGetPosition();
						// The returned position alone cannot show a match, because 0 is also a
						// valid index; the flag decides.
						if (!isCardInCardList) {
							showLongToastCenter("该卡不在此账户中");
						} else {
							Bundle b = new Bundle();
							b.putInt("positionCard", position);
							b.putSerializable("cardMDLList", (Serializable) mdls);
							b.putBoolean("isFromQuanCun",true);
							b.putString("cardNumber",mQuanCunCardInfoDto.getCardNumber());
							//NFC
							b.putInt("typeNfcOrBle", 2);
							b.putSerializable("PCARD",pcard);
							b.putParcelable("NFC_TAG",getNfc().getTag());
							LogUtils.LogError("tester", "CardNumber = "+mQuanCunCardInfoDto.getCardNumber());
							LogUtils.LogError("tester", "positionCard = "+position
									+"，cardMDLList.size = "+ mdls.size());
							// finish removes this screen, so backing out of the charge screen does
							// not return here.
							CardChargeActivityV2.openActivity(this, EtcUtils.divideHundred(pcard.getBalance()),b);
							finish();
						}

					} else {
						showLongToastCenter("读卡失败");
					}
				} else {
					showLongToastCenter(getString(R.string.mistake_jietong_card));

				}
			} else if (event == SPEC.EVENT.ERROR) {
				LogUtils.e("onReadEvent - error - code :" + params[0]);
				showLongToastCenter(getString(R.string.info_nfc_read_card_error));

			}
		}
	}

	/**
	 * The balance string is in hundredths, so "12345" becomes 12345 / 100 = "123.45". The issue
	 * flag's first 8 hex characters are decoded as GBK text, and characters 8 to 11 are appended
	 * unchanged. The flag needs at least 12 characters and the card number at least 6, or
	 * substring throws. If GBK decoding fails, mCardFrom keeps the raw flag.
	 */
	private void formatNfcData(PCard pcard) {
		String balance = pcard.getBalance();
		if (TextUtils.isEmpty(balance)) {
			mCardMoney = "";
		} else {
			mCardMoney = Double.parseDouble(balance) / 100 + "";
		}
		mCardFrom = pcard.getIssueFlag();
		//高速公司
		String str1 = mCardFrom.substring(0, 8);
		//发行部门
		String str2 = mCardFrom.substring(8, 12);
		try {
			mCardFrom = new String(Util.HexStringToByteArray(str1), "GBK") + str2;
		} catch (UnsupportedEncodingException e) {
			LogUtils.e(e.toString());
			LogUtils.e("get cardFrom catch exception!");
			e.printStackTrace();
		}
		mCarPColor = pcard.getPlateColor();
		// 根据运营商识别欠费
		String issuer_k = pcard.getCardNumber().substring(4,6);//运营商
		if(issuer_k.equals("23")){
			mCardMoney = "----";
		}
		// The stored card number is the serial number followed by the card number, and this
		// combined string is what gets matched against CardMDL.getCardNo.
		setCardInfo(mCardMoney,
				pcard.getSn()+pcard.getCardNumber(), //卡号
				pcard.getPlate(),//车牌
				pcard.getCardVersion(),//卡版本
				pcard.getCardType(),//卡特征类型
				mCardFrom,//卡来源
				pcard.getRunUpTime(),//发行时间
				pcard.getExpirationTime(),//到期时间
				pcard.getUserType(),//用户类型
				mCarPColor,//车辆颜色
				pcard.getCarType());//车辆类型
		
	}

	/**
	 * Set true on a card-number match in beginQuanCunByNfcAndGetPosition and read by onReadEvent.
	 */
	boolean isCardInCardList = false;

	/**
	 * The loop does not stop at a match, so the last matching index wins: for card numbers [A, B,
	 * A] and card A it returns 2. It returns 0 when the user is not logged in, is not bound (bind
	 * type other than "2") or has no match.
	 */
	protected int beginQuanCunByNfcAndGetPosition() {
		LogUtils.LogError("BalanceQuery", "beginQuanCunByNfc()");
		int position = 0;
		if (CurrApplication.user == null) {// 用户未登录先去登录
			showLoginDialog();
		} else {
			if (!(TextUtils.isEmpty(CurrApplication.user.getBindType())) && CurrApplication.user.getBindType().equals("2")) {
				if (mdls.size() > 0) {
					for (int i = 0; i < mdls.size(); i++) {
						String cardNo = mdls.get(i).getCardNo();
						if (mQuanCunCardInfoDto.getCardNumber().equals(cardNo)){
							isCardInCardList = true;
							position = i;
						}
					}
				}
				return position;
			} else {// 用户没有绑定
				showShortToastCenter("此功能需要绑定账户，请先绑定账户");
			}
		}
		return 0;
	}
	/**
	 * Builds a new DTO on every read, replacing the previous card's data.
	 */
	protected void setCardInfo(String cardMoney, String cardNumber,
			String carNumber, String cardVersion, String cardType,String cardFrom,String startDate,
			String endDate,String userType,String carplateColor,String carType) {
		mQuanCunCardInfoDto = new QuanCunCardInfoDto();
		mQuanCunCardInfoDto.setCardMoney(cardMoney);
		mQuanCunCardInfoDto.setCardNumber(cardNumber);
		mQuanCunCardInfoDto.setCarNumber(carNumber);
		mQuanCunCardInfoDto.setCardVersion(cardVersion);
		mQuanCunCardInfoDto.setCardType(cardType);
		mQuanCunCardInfoDto.setCardFrom(cardFrom);
		mQuanCunCardInfoDto.setStartDate(startDate);
		mQuanCunCardInfoDto.setEndDate(endDate);
		mQuanCunCardInfoDto.setUserType(userType);
		mQuanCunCardInfoDto.setCarPColor(carplateColor);
		mQuanCunCardInfoDto.setCarType(carType);

	}


	/**
	 * A page of 10 or more cards triggers a request for the next page with the same key and
	 * secret. Example: 23 cards arrive as pages of 10, 10 and 3, and the third stops the loop.
	 * Responses that fail checkX or do not have result "true" add nothing.
	 */
	@Override
	public void OnHttpTaskComplete(String result, String method) {
		super.OnHttpTaskComplete(result, method);
		if (!checkX(result))
			return;
		if (method.equals(CardWS.getCardList)) {
			LogUtils.i(PayWS.handshake + ":" + result);
			JSONObject jsonObject = JSONObject.parseObject(result);
			if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
				String carListStr = FastJsonUtils.getString(jsonObject, "list");
				List<CardMDL> cardmdls = JSON.parseArray(carListStr, CardMDL.class);
				if (cardmdls != null && cardmdls.size() > 0) {
					mdls.addAll(cardmdls);
					// 满一页则继续请求下一页
					if (cardmdls.size() >= 10) {
						pageNo++;
						LogUtils.i("调用获取卡片列表接口");
						doRequest(CardWS.url, CardWS.getCardListParams(key, secret, pageNo + ""), CardWS.getCardList);
					}
				}
			}
		}
	}

	@Override
	public boolean isOpenNfc() {
		return true;
	}
}
