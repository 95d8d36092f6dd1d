/*
 * Builds request parameters for online card loading: a creditLoad request, its confirmation and a
 * creditLoadCheck request, plus two session-based calls to the full initstore and get0015File
 * URLs. The creditLoad builders add fixed channel, tranType and terminalNo values beside the
 * caller's card data. The session builders mark their message with a fixed msgtype field instead
 * of a method name. The result-code constants hold two-character codes as strings.
 */
package com.belrero.gxetc.webservice;

import android.text.TextUtils;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

public class NfcDepositWs extends BaseWS{
	/*
	 * 圈存联机服务类
	 */
	public static final String url = "mPay.do";

	/**
	 * 成功
	 */
	public static final String LOAD_DEAL_SUCCESS = "00";
	/**
	 * These codes are strings, not numbers, so a leading zero as in "00" is kept; compare them
	 * with equals.
	 */
	public static final String LOAD_READ_BANLANCE_FAIL = "13";
	public static final String LOAD_READ_BANLANCE_MISMATCH = "14";
	public static final String LOAD_WRITE_CMD_RETURN_FAIL = "12";


    /**
	 * 这里是服务接口地址修改
	 */
	private static final String server_ip = server("http://test.roadsoft.example");
	/**
	 * 圈存方法
	 */
	public static final String creditLoad = "creditLoad";
	/**
	 * 圈存取消方法
	 */
	public static final String creditLoadCheck = "creditLoadCheck";
	/**
	 * 圈存确认方法
	 */
	public static final String creditLoadConfirm = "creditLoadConfirm";
	/**
	 * initstore url
	 */
	private static final String initstore_APIURL = server_ip+"/STWechatAPIServer/index.php/quancun2/initstore";
	/**
	 * Static fields initialise in textual order and server_ip is not a compile-time constant, so
	 * it must stay declared above the URLs built from it; otherwise they would begin with the text
	 * null.
	 */
	public static final String initstore = initstore_APIURL;

	/**
	 * get0015File url
	 */
	private static final String get0015File_APIURL = server_ip+"/STWechatAPIServer/index.php/quancun2/get0015File";
	/**
	 * Full URL for the get0015File call, built the same way as initstore from server_ip and a
	 * fixed path.
	 */
	public static final String get0015File = get0015File_APIURL;

	public static RequestParams getGet0015FileParams(String sessionId) {
		// The msgtype value, not a method field, marks this request; sessionId is the only other
		// field added.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("msgtype", "1004");
		params.addBodyParameter("sessionId", sessionId);
		return params;
	}
	public static RequestParams getInitstoreParams(String sessionId,String billno,String instructionResps,String loadtype,String loadamount
			) {
		// Uses a different msgtype from getGet0015FileParams and sends the five caller values
		// under their argument names.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("msgtype", "1005");
		params.addBodyParameter("sessionId", sessionId);
		params.addBodyParameter("billno", billno);
		params.addBodyParameter("loadtype", loadtype);
		params.addBodyParameter("instructionResps", instructionResps);
		params.addBodyParameter("loadamount", loadamount);

		return params;
	}


	



	/**
	 * 圈存 postParams
	 * @param key
	 * @param secret
	 * @param cardNo
	 * @param cardSern
	 * @param cardBeforeBalance
	 * @param loadAmount
	 * @param challenge
	 * @param mac1
	 * @param loadTime
	 * @return
	 */
	public static RequestParams getCreidLoadParams(String key,String secret,String cardNo,String cardSern,
												   String cardBeforeBalance,String loadAmount,String challenge,String mac1,String loadTime,
												   String orderNo, String requestType, String depositSern) {
		// Beside the caller's card data, channel, tranType, terminalNo and initData are always
		// sent as fixed values, the first three identical to those in creditLoadCheckParams.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", creditLoad);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("cardSern", cardSern);
		params.addBodyParameter("channel", "105");
		params.addBodyParameter("cardBeforeBalance", cardBeforeBalance);
		params.addBodyParameter("loadAmount", loadAmount);
		params.addBodyParameter("tranType", "02");
		params.addBodyParameter("terminalNo", "112233445566");
		params.addBodyParameter("challenge", challenge);
		params.addBodyParameter("mac1", mac1);
		params.addBodyParameter("loadTime", loadTime);
		params.addBodyParameter("initData", "XXX");
		params.addBodyParameter("orderNo", orderNo);
		// TextUtils.isEmpty is true for both null and "", so requestType and depositSern are sent
		// only when they hold text.
		if(!TextUtils.isEmpty(requestType)) {
			params.addBodyParameter("requestType", requestType);
		}
		if(!TextUtils.isEmpty(depositSern)) {
			params.addBodyParameter("depositSern", depositSern);
		}
		return params;
	}

	/**
	 * 圈存确认
	 * @param key
	 * @param secret
	 * @param etcTradeNo
	 * @param loadStatus
	 * @param tac
	 * @param cardAfterBalance
	 * @return
	 */
	public static RequestParams getcreaditLoadConfirmParams(String key,String secret,String etcTradeNo,String loadStatus, String tac, String cardAfterBalance){
		// Carries etcTradeNo, loadStatus, tac and cardAfterBalance under the creditLoadConfirm
		// operation.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", creditLoadConfirm);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("etcTradeNo", etcTradeNo);
		params.addBodyParameter("loadStatus", loadStatus);
		params.addBodyParameter("tac", tac);
		params.addBodyParameter("cardAfterBalance", cardAfterBalance);
		// Logs the request as a query-style string at info level with the secret written as ***;
		// the params still carry the real secret.
		LogUtils.i("log-----" + "method="+creditLoadConfirm+"&key="+key+"&secret=***"+"&etcTradeNo="+etcTradeNo+
				"&loadStatus="+loadStatus+"&tac="+tac+"&cardAfterBalance="+cardAfterBalance);
		return params;
	}

	/**
	 * 圈存取消(发现问题冲正)方法
	 * @param key
	 * @param secret
	 * @param cardNo
	 * @param cardSern
	 * @param cardBeforeBalance
	 * @param loadAmount
	 * @param challenge
	 * @param mac1
	 * @param loadTime
	 * @return
	 */
	public static RequestParams creditLoadCheckParams(String key,String secret,String cardNo,String cardSern,
													  String cardBeforeBalance,String loadAmount,String challenge,String mac1,String loadTime) {
		// Same fields and fixed values as getCreidLoadParams, except that orderNo, initData,
		// requestType and depositSern are never added, so a change to the shared fixed values
		// belongs in both builders.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", creditLoadCheck);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("cardSern", cardSern);
		params.addBodyParameter("channel", "105");
		params.addBodyParameter("cardBeforeBalance", cardBeforeBalance);
		params.addBodyParameter("loadAmount", loadAmount);
		params.addBodyParameter("tranType", "02");
		params.addBodyParameter("terminalNo", "112233445566");
		params.addBodyParameter("challenge", challenge);
		params.addBodyParameter("mac1", mac1);
		params.addBodyParameter("loadTime", loadTime);
		return params;
	}
}
