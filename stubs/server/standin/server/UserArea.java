// Part of the stand-in server for the app's backend: the user area (inv-2-user.md, section 6).
package standin.server;

/** v2/mCheckNo.do getCheckNo: sends an SMS code to the AES-encrypted mobile. */
public class UserArea {
    public static void install(StandInServer s) {
        s.handler("mCheckNo.do").on("getCheckNo", req -> {
            if (req.param("mobile", "").isEmpty()) return req.fail("请输入手机号码");
            String mobile = req.sms().decryptMobile(req.param("mobile"));
            if (mobile == null || !mobile.matches("1\\d{10}")) return req.fail("手机号码不正确");
            req.sms().send(mobile);
            return req.ok().fluentPut("message", "验证码已发送");
        });
    }
}
