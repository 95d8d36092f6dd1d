package com.belrero.nfc.reader;

import com.belrero.nfc.SPEC;

/**
 * 动作监听类
 *
 */
public interface ReaderListener {
    /**
     * @param requestCode 请求码
     * @param event       回调的事件
     * @param args        回传的参数
     */
    void onReadEvent(int requestCode, SPEC.EVENT event, Object... args);
}
