package com.belrero.gxetc.model;

import java.util.UUID;

/**
 * 蓝牙读卡设备的 GATT 服务和特征: 服务 FEE7, 写特征 FEC7, 指示特征 FEC8 (ETC 蓝牙设备常用的约定),
 * 以及客户端特征配置描述符 2902。
 */
public interface GattAttributes {
    UUID UUID_SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    UUID UUID_WRITE_CHARACTERISTICS = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    UUID UUID_INDICATE_CHARACTERISTICS = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
