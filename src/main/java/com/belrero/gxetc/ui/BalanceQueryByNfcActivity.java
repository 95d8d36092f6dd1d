/*
 * Turns a card read over NFC (a PCard passed in the intent extras) into display text and hands it
 * to setCardInfo of BalanceQueryActivity, which shows it and starts the account balance requests.
 * initData runs after super.onCreate so the parent's views are already bound, and openActivity
 * builds the intent this screen expects.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.tools.Util;

import java.io.UnsupportedEncodingException;

/**
 * NFC卡余额查询
 */
public class BalanceQueryByNfcActivity extends BalanceQueryActivity {
	private PCard mPCard;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// Without extras the screen toasts and closes; finish does not end this method, hence the
		// return.
		if(bundle != null){
			mPCard = (PCard) bundle.getSerializable("pCard");
		}else{
			showShortToastCenter("读卡失败，请重试");
			finish();
			return;
		}
		
		mCardMoney = mPCard.getBalance();
		// An empty balance stays empty; otherwise the value is converted, so "1250" becomes
		// "12.5".
		if (TextUtils.isEmpty(mCardMoney)) {
			mCardMoney = "";
		} else {
			// balance is stored in fen
			mCardMoney = Double.toString(Double.parseDouble(mCardMoney) / 100.0);
		}

		// The issue flag needs at least 12 characters: the first 8 are hex decoded to bytes and
		// read as GBK text, and the next 4 are appended unchanged.
		mCardFrom = mPCard.getIssueFlag();
		String areaCode = mCardFrom.substring(0, 8);
		String companyCode = mCardFrom.substring(8, 12);
		try {
			byte[] b = Util.HexStringToByteArray(areaCode);
			mCardFrom = new String(b, "GBK") + companyCode;
		} catch (UnsupportedEncodingException e) {
			LogUtils.e(e.toString());
			LogUtils.e("get cardFrom catch exception!");
			e.printStackTrace();
		}

		mCarPColor = mPCard.getPlateColor();
		if (mCarPColor.equals("00")) {
			mCarPColor = "蓝色";
		} else if (mCarPColor.equals("01")) {
			mCarPColor = "黄色";
		} else if (mCarPColor.equals("02")) {
			mCarPColor = "黑色";
		} else if (mCarPColor.equals("03")) {
			mCarPColor = "白色";
		} else
			mCarPColor = "";

		// Unlisted card type codes are shown raw, while unlisted colour and car type codes become
		// empty text.
		String cardType = mPCard.getCardType();
		if (cardType.equals("16") || cardType.equals("22"))
			cardType = "储值卡";
		else if (cardType.equals("17") || cardType.equals("23"))
			cardType = "记账卡";

		// A card number with "23" at indexes 4 and 5 shows "----" in place of the balance.
		if (mPCard.getCardNumber().substring(4, 6).equals("23")) {
			mCardMoney = "----";
		}

		String carType = mPCard.getCarType();
		String carTypeName = "";
		if (carType.equals("01"))
			carTypeName = "一型车";
		else if (carType.equals("02"))
			carTypeName = "二型车";
		else if (carType.equals("03"))
			carTypeName = "三型车";
		else if (carType.equals("04"))
			carTypeName = "四型车";

		// The card number passed on is the serial joined with the card number.
		setCardInfo(mCardMoney, mPCard.getSn() + mPCard.getCardNumber(), mPCard.getPlate(), mPCard.getCardVersion(), cardType, mCardFrom, mPCard.getRunUpTime(), mPCard.getExpirationTime(), mPCard.getUserType(), mCarPColor, carTypeName);

	}

	public static void openActivity(Context mContext, PCard pcard, boolean isFromQuancun){
		Intent intent = new Intent();
		intent.setClass(mContext, BalanceQueryByNfcActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromQuanCun",isFromQuancun);
		bundle.putSerializable("pCard", pcard);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}
}
