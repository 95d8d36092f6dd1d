package com.belrero.share;

/**
 * 第三方授权回调. On success ShareHelper calls doGetAuthUserMdl, doGetUserID and doGetAuthInfo in
 * that order, possibly on a non-UI thread.
 */
public interface AuthInfoCallBack {
	void doGetAuthUserMdl(AuthUserMDL authUserMDL);

	void doGetUserID(String userId);

	/**
	 * The platform db exported as JSON (for WeChat it carries "unionid" and "openid").
	 */
	void doGetAuthInfo(String authInfo);

	void doErrorMessageInfo(String message);
}
