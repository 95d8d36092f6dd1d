/*
 * Builds xUtils request parameters for account-profile calls: every builder starts from
 * getBaseParams(), sets "method" from one of the static name fields, then adds the caller's key
 * and secret followed by call-specific form fields. url and url_version_control hold two
 * alternative endpoint paths; no builder picks one, so the caller decides which path the
 * parameters are posted to. Values go in exactly as passed, with no trimming, checking or
 * encryption in this class.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

public class UserInfoWS extends BaseWS {
	public static String url = "mUserInfo.do";
	//版本控制url
	public static String url_version_control = "v2/mUserInfo.do";
	public static String myInfo = "myInfo";
	public static String custInfo = "custInfo";
	public static String getApplyInfo = "getApplyInfo";
	public static String changePwd = "changePwd";
	public static String updateMyInfo = "updateMyInfo";
	public static String myInfoCompleted = "myInfoCompleted";
	public static String changeLoginPwd = "changeLoginPwd";
	/** 更换登录手机号 **/
	public static String changeLoginMobile = "changeLoginMobile";
	/** 更换设备ID **/
	public static String changeRegisterId = "changeRegisterId";
	/** 填写密码 **/
	public static String fillPwd = "fillPwd";

	/**
	 * getApplyInfo, custInfo, myInfo and myInfoCompleted requests carry the same key and secret
	 * pair and differ only in the method value.
	 */
	public static RequestParams getApplyInfoParams(String key, String secret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getApplyInfo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);

		return params;
	}

	public static RequestParams custInfoParams(String key, String secret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", custInfo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);

		return params;
	}

	/**
	 * Carries two new-password fields, pwd1 and pwd2, beside oldPwd; no check that they match is
	 * made here.
	 */
	public static RequestParams changePwdParams(String key, String secret,
			String oldPwd, String pwd1, String pwd2) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", changePwd);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("oldPwd", oldPwd);
		params.addBodyParameter("pwd1", pwd1);
		params.addBodyParameter("pwd2", pwd2);

		return params;
	}

	public static RequestParams myInfoCompletedParams(String key, String secret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", myInfoCompleted);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);

		return params;
	}

	public static RequestParams myInfoParams(String key, String secret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", myInfo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);

		return params;
	}

	public static RequestParams updateMyInfoParams(String key, String secret,
			String realName, String idType, String idNo, String tel,
			String mobile, String address, String mailAddress, String email,
			String getInvoiceType, String invoiceTitle,
			String takeVatInvoiceFlag, String vatInvoiceName,
			String vatInvoiceNo, String vatInvoiceAddressAndTel,
			String vatInvoiceBankNo, String userType, String briefName,
			String contactName) {
		// Twenty caller arguments become twenty body fields plus method, all Strings in fixed
		// positions, so swapping two adjacent arguments such as tel and mobile still compiles and
		// sends each value under the other's name.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", updateMyInfo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("realName", realName);
		params.addBodyParameter("idType", idType);
		params.addBodyParameter("idNo", idNo);
		params.addBodyParameter("tel", tel);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("address", address);
		params.addBodyParameter("mailAddress", mailAddress);
		params.addBodyParameter("email", email);
		params.addBodyParameter("getInvoiceType", getInvoiceType);
		params.addBodyParameter("invoiceTitle", invoiceTitle);
		params.addBodyParameter("takeVatInvoiceFlag", takeVatInvoiceFlag);
		params.addBodyParameter("vatInvoiceName", vatInvoiceName);
		params.addBodyParameter("vatInvoiceNo", vatInvoiceNo);
		params.addBodyParameter("vatInvoiceAddressAndTel",
				vatInvoiceAddressAndTel);
		params.addBodyParameter("vatInvoiceBankNo", vatInvoiceBankNo);
		params.addBodyParameter("userType", userType);
		params.addBodyParameter("briefName", briefName);
		params.addBodyParameter("contactName", contactName);

		return params;
	}

	/**
	 * 更换登录密码
	 */
	public static RequestParams changeLoginPwdParams(String key,String secret,String oldPwd, String newPwd) {
		// Sends oldPwd and a single newPwd, unlike changePwdParams, which takes pwd1 and pwd2.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", changeLoginPwd);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("oldPwd", oldPwd);
		params.addBodyParameter("newPwd", newPwd);
		return params;
	}

	/**
	 * 更改登录手机号
	 */
	public static RequestParams changeLoginMobileParams(String key,String secret,String mobile, String checkNo) {
		// mobile and checkNo are added unencrypted here, unlike UserWS.getCheckNoParams, which
		// encrypts the mobile before adding it.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", changeLoginMobile);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("checkNo", checkNo);
		return params;
	}

	/**
	 * 填写密码
	 */
	public static RequestParams fillPwdParams(String key, String secret) {
		// Sends only the method, key and secret; no password value goes out with this request.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", fillPwd);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		return params;
	}

	/**
	 * 更换设备
	 */
	public static RequestParams changeRegisterIdParams(String key, String sencret,String registerId) {
		// registerId is sent as given alongside the key and secret; the sencret argument fills the
		// "secret" field.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", changeRegisterId);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", sencret);
		params.addBodyParameter("registerId", registerId);
		return params;
	}
}
