package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds the version-check body for mAppUpgrade.do by adding the method name check and the
 * caller's app source and version on top of the base fields.
 */
public class AppUpgradeWS extends BaseWS {
	public static String url = "mAppUpgrade.do";// 版本升级

	public static String check = "check";

	public static RequestParams checkParams(String appFrom, String appVersion) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", check);
		params.addBodyParameter("appFrom", appFrom);
		params.addBodyParameter("appVersion", appVersion);
		return params;
	}

}
