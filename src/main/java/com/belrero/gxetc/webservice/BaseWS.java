package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;
import com.belrero.gxetc.common.GlobalData;

public class BaseWS {
	/**
	 * This is evaluated once, when the class loads. A later change to GlobalData.Is_Debug does not
	 * alter it.
	 */
	public static String url = server(GlobalData.Is_Debug?"https://apptest.api-host.example/":"https://api.api-host.example/");
	public static String https_url = server(GlobalData.Is_Debug?"https://payapitest.api-host.example/":"https://payapi.api-host.example/");
	public static String data;

	/**
	 * Returns given unchanged unless the system property gxetc.server is set (for example
	 * "http://127.0.0.1:8080/"); then its scheme, host and port replace those of given, whose
	 * path is kept.
	 */
	public static String server(String given) {
		String base = System.getProperty("gxetc.server");
		if (base == null || base.trim().isEmpty()) {
			return given;
		}
		base = base.trim().replaceAll("/+$", "");
		int host = given.indexOf("://");
		int path = given.indexOf('/', host < 0 ? 0 : host + 3);
		return base + (path < 0 ? "" : given.substring(path));
	}
	
	/**
	 * Shared starting body. It adds appFrom "1" before any action-specific field.
	 */
	public static RequestParams getBaseParams() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("appFrom", "1");
		return params;
	}
}
