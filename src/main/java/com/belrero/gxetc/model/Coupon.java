/*
 * Holds one coupon's fields exactly as received, all strings, with no validation, parsing or
 * behaviour of its own.
 */
package com.belrero.gxetc.model;

/**
 * @Description: Coupon优惠券
 */
public class Coupon {
	private String couponCode;
	private String couponScope;
	private String couponType;
	private String deductionObject;
	private String deductionType;
	private String id;
	/**
	 * Accessors keep the lower-case j (getjTollUserId), so property-based mappers see the name
	 * jTollUserId.
	 */
	private String jTollUserId;
	private String remark;
	/**
	 * Free text; no allowed set of values is enforced here.
	 */
	private String state;
	/**
	 * Validity bounds are plain strings; nothing here checks that either parses as a time or that
	 * start precedes end, so expiry checks must parse both first.
	 */
	private String validTimeEnd;
	private String validTimeStart;

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public String getCouponScope() {
		return couponScope;
	}

	public void setCouponScope(String couponScope) {
		this.couponScope = couponScope;
	}

	public String getCouponType() {
		return couponType;
	}

	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}

	public String getDeductionObject() {
		return deductionObject;
	}

	public void setDeductionObject(String deductionObject) {
		this.deductionObject = deductionObject;
	}

	public String getDeductionType() {
		return deductionType;
	}

	public void setDeductionType(String deductionType) {
		this.deductionType = deductionType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getjTollUserId() {
		return jTollUserId;
	}

	public void setjTollUserId(String jTollUserId) {
		this.jTollUserId = jTollUserId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getValidTimeEnd() {
		return validTimeEnd;
	}

	public void setValidTimeEnd(String validTimeEnd) {
		this.validTimeEnd = validTimeEnd;
	}

	public String getValidTimeStart() {
		return validTimeStart;
	}

	public void setValidTimeStart(String validTimeStart) {
		this.validTimeStart = validTimeStart;
	}
}
