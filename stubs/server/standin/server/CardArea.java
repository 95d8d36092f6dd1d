// Part of the stand-in server for the app's backend: cards, bills, passages, histories, orders, invoices, card loss.
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * mCard.do, mCardStop.do, mPay.do's history methods, invoice.do and the invoice service
 * (api/service-api/...). Lists follow the user's active account (bindId); a card's own requests
 * take any card of the user's bound accounts. Amounts go out as yuan strings, the invoice goods
 * price in fen. The history replies carry no "message" on success (the app toasts any).
 */
public class CardArea {
    static final String SVC = "api/service-api/";

    public static void install(StandInServer s) {
        s.handler("mCard.do")
                .onUser("getCardList", (req, u) -> {
                    List<JSONObject> list = new ArrayList<>();
                    for (State.Card c : req.state().cardsOf(u.bindId)) list.add(c.dto());
                    return req.page(req.ok(), list);
                })
                .onUser("getCardInfo", (req, u) -> {
                    String q = req.param("cardNo", "").trim();
                    if (q.isEmpty()) return req.fail("请输入卡号或车牌号");
                    JSONArray dto = new JSONArray();
                    for (State.Card c : req.state().cardsOf(u.bindId)) if (c.cardNo.endsWith(q) || c.carLicense.contains(q)) dto.add(c.dto());
                    return dto.isEmpty() ? req.fail("未找到该卡") : req.ok().fluentPut("dto", dto);
                })
                .onUser("monthBill", (req, u) -> {
                    State.Card c = ownCard(req, u);
                    String month = req.param("month", "");
                    if (c == null) return req.fail("卡号不存在");
                    if (!month.matches("\\d{4}-\\d{2}")) return req.fail("月份格式不正确");
                    long consume = 0, recharge = 0;
                    int consumeCount = 0, rechargeCount = 0;
                    for (State.Passage p : req.state().passages) if (p.cardNo.equals(c.cardNo) && p.exTime.startsWith(month)) { consume += p.fee; consumeCount++; }
                    for (State.Load l : req.state().loads) if (l.cardNo.equals(c.cardNo) && l.time.startsWith(month)) { recharge += l.amount; rechargeCount++; }
                    JSONObject dto = new JSONObject(true);
                    dto.put("consumeAmount", State.yuan(consume)); dto.put("consumeCount", String.valueOf(consumeCount));
                    dto.put("rechargeAmount", State.yuan(recharge)); dto.put("rechargeCount", String.valueOf(rechargeCount));
                    return req.ok().fluentPut("dto", dto);
                })
                // type "1" (通行明细) and "2" (月账单) both list the card's passages of the month, newest first.
                .onUser("tollData", (req, u) -> {
                    State.Card c = ownCard(req, u);
                    String month = req.param("month", "");
                    if (c == null) return req.fail("卡号不存在");
                    if (!month.matches("\\d{4}-\\d{2}")) return req.fail("月份格式不正确");
                    List<State.Passage> ps = new ArrayList<>();
                    long total = 0;
                    for (State.Passage p : req.state().passages) if (p.cardNo.equals(c.cardNo) && p.exTime.startsWith(month)) { ps.add(p); total += p.fee; }
                    ps.sort(Comparator.comparing((State.Passage p) -> p.exTime).reversed());
                    List<JSONObject> list = new ArrayList<>();
                    for (State.Passage p : ps) {
                        JSONObject o = new JSONObject(true);
                        o.put("cardid", p.cardNo); o.put("enStation", req.state().station(p.en).getString("orgaName")); o.put("entimeStr", p.enTime);
                        o.put("exstation", req.state().station(p.ex).getString("orgaName")); o.put("extimeStr", p.exTime); o.put("fee", State.yuan(p.fee));
                        o.put("vehicleclass", c.carType); o.put("clearDate", p.clearDate); o.put("carLicense", c.carLicense);
                        list.add(o);
                    }
                    return req.page(req.ok().fluentPut("totalAmount", State.yuan(total)), list);
                })
                .onUser("getCircleDepositRecord", (req, u) -> {
                    List<State.Load> ls = new ArrayList<>();
                    for (State.Load l : req.state().loads) if (req.state().cards.get(l.cardNo).custMastId.equals(u.bindId)) ls.add(l);
                    ls.sort(Comparator.comparing((State.Load l) -> l.time).reversed());
                    List<JSONObject> list = new ArrayList<>();
                    for (State.Load l : ls) {
                        JSONObject o = new JSONObject(true);
                        o.put("cardNo", l.cardNo); o.put("cardRefillId", l.id); o.put("operateTimeStr", l.time); o.put("suppleAmount", State.yuan(l.amount));
                        list.add(o);
                    }
                    return req.page(req.ok(), list);
                });

        s.handler("mCardStop.do").onUser("stop", (req, u) -> {
            State.Card c = ownCard(req, u);
            if (c == null) return req.fail("卡号不存在");
            if (!req.state().accounts.get(c.custMastId).payPwd.equalsIgnoreCase(req.param("password", ""))) return req.fail("支付密码错误");
            if (!"未挂失".equals(c.stopType)) return req.fail("该卡已挂失（" + c.stopType + "）");
            c.stopType = "挂失中";
            return req.ok().fluentPut("message", "挂失申请已提交");
        });

        s.handler("mPay.do")
                .onUser("getPreDepositRecord", (req, u) -> {
                    List<State.Ledger> ls = new ArrayList<>();
                    for (State.Ledger l : req.state().ledger) if (l.custMastId.equals(u.bindId)) ls.add(l);
                    ls.sort(Comparator.comparing((State.Ledger l) -> l.time).reversed());
                    List<JSONObject> list = new ArrayList<>();
                    for (State.Ledger l : ls) {
                        JSONObject o = new JSONObject(true);
                        o.put("accountAmount", State.yuan(l.amount)); o.put("operateTimeStr", l.time); o.put("type", l.type);
                        o.put("typeMessage", "1".equals(l.type) ? "卡片补写（转账到卡）" : "2".equals(l.type) ? "保证金充值" : "账户充值");
                        list.add(o);
                    }
                    return req.page(req.ok(), list);
                })
                // type "0" all, "1" paid (stat "0"), "2" pending (stat "2"); cardNo narrows to one card's orders.
                .onUser("depositRecordList", (req, u) -> {
                    String type = req.param("type", "0"), cardNo = req.param("cardNo", "");
                    if (!type.matches("[012]")) return req.fail("订单类型不正确");
                    List<State.Order> os = new ArrayList<>();
                    for (State.Order o : req.state().orders) {
                        if (!o.custMastId.equals(u.bindId) || !cardNo.isEmpty() && !cardNo.equals(o.cardNo)) continue;
                        if (type.equals("1") && !o.stat.equals("0") || type.equals("2") && !o.stat.equals("2")) continue;
                        os.add(o);
                    }
                    os.sort(Comparator.comparing((State.Order o) -> o.time).reversed());
                    List<JSONObject> list = new ArrayList<>();
                    for (State.Order o : os) {
                        JSONObject j = new JSONObject(true);
                        j.put("etcTradeNo", o.etcTradeNo); j.put("depositTime", o.time); j.put("amount", State.yuan(o.amount)); j.put("stat", o.stat);
                        j.put("channel", "2".equals(o.channel) ? "微信支付" : "4".equals(o.channel) ? "建设银行支付" : "其他"); j.put("cardNo", o.cardNo);
                        list.add(j);
                    }
                    return req.page(req.ok(), list);
                });

        // The profile is saved under the app's field names (mobile, bankno) and read back under those and under phone/bankNo, which the form reads.
        s.handler("invoice.do")
                .onUser("getUsrInvoiceInfo", (req, u) -> {
                    JSONObject o = req.ok();
                    if (u.invoiceInfo == null) return o;
                    JSONObject info = (JSONObject) u.invoiceInfo.clone();
                    info.put("type", u.invoiceInfo.getIntValue("type"));
                    info.put("phone", u.invoiceInfo.getString("mobile"));
                    info.put("bankNo", u.invoiceInfo.getString("bankno"));
                    return o.fluentPut("invoiceInfo", info);
                })
                .onUser("postUsrInvoiceInfo", (req, u) -> {
                    if (!req.param("type", "").matches("[01]")) return req.fail("发票类型不正确");
                    JSONObject info = new JSONObject(true);
                    for (String f : new String[]{"type", "email", "title", "taxPayerNo", "address", "mobile", "bank", "bankno"}) info.put(f, req.param(f, "").trim());
                    u.invoiceInfo = info;
                    return req.ok();
                });

        s.handler(SVC + "order/billing/list").any(req -> {
            String cust = req.param("custMastId", "");
            if (!req.state().accounts.containsKey(cust)) return svc(false, "客户不存在");
            JSONArray data = new JSONArray();
            for (State.InvoiceItem i : req.state().invoiceItems) {
                if (!i.custMastId.equals(cust)) continue;
                JSONObject o = new JSONObject(true);
                o.put("billid", i.billid); o.put("uuid", i.uuid); o.put("productType", i.productType); o.put("carNo", i.carNo);
                o.put("goodsPrice", String.valueOf(i.price)); o.put("state", i.state); o.put("stateDesc", i.stateDesc);
                o.put("invoiceNo", i.invoiceNo); o.put("invoiceUrl", "1".equals(i.state) ? pdfUrl(req, i) : ""); o.put("objectMastId", i.objectMastId);
                data.add(o);
            }
            return svc(true, "").fluentPut("data", data);
        });

        // The goods are those of custMastId named in cardMastIds/obuMastIds (goodsInfoVoList may be stale, see InvoiceInfoActivity).
        s.handler(SVC + "order/billing/invoice").any(req -> {
            String cust = req.param("custMastId", ""), title = req.param("gmfMc", "").trim(), email = req.param("gmfLxfs", "").trim();
            String taxNo = req.param("gmfNsrsbh", "").trim(), type = req.param("gmfType", "");
            String refusal = !req.state().accounts.containsKey(cust) ? "客户不存在"
                    : title.isEmpty() ? "发票抬头不能为空"
                    : !email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") ? "邮箱格式不正确"
                    : !type.matches("[01]") ? "购方类型不正确"
                    : type.equals("1") && !taxNo.matches("[0-9A-Za-z]{15}|[0-9A-Za-z]{18}|[0-9A-Za-z]{20}") ? "纳税人识别号不正确" : null;
            List<String> cards = ids(req.param("cardMastIds")), obus = ids(req.param("obuMastIds"));
            List<State.InvoiceItem> goods = new ArrayList<>();
            for (State.InvoiceItem i : req.state().invoiceItems) {
                if (i.custMastId.equals(cust) && "2".equals(i.state) && ("2".equals(i.productType) ? cards : obus).contains(i.objectMastId)) goods.add(i);
            }
            if (refusal == null && goods.isEmpty()) refusal = "没有可开票的商品";
            if (refusal != null) return svc(false, refusal).fluentPut("result", "false").fluentPut("stateDesc", refusal);
            String time = LocalDateTime.now().format(State.TIME);
            for (State.InvoiceItem i : goods) {
                i.state = "1"; i.stateDesc = "发票获取成功"; i.invoiceNo = req.state().nextId("0450021");
                i.title = title; i.taxNo = taxNo; i.time = time;
            }
            return svc(true, "开票成功").fluentPut("result", "true").fluentPut("stateDesc", "开票成功");
        });

        // uuid carries the billid (InvoiceListActivity.getInvoiceUrl).
        s.handler(SVC + "order/query/invoice").any(req -> {
            State.InvoiceItem i = item(req.state(), req.param("uuid", ""));
            if (i == null) return svc(false, "发票不存在");
            if ("3".equals(i.state)) return svc(false, "发票开具中");
            if (!"1".equals(i.state)) return svc(false, "该商品尚未开票");
            return svc(true, "").fluentPut("data", pdfUrl(req, i));
        });

        s.handler(SVC + "order/invoice/pdf").any(req -> {
            State.InvoiceItem i = null;
            for (State.InvoiceItem x : req.state().invoiceItems) if ("1".equals(x.state) && x.invoiceNo.equals(req.param("id"))) i = x;
            if (i == null) return new StandInServer.Raw(404, "text/plain;charset=UTF-8", "no such invoice".getBytes(StandardCharsets.UTF_8));
            return StandInServer.Raw.bytes("application/pdf", pdf(i));
        });
    }

    /** The request's cardNo if it is a card of one of the user's accounts, else null. */
    static State.Card ownCard(Req req, State.User u) {
        State.Card c = req.state().cards.get(req.param("cardNo", ""));
        return c != null && u.accounts.contains(c.custMastId) ? c : null;
    }

    static State.InvoiceItem item(State st, String billid) {
        for (State.InvoiceItem i : st.invoiceItems) if (i.billid.equals(billid)) return i;
        return null;
    }

    static List<String> ids(String commaList) {
        return commaList == null ? new ArrayList<>() : Arrays.asList(commaList.split("\\s*,\\s*"));
    }

    static String pdfUrl(Req req, State.InvoiceItem i) {
        return req.url(SVC + "order/invoice/pdf") + "?id=" + i.invoiceNo;
    }

    /** The invoice service's envelope: success (boolean) and message. */
    static JSONObject svc(boolean success, String message) {
        JSONObject o = new JSONObject(true);
        o.put("success", success);
        o.put("message", message);
        return o;
    }

    /** A one-page PDF (Helvetica, ASCII text) with the invoice's number, date, goods, amount and buyer tax number. */
    static byte[] pdf(State.InvoiceItem i) {
        String[] lines = {"Electronic invoice " + i.invoiceNo, "Date: " + i.time, "Bill: " + i.billid,
                "Goods: " + ("1".equals(i.productType) ? "ETC OBU" : "ETC card") + " x 1 (" + i.objectMastId + ")",
                "Amount: CNY " + State.yuan(i.price), "Buyer tax no: " + (i.taxNo.isEmpty() ? "-" : i.taxNo)};
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL");
        for (String l : lines) text.append(" (").append(l.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") '");
        text.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int n = 0; n < objs.length; n++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(n + 1).append(" 0 obj\n").append(objs[n]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
