/*
 * A plain holder for one top-up order record. Every field is a string, the amount and status code
 * included. So stat is compared as text, and amount is not held as a number.
 */
package com.belrero.gxetc.model;

/**
 * 空充订单（depositRecordList 的一行）。stat: "0" 成功, "1" 失败, "2" 待处理
 */
public class AirChargeOrderMDL {

	private String etcTradeNo;// 订单号
	private String depositTime;// 下单时间
	private String amount;// 金额（元）
	private String stat;// 状态
	private String channel;// 支付渠道（文字）

	public String getEtcTradeNo() {
		return etcTradeNo;
	}
	public void setEtcTradeNo(String etcTradeNo) {
		this.etcTradeNo = etcTradeNo;
	}
	public String getDepositTime() {
		return depositTime;
	}
	public void setDepositTime(String depositTime) {
		this.depositTime = depositTime;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	/**
	 * Returns the raw code. No mapping to a label happens here.
	 */
	public String getStat() {
		return stat;
	}
	public void setStat(String stat) {
		this.stat = stat;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}

}
