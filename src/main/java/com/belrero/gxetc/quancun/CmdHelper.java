/*
 * Builds each outgoing message as a hex string through device or card, then turns it into bytes in
 * a one-element list; splitting into frames happens later. initFrameLen must run first to set the
 * frame size and the context, and log sends only while that context is set. Card-channel methods
 * either build their own TLV list with TlvUtils or pass a caller-built list through unchanged.
 */
package com.belrero.gxetc.quancun;

import android.content.Context;
import android.content.Intent;

import com.belrero.gxetc.common.GlobalData;
import com.belrero.nfc.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 生成发给设备的应用层报文, 每个方法返回要依次发送的报文列表 (由 ProtobufManager 分帧)。
 * <ul>
 * <li>设备指令: 1 字节指令码 (A2, C0, C2, C3, C4), C1 / C5 后接各参数 (1 字节长度 + 数据)</li>
 * <li>卡片通道: A3 | 类型 (cmdType 的低字节) | 长度 (2 字节, 低字节在前) | TLV 指令列表;
 * 设备应答 B3 | 状态 | 项数 | 长度 (2 字节, 低字节在前) | TLV 响应列表</li>
 * </ul>
 */
public class CmdHelper implements Cmd {

    /**
     * First byte of every card-channel message; device commands start with their own code instead.
     */
    private static final int CARD_CHANNEL = 0xA3;
    private static final String APDU_SELECT_1001 = "00A40000021001";
    private static final String APDU_GET_BALANCE = "805C000204";
    private static final String APDU_READ_0015 = "00B095002B";

    /**
     * Used only by log; it is null before initFrameLen and after removeContext, and while it is
     * null log sends nothing.
     */
    private static Context mContext;

    /**
     * 设置每帧的数据长度 (设备帧长度减 5)
     */
    public static void initFrameLen(int dataLenPerFrame, Context context) {
        // Sets the shared size that ProtobufManager uses for every later message; until this is
        // called, 95 is used.
        ProtobufManager.frameLen = dataLenPerFrame;
        // Storing the application context rather than the caller's keeps an activity out of a
        // static field; a null context throws here.
        mContext = context.getApplicationContext();
    }

    public static void removeContext() {
        mContext = null;
    }

    /**
     * 调试模式下把收发记录广播给页面 (ACTION_ACTIVITY_STATE_LOG)
     */
    static void log(String msg) {
        if (GlobalData.Is_Device_Debug && mContext != null) {
            Intent intent = new Intent("ACTION_ACTIVITY_STATE_LOG");
            intent.putExtra("log", msg);
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    public static List<byte[]> getCmdA2() {
        return device(CMD_A2);
    }

    public static List<byte[]> getVerify1C0() {
        return device(CMD_C0);
    }

    public static List<byte[]> getVerify2(String param1, String param2) {
        return device(CMD_C1, param1, param2);
    }

    public static List<byte[]> GetCmdC2() {
        return device(CMD_C2);
    }

    public static List<byte[]> GetCmdC3() {
        return device(CMD_C3);
    }

    public static List<byte[]> getVerify1C4() {
        return device(CMD_C4);
    }

    public static List<byte[]> getVerify5(String workKeyDes, String workKeyMd, String macKeyDes, String macKeyMd,
                                          String challenge, String signature) {
        return device(CMD_C5, workKeyDes, workKeyMd, macKeyDes, macKeyMd, challenge, signature);
    }

    /**
     * 读余额: 选 1001 目录, 读电子钱包余额
     */
    public static List<byte[]> getCardBalanceFrame() {
        return card(CMD_CARD_BALANCE, TlvUtils.makeTLV(new String[]{APDU_SELECT_1001, APDU_GET_BALANCE}));
    }

    /**
     * 读卡号: 选 1001 目录, 读 0015 文件
     */
    public static List<byte[]> getCardNumber() {
        return card(CMD_CARD_NUMBER, TlvUtils.makeTLV(new String[]{APDU_SELECT_1001, APDU_READ_0015}));
    }

    /**
     * 文件指令: 读 cmdType 低字节所指短文件标识的二进制文件
     */
    public static List<byte[]> getFileCmd(int cmdType) {
        // Only the low 5 bits of cmdType count. For example, low bits 0x15 give P1 0x95 and the
        // APDU 00B0950000, the file that APDU_READ_0015 reads, and 0x35 gives the same.
        String readBinary = String.format("00B0%02X0000", 0x80 | (cmdType & 0x1F));
        return card(cmdType, TlvUtils.makeTLV(new String[]{APDU_SELECT_1001, readBinary}));
    }

    /**
     * The hex is a ready-made TLV list placed after the header unchanged, so it must have an even
     * number of digits.
     */
    public static List<byte[]> getVerify3(String hex) {
        return card(CMD_VERIFY3, hex);
    }

    public static List<byte[]> doDepositInit(String hex) {
        return card(CMD_DEPOSIT_INIT, hex);
    }

    public static List<byte[]> doDepositWrite(String hex) {
        return card(CMD_DEPOSIT_WRITE, hex);
    }

    public static List<byte[]> doDepositWrite2(String hex) {
        return card(CMD_DEPOSIT_WRITE2, hex);
    }

    public static List<byte[]> doDepositHalf(String hex) {
        return card(CMD_DEPOSIT_HALF, hex);
    }

    public static List<byte[]> doDepositCheck(String hex) {
        return card(CMD_DEPOSIT_CHECK, hex);
    }

    private static List<byte[]> device(int code, String... params) {
        // For example, code C1 with params "AABB" and "01" gives C1 02 AABB 01 01; each param must
        // be at most 255 bytes to fit its one-byte length.
        StringBuilder hex = new StringBuilder(String.format("%02X", code));
        for (String p : params) {
            hex.append(String.format("%02X", p.length() / 2)).append(p);
        }
        return single(hex.toString());
    }

    private static List<byte[]> card(int cmdType, String data) {
        int len = data.length() / 2;
        // The type byte is the low byte of cmdType, so 0x100001 gives 01, and the 18-byte balance
        // TLV gives the header A3 01 12 00. Data must stay under 65536 bytes to fit the two length
        // bytes.
        return single(String.format("%02X%02X%02X%02X", CARD_CHANNEL, cmdType & 0xFF, len & 0xFF, len >> 8) + data);
    }

    private static List<byte[]> single(String hex) {
        List<byte[]> list = new ArrayList<byte[]>();
        list.add(Util.HexStringToByteArray(hex));
        return list;
    }
}
