/*
 * Holds the logged-in user. Every field is a String with a plain getter and setter, and nothing is
 * parsed, defaulted or checked, so a value missing from the reply stays null.
 */
package com.belrero.gxetc.model;

/**
 * The logged-in user, as the login and connect replies give it (loginDTO / user).
 */
public class UserMDL {
	/**
	 * key and token are stored as received; this class neither creates nor checks them.
	 */
	private String key;
	private String token;
	/**
	 * bindId and bindType are separate strings, and nothing here keeps them consistent.
	 */
	private String bindId;
	private String bindType;
	/**
	 * loginName and loginType are likewise independent, and loginType is not checked against any
	 * set of values.
	 */
	private String loginName;
	private String loginType;
	private String screenName;
	/**
	 * userId is text, not a number, so an id with leading zeros keeps them.
	 */
	private String userId;
	private String mobile;
	/**
	 * The last three ids are independent of each other and of mobile, and any of them may be null.
	 */
	private String wxOpenId;
	private String qqId;
	private String wxUnionId;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getBindId() {
		return bindId;
	}

	public void setBindId(String bindId) {
		this.bindId = bindId;
	}

	public String getBindType() {
		return bindType;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getWxOpenId() {
		return wxOpenId;
	}

	public void setWxOpenId(String wxOpenId) {
		this.wxOpenId = wxOpenId;
	}

	public String getQqId() {
		return qqId;
	}

	public void setQqId(String qqId) {
		this.qqId = qqId;
	}

	public String getWxUnionId() {
		return wxUnionId;
	}

	public void setWxUnionId(String wxUnionId) {
		this.wxUnionId = wxUnionId;
	}
}
