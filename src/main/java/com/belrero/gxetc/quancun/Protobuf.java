package com.belrero.gxetc.quancun;

/**
 * 蓝牙传输帧: ST(0x33) | SN | CTL | LEN | DATA | BCC
 * <p>SN: 报文序号; CTL: bit7 为 1 表示报文的第一帧, 低 7 位为其后还剩的帧数;
 * LEN: DATA 的字节数; BCC: SN 到 DATA 末尾各字节的异或。</p>
 * 每帧比数据多 5 字节, 所以 A2 应答的帧长度减 5 即每帧的数据长度。
 */
public interface Protobuf {
    byte FRAME_ST = 0x33;
    int FRAME_HEAD_LEN = 4;
    int FRAME_EXTRA_LEN = 5;
    int FRAME_CTL_FIRST = 0x80;
}
