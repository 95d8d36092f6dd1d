/*
 * Builds xUtils request parameters for utility lookups: each builder starts from getBaseParams()
 * and sets "method" from a static name field; getStationParams and
 * getMobileNFCCompatibleListParams add nothing else.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

public class UtilWS extends BaseWS {
	public static String url = "mUtil.do";
	public static String getMobileNFCCompatibleList = "getMobileNFCCompatibleList";
	public static String getStation = "getStation";
	public static String getCharge = "getCharge";

	public static RequestParams getStationParams() {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getStation);
		return params;
	}

	public static RequestParams getChargeParams(String enCode, String exCode,String carType) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getCharge);
		params.addBodyParameter("enCode", enCode);
		params.addBodyParameter("exCode", exCode);
		params.addBodyParameter("carType", carType);
		return params;
	}

	/**
	 * This two-argument overload sends the same method and codes as the one above but adds no
	 * carType field at all, rather than an empty one.
	 */
	public static RequestParams getChargeParams(String enCode, String exCode) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getCharge);
		params.addBodyParameter("enCode", enCode);
		params.addBodyParameter("exCode", exCode);
		return params;
	}

	public static RequestParams getMobileNFCCompatibleListParams() {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getMobileNFCCompatibleList);
		return params;
	}
}
