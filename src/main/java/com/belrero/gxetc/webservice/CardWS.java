package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

/**
 * Builds bodies for card queries: card lists, a single card by number, the card number itself,
 * toll records, two kinds of deposit records and a monthly bill. Most builders start from
 * getBaseParams and add a method name from the static fields with the caller's key and secret;
 * getAllCardListParams is the exception and sends only key and secret. The url field hides
 * BaseWS.url, and newUrl holds a second, separate path.
 */
public class CardWS extends BaseWS {
	public static String url = "mCard.do";// 卡

	public static String newUrl = "wechatCard/allCards";

	public static String getCardList = "getCardList";// 卡列表
	public static String getAllCardList = "getAllCardList";
	public static String getCardInfo = "getCardInfo";// 根据卡号获取卡信息
	public static String getCardNo = "getCardNo";
	public static String tollData = "tollData";// 交易流水

	public static String getPreDepositRecord = "getPreDepositRecord";
	public static String getCircleDepositRecord = "getCircleDepositRecord";

	public static String monthBill = "monthBill";//按月账单查询

	public static RequestParams getCardListParams(String key, String secret,
			String pageNo) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getCardList);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("pageNo", pageNo);
		return params;
	}

	/**
	 * Starts from an empty RequestParams, not getBaseParams, so this body has neither appFrom nor
	 * a method field.
	 */
	public static RequestParams getAllCardListParams(String key, String secret){
		RequestParams params = new RequestParams();
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		return params;
	}

	public static RequestParams getCardInfoParams(String key, String secret,
			String cardNo) {
		// Passes the card number to LogUtils.LogError before the body is built, on every call.
		LogUtils.LogError("CardWS", "cardNo=" + cardNo);
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getCardInfo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	public static RequestParams getCardNoParams(String key, String secret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getCardNo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		return params;
	}

	/**
	 * No filtering happens here; month and type are sent as text in the same body as the card and
	 * page number.
	 */
	public static RequestParams tollDataParams(String key, String secret,
			String cardNo, String pageNo, String month,String type) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", tollData);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("pageNo", pageNo);
		params.addBodyParameter("month", month);
		params.addBodyParameter("type", type);
		return params;
	}

	/**
	 * getPreDepositRecordParams and getCircleDepositRecordParams build the same fields and differ
	 * only in the method value.
	 */
	public static RequestParams getPreDepositRecordParams(String key,
			String secret, String pageNo) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getPreDepositRecord);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("pageNo", pageNo);
		return params;
	}

	public static RequestParams getCircleDepositRecordParams(String key,String secret,String pageNo){
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getCircleDepositRecord);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("pageNo", pageNo);
		return params;
	}

	/**
	 * month is sent exactly as the caller formats it; unlike the paged queries, this body has no
	 * page number.
	 */
	public static RequestParams monthBillParams(String key,String secret,String cardNo,String month){
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", monthBill);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("month", month);
		return params;
	}
}
