/*
 * Encrypts UTF-8 text to Base64-encoded AES ciphertext and back, in three matched pairs that
 * differ only in how they get the key. encrypt and decrypt seed a SHA1PRNG with the SHA-256 of the
 * static password and let a KeyGenerator draw a 128-bit key from it. encryptByKey and decryptByKey
 * take the key as a hex string. encryptByPassword and decryptByPassword use the password's UTF-8
 * bytes directly. Every password-based method reads mPassword at call time, so the same value must
 * be set before an encrypt and its matching decrypt.
 */
package com.belrero.gxetc.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES256EncryptionUtil {
    /**
     * Both transformations are requested from the provider named BC; if that provider is not
     * installed, Cipher.getInstance throws NoSuchProviderException.
     */
    public static final String ALGORITHM = "AES/ECB/PKCS7Padding";
    public static final String ALGORITHM2 = "AES/ECB/PKCS5Padding";
    public static final String TAG = "AES256EncryptionUtil";
    private static String mPassword ="YOUR_AES_KEY_16B";

    public static void setPassword(String password){
        mPassword = password;
    }

    /**
     * 密码为空时返回24字节的全零数组，否则返回密码的utf-8字节
     */
    public static byte[] getPasswordByte(String password) throws Exception {
        byte[] Bytes1 = new byte[24];

        if(!TextUtils.isEmpty(password)){
            return password.getBytes("utf-8");
        }

        return Bytes1 ;
    }

    /**
     * Generates a 256-bit key and returns it as 64 uppercase hex characters, the form that
     * encryptByKey and decryptByKey parse back into key bytes.
     */
    public static String getKeyStringByPass() throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(256, new SecureRandom(getPasswordByte(mPassword)));
        SecretKey secretKey = kgen.generateKey();
        byte[] enCodeFormat = secretKey.getEncoded();
        String key = parseByte2HexStr(enCodeFormat);
        return key;
    }

    /**
     * 使用由密码派生的密钥加密
     * @param content 加密内容
     * @return 加密后的字节数据
     * 如果出现错误就返回null
     */
    public static byte[] encrypt(String content) {

        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");

            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            random.setSeed(tohash256Deal(mPassword));

            SecureRandom sr = new SecureRandom(tohash256Deal(mPassword));
            kgen.init(128, random);
            // 返回基本编码格式的密钥
            SecretKey secretKey = kgen.generateKey();
            // 转换为AES专用密钥
            SecretKey key = new SecretKeySpec(secretKey.getEncoded(), "AES");
            // 创建密码器
            Cipher cipher = Cipher.getInstance(ALGORITHM,"BC");
            // 初始化为加密模式的密码器
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // 加密
            byte[] result = cipher.doFinal(content.getBytes("utf-8"));

            // Base64.DEFAULT wraps the output into lines and ends it with a newline, a form that
            // decrypt's Base64.decode accepts.
            result = Base64.encode(result, Base64.DEFAULT);

            return result; // 加密
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解密AES加密过的字符串
     * @param content
     *            AES加密过过的内容
     * @return 明文
     */
    public static String decrypt(byte[] content) {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");

            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            random.setSeed(tohash256Deal(mPassword));

            kgen.init(128, random);
            // 返回基本编码格式的密钥，如果密钥不相同，将抛出异常
            SecretKey secretKey = kgen.generateKey();
            // 转换为AES专用密钥
            SecretKey key = new SecretKeySpec(secretKey.getEncoded(), "AES");
            // 创建密码器
            Cipher cipher = Cipher.getInstance(ALGORITHM,"BC");
            // 初始化为解密模式的密码器
            cipher.init(Cipher.DECRYPT_MODE, key);
            // 解密
            //把字符串转回字节，再解密
            byte[] result =content; //base64解密
            result = Base64.decode(result,Base64.DEFAULT);
            result = cipher.doFinal(result); //解密

            // Builds the string with the platform default charset, while encrypt took its
            // plaintext bytes as UTF-8.
            return new String(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加密字符串，使用传入的key
     * @param content 加密内容
     * @param key 十六进制密钥
     * @return 加密后的字节数据
     */
    public static byte[] encryptByKey(String content, String key) throws Exception {
        // A 32-, 48- or 64-character hex key gives 16, 24 or 32 key bytes; any other length makes
        // cipher.init throw InvalidKeyException.
        byte[] byte_key = parseHexStr2Byte(key);
        SecretKey secretKey = new SecretKeySpec(byte_key, "AES");
        // 创建密码器
        Cipher cipher = Cipher.getInstance(ALGORITHM,"BC");
        // 初始化为加密模式的密码器
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // 加密
        byte[] result = cipher.doFinal(content.getBytes("utf-8"));

        result = Base64.encode(result, Base64.DEFAULT);

        return result; // 加密
    }

    public static String decryptByKey(byte[] content, String key) throws Exception {
        byte[] byte_key = parseHexStr2Byte(key);
        SecretKey secretKey = new SecretKeySpec(byte_key, "AES");
        // 创建密码器
        Cipher cipher = Cipher.getInstance(ALGORITHM,"BC");
        // 初始化为解密模式的密码器
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // 解密
        //把字符串转回字节，再解密
        byte[] result =content; //base64解密
        result = Base64.decode(result,Base64.DEFAULT);
        result = cipher.doFinal(result); //解密

        return new String(result);
    }

    private static byte[] tohash256Deal(String mPassword){
        byte[] returnByte = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, and the resulting 32-byte digest is
            // the seed that both encrypt and decrypt feed to SHA1PRNG.
            digest.update(mPassword.getBytes());
            returnByte = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        return returnByte;
    }

    /**
     * 不需要IV，使用ECB模式加密
     */
    public static String encryptByPassword(String content) throws Exception {
        // The key is the password's raw UTF-8 bytes, so AES accepts it only when it is 16, 24 or
        // 32 bytes long (a 16-character ASCII password, for example); any other length makes
        // cipher.init throw InvalidKeyException.
        byte[] Bytes=getPasswordByte(mPassword);
        SecretKeySpec key = new SecretKeySpec(Bytes, "AES");
        byte[] cleartext = content.getBytes("utf-8");

        final Cipher cipher = Cipher.getInstance(ALGORITHM2,"BC");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] ciphertextBytes = cipher.doFinal(cleartext);
        String result = new String(Base64.encode(ciphertextBytes,Base64.DEFAULT),"utf-8");

        return result;

    }

    /**
     * 不需要IV，使用ECB模式解密
     */
    public static String decryptByPassword(String content) throws Exception {
        byte[] Bytes=getPasswordByte(mPassword);

        byte[] ciphertextBytes = content.getBytes("utf-8");
        final Cipher cipher = Cipher.getInstance(ALGORITHM2,"BC");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Bytes,"AES"));

        byte[] decryptedBytes = cipher.doFinal(Base64.decode(ciphertextBytes,Base64.DEFAULT));
        String decryptedString = new String(decryptedBytes,"utf-8");
        return decryptedString;

    }

    /**
     * 将二进制转换成16进制
     */
    private static String parseByte2HexStr(byte[] buf) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes 255 and prints as
            // FF; a single-digit result such as 10 gets a leading zero and reads 0A, which keeps
            // every byte at exactly two characters.
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 将十六进制转换为二进制
     */
    private static byte[] parseHexStr2Byte(String hexStr) {
        // An empty string gives null, which SecretKeySpec then rejects with
        // IllegalArgumentException; an odd-length string loses its last character because the loop
        // runs length/2 times.
        if (hexStr.length() < 1)
            return null;
        byte[] result = new byte[hexStr.length()/2];
        for (int i = 0;i< hexStr.length()/2; i++) {
            int high = Integer.parseInt(hexStr.substring(i*2, i*2+1), 16);
            int low = Integer.parseInt(hexStr.substring(i*2+1, i*2+2), 16);
            // Two hex digits combine as high*16+low, so FF gives 255, which the byte cast stores
            // as -1.
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

}
