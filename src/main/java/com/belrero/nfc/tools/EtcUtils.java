package com.belrero.nfc.tools;

import com.belrero.nfc.bean.PCard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;

/**
 * 八桂行卡 (ETC 卡) 数据的解析与金额换算
 */
public class EtcUtils {

    /**
     * 发卡方标识的前 4 字节为 GBK 编码的 "广西"
     */
    private static final String GX_ISSUER = "B9E3CEF7";

    /**
     * 响应以状态字 9000 结尾
     */
    public static boolean isDataOk(String hexResp) {
        return hexResp != null && hexResp.toUpperCase().endsWith("9000");
    }

    /**
     * 解析 0015 文件 (43 字节, 响应末尾仍带 9000) 到 PCard
     */
    public static void parse0015Data(PCard card, String hexResp) {
        String hex = hexResp.toUpperCase();
        card.setIssueFlag(hex.substring(0, 16));
        card.setCardType(hex.substring(16, 18));
        card.setCardVersion(hex.substring(18, 20));
        card.setSn(hex.substring(20, 24));
        card.setCardNumber(hex.substring(24, 40));
        card.setRunUpTime(hex.substring(40, 48));
        card.setExpirationTime(hex.substring(48, 56));
        card.setPlate(gbkText(hex.substring(56, 80)));
        card.setUserType(hex.substring(80, 82));
        card.setPlateColor(hex.substring(82, 84));
        card.setCarType(hex.substring(84, 86));
    }

    /**
     * GBK 文本, 去掉末尾填充的 00 / FF
     */
    public static String gbkText(String hex) {
        byte[] b = Util.HexStringToByteArray(hex);
        int len = b.length;
        while (len > 0 && (b[len - 1] == 0x00 || b[len - 1] == (byte) 0xFF)) {
            len--;
        }
        return new String(b, 0, len, Charset.forName("GBK"));
    }

    /**
     * 余额 (分): GET BALANCE 响应的前 4 字节
     */
    public static int getBanlance(String hexResp) {
        return (int) Long.parseLong(hexResp.substring(0, 8), 16);
    }

    /**
     * 是否广西发行的卡
     */
    public static boolean isGxEtcCard(String issueFlag) {
        return issueFlag != null && issueFlag.toUpperCase().startsWith(GX_ISSUER);
    }

    /**
     * 分转元, 两位小数: "5000" -> "50.00"
     */
    public static String divideHundred(String fen) {
        return new BigDecimal(fen).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 元转分, 整数: "12.5" -> "1250"
     */
    public static String multiplyHundred(String yuan) {
        return new BigDecimal(yuan).multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }
}
