// Stand-in for a Guangxi ETC CPU card (八桂行卡): its electronic purse, issuer file 0015 and load (圈存) keys, answering APDUs.
package standin.device;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The card. Money is in fen. The load follows PBOC/JR/T 0025:
 * SESLK = 3DES(DLK, random ‖ counter ‖ 8000), MAC1 and MAC2 are DES-CBC-MACs under SESLK, the TAC a
 * DES-CBC-MAC under DTK = TAC key left XOR right; the stand-in server computes the same (see its
 * PayArea). Power-on (a connect of the reader) clears the selection, the PIN and a pending INIT.
 */
public class EtcCard {
    public static final String GX_ISSUER = "B9E3CEF700010001";

    /** The 20-digit card number: network id (4) + internal number (16). */
    public final String cardNo;
    /** Issuer file 0015, 43 bytes. */
    public final byte[] ef0015;
    public long balance;
    /** Online transaction counter, 2 bytes; a load adds one. */
    public int counter;
    public String pin = "123456";
    public int keyVersion = 1, algId = 0;
    private final byte[] dlk, tacKey;
    private boolean selected, pinOk;
    private int pinTries = 3;
    /** INITIALIZE FOR LOAD waiting for its CREDIT: amount, terminal, random, counter. */
    private long initAmount;
    private byte[] initTerminal, initRandom;
    private int initCounter = -1;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A card of the Guangxi issuer; plate in GBK, blue plate, user type 00, car type 01; keys 16-byte hex. */
    public EtcCard(String cardNo, String plate, long balance, int counter, String loadKey, String tacKey) {
        this(GX_ISSUER, cardNo, plate, balance, counter, loadKey, tacKey);
    }

    /** issuer: the 8-byte issuer id of 0015 in hex (its first 4 bytes GBK "广西" for a Guangxi card). */
    public EtcCard(String issuer, String cardNo, String plate, long balance, int counter, String loadKey, String tacKey) {
        this.cardNo = cardNo;
        this.balance = balance;
        this.counter = counter;
        this.dlk = unhex(loadKey);
        this.tacKey = unhex(tacKey);
        byte[] plateBytes = Arrays.copyOf(plate.getBytes(Charset.forName("GBK")), 12);
        ef0015 = ByteBuffer.allocate(43).put(unhex(issuer))
                .put((byte) ("23".equals(cardNo.substring(4, 6)) ? 0x17 : 0x16)).put((byte) 0x40)
                .put(unhex(cardNo)).put(unhex("20200101")).put(unhex("20301231"))
                .put(plateBytes).put(new byte[]{0x00, 0x00, 0x01}).array();
    }

    /** The card powers up in the field. */
    public void powerOn() {
        selected = false;
        pinOk = false;
        initCounter = -1;
    }

    /** One command APDU in, its response (data + SW1 SW2) out. */
    public byte[] transceive(byte[] apdu) {
        int pendingCounter = initCounter;
        initCounter = -1;
        String cmd = hex(apdu);
        if (cmd.equals("00A40000021001")) {
            selected = true;
            pinOk = false;
            return sw("9000");
        }
        if (cmd.startsWith("00A4")) return sw("6A82");
        if (!selected) return sw("6A82");
        if (cmd.startsWith("00B095")) {
            int offset = apdu[3] & 0xFF, le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (offset > ef0015.length) return sw("6B00");
            int end = le == 0 ? ef0015.length : Math.min(ef0015.length, offset + le);
            return concat(Arrays.copyOfRange(ef0015, offset, end), unhex("9000"));
        }
        if (cmd.equals("805C000204")) return concat(int4(balance), unhex("9000"));
        if (cmd.startsWith("00200000")) {
            if (pinTries == 0) return sw("6983");
            if (!Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), pin.getBytes(StandardCharsets.US_ASCII))) return sw("63C" + --pinTries);
            pinTries = 3;
            pinOk = true;
            return sw("9000");
        }
        if (cmd.startsWith("805000020B") && apdu.length >= 16) {
            if (!pinOk) return sw("6982");
            if (apdu[5] != 0x01) return sw("9403");
            long amount = ByteBuffer.wrap(apdu, 6, 4).getInt() & 0xFFFFFFFFL;
            if (balance + amount > Integer.MAX_VALUE) return sw("6A80");
            initAmount = amount;
            initTerminal = Arrays.copyOfRange(apdu, 10, 16);
            initRandom = new byte[4];
            RANDOM.nextBytes(initRandom);
            initCounter = counter;
            byte[] mac1 = mac(sessionKey(dlk, initRandom, counter), concat(int4(balance), int4(amount), new byte[]{0x02}, initTerminal));
            return concat(int4(balance), int2(counter), new byte[]{(byte) keyVersion, (byte) algId}, initRandom, mac1, unhex("9000"));
        }
        if (cmd.startsWith("805200000B") && apdu.length >= 16) {
            if (pendingCounter < 0) return sw("6901");
            byte[] dateTime = Arrays.copyOfRange(apdu, 5, 12);
            byte[] common = concat(int4(initAmount), new byte[]{0x02}, initTerminal, dateTime);
            byte[] mac2 = mac(sessionKey(dlk, initRandom, pendingCounter), common);
            if (!Arrays.equals(mac2, Arrays.copyOfRange(apdu, 12, 16))) return sw("9302");
            balance += initAmount;
            counter = (pendingCounter + 1) & 0xFFFF;
            return concat(mac(dtk(tacKey), concat(int4(balance), int2(pendingCounter), common)), unhex("9000"));
        }
        return sw("6D00");
    }

    /** SESLK = 3DES_ECB(DLK, random(4) ‖ counter(2) ‖ 8000). */
    public static byte[] sessionKey(byte[] dlk, byte[] random, int counter) {
        return des3(Cipher.ENCRYPT_MODE, dlk, concat(random, int2(counter), new byte[]{(byte) 0x80, 0x00}));
    }

    /** 3DES-ECB (Cipher.ENCRYPT_MODE or DECRYPT_MODE) of whole 8-byte blocks under a 16-byte key. */
    public static byte[] des3(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** DTK = TAC key left half XOR right half. */
    public static byte[] dtk(byte[] tacKey) {
        byte[] k = new byte[8];
        for (int i = 0; i < 8; i++) k[i] = (byte) (tacKey[i] ^ tacKey[i + 8]);
        return k;
    }

    /** DES-CBC-MAC with an 8-byte key: ISO 9797-1 padding 80 00.., zero IV, first 4 bytes of the last block. */
    public static byte[] mac(byte[] key, byte[] data) {
        try {
            byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            padded[data.length] = (byte) 0x80;
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(padded);
            return Arrays.copyOfRange(out, out.length - 8, out.length - 4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] int4(long v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    public static byte[] int2(int v) { return new byte[]{(byte) (v >> 8), (byte) v}; }

    public static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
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

    private static byte[] sw(String sw) { return unhex(sw); }
}
