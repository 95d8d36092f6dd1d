package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds bodies for recharge checks, order-status queries, transfers from a customer account to a
 * card, and the reverse refund. It does not extend BaseWS and calls getBaseParams by class name,
 * so each body starts with appFrom=1. The two path fields name separate endpoints, a payment path
 * and a condition-check path.
 */
public class FastChargeWS {

    public static String https_url_pay = "mPay.do";

    public static String url_check_status = "ConditionalCheck.do";

    public static String rechargeConditionalCheck = "rechargeConditionalCheck";

    public static String queryDeposit = "queryDeposit";

    public static String transAmountFromCustToOtherCustCard = "transAmountFromCustToOtherCustCard";
    //转账

    public static String returnAmountForCustToOtherCustCard = "returnAmountForCustToOtherCustCard";
    //退款


    public static RequestParams getRechargeConditionalCheck(String cardNo){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", rechargeConditionalCheck);
        params.addBodyParameter("cardNo",cardNo);
        return params;
    }

    /**
     * The trade number goes out under the snake_case name out_trade_no, unlike the camelCase names
     * used elsewhere.
     */
    public static RequestParams getOrderStatus(String key,String secret,String outTradeNo){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", queryDeposit);
        params.addBodyParameter("key",key);
        params.addBodyParameter("secret",secret);
        params.addBodyParameter("out_trade_no",outTradeNo);
        return params;
    }

    /**
     * All six arguments are strings, and their order here (customer, key, secret, password, card,
     * amount) differs from the order they are added in, so callers must match them by position
     * with care. amount is sent exactly as given.
     */
    public static RequestParams transAmountFromCustToOtherCustCard(String custMastId,String key,String secret,String password,String cardNo,String amount){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", transAmountFromCustToOtherCustCard);
        params.addBodyParameter("custMastId",custMastId);
        params.addBodyParameter("password",password);
        params.addBodyParameter("cardNo",cardNo);
        params.addBodyParameter("amount",amount);
        params.addBodyParameter("key",key);
        params.addBodyParameter("secret",secret);
        return params;
    }

    /**
     * Here key and secret come first in the argument list, while custMastId leads in
     * transAmountFromCustToOtherCustCard.
     */
    public static RequestParams returnAmountForCustToOtherCustCard(String key,String secret,String custMastId,String sern){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", returnAmountForCustToOtherCustCard);
        params.addBodyParameter("custMastId",custMastId);
        params.addBodyParameter("sern",sern);
        params.addBodyParameter("key",key);
        params.addBodyParameter("secret",secret);
        return params;
    }
}
