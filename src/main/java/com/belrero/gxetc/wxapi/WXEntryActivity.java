/*
 * Receives WeChat requests through the ShareSDK handler activity. A get-message request relaunches
 * this app through its launcher intent. A show-message request carrying an app-extend object is
 * only logged, and its contents are not read.
 */
package com.belrero.gxetc.wxapi;

import android.util.Log;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {


    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {

        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        Log.e("WXEntryActivity", "onGetMessageFromWXReq");

    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {

        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject appDate = (WXAppExtendObject) msg.mediaObject;

            Log.e("WXEntryActivity", "onShowMessageFromWXReq");
        }
    }


}
