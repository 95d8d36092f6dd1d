package com.belrero.gxetc.model;

/**
 * One news item of the message "list" and "rollMessage" replies: title, summary, date text, an
 * optional picture URL and the page URL, which is relative to BaseWS.url.
 */
public class NewsMDL {
	private String messageTitle;
	private String content;
	private String submitTimeStr;
	private String image;
	private String url;

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSubmitTimeStr() {
		return submitTimeStr;
	}

	public void setSubmitTimeStr(String submitTimeStr) {
		this.submitTimeStr = submitTimeStr;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
