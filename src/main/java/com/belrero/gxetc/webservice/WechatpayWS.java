/*
 * Builds xUtils request parameters for a prepay call: getBaseParams() plus method, the caller's
 * key and secret, and the order number under the snake_case key out_trade_no.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

public class WechatpayWS extends BaseWS{
	public static String url="/recharge/wechatpay.do";
	public static String generatePrepay="generatePrepay";

	public static RequestParams generatePrepayParams(String key,String secret,String out_trade_no){
		RequestParams params = getBaseParams();
		params.addBodyParameter("method",generatePrepay);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("out_trade_no", out_trade_no);
		return params;
	}

}
