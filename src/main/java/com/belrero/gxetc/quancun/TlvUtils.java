/*
 * Builds and splits the one-level TLV lists exchanged with the device, working on hex strings
 * throughout.
 */
package com.belrero.gxetc.quancun;

import java.util.ArrayList;
import java.util.List;

/**
 * 发给设备的 APDU 指令列表与设备返回的响应列表, 格式同 NFC: 80 LL (TT LL VV)*, 长度 1 字节,
 * 标签为步骤号 01, 02, ...
 */
public class TlvUtils {

    /**
     * {"00A40000021001", "805C000204"} -> "8010" + "010700A40000021001" + "0205805C000204"
     */
    public static String makeTLV(String[] apdus) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < apdus.length; i++) {
            body.append(String.format("%02X%02X", i + 1, apdus[i].length() / 2)).append(apdus[i].toUpperCase());
        }
        // Both lengths are one byte, so each APDU and the whole body must fit in 255 bytes.
        return String.format("80%02X", body.length() / 2) + body;
    }

    /**
     * 按顺序取出各项的值 (APDU 响应, 含状态字)
     */
    public static List<String> resolveTLV(String hex) {
        List<String> list = new ArrayList<String>();
        // end counts hex digits, 4 for the tag and length plus twice the stated length. For
        // example, "8008" + "0106AABBCCDD9000" yields ["AABBCCDD9000"]; item tags are skipped
        // without being checked.
        int end = 4 + 2 * Integer.parseInt(hex.substring(2, 4), 16);
        int i = 4;
        while (i + 4 <= end && i + 4 <= hex.length()) {
            int len = Integer.parseInt(hex.substring(i + 2, i + 4), 16);
            list.add(hex.substring(i + 4, i + 4 + 2 * len));
            i += 4 + 2 * len;
        }
        return list;
    }
}
