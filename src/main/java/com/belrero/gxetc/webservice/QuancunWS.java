/*
 * Builds xUtils request parameters for card load calls in three styles. The creditLoad* builders
 * start from getBaseParams() and name the operation in a "method" field, like the other
 * web-service classes here. The auth builders also start from getBaseParams() but carry msgtype
 * and institutionCode and no method field. The two record builders instead post a JSON body and
 * skip the base fields. No builder sends anything itself; each only returns the parameter object
 * for the caller to submit.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class QuancunWS extends BaseWS {
    /**
     * Computed once, when the class loads, by passing a fixed address to BaseWS.server; as a
     * non-final static it can be reassigned, which changes it for every caller that reads it
     * afterward.
     */
    public static String base_url = server("http://10.1.2.9:18080/sutongcardweb");
    public static String creditLoadCheck = "creditLoadCheck";
    public static String creditLoad = "creditLoad";
    public static String creditLoadConfirm = "creditLoadConfirm";
    /**
     * The auth paths begin with "/" while Log_url does not, so a caller joining either to base_url
     * must allow for that difference.
     */
    public static String store_url = "/auth/store";
    public static String get0015File_url = "/auth/get0015File";
    public static String authgm_url = "/auth/authgm";
    public static String initstore_url = "/auth/initstore";
    public static String storeconfirm_url = "/auth/storeConfirm";
    public static final String Log_url="activityLog/addLog";

    /**
     * The only auth builder without a sessionId; the device number, random1 and signdata go out as
     * given, with no signing or encoding done here.
     */
    public static RequestParams authgmParams(String msgtype, String institutionCode, String algorithmId, String deviceno, String random1, String signdata) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("msgtype", msgtype);
        params.addBodyParameter("institutionCode", institutionCode);
        params.addBodyParameter("algorithmId", algorithmId);
        params.addBodyParameter("deviceno", deviceno);
        params.addBodyParameter("random1", random1);
        params.addBodyParameter("signdata", signdata);

        return params;
    }

    /**
     * sessionId here, as in the initstore and store requests, is passed through unchanged; this
     * class keeps no session state, so the caller must hold it between calls.
     */
    public static RequestParams get0015FileParams(String msgtype, String institutionCode, String sessionId) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("msgtype", msgtype);
        params.addBodyParameter("institutionCode", institutionCode);
        params.addBodyParameter("sessionId", sessionId);

        return params;
    }

    /**
     * money and loadtype are Strings, so whatever text the caller passes, for example "1000", is
     * sent verbatim; instructionResps and its MAC go side by side as given.
     */
    public static RequestParams initstoreParams(String msgtype, String institutionCode, String sessionId, String billno, String loadtype, String rechargeplatform, String instructionResps, String instructionRespsMac, String money) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("msgtype", msgtype);
        params.addBodyParameter("institutionCode", institutionCode);
        params.addBodyParameter("sessionId", sessionId);
        params.addBodyParameter("billno", billno);
        params.addBodyParameter("loadtype", loadtype);
        params.addBodyParameter("rechargeplatform", rechargeplatform);
        params.addBodyParameter("instructionResps", instructionResps);
        params.addBodyParameter("instructionRespsMac", instructionRespsMac);
        params.addBodyParameter("money", money);
        return params;
    }

    /**
     * Unlike initstore, this request also carries key and secret, and drops loadtype,
     * rechargeplatform and money.
     */
    public static RequestParams storeParams(String msgtype, String institutionCode, String sessionId, String billno, String instructionResps, String instructionRespsMac, String key, String secret) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("msgtype", msgtype);
        params.addBodyParameter("institutionCode", institutionCode);
        params.addBodyParameter("sessionId", sessionId);
        params.addBodyParameter("billno", billno);
        params.addBodyParameter("instructionResps", instructionResps);
        params.addBodyParameter("instructionRespsMac", instructionRespsMac);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);

        return params;
    }

    /**
     * For the same arguments this produces a parameter set identical to storeParams: the same
     * eight fields in the same order.
     */
    public static RequestParams getCardListParams(String msgtype, String institutionCode, String sessionId, String billno, String instructionResps, String instructionRespsMac, String key, String secret) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("msgtype", msgtype);
        params.addBodyParameter("institutionCode", institutionCode);
        params.addBodyParameter("sessionId", sessionId);
        params.addBodyParameter("billno", billno);
        params.addBodyParameter("instructionResps", instructionResps);
        params.addBodyParameter("instructionRespsMac", instructionRespsMac);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);

        return params;
    }

    /**
     * 圈存校验接口协议
     */
    public static RequestParams creditLoadCheckParams(String cardNo, String cardSern,
                                                      String channel, String cardBeforeBalance,
                                                      String loadAmount, String tranType,
                                                      String terminalNo, String challenge,
                                                      String mac1, String loadTime, String custMastId) {
        // Sends eleven card fields; the argument order cardNo, cardSern, channel differs from
        // creditLoadParams, which takes cardNo, channel, cardSern, so positional calls cannot be
        // copied between the two.
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", creditLoadCheck);
        params.addBodyParameter("cardNo", cardNo);
        params.addBodyParameter("cardSern", cardSern);
        params.addBodyParameter("channel", channel);
        params.addBodyParameter("cardBeforeBalance", cardBeforeBalance);
        params.addBodyParameter("loadAmount", loadAmount);//圈存金额
        params.addBodyParameter("tranType", tranType);
        params.addBodyParameter("terminalNo", terminalNo);
        params.addBodyParameter("challenge", challenge);
        params.addBodyParameter("mac1", mac1);
        params.addBodyParameter("loadTime", loadTime);
        params.addBodyParameter("custMastId", custMastId);
        return params;
    }

    /**
     * 圈存请求
     */
    public static RequestParams creditLoadParams(String cardNo, String channel, String cardSern,
                                                 String cardBeforeBalance, String loadAmount,
                                                 String tranType, String terminalNo, String challenge,
                                                 String mac1, String loadTime, String custMastId, String requestType) {
        // The request type is logged at error level before anything is built; this request adds
        // requestType as a twelfth field on top of the eleven that creditLoadCheckParams sends.
        LogUtils.LogError("lenita", "requestType：" + requestType);
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", creditLoad);
        params.addBodyParameter("cardNo", cardNo);
        params.addBodyParameter("channel", channel);
        params.addBodyParameter("cardSern", cardSern);
        params.addBodyParameter("cardBeforeBalance", cardBeforeBalance);
        params.addBodyParameter("loadAmount", loadAmount);//圈存金额
        params.addBodyParameter("tranType", tranType);
        params.addBodyParameter("terminalNo", terminalNo);
        params.addBodyParameter("challenge", challenge);
        params.addBodyParameter("mac1", mac1);
        params.addBodyParameter("loadTime", loadTime);
        params.addBodyParameter("custMastId", custMastId);
        params.addBodyParameter("requestType", requestType);
        return params;

    }

    /**
     * 圈存结果通知
     */
    public static final String LOAD_DEAL_SUCCESS = "00";//交易处理成功

    /**
     * These status codes are Strings, so they must be compared with equals rather than ==.
     */
    public static final String LOAD_READ_BANLANCE_FAIL = "13";//读取余额异常

    public static final String LOAD_READ_BANLANCE_MISMATCH = "14";//交易余额不匹配

    public static final String LOAD_WRITE_CMD_RETURN_FAIL = "12";//写指令返回失败

    /**
     * loadStatus is a free String and nothing here checks it, so any value, such as
     * LOAD_DEAL_SUCCESS "00", reaches the server unchanged; custMastId and channel are field names
     * also sent by the two earlier creditLoad builders.
     */
    public static RequestParams creditLoadConfirmParams(String etcTradeNo, String loadStatus,
                                                        String tac, String cardAfterBalance,
                                                        String custMastId, String channel) {
        RequestParams params = getBaseParams();
        params.addBodyParameter("method", creditLoadConfirm);
        params.addBodyParameter("etcTradeNo", etcTradeNo);
        params.addBodyParameter("loadStatus", loadStatus);
        params.addBodyParameter("tac", tac);
        params.addBodyParameter("cardAfterBalance", cardAfterBalance);
        params.addBodyParameter("custMastId", custMastId);
        params.addBodyParameter("channel", channel);
        return params;

    }

    /**
     * 权存失败记录上传接口
     */
    public static RequestParams quancunFailRecordParams(String brand, String model, String version, String system,
                                                        String platform, Date createDate, String obuContractNo,
                                                        Integer isSuccess, String rechargMsg) {
        // Starts from a fresh UTF-8 RequestParams rather than getBaseParams(), so no base fields
        // go out with this record; the JSON entity set below is the whole body.
        RequestParams params = new RequestParams("UTF-8");
        params.setContentType("application/json");

        // With Android's org.json, putting a null value removes the key instead of writing null,
        // so any null argument, including the boxed isSuccess, simply leaves that field out of the
        // JSON.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("brand", brand);
            jsonObject.put("model", model);
            jsonObject.put("version", version);
            jsonObject.put("system", system);
            jsonObject.put("platform", platform);
            // createDate is put as a Date object, so it appears in the body as the Date's toString
            // text, not as a timestamp formatted here.
            jsonObject.put("createDate", createDate);
            jsonObject.put("obuContractNo", obuContractNo);
            jsonObject.put("isSuccess", isSuccess);
            jsonObject.put("rechargMsg", rechargMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // String.valueOf calls toString, giving compact JSON such as
            // {"brand":"x","isSuccess":1}; UTF-8 is a charset every Java platform supports, so the
            // catch below is not expected to run.
            params.setBodyEntity(new StringEntity(String.valueOf(jsonObject), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * 权存时间记录上传接口
     */
    public static RequestParams quancunTimeRecordParams(String brand, String model, String version, String system,
                                                        String platform, Date createDate, String obuContractNo,
                                                        Integer isSuccess, String rechargTime) {
        // Built the same way as quancunFailRecordParams, with rechargTime in place of rechargMsg;
        // the null, Date and exception behaviour described there applies here too.
        RequestParams params = new RequestParams("UTF-8");
        params.setContentType("application/json");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("brand", brand);
            jsonObject.put("model", model);
            jsonObject.put("version", version);
            jsonObject.put("system", system);
            jsonObject.put("platform", platform);
            jsonObject.put("createDate", createDate);
            jsonObject.put("obuContractNo", obuContractNo);
            jsonObject.put("isSuccess", isSuccess);
            jsonObject.put("rechargTime", rechargTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            params.setBodyEntity(new StringEntity(String.valueOf(jsonObject), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return params;
    }

}
