/*
 * Describes one selectable top-up option: its payType text and an optional subtitle.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: 选择充值金额Dto
 */
public class ChargeSelectDto implements Serializable {

	private String payType;
	private String subText;
	/**
	 * Defaults to false and is stored apart from subText, so a subtitle can be present while this
	 * flag says not to show it.
	 */
	private boolean showSubText;

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getSubText() {
		return subText;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public boolean getShowSubText() {
		return showSubText;
	}

	public void setShowSubText(boolean showSubText) {
		this.showSubText = showSubText;
	}
}
