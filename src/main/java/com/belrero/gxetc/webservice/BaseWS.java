package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;
import com.belrero.gxetc.common.GlobalData;

public class BaseWS {
	/**
	 * This is evaluated once, when the class loads. A later change to GlobalData.Is_Debug does not
	 * alter it.
	 */
	public static String url = GlobalData.Is_Debug?"https://apptest.api-host.example/":"https://api.api-host.example/";
	public static String https_url = GlobalData.Is_Debug?"https://payapitest.api-host.example/":"https://payapi.api-host.example/";
	public static String data;
	
	/**
	 * Shared starting body. It adds appFrom "1" before any action-specific field.
	 */
	public static RequestParams getBaseParams() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("appFrom", "1");
		return params;
	}
}
