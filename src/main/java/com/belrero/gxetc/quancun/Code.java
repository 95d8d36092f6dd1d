package com.belrero.gxetc.quancun;

/**
 * 设备应答的第 1 字节 (应答类型) 和第 2 字节 (状态)
 */
public interface Code {
    int RESP_A2 = 0xB2;   // A2 / C2 的应答
    int RESP_C0 = 0xB0;   // C0 的应答
    int RESP_CARD = 0xB3; // 卡片通道的应答
    int RESP_C5 = 0xB6;   // C5 的应答
    int STATUS_OK = 0x00;
}
