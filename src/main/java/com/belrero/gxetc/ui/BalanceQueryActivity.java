/*
 * Shows the balance of a card that has been read elsewhere, together with the linked account
 * balance, and lets the user start a top-up. A subclass fills in the card fields through
 * setCardInfo. setCardInfo renders them and, for a logged-in user whose bind type is "2", starts a
 * chain of requests: customer lookup by card number, account balance by customer id, then the
 * bound card list and the card account balance. Every reply arrives in OnHttpTaskComplete, keyed
 * by task name, which stores the balances and card list in fields that beginQuanCun later reads.
 * initView must have bound the views in onCreate before setCardInfo runs.
 */
package com.belrero.gxetc.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.CenterToast;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.QuanCunCardInfoDto;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.lib.net.FastJsonUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 余额查询
 */
public class BalanceQueryActivity extends BaseActivity {
	/**
	 * Card balance text as passed in by the subclass; BalanceQueryByNfcActivity supplies yuan
	 * text, an empty string or "----".
	 */
	protected String mCardMoney;
	protected String mCardNumber;
	protected String mCardVersion;
	protected String mCardType;
	protected String mCardFrom;
	protected String mCardStartDate;
	protected String mCardEndDate;
	protected String mCarNumber;
	/**
	 * Account balance text from the latest balance reply; it becomes "0.00" when the reply carries
	 * no value, and it is added to the card account amount for display.
	 */
	protected String mAccountMoney;
	/**
	 * Numeric form of mAccountMoney; this value alone, not the displayed total, decides whether
	 * the top-up button is enabled.
	 */
	protected double mDoubleAccountMoney;
	protected String mUserType;
	protected String mCarPColor;
	protected String mCarType;

	private TextView mTvCardMoney;
	private TextView mTvCardNumber;
	private TextView mTvCarNumber;
	private TextView mTvCardVersion;
	private TextView mTvCardType;
	private TextView mTvCardFrom;
	private TextView mTvCardStartDate;
	private TextView mTvCardEndDate;
	private TextView mTvAccountMoney;
	private TextView mTvUserType;
	private TextView mTvCarPColor;
	private TextView mTvCarType;
	private Button mQuanCunButtom;
	private Button mBtnQuancun;
	private Button mBtnCharge;
	protected TextView tvReadCard;
	private TextView  tvConnectHelp;

	/**
	 * Card details captured by setCardInfo; its card number drives the customer lookup, the card
	 * account query and the match in beginQuanCun, so all of them need setCardInfo to have run
	 * first.
	 */
	public QuanCunCardInfoDto mQuanCunCardInfoDto;
	private RelativeLayout mRlBleList;
	private LinearLayout ll_content;
	private LinearLayout ll_connect_layout;
	/**
	 * Credentials copied from the logged-in user in onResume and before each balance request; the
	 * card list requests reuse them.
	 */
	String key;
	String secret;
	/**
	 * Cards bound to the user, accumulated across card list pages; cleared before page 1 is
	 * requested again.
	 */
	List<CardMDL> mdls = new ArrayList<CardMDL>();
	/**
	 * Next card list page to request; restarted at 1 with each balance reply and advanced while
	 * full pages of 10 come back.
	 */
	int pageNo = 1;
	/**
	 * Page counter for GetCardList; it is reset to 0 and pre-incremented, so the first request
	 * asks for page 1.
	 */
	int pageNo_QuanCun = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_balance_query);
		setTitle("卡片余额");
		initView();
	}

	/**
	 * Switches to the card content, hiding both the connecting panel and the scan list.
	 */
	protected void goneConnectView() {
		LogUtils.i("隐藏连接中界面");
		ll_content.setVisibility(View.VISIBLE);
		ll_connect_layout.setVisibility(View.GONE);
		mRlBleList.setVisibility(View.GONE);
	}

	/**
	 * Shows the connecting panel in place of the content; the scan list keeps whatever visibility
	 * it had.
	 */
	protected void showConnectView() {
		LogUtils.i("显示连接中界面");
		ll_connect_layout.setVisibility(View.VISIBLE);
		ll_content.setVisibility(View.GONE);
	}

	public void showSacnList(boolean show) {
		if (show) {
			mRlBleList.setVisibility(View.VISIBLE);
		} else {
			mRlBleList.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds every view and wires the three buttons to onClickListener; it must run before
	 * setCardInfo or the show/hide methods, which dereference these fields.
	 */
	private void initView() {
		mRlBleList = (RelativeLayout) findViewById(R.id.rl_ble_scan_list_1);
		ll_content = (LinearLayout) findViewById(R.id.ll_content_1);
		ll_connect_layout = (LinearLayout) findViewById(R.id.ll_connect_layout_1);
		mTvAccountMoney = (TextView) findViewById(R.id.tv_account_money);
		mTvUserType = (TextView) findViewById(R.id.tv_user_type);
		mTvCarPColor = (TextView) findViewById(R.id.tv_car_pcolor);
		mTvCarType = (TextView) findViewById(R.id.tv_car_type);

		mTvCardFrom = (TextView) findViewById(R.id.tv_card_from);
		mTvCardMoney = (TextView) findViewById(R.id.tv_card_money);
		mTvCardNumber = (TextView) findViewById(R.id.tv_card_number);
		mTvCarNumber = (TextView) findViewById(R.id.tv_car_number);
		mTvCardVersion = (TextView) findViewById(R.id.tv_card_version);
		mTvCardType = (TextView) findViewById(R.id.tv_card_type);
		mTvCardStartDate = (TextView) findViewById(R.id.tv_start_date);
		mTvCardEndDate = (TextView) findViewById(R.id.tv_end_date);
		mBtnQuancun = (Button) findViewById(R.id.btn_quancun);
		mBtnCharge = (Button) findViewById(R.id.btn_charge);
		mBtnQuancun.setOnClickListener(onClickListener);
		mBtnCharge.setOnClickListener(onClickListener);
		
		mQuanCunButtom = (Button) findViewById(R.id.btn_begin_quancun_operation);
		mQuanCunButtom.setOnClickListener(onClickListener);
		
		tvReadCard = (TextView) findViewById(R.id.tv_read_card);

		tvConnectHelp = (TextView) findViewById(R.id.tv_connect_help);
		tvConnectHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "http://api.etc-portal.example/mMessage.do?method=show&mid=2529");
				openActivity(WebViewActivity.class, bundle);
			}
		});
	}

	/**
	 * Only the btn_quancun branch acts, asking a logged-out user to log in; the other ids fall
	 * through with no effect.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btn_quancun) {
				if (CurrApplication.user == null) {
					showLoginDialog();
					return;
				}
			} else if (v.getId() == R.id.btn_charge) {
			} else if (v.getId() == R.id.btn_begin_quancun_operation) {
			}
		}
	};


	/**
	 * Refreshes key and secret each time the screen comes back, so credentials that changed while
	 * away are used; with no user the previous values remain.
	 */
	@Override protected void onResume() {
		super.onResume();
		if (CurrApplication.user != null) {
			key = CurrApplication.user.getKey();
			secret = CurrApplication.user.getToken();
		}
	}

	/**
	 * Requests the account balance with the user's credentials; the reply is handled under
	 * PayWS.myBalance, which then loads the card list and the card account balance.
	 */
	public void getAccountMoney() {
		if (CurrApplication.user != null) {
			key = CurrApplication.user.getKey();
			secret = CurrApplication.user.getToken();
			LogUtils.i("调用获取账户余额接口");
			doAllUrlRequest(PayWS.https_url + PayWS.url,
					PayWS.myBalanceParams(key, secret),
					PayWS.myBalance);
		} else {
			showLoginDialog();
		}
	}

	/**
	 * First step of the balance chain: looks up the customer by the card number in
	 * mQuanCunCardInfoDto, which must already be set; the reply feeds
	 * getAccountBalanceByCustMastId.
	 */
	public void getCustInfoByCard() {
		LogUtils.LogError("lenita", "BalanceQueryActivity--根据卡号获取custMastId，卡号 = " + mQuanCunCardInfoDto.getCardNumber());
		doAllUrlRequest(
				PayWS.https_url + PayWS.query_url,
				PayWS.getCustInfoByCardParams(mQuanCunCardInfoDto.getCardNumber()),
				PayWS.getCustInfoByCard);
	}

	/**
	 * Shows a loading dialog and asks for the account balance of the given customer; the literal
	 * task name must match its branch in OnHttpTaskComplete. With no logged-in user the dialog is
	 * shown but no request is sent.
	 */
	public void getAccountBalanceByCustMastId(String custMastId) {
		DialogHelper.showLoading(BalanceQueryActivity.this, "获取账户余额");
		LogUtils.LogError("lenita", "-------------------------用于查询账户余额的custMastId = " + custMastId);
		if (CurrApplication.user != null) {
			doAllUrlRequest(
					PayWS.https_url + PayWS.query_url,
					PayWS.myBalanceByCustMastIdParams(custMastId),
					"myBalanceByCustMastId");
		}
	}
	
	/**
	 * Queries the card account for the given card number, page 1 with 10 rows; the reply's
	 * availableAmount is later added to the account balance for display.
	 */
	public void getCardAccountBalance(String cardNumber) {
		if (CurrApplication.user != null) {
			key = CurrApplication.user.getKey();
			secret = CurrApplication.user.getToken();
			LogUtils.i("调用获取卡账余额接口");
			doRequest(
					CardAccountWS.url,
					CardAccountWS.getCardAccountInfo(1, cardNumber, 1, 10),
					CardAccountWS.cardAccountInfoQuery);
		} else {
			showLoginDialog();
		}
	}

	/**
	 * Stores the card fields and shows them with their labels. It then picks the account path:
	 * with no user it prompts for login and stops; bind type "2" starts the customer lookup;
	 * anything else shows that no account is bound and disables both action buttons. cardType must
	 * not be null, since equals is called on it.
	 */
	protected void setCardInfo(String cardMoney, String cardNumber, String carNumber, String cardVersion, String cardType, String cardFrom, String startDate, String endDate, String userType, String carPColor, String carType) {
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
		mQuanCunCardInfoDto.setCarPColor(carPColor);
		mQuanCunCardInfoDto.setCarType(carType);
		LogUtils.i("cardMoney:" + cardMoney);
		LogUtils.i("SecurityUtil.getCardNo(cardNumber):" + SecurityUtil.getCardNo(cardNumber));
		LogUtils.i("carNumber:" + carNumber);
		LogUtils.i("cardType:" + cardType);
		LogUtils.i("userType:" + userType);
		LogUtils.i("carPColor:" + carPColor);
		LogUtils.i("carType:" + carType);
		if (cardType.equals("")) {
		}
		mTvCardMoney.setText(cardMoney);
		// The card number is shown through SecurityUtil.getCardNo rather than as read.
		mTvCardNumber.setText(SecurityUtil.getCardNo(cardNumber));
		mTvCarNumber.setText(carNumber);

		mTvCardVersion.setText("卡片版本：" + cardVersion + "");
		mTvCardType.setText("卡片类型：" + cardType + "");
		mTvCardFrom.setText("卡发行方：" + cardFrom + "");
		mTvCardStartDate.setText("启用日期：" + startDate + "");
		mTvCardEndDate.setText("到期日期：" + endDate + "");
		mTvUserType.setText("用户类型：" + userType + "");
		mTvCarPColor.setText("车牌颜色：" + carPColor + "");
		mTvCarType.setText("车辆类型：" + carType + "");

		if (CurrApplication.user == null) {
			showLoginDialog();
			return;
		} else if (!TextUtils.isEmpty(CurrApplication.user.getBindType()) && CurrApplication.user.getBindType().equals("2")) {
			getCustInfoByCard();
		} else {
			mTvAccountMoney.setText("当前用户未绑定账户");
            mBtnCharge.setEnabled(false);
			mBtnQuancun.setEnabled(false);
		}
	}

	/**
	 * Opens CardChargeActivity only when the current card appears in the bound card list mdls.
	 * positionCard is its index there (the last match if the number repeats), and it is passed
	 * with the whole list and isFromQuanCun true. A user whose bind type is not "2", or whose card
	 * is not listed, gets a toast instead. mdls is complete only after every card list page has
	 * arrived.
	 */
	protected void beginQuanCun() {
		LogUtils.LogError("BalanceQuery", "beginQuanCun()");
		if (CurrApplication.user == null) {
			showLoginDialog();
			return;
		} else if (!TextUtils.isEmpty(CurrApplication.user.getBindType()) && CurrApplication.user.getBindType().equals("2")) {
			boolean isBinded = false;
			int positionCard = 0;
			if (mdls.size() > 0) {
				for (int i = 0; i < mdls.size(); i++) {
					String cardNo = mdls.get(i).getCardNo();
					if (mQuanCunCardInfoDto.getCardNumber().equals(cardNo)) {
						positionCard = i;
						isBinded = true;
					}
				}
			}
			if (!isBinded) {
				showShortToastCenter("此功能需要绑定账户，请先绑定账户");
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putInt("positionCard", positionCard);
			bundle.putSerializable("cardMDLList", (Serializable) mdls);
			bundle.putBoolean("isFromQuanCun", true);
			LogUtils.LogError("lenita", "positionCard = " + positionCard + "，cardMDLList.size = " + mdls.size());
			openActivity(CardChargeActivity.class, bundle);
		} else {
			showShortToastCenter("此功能需要绑定账户，请先绑定账户");
		}

	}

	/**
	 * Hides the start button and requests page 1 of the card list with the login token from shared
	 * preferences; the reply goes to the getCardList branch, whose follow-up pages use pageNo and
	 * secret.
	 */
	protected void GetCardList() {
		mQuanCunButtom.setVisibility(View.GONE);
		pageNo_QuanCun = 0;
		SharedPreferences sp = getSharedPreferences(
				GlobalData.File_Login_Name, 0);
		String token = sp.getString(GlobalData.Login_Token, "");
		doRequest(
				CardWS.url,
				CardWS.getCardListParams(key, token,
						Integer.toString(++pageNo_QuanCun)), CardWS.getCardList);
	}

	/**
	 * Routes each reply by task name once checkX accepts it; replies whose task name matches no
	 * branch are ignored.
	 */
	@Override
	public void OnHttpTaskComplete(String response, String taskName) {
		super.OnHttpTaskComplete(response, taskName);
		if (!checkX(response)) {
			return;
		}
		// This branch and the myBalanceByCustMastId branch below do the same work: store the
		// balance, restart the card list at page 1 and query the card account.
		if (taskName.equals(PayWS.myBalance)) {
			LogUtils.i(PayWS.handshake + ":" + response);
			JSONObject obj_response = JSONObject.parseObject(response);
			if ("true".equals(FastJsonUtils.getString(obj_response, "result"))) {
				mAccountMoney = FastJsonUtils.getString(obj_response, "accountBalance");
				if (TextUtils.isEmpty(mAccountMoney)) {
					mAccountMoney = "0.00";
					mDoubleAccountMoney = 0;
				} else {
					mDoubleAccountMoney = Double.parseDouble(mAccountMoney);
				}
			} else{
				String message = FastJsonUtils.getString(obj_response, "message");
				if (!TextUtils.isEmpty(message)) {
					showShortToastCenter(message);
				}
			}
			LogUtils.i("调用获取卡片列表接口");
			// Clearing mdls and resetting pageNo before page 1 keeps a repeated balance reply from
			// appending duplicate cards.
			mdls.clear();
			pageNo = 1;
			doRequest(
					CardWS.url,
					CardWS.getCardListParams(key, secret, "" + pageNo),
					CardWS.getCardList);
			if (mQuanCunCardInfoDto != null && !TextUtils.isEmpty(mQuanCunCardInfoDto.getCardNumber())) {
				getCardAccountBalance(mQuanCunCardInfoDto.getCardNumber());
			} else {
				showShortToastCenter("卡号为空");
			}
		}else if(taskName.equals(PayWS.cardAccountInfoQuery)){
			JSONObject obj_response = JSONObject
					.parseObject(response);
			LogUtils.i(PayWS.cardAccountInfoQuery + ":" + response);
			if ("true".equals(FastJsonUtils.getString(obj_response,
					"resultTrage"))) {
				String result = FastJsonUtils.getString(obj_response,
						"resultMsg");
				LogUtils.LogError("lenita", "result = " + result);
				if (!TextUtils.isEmpty(result)) {
					JSONObject object = JSONObject.parseObject(result);
					
					String ysAmount = FastJsonUtils.getString(object, "availableAmount");
					// availableAmount is divided by 100 and added to the account balance; for
					// example, 1250 gives 12.5, and with an account balance of "3.40" the screen
					// shows "15.90". A missing or non-numeric amount throws here.
					double ysCardAmount = Double.valueOf(ysAmount) / 100;
					Double ressultAmount = TextUtils.isEmpty(mAccountMoney) ? 0.0 : Double.valueOf(mAccountMoney);
					LogUtils.i(PayWS.cardAccountInfoQuery + ":>>>>>>>>"+ ysCardAmount);
					LogUtils.i(PayWS.cardAccountInfoQuery + ":>>>>>>>>"+ressultAmount);
					DecimalFormat df =new DecimalFormat("0.00");
					ressultAmount = ressultAmount+ysCardAmount ;
					mTvAccountMoney.setText(df.format(ressultAmount)+"");
					// Only the account balance decides this. At zero or below both buttons are
					// disabled, while a positive balance enables just the top-up button and leaves
					// the charge button as it was.
					if(mDoubleAccountMoney>0){
						mBtnQuancun.setEnabled(true);
					}else{
						mBtnQuancun.setEnabled(false);
						mBtnCharge.setEnabled(false); 
					}
				} else {
					CenterToast.ShortCenter(this, "暂无数据");
				}
			} else {
				CenterToast.ShortCenter(this,
						FastJsonUtils.getString(obj_response, "message"));
			}
		} else if (taskName.equals(PayWS.getCustInfoByCard)) {
			LogUtils.LogError("lenita", "---------------------根据卡号获取卡信息返回(FastChargeConnectNewActivity)：" + response);
			JSONObject obj_response = JSONObject
					.parseObject(response);
			if ("true".equals(FastJsonUtils.getString(obj_response,
					"result"))) {
				// The returned custMastID starts the next step, the account balance query under
				// "myBalanceByCustMastId".
				getAccountBalanceByCustMastId(FastJsonUtils.getString(obj_response, "custMastID"));
			} else {
				CenterToast.ShortCenter(this,
						FastJsonUtils.getString(obj_response, "message"));
			}
		} else if (taskName.equals("myBalanceByCustMastId")) {
			LogUtils.LogError("lenita", "---------------------根据custMastId获取账户余额返回(FastChargeConnectNewActivity)：" + response);
			JSONObject obj_response = JSONObject.parseObject(response);
			if ("true".equals(FastJsonUtils.getString(obj_response, "result"))) {
				mAccountMoney = FastJsonUtils.getString(obj_response, "accountBalance");
				if (TextUtils.isEmpty(mAccountMoney)) {
					mAccountMoney = "0.00";
					mDoubleAccountMoney = 0;
				} else {
					mDoubleAccountMoney = Double.parseDouble(mAccountMoney);
				}
			} else{
				String message = FastJsonUtils.getString(obj_response, "message");
				if (!TextUtils.isEmpty(message)) {
					showShortToastCenter(message);
				}
			}
			LogUtils.i("调用获取卡片列表接口");
			mdls.clear();
			pageNo = 1;
			doRequest(
					CardWS.url,
					CardWS.getCardListParams(key, secret, "" + pageNo),
					CardWS.getCardList);
			if (mQuanCunCardInfoDto != null && !TextUtils.isEmpty(mQuanCunCardInfoDto.getCardNumber())) {
				getCardAccountBalance(mQuanCunCardInfoDto.getCardNumber());
			} else {
				showShortToastCenter("卡号为空");
			}
		} else if (taskName.equals(CardWS.getCardList)) {
			LogUtils.i(PayWS.handshake + ":" + response);
			JSONObject obj_response = JSONObject.parseObject(response);
			if ("true".equals(FastJsonUtils.getString(obj_response, "result"))) {
				List<CardMDL> mdls_return = JSON
						.parseArray(
								FastJsonUtils.getString(obj_response, "list"),
								CardMDL.class);

				if (mdls_return != null && mdls_return.size() > 0) {
					mdls.addAll(mdls_return);
					// A full page of 10 implies more cards may exist, so the next page is
					// requested; a shorter or empty page ends paging, and exactly 10 cards costs
					// one extra request that returns nothing.
					if (mdls_return.size() >= 10) {
						pageNo++;
						LogUtils.i("调用获取卡片列表接口");
						doRequest(
								CardWS.url,
								CardWS.getCardListParams(key, secret, "" + pageNo),
								CardWS.getCardList);
					}
				}
			}
		}
	}

}
