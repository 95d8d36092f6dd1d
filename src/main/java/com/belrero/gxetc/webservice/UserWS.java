/*
 * Builds xUtils request parameters for sign-up, login, session and password-recovery calls. Each
 * builder starts from getBaseParams(), sets "method" from one of the static name fields and adds
 * its fields in order. The session builders pass key and secret, while the others identify the
 * user by mobile, name or cardNo. Only getCheckNoParams alters a value, encrypting the mobile with
 * AES256EncryptionUtil before adding it.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.utils.AES256EncryptionUtil;

public class UserWS extends BaseWS {
	public static String url = "mUser.do";
	//版本控制url
	public static String url_version_control = "v2/mUser.do";
	/**
	 * Both check-number URLs end in "?", so whatever the caller appends to them is read as a query
	 * string.
	 */
	public static String CheckNoUrl="v2/mCheckNo.do?";//新的验证码URL
	public static String CheckNoUrlOld="mCheckNo.do?";//老的验证码URL
	public static String register = "register";
	public static String accountLogin = "accountLogin";
	public static String login = "login";
	public static String connect = "connect";
	public static String logout = "logout";
	public static String logoff = "logoff";
	public static String getCheckNo = "getCheckNo";
	public static String forgetPwdStepOne = "forgetPwdStepOne";
	public static String forgetPwdStepTwo = "forgetPwdStepTwo";
	public static String thirdLogin = "thirdLogin";
	public static String changeLoginPwdVerifycation="changeLoginPwdVerifycation";

	public static RequestParams registerParams(String mobile, String checkNo,
			String pwd) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", register);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("checkNo", checkNo);
		params.addBodyParameter("pwd", pwd);

		return params;
	}

	public static RequestParams getLoginParams(String name, String pwd,
			String type, String checkNoType) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", login);
		params.addBodyParameter("name", name);
		params.addBodyParameter("pwd", pwd);
		params.addBodyParameter("type", type);
		params.addBodyParameter("checkNoType", checkNoType);

		return params;
	}
	/**
	 * Sends name, pwd and type like getLoginParams, but mobile, checkNo and idType in place of
	 * checkNoType.
	 */
	public static RequestParams getAccountLoginParams(String name, String pwd,
									  String type, String mobile, String checkNo, String idType) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", login);
		params.addBodyParameter("name", name);
		params.addBodyParameter("pwd", pwd);
		params.addBodyParameter("type", type);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("checkNo", checkNo);
		params.addBodyParameter("idType", idType);

		return params;
	}

	/**
	 * connect, logout and logoff requests all carry just key and secret; the sencret argument
	 * fills the "secret" field.
	 */
	public static RequestParams connectParams(String key, String sencret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", connect);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", sencret);
		return params;
	}

	public static RequestParams logoutParams(String key, String sencret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", logout);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", sencret);

		return params;
	}

	public static RequestParams logoffParams(String key, String sencret) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", logoff);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", sencret);

		return params;
	}

	public static RequestParams getCheckNoParams(String mobile) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", getCheckNo);
		// If encryption throws, the exception is printed and the request still comes back with
		// method but no mobile field, so the caller cannot tell from the return value that
		// encryption failed.
		try {
			String mobileEncrypt= AES256EncryptionUtil.encryptByPassword(mobile);
			LogUtils.LogError("lenita", "mobileEncrypt"+mobileEncrypt);
			params.addBodyParameter("mobile", mobileEncrypt);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Identifies the account only by cardNo; the mobile, checkNo and new pwd go in the separate
	 * forgetPwdStepTwo request.
	 */
	public static RequestParams forgetPwdStepOneParams(String cardNo) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", forgetPwdStepOne);
		params.addBodyParameter("cardNo", cardNo);

		return params;
	}

	public static RequestParams forgetPwdStepTwoParams(String cardNo,
			String pwd, String checkNo, String mobile) {
		// cardNo is sent again here because this class keeps nothing from the first step.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", forgetPwdStepTwo);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("pwd", pwd);
		params.addBodyParameter("checkNo", checkNo);
		params.addBodyParameter("mobile", mobile);

		return params;
	}

	public static RequestParams thirdLoginParams(String id, String openid,
			String type, String mobile, String checkNo) {
		// openid is added before id although the arguments take id first; body order follows the
		// add calls, while positional callers must still pass id first.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", thirdLogin);
		params.addBodyParameter("openid", openid);
		params.addBodyParameter("id", id);
		params.addBodyParameter("type", type);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("checkNo", checkNo);

		return params;
	}

	/**
	 * 
	 * 修改登录密码验证手机
	 */
	public static RequestParams changeLoginPwdVerifycationParams(String checkNo,String mobile, String newPwd) {
		// Sends no key or secret: the account is named only by mobile and checkNo, with newPwd
		// sent as given.
		RequestParams params = getBaseParams();
		params.addBodyParameter("method",changeLoginPwdVerifycation);
		params.addBodyParameter("checkNo", checkNo);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("newPwd", newPwd);
		return params;
	}
}
