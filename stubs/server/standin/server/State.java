// Part of the stand-in server for the app's backend: the state in memory, seeded from seed.json.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Money is kept in fen (long); yuan(fen) and fen(yuan) convert at the edges. Each request runs
 * under this object's lock (see StandInServer), as should a test that changes it directly.
 */
public class State {
    /** An app user. key = userId; token is the session secret, null when logged out. */
    public static class User {
        public String userId, mobile, pwd, screenName, loginName, loginType = "1";
        public String bindType = "0", bindId = "", qqId = "", wxOpenId = "", wxUnionId = "", registerId;
        public String token;
        public boolean deleted;
        /** The ETC user profile as updateMyInfo sends it (codes), null until filled; profileCoupon: its coupon was given. */
        public JSONObject profile;
        public boolean profileCoupon;
        /** The ETC customer accounts (custMastId) bound to this user; bindId is the active one. */
        public List<String> accounts = new ArrayList<>();
        /** The invoice buyer profile as postUsrInvoiceInfo sent it (type, email, title, taxPayerNo, address, mobile, bank, bankno), null until saved. */
        public JSONObject invoiceInfo;

        /** The login user object (UserMDL) of login replies and of connect's loginDTO. */
        public JSONObject dto() {
            JSONObject o = new JSONObject(true);
            o.put("key", userId); o.put("token", token); o.put("userId", userId);
            o.put("mobile", mobile); o.put("loginName", loginName != null ? loginName : mobile);
            o.put("screenName", screenName != null ? screenName : mobile); o.put("loginType", loginType);
            o.put("bindType", bindType); o.put("bindId", bindId); o.put("qqId", qqId);
            o.put("wxOpenId", wxOpenId); o.put("wxUnionId", wxUnionId);
            return o;
        }
    }

    /** An issuer's ETC customer account: reserved mobile, MD5 pay password, balance (客账). */
    public static class Account {
        public String custMastId, name, accountId, mobile, payPwd;
        public long balance;
    }

    /**
     * An issued card. cardType "22" stored value / "23" 记账卡; stopType the lost-state text;
     * chipBalance and counter are the chip's purse, cardAccount the 卡账 (all fen);
     * loadKey (DLK) and tacKey are 16-byte 3DES keys in hex, shared with the stand-in card.
     */
    public static class Card {
        public String cardNo, cardMastId, custMastId, custName, carLicense, carLicenseColor, carType;
        public String cardType = "22", stopType = "未挂失", cardStatus = "1", cardVersion, cardIssuer;
        public String icStartTime, icEndTime, loadKey, tacKey, pin;
        public long chipBalance, cardAccount;
        public int counter;

        public String typeText() { return "23".equals(cardType) ? "记账卡" : "储值卡"; }

        /** The toll class of the vehicle: carType 1 A, 2 B, 3 C, any other E. */
        public String tollClass() { return "1".equals(carType) ? "A" : "2".equals(carType) ? "B" : "3".equals(carType) ? "C" : "E"; }

        /** The card as the app's CardMDL reads it. */
        public JSONObject dto() {
            JSONObject o = new JSONObject(true);
            o.put("cardMastId", cardMastId); o.put("cardNo", cardNo); o.put("custName", custName);
            o.put("carLicense", carLicense); o.put("carLicenseColor", carLicenseColor); o.put("carType", carType);
            o.put("cardTypeStr", typeText()); o.put("cardStopTypeStr", stopType); o.put("cardStatus", cardStatus);
            o.put("cardIssuer", cardIssuer); o.put("icStartTime", icStartTime); o.put("icEndTime", icEndTime);
            o.put("cardAmount", yuan(chipBalance)); o.put("cardVersion", cardVersion);
            return o;
        }
    }

    /**
     * A message of the message center. type 1 system (userId "" = every user), 2 account,
     * 3 blacklist, 4 passage; item holds the fields of the list entry; readBy the users who listed it.
     */
    public static class Message {
        public String id, userId = "", type, time;
        public JSONObject item;
        public Set<String> readBy = new HashSet<>();
    }

    /** A passage of a card between two station codes (times "yyyy-MM-dd HH:mm:ss", clearDate "yyyy-MM-dd"); fee in fen. */
    public static class Passage {
        public String cardNo, en, ex, enTime, exTime, clearDate;
        public long fee;
    }

    /** A load (圈存) of account money onto a card's chip, in fen. */
    public static class Load {
        public String id, cardNo, time;
        public long amount;
    }

    /** A record of an account's money: type "0" top-up, "1" transfer to a card (卡片补写), "2" deposit (保证金); fen. */
    public static class Ledger {
        public String custMastId, type, time;
        public long amount;
    }

    /** A top-up order: channel "2" WeChat / "4" CCB; stat "0" paid, "1" failed, "2" pending; cardNo "" tops up the account; fen. */
    public static class Order {
        public String etcTradeNo, custMastId, cardNo = "", channel, stat, time;
        public long amount;
    }

    /**
     * A load (圈存) order of creditLoad: the INIT it answered (the card's counter and random), the
     * MAC2 time ("yyyy-MM-dd HH:mm:ss") and the money it took: requestType "1" the card account or
     * the paid order depositSern, else the account custMastId; fen. It stays open (a half record)
     * until confirmed "00" or found loaded by creditLoadCheck.
     */
    public static class CreditLoad {
        public String etcTradeNo, cardNo, custMastId, requestType, depositSern = "", random, time;
        public int counter;
        public long amount;
        public boolean open = true;
    }

    /** A secure-module session of recharge/creditload.do (see PayArea): its keys and the amount to load (fen). */
    public static class SeSession {
        public byte[] workKey, macKey;
        public long amount;
    }

    /**
     * An invoiceable purchase of a customer: productType "1" OBU (objectMastId an OBU id), "2" card
     * (a cardMastId); state "1" issued (invoiceNo, title, taxNo, time), "2" not yet, "3" in progress, "4" failed; price in fen.
     */
    public static class InvoiceItem {
        public String billid, uuid, custMastId, productType, objectMastId, carNo, state, stateDesc = "", invoiceNo = "", title = "", taxNo = "", time = "";
        public long price;
    }

    /** The current app release; a client below minVersion must update. */
    public static class Release {
        public String versionName, minVersion, url;
    }

    /**
     * A card application (申请发卡) of a user: fields keeps what the last submit sent, as codes and
     * upload paths (see ApplyArea); v1 marks a vehicle-only booking of mApplyCard.do. status is one
     * of the texts the app compares; checkRemark is the reason of a rejection.
     */
    public static class Application {
        public static final String PENDING = "审核中", APPROVED = "审核成功", REJECTED = "审核失败";
        public int applyId;
        public String userId, applyDate, status = PENDING, checkRemark = "";
        public boolean v1;
        public JSONObject fields = new JSONObject(true);

        /** The review (there is no back office): approve, or reject with the reason the applicant sees. */
        public void approve() { status = APPROVED; checkRemark = ""; }
        public void reject(String reason) { status = REJECTED; checkRemark = reason; }
    }

    public final JSONObject seed;
    public String aesPassword;
    public Release release;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Card> cards = new LinkedHashMap<>();
    /** The secure-module keys (3DES, 16 bytes hex) of the BLE boxes by box serial. */
    public final Map<String, String> seKeys = new HashMap<>();
    /** Content served as it is stored: NetworkMDL-like outlets, stations with a km mark, news, NFC phones. */
    public JSONArray outlets, stations, news, nfcPhones;
    /** Banners {type, image, url} of activity.do (image a path on this server). */
    public JSONArray activities;
    public final List<Application> applications = new ArrayList<>();
    /** Uploaded files by the path photoUpload.do gave them ("upload/apply/P100001.jpg"), served there too. */
    public final Map<String, Req.Upload> uploads = new LinkedHashMap<>();
    /** Toll rate per vehicle class ("A", "B", "C", "E") in yuan per km. */
    public JSONObject tollRates;
    public final List<Message> messages = new ArrayList<>();
    /** Coupons as the app's Coupon reads them (jTollUserId = userId; state "未使用"/"已使用"/"已作废"); feedback: {mobile, content, time}. */
    public JSONArray coupons, feedback = new JSONArray();
    /** Card and account records in seed order; the seed writes their times as "M/DD HH:mm", M months from now (see at). */
    public final List<Passage> passages = new ArrayList<>();
    public final List<Load> loads = new ArrayList<>();
    public final List<Ledger> ledger = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<InvoiceItem> invoiceItems = new ArrayList<>();
    /** Load orders by etcTradeNo; randoms of INITs that creditLoadCheck found loaded (no creditLoad may use them). */
    public final Map<String, CreditLoad> creditLoads = new LinkedHashMap<>();
    public final Set<String> loadedChallenges = new HashSet<>();
    /** Secure-module sessions by the etcTradeNo of their handshake and of their load. */
    public final Map<String, SeSession> seSessions = new HashMap<>();
    /** The records activityLog/addLog received, as sent. */
    public final JSONArray activityLogs = new JSONArray();
    /** The last position (BD-09 {lng, lat}) a client sent to nearBusiness, or null. */
    public double[] lastSpot;
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private long seq = 100000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public State(JSONObject seed) {
        this.seed = seed;
        aesPassword = seed.getString("aesPassword");
        release = seed.getObject("release", Release.class);
        for (User u : seed.getJSONArray("users").toJavaList(User.class)) users.put(u.userId, u);
        for (Account a : seed.getJSONArray("accounts").toJavaList(Account.class)) accounts.put(a.custMastId, a);
        for (Card c : seed.getJSONArray("cards").toJavaList(Card.class)) cards.put(c.cardNo, c);
        seed.getJSONObject("seKeys").forEach((serial, key) -> seKeys.put(serial, (String) key));
        outlets = seed.getJSONArray("outlets");
        stations = seed.getJSONArray("stations");
        news = seed.getJSONArray("news");
        nfcPhones = seed.getJSONArray("nfcPhones");
        tollRates = seed.getJSONObject("tollRates");
        messages.addAll(seed.getJSONArray("messages").toJavaList(Message.class));
        coupons = seed.getJSONArray("coupons");
        for (JSONObject p : seed.getJSONArray("passages").toJavaList(JSONObject.class)) {
            passages.add(passage(p.getString("cardNo"), p.getString("en"), p.getString("ex"), at(p.getString("at"))));
        }
        loads.addAll(seed.getJSONArray("cardLoads").toJavaList(Load.class));
        ledger.addAll(seed.getJSONArray("ledger").toJavaList(Ledger.class));
        orders.addAll(seed.getJSONArray("orders").toJavaList(Order.class));
        invoiceItems.addAll(seed.getJSONArray("invoiceItems").toJavaList(InvoiceItem.class));
        for (Load x : loads) x.time = at(x.time);
        for (Ledger x : ledger) x.time = at(x.time);
        for (Order x : orders) x.time = at(x.time);
        for (InvoiceItem x : invoiceItems) x.time = at(x.time);
        activities = seed.getJSONArray("activities");
        applications.addAll(seed.getJSONArray("applications").toJavaList(Application.class));
        for (Application a : applications) a.applyDate = at(a.applyDate);
        // The seed's uploads are placeholder photos: a solid PNG each.
        for (String path : seed.getJSONArray("uploads").toJavaList(String.class)) {
            Req.Upload u = new Req.Upload();
            u.field = "file"; u.fileName = path.substring(path.lastIndexOf('/') + 1); u.contentType = "image/png";
            u.data = png(480, 300, 0x404040 | path.hashCode() & 0xBFBFBF);
            uploads.put(path, u);
        }
    }

    /** A fresh state from seed.json beside this class. */
    public static State seed() {
        try (InputStream in = State.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("standin/server/seed.json is not on the class path");
            return new State(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user of a live session, or null. */
    public User session(String key, String secret) {
        User u = key == null ? null : users.get(key);
        return u != null && !u.deleted && u.token != null && u.token.equals(secret) ? u : null;
    }

    /** Starts a new session for u (ending any earlier one) and returns its token. */
    public String newSession(User u) {
        u.token = randomHex(16);
        return u.token;
    }

    public User userByMobile(String mobile) {
        for (User u : users.values()) if (!u.deleted && u.mobile != null && u.mobile.equals(mobile)) return u;
        return null;
    }

    public List<Card> cardsOf(String custMastId) {
        List<Card> list = new ArrayList<>();
        for (Card c : cards.values()) if (c.custMastId.equals(custMastId)) list.add(c);
        return list;
    }

    /** The toll station of this orgaCode, or null. */
    public JSONObject station(String code) {
        for (int i = 0; i < stations.size(); i++) if (stations.getJSONObject(i).getString("orgaCode").equals(code)) return stations.getJSONObject(i);
        return null;
    }

    /** The toll (fen) between two stations for a class: km between them × the class rate, rounded to whole yuan; -1 for an unknown station or class. */
    public long toll(String enCode, String exCode, String cls) {
        JSONObject a = station(enCode), b = station(exCode);
        BigDecimal rate = cls == null ? null : tollRates.getBigDecimal(cls);
        if (a == null || b == null || rate == null) return -1;
        return rate.multiply(BigDecimal.valueOf(Math.abs(b.getIntValue("km") - a.getIntValue("km")))).setScale(0, RoundingMode.HALF_UP).longValue() * 100;
    }

    /** A passage of the card from en (entered at enTime) to ex: out after the km at 100 km/h plus 5 minutes, cleared the next day (today at the latest). */
    public Passage passage(String cardNo, String en, String ex, String enTime) {
        Passage p = new Passage();
        p.cardNo = cardNo; p.en = en; p.ex = ex; p.enTime = enTime;
        LocalDateTime out = LocalDateTime.parse(enTime, TIME).plusMinutes(Math.abs(station(ex).getIntValue("km") - station(en).getIntValue("km")) * 3 / 5 + 5);
        p.exTime = out.format(TIME);
        LocalDate clear = out.toLocalDate().plusDays(1);
        p.clearDate = (clear.isAfter(LocalDate.now()) ? LocalDate.now() : clear).toString();
        p.fee = toll(en, ex, cards.get(cardNo).tollClass());
        return p;
    }

    /** A seed time "M/DD HH:mm" (M months from now, 0 or less; the day kept inside the month) as "yyyy-MM-dd HH:mm:ss", never later than now; "" stays "". */
    public static String at(String spec) {
        if (spec == null || spec.isEmpty()) return "";
        String[] p = spec.split("[/ ]");
        YearMonth m = YearMonth.now().plusMonths(Integer.parseInt(p[0]));
        LocalDateTime t = m.atDay(Math.min(Integer.parseInt(p[1]), m.lengthOfMonth())).atTime(LocalTime.parse(p[2]));
        return (t.isAfter(LocalDateTime.now()) ? LocalDateTime.now() : t).format(TIME);
    }

    /** A new unique id: prefix + a running number. */
    public String nextId(String prefix) { return prefix + (++seq); }

    public static String yuan(long fen) { return BigDecimal.valueOf(fen, 2).toPlainString(); }

    /** Yuan text ("12.5") to fen; NumberFormatException when it is no amount or has more than 2 decimals. */
    public static long fen(String yuan) {
        if (yuan == null) throw new NumberFormatException("no amount");
        return new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
    }

    /** Compares dotted versions numerically ("3.10.0" > "3.9"); missing parts count as 0. */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /** Lowercase hex MD5 of the UTF-8 text, as the app's SecurityUtil.md5Encode. */
    public static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b).toLowerCase();
    }

    public static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** A w×h PNG of one colour (0xRRGGBB). */
    public static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) { row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb; }
                for (int y = 0; y < h; y++) z.write(row);
            }
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(int32(w));
            head.write(int32(h));
            head.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", head.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        out.write(int32(crc.getValue()));
    }

    private static byte[] int32(long v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }
}
