package com.belrero.gxetc.quancun;

/**
 * 发给蓝牙读卡设备 (蓝牙盒子 / 蓝牙电子标签) 的指令类型, 即 TopUpBluetoothLeService 的 cmdType,
 * 应答 (CmdReceiveData) 带回同一个值。
 */
public interface Cmd {
    int CMD_A2 = 0xA2;                     // 握手, 设备返回最大帧长度
    int CMD_C0 = 0xC0;                     // 读设备序列号
    int CMD_C1 = 0xC1;                     // 权限认证2
    int CMD_C2 = 0xC2;                     // 心跳
    int CMD_C3 = 0xC3;                     // 结束, 卡片下电
    int CMD_C4 = 0xC4;                     // 安全模块认证初始化
    int CMD_C5 = 0xC5;                     // 安全模块认证, 下发会话密钥
    int CMD_CARD_BALANCE = 0x100001;       // 读余额
    int CMD_CARD_NUMBER = 0x100002;        // 读 0015 文件 (卡号等)
    int CMD_VERIFY3 = 0x100003;            // 权限认证3
    int CMD_DEPOSIT_INIT = 0x100004;       // 圈存初始化 (TLV 指令列表)
    int CMD_DEPOSIT_WRITE = 0x100005;      // 圈存写卡 (安全模块)
    int CMD_DEPOSIT_WRITE2 = 0x100006;     // 圈存写卡 (TLV 指令列表)
    int CMD_DEPOSIT_HALF = 0x100007;       // 写密文
    int CMD_DEPOSIT_CHECK = 0x100008;      // 圈存校验 (安全模块)
    int CMD_CARD_BALANCE_AFTER = 0x100018; // 圈存后读余额
}
