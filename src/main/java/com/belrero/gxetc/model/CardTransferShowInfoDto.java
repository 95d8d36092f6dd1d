/*
 * Wraps one CardMDL with its transfer role, a selection flag and the amount set for it.
 * Serializing it also serializes the wrapped card.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: 转账信息封装Dto
 */
public class CardTransferShowInfoDto implements Serializable {

	/**
	 * Defaults to 0 for a new object, which by the codes above means balance allocation until
	 * setTag is called.
	 */
	private int tag;// 1 为转出 2为 转入 0 为分配余额
	private CardMDL cardMDL;
	private boolean choose;
	/**
	 * A double, so 0.1 + 0.2 gives 0.30000000000000004; round before display or comparison.
	 */
	private double transferAmount;// 设置的转账分配金额
	private boolean isSelectAmount;// 传入的余额类型是否可以转账

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public CardMDL getCardMDL() {
		return cardMDL;
	}

	public void setCardMDL(CardMDL cardMDL) {
		this.cardMDL = cardMDL;
	}

	public boolean getChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}

	public double getTransferAmount() {
		return transferAmount;
	}

	public void setTransferAmount(double transferAmount) {
		this.transferAmount = transferAmount;
	}

	public boolean getIsSelectAmount() {
		return isSelectAmount;
	}

	public void setIsSelectAmount(boolean isSelectAmount) {
		this.isSelectAmount = isSelectAmount;
	}
}
