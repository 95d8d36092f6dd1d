/*
 * Pairs a command type with its rebuilt reply bytes, and is Serializable so it can travel as an
 * intent extra.
 */
package com.belrero.gxetc.quancun;

import com.belrero.nfc.tools.Util;

import java.io.Serializable;

/**
 * 设备的一条完整应答, 随 ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE 广播 (EXTRA_CMD_RECEIVCE_DATA)。
 * cmdType 为这条应答所回复的指令类型, data 为拼好的应用层报文。
 */
public class CmdReceiveData implements Serializable {

    private int cmdType;
    private byte[] data;

    public CmdReceiveData(int cmdType, byte[] data) {
        this.cmdType = cmdType;
        // Keeps the caller's array itself, so later changes to that array show through getData.
        this.data = data;
    }

    public int getCmdType() {
        return cmdType;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CmdReceiveData{cmdType=0x" + Integer.toHexString(cmdType) + ", data=" + Util.ByteArrayToHexString(data) + "}";
    }
}
