package com.belrero.nfc.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * 指令列表的 TLV 格式: 80 LL (TT LL APDU)*, 长度均为 1 字节。
 * 响应同样格式, 每项的标签与发送时相同, 值为 APDU 的响应 (含状态字)。
 */
public class TlvUtils {

    /**
     * 解析发送的 TLV 指令列表, 按顺序返回内部各项
     */
    public static List<Tlv> getSendTlv(String tlvHex) {
        List<Tlv> list = new ArrayList<Tlv>();
        String hex = tlvHex.toUpperCase();
        int end = 4 + 2 * Integer.parseInt(hex.substring(2, 4), 16);
        int i = 4;
        while (i + 4 <= end) {
            int tag = Integer.parseInt(hex.substring(i, i + 2), 16);
            int len = Integer.parseInt(hex.substring(i + 2, i + 4), 16);
            list.add(new Tlv(tag, hex.substring(i + 4, i + 4 + 2 * len)));
            i += 4 + 2 * len;
        }
        return list;
    }

    /**
     * 标签的 0x80 位置位时, 该指令出错 (状态字非 9000) 也继续执行后面的指令
     */
    public static boolean isNeedExecuteNextByTag(int tag) {
        return (tag & 0x80) != 0;
    }

    /**
     * 把已执行指令的响应组成响应 TLV; 中途停止时只含已执行的项
     */
    public static String getRespTlvString(List<String> responses, List<Tlv> sent) {
        if (responses == null || responses.size() == 0) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < responses.size() && i < sent.size(); i++) {
            String resp = responses.get(i).toUpperCase();
            body.append(String.format("%02X%02X", sent.get(i).getTag(), resp.length() / 2)).append(resp);
        }
        return String.format("80%02X", body.length() / 2) + body;
    }
}
