/*
 * Checks the app's update-check web service against the server that AppTestRunner runs. `check`
 * posts the same parameters the app builds with AppUpgradeWS.checkParams, waits for the
 * asynchronous reply and parses it as JSON. The tests then compare fields of that JSON for a
 * current, a slightly older and a much older version. A network failure does not throw from
 * `check`; it comes back as a JSON object whose only key is failure.
 */
package com.belrero.gxetc.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.belrero.gxetc.AppTestRunner;
import com.belrero.gxetc.Await;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The update check, the first request of the start, posted the way the app builds it. */
@RunWith(AppTestRunner.class)
public class AppUpgradeWSTest {

    /**
     * Sends the update check for the given version string and returns the parsed reply body, or
     * the failure object built in onFailure.
     */
    private JSONObject check(String version) throws Exception {
        // This is a one-slot array because the anonymous callback may only capture final locals;
        // null in the slot means no reply yet.
        final String[] body = new String[1];
        new HttpUtils(10000).send(HttpRequest.HttpMethod.POST, BaseWS.url + AppUpgradeWS.url,
                AppUpgradeWS.checkParams("1", version), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        body[0] = info.result;
                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        // Wrapping the failure message as JSON fills the slot, so the wait ends
                        // and the test fails on the missing fields.
                        body[0] = "{\"failure\":\"" + msg + "\"}";
                    }
                });
        // HttpUtils.send returns before the reply arrives, so the body is read only once a
        // callback has set the slot.
        Await.until(() -> body[0] != null);
        return JSONObject.parseObject(body[0]);
    }

    @Test
    public void theAppGoesToTheStandInServer() {
        // The URL itself is the assertion message, so a failure shows where the app would really
        // send its requests.
        assertTrue(BaseWS.url, BaseWS.url.startsWith(AppTestRunner.server.url()));
    }

    @Test
    public void currentReleaseIsNewest() throws Exception {
        JSONObject reply = check("3.4.0");
        assertEquals("true", reply.getString("result"));
        assertEquals("true", reply.getString("isNewest"));
    }

    @Test
    public void olderReleaseIsOfferedAndTooOldIsRequired() throws Exception {
        // 3.3.9 is just below 3.4.0 and gets an optional update, while 2.9 is old enough that
        // needUpdate becomes true; in both cases isNewest is false.
        JSONObject optional = check("3.3.9");
        assertEquals("false", optional.getString("isNewest"));
        assertEquals("false", optional.getString("needUpdate"));
        // The offered download url must point at the local server too.
        assertTrue(optional.getString("url").startsWith("http://127.0.0.1:"));
        JSONObject required = check("2.9");
        assertEquals("false", required.getString("isNewest"));
        assertEquals("true", required.getString("needUpdate"));
    }
}
