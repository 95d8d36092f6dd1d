/*
 * Holds shared settings: an encoding name, a connection timeout of 60000, an address string and a
 * debug switch.
 */
package com.belrero.lib.data;

/**
 * 系统常量
 */
public class Constant {
    /**
     * UTF-8编码
     * */
    public static final String  CODE_UTF_8 ="UTF-8";//编码类型
    /**
     * 连接超时
     * */
    public static final int     CONN_TIMEOUT = 60000;
    public static String IP_FORMAL = "";

    public static boolean isDebug = true;
}
