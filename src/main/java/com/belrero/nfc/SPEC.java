package com.belrero.nfc;

/**
 * 读卡过程的事件
 */
public final class SPEC {

    /**
     * IDLE: 任务开始; READING: 正在与卡片通讯; SUCCESS: 成功, 参数为 PCard、TLV 字符串或指令响应列表;
     * ERROR: 失败, 参数为 ReaderManager 的结果码 (Integer)
     */
    public enum EVENT {
        IDLE, READING, SUCCESS, ERROR
    }
}
