// Part of the stand-in server for the app's backend: bound ETC accounts, pay passwords, coupons, messages.
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * mAccount.do (the user's bound ETC customer accounts), v2/mBind.do bindCust, v2/mUser.do
 * forgetPwdStepOne/Two (an account's pay password by the SMS code of its reserved mobile),
 * coupon.do, pushMessage.do and sysMsg.do (the message center; listing a page marks it read).
 */
public class AccountArea {
    public static void install(StandInServer s) {
        s.handler("mAccount.do")
                .onUser("queryAccount", (req, u) -> {
                    JSONArray list = new JSONArray();
                    for (String id : u.accounts) {
                        State.Account a = req.state().accounts.get(id);
                        List<String> plates = new ArrayList<>();
                        for (State.Card c : req.state().cardsOf(id)) plates.add(c.carLicense);
                        JSONObject o = new JSONObject(true);
                        o.put("custMastId", a.custMastId); o.put("name", a.name); o.put("accountId", a.accountId);
                        o.put("carNo", plates.isEmpty() ? "" : plates.get(0)); o.put("carNoList", plates);
                        list.add(o);
                    }
                    return req.ok().fluentPut("list", list);
                })
                .onUser("checkAccount", (req, u) -> {
                    if (!u.accounts.contains(req.param("custId", ""))) return req.fail("未绑定该账户");
                    activate(req.state(), u, req.param("custId"));
                    return req.ok().fluentPut("message", "已切换账户");
                })
                .onUser("delAccount", (req, u) -> {
                    if (!u.accounts.remove(req.param("custId", ""))) return req.fail("未绑定该账户");
                    if (req.param("custId").equals(u.bindId)) activate(req.state(), u, u.accounts.isEmpty() ? null : u.accounts.get(0));
                    return req.ok().fluentPut("message", "解绑成功");
                });

        s.handler("mBind.do").onUser("bindCust", (req, u) -> {
            State.Card card = req.state().cards.get(req.param("cardNo", ""));
            if (card == null) return req.fail("卡号不存在");
            State.Account a = req.state().accounts.get(card.custMastId);
            if (!a.payPwd.equalsIgnoreCase(req.param("pwd", ""))) return req.fail("支付密码错误");
            if (u.accounts.contains(a.custMastId)) return req.fail("您已绑定该账户");
            State.User holder = holder(req.state(), a.custMastId);
            if (holder != null && !"1".equals(req.param("forceBind"))) return req.fail("9", "该账户已被其他用户绑定").fluentPut("mobile", holder.mobile);
            if (req.sms().lastCode(a.mobile) == null) return req.fail("10", "请先获取验证码");
            if (!req.sms().check(a.mobile, req.param("checkNo", ""))) return req.fail("验证码错误");
            bind(req.state(), u, a);
            return req.ok().fluentPut("message", "绑定成功");
        });

        s.handler("mUser.do")
                .on("forgetPwdStepOne", req -> {
                    State.Card card = req.state().cards.get(req.param("cardNo", ""));
                    if (card == null) return req.fail("卡号不存在");
                    return req.ok().fluentPut("mobile", req.state().accounts.get(card.custMastId).mobile);
                })
                .on("forgetPwdStepTwo", req -> {
                    State.Card card = req.state().cards.get(req.param("cardNo", ""));
                    if (card == null) return req.fail("卡号不存在");
                    State.Account a = req.state().accounts.get(card.custMastId);
                    if (req.param("pwd", "").isEmpty()) return req.fail("请输入新密码");
                    if (!req.sms().check(a.mobile, req.param("checkNo", ""))) return req.fail("验证码错误或已失效");
                    a.payPwd = req.param("pwd").toLowerCase();
                    return req.ok().fluentPut("message", "支付密码修改成功");
                });

        s.handler("coupon.do")
                .onUser("myCoupon", (req, u) -> {
                    List<JSONObject> mine = new ArrayList<>();
                    for (int i = 0; i < req.state().coupons.size(); i++) {
                        JSONObject c = req.state().coupons.getJSONObject(i);
                        if (!u.userId.equals(c.getString("jTollUserId"))) continue;
                        JSONObject o = (JSONObject) c.clone();
                        if ("未使用".equals(o.getString("state")) && LocalDate.parse(o.getString("validTimeEnd")).isBefore(LocalDate.now())) o.put("state", "已过期");
                        mine.add(o);
                    }
                    mine.sort(Comparator.comparing((JSONObject o) -> o.getString("validTimeStart")).reversed());
                    return req.page(req.ok(), mine);
                })
                .onUser("fillUserInfoCoupon", (req, u) -> {
                    if (u.profile == null) return req.ok().fluentPut("received", "false");
                    if (u.profileCoupon) return req.ok().fluentPut("received", "true");
                    LocalDate today = LocalDate.now();
                    JSONObject c = new JSONObject(true);
                    c.put("id", req.state().nextId("C")); c.put("couponCode", "GX" + today.toString().replace("-", "") + req.state().nextId(""));
                    c.put("couponScope", "通行费"); c.put("couponType", "2"); c.put("deductionObject", "通行费抵扣5元"); c.put("deductionType", "2");
                    c.put("jTollUserId", u.userId); c.put("remark", "完善个人信息赠送，限高速公路通行费抵扣。"); c.put("state", "未使用");
                    c.put("validTimeStart", today.toString()); c.put("validTimeEnd", today.plusDays(90).toString());
                    req.state().coupons.add(c);
                    u.profileCoupon = true;
                    return req.ok().fluentPut("received", "false").fluentPut("message", "优惠券已发放");
                });

        s.handler("pushMessage.do")
                .onUser("category", (req, u) -> {
                    JSONArray list = new JSONArray();
                    for (int type = 1; type <= 4; type++) {
                        List<State.Message> ms = messages(req.state(), u, String.valueOf(type));
                        int unread = 0;
                        for (State.Message m : ms) if (!m.readBy.contains(u.userId)) unread++;
                        JSONObject o = new JSONObject(true);
                        o.put("type", type);
                        o.put("unReadCount", String.valueOf(unread));
                        o.put("newestMessage", ms.isEmpty() ? "" : text(ms.get(0)));
                        o.put("newestTime", ms.isEmpty() ? "" : ms.get(0).time);
                        list.add(o);
                    }
                    return req.ok().fluentPut("list", list);
                })
                .onUser("list", (req, u) -> list(req, u, req.param("type", "")));
        // System messages: totalCnt carries the page count, as InfoFragment reads it.
        s.handler("sysMsg.do").onUser("list", (req, u) -> {
            JSONObject o = list(req, u, "1");
            return o.fluentPut("totalCnt", o.getString("totalPage"));
        });
    }

    /** Makes custMastId the user's active account (null: none left); screenName follows the account name. */
    static void activate(State st, State.User u, String custMastId) {
        u.bindType = custMastId == null ? "0" : "2";
        u.bindId = custMastId == null ? "" : custMastId;
        u.screenName = custMastId == null ? UserArea.mask(u.mobile) : st.accounts.get(custMastId).name;
    }

    /** Binds the account to u, taking it from the user who held it, and makes it u's active one. */
    static void bind(State st, State.User u, State.Account a) {
        State.User holder = holder(st, a.custMastId);
        if (holder != null && holder != u) {
            holder.accounts.remove(a.custMastId);
            if (a.custMastId.equals(holder.bindId)) activate(st, holder, holder.accounts.isEmpty() ? null : holder.accounts.get(0));
        }
        if (holder != u) u.accounts.add(a.custMastId);
        activate(st, u, a.custMastId);
    }

    /** The live user who has this account bound, or null. */
    static State.User holder(State st, String custMastId) {
        for (State.User x : st.users.values()) if (!x.deleted && x.accounts.contains(custMastId)) return x;
        return null;
    }

    /** The user's messages of a type, newest first (system messages with userId "" are everyone's). */
    static List<State.Message> messages(State st, State.User u, String type) {
        List<State.Message> list = new ArrayList<>();
        for (State.Message m : st.messages) {
            if (m.type.equals(type) && (m.userId == null || m.userId.isEmpty() || m.userId.equals(u.userId))) list.add(m);
        }
        list.sort(Comparator.comparing((State.Message m) -> m.time).reversed());
        return list;
    }

    /** One page of a type's messages as list entries (time in "time" for type 1, in "createDate" otherwise); they become read. */
    static JSONObject list(Req req, State.User u, String type) {
        List<State.Message> all = messages(req.state(), u, type);
        List<JSONObject> items = new ArrayList<>();
        for (State.Message m : all) {
            JSONObject o = (JSONObject) m.item.clone();
            o.put(type.equals("1") ? "time" : "createDate", m.time);
            items.add(o);
        }
        int from = (Math.max(1, req.intParam("pageNo", 1)) - 1) * Req.PAGE_SIZE;
        for (int i = from; i < Math.min(all.size(), from + Req.PAGE_SIZE); i++) all.get(i).readBy.add(u.userId);
        return req.page(req.ok(), items);
    }

    /** The newest-message line of the category list. */
    static String text(State.Message m) {
        JSONObject i = m.item;
        switch (m.type) {
            case "1": return i.getString("title");
            case "2": return ("1".equals(i.getString("operateType")) ? "充值成功提醒" : "充值失败提醒") + "：补充金额" + State.yuan(i.getLongValue("amount")) + "元";
            case "3": return "您" + i.getString("carNo") + ("3".equals(i.getString("warnType")) ? "的八桂行卡账户处于限制消费状态" : "的八桂行卡账户已取消限制消费状态");
            default: return "您" + i.getString("carNo") + "的八桂行卡最新交易：" + i.getString("ets") + "入，" + i.getString("xts") + "出，" + State.yuan(i.getLongValue("charge")) + "元";
        }
    }
}
