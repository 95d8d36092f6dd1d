/*
 * Builds the form parameters for saving a message: BaseWS base parameters plus the save operation
 * name, the mobile number and the message content.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

public class LeaveWordWS extends BaseWS{

	public static String save = "save";

	public static String url = "mLeaveWord.do";

	/**
	 * 留言
	 * @param mobile
	 * @param content
	 * @return
	 */
	public static RequestParams saveParams(String mobile, String content ) {
		RequestParams params = BaseWS.getBaseParams();;
		params.addBodyParameter ("method", save);
		params.addBodyParameter ("mobile", mobile);
		params.addBodyParameter ("content", content);
		return params;
	}
}
