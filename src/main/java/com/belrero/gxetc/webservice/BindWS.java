package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;

/**
 * Builds bind and unbind bodies for a customer, a card and a third-party link. Every builder adds
 * the base appFrom=1 field, a method name from the static fields, and the caller's key and secret,
 * then the fields for that one operation. Two paths are kept, url and a v2 variant; the bodies
 * built here are the same whichever of them the caller posts to.
 */
public class BindWS extends BaseWS {

	/**
	 * Hides BaseWS.url, so BindWS.url and the plain name used inside this class resolve to this
	 * relative path rather than to the server root.
	 */
	public static String url = "mBind.do";
	public static String url_version_control = "v2/mBind.do";

	public static String bindCust = "bindCust";
	public static String bindCard = "bindCard";
	public static String bindThird = "bindThird";

	public static String unBindCust = "unBindCust";
	public static String unBindCard = "unBindCard";
	public static String unBindThird = "unBindThird";



	/**
	 * forceBind is passed through as text. It rides in the same body as the password, checkNo and
	 * mobile, so the whole customer bind goes out as one request.
	 */
	public static RequestParams bindCustParams(String key, String secret,
			String pwd, String checkNo, String mobile, String cardNo,
			String forceBind) {
		RequestParams params = getBaseParams();
		params.addBodyParameter("method", bindCust);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("pwd", pwd);
		params.addBodyParameter("checkNo", checkNo);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("cardNo", cardNo);
		params.addBodyParameter("forceBind", forceBind);
		return params;
	}

    public static RequestParams bindCardParams(String key,String secret,String id,String pwd){
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", bindCard);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("id", id);
        params.addBodyParameter("pwd", pwd);
        return params;
    }

    public static RequestParams bindThirdParams(String key,String secret,String id,String type){
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", bindThird);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("id", id);
        params.addBodyParameter("type", type);
        return params;
    }

    /**
     * unBindCustParams and unBindCardParams build the same fields and differ only in the method
     * value, so the card to unbind is not named in this body.
     */
    public static RequestParams unBindCustParams(String key,String secret,String pwd){
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", unBindCust);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("pwd", pwd);
        return params;
    }

    public static RequestParams unBindCardParams(String key,String secret,String pwd){
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", unBindCard);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("pwd", pwd);
        return params;
    }

    public static RequestParams unBindThirdParams(String key,String secret,String type){
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", unBindThird);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("type", type);
        return params;
    }


}
