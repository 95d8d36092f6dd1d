package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds bodies for card account queries, a card-to-account check and an account deduction on
 * cardAccount.do. It does not extend BaseWS, so it calls BaseWS.getBaseParams by name.
 */
public class CardAccountWS {

	public static String url = "cardAccount.do";

	public static String cardAccountInfoQuery = "cardAccountInfoQuery";
	public static String checkCardAndEtcAccount = "checkCardAndEtcAccount";
	public static String CustAccountDeduct = "CustAccountDeduct";

	/**
	 * type picks the field that carries cardOrCustId: 1 sends it as cardNo and any other value
	 * sends it as custMastId; for example, type 2 with "123" gives custMastId=123. The int
	 * arguments are turned to text by concatenation, so pageNo 3 becomes "3".
	 */
	public static RequestParams getCardAccountInfo(int type, String cardOrCustId, int pageNo, int pageSize) {
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", cardAccountInfoQuery);
		params.addBodyParameter("type", type+"");
		if (type == 1) {
			params.addBodyParameter("cardNo", cardOrCustId);
		} else {
			params.addBodyParameter("custMastId", cardOrCustId);
		}
		params.addBodyParameter("pageNo", pageNo+"");
		params.addBodyParameter("pageSize", pageSize+"");
		return params;
	}

	public static RequestParams checkCardAndEtcAccount(String cardNo,String custMastId){
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", checkCardAndEtcAccount);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("custMastId", custMastId);
		return params;

	}

	/**
	 * jsonStr is added as given, so the caller has to build its content before calling.
	 */
	public static RequestParams submitCustAccountDeduct(String key,String secret,String jsonStr,String custMastId,
														String custPassword,String checkPasswordFlag){
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", CustAccountDeduct);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("jsonStr", jsonStr);
		params.addBodyParameter("custMastId", custMastId);
		params.addBodyParameter("custPassword", custPassword);
		params.addBodyParameter("checkPasswordFlag", checkPasswordFlag);
		return params;

	}

}
