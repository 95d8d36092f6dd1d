package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds coupon bodies for coupon.do: a paged list of the user's coupons and the
 * fillUserInfoCoupon call. Each carries the base fields, the method name and the caller's key and
 * secret.
 */
public class CouponWS extends BaseWS {
	public static String url = "coupon.do";

	public static String myCoupon = "myCoupon";

	public static String fillUserInfoCoupon = "fillUserInfoCoupon";

	public static RequestParams getCouponParams(String key, String secret,
			String pageNo) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", myCoupon);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("pageNo", pageNo);
		return params;
	}

	/**
	 * Shares its name with the field above. Java keeps field and method names apart, so both
	 * resolve.
	 */
	public static RequestParams fillUserInfoCoupon(String key,String secret){
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", fillUserInfoCoupon);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		return params;
	}
}
