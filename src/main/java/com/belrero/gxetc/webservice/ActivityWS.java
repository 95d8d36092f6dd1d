package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds the body for the queryActivity call on activity.do: the base appFrom=1 field, the method
 * name and a caller-supplied type string.
 */
public class ActivityWS extends BaseWS {
    public static String url = "activity.do";
    public static String queryActivity = "queryActivity";

    public static RequestParams getQueryActivityParam(String type) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", queryActivity);
        params.addBodyParameter("type", type);
        return params;
    }

}
