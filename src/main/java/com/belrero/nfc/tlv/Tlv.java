/*
 * Holds one command-list entry, a tag and a hex string, both fixed at construction, and prints
 * them as tag:value.
 */
package com.belrero.nfc.tlv;

/**
 * 指令列表中的一项: 标签 (步骤号, 0x80 位表示出错后继续执行) 和 APDU 的十六进制字符串
 */
public class Tlv {

    private int tag;
    private String value;

    public Tlv(int tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Tag 0x81 with value 00A4 gives "81:00A4"; a tag above 0xFF prints more than two digits.
        return String.format("%02X", tag) + ":" + value;
    }
}
