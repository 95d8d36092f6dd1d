/*
 * Builds form parameters for account and card payment calls: balance, card and account queries,
 * deposit records, pre-deposit, a ccbpay request, and the nfcv3 card-load calls covering
 * handshake, 0015 file read and check, load initialisation, load command, confirmation and
 * verification. Each builder starts from BaseWS.getBaseParams(), writes an operation name from the
 * static fields into the method field, then adds its arguments. Some optional arguments are
 * dropped when null or empty. Every nfcv3 builder other than handshake takes an etcTradeNo, so the
 * caller needs that value before building those requests.
 */
package com.belrero.gxetc.webservice;

import android.text.TextUtils;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

public class PayWS extends BaseWS {

	/**
	 * Relative endpoint paths; mPay.do is also the url used by NfcDepositWs.
	 */
	public static String url = "mPay.do";
	public static String quancun_url = "recharge/creditload.do";
	public static String query_url = "recharge/query.do";
	public static String cardAccount_url = "cardAccount.do";

	/**
	 * Operation names written into the method body field; the string value, not the field name, is
	 * what reaches the server.
	 */
	public static String myBalance = "myBalance";
	public static String depositRecordList = "depositRecordList";
	//预充值
	public static String preDeposit = "preDeposit";
	public static String getPreDepositRecord = "getPreDepositRecord";

	public static String ccbpay = "ccbpay";
	public static String cardAccountInfoQuery = "cardAccountInfoQuery";
	public static String getCustInfoByCard = "getCustInfoByCard";

	public static String handshake = "handshake";
	public static String readFile0015 = "readFile0015";
	public static String creaditLoadInit = "creaditLoadInit";

	/**
	 * The value is spelled creaditLoadcmd while the field is creditLoadcmd, so matching against
	 * request logs needs the value's spelling.
	 */
	public static String creditLoadcmd = "creaditLoadcmd";

	public static String creaditLoadConfirmSE ="creaditLoadConfirmSE";
	public static String creaditLoadCheck ="creaditLoadCheck";

	public static String getCreditLoadHalfReocrds ="getCreditLoadHalfReocrds";
	public static String queryCardCreditloadOrder ="queryCardCreditloadOrder"; //查询圈存订单
	public static String checkFile0015 = "checkFile0015";


	/**
	 * Sent as termChannel in every pre-deposit request; no builder takes it as an argument.
	 */
	private static String termChannel = "105";//终端通道

	private static final boolean isDebug = false;


	/**
	 * 获取账户余额
	 *
	 * @param key
	 * @param secret
	 * @return
	 */
	public static RequestParams myBalanceParams(String key, String secret) {
		RequestParams params = BaseWS.getBaseParams();
		// Only the method, key and secret are added.
		params.addBodyParameter("method", myBalance);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		return params;
	}

	// 获取账户余额另一方法
	public static RequestParams myBalanceByCustMastIdParams(String custMastID) {
		// Same myBalance operation as myBalanceParams, but the body carries custMastID, spelled
		// with a capital ID, in place of the key and secret pair.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", myBalance);
		params.addBodyParameter("custMastID", custMastID);
		return params;
	}

	/**
	 * 获取卡信息
	 *
	 * @param cardNo
	 * @return
	 */
	public static RequestParams getCustInfoByCardParams(String cardNo) {
		// Sends cardNo with no key or secret.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", getCustInfoByCard);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	/**
	 * 查询账户
	 *
	 * @param key
	 * @param secret
	 * @param cardType
	 * @param cardNo
	 * @return
	 */
	public static RequestParams cardAccountInfoQueryParams(String key, String secret, String cardType, String cardNo) {
		RequestParams params = BaseWS.getBaseParams();
		// The cardType argument is sent under the field name type.
		params.addBodyParameter("method", cardAccountInfoQuery);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("type", cardType);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	/**
	 * 获取对应APPkey的充值记录
	 *
	 * @param key
	 * @param secret
	 * @param pageNo
	 * @return
	 */
	public static RequestParams getPreDepositRecordParams(String key, String secret, String pageNo) {
		// Logs key and pageNo before building, with the secret written as ***.
		LogUtils.LogError("lenita", "key=" + key + " secret=***" + " pageNo=" + pageNo);
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", getPreDepositRecord);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("pageNo", pageNo);
		return params;
	}

	/**
	 * 充值记录
	 *
	 * @param key
	 * @param secret
	 * @param pageNo  页数
	 * @param type
	 * @param cardNo
	 * @return
	 */
	public static RequestParams depositRecordListParams(String key, String secret, String pageNo, String type,
														String cardNo) {
		// pageNo and type are always sent; cardNo is added only when it holds text, so null and ""
		// both leave it out.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", depositRecordList);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("pageNo", pageNo);
		params.addBodyParameter("type", type);
		if (!TextUtils.isEmpty(cardNo)) {
			params.addBodyParameter("cardNo", cardNo);
		}
		return params;
	}

	/**
	 * 下载账单地址
	 *
	 * @param WIDout_trade_no
	 * @return
	 */
	public static RequestParams cbbpayParams(String WIDout_trade_no) {
		// Sends the ccbpay operation with WIDout_trade_no as the only extra field.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", ccbpay);
		params.addBodyParameter("WIDout_trade_no", WIDout_trade_no);
		return params;
	}

	/**
	 * 圈存(nfcv3)-密钥校验接口
	 *
	 * @param key
	 * @param secret
	 * @param challenge
	 * @param terminalSn
	 * @param signature
	 * @param algorithm
	 * @param loadAmount
	 * @param terminalNo
	 * @param cardNo
	 * @return
	 */
	public static RequestParams handshakeParams(String key, String secret, String challenge, String terminalSn,
												String signature, String algorithm, String loadAmount, String terminalNo, String cardNo) {
		// The only nfcv3 builder without an etcTradeNo; it sends challenge, terminalSn, signature,
		// algorithm, loadAmount, terminalNo and cardNo.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", handshake);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("challenge", challenge);
		params.addBodyParameter("terminalSn", terminalSn);
		params.addBodyParameter("signature", signature);
		params.addBodyParameter("algorithm", algorithm);
		params.addBodyParameter("loadAmount", loadAmount);
		params.addBodyParameter("terminalNo", terminalNo);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	/**
	 * 圈存(nfcv3)-读0015文件接口
	 *
	 * @param key
	 * @param secret
	 * @param etcTradeNo
	 * @return
	 */
	public static RequestParams readFile0015Params(String key, String secret, String etcTradeNo) {
		// Carries only etcTradeNo beside the key and secret.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", readFile0015);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("etcTradeNo", etcTradeNo);
		return params;
	}

	/**
	 * 圈存(nfcv3)-写0015文件接口
	 * @param key
	 * @param secret
	 * @param etcTradeNo
	 * @param file0015
	 * @param file0015Mac
	 * @return
	 */
	public static RequestParams checkFile0015Params(String key, String secret, String etcTradeNo, String file0015, String file0015Mac) {
		RequestParams params = BaseWS.getBaseParams();
		// file0015Mac goes out under the wire name file0015_mac; the other nfcv3 MAC arguments
		// follow the same camelCase-to-underscore mapping.
		params.addBodyParameter("method", checkFile0015);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("etcTradeNo", etcTradeNo);
		params.addBodyParameter("file0015", file0015);
		params.addBodyParameter("file0015_mac", file0015Mac);
		return params;
	}

	/**
	 * 圈存(nfcv3)-充值初始化接口
	 *
	 * @param key
	 * @param secret
	 * @param etcTradeNo
	 * @param loadAmount
	 * @param terminalNo
	 * @return
	 */
	public static RequestParams creaditLoadInitParams(String key, String secret, String etcTradeNo, String loadAmount,
													  String terminalNo) {
		// Sends loadAmount and terminalNo with the etcTradeNo; handshakeParams also carries these
		// two fields.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", creaditLoadInit);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("etcTradeNo", etcTradeNo);
		params.addBodyParameter("loadAmount", loadAmount);
		params.addBodyParameter("terminalNo", terminalNo);

		return params;
	}

	/**
	 * 圈存(nfcv3)-充值
	 *
	 * @param initResp
	 * @return
	 */
	public static RequestParams creaditLoadcmdParams(String key, String secret, String etcTradeNo, String initResp,
													 String initRespMac, String tranType, String channel, String file0015,
													 String file0015Mac, String orderNo, String requestType, String depositSern, String cardNo) {
		RequestParams params = BaseWS.getBaseParams();
		// tranType and channel come from the caller here, whereas NfcDepositWs fixes them;
		// initRespMac is sent as initResp_mac.
		params.addBodyParameter("method", creditLoadcmd);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("etcTradeNo", etcTradeNo);
		params.addBodyParameter("initResp", initResp);
		params.addBodyParameter("initResp_mac", initRespMac);
		params.addBodyParameter("tranType", tranType);
		params.addBodyParameter("channel", channel);
		params.addBodyParameter("file0015", file0015);
		params.addBodyParameter("file0015_mac", file0015Mac);
		params.addBodyParameter("orderNo", orderNo);
		params.addBodyParameter("cardNo", cardNo);
		// requestType and depositSern are skipped when null or empty, as in
		// NfcDepositWs.getCreidLoadParams, while cardNo is always sent.
		if (!TextUtils.isEmpty(requestType)) {
			params.addBodyParameter("requestType", requestType);
		}
		if (!TextUtils.isEmpty(depositSern)) {
			params.addBodyParameter("depositSern", depositSern);
		}
		return params;
	}

	/**
	 * 圈存(nfcv3)-充值结果确认接口
	 * @param key
	 * @param secret
	 * @param etcTradeNo
	 * @param creditloadResp
	 * @param creditloadRespMac
	 * @param cardNo
	 * @return
	 */
	public static RequestParams creaditLoadConfirmSEParams(String key, String secret, String etcTradeNo, String creditloadResp,
														   String creditloadRespMac, String cardNo) {
		RequestParams params = BaseWS.getBaseParams();
		// creditloadRespMac is sent as creditloadResp_mac.
		params.addBodyParameter("method", creaditLoadConfirmSE);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("etcTradeNo", etcTradeNo);
		params.addBodyParameter("creditloadResp", creditloadResp);
		params.addBodyParameter("creditloadResp_mac", creditloadRespMac);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	/**
	 * 圈存(nfcv3)-验证接口
	 * @param key
	 * @param secret
	 * @param etcTradeNo
	 * @param checkResp
	 * @param checkRespMac
	 * @param tranType
	 * @param channel
	 * @param file0015
	 * @param file0015Mac
	 * @param cardNo
	 * @return
	 */
	public static RequestParams creaditLoadCheckParams(String key, String secret, String etcTradeNo, String checkResp,
													   String checkRespMac, String tranType, String channel, String file0015, String file0015Mac,
													   String cardNo) {
		RequestParams params = BaseWS.getBaseParams();
		// Repeats the tranType, channel and file0015 fields of creaditLoadcmdParams but carries
		// checkResp and checkResp_mac in place of initResp and its MAC, with no orderNo or
		// optional fields.
		params.addBodyParameter("method", creaditLoadCheck);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("etcTradeNo", etcTradeNo);
		params.addBodyParameter("checkResp", checkResp);
		params.addBodyParameter("checkResp_mac", checkRespMac);
		params.addBodyParameter("tranType", tranType);
		params.addBodyParameter("channel", channel);
		params.addBodyParameter("file0015", file0015);
		params.addBodyParameter("file0015_mac", file0015Mac);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	/**
	 * NFC半路充值悬挂记录查询
	 * @param key
	 * @param secret
	 * @param cardNo
	 * @return
	 */
	public static RequestParams getCreditLoadHalfReocrdsParams(String key, String secret, String cardNo) {
		RequestParams params = BaseWS.getBaseParams();
		// Needs only cardNo beside key and secret; no etcTradeNo is sent.
		params.addBodyParameter("method", getCreditLoadHalfReocrds);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	/**
	 * 查询圈存订单(@Deprecated 已经过时)
	 * @param key
	 * @param secret
	 * @param cardNo 卡号
	 * @return
	 */
	@Deprecated
	public static RequestParams queryCardCreditloadOrder(String key, String secret, String cardNo) {
		RequestParams params = BaseWS.getBaseParams();
		// Same field set as getCreditLoadHalfReocrdsParams; only the operation name differs.
		params.addBodyParameter("method", queryCardCreditloadOrder);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("cardNo", cardNo);
		return params;
	}

	/**
	 * 预充值金额
	 *
	 * @param key
	 * @param secret
	 * @param channel 渠道
	 * @param amount  金额
	 * @param endType 认证类型
	 * @param cardNo
	 * @return
	 */
	public static RequestParams preDepositParams(String key, String secret, String channel, String amount,
												 String endType, String cardNo) {
		RequestParams params = BaseWS.getBaseParams();
		// channel comes from the caller, while termChannel is always the class constant.
		params.addBodyParameter("method", preDeposit);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("channel", channel);
		params.addBodyParameter("amount", amount);
		params.addBodyParameter("termChannel", termChannel);
		// endType and cardNo are each dropped when null or empty; key, secret, channel and amount
		// are always sent.
		if (!TextUtils.isEmpty(endType)) {
			params.addBodyParameter("endType", endType);
		}
		if (!TextUtils.isEmpty(cardNo)) {
			params.addBodyParameter("cardNo", cardNo);
		}
		return params;

	}


}
