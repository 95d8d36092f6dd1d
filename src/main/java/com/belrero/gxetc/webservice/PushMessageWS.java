/*
 * Builds xUtils request parameters for message calls: each builder starts from
 * BaseWS.getBaseParams(), sets "method" from one of the static name fields, then adds the caller's
 * key and secret as form body fields.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

public class PushMessageWS {
    public static String url = "pushMessage.do";
    public static String category = "category";
    public static String list = "list";
    // 系统消息
    public static String sysmsg_url = "sysMsg.do";

    public static RequestParams categoryParams(String key, String sencret) {
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", category);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", sencret);
        return params;
    }

    /**
     * type and pageNo are sent exactly as the caller passes them, so any number formatting, such
     * as turning page 1 into "1", happens in the caller.
     */
    public static RequestParams listParams(String key, String secret,
                                           String type, String pageNo) {
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", list);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("type", type);
        params.addBodyParameter("pageNo", pageNo);
        return params;
    }

}
