package com.belrero.gxetc.model;

/**
 * One message category of the push-message "category" reply: its type (1 系统消息, 2 账户, 3
 * 黑名单, 4 交易记录), the unread count and the newest message with its time.
 */
public class MessageListMDL {
	private int type;
	/**
	 * A number as text, e.g. "0" when everything is read.
	 */
	private String unReadCount;
	private String newestMessage;
	private String newestTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(String unReadCount) {
		this.unReadCount = unReadCount;
	}

	public String getNewestMessage() {
		return newestMessage;
	}

	public void setNewestMessage(String newestMessage) {
		this.newestMessage = newestMessage;
	}

	public String getNewestTime() {
		return newestTime;
	}

	public void setNewestTime(String newestTime) {
		this.newestTime = newestTime;
	}
}
