package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds the four bodies for a card application on mApplyCard.do: submit, list by page, show one
 * and cancel. Each starts from getBaseParams, then adds the method name from the matching static
 * field and the caller's key and secret. showApplyParams and cancelParams send the same
 * cardRequestId field name that applyCardParams sends.
 */
public class ApplyCardWS extends BaseWS {
    public static String url = "mApplyCard.do";
    public static String applyCard = "applyCard";
    public static String getApplyList = "getApplyList";
    public static String showApply = "showApply";
    public static String cancel = "cancel";


    /**
     * All vehicle details arrive as strings and are added unchanged; isTrunk and carSeat are not
     * parsed or checked here, so their format is whatever the caller supplies.
     */
    public static RequestParams applyCardParams(String key, String secret,
                                                String carNo, String carSeat, String isTrunk,
                                                String carModel, String carColor, String cardRequestId) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", applyCard);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("carNo", carNo);
        params.addBodyParameter("carSeat", carSeat);
        params.addBodyParameter("isTrunk", isTrunk);
        params.addBodyParameter("carModel", carModel);
        params.addBodyParameter("carColor", carColor);
        params.addBodyParameter("cardRequestId", cardRequestId);
        return params;
    }

    /**
     * pageNo is a string, so the caller has to format the page number as text before calling.
     */
    public static RequestParams getApplyListParams(String key, String secret, String pageNo) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", getApplyList);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("pageNo", pageNo);
        return params;
    }

    public static RequestParams showApplyParams(String key, String secret, String cardRequestId) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", showApply);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("cardRequestId", cardRequestId);
        return params;
    }

    public static RequestParams cancelParams(String key, String secret, String cardRequestId) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", cancel);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("cardRequestId", cardRequestId);
        return params;
    }
}
