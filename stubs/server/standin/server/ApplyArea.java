// Part of the stand-in server for the app's backend: card applications and their photos.
package standin.server;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * mCardApply.do (listApplyInfo, getApplyInfo, custInfo), the older vehicle-only bookings of
 * mApplyCard.do (getApplyList, applyCard), photoUpload.do and photoOcr.do (no session, no
 * method), the uploaded photos at their paths (GET), and mUtil.do getMobileNFCCompatibleList.
 * An application keeps the fields of its last submit as codes; getApplyInfo and getApplyList
 * turn them into the labels the screens compare. A submit is pending until reviewed (see
 * State.Application); an application of mCardApply.do may be modified only while it is rejected,
 * a booking until it is approved. Recognition recognises nothing: photoOcr.do answers result
 * "false" and the applicant types the fields.
 */
public class ApplyArea {
    /** custInfo's photo fields, their names in getApplyInfo (the url… fields add "url"), and what they show. */
    static final String[] PICS = {"idPicFront", "idPicBack", "licensePicFront", "licensePicBack", "carPic"};
    static final String[] PIC_OUT = {"custIdTypeFront", "custIdTypeBack", "drivingLicenseFront", "drivingLicenseBack", "carPic"};
    static final String[] PIC_TEXT = {"证件正面", "证件背面", "行驶证主页", "行驶证副页", "车身"};
    /** Labels by code ("" = no such code): personal and agent id types, company id types, plate colours, vehicle kinds. */
    static final String[] PERSONAL_ID = {"身份证", "军官证", "护照", "", "临时身份证", "港澳居民来往内地通行证", "台湾居民来往大陆通行证", "武警警察身份证"};
    static final String[] COMPANY_ID = {"", "统一社会信用代码证书", "组织机构代码证", "营业执照", "事业单位法人证书", "社会团体法人登记证书", "律师事务所执业许可证"};
    static final String[] COLORS = {"蓝", "黄", "白", "黑"};
    static final String[] KINDS = {"不绑定客货类型", "货车", "客车"};
    static final String[] APPLICANT = {"custType", "custName", "custIdType", "custIdNo", "custMobile", "address", "department",
            "agentName", "agentIdType", "agentIdNo", "invoiceTitle", "invoiceType"};
    static final String[] CAR = {"carNo", "carVin", "carModel", "isTrunk", "carSeat", "carCarry", "carColor", "cardType"};
    static final int MAX_PHOTO = 10 << 20;

    public static void install(StandInServer s) {
        s.handler("mCardApply.do")
                .onUser("listApplyInfo", (req, u) -> {
                    List<JSONObject> list = new ArrayList<>();
                    for (State.Application a : mine(req.state(), u, false)) {
                        JSONObject o = new JSONObject(true);
                        o.put("applyId", a.applyId); o.put("carNo", a.fields.getString("carNo")); o.put("applyDate", a.applyDate);
                        o.put("status", a.status); o.put("checkRemark", a.checkRemark);
                        list.add(o);
                    }
                    return req.page(req.ok(), list);
                })
                .onUser("getApplyInfo", (req, u) -> {
                    State.Application a = own(req.state(), u, req.param("applyId"), false);
                    if (a == null) return req.fail("申请不存在");
                    JSONObject f = a.fields, p = new JSONObject(true), c = new JSONObject(true);
                    boolean company = "1".equals(f.getString("custType"));
                    for (String k : APPLICANT) p.put(k, f.getString(k));
                    p.put("custType", company ? "单位" : "个人");
                    p.put("custIdType", label(company ? COMPANY_ID : PERSONAL_ID, f.getString("custIdType")));
                    p.put("agentIdType", company ? label(PERSONAL_ID, f.getString("agentIdType")) : "");
                    p.put("invoiceType", "1".equals(f.getString("invoiceType")) ? "预存时领取" : "消费后领取");
                    for (int i = 0; i < PICS.length; i++) {
                        p.put(PIC_OUT[i], f.getString(PICS[i]));
                        p.put("url" + Character.toUpperCase(PIC_OUT[i].charAt(0)) + PIC_OUT[i].substring(1), req.url(f.getString(PICS[i])));
                    }
                    for (String k : CAR) c.put(k, f.getString(k));
                    c.put("carColor", label(COLORS, f.getString("carColor")));
                    c.put("isTrunk", label(KINDS, f.getString("isTrunk")));
                    c.put("carSeat", f.getIntValue("carSeat"));
                    c.put("carCarry", f.getIntValue("carCarry"));
                    JSONObject dto = new JSONObject(true);
                    dto.put("applyId", a.applyId); dto.put("persionDto", p); dto.put("carDto", c);
                    return req.ok().fluentPut("dto", dto);
                })
                // editType "0" applies, "1" resubmits the rejected applyId.
                .onUser("custInfo", (req, u) -> {
                    String edit = req.param("editType", "");
                    if (!edit.matches("[01]")) return req.fail("提交类型不正确");
                    State.Application a = null;
                    if (edit.equals("1")) {
                        a = own(req.state(), u, req.param("applyId"), false);
                        if (a == null) return req.fail("申请不存在");
                        if (!State.Application.REJECTED.equals(a.status)) return req.fail("该申请" + a.status + "，不能修改");
                    }
                    String refusal = applicantRefusal(req);
                    if (refusal == null) refusal = carRefusal(req);
                    if (refusal == null && req.param("carVin", "").trim().isEmpty()) refusal = "请输入车辆识别号";
                    if (refusal == null && "2".equals(req.param("isTrunk")) && req.intParam("carSeat", 0) <= 0) refusal = "车座数量应该大于0";
                    if (refusal == null && "1".equals(req.param("isTrunk")) && req.intParam("carCarry", 0) <= 0) refusal = "载重量应该大于0";
                    if (refusal == null && !req.param("cardType", "").matches("2[23]")) refusal = "卡类型不正确";
                    if (refusal != null) return req.fail(refusal);
                    JSONObject f = fields(req, APPLICANT, PICS, CAR);
                    if (!"1".equals(f.getString("custType"))) for (String k : new String[]{"department", "agentName", "agentIdType", "agentIdNo"}) f.put(k, "");
                    submit(req, u, a, f, false);
                    return req.ok().fluentPut("message", a == null ? "申请已提交，请等待审核" : "修改已提交，请等待审核");
                });

        s.handler("mApplyCard.do")
                .onUser("getApplyList", (req, u) -> {
                    List<JSONObject> list = new ArrayList<>();
                    for (State.Application a : mine(req.state(), u, true)) {
                        JSONObject f = a.fields, o = new JSONObject(true);
                        o.put("cardRequestId", String.valueOf(a.applyId)); o.put("carNo", f.getString("carNo")); o.put("carSeat", f.getString("carSeat"));
                        o.put("carModel", f.getString("carModel")); o.put("carColor", label(COLORS, f.getString("carColor")));
                        o.put("isTrunk", label(KINDS, f.getString("isTrunk"))); o.put("applyDate", a.applyDate); o.put("statusStr", a.status);
                        o.put("canEdit", String.valueOf(!State.Application.APPROVED.equals(a.status)));
                        list.add(o);
                    }
                    return req.page(req.ok(), list);
                })
                // cardRequestId "" books, else changes that booking.
                .onUser("applyCard", (req, u) -> {
                    State.Application a = null;
                    if (!req.param("cardRequestId", "").isEmpty()) {
                        a = own(req.state(), u, req.param("cardRequestId"), true);
                        if (a == null) return req.fail("预约不存在");
                        if (State.Application.APPROVED.equals(a.status)) return req.fail("您的订单信息已审核，不可编辑");
                    }
                    String refusal = carRefusal(req);
                    if (refusal == null && req.intParam("carSeat", 0) <= 0) refusal = "请输入正确的座位数";
                    if (refusal != null) return req.fail(refusal);
                    submit(req, u, a, fields(req, new String[]{"carNo", "carSeat", "carModel", "isTrunk", "carColor"}), true);
                    return req.ok().fluentPut("message", "预约成功");
                });

        s.handler("photoUpload.do").any(req -> {
            Req.Upload f = req.file("file");
            if (f == null || f.data.length == 0) return req.fail("请选择要上传的图片");
            String type = imageType(f.data);
            if (type == null) return req.fail("只能上传图片文件");
            if (f.data.length > MAX_PHOTO) return req.fail("图片不能大于10MB");
            String path = "upload/apply/" + req.state().nextId("P") + "." + (type.equals("jpeg") ? "jpg" : type);
            f.contentType = "image/" + type;
            req.state().uploads.put(path, f);
            return req.ok().fluentPut("path", path).fluentPut("message", "上传成功");
        });

        s.handler("upload/*").any(req -> {
            Req.Upload f = req.state().uploads.get(req.path);
            return f == null ? new StandInServer.Raw(404, "text/plain;charset=UTF-8", "no such file".getBytes(StandardCharsets.UTF_8))
                    : StandInServer.Raw.bytes(f.contentType, f.data);
        });

        // type "2" an ID card, "4" a driving licence (other values name the other sides).
        s.handler("photoOcr.do").any(req -> {
            String type = req.param("type", "");
            if (!type.matches("[1-4]")) return req.fail("识别类型不正确");
            if (!req.state().uploads.containsKey(req.param("imagePath", ""))) return req.fail("图片不存在，请重新上传");
            return req.fail(type.compareTo("2") <= 0 ? "未能识别证件信息，请手动填写" : "未能识别行驶证信息，请手动填写");
        });

        s.handler("mUtil.do").on("getMobileNFCCompatibleList", req -> req.ok().fluentPut("list", req.state().nfcPhones));
    }

    /** The first missing or wrong applicant field or photo of a custInfo, or null. */
    static String applicantRefusal(Req req) {
        if (!req.param("custType", "").matches("[01]")) return "用户类型不正确";
        boolean company = req.param("custType").equals("1");
        if (blank(req, "custName")) return company ? "请输入单位名称" : "请输入姓名";
        if (label(company ? COMPANY_ID : PERSONAL_ID, req.param("custIdType")).isEmpty()) return "证件类型不正确";
        if (blank(req, "custIdNo")) return "请输入证件号码";
        if (blank(req, "custMobile")) return "请输入手机号码";
        if (!req.param("custMobile").trim().matches("1\\d{10}")) return "手机号码不正确";
        if (blank(req, "address")) return "请输入邮寄地址";
        if (blank(req, "invoiceTitle")) return "请输入发票抬头";
        if (!req.param("invoiceType", "").matches("[01]")) return "发票领取方式不正确";
        if (company && blank(req, "agentName")) return "请输入经办人姓名";
        if (company && label(PERSONAL_ID, req.param("agentIdType")).isEmpty()) return "经办人证件类型不正确";
        if (company && blank(req, "agentIdNo")) return "请输入经办人证件号码";
        for (int i = 0; i < PICS.length; i++) if (!req.state().uploads.containsKey(req.param(PICS[i], ""))) return "请上传" + PIC_TEXT[i] + "照片";
        return null;
    }

    /** The first missing or wrong vehicle field common to both kinds of application, or null. */
    static String carRefusal(Req req) {
        if (blank(req, "carNo")) return "请输入车牌号码";
        if (blank(req, "carModel")) return "请输入车辆品牌型号";
        if (label(KINDS, req.param("isTrunk")).isEmpty()) return "客货类型不正确";
        if (label(COLORS, req.param("carColor")).isEmpty()) return "车牌颜色不正确";
        return null;
    }

    static boolean blank(Req req, String field) { return req.param(field, "").trim().isEmpty(); }

    /** The label of a code, "" for an unknown one. */
    static String label(String[] labels, String code) {
        try { return labels[Integer.parseInt(code.trim())]; } catch (RuntimeException e) { return ""; }
    }

    /** The named request fields, trimmed ("" when missing). */
    static JSONObject fields(Req req, String[]... names) {
        JSONObject f = new JSONObject(true);
        for (String[] group : names) for (String k : group) f.put(k, req.param(k, "").trim());
        return f;
    }

    /** Saves a new application (a null) or the resubmit of a; either is pending from now. */
    static void submit(Req req, State.User u, State.Application a, JSONObject fields, boolean v1) {
        if (a == null) {
            a = new State.Application();
            a.applyId = Integer.parseInt(req.state().nextId(""));
            a.userId = u.userId;
            a.v1 = v1;
            req.state().applications.add(a);
        }
        a.fields = fields;
        a.status = State.Application.PENDING;
        a.checkRemark = "";
        a.applyDate = LocalDateTime.now().format(State.TIME);
    }

    /** The user's applications (v1: bookings) newest first. */
    static List<State.Application> mine(State st, State.User u, boolean v1) {
        List<State.Application> list = new ArrayList<>();
        for (State.Application a : st.applications) if (a.userId.equals(u.userId) && a.v1 == v1) list.add(a);
        list.sort(Comparator.comparingInt((State.Application a) -> a.applyId).reversed());
        return list;
    }

    static State.Application own(State st, State.User u, String id, boolean v1) {
        for (State.Application a : mine(st, u, v1)) if (String.valueOf(a.applyId).equals(id == null ? null : id.trim())) return a;
        return null;
    }

    /** "jpeg", "png", "gif", "bmp" or "webp" by the file's first bytes, or null for no image. */
    static String imageType(byte[] d) {
        String head = new String(d, 0, Math.min(12, d.length), StandardCharsets.ISO_8859_1);
        return head.startsWith("\u00FF\u00D8\u00FF") ? "jpeg" : head.startsWith("\u0089PNG") ? "png" : head.startsWith("GIF8") ? "gif"
                : head.startsWith("BM") ? "bmp" : head.startsWith("RIFF") && head.startsWith("WEBP", 8) ? "webp" : null;
    }
}
