package com.belrero.share;

/**
 * 第三方授权用户信息, filled by ShareHelper from the platform's db after authorisation.
 */
public class AuthUserMDL {
	/**
	 * The ShareSDK platform name, e.g. "QQ" or "Wechat".
	 */
	public String platformName;
	/**
	 * The platform user id (the QQ openid for QQ).
	 */
	public String uid;
	public String gender;
	public String userPhotoUrl;
	public String nickName;

	@Override
	public String toString() {
		return "AuthUserMDL{platformName=" + platformName + ", uid=" + uid + ", gender=" + gender
				+ ", userPhotoUrl=" + userPhotoUrl + ", nickName=" + nickName + "}";
	}
}
