// Part of the stand-in server for the app's backend: balances, top-up orders, card accounts and the load (圈存) onto cards.
package standin.server;

import static standin.device.EtcCard.concat;
import static standin.device.EtcCard.des3;
import static standin.device.EtcCard.dtk;
import static standin.device.EtcCard.hex;
import static standin.device.EtcCard.int2;
import static standin.device.EtcCard.int4;
import static standin.device.EtcCard.mac;
import static standin.device.EtcCard.sessionKey;
import static standin.device.EtcCard.unhex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * mPay.do (myBalance, half records, creditLoadCheck / creditLoad / creditLoadConfirm, preDeposit,
 * queryDeposit), recharge/creditload.do (the same load through a BLE box's secure module),
 * recharge/query.do, recharge/wechatpay.do, recharge/ccbpay/app.do, cardAccount.do,
 * ConditionalCheck.do and activityLog/addLog. The load requests come with key/secret (NfcDepositWs)
 * or with custMastId instead (QuancunWS). MAC1, MAC2 and TAC are PBOC's under the seed card's
 * loadKey and tacKey, as the stand-in card (standin.device.EtcCard) computes them. Payment can't
 * be had: WeChat gets a prepay that no WeChat app takes, the bank page can't reach its gateway, so
 * a new order stays unpaid.
 */
public class PayArea {
    static final String TERMINAL = "112233445566";
    static final DateTimeFormatter CARD_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    interface LoadFn { Object call(Req req, State.Card c, long before, long amount, int counter, String random, String mac1) throws Exception; }

    public static void install(StandInServer s) {
        s.handler("mPay.do")
                .onUser("myBalance", (req, u) -> {
                    State.Account a = req.state().accounts.get(u.bindId);
                    return a == null ? req.fail("当前用户未绑定账户") : req.ok().fluentPut("accountBalance", State.yuan(a.balance));
                })
                .onUser("getCreditLoadHalfReocrds", (req, u) -> {
                    List<JSONObject> list = new ArrayList<>();
                    for (State.CreditLoad l : req.state().creditLoads.values()) {
                        if (!l.open || !l.cardNo.equals(req.param("cardNo"))) continue;
                        JSONObject o = new JSONObject(true);
                        o.put("cardNo", l.cardNo); o.put("operateTimeStr", l.time); o.put("suppleAmount", State.yuan(l.amount));
                        list.add(o);
                    }
                    Collections.reverse(list);
                    return req.ok().fluentPut("list", list);
                })
                .on("creditLoadCheck", load(PayArea::check))
                .on("creditLoad", load(PayArea::credit))
                // "00" with the card's TAC closes the order; any other status leaves it a half record.
                .on("creditLoadConfirm", req -> {
                    if (req.carriesSession() && req.user() == null) return req.expired();
                    State.CreditLoad l = req.state().creditLoads.get(req.param("etcTradeNo", ""));
                    if (l == null) return req.fail("圈存订单不存在");
                    if (!l.open || !"00".equals(req.param("loadStatus"))) return req.ok();
                    long after;
                    try { after = State.fen(req.param("cardAfterBalance")); } catch (NumberFormatException | ArithmeticException e) { return req.fail("卡内余额不正确"); }
                    String refusal = written(req.state(), l, after, req.param("tac", ""));
                    return refusal == null ? req.ok() : req.fail(refusal);
                })
                .onUser("preDeposit", (req, u) -> {
                    long amount;
                    try { amount = State.fen(req.param("amount")); } catch (NumberFormatException | ArithmeticException e) { amount = 0; }
                    if (amount <= 0) return req.fail("充值金额不正确");
                    State.Order o = new State.Order();
                    o.etcTradeNo = req.state().nextId("ETC"); o.custMastId = u.bindId; o.cardNo = req.param("cardNo", "");
                    o.channel = req.param("channel", ""); o.stat = "2"; o.amount = amount; o.time = LocalDateTime.now().format(State.TIME);
                    req.state().orders.add(o);
                    return req.ok().fluentPut("dto", new JSONObject(true).fluentPut("etcTradeNo", o.etcTradeNo));
                })
                // handle 0 unpaid, 1 paid (sern: the order, for depositSern), 2 failed.
                .onUser("queryDeposit", (req, u) -> {
                    State.Order o = order(req.state(), req.param("out_trade_no", ""));
                    if (o == null) return req.fail("订单不存在").fluentPut("Status_message", "订单不存在");
                    String handle = "0".equals(o.stat) ? "1" : "1".equals(o.stat) ? "2" : "0";
                    JSONObject r = req.ok().fluentPut("handle", handle).fluentPut("Status_message", handle.equals("1") ? "支付成功" : handle.equals("2") ? "支付失败" : "订单未支付");
                    return handle.equals("1") ? r.fluentPut("sern", o.etcTradeNo) : r;
                });

        // The older BLE screens' load through the box's secure module (standin.device.EtcBox says how its
        // channel works): handshake checks S1 and gives the session keys under the box's seKey and the
        // card commands, each MACed under the MAC key; the card's replies come MACed under the work key.
        s.handler("recharge/creditload.do")
                .onUser("handshake", (req, u) -> {
                    String se = req.param("terminalSn", ""), r1 = req.param("challenge", ""), seKey = req.state().seKeys.get(se);
                    if (seKey == null || !"01".equals(req.param("algorithm")) || !signed(dtk(unhex(seKey)), se + r1, req.param("signature"))) {
                        return req.fail("安全模块认证失败");
                    }
                    State.SeSession x = new State.SeSession();
                    try { x.amount = State.fen(req.param("loadAmount")); } catch (NumberFormatException | ArithmeticException e) { return req.fail("圈存金额不正确"); }
                    x.workKey = unhex(State.randomHex(8));
                    x.macKey = unhex(State.randomHex(8));
                    String no = req.state().nextId("SE");
                    req.state().seSessions.put(no, x);
                    String work = hex(des3(Cipher.ENCRYPT_MODE, unhex(seKey), x.workKey)), macKey = hex(des3(Cipher.ENCRYPT_MODE, unhex(seKey), x.macKey));
                    JSONObject r = req.ok().fluentPut("etcTradeNo", no).fluentPut("workKeyDes", work).fluentPut("workKeyMd", hex(mac(x.workKey, unhex(r1))))
                            .fluentPut("macKeyDes", macKey).fluentPut("macKeyMd", hex(mac(x.macKey, unhex(r1)))).fluentPut("challenge", r1)
                            .fluentPut("signature", hex(mac(dtk(unhex(seKey)), unhex(r1 + work + macKey))));
                    // the card refuses INIT for load before its PIN is verified (the issuer's 123456, as the app's own load commands send it)
                    String init = tlv("00A40000021001", "0020000006313233343536", "805000020B01" + hex(int4(x.amount)) + TERMINAL);
                    wrap(r, "read0015file_cmd", "read0015file_mac", x, tlv("00A40000021001", "00B095002B"));
                    wrap(r, "creditloadCheck_cmd", "creditloadCheck_mac", x, init);
                    return wrap(r, "creditloadInit_cmd", "creditloadInit_mac", x, init);
                })
                .on("creaditLoadCheck", se("checkResp", PayArea::check))
                // CREDIT with MAC2, then the balance read: creaditLoadConfirmSE has the TAC and the new balance.
                .on("creaditLoadcmd", se("initResp", (req, c, before, amount, counter, random, mac1) -> {
                    JSONObject r = credit(req, c, before, amount, counter, random, mac1);
                    if (!"true".equals(r.getString("result"))) return r;
                    State.SeSession x = req.state().seSessions.get(req.param("etcTradeNo"));
                    req.state().seSessions.put(r.getString("etcTradeNo"), x);
                    String time = LocalDateTime.parse(r.getString("time"), State.TIME).format(CARD_TIME);
                    return wrap(req.ok().fluentPut("etcTradeNo", r.getString("etcTradeNo")), "cmd", "cmd_mac", x, tlv("805200000B" + time + r.getString("mac2"), "805C000204"));
                }))
                .onUser("creaditLoadConfirmSE", (req, u) -> {
                    State.SeSession x = req.state().seSessions.get(req.param("etcTradeNo", ""));
                    State.CreditLoad l = req.state().creditLoads.get(req.param("etcTradeNo", ""));
                    String resp = req.param("creditloadResp", "");
                    if (x == null || l == null || !l.open) return req.fail("圈存订单不存在或已完成");
                    if (!signed(x.workKey, resp, req.param("creditloadResp_mac"))) return req.fail("MAC校验失败");
                    List<String> r = resps(resp);
                    String refusal = written(req.state(), l, Long.parseLong(r.get(1).substring(0, 8), 16), r.get(0).substring(0, 8));
                    return refusal != null ? req.fail(refusal) : req.ok().fluentPut("etcTradeNo", l.etcTradeNo).fluentPut("loadStatus", "00");
                });

        s.handler("recharge/query.do")
                .on("myBalance", req -> {
                    State.Account a = req.state().accounts.get(req.param("custMastID", ""));
                    return a == null ? req.fail("客户不存在") : req.ok().fluentPut("accountBalance", State.yuan(a.balance));
                })
                .on("getCustInfoByCard", req -> {
                    State.Card c = req.state().cards.get(req.param("cardNo", ""));
                    return c == null ? req.fail("未找到该卡的客户信息") : req.ok().fluentPut("custMastID", c.custMastId);
                });

        s.handler("recharge/wechatpay.do").onUser("generatePrepay", (req, u) -> {
            State.Order o = order(req.state(), req.param("out_trade_no", ""));
            if (o == null || !"2".equals(o.stat)) return req.fail("订单不存在或已支付");
            JSONObject r = req.ok();
            r.put("partnerid", "1900000109"); r.put("prepayid", "wx" + State.randomHex(14)); r.put("noncestr", State.randomHex(16));
            r.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)); r.put("package", "Sign=WXPay");
            r.put("sign", State.md5("noncestr=" + r.getString("noncestr") + "&package=Sign=WXPay&partnerid=1900000109&prepayid="
                    + r.getString("prepayid") + "&timestamp=" + r.getString("timestamp")).toUpperCase());
            return r;
        });

        s.handler("recharge/ccbpay/app.do").on("ccbpay", req -> {
            State.Order o = order(req.state(), req.param("WIDout_trade_no", ""));
            String body = o == null ? "<p>订单不存在</p>"
                    : "<p>订单号：" + o.etcTradeNo + "</p><p>金额：" + State.yuan(o.amount) + " 元</p><p>无法连接建设银行支付网关，订单未支付。</p>";
            return StandInServer.Raw.html("<html><head><meta charset=\"UTF-8\"><title>建设银行支付</title></head><body><h3>建设银行支付</h3>" + body + "</body></html>");
        });

        // resultMsg carries the card account as a JSON string, amounts in fen.
        s.handler("cardAccount.do")
                .on("cardAccountInfoQuery", req -> {
                    State.Card c = req.state().cards.get(req.param("cardNo", ""));
                    if (c == null) return trage(false, "未找到该卡的卡账户");
                    JSONObject msg = new JSONObject(true);
                    msg.put("cardNo", c.cardNo); msg.put("custMastId", c.custMastId); msg.put("availableAmount", String.valueOf(c.cardAccount));
                    msg.put("frozenAmount", "0"); msg.put("cardType", c.cardType);
                    return trage(true, msg.toJSONString());
                })
                .on("checkCardAndEtcAccount", req -> {
                    State.Card c = req.state().cards.get(req.param("cardNo", ""));
                    if (c == null) return req.fail("卡号不存在");
                    return c.custMastId.equals(req.param("custMastId")) ? req.ok() : req.fail("该卡不在该ETC账户下");
                })
                // Moves each {cardNo, amount (fen)} of jsonStr from the account to the card's account;
                // the reply holds "<movedYuan>:<cardAccountYuan>" under each card number.
                .onUser("CustAccountDeduct", (req, u) -> {
                    String cust = req.param("custMastId", "");
                    State.Account a = req.state().accounts.get(cust);
                    if (a == null || !u.accounts.contains(cust)) return trage(false, "未绑定该账户");
                    if ("1".equals(req.param("checkPasswordFlag")) && !a.payPwd.equalsIgnoreCase(req.param("custPassword", ""))) return trage(false, "支付密码错误");
                    List<State.Card> cards = new ArrayList<>();
                    List<Long> amounts = new ArrayList<>();
                    try {
                        for (JSONObject it : JSON.parseArray(req.param("jsonStr", "[]")).toJavaList(JSONObject.class)) {
                            State.Card c = req.state().cards.get(it.getString("cardNo"));
                            if (c == null || !c.custMastId.equals(cust)) return trage(false, "该卡不在该ETC账户下");
                            cards.add(c);
                            amounts.add(new BigDecimal(it.getString("amount")).setScale(0, RoundingMode.HALF_UP).longValueExact());
                        }
                    } catch (RuntimeException e) {
                        return trage(false, "划账数据不正确");
                    }
                    long total = amounts.stream().mapToLong(Long::longValue).sum();
                    if (cards.isEmpty() || amounts.stream().anyMatch(x -> x <= 0)) return trage(false, "划账数据不正确");
                    if (a.balance < total) return trage(false, "账户余额不足");
                    JSONObject r = trage(true, "划账成功");
                    for (int i = 0; i < cards.size(); i++) {
                        State.Card c = cards.get(i);
                        a.balance -= amounts.get(i);
                        c.cardAccount += amounts.get(i);
                        State.Ledger l = new State.Ledger();
                        l.custMastId = cust; l.type = "1"; l.amount = amounts.get(i); l.time = LocalDateTime.now().format(State.TIME);
                        req.state().ledger.add(l);
                        r.put(c.cardNo, State.yuan(amounts.get(i)) + ":" + State.yuan(c.cardAccount));
                    }
                    return r;
                });

        s.handler("ConditionalCheck.do").on("rechargeConditionalCheck", req -> {
            State.Card c = req.state().cards.get(req.param("cardNo", ""));
            if (c == null) return req.fail("卡号不存在");
            if ("23".equals(c.cardType)) return req.fail("记账卡不能快充");
            return "未挂失".equals(c.stopType) ? req.ok() : req.fail("该卡已挂失，不能充值");
        });

        s.handler("activityLog/addLog").any(req -> {
            if (req.json() == null) return req.fail("记录格式不正确");
            req.state().activityLogs.add(req.json());
            return req.ok();
        });
    }

    /**
     * The common part of creditLoadCheck and creditLoad: a sent key/secret must be a live session;
     * the card, its balance and the amount (yuan, to fen), its counter (cardSern, hex) and random
     * (challenge, 8 hex) must be good.
     */
    static StandInServer.Fn load(LoadFn fn) {
        return req -> {
            if (req.carriesSession() && req.user() == null) return req.expired();
            State.Card c = req.state().cards.get(req.param("cardNo", ""));
            if (c == null) return req.fail("卡号不存在");
            String random = req.param("challenge", "").toUpperCase();
            try {
                if (!random.matches("[0-9A-F]{8}")) throw new NumberFormatException();
                return fn.call(req, c, State.fen(req.param("cardBeforeBalance")), State.fen(req.param("loadAmount")),
                        Integer.parseInt(req.param("cardSern", ""), 16), random, req.param("mac1", ""));
            } catch (NumberFormatException | ArithmeticException e) {
                return req.fail("圈存参数不正确");
            }
        };
    }

    /**
     * The repair decision: an open order whose INIT counter the card has passed was written
     * (closed, "success"); one at the card's counter was not ("fail": rewrite it); none: "*".
     */
    static JSONObject check(Req req, State.Card c, long before, long amount, int counter, String random, String mac1) {
        State.CreditLoad unwritten = null;
        boolean written = false;
        for (State.CreditLoad l : req.state().creditLoads.values()) {
            if (!l.open || !l.cardNo.equals(c.cardNo)) continue;
            if (l.counter == counter) {
                unwritten = l;
            } else {
                close(req.state(), l);
                c.chipBalance = before; c.counter = counter;
                written = true;
            }
        }
        if (unwritten != null) {
            return req.ok().fluentPut("loadStatus", "fail").fluentPut("loadAmount", State.yuan(unwritten.amount)).fluentPut("requestType", "1");
        }
        if (written) req.state().loadedChallenges.add(random);
        return req.ok().fluentPut("loadStatus", written ? "success" : "*");
    }

    /** MAC1 checked, MAC2 for the card: a new load takes its money; a rewrite of the open order at the card's counter takes none. */
    static JSONObject credit(Req req, State.Card c, long before, long amount, int counter, String random, String mac1) {
        State st = req.state();
        if ("23".equals(c.cardType)) return req.fail("记账卡不能圈存");
        if (amount <= 0) return req.fail("圈存金额不正确");
        if (st.loadedChallenges.contains(random)) return req.fail("该笔圈存已完成，请勿重复圈存");
        byte[] seslk = sessionKey(unhex(c.loadKey), unhex(random), counter);
        if (!hex(mac(seslk, concat(int4(before), int4(amount), new byte[]{2}, unhex(TERMINAL)))).equalsIgnoreCase(mac1)) {
            return req.fail("MAC1校验失败");
        }
        State.CreditLoad l = null;
        for (State.CreditLoad x : st.creditLoads.values()) if (x.open && x.cardNo.equals(c.cardNo) && x.counter == counter) l = x;
        if (l != null && l.amount != amount) return req.fail("该卡有未完成的圈存，请先修复");
        if (l == null) {
            String sern = deposit(req, c, amount);
            String refusal = debit(req, c, amount, sern);
            if (refusal != null) return req.fail(refusal);
            l = new State.CreditLoad();
            l.etcTradeNo = st.nextId("QC"); l.cardNo = c.cardNo; l.custMastId = c.custMastId; l.amount = amount; l.counter = counter;
            l.requestType = req.param("requestType", "0"); l.depositSern = sern;
            st.creditLoads.put(l.etcTradeNo, l);
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        l.random = random;
        l.time = now.format(State.TIME);
        String mac2 = hex(mac(seslk, concat(int4(amount), new byte[]{2}, unhex(TERMINAL), unhex(now.format(CARD_TIME)))));
        return req.ok().fluentPut("mac2", mac2).fluentPut("time", l.time).fluentPut("etcTradeNo", l.etcTradeNo);
    }

    /** Closes the open order as written onto its card when the card's TAC over its balance after the load checks; null, or why not. */
    static String written(State st, State.CreditLoad l, long after, String tac) {
        State.Card c = st.cards.get(l.cardNo);
        String time = LocalDateTime.parse(l.time, State.TIME).format(CARD_TIME);
        if (!hex(mac(dtk(unhex(c.tacKey)), concat(int4(after), int2(l.counter), int4(l.amount), new byte[]{2}, unhex(TERMINAL), unhex(time)))).equalsIgnoreCase(tac)) {
            return "TAC校验失败";
        }
        close(st, l);
        c.chipBalance = after; c.counter = (l.counter + 1) & 0xFFFF;
        return null;
    }

    /**
     * Takes the money of a new load: requestType "1" with depositSern that paid, unloaded order of
     * the card; "1" alone the card account; otherwise the card's customer account. The sender must
     * hold the card's account (its session, or custMastId). Null, or why not.
     */
    static String debit(Req req, State.Card c, long amount, String sern) {
        String type = req.param("requestType", "0");
        if (type.equals("1") && !sern.isEmpty()) {
            State.Order o = order(req.state(), sern);
            if (o == null || !"0".equals(o.stat) || !c.cardNo.equals(o.cardNo)) return "充值订单不存在或未支付";
            if (o.amount != amount) return "圈存金额与充值金额不符";
            for (State.CreditLoad l : req.state().creditLoads.values()) if (sern.equals(l.depositSern)) return "该笔充值已圈存";
            return null;
        }
        State.User u = req.user();
        if (u != null ? !u.accounts.contains(c.custMastId) : !c.custMastId.equals(req.param("custMastId"))) return "该卡不在您的ETC账户下";
        if (type.equals("1")) {
            if (c.cardAccount < amount) return "卡账余额不足";
            c.cardAccount -= amount;
        } else {
            State.Account a = req.state().accounts.get(c.custMastId);
            if (a.balance < amount) return "账户余额不足";
            a.balance -= amount;
        }
        return null;
    }

    /**
     * The paid order a load draws on: the depositSern sent. The BLE pages send none after a fast-charge
     * payment (requestType "1" only): when the card account can't cover the load, it is the card's paid,
     * not yet loaded order of that amount.
     */
    static String deposit(Req req, State.Card c, long amount) {
        String sern = req.param("depositSern", "");
        if (!sern.isEmpty() || !"1".equals(req.param("requestType")) || c.cardAccount >= amount) return sern;
        for (State.Order o : req.state().orders) {
            if ("0".equals(o.stat) && c.cardNo.equals(o.cardNo) && o.amount == amount
                    && req.state().creditLoads.values().stream().noneMatch(l -> o.etcTradeNo.equals(l.depositSern))) return o.etcTradeNo;
        }
        return "";
    }

    /**
     * The common part of creaditLoadCheck and creaditLoadcmd: the session of etcTradeNo; file0015 and
     * the INIT reply named by field, each with its MAC under the session's work key; the card that
     * 0015 names, and the balance, counter, random and MAC1 of the INIT, for the session's amount.
     */
    static StandInServer.Fn se(String field, LoadFn fn) {
        return req -> {
            if (req.user() == null) return req.expired();
            State.SeSession x = req.state().seSessions.get(req.param("etcTradeNo", ""));
            if (x == null) return req.fail("圈存会话不存在");
            String file = req.param("file0015", ""), resp = req.param(field, "");
            if (!signed(x.workKey, file, req.param("file0015_mac")) || !signed(x.workKey, resp, req.param(field + "_mac"))) return req.fail("MAC校验失败");
            List<String> r = resps(resp);
            String init = r.get(r.size() - 1);
            State.Card c = req.state().cards.get(resps(file).get(1).substring(20, 40));
            if (c == null) return req.fail("卡号不存在");
            if (!init.matches("[0-9A-F]{32}9000")) return req.fail("圈存初始化失败");
            return fn.call(req, c, Long.parseLong(init.substring(0, 8), 16), x.amount, Integer.parseInt(init.substring(8, 12), 16), init.substring(16, 24), init.substring(24, 32));
        };
    }

    /** The card commands as a TLV list 80 LL (TT LL APDU)*, TT counting from 01. */
    static String tlv(String... apdus) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < apdus.length; i++) b.append(String.format("%02X%02X", i + 1, apdus[i].length() / 2)).append(apdus[i]);
        return String.format("80%02X", b.length() / 2) + b;
    }

    /** The responses (data ‖ SW) of a TLV reply list. */
    static List<String> resps(String tlv) {
        List<String> list = new ArrayList<>();
        for (int i = 4; i + 4 <= tlv.length(); i += 4 + list.get(list.size() - 1).length()) {
            list.add(tlv.substring(i + 4, i + 4 + 2 * Integer.parseInt(tlv.substring(i + 2, i + 4), 16)));
        }
        return list;
    }

    /** Whether mac (hex) is the MAC of data (hex) under key. */
    static boolean signed(byte[] key, String data, String mac) {
        return hex(mac(key, unhex(data))).equalsIgnoreCase(mac);
    }

    /** Puts a card command for the box's secure channel into r: the TLV under name, its MAC under the session's MAC key under macName. */
    static JSONObject wrap(JSONObject r, String name, String macName, State.SeSession x, String tlv) {
        return r.fluentPut(name, tlv).fluentPut(macName, hex(mac(x.macKey, unhex(tlv))));
    }

    /** Closes a load order as written onto the card and records it in the card's load history. */
    static void close(State st, State.CreditLoad l) {
        l.open = false;
        State.Load x = new State.Load();
        x.id = st.nextId("R"); x.cardNo = l.cardNo; x.amount = l.amount; x.time = l.time;
        st.loads.add(x);
    }

    static State.Order order(State st, String etcTradeNo) {
        for (State.Order o : st.orders) if (o.etcTradeNo.equals(etcTradeNo)) return o;
        return null;
    }

    /** The card-account service's envelope: resultTrage, resultMsg (and message on a refusal). */
    static JSONObject trage(boolean ok, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("resultTrage", String.valueOf(ok));
        o.put("resultMsg", msg);
        if (!ok) o.put("message", msg);
        return o;
    }
}
