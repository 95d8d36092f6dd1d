/*
 * Holds one user's profile and invoice details as strings. It is Serializable, so the whole
 * profile can be written out with Java serialization. Every field is set and read through plain
 * accessors with no validation, so any field may be null and codes outside the documented values
 * are kept as given.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: 我的信息Mdl
 */
public class MyInfoMDL implements Serializable {
	private String accountType;// 账号类型 1：国内个人，2：国内企业，3：港澳台，4：外籍用户
	/**
	 * certificateId and certificateType are stored separately; nothing here checks that an id fits
	 * its type.
	 */
	private String certificateId;
	private String certificateType;
	/**
	 * Account, name, brief name and id are independent fields; none is derived from another.
	 */
	private String etcUserAccount;
	private String etcUserContact;
	private String etcUserEmail;
	private String etcUserId;
	/**
	 * etcUserMobile and etcUserTel are separate, and neither number's format is checked.
	 */
	private String etcUserMobile;
	private String etcUserName;
	private String etcUserTel;// 国内电话
	private String etcUserType;// 客户类型 1：个人，2：企业
	/**
	 * The field name starts with get, so its accessors are getGetInvoiceType and
	 * setGetInvoiceType; bean tools see the property as getInvoiceType.
	 */
	private String getInvoiceType;// 取票方式 1：邮寄，2：自行领取
	private String invoiceName;// 发票抬头
	/**
	 * Stored whatever getInvoiceType holds; nothing requires it when mailing is chosen or clears
	 * it otherwise.
	 */
	private String mailAddress;// 邮寄地址
	/**
	 * A string flag, not a boolean; no accepted values are fixed here.
	 */
	private String takeVatInvoiceFlag;// 专票
	/**
	 * The vatInvoice fields sit beside takeVatInvoiceFlag, but nothing requires or clears them
	 * based on that flag.
	 */
	private String vatInvoiceAddressAndTel;
	private String vatInvoiceBankNo;
	private String vatInvoiceName;
	private String vatInvoiceNo;
	/**
	 * Not derived from etcUserName; it must be set on its own.
	 */
	private String etcUserBriefName;

	public String getEtcUserBriefName() {
		return etcUserBriefName;
	}

	public void setEtcUserBriefName(String etcUserBriefName) {
		this.etcUserBriefName = etcUserBriefName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	/**
	 * @return the certificateId
	 */
	public String getCertificateId() {
		return certificateId;
	}

	/**
	 * @param certificateId
	 *            the certificateId to set
	 */
	public void setCertificateId(String certificateId) {
		this.certificateId = certificateId;
	}

	public String getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}

	/**
	 * @return the etcUserAccount
	 */
	public String getEtcUserAccount() {
		return etcUserAccount;
	}

	/**
	 * @param etcUserAccount
	 *            the etcUserAccount to set
	 */
	public void setEtcUserAccount(String etcUserAccount) {
		this.etcUserAccount = etcUserAccount;
	}

	public String getEtcUserContact() {
		return etcUserContact;
	}

	public void setEtcUserContact(String etcUserContact) {
		this.etcUserContact = etcUserContact;
	}

	public String getEtcUserEmail() {
		return etcUserEmail;
	}

	public void setEtcUserEmail(String etcUserEmail) {
		this.etcUserEmail = etcUserEmail;
	}

	/**
	 * @return the etcUserId
	 */
	public String getEtcUserId() {
		return etcUserId;
	}

	/**
	 * @param etcUserId
	 *            the etcUserId to set
	 */
	public void setEtcUserId(String etcUserId) {
		this.etcUserId = etcUserId;
	}

	public String getEtcUserMobile() {
		return etcUserMobile;
	}

	public void setEtcUserMobile(String etcUserMobile) {
		this.etcUserMobile = etcUserMobile;
	}

	public String getEtcUserName() {
		return etcUserName;
	}

	public void setEtcUserName(String etcUserName) {
		this.etcUserName = etcUserName;
	}

	public String getEtcUserTel() {
		return etcUserTel;
	}

	public void setEtcUserTel(String etcUserTel) {
		this.etcUserTel = etcUserTel;
	}

	/**
	 * @return the etcUserType
	 */
	public String getEtcUserType() {
		return etcUserType;
	}

	/**
	 * @param etcUserType
	 *            the etcUserType to set
	 */
	public void setEtcUserType(String etcUserType) {
		this.etcUserType = etcUserType;
	}

	/**
	 * @return the getInvoiceType
	 */
	public String getGetInvoiceType() {
		return getInvoiceType;
	}

	/**
	 * @param getInvoiceType
	 *            the getInvoiceType to set
	 */
	public void setGetInvoiceType(String getInvoiceType) {
		this.getInvoiceType = getInvoiceType;
	}

	/**
	 * @return the invoiceName
	 */
	public String getInvoiceName() {
		return invoiceName;
	}

	/**
	 * @param invoiceName
	 *            the invoiceName to set
	 */
	public void setInvoiceName(String invoiceName) {
		this.invoiceName = invoiceName;
	}

	/**
	 * @return the mailAddress
	 */
	public String getMailAddress() {
		return mailAddress;
	}

	/**
	 * @param mailAddress
	 *            the mailAddress to set
	 */
	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getTakeVatInvoiceFlag() {
		return takeVatInvoiceFlag;
	}

	public void setTakeVatInvoiceFlag(String takeVatInvoiceFlag) {
		this.takeVatInvoiceFlag = takeVatInvoiceFlag;
	}

	public String getVatInvoiceAddressAndTel() {
		return vatInvoiceAddressAndTel;
	}

	public void setVatInvoiceAddressAndTel(String vatInvoiceAddressAndTel) {
		this.vatInvoiceAddressAndTel = vatInvoiceAddressAndTel;
	}

	public String getVatInvoiceBankNo() {
		return vatInvoiceBankNo;
	}

	public void setVatInvoiceBankNo(String vatInvoiceBankNo) {
		this.vatInvoiceBankNo = vatInvoiceBankNo;
	}

	public String getVatInvoiceName() {
		return vatInvoiceName;
	}

	public void setVatInvoiceName(String vatInvoiceName) {
		this.vatInvoiceName = vatInvoiceName;
	}

	/**
	 * @return the vatInvoiceNo
	 */
	public String getVatInvoiceNo() {
		return vatInvoiceNo;
	}

	/**
	 * @param vatInvoiceNo
	 *            the vatInvoiceNo to set
	 */
	public void setVatInvoiceNo(String vatInvoiceNo) {
		this.vatInvoiceNo = vatInvoiceNo;
	}
}
