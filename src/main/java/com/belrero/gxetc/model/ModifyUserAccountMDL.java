/*
 * Represents one row in an account list: either a title or a choosable entry with its text and
 * custid.
 */
package com.belrero.gxetc.model;

/**
 * @Description: 修改用户账号Model
 */
public class ModifyUserAccountMDL {
	String content;
	String custid;
	/**
	 * Boolean wrappers start as null, so unboxing getTitle or getChoosen into boolean before they
	 * are set throws NullPointerException.
	 */
	Boolean isTitle;
	Boolean isChoosen;

	public Boolean getChoosen() {
		return isChoosen;
	}

	public void setChoosen(Boolean choosen) {
		isChoosen = choosen;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean getTitle() {
		return isTitle;
	}

	public void setTitle(Boolean title) {
		isTitle = title;
	}

	public String getCustid() {
		return custid;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}
}
