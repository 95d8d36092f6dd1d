/*
 * Builds form parameters for two message service operations, a list request carrying hid and a
 * scrolling-message request with no extra field, each adding its operation name to
 * BaseWS.getBaseParams().
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

public class MessageWS extends BaseWS{

	public static String url = "mMessage.do";
	
	public static String list = "list";
	public static String rollMessage = "rollMessage";


	//消息列表
	public static RequestParams listParams(String hid) {
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", list);
		params.addBodyParameter("hid", hid);
		return params;
	}

	/**
	 * 滚动消息
	 * @return
	 */
	public static RequestParams rollMessageParams() {
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", rollMessage);
		return params;
	}
}
