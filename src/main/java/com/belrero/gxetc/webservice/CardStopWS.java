package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds the card loss-report body for mCardStop.do. It sends the card number, its password, a
 * reason and a free remark with the base fields, the method name and the caller's key and secret.
 */
public class CardStopWS extends BaseWS {
	public static String url = "mCardStop.do";// 挂失

	public static String stop = "stop";//挂失

	public static RequestParams stopParams(String key, String secret,
			String cardNo, String password, String stopReason, String remark) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", stop);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("password", password);
		params.addBodyParameter("stopReason", stopReason);
		params.addBodyParameter("remark", remark);
		return params;
	}
}
