/*
 * Builds form bodies for three account calls on the mAccount.do path. Each builder starts from
 * BaseWS.getBaseParams, so every body carries appFrom=1, then adds a method name taken from the
 * static fields below plus the caller's key and secret.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Does not extend BaseWS, so its url field hides nothing and the base builder has to be called by
 * its class name.
 */
public class AccountWS {
    public static String url = "mAccount.do";

    public static String queryAccount ="queryAccount";
    public static String delAccount = "delAccount";
    public static String checkAccount = "checkAccount";

    public static RequestParams queryAccountParams(String key, String secret){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", queryAccount);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        return params;
    }

    /**
     * Builds the same fields as checkAccountParams; only the method value tells the server which
     * of the two operations to run.
     */
    public static RequestParams delAccountParams(String key, String secret, String custId){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", delAccount);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("custId", custId);
        return params;
    }

    public static RequestParams checkAccountParams(String key, String secret, String custId){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", checkAccount);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("custId", custId);
        return params;
    }
}
