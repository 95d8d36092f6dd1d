// Part of the stand-in server for the app's backend: the state in memory, seeded from seed.json.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    /** The current app release; a client below minVersion must update. */
    public static class Release {
        public String versionName, minVersion, url;
    }

    public final JSONObject seed;
    public String aesPassword;
    public Release release;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Card> cards = new LinkedHashMap<>();
    /** Content served as it is stored: NetworkMDL-like outlets, stations with a km mark, news, NFC phones. */
    public JSONArray outlets, stations, news, nfcPhones;
    /** Toll rate per vehicle class ("A", "B", "C", "E") in yuan per km. */
    public JSONObject tollRates;
    public final List<Message> messages = new ArrayList<>();
    /** Coupons as the app's Coupon reads them (jTollUserId = userId; state "未使用"/"已使用"/"已作废"); feedback: {mobile, content, time}. */
    public JSONArray coupons, feedback = new JSONArray();
    private long seq = 100000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public State(JSONObject seed) {
        this.seed = seed;
        aesPassword = seed.getString("aesPassword");
        release = seed.getObject("release", Release.class);
        for (User u : seed.getJSONArray("users").toJavaList(User.class)) users.put(u.userId, u);
        for (Account a : seed.getJSONArray("accounts").toJavaList(Account.class)) accounts.put(a.custMastId, a);
        for (Card c : seed.getJSONArray("cards").toJavaList(Card.class)) cards.put(c.cardNo, c);
        outlets = seed.getJSONArray("outlets");
        stations = seed.getJSONArray("stations");
        news = seed.getJSONArray("news");
        nfcPhones = seed.getJSONArray("nfcPhones");
        tollRates = seed.getJSONObject("tollRates");
        messages.addAll(seed.getJSONArray("messages").toJavaList(Message.class));
        coupons = seed.getJSONArray("coupons");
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
}
