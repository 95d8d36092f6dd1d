/*
 * Holds the prepay reply as six strings with getters and setters; nothing is computed or checked
 * here.
 */
package com.belrero.gxetc.model;

/**
 * 微信支付下单 (generatePrepay) 的返回; "package" 是 Java 关键字, 由调用方读出后用 setPackages 设置
 */
public class WechatpayMDL {

	private String partnerid;
	private String prepayid;
	private String noncestr;
	/**
	 * timestamp is kept as text exactly as received and is not converted to a number.
	 */
	private String timestamp;
	private String packages;
	/**
	 * sign is stored as received; this class neither computes nor verifies it.
	 */
	private String sign;

	public String getPartnerid() {
		return partnerid;
	}

	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public void setPrepayid(String prepayid) {
		this.prepayid = prepayid;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public void setNoncestr(String noncestr) {
		this.noncestr = noncestr;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getPackages() {
		return packages;
	}

	public void setPackages(String packages) {
		this.packages = packages;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
