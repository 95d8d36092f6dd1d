// Part of the stand-in server for the app's backend: the SMS gateway and the app's mobile cipher.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends a random 6-digit code per mobile: it prints "SMS to MOBILE: CODE" on stdout and keeps
 * the last code for 5 minutes; a code checks once (check consumes it). lastCode lets tests read it.
 */
public class Sms {
    static final long VALID_MS = 5 * 60 * 1000;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> sentAt = new HashMap<>();
    private final String aesPassword;

    public Sms(String aesPassword) { this.aesPassword = aesPassword; }

    public synchronized String send(String mobile) {
        String code = State.randomDigits(6);
        codes.put(mobile, code);
        sentAt.put(mobile, System.currentTimeMillis());
        System.out.println("SMS to " + mobile + ": " + code);
        return code;
    }

    /** The last code sent to mobile and not yet used or expired, else null. */
    public synchronized String lastCode(String mobile) {
        Long at = sentAt.get(mobile);
        return at == null || System.currentTimeMillis() - at > VALID_MS ? null : codes.get(mobile);
    }

    /** Whether code is the valid code of mobile; a right code is used up. */
    public synchronized boolean check(String mobile, String code) {
        String last = lastCode(mobile);
        if (last == null || !last.equals(code)) return false;
        codes.remove(mobile);
        sentAt.remove(mobile);
        return true;
    }

    /**
     * Reverses AES256EncryptionUtil.encryptByPassword: Base64 (Android DEFAULT, with line breaks)
     * of AES/ECB/PKCS5Padding under the UTF-8 bytes of the shared password (24 zero bytes when
     * it is empty). A "+" that arrives as a space is put back. Null when it does not decrypt.
     */
    public String decryptMobile(String sent) {
        if (sent == null) return null;
        try {
            byte[] data = Base64.getMimeDecoder().decode(sent.trim().replace(' ', '+'));
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The client's side of decryptMobile, for tests. */
    public String encryptMobile(String mobile) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(mobile.getBytes(StandardCharsets.UTF_8));
            return Base64.getMimeEncoder().encodeToString(data) + "\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        byte[] key = aesPassword == null || aesPassword.isEmpty() ? new byte[24] : aesPassword.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c;
    }
}
