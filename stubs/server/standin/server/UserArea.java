// Part of the stand-in server for the app's backend: the user area.
package standin.server;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Logins, registration, login passwords, session, phone change, QQ/WeChat ids, the ETC user
 * profile and feedback: v2/mCheckNo.do, mUser.do, mUserInfo.do, mBind.do (third party), mLeaveWord.do.
 * Login passwords are the MD5 hex the app sends; SMS codes come from Sms. A wrong or missing
 * code answers error "10" (the register and bind-phone screens need an error code on every failure).
 */
public class UserArea {
    static final String[] ID_TYPES = {"身份证", "军官证", "护照", "入境证", "临时身份证"};

    public static void install(StandInServer s) {
        s.handler("mCheckNo.do").on("getCheckNo", req -> {
            if (req.param("mobile", "").isEmpty()) return req.fail("请输入手机号码");
            String mobile = req.sms().decryptMobile(req.param("mobile"));
            if (mobile == null || !mobile.matches("1\\d{10}")) return req.fail("手机号码不正确");
            req.sms().send(mobile);
            return req.ok().fluentPut("message", "验证码已发送");
        });

        s.handler("mUser.do")
                .on("login", req -> {
                    if (req.param("idType") != null) return accountLogin(req);
                    State.User u = req.state().userByMobile(req.param("name", "").trim());
                    if (u == null) return req.fail("7", "您的手机号尚未注册");
                    if ("0".equals(req.param("checkNoType"))) {
                        if (!req.sms().check(u.mobile, req.param("pwd", ""))) return req.fail("10", "验证码错误或已失效");
                    } else if (u.pwd == null || u.pwd.isEmpty()) {
                        return req.fail("您尚未设置登录密码，请使用短信验证码登录");
                    } else if (!u.pwd.equalsIgnoreCase(req.param("pwd", ""))) {
                        return req.fail("账号或密码错误");
                    }
                    return login(req, u);
                })
                .on("register", req -> {
                    String mobile = req.param("mobile", "").trim();
                    if (!mobile.matches("1\\d{10}")) return req.fail("1", "手机号码不正确");
                    if (req.state().userByMobile(mobile) != null) return req.fail("8", "该手机号已注册");
                    if (req.param("pwd", "").isEmpty()) return req.fail("1", "请设置登录密码");
                    if (!req.sms().check(mobile, req.param("checkNo", ""))) return req.fail("10", "验证码错误或已失效");
                    State.User u = newUser(req.state(), mobile);
                    u.pwd = req.param("pwd").toLowerCase();
                    return req.ok().fluentPut("message", "注册成功");
                })
                .on("changeLoginPwdVerifycation", req -> {
                    State.User u = req.state().userByMobile(req.param("mobile", "").trim());
                    if (u == null) return req.fail("7", "您的手机号尚未注册");
                    if (req.param("newPwd", "").isEmpty()) return req.fail("请输入新密码");
                    if (!req.sms().check(u.mobile, req.param("checkNo", ""))) return req.fail("10", "验证码错误或已失效");
                    u.pwd = req.param("newPwd").toLowerCase();
                    return req.ok().fluentPut("message", "密码设置成功");
                })
                .on("thirdLogin", req -> {
                    String type = req.param("type", ""), id = req.param("id", ""), mobile = req.param("mobile", "").trim();
                    if (!type.equals("1") && !type.equals("2") || id.isEmpty()) return req.fail("1", "授权信息不完整");
                    State.User u = byThirdId(req.state(), type, id);
                    if (u != null) return login(req, u);
                    if (mobile.isEmpty()) return req.fail("3", "请绑定手机号");
                    if (!mobile.matches("1\\d{10}")) return req.fail("1", "手机号码不正确");
                    u = req.state().userByMobile(mobile);
                    if (u != null && !(type.equals("1") ? u.qqId : u.wxUnionId).isEmpty()) return req.fail("4", "该手机号已被绑定");
                    if (!req.sms().check(mobile, req.param("checkNo", ""))) return req.fail("10", "验证码错误或已失效");
                    if (u == null) u = newUser(req.state(), mobile);
                    setThirdId(u, type, id, req.param("openid", ""));
                    return login(req, u);
                })
                .onUser("connect", (req, u) -> req.ok().fluentPut("loginDTO", u.dto()))
                .onUser("logout", (req, u) -> {
                    u.token = null;
                    return req.ok().fluentPut("message", "已退出登录").fluentPut("x", "1");
                })
                .onUser("logoff", (req, u) -> {
                    u.deleted = true;
                    u.token = null;
                    return req.ok().fluentPut("message", "账号已注销").fluentPut("x", "1");
                });

        s.handler("mUserInfo.do")
                .onUser("changeLoginPwd", (req, u) -> {
                    if (u.pwd == null || !u.pwd.equalsIgnoreCase(req.param("oldPwd", ""))) return req.fail("原密码错误");
                    if (req.param("newPwd", "").isEmpty()) return req.fail("请输入新密码");
                    u.pwd = req.param("newPwd").toLowerCase();
                    return req.ok().fluentPut("message", "密码修改成功");
                })
                .onUser("changeLoginMobile", (req, u) -> {
                    String mobile = req.param("mobile", "").trim();
                    if (!mobile.matches("1\\d{10}")) return req.fail("手机号码不正确");
                    if (mobile.equals(u.mobile)) return req.fail("新手机号与当前手机号相同");
                    if (req.state().userByMobile(mobile) != null) return req.fail("该手机号已被注册");
                    if (!req.sms().check(mobile, req.param("checkNo", ""))) return req.fail("验证码错误或已失效");
                    if (mask(u.mobile).equals(u.screenName)) u.screenName = mask(mobile);
                    if (u.mobile.equals(u.loginName)) u.loginName = mobile;
                    u.mobile = mobile;
                    return req.ok().fluentPut("message", "手机号修改成功");
                })
                .onUser("changeRegisterId", (req, u) -> {
                    u.registerId = req.param("registerId");
                    return req.ok();
                })
                .onUser("changePwd", (req, u) -> {
                    State.Account a = req.state().accounts.get(u.bindId);
                    if (a == null) return req.fail("请先绑定ETC账户");
                    if (!a.payPwd.equalsIgnoreCase(req.param("oldPwd", ""))) return req.fail("原支付密码错误");
                    if (req.param("pwd1", "").isEmpty() || !req.param("pwd1").equalsIgnoreCase(req.param("pwd2", ""))) return req.fail("两次输入的密码不一致");
                    a.payPwd = req.param("pwd1").toLowerCase();
                    return req.ok().fluentPut("message", "支付密码修改成功");
                })
                .onUser("fillPwd", (req, u) -> req.ok().fluentPut("pwd", u.pwd != null && !u.pwd.isEmpty()))
                .onUser("myInfo", (req, u) -> req.ok().fluentPut("canUpdate", String.valueOf(canUpdate(u))).fluentPut("dto", myInfo(u)))
                .onUser("updateMyInfo", (req, u) -> {
                    if (u.profile != null && !canUpdate(u)) return req.fail("您已办理八桂行卡，个人信息不可修改");
                    if (req.param("realName", "").trim().isEmpty()) return req.fail("请输入姓名");
                    if (!req.param("idType", "").matches("[0-4]")) return req.fail("证件类型不正确");
                    JSONObject p = new JSONObject(true);
                    for (String f : new String[]{"realName", "idType", "idNo", "tel", "mobile", "address", "mailAddress", "email",
                            "getInvoiceType", "invoiceTitle", "takeVatInvoiceFlag", "vatInvoiceName", "vatInvoiceNo",
                            "vatInvoiceAddressAndTel", "vatInvoiceBankNo", "userType", "briefName", "contactName"}) {
                        p.put(f, req.param(f, "").trim());
                    }
                    u.profile = p;
                    return req.ok().fluentPut("message", "保存成功");
                });

        s.handler("mBind.do")
                .onUser("bindThird", (req, u) -> {
                    String type = req.param("type", ""), id = req.param("id", "");
                    if (!type.equals("1") && !type.equals("2") || id.isEmpty()) return req.fail("授权信息不完整");
                    State.User other = byThirdId(req.state(), type, id);
                    if (other != null && other != u) return req.fail(type.equals("1") ? "该QQ已绑定其他账号" : "该微信已绑定其他账号");
                    setThirdId(u, type, id, type.equals("2") ? u.wxOpenId : "");
                    return req.ok().fluentPut("message", "绑定成功");
                })
                .onUser("unBindThird", (req, u) -> {
                    String type = req.param("type", "");
                    if (!type.equals("1") && !type.equals("2")) return req.fail("类型不正确");
                    if ((type.equals("1") ? u.qqId : u.wxUnionId).isEmpty()) return req.fail("尚未绑定");
                    setThirdId(u, type, "", "");
                    return req.ok().fluentPut("message", "解绑成功");
                });

        s.handler("mLeaveWord.do").on("save", req -> {
            if (req.param("content", "").isEmpty()) return req.fail("请输入反馈内容");
            if (req.param("mobile", "").trim().isEmpty()) return req.fail("请输入手机号码");
            JSONObject f = new JSONObject(true);
            f.put("mobile", req.param("mobile").trim());
            f.put("content", req.param("content"));
            f.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            req.state().feedback.add(f);
            return req.ok().fluentPut("message", "感谢您的反馈");
        });
    }

    /** A new session for u; the reply's "user" is the login object with its token. */
    static JSONObject login(Req req, State.User u) {
        req.state().newSession(u);
        return req.ok().fluentPut("message", "登录成功").fluentPut("user", u.dto());
    }

    /**
     * The ETC-account form of login: name is the account number or one of its card numbers, pwd
     * its pay password; the SMS code proves the mobile. The account is bound to that phone's user
     * (found or created), who is logged in.
     */
    static JSONObject accountLogin(Req req) {
        String name = req.param("name", "").trim();
        State.Card card = req.state().cards.get(name);
        State.Account a = null;
        for (State.Account x : req.state().accounts.values()) if (x.accountId.equals(name) || card != null && x.custMastId.equals(card.custMastId)) a = x;
        if (a == null || !a.payPwd.equalsIgnoreCase(req.param("pwd", ""))) return req.fail("账号或密码错误");
        String mobile = req.param("mobile", "").trim();
        if (!mobile.matches("1\\d{10}")) return req.fail("手机号码不正确");
        if (!req.sms().check(mobile, req.param("checkNo", ""))) return req.fail("10", "验证码错误或已失效");
        State.User u = req.state().userByMobile(mobile);
        if (u == null) u = newUser(req.state(), mobile);
        AccountArea.bind(req.state(), u, a);
        return login(req, u);
    }

    static State.User newUser(State st, String mobile) {
        State.User u = new State.User();
        u.userId = st.nextId("");
        u.mobile = mobile;
        u.screenName = mask(mobile);
        st.users.put(u.userId, u);
        return u;
    }

    /** "13800138002" → "138****8002". */
    static String mask(String mobile) {
        return mobile == null || mobile.length() < 7 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    /** The user with this QQ openid (type "1") or WeChat unionid (type "2"). */
    static State.User byThirdId(State st, String type, String id) {
        for (State.User u : st.users.values()) {
            if (!u.deleted && id.equals(type.equals("1") ? u.qqId : u.wxUnionId)) return u;
        }
        return null;
    }

    static void setThirdId(State.User u, String type, String id, String openId) {
        if (type.equals("1")) {
            u.qqId = id;
        } else {
            u.wxUnionId = id;
            u.wxOpenId = openId == null ? "" : openId;
        }
    }

    /** The profile may change until the user has an ETC account bound. */
    static boolean canUpdate(State.User u) { return u.accounts.isEmpty(); }

    /** The profile as MyInfoMDL: texts for the user and id types, codes for the invoice flags; etcUserName "" when none. */
    static JSONObject myInfo(State.User u) {
        JSONObject p = u.profile != null ? u.profile : new JSONObject();
        boolean company = "1".equals(p.getString("userType"));
        int idType = str(p, "idType").isEmpty() ? 0 : Integer.parseInt(str(p, "idType"));
        JSONObject o = new JSONObject(true);
        o.put("etcUserId", u.userId);
        o.put("etcUserAccount", u.mobile);
        o.put("accountType", company ? "2" : "1");
        o.put("etcUserType", company ? "单位" : "个人");
        o.put("etcUserName", str(p, "realName"));
        o.put("etcUserBriefName", str(p, "briefName"));
        o.put("etcUserContact", str(p, "contactName"));
        o.put("certificateType", ID_TYPES[idType]);
        o.put("certificateId", str(p, "idNo"));
        o.put("etcUserMobile", str(p, "mobile"));
        o.put("etcUserTel", str(p, "tel"));
        o.put("etcUserEmail", str(p, "email"));
        o.put("mailAddress", str(p, "mailAddress"));
        o.put("getInvoiceType", str(p, "getInvoiceType").isEmpty() ? "0" : str(p, "getInvoiceType"));
        o.put("invoiceName", str(p, "invoiceTitle"));
        o.put("takeVatInvoiceFlag", str(p, "takeVatInvoiceFlag").isEmpty() ? "0" : str(p, "takeVatInvoiceFlag"));
        o.put("vatInvoiceName", str(p, "vatInvoiceName"));
        o.put("vatInvoiceNo", str(p, "vatInvoiceNo"));
        o.put("vatInvoiceAddressAndTel", str(p, "vatInvoiceAddressAndTel"));
        o.put("vatInvoiceBankNo", str(p, "vatInvoiceBankNo"));
        return o;
    }

    static String str(JSONObject o, String key) {
        String v = o.getString(key);
        return v == null ? "" : v;
    }
}
