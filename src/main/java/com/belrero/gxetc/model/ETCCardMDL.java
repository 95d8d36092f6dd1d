package com.belrero.gxetc.model;

/**
 * @Description: Card卡
 */
public class ETCCardMDL {
}
