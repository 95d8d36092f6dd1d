package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds the three merchant-listing bodies for mBusiness.do: a nearby search, a single entry by
 * hid and a paged list. None of them adds key or secret, so only the base appFrom=1 field and the
 * method name go along with the query values.
 */
public class BusinessWS extends BaseWS {
	public static String url = "mBusiness.do";

	public static String nearBusiness = "nearBusiness";// 附近
	public static String business = "business";// 内容
	public static String businessList = "businessList";//列表

	/**
	 * curX and curY are sent as text exactly as given, so any rounding or coordinate format is
	 * left to the caller.
	 */
	public static RequestParams nearBusinessParams(String type, String search,
			String curX, String curY, String pageNo) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", nearBusiness);
		params.addBodyParameter("type", type);
		params.addBodyParameter("search", search);
		params.addBodyParameter("curX", curX);
		params.addBodyParameter("curY", curY);
		params.addBodyParameter("pageNo", pageNo);
		return params;
	}

	public static RequestParams businessParams(String hid) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", business);
		params.addBodyParameter("hid", hid);
		return params;
	}

	public static RequestParams businessListParams(String pageNo) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", businessList);
		params.addBodyParameter("pageNo", pageNo);
		return params;
	}
}
